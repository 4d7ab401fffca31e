/*
 * Shows the saved favourite stops and, on a tap, opens the arrival screen for that line and stop.
 * A long press deletes the favourite after the user confirms. The obtenerFavoritos task reads
 * db.getFavoritos() in the background into oslist, and onPostExecute binds oslist to the list and
 * installs both listeners. The listeners read the line, street and stop code back from the row's
 * views rather than from oslist. onPause cancels an unfinished load and onResume starts a new one
 * only when the last one was cancelled; each deletion also starts a fresh load so the list matches
 * the database.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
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

public class Acc_CuandoLlegaFavoritos extends Activity {

	private DataBase db;
	private DataBase db1;
	JSONArray recientes;
	JSONArray favoritos;

	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	JSONArray lineasArray = null;
	TextView lineas;

	ListView list;
	View view;

	int contador;

	SharedPreferences prefs;

	//Agrego Async para pantalla
	private obtenerFavoritos obtenerFavoritosAsync = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme is picked from the "useThemeLight" preference before setContentView, because
		// setTheme only affects views inflated after it is called.
		if(defaultSharedPreferences.getBoolean("useThemeLight", false))
	      setTheme(android.R.style.Theme_Holo_Light);
	      else
	        setTheme(android.R.style.Theme_Holo);
		setContentView(R.layout.acc_cuandollegalinea);

		oslist = new ArrayList<HashMap<String, String>>();
		db = new DataBase(getApplicationContext(),1);
		db1 = new DataBase(getApplicationContext());
		
		list = (ListView)findViewById(R.id.list);
		
		try {
			obtenerFavoritosAsync = new obtenerFavoritos();
	    	obtenerFavoritosAsync.execute();
	    	} catch(Exception cx) {	}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a load that onPause cancelled is restarted. On the first resume after onCreate the
		// task is not cancelled, so it is not started twice, and a load that already finished
		// keeps its list.
		if (obtenerFavoritosAsync != null && obtenerFavoritosAsync.isCancelled()) {
			obtenerFavoritosAsync = new obtenerFavoritos();
			obtenerFavoritosAsync.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		//Dejamos de verificar cuando sale
		if(obtenerFavoritosAsync != null && obtenerFavoritosAsync.getStatus() != AsyncTask.Status.FINISHED)
			obtenerFavoritosAsync.cancel(true);
	}
	
	
	
	/** Async Tasks **/
		
		private class obtenerFavoritos extends AsyncTask<String, String, String> {
			private ProgressDialog pDialog;

			@Override 
			protected void onPreExecute (){
		            super.onPreExecute();
		            pDialog = new ProgressDialog(Acc_CuandoLlegaFavoritos.this);
		            pDialog.setMessage("Espere por favor...");
		        	// The dialog cannot be dismissed by the user, so only onPostExecute or
		        	// onCancelled closes it.
		        	pDialog.setCancelable(false);
		            pDialog.show();
		    }

			@Override
			protected String doInBackground(String... params) {
							
				// oslist is replaced here by a new list before refilling, so the adapter already
				// attached keeps its own list untouched.
				oslist = new ArrayList<HashMap<String, String>>();
				
				favoritos = new JSONArray();
				favoritos = db.getFavoritos();
				
				try {
					// getString throws when a key is missing. The catch below then ends the loop,
					// and rows already added stay in oslist.
					for(int i=0;i<favoritos.length();i++){
					JSONObject c = favoritos.getJSONObject(i);
					String parada = c.getString("parada");
					String linea =  c.getString("linea");

					
					String calle = c.getString("calle") + " Y " + c.getString("interseccion");
					String desclinea = c.getString("desclinea");
					
					HashMap<String, String> maps = new HashMap<String, String>();
					// The stop code is put last, in parentheses, so the lastIndexOf("(") in the
					// listeners still finds it even if a street name contains a parenthesis.
					maps.put("parada", calle+" ("+parada+")");
					maps.put("linea", linea);
					maps.put("desclinea", desclinea);
					maps.put("calle", c.getString("calle"));
					maps.put("interseccion", c.getString("interseccion"));

					// Once onPause has cancelled the task, filling stops here. AsyncTask then
					// calls onCancelled instead of onPostExecute, so the partial list is never
					// shown.
					if(isCancelled())
						return null;
					
					oslist.add(maps);
					}
				}
				catch(Exception cx) {}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result){
				pDialog.dismiss();
				list = (ListView) findViewById(R.id.list);	
				
				// The description "desclinea" is shown in R.id.linea, and the line code "linea"
				// goes to R.id.lineaid. The empty key has no entry in the row maps, so R.id.fecha
				// gets empty text.
				ListAdapter adapter = new SimpleAdapter( Acc_CuandoLlegaFavoritos.this, oslist,
						R.layout.acc_custom_cuandollega_list2, 
						new String[] { "parada","desclinea","", "linea" ,"calle","interseccion"}, 
						new int[] {R.id.parada, R.id.linea, R.id.fecha, R.id.lineaid, R.id.calle, R.id.interseccion });
				
				list.setAdapter(adapter);
				
				// With no favourites the list still gets an empty adapter, and the toast tells the
				// user why nothing is shown.
				if(adapter.getCount() < 1){
		        	Toast toast = Toast.makeText(Acc_CuandoLlegaFavoritos.this, "No hay favoritos agregados", Toast.LENGTH_SHORT);
		        	toast.setGravity(Gravity.CENTER, 0, 0);
		        	toast.show();
		        }
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) { 
					
					// lineaid holds the line code, sent as "linea", while R.id.linea holds the
					// description, sent as "lineaNombre".
					TextView lineaid = (TextView)v.findViewById(R.id.lineaid);
					String linea = lineaid.getText().toString();
					
					TextView calle = (TextView)v.findViewById(R.id.calle);
					String The_calle = calle.getText().toString();
					
					TextView interseccion = (TextView)v.findViewById(R.id.interseccion);
					String The_interseccion = interseccion.getText().toString();

					TextView l = (TextView)v.findViewById(R.id.linea);
					String The_linea = l.getText().toString();

					TextView idParada = (TextView)v.findViewById(R.id.parada);
					String parada = idParada.getText().toString();
					
					// The stop code is read back from the displayed "calle (parada)" text: it
					// takes the characters between the last opening parenthesis and the closing
					// one. For "A Y B (1234)" this yields "1234".
					String p = parada.substring(parada.lastIndexOf("(") + 1, parada.length() - 1);
					
					Intent i = new Intent(Acc_CuandoLlegaFavoritos.this, Acc_CuandoLlegaResultado.class);
					i.putExtra("linea",linea);
					i.putExtra("parada",p);
					i.putExtra("lineaNombre",The_linea);
					i.putExtra("calle",The_calle);
					i.putExtra("interseccion",The_interseccion);
					
					startActivity(i);
					
				}});
				
				// Long-click
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					// Returning true consumes the long press, so the click listener does not also
					// open the arrival screen.
					public boolean onItemLongClick(AdapterView<?> a, View v,
							int position, long id) {
						
						TextView lineaid = (TextView)v.findViewById(R.id.lineaid);
						final String lin = lineaid.getText().toString();
						
						TextView idParada = (TextView)v.findViewById(R.id.parada);
						String parada = idParada.getText().toString();
						
						// Same extraction as the click handler, so removeFavorito
						// gets the same stop code the row was built from.
						final String p = parada.substring(parada.lastIndexOf("(") + 1, parada.length() - 1);
						 
							AlertDialog.Builder alert = new AlertDialog.Builder(Acc_CuandoLlegaFavoritos.this);
							alert.setTitle("Confirmar");
							alert.setMessage("Está seguro que quiere borrar el registro?"); 
							alert.setPositiveButton("SI",new DialogInterface.OnClickListener() {                             
							public void onClick(DialogInterface dialog, int whichButton) {     
							dialog.dismiss();
							// The favourite is removed by line code and stop code. The new task is
							// stored in the field so that onPause cancels the newest load.
							db.removeFavorito(lin, p);
							Toast.makeText(Acc_CuandoLlegaFavoritos.this, "Registro borrado correctamente",Toast.LENGTH_LONG).show();
							obtenerFavoritosAsync = new obtenerFavoritos();
	 						obtenerFavoritosAsync.execute();
							}
							});
							alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss(); 
							}
							});
						alert.create().show();	
						return true;
					}
		    	});
			}
			
			@Override 
			protected void onCancelled() {
				// The dialog is dismissed here because onPostExecute does not run after
				// cancellation.
				super.onCancelled();
				if(pDialog != null)
					pDialog.dismiss();
				
			}
					
		    }
}
