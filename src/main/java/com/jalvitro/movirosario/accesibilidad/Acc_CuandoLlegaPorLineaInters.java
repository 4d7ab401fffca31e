/*
 * Lets the user pick a cross street for a given bus line and street, then finds the stop there and
 * opens the arrival screen. The line and street codes and names arrive as intent extras in
 * onCreate. obtenerInterseccion fetches the cross streets from ServicioWeb in the background,
 * sorts them by name and fills the list. Tapping a row stores its code and name, then starts
 * obtenerParadas to fetch the stops for that line, street and cross street. One stop, or two with
 * the same identifier, opens Acc_CuandoLlegaResultado directly; more stops open a chooser dialog
 * first.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.Interseccion;
import com.jalvitro.movirosario.model.Parada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class  Acc_CuandoLlegaPorLineaInters extends Activity {
	
	private ProgressDialog dialog;

	/**
	 * Rows for the cross-street list, each a map with "interseccion" as the shown text and
	 * "codigoInterseccion" as the code in string form; a list position is also an index into it.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	/**
	 * linea and calle hold numeric codes as strings and are parsed with Integer.valueOf for the
	 * web calls; calleNombre and lineaNombre are display names passed on to the result screen.
	 */
	String nroParada, linea, calle, calleNombre, interseccion, lineaNombre;
	/**
	 * Code of the tapped cross street, set on the UI thread before obtenerParadas starts and read
	 * by that task's background thread.
	 */
	int interseccionCod;
	
	private DataBase db;
	ListView list;
	View view;
	
	private obtenerInterseccion obtenerInterseccionAsync = null;
	JSONArray calles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(prefs.getBoolean("useThemeLight", false)) {
			 setTheme(android.R.style.Theme_Holo_Light);
        }else{
        	setTheme(android.R.style.Theme_Holo);
        }
		
		setContentView(R.layout.acc_cuandollegacalle);
		oslist = new ArrayList<HashMap<String, String>>();
		db = new DataBase(getApplicationContext());
		
		EditText buscar = (EditText) findViewById(R.id.buscar);
		
		linea = getIntent().getStringExtra("linea");
		calle = getIntent().getStringExtra("calle");
		calleNombre = getIntent().getStringExtra("calleNombre");
		lineaNombre = getIntent().getStringExtra("lineaNombre");
		
		// The layout's search field has no role on this screen.
		buscar.setVisibility(EditText.GONE);
		
		try{
			obtenerInterseccionAsync = new obtenerInterseccion();
			obtenerInterseccionAsync.execute();
		}catch (Exception e){
			
		}
		
	}
	
	public void onResume() {
		
		super.onResume();
		
		// Restarts the load only when onPause cancelled it before it ended; a completed load sets
		// the field to null in onPostExecute, so it is not repeated.
		if (obtenerInterseccionAsync != null && obtenerInterseccionAsync.isCancelled()) {
			obtenerInterseccionAsync = new obtenerInterseccion();
			obtenerInterseccionAsync.execute();
		}
		
	}

	@Override
	public void onPause() {
		
		super.onPause();

		// A cancelled task runs onCancelled instead of onPostExecute, which dismisses its progress
		// dialog; the field is kept so onResume can detect the cancellation.
		if (obtenerInterseccionAsync != null) {
			obtenerInterseccionAsync.cancel(true);
		}
	}
	
	/**
	 * Written by obtenerInterseccion's background thread and read in its onPostExecute; if the web
	 * call throws it stays null, the loop there throws, and the error toast is shown.
	 */
	List<Interseccion> listaIntersecciones;
	private class obtenerInterseccion extends AsyncTask<String, String, String> {
		
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();

			dialog = new ProgressDialog(Acc_CuandoLlegaPorLineaInters.this);
			dialog.setMessage("Espere por favor..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("Cuando Llega");
			// Muestra el diálogo de progreso mientras se realiza la consulta
			dialog.show();
		}

		protected String doInBackground(String... nada) {
			
			
			try{
				
				// The city is fixed to "ROSARIO"; a non-numeric linea or calle throws here and the
				// exception is swallowed.
				listaIntersecciones = ServicioWeb.SWRecuperarInterseccionPorLineaYCalle(Integer.valueOf(linea), Integer.valueOf(calle), "ROSARIO");
				
			    // Sorted by name with String.compareTo, so the order is case-sensitive and follows
			    // character codes.
			    Collections.sort(listaIntersecciones, new Comparator<Interseccion>() {
			        @Override
			        public int compare(final Interseccion object1, final Interseccion object2) {
			            return object1.getNombreInterseccion().compareTo(object2.getNombreInterseccion());
			        }
			    } );
				
			}catch (Exception e){
			
			}
			
			
		    return "";
		}
		
		@Override
		protected void onPostExecute(String unused) {
		
			try{
						
				// For an empty result the loop body never runs, so no adapter or click listener is
				// attached and the list stays blank.
				for (int i = 0; i < listaIntersecciones.size(); i++) {

					String id = String.valueOf(listaIntersecciones.get(i).getCodigoInterseccion());
					String calle = listaIntersecciones.get(i).getNombreInterseccion();
					
					HashMap<String, String> map = new HashMap<String, String>();
						
					map.put("interseccion", calle);
					map.put("codigoInterseccion", id);
						
					oslist.add(map);

					// The adapter and listener are rebuilt on each pass over the same oslist; the
					// one built on the last pass covers every row.
					list=(ListView) findViewById(R.id.list);

					SimpleAdapter adapter = new SimpleAdapter(Acc_CuandoLlegaPorLineaInters.this, oslist,
							R.layout.acc_custom_lineas_list,
							new String[] { "interseccion" }, new int[] { R.id.lblTxt });

					list.setAdapter(adapter);

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
							
					        // The position matches the oslist index because the adapter is built
					        // directly on oslist.
					        interseccionCod = Integer.valueOf(oslist.get(position).get("codigoInterseccion"));
					        interseccion = oslist.get(position).get("interseccion");
					        
					        
					        try{
					        	obtenerParadasAsync = new obtenerParadas();
								obtenerParadasAsync.execute();
							}catch (Exception e){
								
							}
							
						}
					
					});

				}
						
				
			}catch (Exception e){
				e.printStackTrace();
				Toast.makeText(Acc_CuandoLlegaPorLineaInters.this, "Se ha producido un error, reintentar", Toast.LENGTH_LONG).show();
			}
			
			// Setting the task to null marks the load as done, so onResume and onPause leave it
			// alone.
			dialog.dismiss();
			obtenerInterseccionAsync = null;
			
		}
		
		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}
	}
	
	JSONArray lineasArray = null;
	/**
	 * Text entries for the stop chooser, one per stop in listaParadas order, so a chosen item
	 * index is also a stop index.
	 */
	ArrayList<String> arrayParadas = new ArrayList<String>();
	private obtenerParadas obtenerParadasAsync = null;

	private class obtenerParadas extends AsyncTask<String, String, String> {

		private ProgressDialog dialog;
		List<Parada> listaParadas;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(Acc_CuandoLlegaPorLineaInters.this);
			dialog.setMessage("Espere por favor..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("Cuando Llega");
			// Muestra el diálogo de progreso mientras se realiza la consulta
			dialog.show();
		}

		protected String doInBackground(String... params) {

			try{
				
				// Uses the cross-street code chosen in the list; if this throws, listaParadas
				// stays null and onPostExecute falls into its catch.
				listaParadas = ServicioWeb.SWRecuperarParadasPorLineaCalleEInterseccion(Integer.valueOf(linea), Integer.valueOf(calle), interseccionCod);
				
			}catch (Exception e){
			
			}
			
		    return "";
		}
		
		@Override
		protected void onPostExecute(String unused) {
			
			try{
				
				arrayParadas.clear();
				
				// Exactly one stop needs no choice and opens the result screen at once; zero stops
				// matches neither branch, and only the progress dialog is dismissed.
				if(listaParadas.size() == 1){

					nroParada = listaParadas.get(0).get_identificador();
					
					Intent cuandollega = new Intent(Acc_CuandoLlegaPorLineaInters.this, Acc_CuandoLlegaResultado.class);
					cuandollega.putExtra("linea", linea);
					cuandollega.putExtra("parada", nroParada);
					cuandollega.putExtra("calle", calleNombre);
					cuandollega.putExtra("interseccion", interseccion);
					cuandollega.putExtra("lineaNombre", lineaNombre);
					startActivity(cuandollega);
						
				}else if(listaParadas.size() > 1){
					
					for(int i = 0;i<listaParadas.size();i++){
						
						String parada = listaParadas.get(i).get_identificador();
						String detalle = listaParadas.get(i).getAbreviaturaAmpliadaBandera();
						String descParada = listaParadas.get(i).getAbreviaturaBandera();
						
						// The pattern strings are escaped, so these replace the two-character text
						// backslash-r with a space and remove the text backslash-n; real control
						// characters are left as they are.
						String detalleReplace1 = detalle.replace("\\r", " ");
						String detalleReplace2 = detalleReplace1.replace("\\n", "");

						// Each entry starts with the stop identifier.
						arrayParadas.add(parada + " > " + lineaNombre + " " + descParada + "(" + detalleReplace2 + ")");
					}
					
					final CharSequence[] itemsCharSequence = arrayParadas.toArray(new CharSequence[listaParadas.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(Acc_CuandoLlegaPorLineaInters.this);
				    builder.setTitle("Seleccionar parada");
				    builder.setItems(itemsCharSequence, new DialogInterface.OnClickListener() {
				    	
				    	public void onClick(DialogInterface dialog, int item) {
				    		
				    		// The stop number is taken from the stop at the same position as the
				    		// chosen entry.
				    		nroParada = listaParadas.get(item).get_identificador();
				    		
				    		Intent cuandollega = new Intent(Acc_CuandoLlegaPorLineaInters.this, Acc_CuandoLlegaResultado.class);
							cuandollega.putExtra("linea", linea);
							cuandollega.putExtra("parada", nroParada);
							cuandollega.putExtra("calle", calleNombre);
							cuandollega.putExtra("interseccion", interseccion);
							cuandollega.putExtra("lineaNombre", lineaNombre);
							startActivity(cuandollega);
				    		
				    	}

				    });
				    
				    // This local dialog shadows the task's progress dialog field inside this
				    // block; the dismiss at the end of onPostExecute still acts on the field.
				    AlertDialog dialog = builder.create();
				    dialog.show();
					//Si es el mismo recorrido, siguiendo la vuelta o yendo de ida
					if(arrayParadas.size() == 2 && listaParadas.get(0).get_identificador().equals(listaParadas.get(1).get_identificador())){
						nroParada = listaParadas.get(0).get_identificador();
						dialog.dismiss();
						Intent cuandollega = new Intent(Acc_CuandoLlegaPorLineaInters.this, Acc_CuandoLlegaResultado.class);
 						cuandollega.putExtra("linea", linea);
						cuandollega.putExtra("parada", nroParada);
						cuandollega.putExtra("calle", calleNombre);
						cuandollega.putExtra("interseccion", interseccion);
						cuandollega.putExtra("lineaNombre", lineaNombre);
						startActivity(cuandollega);
					}
					
				}
				
			}catch (Exception e){
				
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Se ha producido un error, reintentar", Toast.LENGTH_LONG).show();
				
			}
			
			// Runs after either branch or the catch and closes the progress dialog opened in
			// onPreExecute.
			dialog.dismiss();
			
		}
	}
	 	 
}
