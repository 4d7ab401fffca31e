/*
 * Downloads traffic incidents with a form POST on a background task and lists the street closures
 * as text rows. The lifecycle hooks start the task in onCreate, cancel it in onPause and restart
 * it in onResume only after a cancellation. doInBackground parses a JSON array whose elements hold
 * a "coordenadas" string of JSON, which in turn holds a "point" string. It sorts each element by
 * "id_subtipo" into closure ("1") or reduced-lane ("2") MarkerOptions. onPostExecute turns each
 * closure marker into one row, or shows a connection Toast when errorConexion is 1.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Acc_Cortes extends Activity {
	int contador;
	ListAdapter adapter;
	/**
	 * Static, so the last raw response body is shared by every instance of this activity.
	 */
	private static String jsonCortes;
	TextView lineas;
	AlertDialog dialog;
	View view;
	SharedPreferences prefs;
	ListView list;
	private DataBase db;
	JSONArray lineasArray = null;
	LocationManager lm;
	private obtenerCortes obtenerCortesAsync = null;
	private List<MarkerOptions> markersCortesArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCortesArray1 = new ArrayList<Marker>();
	/**
	 * Written on the worker thread and read in onPostExecute: 1 after an IOException or
	 * JSONException, otherwise 0.
	 */
	int errorConexion;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	boolean[] checked = new boolean[3];
	MarkerOptions markerCalzadaReducida;
	private List<MarkerOptions> markersCalzadaReducidaArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCalzadaReducidaArray1 = new ArrayList<Marker>();
	MarkerOptions markerCortes;
	public static final String URL_CORTES = "http://www.movilidadrosario.gob.ar/ajax/incidencias.php";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useLightTheme = sharedPrefs.getBoolean("useThemeLight", false);
		if (useLightTheme) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.acc_cuandollegalinea);
		oslist = new ArrayList<HashMap<String, String>>();
		db = new DataBase(getApplicationContext());
		list = (ListView) findViewById(R.id.list);
		try {
			obtenerCortesAsync = new obtenerCortes();
			obtenerCortesAsync.execute();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (obtenerCortesAsync != null && obtenerCortesAsync.isCancelled()) {
			obtenerCortesAsync = new obtenerCortes();
			obtenerCortesAsync.execute();
		}
	}

	/**
	 * Cancelling on pause stops a late result from touching this screen after it is left;
	 * onResume starts the fetch again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (obtenerCortesAsync != null && obtenerCortesAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerCortesAsync.cancel(true);
		}
	}
	
	private class obtenerCortes extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(Acc_Cortes.this);
			dialog.setMessage("Espere por favor..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}

		@Override
		protected String doInBackground(String... arg0) {
			errorConexion = 0;
			// Cleared at the start of each run so a fetch restarted by onResume does not repeat
			// closure markers from a cancelled run.
			markersCortesArray.clear();
			try {
				// The capacity of 1 is only the starting size; the list grows to hold the three
				// form fields.
				List<NameValuePair> parametros = new ArrayList<NameValuePair>(1);
				parametros.add(new BasicNameValuePair("nuevo", "1"));
				parametros.add(new BasicNameValuePair("tipo", "1"));
				parametros.add(new BasicNameValuePair("session_id", "6386725"));
				HttpPost post = new HttpPost(URL_CORTES);
				post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				// The form fields are URL-encoded as UTF-8, which matches the charset declared in
				// the header above.
				post.setEntity(new UrlEncodedFormEntity(parametros, "UTF-8"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpEntity entity = httpClient.execute(post).getEntity();
				jsonCortes = EntityUtils.toString(entity);
				JSONArray json = new JSONArray(jsonCortes);
				// The index starts at 1, so element 0 is never read as an incident; an array of
				// length 0 or 1 yields no markers.
				for (int i = 1; i < json.length(); i++) {
					JSONObject c = json.getJSONObject(i);
					String coordenada = c.getString("coordenadas");
					// "coordenadas" and then "point" arrive as strings containing JSON text, so
					// each one is parsed again before lat and lng can be read.
					JSONObject jobject = new JSONObject(coordenada);
					String punto = jobject.getString("point");
					String descripcion = c.getString("descripcion");
					JSONObject jobj = new JSONObject(punto);
					String nombreLugar = c.getString("titulo");
					String subTipo = c.getString("id_subtipo");
					double lat = Double.parseDouble(jobj.getString("lat"));
					double lon = Double.parseDouble(jobj.getString("lng"));
					// Si es TIPO corte
					if (subTipo.equals("1")) {
						// For example, a titulo of " Calle 1 " is trimmed and gives the snippet
						// "CORTE (Calle 1 )", and the descripcion becomes the title.
						markerCortes = new MarkerOptions().position(new LatLng(lat, lon)).title(descripcion).snippet("CORTE (" + nombreLugar.trim() + " )");
						markersCortesArray.add(markerCortes);
					}
					// Si es TIPO calzada reducida
					if (subTipo.equals("2")) {
						markerCalzadaReducida = new MarkerOptions().position(new LatLng(lat, lon)).title(descripcion).snippet("CALZADA REDUCIDA (" + nombreLugar.trim() + " )");
						markersCalzadaReducidaArray.add(markerCalzadaReducida);
					}
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				errorConexion = 1;
			} catch (JSONException e) {
				errorConexion = 1;
			}
			// The return value is not used; the results travel to onPostExecute through the marker
			// lists and errorConexion.
			return "";
		}

		protected void onPostExecute(String result) {
			if (errorConexion == 0) {
				// Rows come only from markersCortesArray. Each row is the uppercased snippet, a
				// newline, then the uppercased title, e.g. "CORTE (CALLE 1 )" followed by the
				// description.
				for(MarkerOptions m : markersCortesArray) {
					String linea = m.getSnippet().toUpperCase().trim()+"\n"+m.getTitle().toUpperCase().trim();
					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put("accion", linea);
					oslist.add(map1);
				}
				adapter = new SimpleAdapter(Acc_Cortes.this, oslist, R.layout.acc_custom_lineas_list, new String[]{"accion"}, new int[]{R.id.lblTxt});
				list.setAdapter(adapter);
				// The dialog is dismissed on both branches here, while a cancelled run closes it
				// in onCancelled instead.
				dialog.dismiss();
			}else {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "No se pudo contactar con el servidor. Verifique su conexión a internet", Toast.LENGTH_LONG).show();
			}
		}
	}
}
