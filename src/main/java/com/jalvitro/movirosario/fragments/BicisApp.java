/*
 * Shows one button that launches an external app by its package name. If launching fails, it opens
 * that package's store listing instead. On creation it also starts a background task that records
 * statistic "8" through GuardaEstadistica. The task handle is kept in a field so onPause and
 * onBackPressed can cancel it if the screen is left first.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

public class BicisApp extends Fragment{

	View view;
	private Button btnApp;
	
	// Variable para Asynctask  
 	private guardarEstadistica guardarEstadisticaAsync = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Tomar estadisticas 
 		try{
	 		// The task starts before inflation, and any exception from creating or executing it is
	 		// swallowed so the screen still appears.
	 		guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
 		}catch (Exception e){} 
		
		view = inflater.inflate(R.layout.bicis_app, container, false);

		// Abrir app externa - MiBiciTuBici 
 		btnApp = (Button) view.findViewById(R.id.btn_appbici);
 	
 		btnApp.setOnClickListener(new View.OnClickListener() {
			
 			@Override
			public void onClick(View arg0) {
				
 				try{
                    String packageName = "ar.gob.mbtb"; 
                    // If the package isn't installed, looking up or starting its launch intent
                    // throws, and the catch sends the same package name to the store lookup.
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(packageName); 
                    startActivity(i);
                }catch(Exception e){              
                	buscarEnPlayStore("ar.gob.mbtb");
                }
 				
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
 			// cancel(true) may interrupt the worker thread while the insert runs; cancelling a
 			// task that has already finished has no effect.
 			if (guardarEstadisticaAsync != null)
 				guardarEstadisticaAsync.cancel(true);
 		}

 	//-------------------------------------------------------------------------------------------------------------------------------
 	//-- FRAGMENTOS.ASYNCR
 	//-------------------------------------------------------------------------------------------------------------------------------
 	private class guardarEstadistica extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {}
		@Override
		protected String doInBackground(String... values) {
			// Runs on a worker thread, and the returned null is passed to onPostExecute, which
			// ignores it.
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
  //--------------------------------------------------------------------------
  
    // Buscar en play store
  	public void buscarEnPlayStore(String appPackageName){

    	// Tries the market: scheme first so a store app can open it. If starting that fails, the
    	// same intent is reused with the https store page, which a browser can show.
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=" + appPackageName));
      	try {
      		startActivity(intent);
      	} catch (Exception anfe) {
      		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
      		startActivity(intent);
      	}
   }
	
	

}
