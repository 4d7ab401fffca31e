/*
 * Lists the streets stored for the fixed line "AeroMovi" and lets the user pick one to go on to
 * its intersections. onCreateView starts an obtenerCalles task that reads the streets from the
 * local DataBase on a worker thread. Its onPostExecute turns each JSON entry into a row keyed
 * "calle" and wires a click that replaces content_frame with CuandoLlegaAMIntersec, passing the
 * line and the chosen street. onPause cancels the task.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CuandoLlegaAMCalle extends Fragment {

	View view;
	ListView list;
	/**
	 * Row data for the SimpleAdapter, one map per street under the single key "calle"; the click
	 * handler reads it back by position, so its order must match the list.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	String linea;
	JSONArray calles;
	private ProgressDialog dialog;
	private DataBase db;
	private obtenerCalles obtenerCallesAsync = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.aeromovi_calles, container, false);

		// A fresh list each time the view is created, so returning from the back stack does not
		// append the streets a second time.
		oslist = new ArrayList<HashMap<String, String>>();
		db = new DataBase(getActivity().getApplicationContext());
				
        linea = "AeroMovi";

       try {
           
		   obtenerCallesAsync = new obtenerCalles();
		   obtenerCallesAsync.execute(new String[0]);
	   
	   } catch (Exception e) {

	   }
        
		return view;
	}


		public void onBackPressed() {
			if (obtenerCallesAsync != null) {
				obtenerCallesAsync.cancel(true);
			}
		}
	 
	 	public void onResume() {
	        
		    super.onResume();
	          	        

		}
	 
		public  void onPause() {

		    super.onPause();
		    // cancel(true) interrupts the worker, and a cancelled AsyncTask never reaches
		    // onPostExecute, so pausing before the read finishes leaves the list empty; onResume
		    // does not start a new task.
		    if (obtenerCallesAsync != null) {
		    	obtenerCallesAsync.cancel(true);
		    }
		}

	 
	   private class obtenerCalles extends AsyncTask<String, String, String> {

	        private ProgressDialog dialog;

			@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	             
	        }

	        @Override
	        protected String doInBackground(String... strings) {
                    
	            calles = new JSONArray();
	            	
	            // Runs on the worker thread; the streets travel to onPostExecute through the
	            // calles field, and the returned string is always empty.
	            calles = db.getCalles(linea);	

	            return "";	           

	        }
	     
	        @Override
	        protected void onPostExecute(String res) {
	     	        
	        	try {

	                for(int j = 0; j < calles.length(); j++) {

	                   String calle = calles.getJSONObject(j).getString("calle");

	                   HashMap<String, String> map = new HashMap<String, String>();
	                   map.put("calle", calle);
	                   
	                   oslist.add(map);
	    	           
	    	           // The list is found through the activity, not this fragment's view, and the
	    	           // adapter is set again on each pass, so after the last pass it shows every
	    	           // street.
	    	           list = (ListView) getActivity().findViewById(R.id.list);
	    	           
	    	           SimpleAdapter adapter = new SimpleAdapter(getActivity(), oslist, R.layout.custom_lineas_list, new String[] {"calle"}, new int[] {R.id.lblTxt});
	    	           
	    	           list.setAdapter(adapter);

	    	           list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	            @Override
	    	            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

	    	            	FragmentTransaction transaction = getFragmentManager()
	    	             	        .beginTransaction();

	    	             	 	CuandoLlegaAMIntersec fragment = new CuandoLlegaAMIntersec();
	    	             	    transaction.replace(R.id.content_frame, fragment);
	    	             	    
	    	             	    Bundle args = new Bundle();
	    	            	    // CuandoLlegaAMIntersec reads both keys in its onCreateView, so
	    	            	    // each must be set here.
	    	            	    args.putString("linea", linea);
	    	            	    args.putString("calle", oslist.get(position).get("calle"));

	    	             	    fragment.setArguments(args);

	    	             	    // Adding to the back stack lets Back return to this street list.
	    	             	    transaction.addToBackStack(null);
	    	             	    transaction.commit();
	    	            	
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
