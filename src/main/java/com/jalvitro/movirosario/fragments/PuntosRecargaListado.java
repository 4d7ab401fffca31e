/*
 * Lists recharge points in a filterable ListView, built from the JSON text that PuntosRecargaMap
 * keeps in its static jsonResultado field. onCreateView starts obtenerListado and fits a text
 * watcher to the search box. obtenerListado does no work in the background; on the main thread it
 * parses the shared JSON, turns each entry into a row of direccion, distancia, tipo and horario,
 * and binds the rows with a SimpleAdapter. Tapping a row shows its details in a message dialog,
 * and typing filters the adapter.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuntosRecargaListado extends Fragment {

	/**
	 * Copy of PuntosRecargaMap.jsonResultado taken when the list is built.
	 */
	String jsonResultado;
	int errorConexion;
	
	View view;
	TextView lineas;
	
	ListView list;
	public static int estado;

	EditText buscar;
	
	SimpleAdapter adapter;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.puntosrecarga_listado, container, false);
		
		// Replaced on every view creation, so rows from an earlier view are not added twice.
		oslist = new ArrayList<HashMap<String, String>>();
		
		EditText txtFiltro = (EditText) view.findViewById(R.id.buscar);
		
		try {
			new obtenerListado().execute();
			
		} catch (Exception e) {
		}
		
		
		// Implementación del filtro de búsqueda
		txtFiltro.addTextChangedListener(new TextWatcher() {
    		
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            	// The adapter exists only after obtenerListado has built the list, so typing
            	// before that point does nothing.
            	if (adapter == null) return;
            	// Splits on runs of spaces and filters by each word in turn; for "san martin" the
            	// words are "san" and "martin", while a leading space gives an empty first word.
            	String[] words = s.toString().split(" +");
            	int length = words.length;
                    
            	for (int i = 0; i != length; ++i) {
    	    		
            		String word = words[i];
                        
            		adapter.getFilter().filter(word);
                    adapter.notifyDataSetChanged();
            	}
            }
                
            public void afterTextChanged(Editable s) {
            	// Runs after onTextChanged, then filters by the whole trimmed text, for example
            	// "san martin" again.
            	if (adapter != null) adapter.getFilter().filter(s.toString().trim());
            }
                
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });
        
		
		return view;
 	}
	
	
	private class obtenerListado extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Looked up in the activity's view tree and kept in lineas.
            lineas = (TextView) getActivity().findViewById(R.id.lblTxt);

            pDialog = new ProgressDialog(getActivity());
            
            pDialog.setMessage("Obteniendo listado...");
            pDialog.setTitle("Puntos de recarga");
            pDialog.setIcon(R.drawable.icono1);
            pDialog.setIndeterminate(false);
            // The progress dialog can be dismissed by the user; onPostExecute dismisses it again
            // either way.
            pDialog.setCancelable(true);
            pDialog.show();
        }

		@Override
		protected String doInBackground(String... params) {
			
			// Returns null without work, so onPostExecute reads its data from PuntosRecargaMap
			// instead of from result.
			return null;
		}
		
		
		protected void onPostExecute (String result) {
			
			pDialog.dismiss();
			// If the fragment detached while the task ran, there is no activity for the views and
			// dialogs below, so it stops here.
			if (getActivity() == null) {
				return;
			}
			
			if (errorConexion == 0) {
				
				try {
					
					// Each element needs Direccion, DistanciaMts, Tipo and Horario; a missing key
					// throws JSONException, and rows built before it stay in oslist.
					JSONArray jsonArray = new JSONArray(PuntosRecargaMap.jsonResultado);

					jsonResultado = PuntosRecargaMap.jsonResultado;
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject jsonObject = jsonArray.getJSONObject(i);
					
						String direccion = jsonObject.getString("Direccion");
						String distancia = jsonObject.getString("DistanciaMts");
						String tipo = jsonObject.getString("Tipo");
						String horario = jsonObject.getString("Horario");
						
						// Tipo codes not matched in the switch, such as 5 or 6, leave descripcion
						// empty, so that row shows a blank type.
						String descripcion = "";
						String dato = "";
						
						// Seleccionar el tipo de dato
						switch (Integer.parseInt(tipo)) {
						case 1:
							descripcion = "BMR";
							break;
						case 2:
							descripcion = "CABINA";
							break;
						case 3:
							descripcion = "COMERCIO";
							break;
						case 4:
							descripcion = "DISTRITO";
							break;
						case 7:
							descripcion = "AUTOVENTA";
							break;
						case 8:
							descripcion = "CAJERO LINK";
							break;
						case 9:
							descripcion = "CAJERO BANELCO";
							break;
						}
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						map.put("direccion", direccion.toUpperCase());
						map.put("tipo", descripcion.toUpperCase());
						map.put("horario", horario.toUpperCase());
						
						// Seleccionar en qué unidad se mostrará la distancia
						if (PuntosRecargaMap.latitudActual == 0) {
							
							// A latitudActual of 0 in PuntosRecargaMap is taken to mean no known
							// position, so the distance column is left blank.
							map.put("distancia", "");
							
						} else if (Float.valueOf(distancia) < 999) {
							 
							// Distances under 999 stay in metres, for example "850" gives "850
							// mts".
							dato = distancia.toUpperCase() + " mts";
							map.put("distancia", dato);
							
						} else {
							
							// From 999 upward the value is shown in kilometres with two decimals:
							// "1500" gives "1.50 km" and "999" gives "1.00 km"; String.format uses
							// the default locale, so the separator may be a comma.
							Float resultado = Float.valueOf(distancia) / 1000;
						    String f = String.format("%.2f", resultado);
						    
							dato = f.toString() + " km";
							map.put("distancia", dato);
						}

						oslist.add(map);
						
						// Runs once per entry; each pass binds a new adapter over the whole oslist
						// so far, so after the loop the list shows every parsed row.
						list=(ListView)getActivity().findViewById(R.id.list);
						
						
						// Adaptar el listado
						adapter = new SimpleAdapter(getActivity(), oslist, R.layout.custom_puntos_list, 
								new String[] { "direccion", "distancia",  "tipo", "horario"}, 
						            new int[] { R.id.direccion, R.id.distancia,  R.id.tipo, R.id.horario});
						 
						list.setAdapter(adapter);
						
						
						// Seleccionar un item del listado y mostrar los datos
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					        @Override
					        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					        	
					        	// Reads the texts back from the tapped row's views rather than
					        	// from oslist, so the dialog shows exactly what the row shows.
					        	String direccion = ((TextView)view.findViewById(R.id.direccion)).getText().toString();
					    		String tipo = ((TextView)view.findViewById(R.id.tipo)).getText().toString();
					    		String horario = ((TextView)view.findViewById(R.id.horario)).getText().toString();
					    		
					    		
					    		Dialog("Puntos de recarga", "DIRECCION: " + direccion.toUpperCase() + "\n" + "TIPO: " + tipo.toUpperCase() + "\n" + "HORARIO: " + horario.toUpperCase());
					        }

						});
					}
					
					
				} catch (JSONException e) {
					// Only the stack trace is printed; no message dialog is shown for malformed
					// JSON.
					e.printStackTrace();
				}
				
			} else
				
				Dialog("Puntos de recarga", "No se pudo contactar con el servidor. Verifique su conexión a internet");
				
		}
	}
	
	
	// Alert de mensajes en pantalla
	private void Dialog(String titulo, String mensaje) {

        // Same helper as in PersonalizacionMap: the title and message go to DialogMessage in a
        // Bundle, shown with the tag TAG, so the fragment must still be attached.
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);
        
        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
}
