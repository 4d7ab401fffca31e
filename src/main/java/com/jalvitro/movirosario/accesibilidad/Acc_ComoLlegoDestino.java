/*
 * Resolves a typed destination street, plus a house number or a cross street, against an online
 * address service, then opens the bus-line search. Pressing Aceptar validates the fields and
 * starts obtenerCalles, which downloads street suggestions and, when a cross street was typed,
 * intersection suggestions too. Candidates are picked automatically, through a local abbreviation
 * table or a single result, or by the user from a list. Then obtenerInterseccion and
 * obtenerDestino post the choice, build destinoObject and comoLlegoObject, and start
 * Acc_ComoLlegoLineas. A point of interest handed over from Acc_Menu skips the lookup:
 * obtenerUbicacion projects its coordinates directly.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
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

import org.apache.http.HttpEntity;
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

/**
 * Activity whose background tasks and dialog callbacks all share the instance fields below, so the
 * req* fields, the suggestion lists and bitInterseccion must be set before the next task in the
 * chain reads them.
 */
@SuppressWarnings("deprecation")
public class Acc_ComoLlegoDestino extends Activity {
	/**
	 * Recreated for every JSON item in the suggestion loops; it is only used for getCallesAbrev
	 * lookups.
	 */
	private DataBase db;

	TextView nombre;
	TextView id;
	/**
	 * The street and cross-street fields get an AllCaps filter, so their text is upper case when
	 * it is sent in the autocomplete URL and when it is matched against the server names.
	 */
	EditText acCalleDestino;
	EditText acInterseccionDestino;
	EditText acAlturaDestino;
	CheckBox chkBis;
	
	String destinoPuntoInteres;
	
	//Manejo de ventana de dialogo
	private ProgressDialog dialog;	
		
	//Destinos
	int bitInterseccion;
	/**
	 * Set to true when a suggestion was chosen through the local abbreviation table, which
	 * suppresses the chooser dialog and the index-0 fallback.
	 */
	boolean callesConocidas;
	/**
	 * Raw intersection suggestions, filled by obtenerCalles in the background and parsed later by
	 * obtenerInterseccion on the UI thread.
	 */
	String jsonInterseccion;
	String origen;

	//Datos de origen y destino
	public static String coordenadasOrigen;
	/**
	 * GeoJSON point text for the destination, taken from the server response or built by
	 * obtenerUbicacion.
	 */
	public static String coordenadasDestino;
	/**
	 * Static, so it outlives this instance and can be read from other classes; it is set to null
	 * when the destination response cannot be parsed.
	 */
	public static JSONObject destinoObject;
	/**
	 * Pairs Acc_ComoLlegoOrigen.origenObject with destinoObject under the keys "origen" and
	 * "destino"; null after a parse failure, which onPostExecute of obtenerDestino checks.
	 */
	public static JSONObject comoLlegoObject;
	
	//Projections
	Projection projCoordenadas;
	
	//Contador de intentos de conexion
	int contIntentos;
	
	//Direcciones web
	String urlAutoComplete;
	String urlDestino;
	String urlInterseccion;
	String urlRangosAltura;
	
	//Control de errores de conexion y de localizacion.
	int errorConexion;
	/**
	 * Flags use 0 for success and 1 for failure; errorLocalizacion is only ever reset to 0.
	 */
	int errorLocalizacion;

	View view;
	
	// Variables para almacenar consultas
	String urlCalles;
	/**
	 * Body of the last destination POST; it stays empty when the request throws an IOException,
	 * and onPostExecute treats that as a failed lookup.
	 */
	String jsonDestino;	
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String,String>>();
	ArrayList<String> arrayCalles = new ArrayList<String>();
	/**
	 * Index-aligned with arrayCalles, so a position chosen in the street dialog maps to that
	 * street's id; the intersection pair of lists follows the same rule.
	 */
	ArrayList<String> arrayIDCalles = new ArrayList<String>();
	ArrayList<String> arrayInterseccion = new ArrayList<String>();
	ArrayList<String> arrayIDInterseccion = new ArrayList<String>();
	/**
	 * Human-readable ranges such as "Desde: 1200 - Hasta: 1299 (bis)", shown when the typed number
	 * matches no known address.
	 */
	ArrayList<String> arrayRangosAltura = new ArrayList<String>();
	
	/**
	 * Values of the current selection that obtenerDestino posts; all are reset to empty strings on
	 * each Aceptar press.
	 */
	String reqCalle;
	String reqIDCalle;
	String reqInterseccion;
	String reqIDInterseccion;
	String reqAltura;
	
