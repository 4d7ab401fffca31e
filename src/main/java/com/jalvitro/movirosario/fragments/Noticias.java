/*
 * Builds a tab host holding a single tab whose content is NoticiasEMR, shown as a child fragment.
 * Creating the view also resets the shared MainActivity.contModoAccesible counter to zero.
 */
package com.jalvitro.movirosario.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;

public class Noticias extends Fragment {

    View view;
    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.noticias, container, false);

        MainActivity.contModoAccesible = 0;

        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab content is placed in the realtabcontent container
        // through the child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.addTab(mTabHost.newTabSpec("twitter").setIndicator("Noticias"),
                NoticiasEMR.class, null);

        return view;
    }

}
