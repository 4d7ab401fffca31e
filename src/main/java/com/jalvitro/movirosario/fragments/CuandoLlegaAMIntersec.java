/*
 * Shows the intersections of one street on one line and resolves the chosen corner to a stop.
 * onCreateView reads "linea" and "calle" from the arguments and starts obtenerInterseccion, which
 * queries the DataBase on a worker thread and leaves the result in the interseccion field.
 * onPostExecute fills the list; a click then queries the stops at that corner on the main thread
 * and formats each as "stop > destination". When there are several stops the user chooses one in a
 * dialog, and when there is one the code goes straight on; either way CuandoLlegaAMResultado opens
 * with the line and the stop number.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuandoLlegaAMIntersec extends Fragment {
		
		View view;
		ListView list;
		/**
		 * Row data, one map per intersection under the key "interseccion"; a row's position here
		 * is the position the click handler receives.
		 */
		ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
		private DataBase db;
		String linea;
		String calle;
		String nroParada;
		JSONArray lineasArray = null;
		JSONArray interseccion;
		/**
		 * Entries of the form "stop > destination" for the corner last clicked; cleared on each
		 * click and read back by index in the choice dialog.
		 */
		ArrayList<String> arrayParadas = new ArrayList<String>();
		private obtenerInterseccion obtenerInterseccionAsync = null;

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			view = inflater.inflate(R.layout.aeromovi_calles, container, false);

			oslist = new ArrayList<HashMap<String, String>>();
			db = new DataBase(getActivity().getApplicationContext());
					
	        TextView texto = (TextView) view.findViewById(R.id.texto);
	        // The street layout is reused and only its header text changes.
	        texto.setText("Intersección");
	        
	        // The arguments must carry "linea" and "calle", as CuandoLlegaAMCalle supplies; if no
	        // arguments were set, getArguments returns null and the next line throws.
	        Bundle args = getArguments();
	        linea = args.getString("linea");
	        calle = args.getString("calle");

	       try {
	           
	    	   obtenerInterseccionAsync = new obtenerInterseccion();
	    	   obtenerInterseccionAsync.execute(new String[0]);
		   
		   } catch (Exception e) {

		   }
	        
			return view;
		}

		public void onBackPressed() {
			if (obtenerInterseccionAsync != null) {
				obtenerInterseccionAsync.cancel(true);
			}
		}
		 
	 	public void onResume() {
	        
		    super.onResume();
	          	        

		}
	 
		public  void onPause() {

		    super.onPause();
		    if (obtenerInterseccionAsync != null) {
		    	obtenerInterseccionAsync.cancel(true);
		    }
		}
		 
		   private class obtenerInterseccion extends AsyncTask<String, String, String> {

		        private ProgressDialog dialog;
		        

				@Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		             
		        }

		        @Override
		        protected String doInBackground(String... strings) {
		        	         
		        	try {
		        	
		            // If the query throws, interseccion keeps this empty array, so the list stays
		            // empty and no error toast is shown.
		            interseccion = new JSONArray();
		            
		            interseccion = db.getInterseccion(linea, calle); 
		            
		            
					} catch (Exception e) { }
		            return "";

		        }
		     
		        @Override
		        protected void onPostExecute(String res) {
		     	        
		        	try {
		        		
		                for(int j = 0; j < interseccion.length(); j++) {

		                   String interseccion1 = interseccion.getJSONObject(j).getString("interseccion");
		                   HashMap<String, String> map = new HashMap<String, String>();
		                   map.put("interseccion", interseccion1);
		                   
		                   oslist.add(map);
		    	           
		    	           list = (ListView) getActivity().findViewById(R.id.list);
		    	           
		    	           SimpleAdapter adapter = new SimpleAdapter(getActivity(), oslist, R.layout.custom_lineas_list, new String[] {"interseccion"}, new int[] {R.id.lblTxt});
		    	           
		    	           list.setAdapter(adapter);
		    	           
		    	           list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    	            @Override
		    	            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

		    	            	// Cleared first so stops from an earlier click are not offered
		    	            	// again.
		    	            	arrayParadas.clear();
		    		        	try {		    		        		
				    	        	// Runs on the main thread inside the click handler, matching
				    	        	// line, street and the clicked intersection text.
				    	        	JSONArray infoParadas = db.getParadas(linea, calle, oslist.get(position).get("interseccion"));

				    	        	for(int j = 0; j < infoParadas.length(); j++) {

				    	        		JSONObject jsonObj = infoParadas.getJSONObject(j);
				    	        		
				    	        		String nroParada = jsonObj.getString("parada");
				    	        		// Replaces each literal backslash-r pair of characters
				    	        		// with a space and removes each backslash-n pair, so the
				    	        		// destination reads as one line in the dialog.
				    	        		String destino = jsonObj.getString("destino").replace("\\r"," ").replace("\\n", "");

				    	        		// The stop number must come first: later code takes the
				    	        		// part before " > " as the stop, e.g. "1234 > Centro"
				    	        		// gives "1234".
				    	        		arrayParadas.add(nroParada + " > " + destino);
		    	        		
				    	        	}
				    	            
				    	            
		    		        	} catch (Exception e) {
		    		        
		    		        		e.printStackTrace();
		    		        		Toast.makeText(getActivity().getApplicationContext(), "Se ha producido un error, reintentar", Toast.LENGTH_LONG).show();
		    		        	}		    		        	
		    		            
		    	        	// Several stops open a chooser and exactly one goes straight to the
		    	        	// result. With none, nothing happens beyond any error toast already
		    	        	// shown.
		    	        	if (arrayParadas.size() > 1) {		    	        	
		    	        		// With exactly two stops toArray fills this size-2 array in place;
		    	        		// with more it allocates a larger one.
		    	        		CharSequence[] parada = arrayParadas.toArray(new CharSequence[2]);
		    		        
				    	        // Creating and Building the Dialog 
				    	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    	        builder.setTitle("Seleccionar parada");
				    	        builder.setItems(parada, new DialogInterface.OnClickListener() {
				    	            public void onClick(DialogInterface dialog, int position) {
				      
				    	            // This position is the dialog item index, and it matches
				    	            // arrayParadas because the items were built from that list in
				    	            // the same order.
				    	            nroParada = arrayParadas.get(position).split(" > ")[0];

				    	        	FragmentTransaction transaction = getFragmentManager()
				 		             	        .beginTransaction();

				         		 	CuandoLlegaAMResultado fragment = new CuandoLlegaAMResultado();
				         		    transaction.replace(R.id.content_frame, fragment);
				         		    
				         		    Bundle args = new Bundle();
				        		    args.putString("linea", linea);
				        		    args.putString("parada", nroParada);

				         		    fragment.setArguments(args);

				         		    // On the back stack, so Back returns to the intersection list.
				         		    transaction.addToBackStack(null);
				         		    transaction.commit();
				    	        	                   
				    	            }
				    	        });
				    	        AlertDialog alert = builder.create();
				    	        alert.show();		    		        	
		    	        	} else if (!arrayParadas.isEmpty()) {
		    	        		
		    	        		nroParada = arrayParadas.get(0).split(" > ")[0];

		    	        	FragmentTransaction transaction = getFragmentManager()
		 		             	        .beginTransaction();

		         		 	CuandoLlegaAMResultado fragment = new CuandoLlegaAMResultado();
		         		    transaction.replace(R.id.content_frame, fragment);
		         		    
		         		    Bundle args = new Bundle();
		        		    args.putString("linea", linea);
		        		    args.putString("parada", nroParada);

		         		    fragment.setArguments(args);

		         		    transaction.addToBackStack(null);
		         		    transaction.commit();
		    	        	}
		    	        }
		    	    
		    	           
		    	       
		    	           });
		    	           
		                }
		                    

		        } catch (Exception e) {        	
		        			e.printStackTrace();
		        			Toast.makeText(getActivity().getApplicationContext(), "Se ha producido un error, reintentar", Toast.LENGTH_LONG).show();	
		                    
		            }

		                       	        	
		        }        
		    
	     }   
}
