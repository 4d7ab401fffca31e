/*
 * Shows parking-meter locations as markers on a map, with a button that opens a separate parking
 * app. onCreateView builds the screen in a set order: it inflates the layout into the shared
 * static view, starts a background task that records a statistic, runs the MapView lifecycle, and
 * asks for the map asynchronously. It then starts obtenerPuntos, which downloads a JSON list of
 * points and adds one marker per point once both the download and the map are ready. The fragment
 * and that task share the map, dialog and errorConexion fields. onPause cancels unfinished work,
 * and onResume starts a fresh download if the earlier one was cancelled.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParquimetrosMap extends Fragment implements OnMapReadyCallback {

	public static final String URL_PARQUIMETROS = "http://203.0.113.10/movirosario/parquimetros.json";

	private List<Marker> markerPuntosArray = new ArrayList<Marker>();
	protected GoogleMap map;
    MapView mMapView;
    private AlertDialog dialog;
    int errorConexion;
    
    private guardarEstadistica guardarEstadisticaAsync = null;
    private obtenerPuntos obtenerPuntosAsync = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
        // The static view can still be attached to the container of an earlier instance. If
        // inflation below throws, that old view is kept and returned, so it must first be
        // detached, because a View can have only one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.parquimetros_map, container, false);
        } catch (InflateException e) {

        }
        
        try {
        	guardarEstadisticaAsync = new guardarEstadistica();
        	guardarEstadisticaAsync.execute();
        }catch (Exception e) {
        	
        }
		
        mMapView = (MapView) view.findViewById(R.id.txtPickerOutput);
        // MapView needs the host's lifecycle calls forwarded to it. onCreate must come before
        // onResume, and calling onResume here lets the map draw without waiting for the fragment's
        // own onResume.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map arrives later in onMapReady, so map stays null until then.
        mMapView.getMapAsync(this);
        
		Button btnIrParquimetros = (Button)view.findViewById(R.id.btn_mapparq);
		btnIrParquimetros.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				// If starting the launch intent throws, for example because no launch intent
				// exists for that package, the catch sends the user to the store listing instead.
				Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.parkit.selfcare");
				startActivity(launchIntent);
				}catch (Exception e) {
					buscarEnPlayStore("com.parkit.selfcare");
				}
				
			}
		});
        
        try {
        	// Markers are added in onPostExecute through map. If onMapReady has not run when the
        	// download finishes, onPostExecute waits for the map.
        	obtenerPuntosAsync = new obtenerPuntos();
        	obtenerPuntosAsync.execute();
        }catch (Exception e) {
        	
        }
		
		return view;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // An AsyncTask can run only once, so a download cancelled in onPause needs a new task
        // instance to retry.
        if (obtenerPuntosAsync != null && obtenerPuntosAsync.isCancelled()) {
        	obtenerPuntosAsync = new obtenerPuntos();
        	obtenerPuntosAsync.execute();
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		
		if(guardarEstadisticaAsync!=null){
			guardarEstadisticaAsync.cancel(true);
		}
		// After cancel, onPostExecute never runs, so the progress dialog would stay on screen
		// unless it is dismissed here. dialog is never null at this point because execute() runs
		// onPreExecute synchronously on the UI thread.
		if(obtenerPuntosAsync!=null && obtenerPuntosAsync.getStatus() != AsyncTask.Status.FINISHED){
			obtenerPuntosAsync.cancel(true);
			dialog.dismiss();
		}
	}

	private void setUpMapIfNeeded() {
		if (map == null) {
			map.getUiSettings().setRotateGesturesEnabled(false);
			if (map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					-32.954948, -60.660215), 8));
			}
		}
	}

	/**
	 * Centres the camera on a fixed point at zoom 14, then wires the marker click handler.
	 * onPostExecute relies on map being set here.
	 */
	public void onMapReady(GoogleMap map) {
        this.map = map;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
            -32.944702, -60.642339), 14));
        this.map.setMyLocationEnabled(true);
        this.map.setOnMarkerClickListener(onMarkerClickedListener);
        this.map.getUiSettings().setRotateGesturesEnabled(false);
    }

	/**
	 * Downloads the point list on a background thread and adds the markers on the UI thread, with
	 * a progress dialog shown for the whole run.
	 */
	private class obtenerPuntos extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setTitle("Estacionamiento medido");
            dialog.setIcon(R.drawable.icono1);
            dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			// Reset on every run and set to 1 only on an IOException. onPostExecute reads it to
			// choose between adding markers and showing the error dialog.
			errorConexion = 0;
			StringBuilder total = new StringBuilder();
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(URL_PARQUIMETROS);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStreamReader lector = new InputStreamReader(
						urlConnection.getInputStream());
				int caracter;
				char[] buffer = new char[1024];
				// Reads up to 1024 chars per pass and appends only the count actually read. read
				// returns -1 at end of stream.
				while ((caracter = lector.read(buffer)) != -1)
					total.append(buffer, 0, caracter);
			} catch (IOException e) {
				errorConexion = 1;
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			// On failure this may be empty or partial text, so callers must check errorConexion
			// rather than the string.
			return total.toString();
		}

		protected void onPostExecute(String result) {
			// If the download wins the race with the map, this registers a one-shot callback that
			// stores the map and calls onPostExecute again with the same text. The second call
			// sees a non-null map and falls through. The copy is final so the anonymous class can
			// capture it.
			if (map == null) {
				final String resultado = result;
				mMapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						map = googleMap;
						onPostExecute(resultado);
					}
				});
				return;
			}
			if (errorConexion == 0) {
				try {

					Marker puntos;
					BitmapDescriptor icon;
					icon = BitmapDescriptorFactory.fromResource(R.drawable.estacionamiento);
					// Expects a top-level array of objects with descripcion, lat and lng. For
					// example, [{"descripcion":"A","lat":-32.9,"lng":-60.6}] gives one marker with
					// snippet A at that point. A bad element throws out of the loop, keeping the
					// markers added before it.
					JSONArray jsonData = new JSONArray(result);

					for (int i = 0; i < jsonData.length(); i++) {
						JSONObject element = jsonData.getJSONObject(i);
						// The empty title means the click dialog shows only the upper-cased
						// snippet.
						puntos = map.addMarker(new MarkerOptions()
								.title("")
								.snippet(
									element.getString("descripcion"))
								.icon(icon)
								.position(
									new LatLng(element.getDouble("lat"), element
											.getDouble("lng"))));
						markerPuntosArray.add(puntos);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is dismissed on both branches, including after a JSON parse error.
				dialog.dismiss();
			} else {
				dialog.dismiss();
				Dialog("Estacionamiento medido",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
		}

	}

	/**
	 * Replaces the info window with a DialogMessage that shows the upper-cased title and snippet.
	 * Returning true consumes the click, so the map's default marker behaviour does not run.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {

		public boolean onMarkerClick(Marker marker) {
			marker.hideInfoWindow();
			Dialog("Estacionamiento medido", marker.getTitle()
					.toUpperCase() + marker.getSnippet().toUpperCase());
			return true;
		}
	};

	/**
	 * Passes the title and message to DialogMessage through its arguments under the keys titulo
	 * and mensaje, and shows it with the activity's support fragment manager.
	 */
	private void Dialog(String titulo, String mensaje) {

		Bundle bundle = new Bundle();
		bundle.putString("titulo", titulo);
		bundle.putString("mensaje", mensaje);
		android.support.v4.app.DialogFragment fragment = new DialogMessage();
		fragment.setArguments(bundle);
		fragment.show(getActivity().getSupportFragmentManager(), "TAG");
	}
	
	/**
	 * Static, so it outlives each fragment instance; onCreateView reuses and detaches it.
	 */
	private static View view;
	
	/**
	 * Tries the market: scheme first; if starting it throws, it retries with the web listing for
	 * the same package id.
	 */
	public void buscarEnPlayStore(String appname){
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id="+appname));
	    try {
	        startActivity(intent);
	    } catch (Exception e) {
	        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+appname));
	        startActivity(intent);
	    }
	}
	
	/**
	 * Records a statistic with the fixed code "9" off the UI thread. No result is used.
	 */
	private class guardarEstadistica extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {

			GuardaEstadistica.insertarEstadistica("9");

			return null;
		}

		@Override
		protected void onCancelled() {

			guardarEstadisticaAsync.cancel(true);
		}

		protected void onPostExecute(String result) {

		}
	}
}
