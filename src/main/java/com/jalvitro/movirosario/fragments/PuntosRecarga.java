/*
 * Builds the recharge-point screen as two tabs, a map and a list, each hosted as a child fragment
 * inside realtabcontent. It also resets the accessibility counter kept in MainActivity whenever
 * its view is created.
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

public class PuntosRecarga extends Fragment {
	
	private FragmentTabHost mTabHost;
	View view;
	boolean estado;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Resets a counter shared through a static field in MainActivity each time this screen is
		// shown.
		MainActivity.contModoAccesible = 0;
		
		estado = true;
		
		view = inflater.inflate(R.layout.puntosrecarga, container, false);
        
        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        
        // setup must run before addTab, since the tab host needs the child fragment manager and
        // container to create the tab fragments; both tabs get null arguments.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        
        mTabHost.addTab(mTabHost.newTabSpec("mapa").setIndicator("Mapa"), PuntosRecargaMap.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("listado").setIndicator("Listado"), PuntosRecargaListado.class, null);
        
        return view;
    }
}