	double latitud;
	double longitud; 
	/**
	 * Letter suffix of the matching number range; it is filled by obtenerRangosAltura and sent as
	 * the "letra" form field on a retry.
	 */
	String letraDestino;

	// JSON Node names
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "nombre";
	private static final String TAG_EXCALLE = "exCalleNombre";

	ArrayList<String> arrayPuntosInteres = new ArrayList<String>();	
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView for the preference to take effect.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("useThemeLight", false)) {
	    	setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.acc_comollego_destino);
		
		oslist = new ArrayList<HashMap<String,String>>();
		db = new DataBase(getApplicationContext());
		final Button btnAceptar = (Button) findViewById(R.id.btnAceptar);
		oslist = new ArrayList<HashMap<String,String>>();
		
		acCalleDestino = (EditText) findViewById(R.id.calleDestino);
		acCalleDestino.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		
		acInterseccionDestino = (EditText) findViewById(R.id.interseccionDestino);
		acInterseccionDestino.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		acAlturaDestino = (EditText) findViewById(R.id.alturaDestino);
		
		chkBis = (CheckBox) findViewById(R.id.chkBis);
		
		// Projected coordinate system, named by its EPSG code, into which obtenerUbicacion
		// converts the point-of-interest longitude and latitude.
		projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
						
		urlAutoComplete = "http://infomapa.rosario.gov.ar/emapa/direccion/autocomplete.htm?term=";
		urlDestino = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/origen.htm";
		urlRangosAltura = "http://infomapa.rosario.gov.ar/emapa/direccion/rangoalturas.htm?id=";
		
		letraDestino = "";
		
		try {
			// When Acc_Menu raised its flag, the fields are prefilled from its static values; any
			// exception in this block is swallowed, so the screen still opens empty.
			if (Acc_Menu.flagAudioComoLlego == true) {
				acCalleDestino.setText(Acc_Menu.calleDestino);
				acInterseccionDestino.setText(Acc_Menu.interseccionDestino);
				
				// A nonzero latitude marks a point-of-interest destination; the coordinates are
				// zeroed after use so a later opening does not reuse them.
				if (Acc_Menu.latitudPuntoInteres != 0) {
					destinoPuntoInteres = Acc_Menu.destinoPuntoInteres.toUpperCase();
					latitud = Acc_Menu.latitudPuntoInteres;
					longitud = Acc_Menu.longitudPuntoInteres;
					new obtenerUbicacion().execute();
					
					Acc_Menu.latitudPuntoInteres = 0;
					Acc_Menu.longitudPuntoInteres = 0;
				}
				else {
					// After 1100 ms the screen presses Aceptar itself, but only if the prefilled
					// street has more than 3 characters.
					final Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
					    public void run() { 
					    	if (acCalleDestino.getText().length() > 3) {
								btnAceptar.performClick();
							}
					    } 
					}, 1100);
				}
			}
		}
		catch(Exception e){}
		
		btnAceptar.setOnClickListener(new OnClickListener() { 
			@SuppressWarnings("unused")
			@Override
			public void onClick(View v) {
				// Starts a fresh attempt: the retry counter, the letter and every list from the
				// previous search are cleared first, so stale ids cannot be matched to new names.
				contIntentos = 0;
				letraDestino = "";
				
				arrayIDCalles.clear();
				arrayCalles.clear();
				arrayIDInterseccion.clear();
				arrayInterseccion.clear();
				
				// Only spaces are encoded (as %20); the rest of the typed text goes into the URL
				// as typed.
				urlCalles = urlAutoComplete.concat(acCalleDestino.getText().toString().replace(" ", "%20"));
				reqCalle = "";
				reqIDCalle = "";
				reqAltura = "";
				reqIDInterseccion = "";
				reqInterseccion = "";

				arrayRangosAltura.clear();
				
				// Examples: street "AB" is rejected; street "OROÑO" with cross street "AB" and no
				// number gets the second message; a cross street together with a number such as
				// "1250" gets the third; "OROÑO" with only "1250" passes with bitInterseccion 0.
				if (acCalleDestino.getText().length() < 3) {
					Dialog("¿Cómo llego?", "La calle ingresada es inválida");
				}
				else if (acInterseccionDestino.getText().length() < 3 && acAlturaDestino.getText().length() == 0) {
					Dialog("¿Cómo llego?", "Ingrese altura o intersección válida");
				}
				else if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() != 0) {
					Dialog("¿Cómo llego?", "Ingrese altura o intersección");
				}
				else {
					// bitInterseccion tells obtenerCalles to fetch a second suggestion list and
					// tells the later steps whether to expect an intersection code.
					if (acInterseccionDestino.getText().length() != 0) {
						//Obtener interseccion
						bitInterseccion = 1;
						urlInterseccion = urlAutoComplete.concat(acInterseccionDestino.getText().toString().replace(" ", "%20"));
						new obtenerCalles().execute();
					}
					else {
						bitInterseccion = 0;
						new obtenerCalles().execute();
					}
				}
			}
		});
	}
	
	/**
	 * Parses jsonInterseccion into candidate cross streets. If the first abbreviation stored for
	 * the typed text has a "desc" equal to a returned name, that candidate is used at once.
	 * Otherwise all candidates are listed and picked by dialog, or index 0 is taken when there is
	 * only one. It must run after obtenerCalles has set reqCalle and reqIDCalle, because
	 * obtenerDestino posts both together with the intersection.
	 */
	public void obtenerInterseccion() {
		callesConocidas = false;
		if (bitInterseccion == 1) {
			if (!jsonInterseccion.equals("[]")) {
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(jsonInterseccion);
					JSONObject jsonObject;		

					for(int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);

						String idInterseccion = jsonObject.getString(TAG_ID);
						String nombreInterseccion = jsonObject.getString(TAG_NAME).trim();
						String exInterseccion = jsonObject.getString(TAG_EXCALLE).trim();

						db = new DataBase(getApplicationContext());	
						
						String desc = null;
						// Only the first row's "desc" is read (the loop breaks at once); with no
						// rows desc stays null, and the length check on the condition below keeps
						// it from being dereferenced.
						JSONArray jsonArrayCallesAbrev = db.getCallesAbrev(acInterseccionDestino.getText().toString());
						if (jsonArrayCallesAbrev.length() > 0) {
						for(int p = 0; p < jsonArrayCallesAbrev.length(); p++) {
							JSONObject obj =null;
							obj=jsonArrayCallesAbrev.getJSONObject(p);
							desc =obj.getString("desc");
							break;
						}
						} else {
							desc = null;
						}				

						// Breaking here leaves the earlier non-matching candidates in the lists,
						// but they are unused because callesConocidas skips the dialog.
						if (jsonArrayCallesAbrev.length() > 0 && desc.equals(nombreInterseccion)) {
							callesConocidas = true;
							reqIDInterseccion = idInterseccion;
							reqInterseccion = nombreInterseccion;
							new obtenerDestino().execute("");
							break;
						}
						else {
							arrayIDInterseccion.add(idInterseccion);

							if (exInterseccion.equals("")) {
								arrayInterseccion.add(nombreInterseccion);
							}
							else {
								arrayInterseccion.add(nombreInterseccion + " (ex " + exInterseccion + ")");
							}
						}
					}

					// Example: three returned intersections, none matching the abbreviation, open
					// a three-item chooser; exactly one goes straight to obtenerDestino.
					if (callesConocidas == false) {
						if (jsonArray.length() > 1) {
							CharSequence[] cs = arrayInterseccion.toArray(new CharSequence[arrayInterseccion.size()]);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Seleccionar interseccion");
						
							builder.setItems(cs, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The stored label, including any " (ex …)" suffix, becomes
									// the intersection name sent to the server.
									reqInterseccion = arrayInterseccion.get(which);
									reqIDInterseccion = arrayIDInterseccion.get(which);
									
									
									new obtenerDestino().execute("");
								}
							});
								
							AlertDialog alert = builder.create();
							alert.show();
						}
						else {
							// Reached with exactly one candidate, so index 0 is that candidate.
							reqInterseccion = arrayInterseccion.get(0);
							reqIDInterseccion = arrayIDInterseccion.get(0);

							new obtenerDestino().execute("");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// "[]" is the server's empty suggestion list, meaning no cross street matched.
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
			}
		}
	}

	/**
	 * Builds the destination for a point of interest without any network call: it projects latitud
	 * and longitud, fills destinoObject with nulls except for the point, and opens the line search
	 * named after the point.
	 */
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Acc_ComoLlegoDestino.this);
			dialog.setMessage("Espere por favor...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();	
		}

		@Override
		protected String doInBackground(String... data) {
			errorConexion = 0;
			errorLocalizacion = 0;
			
			//Projection Lonlat a coordenadas proyectadas
			Point2D.Double srcPoint;
			Point2D.Double dstPointLatLon = new Point2D.Double();
			
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try {
				if (errorLocalizacion == 0) {
					//Coordenadas destino
					srcPoint = new Point2D.Double(longitud, latitud);							
					// The source point takes longitude as x and latitude as y, the order the
					// projection expects.
					dstPointLatLon = projCoordenadas.transform(srcPoint, dstPointLatLon);           

					JSONObject geoJsonOrigen = new JSONObject();
					geoJsonOrigen.put("type", "Point");
					JSONArray arrayCoordOrigen = new JSONArray();
					geoJsonOrigen.put("coordinates", arrayCoordOrigen);
					// Serializing with an empty array and then replacing "[]" works because
					// coordinates is the only array in the object; for example x=1.5, y=2.5 yields
					// {"type":"Point","coordinates":[1.5,2.5]}.
					coordenadasDestino = geoJsonOrigen.toString().replace("[]", "["+dstPointLatLon.x+","+dstPointLatLon.y+"]");

					//Calle destino
					destinoObject = new JSONObject();
					// A point of interest has no street, number or codes, so these keys are sent
					// as JSON null.
					destinoObject.put("calle", JSONObject.NULL);
					
					//Altura destino
					if (bitInterseccion == 0) {
						destinoObject.put("altura", JSONObject.NULL);
					}
					else {
						destinoObject.put("altura", JSONObject.NULL);
					}

					//Bis destino
					destinoObject.put("bis", JSONObject.NULL);

					//Letra destino
					destinoObject.put("letra", JSONObject.NULL);

					//Interseccion destino
					if (bitInterseccion == 0) {
						destinoObject.put("interseccion", JSONObject.NULL);
					}
					else {
						destinoObject.put("interseccion", JSONObject.NULL);	
					}

					//Geojson destino
					destinoObject.put("geoJson", coordenadasDestino);

					//DivsAdmins destino
					destinoObject.put("divsAdmins", new JSONArray());

					//CodigoCalle destino
					destinoObject.put("codigoCalle", JSONObject.NULL);

					//CodigoInterseccion destino
					if (bitInterseccion == 0) {
						destinoObject.put("codigoInterseccion", JSONObject.NULL);
					}
					else {
						destinoObject.put("codigoInterseccion", JSONObject.NULL);
					}

					//Como llego
					comoLlegoObject = new JSONObject();
					// Relies on the origin screen having already set origenObject.
					comoLlegoObject.put("origen", Acc_ComoLlegoOrigen.origenObject);
					comoLlegoObject.put("destino", destinoObject);
				}
				
				
			} catch(JSONException e) {
				errorConexion = 1;
			}	
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
						
			// Only a JSONException while building the objects sets errorConexion, which shows the
			// connection toast instead of opening the line search.
			if(errorConexion == 0 && errorLocalizacion == 0) {
				Intent intent = new Intent(Acc_ComoLlegoDestino.this, Acc_ComoLlegoLineas.class);
				intent.putExtra("origen", Acc_ComoLlegoOrigen.origen);
				intent.putExtra("destino", destinoPuntoInteres);
				startActivity(intent);
			}
			else {
				Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", 1).show();
			}
		}
	}	
	
	/**
	 * Posts the selected street, number or intersection and the optional letter as a form to the
	 * destination service. On success it stores the normalized destination and opens
	 * Acc_ComoLlegoLineas. When the server returns no street it falls back to obtenerRangosAltura.
	 */
	private class obtenerDestino extends AsyncTask<String, Void, String> {
		boolean checkBisVar;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Acc_ComoLlegoDestino.this);
			dialog.setMessage("Espere por favor...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();	
			
			// The checkbox is read here on the UI thread so doInBackground uses a stable copy.
			checkBisVar = chkBis.isChecked();
		}

		@Override
		protected String doInBackground(String... data) {
			// Counts posts since the last Aceptar press; obtenerRangosAltura stops retrying once
			// it reaches 3.
			contIntentos = contIntentos + 1;
			jsonDestino = "";
			
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			try {
				List<NameValuePair> params;
				
				// Both branches send the same fields in the same order except the extra
				// "bis"="true" pair when the checkbox is ticked; "_bis"="on" is always sent.
				if (checkBisVar == false) {
					params = new ArrayList<NameValuePair>(8);
					params.add(new BasicNameValuePair("nombreCalle", reqCalle));
					params.add(new BasicNameValuePair("altDesde", ""));
					params.add(new BasicNameValuePair("altHasta", ""));
					params.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
					params.add(new BasicNameValuePair("codigoInterseccion", reqIDInterseccion));
					params.add(new BasicNameValuePair("altura", reqAltura));
					params.add(new BasicNameValuePair("_bis", "on"));

					if (letraDestino == "") {
						params.add(new BasicNameValuePair("letra", ""));	
					}
					else {
						params.add(new BasicNameValuePair("letra", letraDestino));	
					}
					
					params.add(new BasicNameValuePair("nombreInterseccion", reqInterseccion));	
				}
				else {
					params = new ArrayList<NameValuePair>(9);
					params.add(new BasicNameValuePair("nombreCalle", reqCalle));
					params.add(new BasicNameValuePair("altDesde", ""));
					params.add(new BasicNameValuePair("altHasta", ""));
					params.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
					params.add(new BasicNameValuePair("codigoInterseccion", reqIDInterseccion));
					params.add(new BasicNameValuePair("altura", reqAltura));
					params.add(new BasicNameValuePair("bis", "true"));
					params.add(new BasicNameValuePair("_bis", "on"));

					if (letraDestino == "") {
						params.add(new BasicNameValuePair("letra", ""));	
					}
					else {
						params.add(new BasicNameValuePair("letra", letraDestino));	
					}
					
					params.add(new BasicNameValuePair("nombreInterseccion", reqInterseccion));
				}
				
				HttpParams httpParameters = new BasicHttpParams();
				// Connection and read timeouts are 8 seconds each; a timeout surfaces as an
				// IOException, leaving jsonDestino empty.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
				HttpConnectionParams.setSoTimeout(httpParameters, 8000);

				HttpPost httpPost = new HttpPost(urlDestino);
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
	 
				// The body is kept in jsonDestino so that onPostExecute can re-parse it to tell
				// "no street" from other failures.
				jsonDestino = EntityUtils.toString(httpEntity);
				
				try {
					// Any missing key or wrong type throws JSONException and nulls both static
					// objects.
					JSONObject jObjDestino = new JSONObject(jsonDestino);
					
					//Calle destino
					String nombreCalleDestino = jObjDestino.getString("nombreCalle");
					
					//Interseccion destino
					String nombreInterseccionDestino = jObjDestino.getString("nombreInterseccion");
					
					//Altura destino
					String alturaDestino = jObjDestino.getString("altura");
					
					//Geojson destino
					coordenadasDestino = jObjDestino.getString("geoJson");
					
					//CodigoCalle destino
					int codigoCalleDestino = jObjDestino.getInt("codigoCalle");
					
					//codigoInterseccion destino
					int codigoInterseccionDestino;
					// codigoInterseccion is read only in intersection mode, so a response without
					// it still succeeds for a house-number search.
					if (bitInterseccion == 1) {
						codigoInterseccionDestino = jObjDestino.getInt("codigoInterseccion");
					}
					else {
						codigoInterseccionDestino = 0;
					}
					
					//DivsAdmins destino
					JSONArray jArryDivsAdminsDestino = jObjDestino.getJSONArray("divsAdmins");
					
					//Guardo objeto destino
					destinoObject = new JSONObject();
					
					//Calle destino
					destinoObject.put("calle", nombreCalleDestino);	

					//Altura destino
					if (bitInterseccion == 0) {
						destinoObject.put("altura", alturaDestino);
					}
					else {
						destinoObject.put("altura", JSONObject.NULL);
					}

					//Bis destino
					if (checkBisVar == true) {
						destinoObject.put("bis", new Boolean(true));
					}
					else {
						destinoObject.put("bis", new Boolean(false));
					}

					//Letra destino
					destinoObject.put("letra", "");

					//Interseccion destino
					if (bitInterseccion == 0) {
						destinoObject.put("interseccion", JSONObject.NULL);
					}
					else {
						destinoObject.put("interseccion", nombreInterseccionDestino);	
					}

					//Geojson destino
					destinoObject.put("geoJson", coordenadasDestino);

					//DivsAdmins destino
					destinoObject.put("divsAdmins", jArryDivsAdminsDestino);

					//CodigoCalle destino
					destinoObject.put("codigoCalle", codigoCalleDestino);

					//CodigoInterseccion destino
					if (bitInterseccion == 0) {
						destinoObject.put("codigoInterseccion", JSONObject.NULL);
					}
					else {
						destinoObject.put("codigoInterseccion", codigoInterseccionDestino);
					}

					//Como llego
					comoLlegoObject = new JSONObject();
					comoLlegoObject.put("origen", Acc_ComoLlegoOrigen.origenObject);
					comoLlegoObject.put("destino", destinoObject);
				} catch(JSONException e) {
					// Null here is the signal onPostExecute uses to show the location error.
					destinoObject = null;
					comoLlegoObject = null;
				}
			} catch (IOException e) {
			}	
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			// An empty body means the POST failed with an IOException.
			if (jsonDestino.length() == 0) {
				Dialog("", "No se pudo obtener la ubicacion, verifique los datos ingresados");
			}
			else {
				try {
					JSONObject jObjDestino = new JSONObject(jsonDestino);
					
					String calle = jObjDestino.getString("nombreCalle");
					
					// getString renders a JSON null as the text "null"; the server uses it when
					// the address could not be located, so the valid number ranges are fetched
					// instead.
					if (calle.equals("null")) {
						// A street id of 0 or less has no ranges to query.
						if (Integer.parseInt(reqIDCalle) > 0) {
							new obtenerRangosAltura().execute("");
						}
						else {
							Dialog("", "No se pudo obtener la ubicacion, verifique los datos ingresados");
						}
					}
					else if (comoLlegoObject == null) {
						Dialog("", "No se pudo obtener la ubicacion, verifique los datos ingresados");
					}
					else {
						//Origen
						if (Acc_ComoLlegoOrigen.reqAltura != null) {
							if (Acc_ComoLlegoOrigen.reqAltura.equals("")) {
								origen = Acc_ComoLlegoOrigen.origen;	
							}
							else {
								origen = Acc_ComoLlegoOrigen.origen;	
							}	
						}
						else {
							origen = Acc_ComoLlegoOrigen.origen;	
						}
						
						//Destino
						String destino;
						// Example: "OROÑO" with 1250 gives "OROÑO 1250"; with an intersection it
						// gives "OROÑO Y CÓRDOBA".
						if (acInterseccionDestino.getText().length() != 0) {
							destino = reqCalle +" Y "+ reqInterseccion;
						}
						else {
							destino = reqCalle +" "+ reqAltura;	
						}
						
						Intent intent = new Intent(Acc_ComoLlegoDestino.this, Acc_ComoLlegoLineas.class);
						intent.putExtra("origen", origen);
						intent.putExtra("destino", destino);
						startActivity(intent);
					}
				} catch (JSONException e) {
				}	
			}
		}
	}
	
	/**
	 * Downloads the number ranges of reqIDCalle. If the typed number falls inside a lettered range
	 * it retries obtenerDestino with that letter; otherwise it lists the valid ranges for the
	 * user.
	 */
	private class obtenerRangosAltura extends AsyncTask<String, Void, String> {
		 
        @Override
        protected void onPreExecute() {}
     
        @Override
        protected String doInBackground(String... data) {
        	StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection httpConnection = null;
            try {
            	// Uses an 8 second connect and 5 second read timeout; on IOException the text
            	// gathered so far is returned, possibly empty.
            	httpConnection = (HttpURLConnection) new URL(urlRangosAltura + reqIDCalle).openConnection();
            	httpConnection.setConnectTimeout(8000);
            	httpConnection.setReadTimeout(5000);
                InputStreamReader in = new InputStreamReader(httpConnection.getInputStream());
                char[] buffer = new char[1024];
                int bytesRead = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
            } finally {
                 if (httpConnection != null) {
                     httpConnection.disconnect();
                 }
             }
             return stringBuilder.toString();
        }
     
        @Override
        protected void onPostExecute(String jsonArray) {
            dialog.dismiss();
            
            // An empty download is not "[]", so it reaches the JSON parser and fails there without
            // any message.
            if (!jsonArray.equals("[]")) {
            	JSONArray jArrayRangosAltura;
				try {
					jArrayRangosAltura = new JSONArray(jsonArray);
					JSONObject jObjRangosAltura;
					
					for (int i = 0; i < jArrayRangosAltura.length(); i++) {
						jObjRangosAltura = jArrayRangosAltura.getJSONObject(i);
						
						int alturaHasta = jObjRangosAltura.getInt("alturaHasta");
						int alturaDesde = jObjRangosAltura.getInt("alturaDesde");
						boolean bis = jObjRangosAltura.getBoolean("bis");
						String letra = jObjRangosAltura.getString("letra");
						
						String alturaDesdeStr = String.valueOf(alturaDesde);
						String alturaHastaStr = String.valueOf(alturaHasta);
						
						// The " (bis)" suffix lets the user tell two otherwise identical ranges
						// apart.
						if (bis == true) {
							arrayRangosAltura.add("Desde: " + alturaDesdeStr + " - Hasta: " + alturaHastaStr + " (bis)");
						}
						else {
							arrayRangosAltura.add("Desde: " + alturaDesdeStr + " - Hasta: " + alturaHastaStr);
						}
						
						// Ranges are inclusive at both ends. For example, height 1250 with range
						// 1200-1299 and letter "A" sets letraDestino to "A". If several lettered
						// ranges match, the last one wins. An empty reqAltura matches no range.
						if (!letra.equals("") && reqAltura.length() > 0) {
							int alturaIngresada = Integer.parseInt(reqAltura);
							
							if ((alturaIngresada >= alturaDesde) && (alturaIngresada <= alturaHasta)) {
								letraDestino = letra;
							}
						}
					}
					
					// Example: the first post makes contIntentos 1, so a found letter allows
					// retries until the counter reaches 3; after that the location error toast is
					// shown.
					if (!letraDestino.equals("")) {
						if (contIntentos < 3) {
							new obtenerDestino().execute();
						}
						else {
							Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
						}
					}
					
					// The ranges are listed only when no letter matched, meaning the number itself
					// needs correcting.
					if (jArrayRangosAltura.length() > 0 && letraDestino.equals("")) {
						//Elimino de arrayRangosAltura valores duplicados
						for (Object item : arrayRangosAltura.toArray()) {
						    if (arrayRangosAltura.indexOf(item) != arrayRangosAltura.lastIndexOf(item)) {
						    	arrayRangosAltura.remove(arrayRangosAltura.lastIndexOf(item));
						    }
						}
						
						CharSequence[] charSeq = arrayRangosAltura.toArray(new CharSequence[arrayRangosAltura.size()]);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Acc_ComoLlegoDestino.this);
						builder.setTitle("Rangos de altura válidos (" + reqCalle + ")");
						
						// The list is informational: the button and item clicks only close the
						// dialog.
						builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}});
						
						builder.setItems(charSeq, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
							
						AlertDialog alert = builder.create();
						alert.show();
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else {
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
			}
        }      
	}
	
	/**
	 * Downloads the street suggestions, plus the intersection suggestions when bitInterseccion is
	 * 1, and resolves the street. It chooses through the abbreviation table, a chooser dialog or
	 * the single result. It then continues with obtenerInterseccion or obtenerDestino.
	 */
	private class obtenerCalles extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Acc_ComoLlegoDestino.this);
			dialog.setMessage("Espere por favor...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();	
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("resource")
        @Override
        protected String doInBackground(String... data) {
        	errorConexion = 0;
        	StringBuilder stringBuilder = new StringBuilder();
        	HttpURLConnection httpConnection = null;
        	try {
        		// Reads the whole body in 1024-char chunks; connect and read time out after 8 and
        		// 5 seconds.
        		httpConnection = (HttpURLConnection) new URL(urlCalles).openConnection();
        		httpConnection.setConnectTimeout(8000);
        		httpConnection.setReadTimeout(5000);
        		InputStreamReader in = new InputStreamReader(httpConnection.getInputStream());
        		char[] buffer = new char[1024];
        		int bytesRead = 0;
        		while ((bytesRead = in.read(buffer)) != -1) {
        			stringBuilder.append(buffer, 0, bytesRead);
        		}
        	} catch (IOException e) {
				errorConexion = 1;
        	} finally {
        		if (httpConnection != null) {
        			httpConnection.disconnect();
        		}
        	}

        	// errorConexion is reset before the second request, so when both requests run the flag
        	// reflects only the intersection download.
        	if (bitInterseccion == 1) {
        		errorConexion = 0;

        		jsonInterseccion = "";
        		StringBuilder stringBuilderInterseccion = new StringBuilder();
        		httpConnection = null;

        		try {      	
        			httpConnection = (HttpURLConnection) new URL(urlInterseccion).openConnection();
        			httpConnection.setConnectTimeout(8000);
        			httpConnection.setReadTimeout(5000);
        			InputStreamReader in = new InputStreamReader(httpConnection.getInputStream());
        			char[] buffer = new char[1024];
        			int bytesRead = 0;
        			while ((bytesRead = in.read(buffer)) != -1) {
        				stringBuilderInterseccion.append(buffer, 0, bytesRead);
        			}

        			jsonInterseccion = stringBuilderInterseccion.toString();

        		} catch (IOException e) {
        			errorConexion = 1;
        		} finally {
        			if (httpConnection != null) {
        				httpConnection.disconnect();
        			}
        		}

        	}
        	// Only the street JSON is returned; the intersection JSON travels through the
        	// jsonInterseccion field.
        	return stringBuilder.toString();
        }
     
        @SuppressLint("DefaultLocale") @Override
        protected void onPostExecute(String jsonArray) {
            dialog.dismiss();
            callesConocidas = false;
            
            // Parsing happens only when no connection error was recorded; otherwise the connection
            // toast is shown.
            if (errorConexion == 0) {
            
            if (!jsonArray.equals("[]")) {
            	JSONArray jArrayCalles;
				try {
					arrayCalles.clear();
					jArrayCalles = new JSONArray(jsonArray);
					JSONObject jObjCalle = null;
					
					for(int i = 0; i < jArrayCalles.length(); i++){
						jObjCalle = jArrayCalles.getJSONObject(i);
						
						String idCalle = jObjCalle.getString(TAG_ID);
						String nombreCalle = jObjCalle.getString(TAG_NAME).trim();
						String exCalle = jObjCalle.getString(TAG_EXCALLE).trim();

						db = new DataBase(getApplicationContext());
						
						String desc = null;
						// Looks up the typed street text, not the server name, and compares only
						// the first row's "desc" with each returned name.
						JSONArray jsonArrayCallesAbrev = db.getCallesAbrev(acCalleDestino.getText().toString());
						if (jsonArrayCallesAbrev.length() > 0) {
						for(int p = 0; p < jsonArrayCallesAbrev.length(); p++) {
							JSONObject obj =null;
							obj=jsonArrayCallesAbrev.getJSONObject(p);
							desc =obj.getString("desc");
							break;
						}
						} else {
							desc = null;
						}				

						// A match fixes the street without asking the user, then goes either to
						// the intersection step or directly to the destination post.
						if (jsonArrayCallesAbrev.length() > 0 && desc.equals(nombreCalle)) {
							callesConocidas = true;
							reqIDCalle = idCalle;
							reqCalle = nombreCalle;
							reqAltura = acAlturaDestino.getText().toString();
							
							// An intersection is resolved only when a cross street was typed and
							// the number field is empty, matching the validation rules of Aceptar.
							if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {
								obtenerInterseccion();
								callesConocidas = true;
							}
							else {
								new obtenerDestino().execute("");
							}
							
							break;
						}
						else {
							arrayIDCalles.add(idCalle);

							if (exCalle.equals("")) {
								arrayCalles.add(nombreCalle);
							}
							else {
								arrayCalles.add(nombreCalle + " (ex " + exCalle + ")");
							}
						}
					}

					if (callesConocidas == false) {
						// Both lists are checked because a break on an abbreviation match can
						// leave arrayCalles shorter than the JSON array.
						if (jArrayCalles.length() > 1 && arrayCalles.size() > 1) {
							
							CharSequence[] cs = arrayCalles.toArray(new CharSequence[arrayCalles.size()]);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(Acc_ComoLlegoDestino.this);
							builder.setTitle("Seleccionar calle");
						
							builder.setItems(cs, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									reqCalle = arrayCalles.get(which);
									reqIDCalle = arrayIDCalles.get(which);
									reqAltura = acAlturaDestino.getText().toString();
									
									if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {
										obtenerInterseccion();
									}
									else {
										new obtenerDestino().execute("");
									}
								}
							});
								
							AlertDialog alert = builder.create();
							alert.show();
						}
						else {
							// With a single candidate both branches take index 0; they differ only
							// in the next step.
							if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {
								reqCalle = arrayCalles.get(0);
								reqIDCalle = arrayIDCalles.get(0);
								reqAltura = acAlturaDestino.getText().toString();

								obtenerInterseccion();
							}
							else {
								reqCalle = arrayCalles.get(0);
								reqIDCalle = arrayIDCalles.get(0);
								reqAltura = acAlturaDestino.getText().toString();

								new obtenerDestino().execute("");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
			}
            } else {
            	Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", 1).show();
            }
        }      
	}
	
	/**
	 * Shows only the message, as a toast with duration 1 (Toast.LENGTH_LONG).
	 */
	private void Dialog(String title, String mensaje) {
		Toast.makeText(getApplicationContext(), mensaje, 1).show();
	}
}
