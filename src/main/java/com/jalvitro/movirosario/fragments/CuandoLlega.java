/*
 * Inflates the cuandollega layout and turns its FragmentTabHost into three tabs, tagged porlinea,
 * porcalle and porcercania, whose fragments are shown in realtabcontent and are managed by this
 * fragment's child fragment manager.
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

public class CuandoLlega extends Fragment {

	private FragmentTabHost mTabHost;
	View view;
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	     
	       // Resets the static counter in MainActivity each time this view is created.
	       MainActivity.contModoAccesible = 0;
	       view = inflater.inflate(R.layout.cuandollega, container, false);
	 
	       mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
	       // setup must run before any addTab call; the child fragment manager keeps the tab
	       // fragments nested inside this fragment instead of the activity.
	       mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
			     
	       /*
	        * Por linea
	        */
	       mTabHost.addTab(mTabHost.newTabSpec("porlinea").setIndicator("Por Línea"), CuandoLlegaPorLinea.class, null);

	       mTabHost.addTab(mTabHost.newTabSpec("porcalle").setIndicator("Por Calle"), CuandoLlegaPorLinea.class, null);

       	   mTabHost.addTab(mTabHost.newTabSpec("porcercania").setIndicator("Por Cercanía"), CuandoLlegaPorLinea.class, null);       	   

	       return view;
	  }  
}
