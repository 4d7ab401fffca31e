/*
 * Shows one button that opens a fixed registration web page through a view intent. Any failure to
 * start that intent is caught and ignored, so the screen simply stays as it is.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;

public class BicisInscripcion extends Fragment{

	View view;
	private Button inscripcion;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.bicis_inscripcion, container, false);
		
		inscripcion = (Button) view.findViewById(R.id.btn_inscripcion);
		
		inscripcion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// ACTION_VIEW with a web address lets the system choose the app that shows it.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mibicitubici.gob.ar/cadastro.aspx"));
			        startActivity(browserIntent);
                }catch(Exception e){               
                }
			}});

		return view;

	}
	 
    @Override
	public void onPause(){
		// Only calls the parent; this screen has no task or resources to release on pause.
		super.onPause();
	}

	public void onBackPressed() {}
}
