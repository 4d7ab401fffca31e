/*
 * Lists the streets served by the line whose code arrives in the "linea" extra, sorted by name,
 * and passes the chosen street on to Acc_CuandoLlegaPorLineaInters. onCreate hides the search box
 * and starts obtenerCalles. That task's background step fills listaCalles from ServicioWeb and
 * sorts it. onPostExecute turns each Calle into a row map in oslist and attaches the adapter and
 * the click listener. onDestroy cancels a task that is still running.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.Calle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Acc_CuandoLlegaPorLineaCalle extends Activity {
	 
		JSONArray calles;

		String linea;

		String lineaNombre;

		ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
		private ProgressDialog dialog; 
		ListView list;
		View view;
		private DataBase db;
		//Agrego Async para pantalla
		private obtenerCalles obtenerCallesAsync = null;

		//SOAP
		List<Calle> listaCalles;
		
		
		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    if(defaultSharedPreferences.getBoolean("useThemeLight", false))
		      setTheme(android.R.style.Theme_Holo_Light);
		      else
		        setTheme(android.R.style.Theme_Holo);
			setContentView(R.layout.acc_cuandollegacalle);

			oslist = new ArrayList<HashMap<String, String>>();
			db = new DataBase(getApplicationContext());

			// mapping form widgets
			EditText txtSearch = (EditText) findViewById(R.id.buscar);
				
			linea = getIntent().getStringExtra("linea");
			lineaNombre = getIntent().getStringExtra("lineaNombre");

			// The search box is hidden, so this screen always shows the full street list.
			txtSearch.setVisibility(View.GONE);
			
			try {
				obtenerCallesAsync = new obtenerCalles();
		    	obtenerCallesAsync.execute();
		    	} catch(Exception cx) {	}
			
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onDestroy() {
			// cancel(true) keeps onPostExecute from running, so the destroyed activity's list is
			// not touched.
			super.onDestroy();

			//Dejamos de verificar cuando sale
			if(obtenerCallesAsync != null)
				obtenerCallesAsync.cancel(true);
		}
		
		
		
		/** Async Tasks **/
			
			private class obtenerCalles extends AsyncTask<String, String, String> {
				/**
				 * This dialog shadows the activity's field of the same name. Only this one is
				 * shown and dismissed.
				 */
				private ProgressDialog dialog; 

				@Override 
				protected void onPreExecute (){
			            super.onPreExecute();
			            dialog = new ProgressDialog(Acc_CuandoLlegaPorLineaCalle.this);
			            dialog.setMessage("Espere por favor..");
			        	dialog.setCanceledOnTouchOutside(false);
			        	dialog.setIcon(R.drawable.icono1);
			            dialog.setTitle("Cuando Llega");
			            dialog.show();
			    }

				@Override
				protected String doInBackground(String... params) {
					try{
						// A null or non-numeric linea makes Integer.valueOf throw. The catch
						// leaves listaCalles null on a first run, and onPostExecute then shows the
						// error toast.
						listaCalles = ServicioWeb.SWRecuperarCallesPorLinea(Integer.valueOf(linea));						
						Collections.sort(listaCalles, new Comparator<Calle>() {
								  @Override
								  public int compare(final Calle object1, final Calle object2) {
								      // String.compareTo is case-sensitive, so names starting with
								      // an uppercase letter sort before lowercase ones; for
								      // example "Zeballos" comes before "avenida".
								      return object1.getNombreCalle().compareTo(object2.getNombreCalle());
								  }
								} );
										
						// The returned string is ignored. onPostExecute decides success only by
						// whether listaCalles is null.
						return "";
					} catch(Exception cx) {
						return "";
					}	
					}
				
				@Override
				protected void onPostExecute(String result){
					dialog.dismiss();
					
					if (listaCalles == null) {
						Toast.makeText(Acc_CuandoLlegaPorLineaCalle.this, "Se ha producido un error, reintentar", Toast.LENGTH_LONG).show();
						return;
					}
					// Each pass re-attaches an adapter over the shared oslist, so after the last
					// pass the list shows every street. An empty result sets no adapter and no
					// listener.
					for (int i=0;i<listaCalles.size();i++) {
						int codigoCalle = listaCalles.get(i).getCodigoCalle();
						String calleLocal = listaCalles.get(i).getNombreCalle();
										
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("calle", calleLocal);
						map.put("codigoCalle", String.valueOf(codigoCalle));
									
						oslist.add(map);
						
						// getting listview
						list = (ListView) findViewById(R.id.list);		
						// Setting the adapter to the listView
						SimpleAdapter adapter = new SimpleAdapter( Acc_CuandoLlegaPorLineaCalle.this, oslist,
					              R.layout.acc_custom_lineas_list, 
					              new String[] { "calle" }, 
					              new int[] { R.id.lblTxt });
					    
					    list.setAdapter(adapter);
					    
					    // selecting single ListView item
					    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					    	public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) { 
						  		Intent i = new Intent(Acc_CuandoLlegaPorLineaCalle.this, Acc_CuandoLlegaPorLineaInters.class);
						  		i.putExtra("linea",linea);
						  		// position indexes oslist directly because the adapter shows it in
						  		// the same order. The street code travels under the "calle" key
						  		// and the name under "calleNombre".
						  		i.putExtra("calle",oslist.get(position).get("codigoCalle"));
						  		i.putExtra("lineaNombre",lineaNombre);
						  		i.putExtra("calleNombre",oslist.get(position).get("calle"));
						        startActivity(i);
					    	}
					    });									}
				}
				
			}
	
}
