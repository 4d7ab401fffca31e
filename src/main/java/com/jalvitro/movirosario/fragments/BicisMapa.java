/*
 * Displays a web map inside a WebView and shows a progress bar while the page loads. On creation
 * it also starts a background task that records statistic "8" through GuardaEstadistica, and
 * cancels it on pause. The map is an inline HTML iframe loaded from a string, so the WebView needs
 * JavaScript enabled. A WebChromeClient passes load progress to the ProgressBar.
 */
package com.jalvitro.movirosario.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

/**
 * The lint warning is suppressed because the setJavaScriptEnabled(true) call below is needed for
 * the embedded map page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BicisMapa extends Fragment{

	View view;
	private Button btnApp;
	WebView webview;
	
	// Variable para Asynctask  
 	private guardarEstadistica guardarEstadisticaAsync = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		// Tomar estadisticas 
 		try{
	 		// Any exception from creating or starting the statistics task is swallowed so the map
	 		// still loads.
	 		guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
 		}catch (Exception e){} 
			
		view = inflater.inflate(R.layout.bicis_mapa, container, false);
		
		webview = (WebView) view.findViewById(R.id.webview);
		// Declared final so the anonymous WebChromeClient below can read it.
		final ProgressBar pbar = (ProgressBar) view.findViewById(R.id.pB1); // initiate the ProgresBar

		webview.getSettings().setJavaScriptEnabled(true);
		// The iframe sets a fixed 680 by 650 size, and the corner coordinates in its query set the
		// area first shown. The WebView only hosts this frame.
		webview.loadData("<iframe width=\"680\" height=\"650\" frameborder=\"0\" src=\"https://emrosario.carto.com/builder/764f6c0c-9fb5-11e3-8329-0ed66c7bc7f3/embed_map?title=false&description=false&search=false&shareable=false&cartodb_logo=false&layer_selector=false&legends=false&scrollwheel=true&fullscreen=true&sublayer_options=1%7C1%7C1%7C1&sql=&sw_lat=-32.94351863033542&sw_lon=-60.6835412979126&ne_lat=-32.92590561015332&ne_lon=-60.6341028213501\" allowfullscreen webkitallowfullscreen mozallowfullscreen oallowfullscreen msallowfullscreen></iframe>", "text/html", null);
		
		webview.setWebChromeClient(new WebChromeClient() {
		        @Override
		        public void onProgressChanged(WebView view, int progress) {
		               // For example, progress 30 with the bar gone makes it visible and sets it
		               // to 30. Progress 100 sets 100 and then hides it. A later load reporting
		               // below 100 shows the bar again.
		               if(progress < 100 && pbar.getVisibility() == ProgressBar.GONE){
		                    pbar.setVisibility(ProgressBar.VISIBLE);
		               }
		               pbar.setProgress(progress);
		               if(progress == 100) {
		            	   		pbar.setVisibility(ProgressBar.GONE);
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
 			// cancel(true) may interrupt the insert if it is still running; a finished task is
 			// left as is.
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
			// Records the same statistic code "8" used by BicisApp and BicisMenu, on a worker
			// thread; the null result is ignored.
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

    	// Tries the market: scheme first. If that start throws, the same intent is retried with
    	// the https store page.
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
