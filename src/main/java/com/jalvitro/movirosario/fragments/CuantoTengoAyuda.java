/*
 * Help screen whose map text opens PersonalizacionMap.
 */
package com.jalvitro.movirosario.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvitro.movirosario.R;

public class CuantoTengoAyuda extends Fragment {
	
View view;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	view = inflater.inflate(R.layout.cuantotengo_ayuda,container, false);
	TextView mapa = (TextView)view.findViewById(R.id.txtMapa);
	mapa.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	FragmentManager fm = getFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			// The map screen is added on top and this fragment is hidden rather than replaced, so
			// its view and state stay alive, and Back, through the back stack entry, shows it
			// again.
			fragmentTransaction.add(R.id.content_frame,new PersonalizacionMap());
			fragmentTransaction.hide(CuantoTengoAyuda.this);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
     		  }
		});
	
		return view;
    }
	
}
