/*
 * Turns this fragment into a two-tab container. The map tab shows BicisMapa and the history tab
 * shows Bicis_Historial, both nested under this fragment through its child fragment manager.
 */
package com.jalvitro.movirosario.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvitro.movirosario.R;

public class Bicis extends Fragment{

	private FragmentTabHost mTabHost;
	
	View view;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.bicis, container, false);

	    mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
	    // setup must run before addTab; realtabcontent is the frame inside this layout where the
	    // selected tab's fragment is placed.
	    mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

	    // The tag strings identify each tab, and the null argument means each tab fragment
	    // receives no arguments bundle.
	    mTabHost.addTab(mTabHost.newTabSpec("ciclovias_map").setIndicator("Mapa"), BicisMapa.class, null);
	    mTabHost.addTab(mTabHost.newTabSpec("historial").setIndicator("Historial"), Bicis_Historial.class, null);
		
		return view;
	}

	
	


}
