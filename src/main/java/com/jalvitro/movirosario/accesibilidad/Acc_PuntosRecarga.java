/*
 * Finds the device position and then lists nearby recharge points fetched as JSON from a web
 * service. onCreate checks that a GPS or network provider is enabled; if neither is, it shows a
 * dialog leading to the location settings, and otherwise it starts obtenerUbicacion. That task
 * runs localizacion on a worker thread, which waits up to 20 seconds for MyLocationListener to
 * report a nonzero latitude and copies it into the static latitudActual and longitudActual. On
 * success it builds URL_PUNTOSRECARGA from that position and starts obtenerPuntosRecarga, which
 * downloads the response and turns each accepted entry into a list row. Both tasks report failure
 * through the shared errorConexion and errorLocalizacion fields, which their onPostExecute methods
 * read.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.utils.MyLocationListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Acc_PuntosRecarga extends Activity{
	
	/**
	 * Default query; obtenerUbicacion.onPostExecute overwrites it before starting
	 * obtenerPuntosRecarga, whose doInBackground reads whatever value is current.
	 */
	public static String URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=50.5&latitud=-32.957057&longitud=-60.647003";
	
	/**
	 * Backing rows for the list, each a map with the keys "puntoVenta" and "noData"; onCreate
	 * replaces it with a new list.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	SimpleAdapter adapter;
	public static String jsonResultado;
	TextView lineas;
	ListView list;
	EditText buscar;
	private static View view;
	MapView mMapView;

	private AlertDialog dialog;
	
	private List<Marker> markerPDVArray = new ArrayList<Marker>();
	private List<Marker> markerATMArray = new ArrayList<Marker>();
	boolean[] checked = new boolean[2];

	/**
	 * Last position copied from MyLocationListener; 0 means no fix yet, and both are reset to 0
	 * once the query URL has been built.
	 */
	public static double latitudActual = 0;
	public static double longitudActual = 0;
	
	/**
	 * Divided by 10 in obtenerUbicacion.onPostExecute, so "8" becomes the distancia value 0.8 in
	 * the query.
	 */
	String cantCuadras = "8";
	String strCuadras;
	
	LocationManager lm;
	LocationListener mlocListener;
	LocationManager mlocManager = null;
		
	private obtenerPuntosRecarga obtenerPuntosRecargaAsync = null;
	
	/**
	 * onPause cancels this task if it is unfinished, and onResume replaces a cancelled one with a
	 * new run.
	 */
	private Acc_PuntosRecarga.obtenerUbicacion obtenerUbicacionAsync = null;
	
	SharedPreferences prefs;
	public static int estado;
		
	/**
	 * Set to 1 by a failed download or location lookup and reset to 0 at the start of each task;
	 * onPostExecute only proceeds when both are 0.
	 */
	int errorConexion;
	int errorLocalizacion;
	int contLocalizacion;
	
	@Override
	public void onCreate(Bundle savedInstanceState){ 
		
		super.onCreate(savedInstanceState);
	
		// The theme has to be set before setContentView so the inflated layout uses it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean themeLight = prefs.getBoolean("useThemeLight", false);
        if(themeLight){
        	setTheme(android.R.style.Theme_Holo_Light);	
		}else{          
			setTheme(android.R.style.Theme_Holo);
		}
        				
		setContentView(R.layout.acc_cuandollegalinea);
		
		oslist = new ArrayList<HashMap<String, String>>();
		
		list = (ListView) findViewById(R.id.list);
		
		//-------------------- ACTIVO LOCALIZACION GPS -------------------------
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With no provider enabled the task is never created, so obtenerUbicacionAsync stays null
		// and onResume does not start it later either.
		if  (!lm.isProviderEnabled( LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER)) {
			runOnUiThread(new Runnable() { 
				public void run() {
					alertaGPSInactivo();
				}
			});	
		}else{
			obtenerUbicacionAsync = new obtenerUbicacion();
			obtenerUbicacionAsync.execute();		
		}
			
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Only a run that onPause cancelled is restarted; a finished run is not repeated, so the
		// list already shown is kept.
		if (obtenerUbicacionAsync != null && obtenerUbicacionAsync.isCancelled()) {
			obtenerUbicacionAsync = new obtenerUbicacion();
			obtenerUbicacionAsync.execute();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// A cancelled task skips onPostExecute, so no recharge-point request is started from it.
		if (obtenerUbicacionAsync != null && obtenerUbicacionAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerUbicacionAsync.cancel(true);
		}
	}
		
	/**
	 * The dialog cannot be dismissed with the back key; Aceptar opens the system location settings
	 * and Cancelar only closes the dialog.
	 */
	private void alertaGPSInactivo(){ 
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage("No hay ningún metodo de localización activo. ¿Desea activar alguno?")      
				.setCancelable(false)      
				.setPositiveButton("Aceptar",  
					new DialogInterface.OnClickListener() {          
						public void onClick(final DialogInterface dialog, final int id) {               
							final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					        startActivity(intent);
						}      
				});      
		builder.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {          
					public void onClick(final DialogInterface dialog, final int id) {               
						dialog.cancel();
					}      
				});
		final AlertDialog alert = builder.create();  
		alert.show(); 
	}

	/**
	 * Runs on the obtenerUbicacion worker thread; the listener is registered on the main looper,
	 * so fixes arrive on the UI thread while this thread polls the static
	 * MyLocationListener.latitude.
	 */
	public void localizacion() throws IOException{

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if  (!lm.isProviderEnabled( LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER)) {
			runOnUiThread(new Runnable() { 
				public void run() {
					alertaGPSInactivo();

				}
			});	
			// latitudActual is left untouched here, so the caller sees 0 and also flags a location
			// error.
			errorLocalizacion = 1;
		}else{
			mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mlocListener = new MyLocationListener();
			// Any exception while registering is swallowed; the wait below then simply runs until
			// its 20 second limit.
			try{
				mlocManager.requestLocationUpdates( mlocManager.GPS_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
				mlocManager.requestLocationUpdates( mlocManager.NETWORK_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
			}catch(Exception e){}
			long inicio = System.currentTimeMillis();
			// Espera activa hasta obtener una posición o agotar los 20 segundos
			while(MyLocationListener.latitude == 0 && (System.currentTimeMillis() - inicio) <= 20000){}
			// Updates are removed once the wait ends, whether or not a fix arrived, so only a
			// single fix is used.
			mlocManager.removeUpdates(mlocListener);
			try{
				// The position is copied only when a provider is still enabled and a nonzero
				// latitude arrived; otherwise latitudActual keeps its previous value.
				if((mlocManager.isProviderEnabled(mlocManager.GPS_PROVIDER) || mlocManager.isProviderEnabled(mlocManager.NETWORK_PROVIDER)) && MyLocationListener.latitude != 0){
					latitudActual = MyLocationListener.latitude;
					longitudActual = MyLocationListener.longitude;
				}
			}catch(Exception e){}
		}
	}
		
	/**
	 * Downloads URL_PUNTOSRECARGA, ignoring its parameters, and fills oslist from the JSON array
	 * it receives.
	 */
	private class obtenerPuntosRecarga extends AsyncTask<String, Void, String> {     

		@Override
		protected void onPreExecute(){
			
		     // The progress dialog is kept in the activity's dialog field and dismissed in
		     // onPostExecute.
		     dialog = new ProgressDialog(Acc_PuntosRecarga.this);
		     dialog.setMessage("Espere por favor..");
		     dialog.setCanceledOnTouchOutside(false);
		     dialog.show();
		    
		}
		
		@Override
		protected String doInBackground(String... urls) {
			
			errorConexion = 0;
			
			HttpURLConnection urlConnection = null;
			
			StringBuilder sb = new StringBuilder();  
		
			try {

				URL url = new URL( URL_PUNTOSRECARGA );
	          
				urlConnection = (HttpURLConnection) url.openConnection() ;
				
				// Reads the whole body in 1024-character chunks using the platform default
				// charset.
				InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
				
				int buffSize = 1024;
	            int read;
	            char[] buffer = new char[buffSize];
	            while((read = reader.read(buffer)) != -1){
	                sb.append(buffer, 0, read);
	            }
			    			
	        } catch (IOException e) { 
	        	// sb may hold partial text or nothing at all; the error flag makes onPostExecute
	        	// skip parsing it.
	        	errorConexion = 1;

	        } finally {  
	        	if (urlConnection != null) {  
	        		urlConnection.disconnect();  
                }  
	        }  
			
	        // Static copy of the raw response text.
	        jsonResultado = sb.toString();
	      
	        return sb.toString();
		
		}
		
		@Override
		protected void onPostExecute(String result) {  
		
			dialog.dismiss();
	        	
			if(errorConexion == 0){// Sin codigo de error, avanzo.
		        	            	        	                
		    	try { 
		    	
		    		// Expects a top-level array of objects with string fields Tipo, Direccion,
		    		// Zona and Horario; a missing field throws JSONException, ending the loop with
		    		// the rows added so far still in place.
		    		JSONArray jArray = new JSONArray(result);
		    	    
		      		for(int i=0;i< jArray.length();i++){ 
		      		    JSONObject json_data = jArray.getJSONObject(i);
		      		        
		      		    String tipoPV = json_data.getString("Tipo");
		      		    // Tipo must hold a decimal integer, since parseInt runs before the 8 and 9
		      		    // check and throws NumberFormatException otherwise.
		      		    int numtipo = Integer.parseInt(tipoPV);
		      		    
		      		    // Entries of type 8 or 9 produce no row at all.
		      		    if(!tipoPV.equals("8") && !tipoPV.equals("9")){
		      		    	
			      		    String strTipoPV = "";
			      		    // Codes 1 to 4 and 7 get a label; any other code, such as 5, leaves
			      		    // TIPO empty.
			      		    switch(numtipo){    
			      		    case 1: strTipoPV = "BMR";
			      	            break;
			      		    case 2: strTipoPV = "CABINA";
			      	            break;
			      		    case 3: strTipoPV = "COMERCIO";
			      	            break;
			      		    case 4: strTipoPV = "DISTRITO";
					      	    break;
			      		    case 7: strTipoPV = "AUTOVENTA";
				      	    break;
			      		    }
			      		    String puntoVenta;
			      		    
		      		    	HashMap<String, String> map = new HashMap<String, String>();
		      		        
		      		    	// The Horario abbreviations are expanded in sequence on the uppercased
		      		    	// text, e.g. "lun a vie 8 hs" becomes "LUN A VIE 8 HS" and then "LUNES
		      		    	// A VIERNES 8 HORAS".
		      		    	puntoVenta = "DIRECCIÓN: " + json_data.getString("Direccion").toUpperCase() + "\nTIPO: " + strTipoPV.toUpperCase() + "\nZONA: " + json_data.getString("Zona").toUpperCase() + "\nHORARIO: " + json_data.getString("Horario").toUpperCase().replace("LUN", "LUNES").replace("MAR", "MARTES").replace("MIE", "MIÉRCOLES").replace("JUE", "JUEVES").replace("VIE", "VIERNES").replace("SAB", "SÁBADO").replace("DOM", "DOMINGO").replace("HS", "HORAS");
		      		    	map.put("puntoVenta", puntoVenta );
		      		    	map.put("noData", "");
		      		    	// A cancelled task stops before adding the row, leaving any rows added
		      		    	// earlier in the list.
		      		    	if(isCancelled()){
		      		    		return;
		      		    	}
		      		    	oslist.add(map);
		      		    	// A new adapter over the whole oslist is set after every added row, so
		      		    	// the list already shows all rows when the loop ends; the empty
		      		    	// "noData" text goes to R.id.idLinea.
		      		    	SpecialAdapter adapter=new SpecialAdapter(Acc_PuntosRecarga.this, oslist, R.layout.acc_custom_cuandollega_list1,new String[] { "puntoVenta", "noData" }, new int[] { R.id.linea, R.id.idLinea });
		      		    	list.setAdapter(adapter);
		    		    }
		    	    }
		      		
		    	}catch (JSONException e){
		      		e.printStackTrace();   
		      		
		      	}
		    	
	    	    		      	      	
			}else{ // Error al contactar con el servidor
				// Shown only for a download IOException; JSON errors produce no message.
				Toast.makeText(Acc_PuntosRecarga.this, "No se pudo contactar con el servidor. Verifique su conexión a internet", Toast.LENGTH_SHORT).show();
	    	}

		}
		
		@Override
	    protected void onCancelled(){
	        obtenerPuntosRecargaAsync.cancel(true); 
	    }  
		
	}
  //---------------------------------- FIN OBTENER PUNTOS DE RECARGA -----------------------------------------------    
		
	//------------------------------ ACTUALIZAR UBICACION ACTUAL -----------------------------------------  
	
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {     

		@Override
		protected void onPreExecute(){
		
		}

		@Override
		protected String doInBackground(String... urls) {
			
			// Both flags are cleared at the start of each run and read in onPostExecute on the UI
			// thread.
			errorConexion = 0;
			errorLocalizacion = 0;
			
			// Lifts StrictMode thread checks for this worker thread only.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
			
			try {
				localizacion();
				// A latitude of exactly 0 counts as no fix.
				if (latitudActual==0) {
					errorLocalizacion = 1;
				}
			} catch (IOException e) {
				
				errorLocalizacion = 1;
				
			}
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {  
			
			if((errorConexion == 0) && (errorLocalizacion == 0)){// Sin codigo de error, avanzo.
			    			
				// With cantCuadras "8" this gives 0.8f, and strCuadras becomes "0.8".
				float cadenaCuadras = ((Float.valueOf(cantCuadras)/10));
				Float.valueOf(cantCuadras).floatValue();    				
				strCuadras = Float.toString(cadenaCuadras);
				
				if (latitudActual==0) {

					URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=0.01&latitud=-32.957057&longitud=-60.647003";
		    		obtenerPuntosRecargaAsync = new obtenerPuntosRecarga();
		    		obtenerPuntosRecargaAsync.execute();
				}
				else{
					
					// Builds the query from the fix, e.g.
					// distancia=0.8&latitud=-32.95&longitud=-60.64, using the default string form
					// of each double.
					URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=" + strCuadras + "&latitud=" + Acc_PuntosRecarga.latitudActual + "&longitud=" + Acc_PuntosRecarga.longitudActual;
		    		obtenerPuntosRecargaAsync = new obtenerPuntosRecarga();
		    		obtenerPuntosRecargaAsync.execute();
		    	    	    		
		    		// Clearing these after the URL is built is safe for the download, which reads
		    		// only URL_PUNTOSRECARGA; resetting MyLocationListener.latitude makes the next
		    		// localizacion wait for a fresh fix instead of ending at once on the old one.
		    		Acc_PuntosRecarga.latitudActual = 0;
		    		Acc_PuntosRecarga.longitudActual = 0;	 		
		    		
		    		Acc_Menu.flagOrigenPorGPS = false;
		    		MyLocationListener.latitude = 0;
		    		MyLocationListener.longitude = 0;
				}
		      	      	
			}else{
				
				// Shown when no provider was enabled, registration failed or no fix arrived within
				// 20 seconds.
				Toast.makeText(getApplicationContext(), "No se pudo establecer su ubicación, intente nuevamente.", Toast.LENGTH_LONG).show();
				    			    	
	    	}
			
		}
				
	}
		//--------------------------- FIN ACTUALIZAR UBICACION ACTUAL --------------------------------------------
   
	
}
