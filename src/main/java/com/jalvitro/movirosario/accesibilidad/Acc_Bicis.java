/*
 * Fetches the public-bike station list over HTTPS on a background task and shows one text row per
 * station. onCreate applies the Holo theme chosen by the "useThemeLight" preference, binds the
 * list and starts the task. onPause cancels an unfinished task, and onResume starts a new one only
 * if the last one was cancelled. The worker thread only downloads the body and records failure in
 * errorConexion. onPostExecute, on the UI thread, parses the JSON into MarkerOptions whose snippet
 * packs the counts and status, then splits each snippet back apart into a row of oslist for
 * SpecialAdapter.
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
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.DataBase;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Acc_Bicis extends Activity{
	int contador;
	TextView lineas;
	AlertDialog dialog;
	View view;
	SharedPreferences prefs;
	ListView list;
	private DataBase db;
	JSONArray lineasArray = null;
	LocationManager lm;
	private obtenerEstaciones obtenerEstacionesAsync = null;
	/**
	 * Filled by onPostExecute and read back in the same call; each snippet has the form
	 * "bicipublica-anchor-bikes-status-tandem", which is the layout the row builder splits on "-".
	 */
	private List<MarkerOptions> markersEstacionArray = new ArrayList<MarkerOptions>();
	private List<Marker> markerBiciPublicaArray = new ArrayList<Marker>();
	/**
	 * doInBackground writes errorConexion on the worker thread and onPostExecute reads it: 0 means
	 * the download finished, 1 means an IOException occurred.
	 */
	int checkBicicleteros, errorConexion, errorConexion1;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	String estaciones;
	boolean[] checked = new boolean[2];
	MarkerOptions markerEstacion;
	MapView mMapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useLightTheme = sharedPrefs.getBoolean("useThemeLight", false);
		// The theme must be set before setContentView so the inflated views use it.
		if (useLightTheme) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.acc_cuandollegalinea);
		oslist = new ArrayList<HashMap<String, String>>();
		db = new DataBase(getApplicationContext());
		list = (ListView) findViewById(R.id.list);
		// An AsyncTask instance can be executed only once, which is why onResume builds a fresh
		// one instead of re-running this one.
		try {
			obtenerEstacionesAsync = new obtenerEstaciones();
			obtenerEstacionesAsync.execute();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a task cancelled by onPause is replaced; a task that finished normally is left
		// alone, so coming back to the screen does not reload or duplicate rows.
		if (obtenerEstacionesAsync != null && obtenerEstacionesAsync.isCancelled()) {
			obtenerEstacionesAsync = new obtenerEstaciones();
			obtenerEstacionesAsync.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// cancel(true) interrupts the worker, and the framework then calls onCancelled instead of
		// onPostExecute, so the dialog closes and no rows are added.
		if (obtenerEstacionesAsync != null && obtenerEstacionesAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerEstacionesAsync.cancel(true);
		}
	}

	private class obtenerEstaciones extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(Acc_Bicis.this);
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
			HttpURLConnection urlConnection = null;
			// Reset on each run so a failure from an earlier run does not block parsing of this
			// one.
			errorConexion = 0;
			StringBuilder result = new StringBuilder();
			try {
				URL url = new URL("https://web.mibicitubici.gob.ar/v1/stations");
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
				char[] buffer = new char[1024];
				int length;
				// read returns -1 at end of stream; each chunk of up to 1024 chars is appended
				// using its real length, not the buffer size.
				while ((length = in.read(buffer)) != -1) {
					result.append(buffer, 0, length);
				}
			} catch (IOException e) {
				// result may hold a partial or empty body here; onPostExecute skips parsing
				// because the flag is 1 and sets an adapter over whatever oslist already holds.
				errorConexion = 1;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return result.toString();
		}

		protected void onPostExecute(String result) {
			String key;
			String miLinea;
			String latitud, longitud;
			int bikes, anchor, tandem;
			dialog.dismiss();
			if (errorConexion == 0) {
				// Any parse failure, such as a missing key or a non-numeric coordinate, ends the
				// loop silently and keeps the markers built for earlier stations.
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject mainObject = jsonObject.getJSONObject("data");
					JSONArray jsonArray = mainObject.getJSONArray("stations");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						miLinea = jsonObject2.getString("name");
						jsonObject2.getString("address");
						key = jsonObject2.getString("status");
						JSONObject jsonObject3 = jsonObject2.getJSONObject("location");
						latitud = jsonObject3.getString("latitude");
						longitud = jsonObject3.getString("longitude");
						tandem = jsonObject2.getInt("tandem");
						anchor = jsonObject2.getInt("anchor");
						bikes = jsonObject2.getInt("bikes");
						// An active station with anchor 0 and bikes 0 passes both of the first two
						// checks and gets two markers, and so two rows; the third check needs both
						// counts above zero.
						if (key.equals("active")) {
							if (anchor == 0) {
								markerEstacion = new MarkerOptions().title(miLinea).snippet("bicipublica-" + anchor + "-" + bikes + "-No hay anclajes disponibles-" + tandem)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.bicipublica2)).position(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
								markersEstacionArray.add(markerEstacion);
							}
							if (bikes == 0) {
								markerEstacion = new MarkerOptions().title(miLinea).snippet("bicipublica-" + anchor + "-" + bikes + "-No hay bicicletas disponibles-" + tandem)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.bicipublica2)).position(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
								markersEstacionArray.add(markerEstacion);
							}
							if ((bikes > 0) & (anchor > 0)) {
								markerEstacion = new MarkerOptions().title(miLinea).snippet("bicipublica-" + anchor + "-" + bikes + "-En Servicio-" + tandem)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.bicipublica)).position(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
								markersEstacionArray.add(markerEstacion);
							}
						} else if (key.equals("inactive")) {
							markerEstacion = new MarkerOptions().title(miLinea).snippet("bicipublica-" + anchor + "-" + bikes + "-Sin servicio-" + tandem)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.bicipublica1)).position(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
							markersEstacionArray.add(markerEstacion);
						}
					}
				} catch (Exception e) {
				}
			}
			// Example: "bicipublica-3-0-No hay bicicletas disponibles-1" is uppercased and split
			// into BICIPUBLICA, 3, 0, NO HAY BICICLETAS DISPONIBLES, 1; index 3 is turned back
			// into "No hay bicicletas disponibles", index 2 gives the bikes, index 1 the anchors
			// and index 4 the tandem count.
			for(MarkerOptions z : markersEstacionArray) {
				String[] separador = z.getSnippet().toUpperCase().split("-");
				String letra = separador[3].substring(0, 1).toUpperCase();
				String demasLetras = separador[3].substring(1).toLowerCase();
				String linea = letra + demasLetras;
				linea = linea.replace("</br>", ", ");
				String snippet = z.getTitle().toUpperCase()+"\n\nBicicletas disponibles: "+separador[2]+"\nAnclajes disponibles: "+separador[1]+"\nTandem disponibles: "+separador[4]+"\n\nEstado: "+linea;
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.put("res", snippet);
				map1.put("res1", "");
				oslist.add(map1);
			}
			// Each row shows the built text in R.id.linea and an empty string in R.id.idLinea.
			final ListAdapter adapter = new SpecialAdapter(Acc_Bicis.this, oslist, R.layout.acc_custom_cuandollega_list1, new String[] { "res", "res1" }, new int[] { R.id.linea, R.id.idLinea });
	    	list.setAdapter(adapter);
		}
	}
}
