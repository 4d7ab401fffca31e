/*
 * Lists the transit lines stored in the local database and, when one is tapped, opens TrayectoMap
 * for that line at a previously chosen point. onCreateView reads the point from the static
 * coordinates of TrayectoDestino, or of TrayectoUbicacionMap when the first latitude is 0, and
 * then starts obtenerLineas. That task's background step returns at once, and its onPostExecute
 * fills oslist from the database and binds it to the ListView. A tapped row opens the map only
 * when the GPS provider is on; otherwise alertaGPSInactivo offers the location settings. onPause
 * and onBackPressed cancel the task.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.data.DataBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrayectoLineas extends Fragment{

	TextView lineas;
	private DataBase db;
	View view;
	double latitud;
	double longitud;
	JSONArray lineasArray = null;
	
	/**
	 * Rows of the list, each a map with keys "linea" and "idLinea"; item clicks index it by list
	 * position, which matches because the adapter is built on this same list.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	private ProgressDialog dialog;
	ListView list;
	private obtenerLineas obtenerLineasAsync = null;
	LocationManager mlocManager = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.trayecto_lineas, container, false);	
		oslist = new ArrayList<HashMap<String, String>>();		
		db= new DataBase(getActivity().getApplicationContext());
		MainActivity.contModoAccesible = 0;
		mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		try {
			//desde destino
			latitud = TrayectoDestino.latitud;
			longitud = TrayectoDestino.longitud;
			// A latitude of exactly 0 is taken as "no destination chosen", so both coordinates
			// then come from the point picked on the map; for example, if TrayectoDestino.latitud
			// is 0, the pair from TrayectoUbicacionMap is used.
			if(latitud==0){
				//Desde ubicacion mapa
				latitud=TrayectoUbicacionMap.latitud;
				longitud=TrayectoUbicacionMap.longitud;
			}
		} catch (Exception e) {
			e.toString();
		}
		try{	 
			// An AsyncTask instance runs only once, so a new one is made each time the view is
			// created; the field lets onPause and onBackPressed cancel it.
			obtenerLineasAsync = new obtenerLineas();
		    obtenerLineasAsync.execute();
		}catch(Exception e){    
		}
		return view;
		
	}
	
	/**
	 * Cancelling before onPostExecute runs means AsyncTask calls onCancelled instead, so the list
	 * is not filled.
	 */
	public void onBackPressed(){
    	if(obtenerLineasAsync != null){
    		obtenerLineasAsync.cancel(true);    		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(obtenerLineasAsync != null){
    		obtenerLineasAsync.cancel(true);
    	}    	
    }
	
	//Obtiene líneas
	private class obtenerLineas extends AsyncTask<String, String, String> {    	
		/**
		 * This dialog belongs to the task and is dismissed at the end of onPostExecute.
		 */
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog= new ProgressDialog(getActivity());
	        dialog.setMessage("Espere por favor..");
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setIcon(R.drawable.icono1);
	        dialog.setTitle("Trayecto");
	        dialog.show();
		}

		@Override
        protected String doInBackground(String... params) {
			
            // All the work happens in onPostExecute on the main thread, and this result is ignored
            // there.
            return "";
        }
		
		@Override
        protected void onPostExecute(String result) {
            // aquí obtienes el resultado del proceso en segundo plano para procesarlo
            
			JSONArray jsonArray = new JSONArray();
            
            // Each element must carry string fields "linea" and "id_linea"; if one lacks them, the
            // JSONException ends the loop, the rows added so far stay, db.Close is skipped, and
            // the dialog is still dismissed because dismiss comes after the catch.
            jsonArray = db.getLineasTrayecto();
            int i=0;
            
            try {
			
				for(i=0;i<jsonArray.length();i++){
					// Get the JSON object
					JSONObject jsonLineas = jsonArray.getJSONObject(i);								
					// Retrive JSON Objects
					String linea = jsonLineas.getString("linea");
					String idLinea = jsonLineas.getString("id_linea");
					
					HashMap<String, String> map2 = new HashMap<String, String>();
					
					// Set JSON Data in the HashMap
					map2.put("linea", linea);
					map2.put("idLinea", idLinea);
					
					// Set HashMap in ArrayList
					oslist.add(map2);
		
					// Locate the listview
					list=(ListView)getActivity().findViewById(R.id.list);
		
					// Pass the results into a SimpleAdapter
					SimpleAdapter adapter=new SimpleAdapter(getActivity(), oslist,
							R.layout.custom_cuandollega_list,
							new String[] { "linea","idLinea"},
							new int[] { R.id.linea, R.id.idLinea});
		
					// Set the adapter to the ListView
					list.setAdapter(adapter);
		
					//Set click activity (on Item)
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,View itemView, int position, long id) {
							String linea = (oslist.get(position).get("linea"));
							String lineaImprimir = (oslist.get(position).get("linea"));
							
							// Removes the fragment registered in the activity's manager under
							// txtPickerOutput, the id TrayectoUbicacionMap uses for its map,
							// before replacing the content frame.
							if(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput)!=null){
								android.support.v4.app.FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
								ft.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
								ft.commit();
							}
							
							// Only the GPS provider counts; network location alone leads to the
							// alert.
							if ( mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
								FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();						
								TrayectoMap ld=new TrayectoMap();
								fragmentTransaction.replace(R.id.content_frame, ld);
					
								// TrayectoMap receives the line name and both coordinates as
								// arguments; addToBackStack lets Back return to this list.
								Bundle args = new Bundle();
								args.putString("linea", oslist.get(position).get("linea"));
								args.putDouble("latitud", latitud);
								args.putDouble("longitud", longitud);
								ld.setArguments(args);
								fragmentTransaction.addToBackStack(null);			 
								fragmentTransaction.commit();	
							} else {
								alertaGPSInactivo();
							}
						}
		        	});
				}
				// The database is closed only after every row has been read without error.
				db.Close();
            } catch (JSONException e) {
				e.printStackTrace();
			}
            
            dialog.dismiss();
        }
    }
	
	
	/**
	 * setCancelable(false) keeps Back from closing the dialog, so the user must pick a button;
	 * Aceptar opens the system location settings.
	 */
	private void alertaGPSInactivo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Para poder iniciar un trayecto debe activar el GPS. (La ubicaci\u00f3n por red no es v\u00e1lida para realizar la navegaci\u00f3n)" +
				" \u00BFDesea activarlo?")
			.setCancelable(false)
			.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);					
					startActivity(intent);
				}
			});
		builder.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
}
