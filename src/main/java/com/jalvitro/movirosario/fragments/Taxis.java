/*
 * Hosts two child tabs, the taxi request screen and the taxi fares screen, in a FragmentTabHost
 * backed by the child fragment manager. When SplashScreen.tarifaTaxi holds a value the fares tab
 * opens first; otherwise the request tab does.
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
import com.jalvitro.movirosario.app.SplashScreen;

public class Taxis extends Fragment {
	View view;
	private FragmentTabHost mTabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.taxis, container, false);

		MainActivity.contModoAccesible = 0;

		mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// The child fragment manager keeps the tab fragments inside this fragment, placed in
		// R.id.realtabcontent.
		mTabHost.setup(getActivity(), getChildFragmentManager(),
				R.id.realtabcontent);

		mTabHost.addTab(mTabHost.newTabSpec("taxis_map").setIndicator(
				"Pedí tu Movi Taxi"), TaxisPedido.class, null);

		mTabHost.addTab(mTabHost.newTabSpec("taxis_tarifas").setIndicator(
				"Tarifas"), TaxisTarifas.class, null);

		if (SplashScreen.tarifaTaxi != null) {
			// Index 1 is the fares tab, the second one added.
			mTabHost.setCurrentTab(1);
		}
		
		return view;
	}
}
