/*
 * Resolves a trip destination, typed as a street with a height or an intersection, picked from
 * saved points of interest, or picked on a map, into coordinates, then moves the content frame to
 * TrayectoLineas. The Aceptar button checks the input and starts obtenerCalles, which downloads
 * street candidates and, if an intersection was typed, intersection candidates too. Its result
 * picks the street, through a local abbreviation match, a choice dialog or the only candidate, and
 * then runs obtenerInterseccion or goes straight to obtenerDestino. obtenerDestino posts the form
 * and turns the returned projected point back into latitude and longitude. If the server gives no
 * street name, obtenerRangosAltura looks up the height ranges to find a letter and retry, or lists
 * the valid ranges. The tasks share state through the req* fields, the candidate lists and the
 * single progress dialog field.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrayectoDestino extends Fragment {
	String origen;
	/**
	 * Shared by all tasks: each onPreExecute except the one in obtenerRangosAltura stores a new
	 * dialog here, and obtenerRangosAltura dismisses whichever dialog was stored last.
	 */
	private ProgressDialog dialog;
	String urlCalles;
	/**
	 * The error fields are 0/1 flags written by the background tasks and read in onPostExecute.
	 * contIntentos counts obtenerDestino runs since the last Aceptar press and limits the letter
	 * retries.
	 */
	int errorConexion, errorLocalizacion, contIntentos;
	/**
	 * Raw intersection autocomplete response, filled by obtenerCalles only when bitInterseccion is
	 * 1 and parsed later by obtenerInterseccion; it is set to "" before each fetch.
	 */
	String jsonInterseccion;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	/**
	 * Static, so these values outlive this fragment instance. coordenadasDestino holds a GeoJSON
	 * point string in projected coordinates.
	 */
	public static String coordenadasOrigen, coordenadasDestino;
	/**
	 * Built by obtenerUbicacion: the destination description and the pair of origin (from
	 * ComoLlegoOrigen) and destination.
	 */
	public static JSONObject destinoObject, comoLlegoObject;
	/**
	 * arrayCalles/arrayIDCalles and arrayInterseccion/arrayIDInterseccion are parallel lists:
	 * entry i of a name list belongs to entry i of its ID list, so a dialog index can be used on
	 * both. All four are cleared on each Aceptar press.
	 */
	ArrayList<String> arrayCalles = new ArrayList<String>();
	ArrayList<String> arrayIDCalles = new ArrayList<String>();
	ArrayList<String> arrayInterseccion = new ArrayList<String>();
	ArrayList<String> arrayIDInterseccion = new ArrayList<String>();
	/**
	 * Named PROJ4 projection: transform goes from longitude/latitude to the server's planar
	 * coordinates, and inverseTransform goes back.
	 */
	Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
	/**
	 * The selected street, height and intersection sent as form fields by obtenerDestino; Aceptar
	 * resets them all to "".
	 */
	String urlInterseccion, reqCalle, reqAltura, reqIDCalle, reqIDInterseccion, reqInterseccion;
	/**
	 * Autocomplete prefix; the typed text is appended to it after spaces are replaced by %20.
	 */
	String urlAutoComplete = "http://infomapa.rosario.gov.ar/emapa/direccion/autocomplete.htm?term=",
			urlDestino = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/origen.htm", jsonDestino;
	EditText acCalleDestino, acInterseccionDestino, acAlturaDestino;
	CheckBox chkBis;
	/**
	 * 1 when the intersection field is non-empty and 0 otherwise. It decides whether obtenerCalles
	 * makes a second request and whether obtenerInterseccion does anything.
	 */
	int bitInterseccion;
	/**
	 * True once a candidate matched the local abbreviation table; it suppresses the choice dialog
	 * and the single-candidate fallback.
	 */
	boolean callesConocidas;
	String strLat, strLng;
	/**
	 * Reset to 0 in onCreateView. Set by a point-of-interest pick or by a resolved obtenerDestino
	 * response, and read by obtenerUbicacion.
	 */
	public static double latitud, longitud;
	View view;
	TextView id, nombre;
	private DataBase db;
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "nombre";
	private static final String TAG_EXCALLE= "exCalleNombre";
	/**
	 * The street ID is appended to the ranges prefix. letraDestino is the letter of the height
	 * range that contains reqAltura and is sent as "letra"; "" means no letter.
	 */
	String urlRangosAltura = "http://infomapa.rosario.gov.ar/emapa/direccion/rangoalturas.htm?id=", letraDestino = "";
	ArrayList<String> arrayRangosAltura = new ArrayList<String>();
	JSONArray jsonArray = null;
	ArrayList<String> arrayPuntosInteres = new ArrayList<String>();
	String destinoPuntoInteres;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Builds the form, resets the static coordinates and wires three listeners: points of
		// interest, map pick and Aceptar.
		view = inflater.inflate(R.layout.trayecto_destino, container, false);

		Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
		oslist = new ArrayList<HashMap<String, String>>();
		MainActivity.contModoAccesible = 0;
		acCalleDestino = (EditText) view.findViewById(R.id.calleDestino);
		// setFilters replaces any filters set on the view with only the upper-case filter, so the
		// typed street names are sent in upper case.
		acCalleDestino.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		acInterseccionDestino = (EditText) view.findViewById(R.id.interseccionDestino);
		acInterseccionDestino.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		acAlturaDestino = (EditText) view.findViewById(R.id.alturaDestino);
		chkBis = (CheckBox) view.findViewById(R.id.chkBis);
		ImageView ubicacionMapa= (ImageView) view.findViewById(R.id.ubicacionMapa);
		ImageView puntosInteres= (ImageView) view.findViewById(R.id.puntosInteres);
		// Cleared so a destination from an earlier visit is not reused by obtenerUbicacion.
		latitud = 0;
		longitud = 0;
		
		puntosInteres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the names from the local database on each tap; clearing the list first
				// stops repeated taps from adding duplicate entries.
				db = new DataBase(getActivity().getApplicationContext());
				arrayPuntosInteres.clear();
				try {
					JSONArray puntosInteres = db.getPuntosInteres();
					for (int i = 0; i < puntosInteres.length(); i++) {
						JSONObject objeto = puntosInteres.getJSONObject(i);
						String lugar = objeto.getString("lugar");
						arrayPuntosInteres.add(lugar);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The options keep the order of arrayPuntosInteres, so the tapped index maps
				// straight back to a name.
				CharSequence[] options = arrayPuntosInteres.toArray(new CharSequence[arrayPuntosInteres.size()]);
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				builder.setTitle("Seleccionar lugar");
				
				builder.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					String destinoSeleccionado =	arrayPuntosInteres.get(item);
						try {
							
							// Looks up the coordinates by name. Each row returned sets
							// latitud/longitud and commits its own navigation, so with several
							// rows the values of the last row remain.
							JSONArray puntosInteres = db.getCoordenadasPuntosInteres(destinoSeleccionado);
							for (int i = 0; i < puntosInteres.length(); i++) {
								JSONObject objeto = puntosInteres.getJSONObject(i);
								destinoPuntoInteres = objeto.getString("lugar");
								latitud = objeto.getDouble("latitud");
								longitud = objeto.getDouble("longitud");
								// Removes the fragment held in txtPickerOutput, if present, before
								// the content frame is replaced.
								if (getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null) {
									FragmentTransaction ftOrigen = getActivity()
									.getSupportFragmentManager().beginTransaction();
							ftOrigen.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
							ftOrigen.commit();
						}

						FragmentTransaction fragmentTransaction =

							getFragmentManager().beginTransaction();

							Fragment origenMapa = new TrayectoLineas();
							// Added to the back stack so Back returns to this form.
							fragmentTransaction.replace(R.id.content_frame, origenMapa);
							fragmentTransaction.addToBackStack(null);

							fragmentTransaction.commit();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						
					}
					}
				});
				builder.create().show();
			}
		
			
		});
		
		// Opens the map picker with add rather than replace, so this form stays underneath. The
		// "tipo" argument "destino" is passed to TrayectoUbicacionMap.
		ubicacionMapa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity().getSupportFragmentManager().findFragmentById(
						R.id.txtPickerOutput) != null) {
					FragmentTransaction ftOrigen = getActivity()
							.getSupportFragmentManager().beginTransaction();
					ftOrigen.remove(getActivity().getSupportFragmentManager()
							.findFragmentById(R.id.txtPickerOutput));
					ftOrigen.commit();
				}
				FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 			    Fragment origenMapa = new TrayectoUbicacionMap();
 			   fragmentTransaction.add(R.id.content_frame, origenMapa);
 					Bundle bundle = new Bundle();
 					bundle.putString("tipo", "destino");
 					origenMapa.setArguments(bundle);
 		 			
 			    fragmentTransaction.addToBackStack(null);
 			  fragmentTransaction.commit();
			}
		}); 
	
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets all per-search state so a retry count, letter, candidates or ranges from
				// an earlier search cannot leak into this one.
				contIntentos=0;
				letraDestino="";
				arrayIDCalles.clear();
				arrayCalles.clear();
				arrayIDInterseccion.clear();
				arrayInterseccion.clear();

				// Only spaces are escaped: "SAN MARTIN" becomes "SAN%20MARTIN", and other
				// characters are sent as typed.
				urlCalles = urlAutoComplete.concat(acCalleDestino.getText().toString().replace(" ", "%20"));
				reqCalle = "";
				reqIDCalle = "";
				reqAltura = "";
				reqIDInterseccion = "";
				reqInterseccion = "";
				arrayRangosAltura.clear();

				// Validation rules: the street needs at least 3 characters, and then either an
				// intersection of 3 or more characters or a height, but not both. Example:
				// intersection "AB" and height "" fails the second check; intersection "AB" and
				// height "100" passes it and fails the third.
				if (acCalleDestino.getText().length() < 3) {
					Dialog("¿Cómo llego?", "La calle ingresada es inválida");
				} else {
					if (acInterseccionDestino.getText().length() < 3 && acAlturaDestino.getText().length() == 0) {
						Dialog("¿Cómo llego?", "Ingrese altura o interseccion válida");
					} else {
						if (acInterseccionDestino.getText().length() !=0&& acAlturaDestino.getText().length() !=0) {
							Dialog("¿Cómo llego?", "Ingrese altura o intersección");
						} else {
							// Both branches run obtenerCalles; bitInterseccion decides whether it
							// also fetches the intersection candidates.
							if (acInterseccionDestino.getText().length() != 0) {
								bitInterseccion = 1;
								urlInterseccion = urlAutoComplete.concat(acInterseccionDestino.getText().toString().replace(" ", "%20"));
								obtenerCalles obtenerCalles = new obtenerCalles();
								obtenerCalles.execute();
							} else {
								bitInterseccion = 0;
								obtenerCalles obtenerCalles = new obtenerCalles();
								obtenerCalles.execute();
							}

						}

					}
				}

			}
		});

		return view;
	}

	/**
	 * Resolves the intersection in the same way obtenerCalles resolves the street, using
	 * jsonInterseccion. It runs after reqCalle is set and does nothing when bitInterseccion is 0.
	 */
	public void obtenerInterseccion() {
		
		callesConocidas=false;
		if (bitInterseccion == 1) {

			// "[]" is the server's empty result and leads to the "verifique los datos" message.
			if (!(jsonInterseccion.equals("[]"))) {
				try {

					JSONArray calles = new JSONArray(jsonInterseccion);
					JSONObject objeto = null;

					for (int i = 0; i < calles.length(); i++) {

						objeto = calles.getJSONObject(i);

						String id = objeto.getString(TAG_ID); // id
						String nombre = objeto.getString(TAG_NAME).trim();
						String exCalle= objeto.getString(TAG_EXCALLE).trim();
						String desc=null;
						// Looks up the typed intersection text in the local abbreviation table.
						// Only the "desc" of the first row is compared with each candidate name,
						// and an exact match is used at once without a dialog.
						db = new DataBase(getActivity().getApplicationContext());
						JSONArray callesAbrev = db.getCallesAbrev(acInterseccionDestino.getText().toString());
						
						if (callesAbrev.length() > 0) {
							JSONObject object = callesAbrev.getJSONObject(0);
							desc = object.getString("desc");
						}
						if (callesAbrev.length() > 0&& desc.equals(nombre)) {
							callesConocidas = true;
							reqIDInterseccion = id;
							reqInterseccion = nombre;
							obtenerDestino obtenerDestino = new obtenerDestino();
							obtenerDestino.execute("");
							break;
						} else {
							// Candidates that do not match are shown with their former name, such
							// as "X (ex Y)". A pick from the dialog stores this label as
							// reqInterseccion, so the suffix is sent as nombreInterseccion.
							arrayIDInterseccion.add(id);
							if (exCalle.equals("")) {
								arrayInterseccion.add(nombre);
							} else {
								arrayInterseccion.add(nombre + " (ex " + exCalle + ")");
							}
						}
						
					}
						if (!callesConocidas) {
							
							// The count is of server rows: more than one asks the user, and one is
							// taken without asking.
							if (calles.length() > 1) {
								CharSequence[] options = arrayInterseccion.toArray(new CharSequence[arrayInterseccion.size()]);
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
								builder.setTitle("Seleccionar interseccion");

								builder.setItems(options, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										reqInterseccion = arrayInterseccion.get(item);
										reqIDInterseccion = arrayIDInterseccion.get(item);
										obtenerDestino obtenerDestino = new obtenerDestino();
										obtenerDestino.execute("");
									}

								});
								builder.create().show();
							} else {
								reqInterseccion = arrayInterseccion.get(0);
								reqIDInterseccion = arrayIDInterseccion.get(0);
								obtenerDestino obtenerDestino = new obtenerDestino();
								obtenerDestino.execute("");
							}
						}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
			}
		}
	}

	/**
	 * Builds the destination payload from latitud/longitud alone, with no network call. Only the
	 * projected point is filled in, and every address field is JSON null.
	 */
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("¿Cómo llego?");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			errorConexion = 0;
			errorLocalizacion=0;
			// Allows all operations on the calling thread's policy; the tasks in this class do
			// this before their work.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			try {
				
				// x is the longitude and y the latitude; after transform they hold planar
				// coordinates.
				Point2D.Double dc = new Point2D.Double(longitud, latitud);
				dc = projCoordenadas.transform(dc, new Point2D.Double());
				JSONObject geoJson = new JSONObject();
				geoJson.put("type", "Point");
				geoJson.put("coordinates", new JSONArray());
				// The empty array renders as "[]", which is then replaced with the numbers.
				// Example: x=100.5, y=200.25 gives {"type":"Point","coordinates":[100.5,200.25]}.
				coordenadasDestino = geoJson.toString().replace("[]", "[" + dc.x + "," + dc.y+ "]");
				destinoObject = new JSONObject();
				// errorLocalizacion was just set to 0, so this block always runs. Both
				// bitInterseccion branches put the same JSON null.
				if(errorLocalizacion==0){
					destinoObject.put("calle", JSONObject.NULL);
					if (bitInterseccion == 0) {
						destinoObject.put("altura", JSONObject.NULL);
					} else {
						destinoObject.put("altura", JSONObject.NULL);
					}
					destinoObject.put("bis", JSONObject.NULL);
					destinoObject.put("letra", JSONObject.NULL);
					if (bitInterseccion == 0) {
						destinoObject.put("interseccion", JSONObject.NULL);
					} else {
						destinoObject.put("interseccion", JSONObject.NULL);
					}
					destinoObject.put("geoJson", coordenadasDestino);
					destinoObject.put("divsAdmins", new JSONArray());
					destinoObject.put("codigoCalle", JSONObject.NULL);
					if (bitInterseccion == 0) {
						destinoObject.put("codigoInterseccion", JSONObject.NULL);
					} else {
						destinoObject.put("codigoInterseccion", JSONObject.NULL);
					}
				
				}
			
				// Pairs the destination with the origin object held statically by ComoLlegoOrigen.
				comoLlegoObject = new JSONObject();
				comoLlegoObject.put("origen", ComoLlegoOrigen.origenObject);
				comoLlegoObject.put("destino", destinoObject);
				
				
			} catch (JSONException e) {
				// A JSON failure is reported as a connection error, so onPostExecute shows the
				// toast.
				errorConexion = 1;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			// Dismissed before the detach check so the dialog closes even when the fragment has
			// left its activity.
			dialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			
			if (errorConexion == 0 && errorLocalizacion==0) {

				if (getActivity().getSupportFragmentManager().findFragmentById(
						R.id.txtPickerOutput) != null) {
					FragmentTransaction ftOrigen = getActivity()
							.getSupportFragmentManager().beginTransaction();
					ftOrigen.remove(getActivity().getSupportFragmentManager()
							.findFragmentById(R.id.txtPickerOutput));
					ftOrigen.commit();
				}

				FragmentTransaction fragmentTransaction =

				getFragmentManager().beginTransaction();

				Fragment origenLineas = new TrayectoLineas();

				fragmentTransaction.replace(R.id.content_frame, origenLineas);
				fragmentTransaction.addToBackStack(null);

				fragmentTransaction.commit();

			} else {
				// Duration 1 is Toast.LENGTH_LONG.
				Toast.makeText(getActivity().getApplicationContext(),
						"No se pudo conectar con el servidor, verifique su conexión a internet", 1).show();

			}

		}

	}
	/**
	 * Posts the chosen street, height or intersection and letter as a form, then reads the
	 * returned GeoJSON point and converts it back to latitude and longitude.
	 */
	private class obtenerDestino extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("¿Cómo llego?");
			dialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			
			// Counts attempts since Aceptar. With letter retries the sequence is 1, 2, 3; at 3
			// obtenerRangosAltura stops retrying, so one search posts at most three times.
			contIntentos++;
			jsonDestino = null;
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			HttpPost httppost;
			List<NameValuePair> pairs;

			try {
				// Both forms send "_bis"="on". Only the bis form adds "bis"="true", which makes 9
				// pairs instead of 8.
				if (chkBis.isChecked() == false) {
					pairs = new ArrayList<NameValuePair>(8);

					pairs.add(new BasicNameValuePair("nombreCalle", reqCalle));
					pairs.add(new BasicNameValuePair("altDesde", ""));
					pairs.add(new BasicNameValuePair("altHasta", ""));
					pairs.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
					pairs.add(new BasicNameValuePair("codigoInterseccion",reqIDInterseccion));
					pairs.add(new BasicNameValuePair("altura", reqAltura));
					pairs.add(new BasicNameValuePair("_bis", "on"));
					// Either branch sends the text of letraDestino, which is "" when no letter was
					// found.
					if(letraDestino ==""){
						pairs.add(new BasicNameValuePair("letra",""));
					}else{
						pairs.add(new BasicNameValuePair("letra", letraDestino));	
					}
					
					
					pairs.add(new BasicNameValuePair("nombreInterseccion",reqInterseccion));
				} else {
					pairs = new ArrayList<NameValuePair>(9);
					pairs.add(new BasicNameValuePair("nombreCalle", reqCalle));
					pairs.add(new BasicNameValuePair("altDesde", ""));
					pairs.add(new BasicNameValuePair("altHasta", ""));
					pairs.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
					pairs.add(new BasicNameValuePair("codigoInterseccion",reqIDInterseccion));
					pairs.add(new BasicNameValuePair("altura", reqAltura));
					pairs.add(new BasicNameValuePair("bis", "true"));
					pairs.add(new BasicNameValuePair("_bis", "on"));
					if(letraDestino ==""){
					pairs.add(new BasicNameValuePair("letra",""));
					}else{
						pairs.add(new BasicNameValuePair("letra", letraDestino));
					}
					pairs.add(new BasicNameValuePair("nombreInterseccion",reqInterseccion));
					
				}

				httppost = new HttpPost(urlDestino);
				// URL-encodes the form as UTF-8 so accented street names reach the server intact.
				httppost.setHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httppost);

				// The body is read whatever the HTTP status is.
				jsonDestino = EntityUtils.toString(response.getEntity());

				try {
					
					// obtengo solo las coordenadas de altura enviada--
					JSONObject object = new JSONObject(jsonDestino);
					// The results are discarded; these calls only require the three keys to exist,
					// because a missing key throws JSONException and skips the coordinate parse.
					object.getString("nombreCalle");
					object.getString("nombreInterseccion");
					object.getString("altura");
					// geoJson arrives as a string that holds JSON, so it is parsed a second time.
					coordenadasDestino = object.getString("geoJson");
					JSONObject jsonObject = new JSONObject(coordenadasDestino);
					String geoJson = jsonObject.getString("coordinates");
					JSONArray arrayPoints = new JSONArray(geoJson);
					// Strips all brackets and splits on commas, so only the first pair is used:
					// [[100.5,200.25]] gives x=100.5 and y=200.25.
					String s = arrayPoints.toString().replaceAll("\\[|\\]","");
					String[] decodedString = s.split(",");
					Point2D.Double dc = new Point2D.Double(Double.parseDouble(decodedString[0]),Double.parseDouble(decodedString[1]));// (lng,lat)
					// Back to x = longitude and y = latitude.
					dc = projCoordenadas.inverseTransform(dc,new Point2D.Double());
					double lat = dc.y;
					double lng = dc.x;

					// Written from the background thread into the static fields.
					latitud = lat;
					longitud = lng;
					strLat = String.valueOf(lat);
					strLng = String.valueOf(lng);
			  
				} catch (JSONException e) {
					
				}

			} catch (IOException e) {
		
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			// jsonDestino is cleared at the start of each request, so it stays null when this
			// request failed with an IOException.
			if (jsonDestino == null || jsonDestino.length() == 0) {
				
				Bundle args = new Bundle();
				args.putString("titulo", "Como llego");
				args.putString("mensaje", "No se pudo obtener la ubicacion, verifique los datos ingresados");
				DialogFragment cuadroDialogo = new DialogMessage();
				cuadroDialogo.setArguments(args);
				cuadroDialogo.show(getActivity().getSupportFragmentManager(), "TAG");
			} else {
				try {
					JSONObject object = new JSONObject(jsonDestino);
					// The literal "null" means the server could not place the address. A positive
					// street ID leads to a height-range check, and anything else leads to the
					// error message.
					if (object.getString("nombreCalle").equals("null")) {
						
						if(Integer.parseInt(reqIDCalle)>0){
							obtenerRangosAltura obtenerRangosAltura= new obtenerRangosAltura();
							obtenerRangosAltura.execute("");
						}else{
							Bundle args = new Bundle();
							args.putString("titulo", "Como llego");
							args.putString("mensaje", "No se pudo obtener la ubicacion, verifique los datos ingresados");
							DialogFragment cuadroDialogo = new DialogMessage();
							cuadroDialogo.setArguments(args);
							cuadroDialogo.show(getActivity().getSupportFragmentManager(), "TAG");
						}
						
					} else {
						String direccionOrigen;
						if (acInterseccionDestino.getText().length() != 0) {
							direccionOrigen = reqCalle + " Y " + reqInterseccion;
						} else {
							direccionOrigen = reqCalle + " " + reqAltura;
						}

						// Removes the picker output fragment, if present, then replaces the form
						// with TrayectoLineas on the back stack.
						if (getActivity().getSupportFragmentManager().findFragmentById(
								R.id.txtPickerOutput) != null) {
							FragmentTransaction ftOrigen = getActivity()
									.getSupportFragmentManager().beginTransaction();
							ftOrigen.remove(getActivity().getSupportFragmentManager().findFragmentById(
									R.id.txtPickerOutput));
							ftOrigen.commit();
						}

						FragmentTransaction fragmentTransaction =getFragmentManager().beginTransaction();
						Fragment origenLineas = new TrayectoLineas();
						fragmentTransaction.replace(R.id.content_frame, origenLineas);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();

					}
				} catch (JSONException e) {
				}

			}

		}

	}

	/**
	 * Downloads the height ranges for reqIDCalle. From them it either finds a letter for the typed
	 * height and retries obtenerDestino, or lists the valid ranges. It opens no progress dialog of
	 * its own.
	 */
	private class obtenerRangosAltura extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			HttpURLConnection conn = null;
			StringBuilder jsonResults = new StringBuilder();

			try {
				StringBuilder stringBuilder = new StringBuilder(urlRangosAltura + reqIDCalle);
				URL url = new URL(stringBuilder.toString());
				conn = (HttpURLConnection) url.openConnection();

				InputStreamReader in = new InputStreamReader(conn.getInputStream());

				int read;
				char[] buff = new char[1024];
				while ((read = in.read(buff)) != -1) {
					jsonResults.append(buff, 0, read);
				}
			} catch (MalformedURLException e) {

			} catch (IOException e) {

			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return jsonResults.toString();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			if (!result.equals("[]")) {

				try {
					JSONArray calles = new JSONArray(result);
					JSONObject objeto;
					for (int i = 0; i < calles.length(); i++) {

						objeto = calles.getJSONObject(i);

						// Each range gives a label. Example: 100, 199 and bis true gives "Desde:
						// 100 - Hasta: 199 (bis)".
						int desdeID = objeto.getInt("alturaDesde");
						int hastaId = objeto.getInt("alturaHasta");
						boolean bis = objeto.getBoolean("bis");
						String letra = objeto.getString("letra");

						String alturaDesde = String.valueOf(desdeID);
						String alutraHasta = String.valueOf(hastaId);
						
					
						if(bis==true){
							arrayRangosAltura.add("Desde: " + alturaDesde + " - Hasta: "+ alutraHasta +" (bis)");
						}else{
							arrayRangosAltura.add("Desde: " + alturaDesde + " - Hasta: "+ alutraHasta);
						}
						
						// Example: reqAltura "150" and a range 100–199 with letra "A" sets
						// letraDestino to "A".
						if(letra.equals("") == false && reqAltura.length() > 0){
							// Lettered ranges are matched only when a height was typed. If
							// several lettered ranges contain the height, the last one wins.
							if(Integer.parseInt(reqAltura)>=desdeID && Integer.parseInt(reqAltura)<=hastaId){
								letraDestino=letra;
							}
						}

					}
					// A letter found leads to another post with it, unless three attempts have
					// already been made.
					if(letraDestino.equals("") ==false){
						if (contIntentos < 3) {
							obtenerDestino obtenerDestino = new obtenerDestino();
							obtenerDestino.execute();
						}else{
							Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
						}
						
					}
					// No letter: the ranges are shown for reference only. Both listeners are
					// empty, so any tap just closes the dialog.
					if(calles.length()>0 && letraDestino.equals("")){
						// quita los rangos repetidos
						Object[] items = arrayRangosAltura.toArray();
						// Iterates a snapshot and removes the last copy of any repeated label.
						// Example: [A,B,A,A] becomes [A,B,A] and then [A,B]. An item with n copies
						// has n snapshot entries to remove its n−1 extra copies.
						for (Object itemName : items) {

						  if (arrayRangosAltura.indexOf(itemName) != arrayRangosAltura.lastIndexOf(itemName)) {
							  arrayRangosAltura.remove(arrayRangosAltura.lastIndexOf(itemName));
						  }
						}
						
						CharSequence[] options = arrayRangosAltura.toArray(new CharSequence[arrayRangosAltura.size()]);
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
						builder.setTitle("Rangos de altura válidos ("+reqCalle+")");
						builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {  
				                }

				            });
						builder.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								
								
							}
						});
						
						builder.create().show();
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// "[]" means no ranges are known for this street ID.
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
			}

		}

	}


	/**
	 * In one background run, fetches the street candidates and, when bitInterseccion is 1, the
	 * intersection candidates. It returns the street JSON and stores the intersection JSON in
	 * jsonInterseccion.
	 */
	private class obtenerCalles extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("¿Cómo llego?");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			errorConexion=0;
			HttpURLConnection conn = null;
			StringBuilder jsonResults = new StringBuilder();
			try {
				
				StringBuilder stringBuilder = new StringBuilder(urlCalles);
				URL url = new URL(stringBuilder.toString());
				conn = (HttpURLConnection) url.openConnection();
				InputStreamReader in;
				try {
					in = new InputStreamReader(conn.getInputStream());

					int read;
					char[] buff = new char[1024];
					while ((read = in.read(buff)) != -1) {
						jsonResults.append(buff, 0, read);
						
					}
				} catch (IOException e) {
					// The inner and outer catches both mark failure, and the street result stays
					// whatever was read.
					errorConexion=1;
				}

				
			} catch (IOException e) {
				errorConexion=1;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			
			
			// obtengo las intersecciones ingresadas --
			if (bitInterseccion == 1) {
				// Reset here, so from this point errorConexion reflects only the intersection
				// request.
				errorConexion = 0;
				conn = null;
				jsonInterseccion="";
				StringBuilder jsonResultsInterseccion = new StringBuilder();
				try {
					StringBuilder stringBuilder = new StringBuilder(urlInterseccion);
					URL url = new URL(stringBuilder.toString());
					conn = (HttpURLConnection) url.openConnection();

					InputStreamReader in;
					try {
						in = new InputStreamReader(conn.getInputStream());

						int read;
						char[] buff = new char[1024];
						while ((read = in.read(buff)) != -1) {
							jsonResultsInterseccion.append(buff, 0, read);
						}
						jsonInterseccion = jsonResultsInterseccion.toString();
						
					} catch (IOException e) {
						errorConexion = 1;
					}

				} catch (IOException e) {
					errorConexion = 1;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

			}
			return jsonResults.toString();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			// Reset because the street match below decides whether the choice dialog appears.
			callesConocidas=false;
			if (errorConexion == 0) {
				if (!result.equals("[]")) {
					try {
						arrayCalles.clear();
						JSONArray calles = new JSONArray(result);
						JSONObject objeto = null;

						for (int i = 0; i < calles.length(); i++) {
							objeto = calles.getJSONObject(i);

							String id = objeto.getString(TAG_ID); // id
							String nombre = objeto.getString(TAG_NAME).trim();
							String exCalle= objeto.getString(TAG_EXCALLE).trim();
							String desc=null;
							
							
							// Same local abbreviation match as in obtenerInterseccion, using the
							// typed street text.
							db = new DataBase(getActivity().getApplicationContext());
							JSONArray callesAbrev = db.getCallesAbrev(acCalleDestino.getText().toString()); 
							
							if (callesAbrev.length() > 0) {
								JSONObject object = callesAbrev.getJSONObject(0);
								desc = object.getString("desc");
							}
							
							if (callesAbrev.length() > 0 && desc.equals(nombre)) {
								callesConocidas=true;
								reqIDCalle = id;
								reqCalle = nombre;
								reqAltura = acAlturaDestino.getText().toString();
								
								// Validation rules out both fields being filled, so this picks the
								// height path (straight to obtenerDestino) or the intersection
								// path (obtenerInterseccion).
								if (acInterseccionDestino.getText().length() == 0|| acAlturaDestino.getText().length() != 0) {
									obtenerDestino obtenerDestino = new obtenerDestino();
									obtenerDestino.execute("");
								} else {
									obtenerInterseccion();
									callesConocidas = true;
								}
								break;
							
							} else {
								arrayIDCalles.add(id);
								if (exCalle.equals("")) {
									arrayCalles.add(nombre);
								} else {
									arrayCalles.add(nombre + " (ex " + exCalle + ")");
								}
							}
						}
						
						if(!callesConocidas){
							// The dialog appears only when there are several rows and several
							// unmatched candidates; otherwise the first candidate is used.
							if(calles.length() > 1&& arrayCalles.size()>1 ){
								CharSequence[] options = arrayCalles.toArray(new CharSequence[arrayCalles.size()]);
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
								builder.setTitle("Seleccionar calle");

								builder.setItems(options, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										// reqCalle gets the displayed label, including any "(ex
										// ...)" suffix.
										reqCalle = arrayCalles.get(item);
										reqIDCalle = arrayIDCalles.get(item);
										reqAltura = acAlturaDestino.getText().toString();

										if (acInterseccionDestino.getText().length() == 0|| acAlturaDestino.getText().length() != 0) {
											obtenerDestino obtenerDestino = new obtenerDestino();
											obtenerDestino.execute("");
										} else {
											obtenerInterseccion();
										}
									}

								});
								builder.create().show();
								
							}else{
								
								// Both branches set the same first candidate and differ only in
								// the next step.
								if (acInterseccionDestino.getText().length() == 0|| acAlturaDestino.getText().length() != 0) {
									
									reqCalle = arrayCalles.get(0);
									reqIDCalle = arrayIDCalles.get(0);
									reqAltura = acAlturaDestino.getText().toString();
									obtenerDestino obtenerDestino = new obtenerDestino();
									obtenerDestino.execute("");
								} else {
									reqCalle = arrayCalles.get(0);
									reqIDCalle = arrayIDCalles.get(0);
									reqAltura = acAlturaDestino.getText().toString();
									obtenerInterseccion();
								}
							
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
				}

			} else {
				// Also shown when only the intersection request failed.
				Toast.makeText(getActivity().getApplicationContext(),"No se pudo conectar con el servidor, verifique su conexión a internet", 1).show();
			}
		}

	}
	
	/**
	 * Shows a DialogMessage fragment, passing the title and message as the "titulo" and "mensaje"
	 * arguments; it needs the fragment to be attached to an activity.
	 */
	private void Dialog(String titulo, String mensaje) {
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		DialogFragment cuadroDialogo = new DialogMessage();
		cuadroDialogo.setArguments(args);
		cuadroDialogo.show(getActivity().getSupportFragmentManager(), "TAG");
	}

}
