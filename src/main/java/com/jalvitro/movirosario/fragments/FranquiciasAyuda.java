/*
 * Loads the franchise help text from a web service and shows it in txtAyuda. onCreateView starts
 * obtenerParametros, which shows a progress dialog, downloads and parses JSON in the background,
 * and sets the text on the main thread. onPause cancels the task.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvitro.movirosario.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FranquiciasAyuda extends Fragment {

	View view;
	TextView txtAyuda;
	
    private obtenerParametros obtenerParametrosAsync = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 view = inflater.inflate(R.layout.franquicias_ayuda, container, false);
		 txtAyuda = (TextView) view.findViewById(R.id.txtAyuda);
			
			// Started on every view creation, so returning to this screen downloads the text
			// again.
			obtenerParametrosAsync = new obtenerParametros();
	        obtenerParametrosAsync.execute();

		return view;
	}
	
    
  // 	Obtiene el texto de ayuda de franquicias
 	private class obtenerParametros extends AsyncTask<String, Void, String> {
		/**
		 * Field initializers run when the task is constructed in onCreateView, while the fragment
		 * is attached to its activity.
		 */
		ProgressDialog dialogParametros = new ProgressDialog(getActivity());
		String  textoAyuda ="";

		int errorConexion = 0 ;
		
		@Override
		protected void onPreExecute() {
			 dialogParametros.setMessage("Cargando información...");
			 dialogParametros.setCancelable(false);
			 dialogParametros.show();

			// Safety timer that closes the dialog after 5000 ms. A slow connection can take up to
			// 4000 ms to connect plus 4000 ms per read, so the dialog may close before the text
			// arrives.
			final Handler handler = new Handler();
			   handler.postDelayed(new Runnable() {
			     @Override
			     public void run() {
					   try {
						   dialogParametros.dismiss();
					    } catch (Exception e) {
					   }					   
			     }
			 }, 5000);
		}
		

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			final StringBuilder json = new StringBuilder();
			try {
				errorConexion = 0; // No hay eror de conexion
	    		// Conectarse al servicio web 
	        	URL url = new URL("http://203.0.113.10/movirosario/ayuda_franquicias.json");
	        	 conn = (HttpURLConnection)url.openConnection();
	        	 conn.setConnectTimeout(4000);
	        	 conn.setReadTimeout(4000);
	        	// Tomo la respuesta del servicio web
	   		    InputStreamReader in = new InputStreamReader(conn.getInputStream(),"ISO-8859-1");
	 			// Leo lo que me devuelve en el json
	   			int read;
	   			// Reads 1024-char chunks until read returns -1, appending only the count actually
	   			// read.
	   			final char[] buff = new char[1024];
	   			while ((read = in.read(buff)) != -1) {
	   				json.append(buff, 0, read);
	   			}
				// Invalid JSON or a missing "textoAyuda" key leaves textoAyuda as "", so the view
				// ends up blank.
				try {
					// Obtengo los parametros
					String responseData = json.toString();
					JSONObject jsonObj = new JSONObject(responseData);
					textoAyuda = jsonObj.getString("textoAyuda");
				} catch (Exception e) {
					// Si la respuesta no es un JSON valido se ignora
				}				
  			} catch(final IOException ex) { 
  				errorConexion = 1;
  			} finally {
  				// Cierro la conexion
  				if (conn != null)
  					conn.disconnect();
  			}			
  			// Returns the raw body, empty or partial after an IOException. onPostExecute ignores
  			// it and uses textoAyuda.
  			return json.toString();
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// Not reached after cancel; in that case only the 5-second timer closes the dialog.
			dialogParametros.dismiss();
			try {
				// Wrapped in try so a view that has already been torn down does not crash the app.
				txtAyuda.setText(textoAyuda);
			} catch (Exception e) {
			}
			
		}
		
		@Override
		protected void onCancelled() {
			obtenerParametrosAsync.cancel(true);
		}
		
 	}
	
    @Override
	  public void onPause() {
	    super.onPause();
	    // cancel(true) interrupts a download that is still running. onPostExecute then never runs,
	    // so the text is not set on a paused screen.
	    try {
		    obtenerParametrosAsync.cancel(true);
		    
		} catch (Exception e) {
		}
	   
	    
	  }	
}
