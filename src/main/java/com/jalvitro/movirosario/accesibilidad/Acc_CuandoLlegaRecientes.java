/*
 * Shows the user's recent arrival queries and reopens one when it is tapped. obtenerRecientes
 * reads the stored recents from DataBase in the background and skips entries that have no street.
 * It shows each timestamp as a time when it is from today and as a day and month otherwise, and
 * collects the rows in oslist. onPostExecute binds the rows to the list, shows a toast when the
 * list is empty, and sets a click handler. That handler reads the line, street, cross street and
 * stop number back from the row's views and opens Acc_CuandoLlegaResultado. onPause cancels an
 * unfinished load and onResume restarts it.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Acc_CuandoLlegaRecientes extends Activity {
	
	/**
	 * Rows for the list. The keys match the adapter's from-array, including "linea", "calle" and
	 * "interseccion", which the click handler reads back from the row's views.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	
	JSONArray recientes;
	TextView lineas;
	
	private DataBase db;
	private DataBase db1;
	ListView list;
	SharedPreferences prefs;
	int contador;
	View view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if(prefs.getBoolean("useThemeLight", false)) {
			 setTheme(android.R.style.Theme_Holo_Light);
       }else{
       	setTheme(android.R.style.Theme_Holo);
       }
		
		setContentView(R.layout.acc_cuandollegalinea);
		//Limpio el arraylist donde se van a guardar los resultados.
		oslist = new ArrayList<HashMap<String, String>>();
		// db, built with the extra argument 1, is the instance read for recents.
		db = new DataBase(getApplicationContext(),1);
		db1 = new DataBase(getApplicationContext());

		list=(ListView) findViewById(R.id.list);
			
	
		try{
			obtenerRecientesAsync = new obtenerRecientes();
			obtenerRecientesAsync.execute();
		}catch (Exception e){
			
		}
		
	}
	
	public void onResume() {
		
		super.onResume();
		
		// Only a load that onPause cancelled is restarted.
		if (obtenerRecientesAsync != null && obtenerRecientesAsync.isCancelled()) {
			obtenerRecientesAsync = new obtenerRecientes();
			obtenerRecientesAsync.execute();
		}
		
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// The FINISHED check keeps a completed task from being marked cancelled, so returning to
		// the screen does not reload it.
		if (obtenerRecientesAsync != null && obtenerRecientesAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerRecientesAsync.cancel(true);
		}
		
	}
	
	JSONArray lineasArray = null;
	private obtenerRecientes obtenerRecientesAsync = null;

	private class obtenerRecientes extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Acc_CuandoLlegaRecientes.this);
			pDialog.setMessage("Espere por favor...");
			pDialog.setCancelable(false);
			// Muestra el diálogo de progreso mientras se cargan las consultas
			pDialog.show();
		}

		protected String doInBackground(String... nada) {
			
			//Limpio el arraylist donde se van a guardar los resultados.
			oslist.clear();
			
			recientes = new JSONArray();
			recientes = db.getRecientes();
			
			try{
				// Any JSON or parse exception ends the loop, and the rows added so far are kept.
				for (int i = 0; i < recientes.length(); i++) {

					JSONObject c = recientes.getJSONObject(i);
					// The airport screen saves its recents with no street: they are not this list's.
					if (!c.has("calle"))
						continue;

					String parada = c.getString("parada");
					String linea = c.getString("linea");
					String fecha = c.getString("fecha");
					// Stored timestamps must match this pattern; any other form makes parse throw,
					// which ends the loop.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					Date fechaFormat = df.parse(fecha);
					
					Calendar cal = Calendar.getInstance();

					// Compara la fecha completa para saber si la consulta es de hoy
					SimpleDateFormat dia = new SimpleDateFormat("yyyyMMdd");
					// Both days become integers of the form yyyyMMdd in the device's time zone;
					// equal values mean the same calendar day, and the difference is only compared
					// with zero.
					int hoy = Integer.parseInt(dia.format(cal.getTime()));
					int cuando = Integer.parseInt(dia.format(fechaFormat));
					int diferencia = hoy - cuando;
					
					// The same day shows hour and minute; any other day shows the day and the
					// abbreviated month name in the default locale.
					if(diferencia == 0 ){
						df = new SimpleDateFormat("HH:mm");
						fecha = df.format(fechaFormat);
					}else if(diferencia != 0){
						df = new SimpleDateFormat("dd-MMM");
						fecha = df.format(fechaFormat);
					}
					
					String calleIntersecc = c.getString("calle") + " Y " + c.getString("interseccion");
					String descLinea = c.getString("desclinea");
					
					// adding each child node to HashMap key => value
					HashMap<String, String> map = new HashMap<String, String>();
					// The stop number goes last, in parentheses, in the shown text; the click
					// handler extracts it from there.
					map.put("parada", calleIntersecc + " " + "(" + parada + ")");
					map.put("linea", linea);
					map.put("fecha", fecha);
					map.put("desclinea", descLinea);
					map.put("calle", c.getString("calle"));
					map.put("interseccion", c.getString("interseccion"));
					
					// adding HashList to ArrayList
					if (isCancelled()) {
						return null;
					}
					oslist.add(map);
					
				}

			}catch (Exception e){
			
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(String unused) {
			
			pDialog.dismiss();
			
			list=(ListView) findViewById(R.id.list);

			ListAdapter adapter = new SimpleAdapter(Acc_CuandoLlegaRecientes.this, oslist,
					R.layout.acc_custom_cuandollega_list2,
					new String[] { "parada", "desclinea", "fecha", "linea", "calle", "interseccion" }, new int[] {
							R.id.parada, R.id.linea, R.id.fecha, R.id.lineaid, R.id.calle, R.id.interseccion});

			list.setAdapter(adapter);
			
			if(adapter.getCount() < 1){
				Toast toast = Toast.makeText(Acc_CuandoLlegaRecientes.this, "No hay consultas recientes", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0); 
				toast.show();
			}

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					
					// Values are read from the row's TextViews, not from oslist, so the row layout
					// must contain the lineaid, calle and interseccion views bound by the adapter
					// above.
					TextView lineaId = (TextView) arg1.findViewById(R.id.lineaid);
					TextView calle = (TextView) arg1.findViewById(R.id.calle);
					TextView interseccion = (TextView) arg1.findViewById(R.id.interseccion);
					TextView linea = (TextView) arg1.findViewById(R.id.linea);
					TextView parada = (TextView) arg1.findViewById(R.id.parada);
					
					String linea1 = lineaId.getText().toString();
					String calle1 = calle.getText().toString();
					String interseccion1 = interseccion.getText().toString();
					// R.id.linea is bound to "desclinea", so this is the line's description, sent
					// as lineaNombre.
					String desclinea = linea.getText().toString();
					
					String paradaTexto = parada.getText().toString();
					// Takes the characters between the last opening parenthesis and the closing one,
					// e.g. "Calle Y Otra (1234)" gives "1234".
					String nroParada = paradaTexto.substring(paradaTexto.lastIndexOf("(") + 1, paradaTexto.length() -1);
				
					Intent cuandollega = new Intent(Acc_CuandoLlegaRecientes.this,Acc_CuandoLlegaResultado.class);
					cuandollega.putExtra("linea", linea1);
					cuandollega.putExtra("parada", nroParada);
					cuandollega.putExtra("lineaNombre", desclinea);
					cuandollega.putExtra("calle", calle1);
					cuandollega.putExtra("interseccion", interseccion1);
					
					startActivity(cuandollega);
					
				}
				
			});

		}
		
		@Override
		protected void onCancelled() {
			
			super.onCancelled();
			// Closes the progress dialog when cancellation takes the place of onPostExecute.
			pDialog.dismiss();
			
		}
		
	}

}
