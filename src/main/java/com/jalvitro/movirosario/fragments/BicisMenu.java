/*
 * Shows a menu with three buttons. Two of them replace the main content frame with BicisMapa or
 * BicisApp and add the change to the back stack. The third opens a cycling school web page through
 * a view intent. Before replacing, the two fragment buttons remove any fragment the activity holds
 * under txtPickerOutput, in a separate transaction. As in the other screens, creation starts a
 * background task that records statistic "8", and onPause cancels it.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

public class BicisMenu extends Fragment{

	View view;
	private Button btnMapa;
	private Button btnMibiciTuBici;
	private Button btnEscuelaCiclista;
	
	// Variable para Asynctask  
 	private guardarEstadistica guardarEstadisticaAsync = null;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Tomar estadisticas 
 		try{
	 		// Any failure creating or executing the task is swallowed so the menu still appears.
	 		guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
 		}catch (Exception e){} 
		
		view = inflater.inflate(R.layout.bicis_menu, container, false);
		
		btnMapa = (Button) view.findViewById(R.id.btnMapa);
 		btnMibiciTuBici = (Button) view.findViewById(R.id.btnMibiciTuBici);
 		btnEscuelaCiclista = (Button) view.findViewById(R.id.btnEscuelaCiclista);
		

		btnMapa.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				
	        	// Uses the activity's support fragment manager. The removal is its own transaction
	        	// and is committed before the replace below, which goes through
	        	// getFragmentManager().
	        	if(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null){
	        		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	        		transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
	        		transaction.commit();
	        	}
	        	
	        	FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// BicisMapa starts its own statistics task when its view is created, so this path
				// records "8" a second time.
				BicisMapa fragment = new BicisMapa();
				// replace swaps out whatever is in content_frame, this menu included, and the back
				// stack entry lets back return here.
				fragmentTransaction.replace(R.id.content_frame, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			  }
		});
		btnMibiciTuBici.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	if(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null){
	        		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	        		transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
	        		transaction.commit();
	        	}
	        	
	        	FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// BicisApp also records "8" on creation, so this path records it twice, as the map
				// path does.
				BicisApp fragment = new BicisApp();
				fragmentTransaction.replace(R.id.content_frame, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
	        
			  }
		});
		
		btnEscuelaCiclista.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {	
				
				// Opens in an external app through a view intent; the menu stays on the back stack
				// unchanged.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rosario.gob.ar/web/servicios/movilidad/bicicletas/escuela-ciclista"));
				startActivity(browserIntent);				
			}
		});
		

		return view;
	
	}
	

	// Cancelar la tarea al salir
 		public void onBackPressed() {
 			if (guardarEstadisticaAsync != null)
 				guardarEstadisticaAsync.cancel(true);
 		}	
 		@Override
 		public void onPause(){
 			super.onPause();
 			// Cancelling here keeps the task from running on after the menu is paused; a finished
 			// task is unaffected.
 			if (guardarEstadisticaAsync != null)
 				guardarEstadisticaAsync.cancel(true);
 		}

 	//-------------------------------------------------------------------------------------------------------------------------------
 	//-- FRAGMENTOS.ASYNCR
 	//-------------------------------------------------------------------------------------------------------------------------------
 	private class guardarEstadistica extends AsyncTask<String, Void, String> {
		/**
		 * onPreExecute and onPostExecute do nothing; only the insert in doInBackground does work,
		 * on a worker thread.
		 */
		@Override
		protected void onPreExecute() {}
		@Override
		protected String doInBackground(String... values) {
			GuardaEstadistica.insertarEstadistica("8");
			return null;
		}
		@Override
		protected void onCancelled(){
			guardarEstadisticaAsync.cancel(true);
		}
		@Override
		protected void onPostExecute(String file_url) {
		}

	}
}
