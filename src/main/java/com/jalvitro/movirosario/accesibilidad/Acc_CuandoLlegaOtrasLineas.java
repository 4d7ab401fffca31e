/*
 * Shows the upcoming arrivals of every line at the stop given in the "parada" extra, and refreshes
 * them on a timer. onCreate starts one DownloadWebPageTask at once and posts a Runnable on a
 * Handler, which starts another task each interval and reposts itself. onDestroy removes that
 * Runnable. Each task asks ServicioWeb for the arrivals in the background and joins them into one
 * comma-separated string. onPostExecute splits that string back into rows of the shared oslist and
 * binds them through SpecialAdapter.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Acc_CuandoLlegaOtrasLineas extends Activity{
	
	//COMMONS
			String parada, calles;
			ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
			ProgressDialog dialog;
			ListView list;
			
			TextView textViewInfo;
			
			SharedPreferences prefs;
			
			Handler handler;

			//SOAP
			List<ProximoArribo> listaCuandoLlega;
			
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    if(defaultSharedPreferences.getBoolean("useThemeLight", false))
			      setTheme(android.R.style.Theme_Holo_Light);
			      else
			        setTheme(android.R.style.Theme_Holo);
		        setContentView(R.layout.acc_cuandollegalinea);
				
	        	Bundle extras = getIntent().getExtras();
	    		if (extras != null) {
	    			parada = (String) extras.get("parada");
	    			calles = (String) extras.get("calles");
	    		}
				
	    		oslist = new ArrayList<HashMap<String,String>>();
	    		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    		
	    		list = (ListView)findViewById(R.id.list);
	
	    		new DownloadWebPageTask().execute("http://www.transporte.example/pantallas/validadoras/getDisplayResponse.php?parada=" + parada);
	    		
	    		// refresh periodically, using the interval from preferences (in minutes)
	    		handler = new Handler();
				// The interval comes from "prefActualizaCuandoLlega" with " minuto" stripped. For
				// example "2 minuto" becomes 2 × 60000 = 120000 ms, and the default "1" gives
				// 60000 ms.
				handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  try {
							new DownloadWebPageTask().execute("http://www.transporte.example/pantallas/validadoras/getDisplayResponse.php?parada=" + parada);
					    } catch(Exception e) {
					    } finally {
					  // Reposting in finally keeps the refresh cycle going even if starting a task
					  // throws.
					  handler.postDelayed(this, (Integer.valueOf(prefs.getString("prefActualizaCuandoLlega", "1").replace(" minuto", ""))*60000));
					    }
				  }
				}, (Integer.valueOf(prefs.getString("prefActualizaCuandoLlega", "1").replace(" minuto", ""))*60000));
			}
			
					
			@Override
			protected void onDestroy() {
				// Removing every pending callback ends the refresh loop; otherwise the Runnable
				// would keep starting tasks after the activity is destroyed.
				if (handler != null)
					handler.removeCallbacksAndMessages(null);
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				super.onDestroy();
			}
			
			private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		
				  @Override
				  protected void onPreExecute() {
					  dialog = new ProgressDialog(Acc_CuandoLlegaOtrasLineas.this);
					  dialog.setMessage("Actualizando información...");
					  dialog.setCanceledOnTouchOutside(false);
					  dialog.show();
				  }

				  @Override
				  protected String doInBackground(String... urls) {
					  //this will contain the final result
					  String lineas= "";
					  try{
						  listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada,0,false);
						  for(int j=0;j<listaCuandoLlega.size();j++) {
							  // Adapted services get an "(A)" marker. Every entry ends in " ,",
							  // which later splits the string into rows. The replace removes the
							  // literal "null" text that concatenating a null field produces.
							  if(listaCuandoLlega.get(j).getEsAdaptado().equals("True")) {
								  lineas=lineas + listaCuandoLlega.get(j).getLinea() + " " + listaCuandoLlega.get(j).getAbrevBandera() + ": (A) " + listaCuandoLlega.get(j).getArribo()+" ,";
								  lineas=(lineas).replace("null", "");
							  } else {
								  lineas=lineas + listaCuandoLlega.get(j).getLinea() + " " + listaCuandoLlega.get(j).getAbrevBandera() + ": " + listaCuandoLlega.get(j).getArribo()+" ,";
								  lineas=(lineas).replace("null", "");
							  }
						  }
						 
						  lineas = (lineas).replace("-1 anyType{}: ", "");
					  }catch(Exception e){}
					  
					  return lineas;
				  }	
			
				  @Override
				  protected void onPostExecute(String results) {
					  
					  // oslist is reused by every refresh, so it is cleared first to keep rows
					  // from piling up.
					  oslist.clear();
					  dialog.dismiss();
					  
					  //replace the no-data message
					  results = results.replace("Sin datos.","No hay líneas próximas a la parada");
					  
					  try{
						  
						  // Only a result containing a comma produces rows. Otherwise the adapter
						  // below is built over an empty list.
						  if(results.contains(",")) {
							  if(results.substring(results.length() - 2, results.length()).equals(", ")) 
								  results = results.substring(0, results.length() - 2);
							  
							  // For "152 N: 5 min , 153 S: 10 min ," split gives two items,
							  // because trailing empty strings are dropped. The replace then turns
							  // the first into "152 N: 5 minutos ".
							  String[] lineas = results.split(",");
							  for (int i=0;i<lineas.length;i++) { 
								  String l = lineas[i];
								  l = l.replace("min", "minutos");
								  // creating new HashMap
								  HashMap<String, String> map = new HashMap<String, String>();
								  map.put("linea", l);
								  map.put("idLinea", "");
								  
								  oslist.add(map);	
								 }
							  }
						  
						  SpecialAdapter adapter = new SpecialAdapter(Acc_CuandoLlegaOtrasLineas.this, oslist,
					                R.layout.acc_custom_cuandollega_list1, 
					                new String[] { "linea", "idLinea" }, new int[] { R.id.linea, R.id.idLinea });

					  		list.setAdapter(adapter);
					  } catch(Exception e){}
				  }	
			 
		}
}
