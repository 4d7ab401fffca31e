/*
 * Builds a screen with three buttons. One swaps the main content frame to CuandoLlegaAMCalle,
 * passes it tipoFranquicia "1" and records the swap on the back stack. The other two hand fixed
 * web addresses to whatever app handles a view intent. Only the inflated view is kept as state.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;

import org.apache.http.client.HttpClient;

public class AeroMovi extends Fragment{

	View view;

	HttpClient httpclient;
	String respCuandoLlega;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.aeromovi, container, false);

		Button btnCuandoLlega = (Button) view.findViewById(R.id.btnCuandoLlega);
		Button btnHorarios = (Button) view.findViewById(R.id.btnHorarios);
		Button btnRecorrido = (Button) view.findViewById(R.id.btnRecorrido);

		btnCuandoLlega.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			CuandoLlegaAMCalle CuandoLlegaAMCalle = new CuandoLlegaAMCalle();
			
			fragmentTransaction.replace(R.id.content_frame, CuandoLlegaAMCalle);
			
			// Setting arguments after replace but before commit still works, because the
			// transaction only records the fragment until it runs.
			Bundle args = new Bundle();
			args.putString( "tipoFranquicia", "1" );
			CuandoLlegaAMCalle.setArguments(args);
			
			// With a null back-stack name, pressing back pops this transaction and shows the
			// previous fragment in content_frame again.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}});

		btnHorarios.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The page opens in another app, so this fragment gets no result back and stays where
			// it was.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aeromovi.com.ar/#Horarios"));
			startActivity(browserIntent);    
		}});
		
		btnRecorrido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/d/u/0/viewer?mid=1vVD8ytlNY6_dw31a5A5dfZQ-oNRREQ5e&hl=es-419&ll=-32.918618492933476%2C-60.71443750000003&z=13"));
				startActivity(browserIntent);
			}});
		
		

		
		return view;		
	}

	
	


}
