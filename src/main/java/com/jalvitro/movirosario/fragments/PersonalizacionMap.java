/*
 * Shows a map of points fetched as JSON from a fixed HTTP address, one marker per point, and opens
 * a message dialog when a marker is tapped. onCreateView inflates a layout shared by every
 * instance through a static field and asks the child map fragment for its map. onMapReady keeps
 * the map, sets it up and starts the obtenerPuntos task. The task shows a progress dialog, reads
 * the whole response off the main thread, then adds markers or shows an error dialog.
 * onDestroyView cancels the task and closes its dialog.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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

public class PersonalizacionMap extends Fragment implements OnMapReadyCallback {

	/**
	 * Static, so the inflated view outlives this fragment instance and is shared with any later
	 * instance.
	 */
	private static View view;
	public static final String URL_PERSONALIZACION = "http://203.0.113.10/movirosario/personalizacion.json";

	private AlertDialog dialog;
	int errorConexion;
	
	protected GoogleMap map;
	private List<Marker> markerPuntosArray = new ArrayList<Marker>();
	private obtenerPuntos tarea;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	       // A view kept from an earlier instance may still be attached to its old parent, and
	       // Android refuses to add a view that already has a parent, so it is detached first.
	       if (view != null) {
	    	   
	           ViewGroup parent = (ViewGroup) view.getParent();
	           
	           if (parent != null)
	               parent.removeView(view);
	       }
	       
	       // An InflateException is swallowed, and view then keeps the value it had before, which
	       // is null on the first call.
	       try {
	           view = inflater.inflate(R.layout.personalizacion_map, container, false);
	           
	       } catch (InflateException e) {
	       }

	    
		// The map is a child fragment declared in the inflated layout under the id
		// txtPickerOutput; getMapAsync hands the GoogleMap to onMapReady on the main thread.
		SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.txtPickerOutput);

		mapFragment.getMapAsync(this);
		
		// The download starts in onMapReady. onPostExecute adds markers through map, so the map
		// must be ready by the time the data arrives.
		
		return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onDestroyView() {
		// Cancels a download still running and closes its progress dialog so neither outlives the
		// view that owns them.
		if (tarea != null)
			tarea.cancel(true);
		if (dialog != null)
			dialog.dismiss();
		super.onDestroyView();
	}
	
	
	// Antes de cargar el mapa, comprueba que exista
	private void setUpMapIfNeeded() {
		
		if (map == null) {
			
			map.getUiSettings().setRotateGesturesEnabled(false);
			
			if (map != null)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948,-60.660215), 12));
		}
	}
	
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// From here map is non-null, which onPostExecute relies on when it adds markers.
		this.map = googleMap;
		this.map.setOnMarkerClickListener(onMarkerClickedListener);
		
		// Rotation is turned off, and the camera starts on a fixed point at zoom level 12.
		map.getUiSettings().setRotateGesturesEnabled(false);

		if (map != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948,-60.660215), 12));
		
		// An AsyncTask can run only once, so each map-ready callback makes a new task; the empty
		// string argument is not read.
		tarea = new obtenerPuntos();
		tarea.execute("");
	}
	
	
	// Evento para presionar cada marker seleccionable
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {

			// The info window is hidden because the same title and snippet are shown in the
			// message dialog instead, both upper-cased.
			marker.hideInfoWindow();

			Dialog("Puntos de personalización", marker.getTitle().toUpperCase() + "\n" + marker.getSnippet().toUpperCase());

			// Returning true marks the click as handled, so the map does not also run its default
			// marker behaviour.
			return true;
		}
	};


	private class obtenerPuntos extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(getActivity());

			dialog.setMessage("Espere por favor...");
			dialog.setTitle("Puntos de personalización");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// Reset on every run; the background thread writes this field and onPostExecute reads
			// it on the main thread.
			errorConexion = 0;

			HttpURLConnection urlConnection = null;

			StringBuilder result = new StringBuilder();

			try {
				URL url = new URL(URL_PERSONALIZACION);
				urlConnection = (HttpURLConnection) url.openConnection();

				InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

				char[] buf = new char[1024];
				int len;

				// Reads in 1024-character chunks until read returns -1 at end of stream, appending
				// only the len characters each read filled.
				while ((len = in.read(buf)) != -1)
					result.append(buf, 0, len);

			} catch (IOException e) {

                // Any I/O failure, even partway through the body, flags the run; onPostExecute
                // then ignores whatever text was read.
                errorConexion = 1;

			} finally {

				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return result.toString();
		}


		@Override
		protected void onPostExecute(String result) {

			if (errorConexion == 0) {

				try {
					
					// The response must be a JSON array of objects with titulo, descripcion, lat
					// and lng; for example, two objects give two markers.
					JSONArray jsonArray = new JSONArray(result);
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						Marker pr = map.addMarker(new MarkerOptions()
								.title(jsonObject.getString("titulo"))
								.snippet(jsonObject.getString("descripcion"))
								.position(new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"))));

						// If an entry lacks a key, getString or getDouble throws, the loop stops,
						// and markers already added for earlier entries stay on the map.
						markerPuntosArray.add(pr);							
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				dialog.dismiss();
				
			} else {
				
				dialog.dismiss();
				
				Dialog("Puntos de personalización", "No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
		}
	}
	
	
	// Alert de mensajes en pantalla
	private void Dialog(String titulo, String mensaje) {

        // Passes the title and message to DialogMessage in a Bundle and shows it through the
        // activity's fragment manager, so the fragment must still be attached.
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);
        
        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
}
