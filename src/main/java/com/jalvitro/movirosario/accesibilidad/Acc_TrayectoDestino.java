/*
 * Resolves a destination typed as a street plus either a house height or a crossing street into
 * map coordinates, then opens Acc_TrayectoLineas. A button click validates the fields and starts
 * obtenerCalles, which downloads street candidates and, for a crossing, crossing candidates too. A
 * local abbreviation table or a pick dialog chooses one candidate, and obtenerInterseccion does
 * the same for the crossing. obtenerDestino then posts the choices as a form and turns the
 * returned projected point into latitude and longitude. When the server finds no street,
 * obtenerRangosAltura fetches valid height ranges. It may pick a letter suffix and retry
 * obtenerDestino, or else show the ranges. The req* fields, candidate lists, counters and the
 * ProgressDialog are shared state, written in that order.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.data.DataBase;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Acc_TrayectoDestino extends Activity {
	
/**
 * Shared progress dialog. Each task's onPreExecute replaces it and its onPostExecute dismisses it.
 * obtenerRangosAltura opens none of its own but still dismisses this one.
 */
private ProgressDialog dialog;
    /**
     * Set when an abbreviation match picked a candidate directly, which suppresses the pick dialog
     * and the single-candidate fallback.
     */
    boolean callesConocidas;
	/**
	 * Raw response bodies. jsonDestino is cleared before each destination request so that an empty
	 * value signals failure. jsonInterseccion is filled in the background by obtenerCalles and
	 * parsed later on the UI thread.
	 */
	String jsonDestino, jsonInterseccion;
	TextView id, nombre;
	EditText acCalleDestino, acInterseccionDestino, acAlturaDestino;
	/**
	 * Static so the next screen can read them; obtenerUbicacion builds destinoObject and
	 * comoLlegoObject from the current coordinates.
	 */
	public static JSONObject destinoObject, comoLlegoObject;
	public static String coordenadasDestino, coordenadasOrigen;
	String origen;
	/**
	 * Used in both directions: transform takes longitude and latitude (x, y) to projected
	 * coordinates, and inverseTransform converts the server's projected point back.
	 */
	Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
	String strLat, strLng;
	/**
	 * Static and reset to 0 in onCreate; 0 is the value obtenerDestino writes when parsing fails,
	 * and its onPostExecute treats 0 as "not found".
	 */
	public static double latitud, longitud;
	/**
	 * Flags holding 0 or 1; bitInterseccion is 1 when the user entered a crossing instead of a
	 * height.
	 */
	int errorLocalizacion, errorConexion, bitInterseccion;
	CheckBox chkBis;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "nombre";
    private static final String TAG_EXCALLE = "exCalleNombre";
	/**
	 * Autocomplete base; the typed text is appended after only its spaces are replaced with %20.
	 */
	String urlAutoComplete = "http://infomapa.rosario.gov.ar/emapa/direccion/autocomplete.htm?term=";
	String urlDestino = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/origen.htm";
	String urlRangosAltura = "http://infomapa.rosario.gov.ar/emapa/direccion/rangoalturas.htm?id=";
	String urlCalles, urlInterseccion;
	/**
	 * Parallel lists: index i of a name list matches index i of its ID list, which the pick
	 * dialogs rely on when mapping a tapped row to an ID.
	 */
	ArrayList<String> arrayCalles = new ArrayList<String>();
	ArrayList<String> arrayIDCalles = new ArrayList<String>();
	ArrayList<String> arrayInterseccion = new ArrayList<String>();
	ArrayList<String> arrayIDInterseccion = new ArrayList<String>();
	private DataBase db;
	/**
	 * The chosen street, its ID, the height and the crossing sent in the destination form; all are
	 * reset to empty on each click.
	 */
	String reqCalle, reqIDCalle, reqAltura, reqIDInterseccion, reqInterseccion, destinoPuntoInteres;
	/**
	 * Letter suffix taken from a matching height range and sent as the "letra" field; empty means
	 * no letter.
	 */
	String letraDestino = "";
	ArrayList<String> arrayPuntosInteres = new ArrayList<String>();
	ArrayList<String> arrayRangosAltura = new ArrayList<String>();
	/**
	 * Counts obtenerDestino runs since the last click; obtenerRangosAltura retries only while it
	 * is below 3.
	 */
	int contIntentos;

    View view;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView so the inflated views pick it up.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("useThemeLight", false)) 
			setTheme(android.R.style.Theme_Holo_Light);
		else
			setTheme(android.R.style.Theme_Holo);
	  	
		setContentView(R.layout.acc_trayecto_destino);
		Button btnSiguiente = (Button)findViewById(R.id.btnAceptar);
		oslist = new ArrayList<HashMap<String, String>>();
		MainActivity.contModoAccesible = 0;
		
		acCalleDestino = (EditText) findViewById(R.id.calleDestino);
    	// Forces uppercase so the text sent to autocomplete and to the abbreviation lookup is
    	// always capitalised.
    	acCalleDestino.setFilters(new InputFilter[] { new InputFilter.AllCaps() });        

		acInterseccionDestino = (EditText) findViewById(R.id.interseccionDestino);
		acInterseccionDestino.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		
		acAlturaDestino = (EditText) findViewById(R.id.alturaDestino);
		
		chkBis = (CheckBox) findViewById(R.id.chkBis);
		// Cleared so coordinates from an earlier destination cannot pass the "latitud == 0" check
		// in obtenerDestino.
		latitud = 0;
		longitud = 0;
		
		btnSiguiente.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Every click starts from clean state, otherwise candidate lists and the letter
				// from a previous attempt would leak into this one.
				contIntentos = 0;
				letraDestino = "";
			    arrayIDCalles.clear();
			    arrayCalles.clear();
			    arrayIDInterseccion.clear(); 
			    arrayInterseccion.clear();
				
				urlCalles = urlAutoComplete.concat(acCalleDestino.getText().toString().replace(" ", "%20"));
				reqCalle = "";
				reqIDCalle = "";
				reqAltura = "";
				reqIDInterseccion = "";
				reqInterseccion = "";
				arrayRangosAltura.clear();

				// Checks run in order. With street "CORDOBA", height "1250" and no crossing, the
				// first three checks pass: the street has 7 characters, a height is present, and
				// only one of the two is filled. The crossing-only check fails, so the else branch
				// runs with bitInterseccion 0. A crossing of one or two characters plus a height
				// is rejected by the "both filled" check.
				if (acCalleDestino.getText().length() < 3) {
					
					Dialog("¿Cómo llego?", "La calle ingresada es inválida");
				
				} else if (acInterseccionDestino.getText().length() < 3 && acAlturaDestino.getText().length() == 0) {
					
					Dialog("¿Cómo llego?", "Ingrese altura o interseccion válida");
				
				} else if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() != 0) {

					Dialog("¿Cómo llego?", "Ingrese altura o intersección");
																		
				} else if (acInterseccionDestino.getText().length() != 0) {
					
					// Tells obtenerCalles to also download crossing candidates and tells
					// obtenerInterseccion to act.
					bitInterseccion = 1;
					urlInterseccion = urlAutoComplete.concat(acInterseccionDestino.getText().toString().replace(" ","%20"));
					new obtenerCalles().execute();					
				
				} else {
				
					bitInterseccion = 0;
					new obtenerCalles().execute();
				
				}
			}
		});    
    }

	/**
	 * Runs on the UI thread after a street is chosen and parses jsonInterseccion left by
	 * obtenerCalles; it does nothing unless bitInterseccion is 1. An abbreviation match resolves
	 * at once. Otherwise the names collect into a pick dialog when there are several, or the
	 * single one is used.
	 */
	public void obtenerInterseccion() {

		callesConocidas = false;
		
		if (bitInterseccion == 1) {
			
			// The service answers "[]" when nothing matches.
			if (!jsonInterseccion.equals("[]")) {
				
				try {
					JSONArray jsonarrayInterseccion = new JSONArray(jsonInterseccion);
					String nombreCalle = null;
	
					for (int i = 0; i < jsonarrayInterseccion.length(); i++) {
							
						JSONObject jsonobjectInterseccion = jsonarrayInterseccion.getJSONObject(i);
						String id = jsonobjectInterseccion.getString(TAG_ID);
						String nombre = jsonobjectInterseccion.getString(TAG_NAME).trim();
						String exCalleNombre = jsonobjectInterseccion.getString(TAG_EXCALLE).trim();
						
						// Si la calle ingresada es una abreviatura conocida, se usa directamente
	            		db = new DataBase(getApplicationContext());							
	            		// The lookup key is the typed crossing text, not the candidate, so every
	            		// iteration gets the same rows; only the first row's "desc" is compared
	            		// with the candidate name.
	            		JSONArray jsonarray = db.getCallesAbrev(acInterseccionDestino.getText().toString());
						
						if (jsonarray.length() > 0)
							nombreCalle = jsonarray.getJSONObject(0).getString("desc");
						
						// A match stops the scan and requests the destination right away;
						// candidates collected before it stay in the lists unused.
						if (jsonarray.length() > 0 && nombreCalle.equals(nombre)) {
							
							callesConocidas = true;
							reqIDInterseccion = id;
							reqInterseccion = nombre;
							new obtenerDestino().execute("");
							break;
							
						} else {	
							
							arrayIDInterseccion.add(id);
							
							// Renamed streets are labelled "NAME (ex OLDNAME)". A label picked
							// from the dialog, suffix included, becomes reqInterseccion.
							if (exCalleNombre.equals(""))
								arrayInterseccion.add(nombre);
							else
								arrayInterseccion.add(nombre + " (ex " + exCalleNombre + ")");
						}																
					}
					
					if (!callesConocidas) {
	
						// The dialog appears only when the server returned more than one entry;
						// with exactly one, index 0 is used directly.
						if (jsonarrayInterseccion.length() > 1) {
							
							CharSequence[] array = (CharSequence[]) arrayInterseccion.toArray(new CharSequence[arrayInterseccion.size()]);
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Seleccionar interseccion");
							
							builder.setItems(array, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int index) {
							    	reqInterseccion = arrayInterseccion.get(index);
							    	reqIDInterseccion = arrayIDInterseccion.get(index);
							    	new obtenerDestino().execute("");
							    }
							});
							
							AlertDialog dialog = builder.create();
							dialog.show();
							
						} else {
							
							reqInterseccion = arrayInterseccion.get(0);
							reqIDInterseccion = arrayIDInterseccion.get(0);
							new obtenerDestino().execute("");
						}	
					}
					
				} catch (JSONException e) {
					
					// Parse failures are only logged, so the flow stops with no message to the
					// user.
					e.printStackTrace();
				}
							
			} else
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
		}
	}
	
	private void Dialog(String title, String Msg) {
		// Only the message is shown, as a short toast.
		Toast.makeText(getBaseContext(), Msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds the destination JSON from the current static latitud and longitud, pairs it with the
	 * origin from Acc_ComoLlegoOrigen, and opens Acc_TrayectoLineas.
	 */
	private class obtenerUbicacion extends AsyncTask<String,Void,String> {
		
	   	protected void onPreExecute() {

	   		dialog = new ProgressDialog(Acc_TrayectoDestino.this);
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);	
            dialog.setTitle("¿Cómo llego?");
            dialog.show();
	   	}
	   
	   protected String doInBackground(String... params) {
			errorConexion = 0;
			errorLocalizacion = 0;
			
			// Lifts StrictMode thread-policy restrictions for the thread running this task.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
	
			try {										

				if (errorLocalizacion == 0) {
					
					// Point2D takes x first, so longitude is x and latitude is y.
					Point2D.Double inCoords = new Point2D.Double(longitud, latitud);							
					Point2D.Double outCoords = projCoordenadas.transform(inCoords, new Point2D.Double());							
					
					JSONObject jsonobjectArray = new JSONObject();
					jsonobjectArray.put("type", "Point");
					jsonobjectArray.put("coordinates", new JSONArray());
					
					// Serialises the object with an empty coordinates array and then swaps "[]"
					// for the pair, giving {"type":"Point","coordinates":[x,y]} as a string.
					// geoJson is therefore stored as a string, not as a nested object.
					coordenadasDestino = jsonobjectArray.toString().replace("[]", "[" + outCoords.x + "," + outCoords.y + "]");
				
					destinoObject = new JSONObject();
					destinoObject.put("calle", JSONObject.NULL);
					
					if (bitInterseccion == 0)
						destinoObject.put("altura", JSONObject.NULL);
					else
						destinoObject.put("altura", JSONObject.NULL);
										
					destinoObject.put("bis", JSONObject.NULL);
					destinoObject.put("letra", JSONObject.NULL);
					
					if (bitInterseccion == 0)
						destinoObject.put("interseccion", JSONObject.NULL);
					else
						destinoObject.put("interseccion", JSONObject.NULL);										

					destinoObject.put("geoJson", coordenadasDestino);
					destinoObject.put("divsAdmins", new JSONArray());
					destinoObject.put("codigoCalle", JSONObject.NULL);
					
					if (bitInterseccion == 0)
						destinoObject.put("codigoInterseccion", JSONObject.NULL);
					else
						destinoObject.put("codigoInterseccion", JSONObject.NULL);					

					comoLlegoObject = new JSONObject();
					// Combines the origin chosen on the previous screen with this destination.
					comoLlegoObject.put("origen", Acc_ComoLlegoOrigen.origenObject);
					comoLlegoObject.put("destino", destinoObject);				
				} 
				
			} catch (JSONException e) {
				// A JSON failure is reported with the same toast as a connection failure.
				errorConexion = 1;
			}

			return "";
	   	}
	   	
	   	protected void onPostExecute(String data) {
			dialog.dismiss();
			
			if (errorConexion == 0 && errorLocalizacion == 0) {
								
				Intent intent = new Intent(Acc_TrayectoDestino.this, Acc_TrayectoLineas.class);
				startActivity(intent);				
				
			} else {
				
				Toast.makeText( getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
			}
	   	}
	}
		
	private class obtenerDestino extends AsyncTask<String,Void,String> {

		/**
		 * Captured on the UI thread in onPreExecute so doInBackground never touches the CheckBox
		 * view.
		 */
		boolean checkBisVar;
		
	   	protected void onPreExecute() {
	   		
	   		dialog = new ProgressDialog(Acc_TrayectoDestino.this);
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);	
            dialog.setTitle("¿Cómo llego?");
            dialog.show();
            
            checkBisVar = chkBis.isChecked();
	   	}
	   
	   protected String doInBackground(String... params) {
			// Counted before the request, so the first run after a click makes this 1.
			contIntentos += 1;
			
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			jsonDestino = "";
			
			try {
				List<NameValuePair> nameValuePairs;
				
				// The two forms differ only by the extra bis=true field; "_bis"=on is sent in
				// both.
				if (!checkBisVar) {
					  
					nameValuePairs = new ArrayList<NameValuePair>(8);
					nameValuePairs.add(new BasicNameValuePair("nombreCalle", reqCalle));
					nameValuePairs.add(new BasicNameValuePair("altDesde", ""));
					nameValuePairs.add(new BasicNameValuePair("altHasta", ""));
					nameValuePairs.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
					nameValuePairs.add(new BasicNameValuePair("codigoInterseccion", reqIDInterseccion));
					nameValuePairs.add(new BasicNameValuePair("altura", reqAltura));
					nameValuePairs.add(new BasicNameValuePair("_bis", "on"));
					
					if (letraDestino == "")
						nameValuePairs.add(new BasicNameValuePair("letra", ""));
					else
						nameValuePairs.add(new BasicNameValuePair("letra", letraDestino));
	
					nameValuePairs.add(new BasicNameValuePair("nombreInterseccion", reqInterseccion));
				} else {
					
					nameValuePairs = new ArrayList<NameValuePair>(9);
					nameValuePairs.add(new BasicNameValuePair("nombreCalle", reqCalle));
					nameValuePairs.add(new BasicNameValuePair("altDesde", ""));
					nameValuePairs.add(new BasicNameValuePair("altHasta", ""));
					nameValuePairs.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
					nameValuePairs.add(new BasicNameValuePair("codigoInterseccion", reqIDInterseccion));
					nameValuePairs.add(new BasicNameValuePair("altura", reqAltura));
					nameValuePairs.add(new BasicNameValuePair("bis", "true"));
					nameValuePairs.add(new BasicNameValuePair("_bis", "on"));
					
					if (letraDestino == "")
						nameValuePairs.add(new BasicNameValuePair("letra", ""));
					else
						nameValuePairs.add(new BasicNameValuePair("letra", letraDestino));
	
					nameValuePairs.add(new BasicNameValuePair("nombreInterseccion", reqInterseccion));					
				}
				
				HttpParams httpParams = new BasicHttpParams();
				// Both the connection and socket timeouts are 8 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
				HttpConnectionParams.setSoTimeout(httpParams, 8000);							
				HttpPost httpPost = new HttpPost(urlDestino);

				HttpClient httpClient = new DefaultHttpClient(httpParams);							   
				HttpResponse response;

				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");							
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				response = httpClient.execute(httpPost);	                
				jsonDestino = EntityUtils.toString(response.getEntity());   						
				
				try {
					// Each getString throws JSONException when its key is missing, which lands in
					// the catch below and zeroes the coordinates.
					JSONObject jsonobjectDestino = new JSONObject(jsonDestino);							
					
					// Verifica que la respuesta tenga los campos esperados
					jsonobjectDestino.getString("nombreCalle");
					jsonobjectDestino.getString("nombreInterseccion");
					jsonobjectDestino.getString("altura");
					// geoJson comes back as a JSON string that must be parsed a second time.
					coordenadasDestino = jsonobjectDestino.getString("geoJson");
					
					JSONObject jsonobjectArray = new JSONObject(coordenadasDestino);
					String coordinates = jsonobjectArray.getString("coordinates");
					
					JSONArray jsonarrayInterseccion = new JSONArray(coordinates);
					// Strips brackets and splits on commas, so "[100.5,200.25]" becomes
					// "100.5,200.25", then x = 100.5 and y = 200.25.
					String str = jsonarrayInterseccion.toString().replaceAll("\\[|\\]","");
	                String[] coordenadas = str.split(",");	                
					
					Point2D.Double inCoords = new Point2D.Double(Double.parseDouble(coordenadas[0]), Double.parseDouble(coordenadas[1]));							
					// Converts projected coordinates back to geographic ones: x is longitude and y
					// is latitude.
					Point2D.Double outCoords = projCoordenadas.inverseTransform(inCoords, new Point2D.Double());							
					double latitud = outCoords.y;
					double longitud = outCoords.x;					

					// The locals shadow the static fields, so the class name is needed to write
					// them.
					Acc_TrayectoDestino.latitud = latitud; 
					Acc_TrayectoDestino.longitud = longitud; 
					
					strLat = String.valueOf(latitud);
					strLng = String.valueOf(longitud);					

				} catch (JSONException e) {
					// Zero marks failure and is checked by onPostExecute.
					Acc_TrayectoDestino.latitud = 0;
					Acc_TrayectoDestino.longitud = 0;
				}
			} catch (IOException e) {	}
			
			return "";
	   	}
	   	
	   	protected void onPostExecute(String data) {
			dialog.dismiss();

			if (jsonDestino.length() == 0)
				Toast.makeText(getBaseContext(), "No se pudo obtener la ubicacion, verifique los datos ingresados", Toast.LENGTH_SHORT).show();
			else {
				
				try {
					JSONObject jsonobjectDestino;

					jsonobjectDestino = new JSONObject(jsonDestino);
					
					// A JSON null nombreCalle reads back as the text "null", meaning the address
					// was not matched. With a positive street ID the valid height ranges are
					// fetched next.
					if (jsonobjectDestino.getString("nombreCalle").equals("null")) {
						if (Integer.parseInt(reqIDCalle) > 0)
							new obtenerRangosAltura().execute("");
						else
							Toast.makeText(getBaseContext(), "No se pudo obtener la ubicacion, verifique los datos ingresados", Toast.LENGTH_SHORT).show();							
						
					} else if (latitud == 0) {
						Toast.makeText(getBaseContext(), "No se pudo obtener la ubicacion, verifique los datos ingresados", Toast.LENGTH_SHORT).show();
					} else {
						
						String tipoDestino = null;
						
		            	if (acInterseccionDestino.getText().length() != 0)
		            		tipoDestino = reqCalle + " Y " + reqInterseccion;
		            	else
		            		tipoDestino = reqCalle + " " + reqAltura;

						// The next screen reads the static coordinates and objects set here.
						Intent intent = new Intent(Acc_TrayectoDestino.this, Acc_TrayectoLineas.class);
						startActivity(intent);
					}
					
				} catch (JSONException e) {	}
			}
	   	}
	}

	/**
	 * Downloads the height ranges for reqIDCalle. It may set letraDestino and retry
	 * obtenerDestino, or else list the ranges for the user.
	 */
	private class obtenerRangosAltura extends AsyncTask<String, Void, String> {
		
	    protected void onPreExecute() {   }
	    
		protected String doInBackground(String... param) {
	        
	        StringBuilder sb = new StringBuilder();
	        HttpURLConnection urlConnection = null;
		    	
	        try {
		    	URL requestURL = new URL(urlRangosAltura + reqIDCalle);
		    	urlConnection = (HttpURLConnection) requestURL.openConnection();
		    	urlConnection.setConnectTimeout(8000);
		    	urlConnection.setReadTimeout(5000);
		                
		        InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());		    

		        // Reads in 1024-character chunks until read returns -1, using InputStreamReader's
		        // default charset.
		        char[] buffer = new char[1024];
		        int j = 0;

		        while (true) {
		        	
		        	j = inputStreamReader.read(buffer);
		            
		        	if (j == -1)
		        		break;  
		            
		            sb.append(buffer, 0, j);                
		        }
		        
	        } catch (IOException e) {
	        } finally {
	            if (urlConnection != null) {
	            	urlConnection.disconnect();
	            }
	        }
	        
			return sb.toString();
		}

	    protected void onPostExecute(String jsonRangosAltura) {
			dialog.dismiss();

			// "[]" means the street has no ranges.
			if (!jsonRangosAltura.equals("[]")) {
				
				try {
					JSONArray jsonarrayRangosAltura = new JSONArray(jsonRangosAltura);
					
					for (int i=0; i<jsonarrayRangosAltura.length(); i++) {
						JSONObject	jsonobjectRangoAltura = jsonarrayRangosAltura.getJSONObject(i);
						int alturaDesde = jsonobjectRangoAltura.getInt("alturaDesde");
						int alturaHasta = jsonobjectRangoAltura.getInt("alturaHasta");
						boolean bis = jsonobjectRangoAltura.getBoolean("bis");
						String letra = jsonobjectRangoAltura.getString("letra");						
						
						String Desde = String.valueOf(alturaDesde);
						String hasta = String.valueOf(alturaHasta);
						
						// Produces labels such as "Desde: 1200 - Hasta: 1299 (bis)".
						if (bis)
							arrayRangosAltura.add("Desde: " + Desde + " - " + "Hasta: " + hasta + " (" + "bis" + ")");
						else
							arrayRangosAltura.add("Desde: " + Desde + " - " + "Hasta: " + hasta);
						
						// A range only sets the letter when it has a non-empty letter and the
						// entered height falls inside it, both ends inclusive. For example, a
						// range of 1200 to 1299 with a letter matches a height of 1250. An empty
						// reqAltura matches no range.
						if (!letra.equals("") && !reqAltura.equals("") && Integer.parseInt(reqAltura) >= alturaDesde && Integer.parseInt(reqAltura) <= alturaHasta)
							letraDestino = letra;
					}
					
					// A found letter triggers another destination request. Trace: click, run 1,
					// letter found, 1 < 3, run 2, letter again, run 3, then 3 < 3 fails and the
					// message shows. That gives at most three runs per click.
					if (!letraDestino.equals("")) {
						if (contIntentos < 3)
							new obtenerDestino().execute();
						else
							Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");							
					}
					
					// Ranges are shown only when no letter matched.
					if (jsonarrayRangosAltura.length() > 0 && letraDestino.equals("")) {
						Object[] a = arrayRangosAltura.toArray();

						// Quita los rangos repetidos
						for (Object o : a) {
						    if (arrayRangosAltura.indexOf(o) != arrayRangosAltura.lastIndexOf(o))
						    	arrayRangosAltura.remove(arrayRangosAltura.lastIndexOf(o));
						}
						
						CharSequence[] array = (CharSequence[]) arrayRangosAltura.toArray(new CharSequence[arrayRangosAltura.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(Acc_TrayectoDestino.this);
						builder.setTitle("Rangos de altura válidos (" + reqCalle + ")");
						
						// Both listeners are empty, so the dialog only displays the ranges and
						// closes on a tap.
						builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {   
						   public void onClick(DialogInterface dialog, int i) {
						     
						   }
						});
						
						builder.setItems(array, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int index) {

						    }
						});
						
						AlertDialog dialog = builder.create();
					    dialog.show();						
					}	
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			} else
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
	    }

	}
	
	/**
	 * Downloads street candidates, and crossing candidates when bitInterseccion is 1, in the
	 * background. onPostExecute then picks the street and moves on to the crossing or the
	 * destination request.
	 */
	private class obtenerCalles extends AsyncTask<String,Void,String> {

	   	protected void onPreExecute() {

	   		dialog = new ProgressDialog(Acc_TrayectoDestino.this);
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);	
            dialog.setTitle("¿Cómo llego?");
            dialog.show();
	   	}
	   
	   protected String doInBackground(String... param) {
	       
	        errorConexion = 0;
	        StringBuilder sb = new StringBuilder();
	        HttpURLConnection urlConnection = null;
	        InputStreamReader inputStreamReader;
	        int j = 0;
		    	
	        try {
		    	URL requestURL = new URL(urlCalles);
		        urlConnection = (HttpURLConnection) requestURL.openConnection();
		        urlConnection.setConnectTimeout(8000);
		        urlConnection.setReadTimeout(5000);
		                
		        inputStreamReader = new InputStreamReader(urlConnection.getInputStream());		    

		        char[] buffer = new char[1024];		        

		        while (true) {
		        	j = inputStreamReader.read(buffer);
		            
		        	if (j == -1)
		        		break;  
		            
		            sb.append(buffer, 0, j);                
		        }
		        
	        } catch (IOException e) {
	        	errorConexion = 1;
	        	
	        } finally {
	            if (urlConnection != null) {
	            	urlConnection.disconnect();
	            }
	        }
	        
	        // Runs only when a crossing was entered. jsonInterseccion is cleared first, so a
	        // failed fetch leaves it empty.
	        if (bitInterseccion == 1) {
		    	
	        	errorConexion = 0;
		    	jsonInterseccion = "";
		        StringBuilder sbInterseccion = new StringBuilder();
		        urlConnection = null;
		        
		        try {
			    	URL requestURL = new URL(urlInterseccion);
			        urlConnection = (HttpURLConnection) requestURL.openConnection();
			        urlConnection.setConnectTimeout(8000);
			        urlConnection.setReadTimeout(5000);
			                
			        inputStreamReader = new InputStreamReader(urlConnection.getInputStream());		    
	
			        char[] buffer = new char[1024];		        
	
			        while (true) {
			        	j = inputStreamReader.read(buffer);
			            
			        	if (j == -1)
			        		break;  
			            
			            sbInterseccion.append(buffer, 0, j);                
			        }
				    jsonInterseccion = sbInterseccion.toString();				    
				    
		        } catch (IOException e) {
		        	errorConexion = 1;
		        	
		        } finally {
		            if (urlConnection != null) {
		            	urlConnection.disconnect();
		            }
		    	}
	        }			
	        
			// Only the street body is returned; the crossing body reaches obtenerInterseccion
			// through jsonInterseccion.
			return sb.toString();
	   	}
	   	
	   	protected void onPostExecute(String jsonCalles) {
			
	   		dialog.dismiss();
			// Reset so an abbreviation match from an earlier response cannot suppress this one's
			// dialog.
			callesConocidas = false;
			
			if (errorConexion == 0) {
				
				if (!jsonCalles.equals("[]")) {
					
					try {
						// Only the names list is cleared here; arrayIDCalles was cleared in the
						// click handler.
						arrayCalles.clear();
						JSONArray jsonarrayCalle = new JSONArray(jsonCalles);
						String nombreCalle = null;
		
						for (int i=0; i<jsonarrayCalle.length(); i++) {
							JSONObject jsonobjectCalle = jsonarrayCalle.getJSONObject(i);
							String id = jsonobjectCalle.getString(TAG_ID);
							String nombre = jsonobjectCalle.getString(TAG_NAME).trim();
							String exCalleNombre = jsonobjectCalle.getString(TAG_EXCALLE).trim();
							
							// Si la calle ingresada es una abreviatura conocida, se usa directamente
		            		db = new DataBase(getApplicationContext());							
		            		// Same abbreviation check as for crossings, keyed by the typed street
		            		// text, so every iteration gets the same rows.
		            		JSONArray jsonarray = db.getCallesAbrev(acCalleDestino.getText().toString());
							
							if (jsonarray.length() > 0)
								nombreCalle = jsonarray.getJSONObject(0).getString("desc");
							
							if (jsonarray.length() > 0 && nombreCalle.equals(nombre)) {										
								
								callesConocidas = true;									
								reqIDCalle = id;
								reqCalle = nombre;
								reqAltura = acAlturaDestino.getText().toString();								
								
								// Crossing without height resolves the crossing synchronously;
								// otherwise the height is sent straight to obtenerDestino.
								if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {										

									obtenerInterseccion();										
									callesConocidas = true;										
								} else
									new obtenerDestino().execute("");									
								
								break;
							} else {
								arrayIDCalles.add(id);
								
								if (exCalleNombre.equals(""))
									arrayCalles.add(nombre);
								else
									arrayCalles.add(nombre + " (ex " + exCalleNombre + ")");
							}								
						}
						
						if (!callesConocidas) {
							
							// The pick dialog needs more than one entry in both the response and
							// the collected list; otherwise index 0 is used.
							if (jsonarrayCalle.length() > 1 && arrayCalles.size() > 1) {
								
								CharSequence[] array = (CharSequence[]) arrayCalles.toArray(new CharSequence[arrayCalles.size()]);
								AlertDialog.Builder builder = new AlertDialog.Builder(Acc_TrayectoDestino.this);
								builder.setTitle("Seleccionar calle");
								
								builder.setItems(array, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int index) {
								    	// The tapped label, including any "(ex ...)" suffix,
								    	// becomes reqCalle and is sent as nombreCalle.
								    	reqCalle = arrayCalles.get(index);
								    	reqIDCalle = arrayIDCalles.get(index);
								    	reqAltura = acAlturaDestino.getText().toString();
								    	
										if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0)
									    	obtenerInterseccion();	
										else
											new obtenerDestino().execute("");	
								    }
								});
								
								AlertDialog dialog = builder.create();
								dialog.show();								
							} else {

								// With a single candidate, the same crossing-or-height split as
								// the dialog path is applied to index 0.
								if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {										

									reqCalle = arrayCalles.get(0);
									reqIDCalle = arrayIDCalles.get(0);
									reqAltura = acAlturaDestino.getText().toString();
									
									obtenerInterseccion();									
								} else {								
									
									reqCalle = arrayCalles.get(0);
									reqIDCalle = arrayIDCalles.get(0);
									reqAltura = acAlturaDestino.getText().toString();							
									new obtenerDestino().execute("");
								}
							}
						}
						
					} catch (JSONException e) { e.printStackTrace(); }
				} else
					Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
			
				
			} else
				Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();				
	   	}	
	}
}
