/*
 * Builds a tab host with a single tab labelled "Est. medido" whose content is ParquimetrosMap,
 * created as a child fragment. Each time the view is created it also resets the shared
 * MainActivity.contModoAccesible counter to zero.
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

public class Parquimetros extends Fragment {

    View view;
    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.parquimetros, container, false);

        MainActivity.contModoAccesible = 0;

        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        // setup must run before addTab; the tab's fragment goes into the realtabcontent container
        // through the child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.addTab(mTabHost.newTabSpec("parquimetros_map").setIndicator("Est. medido"),
                ParquimetrosMap.class, null);

        return view;
    }

}
