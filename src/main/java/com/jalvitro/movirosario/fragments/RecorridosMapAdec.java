/*
 * Shows one bus line's route on a Google Map inside a support fragment. onCreateView reads the
 * line id and description, asks for the map asynchronously and starts obtenerRecorrido. That task
 * downloads the route JSON and builds outbound ("Ida") and return ("Vuelta") polylines plus
 * direction-arrow markers off the UI thread. They are drawn when both the download and onMapReady
 * have happened; recorridoPendiente bridges whichever comes second. Stops are then parsed into
 * MarkerOptions and drawn by the camera listener above zoom 15. Tapping a stop fetches upcoming
 * arrivals into a dialog, and the filter button fetches a text description of the route.
 */
package com.jalvitro.movirosario.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.model.ParadasLista;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jhlabs.map.Point2D;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener for the location callbacks requested in localizacion, and
 * OnMapReadyCallback so onMapReady receives the map instance.
 */
public class RecorridosMapAdec extends Fragment implements LocationListener, OnMapReadyCallback {

	/**
	 * JSON list of objects with "linea" and "desc"; obtenerCuandoLlegaParada matches descLinea
	 * against "linea" to get the numeric code for the arrivals service.
	 */
	public static final String URL_ID_LINEAS = "http://203.0.113.10/movirosario/idlineas.json";
	List<ProximoArribo> listaCuandoLlega;
	private List<Marker> markerParadasArray = new ArrayList<Marker>();
	/**
	 * Null until onMapReady runs; dibujarRecorrido, the camera listener and the checkbox listener
	 * all dereference it.
	 */
	protected GoogleMap map;
	/**
	 * Static, so it outlives a fragment instance; onCreateView detaches it from its old parent
	 * before reusing or replacing it.
	 */
	private static View view;
	MarkerOptions markerOrigen, markerDestino, markerParadas;
	public String tipo;
	private boolean errorCarga;
	String nroParada;
	private LinearLayout paradas;
	public static String descLinea = "";
	/**
	 * Raw response body written by obtenerRecorrido and read by procesarPuntosRecorrido and
	 * obtenerParadas; obtenerParadas is started from obtenerRecorrido's onPostExecute, so it reads
	 * the body just downloaded.
	 */
	private static String jsonRecorrido;
	public static String jsonRecorridoDetalle;
	LocationManager lm;
	ArrayList<LatLng> markerPoints;
	TextView cantCuadras, cantTiempo;
	ArrayList<Point2D.Double> puntosParada;
	HttpClient client, client2;
	private ProgressDialog dialog;
	View marker;
	View marker1;
	/**
	 * idLinea fills the route URL and is matched against "Id_ramal" in the route-detail lists;
	 * desc holds the arrivals-service code resolved for descLinea.
	 */
	private static String idLinea, desc;
	private DataBase db;
	private static Map SMS_RESPONSE_BUSLINE_NAME_PATTERNS;
	/**
	 * 0 when the route download succeeded, 1 after an IOException; onPostExecute picks drawing or
	 * an error dialog from it.
	 */
	int errorConexion;
	private String color;
	/**
	 * Arrow markers built in the background by procesarPuntosRecorrido and copied onto the map by
	 * dibujarRecorrido.
	 */
	private List<MarkerOptions> markersArrowArrayIda = new ArrayList<MarkerOptions>(),
			markersArrowArrayVuelta = new ArrayList<MarkerOptions>();
	/**
	 * markersParadaArray receives one entry per stop from obtenerParadas and is the source the
	 * camera listener draws from.
	 */
	private List<MarkerOptions> markersParadaArray = new ArrayList<MarkerOptions>(),
			markersParadaArray1 = new ArrayList<MarkerOptions>();
	private obtenerParadas obtenerParadasAsync = null;
	private obtenerRecorrido obtenerRecorridoAsync = null;
	private obtenerDetalleRecorrido obtenerDetalleRecorridoAsync = null;
	/**
	 * Keyed by stop title (the stop id), so a stop already on the map is not added again as the
	 * camera moves; cleared when zooming out to 15 or below.
	 */
	private HashMap<String, String> visibleMarkers = new HashMap<String, String>();
	Marker markerParada;
	Marker markerParada1;
	CheckBox checkParadas;
	String respCuandoLlega, cadenaArribos = "";
	private guardarEstadistica guardarEstadisticaAsync = null;
	List<LatLng> puntosIda, puntosVuelta;
	MarkerOptions markerArrowIda, markerArrowVuelta, markerCortes;
	ArrayList<Polyline> pl = new ArrayList<Polyline>();
	/**
	 * line is built for "Ida" and line1 for "Vuelta"; each is recreated at the start of its
	 * procesarPuntosRecorrido call.
	 */
	PolylineOptions line = null, line1 = null;
	/**
	 * Set when the route is ready before the map; onMapReady draws it and clears the flag.
	 */
	private boolean recorridoPendiente = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removing the retained static view from its previous parent avoids the "child already has
		// a parent" error when it is returned again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		// Inflating the layout again can throw InflateException because the embedded map fragment
		// already exists; the earlier view is then returned as is.
		try {
			view = inflater.inflate(R.layout.recorridos_map, container, false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
		}
		
		// With no arguments the exception is swallowed and the static idLinea/descLinea keep their
		// previous values.
		try {
			idLinea = getArguments().getString("idLinea");
			descLinea = getArguments().getString("descLinea");
		} catch (Exception e) {	}
		desc = null;

		try {
			guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
		} catch (Exception e) {
		}

		db = new DataBase(getActivity().getApplicationContext());

		// getMapAsync calls onMapReady later on the main thread; any failure finding the map
		// fragment is ignored.
		try{
		    ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.txtPickerOutput)).getMapAsync(this);
		} catch(Exception e){
		}
			    
	    // localizacion registers this fragment with getMapAsync a second time when a location
	    // provider is on, so onMapReady may run twice.
	    localizacion();

		// Checked by default, so stops appear as soon as the camera zooms past 15.
		checkParadas = (CheckBox) view.findViewById(R.id.chkParadas);
		checkParadas.setChecked(true);
		checkParadasListener();
		final Button btnParadas = (Button) view.findViewById(R.id.Button02);
		TextView txtLinea = (TextView) view.findViewById(R.id.txtLinea);
		Button btnFiltrar = (Button) view.findViewById(R.id.btn_mapfilter);
		// The stops row stays hidden until the camera listener sees a zoom above 15.
		paradas = (LinearLayout) view.findViewById(R.id.linParadas);
		paradas.setVisibility(View.GONE);
		txtLinea.setText(descLinea);

		btnParadas.setVisibility(View.INVISIBLE);
		
		btnParadas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ParadasLista lists the stops of RecorridosMap's line when no trip is on.
				RecorridosMap.nroLinea = descLinea;
				TrayectoMap.nroLinea = "";
				Intent i = new Intent(getActivity(), ParadasLista.class);
				startActivity(i);

			}
		});

		btnFiltrar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A fresh task per click, since an AsyncTask instance can be executed only once.
				obtenerDetalleRecorridoAsync = new obtenerDetalleRecorrido();
				obtenerDetalleRecorridoAsync.execute();

			}
		});

		// Enviar petición al servidor para recuperar recorrido
		if (isConnectingToInternet()) {
			// The route is requested only when some network reports CONNECTED; otherwise the user
			// gets an error dialog.
			try {
				obtenerRecorridoAsync = new obtenerRecorrido();
				obtenerRecorridoAsync.execute();
			} catch (Exception e) {
			}
		} else
			Dialog("Recorridos", "No se pudo conectar con el servidor. Verifique su conexión a internet");
		
		return view;
	}

	/**
	 * Cancels the running tasks with interruption allowed; any exception while shutting down the
	 * HTTP clients is ignored.
	 */
	public void onBackPressed() {

		if (obtenerRecorridoAsync != null) {
			obtenerRecorridoAsync.cancel(true);
		}

		if (obtenerParadasAsync != null) {
			obtenerParadasAsync.cancel(true);
		}

		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}

		try {
			client.getConnectionManager().shutdown();
			client2.getConnectionManager().shutdown();
		} catch (Exception e) {
		}
		
	}

	public void onResume() {
		super.onResume();
		// onPause cancels an unfinished route download; this restarts it with a new task, because
		// a cancelled AsyncTask cannot be executed again.
		if (obtenerRecorridoAsync != null && obtenerRecorridoAsync.isCancelled()) {
			obtenerRecorridoAsync = new obtenerRecorrido();
			obtenerRecorridoAsync.execute();
		}
	}

	public void onPause() {
		super.onPause();

		// Stops the updates requested in localizacion while the fragment is paused.
		if (lm != null) {
			lm.removeUpdates(this);
			lm = null;
		}

		if (obtenerParadasAsync != null) {
			obtenerParadasAsync.cancel(true);
		}

		// A cancelled task gets onCancelled instead of onPostExecute, so its progress dialog would
		// stay open unless dismissed here.
		if (obtenerRecorridoAsync != null && obtenerRecorridoAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerRecorridoAsync.cancel(true);
			dialog.dismiss();
		}

		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}

		try {
			client.getConnectionManager().shutdown();
			client2.getConnectionManager().shutdown();
		} catch (Exception e) {
		}
		
	}

	private void setUpMapIfNeeded() {
		if (map == null) {
			
			map.getUiSettings().setRotateGesturesEnabled(false);

			if (map != null)
			{
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215),12));
			}
		}
	}

	/**
	 * Returns early when neither GPS nor network location is enabled. getBestProvider with
	 * enabledOnly true picks an enabled provider, and its last known fix is fed through
	 * onLocationChanged. Updates are then requested every 20000 ms with no minimum distance. Any
	 * exception, such as a SecurityException when location permission is missing, is swallowed.
	 */
	public void localizacion() {
		
		try {
			lm = (LocationManager) getActivity().getSystemService(
					Context.LOCATION_SERVICE);

			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				return;

			((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.txtPickerOutput))
			.getMapAsync(this);

			LocationManager locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			String provider = locationManager.getBestProvider(new Criteria(),
					true);

			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null) {
				onLocationChanged(l);
			}

			locationManager.requestLocationUpdates(provider, 20000, 00, this);

		} catch (Exception e) {
          }
		
	}

	@Override
	public void onLocationChanged(Location loc) {

		final double latitud = loc.getLatitude();
		final double longitud = loc.getLongitude();

		new LatLng(latitud, longitud);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Stores the map, attaches the camera and marker listeners, disables rotation and centres on
	 * fixed coordinates at zoom 12, then draws a pending route. setMyLocationEnabled comes last:
	 * without location permission it throws, and the toast is shown after the route has already
	 * been drawn.
	 */
	@Override
    public void onMapReady(final GoogleMap map) {

		try {
		this.map = map; 
		this.map.setOnCameraChangeListener(getCameraChangeListener());
		this.map.setOnMarkerClickListener(onMarkerClickedListener);
		this.map.getUiSettings().setRotateGesturesEnabled(false);
		
		if (map != null) 
		{
			this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215),12));
		}

		if (recorridoPendiente) {
			recorridoPendiente = false;
			dibujarRecorrido();
		}

	        this.map.setMyLocationEnabled(true);
	        } 
		catch (Exception e) {
			Toast.makeText(getActivity() , 
					   getActivity().getResources().getString(R.string.error_permisos) , Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Expects map to be non-null and line/line1 to be built. Each arrow MarkerOptions is copied
	 * into a new one with the same position and icon. The empty snippet matches none of the click
	 * listener's checks, so tapping an arrow does nothing but consume the tap.
	 */
	private void dibujarRecorrido() {
		map.addPolyline(line);
		map.addPolyline(line1);

		for (final MarkerOptions markerArrow : markersArrowArrayIda) {
			map.addMarker(new MarkerOptions()
							.position(new LatLng(markerArrow.getPosition().latitude,
													markerArrow.getPosition().longitude))
							.icon(markerArrow.getIcon())
							.snippet("")
							.alpha(0.6f)
							.anchor((float) 0.5, (float) 0.5));
		}

		for (final MarkerOptions markerArrow : markersArrowArrayVuelta) {
			map.addMarker(new MarkerOptions()
							.position(new LatLng(markerArrow.getPosition().latitude,
													markerArrow.getPosition().longitude))
							.icon(markerArrow.getIcon())
							.snippet("")
							.alpha(0.6f)
							.anchor((float) 0.5, (float) 0.5));
		}
	}

	/**
	 * sentido1 "Ida" fills line and puntosIda; any other value fills line1 and puntosVuelta.
	 * Coordinates come from jsonRecorrido["geojson"+sentido1]["coordinates"], then arrows are
	 * placed along the points. Runs inside obtenerRecorrido.doInBackground, so bitmap work stays
	 * off the UI thread.
	 */
	private void procesarPuntosRecorrido(String sentido1) {

		try {
			
			if(sentido1.equals("Ida"))
			{
				line = new PolylineOptions();
				this.puntosIda = new ArrayList<LatLng>();
			}
			else
			{
				line1 = new PolylineOptions();
				this.puntosVuelta = new ArrayList<LatLng>();
			}

			// Drops the outermost bracket pair of the array's text and reparses it, e.g.
			// "[[[-60.6,-32.9],[-60.7,-32.95]]]" becomes "[[-60.6,-32.9],[-60.7,-32.95]]", so the
			// loop iterates the inner point list.
			String coordenadasler = new JSONObject(jsonRecorrido.toString()).getJSONObject("geojson" + sentido1).getJSONArray("coordinates").toString();
			coordenadasler = coordenadasler.substring(1,coordenadasler.length()-1);

			JSONArray jsonObject = new JSONArray(coordenadasler);

			// Stops at length-2 so i+1 is valid. Each pass adds the segment i to i+1 to the
			// polyline, but only point i to the point list. With n coordinates the polyline gets
			// 2(n-1) points and the list n-1; the last coordinate is never in the list.
			for (int i = 0; i <= jsonObject.length()-2; i++) 
			{
				// GeoJSON order is longitude,latitude: "[-60.6,-32.9]" becomes ["-60.6","-32.9"],
				// so index 1 is used as latitude and index 0 as longitude.
				String array2[] = jsonObject.getString(i).replaceAll("\\[|\\]","").split(",");
				String array3[] = jsonObject.getString(i+1).replaceAll("\\[|\\]","").split(",");
				
				if(sentido1 == "Ida")
				{
					// Colour strings are #AARRGGBB; alpha 0x70 makes both directions
					// semi-transparent so overlapping stretches stay visible.
					color = "#70ff0000";
					line.add(new LatLng(Double.parseDouble(array2[1]), Double.parseDouble(array2[0])), new LatLng(Double.parseDouble(array3[1]),Double.parseDouble(array3[0]))).width(10).color(Color.parseColor(color));
					this.puntosIda.add(new LatLng(Double.parseDouble(array2[1]), Double.parseDouble(array2[0])));
				}
				else
				{
					color = "#702200ff";
					line1.add(new LatLng(Double.parseDouble(array2[1]), Double.parseDouble(array2[0])), new LatLng(Double.parseDouble(array3[1]),Double.parseDouble(array3[0]))).width(10).color(Color.parseColor(color));
					this.puntosVuelta.add(new LatLng(Double.parseDouble(array2[1]), Double.parseDouble(array2[0])));
				}
				
			}
			
			///////////////////////////////////////SETEA LÍNEAS DE SENTIDOS

			int firstPos = 0;

			// firstPos is the index of the last arrow placed, starting at 0. When the distance
			// from that point to iterator+1 exceeds 800 m, an arrow is placed at iterator and
			// firstPos moves there. For points 300 m apart, the first arrow lands at index 2 (0 to
			// 3 is 900 m) and the next at index 4. The walk ends 6 points before the end, so lists
			// of 6 or fewer points get no arrows.
			if(sentido1 == "Ida")
			{
				int iterator = 0;
				while (iterator < this.puntosIda.size() - 6) {

					if (calculateDistance(puntosIda.get(firstPos).latitude, puntosIda.get(firstPos).longitude, puntosIda.get(iterator + 1).latitude, puntosIda.get(iterator + 1).longitude) > 800)	{
						try {
							MarkerOptions marker = null;
	
							float angle = (float) finalBearing(puntosIda.get(iterator).latitude, puntosIda.get(iterator).longitude, puntosIda.get(iterator + 1).latitude,puntosIda.get(iterator + 1).longitude);
							Bitmap arrowBmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow);
	
							Matrix matrix = new Matrix();
							// The arrow drawable is rotated by the bearing of the segment in
							// degrees; createBitmap with filter true smooths the rotated copy.
							matrix.preRotate(angle);
							Bitmap rotArrow = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), matrix, true);
	
							marker = new MarkerOptions()
							.position(new LatLng(puntosIda.get(iterator).latitude,puntosIda.get(iterator).longitude))
							.icon(BitmapDescriptorFactory.fromBitmap(rotArrow))
							.snippet("")
							.alpha(0.6f);
	
							try {
								this.markerArrowIda = marker.anchor((float) 0.5,(float) 0.5);
								markersArrowArrayIda.add(this.markerArrowIda);
	
								// Both bitmaps are recycled once the MarkerOptions has been built
								// from the rotated one.
								arrowBmp.recycle();
								rotArrow.recycle();
	
							} catch (Exception e) {
							}
						} catch (Exception e) {
						}
	
						firstPos = iterator;
	
	
					}
	
					iterator++;
	
				}
			}
			
			else
			{
				int iterator = 0;
				while (iterator < this.puntosVuelta.size() - 6) {

					// Same spacing rule as for "Ida", applied to the return points with the same
					// 800 m threshold.
					if (calculateDistance(puntosVuelta.get(firstPos).latitude, puntosVuelta.get(firstPos).longitude, puntosVuelta.get(iterator + 1).latitude, puntosVuelta.get(iterator + 1).longitude) > 800)	{
						try {
	
						MarkerOptions marker = null;
	
						float angle = (float) finalBearing(puntosVuelta.get(iterator).latitude, puntosVuelta.get(iterator).longitude, puntosVuelta.get(iterator + 1).latitude,puntosVuelta.get(iterator + 1).longitude);
						Bitmap arrowBmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow);
	
						Matrix matrix = new Matrix();
						matrix.preRotate(angle);
						Bitmap rotArrow = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), matrix, true);
	
						marker = new MarkerOptions()
						.position(new LatLng(puntosVuelta.get(iterator).latitude,puntosVuelta.get(iterator).longitude))
						.icon(BitmapDescriptorFactory.fromBitmap(rotArrow))
						.snippet("")
						.alpha(0.6f);
	
						try {
							markerArrowVuelta = marker.anchor((float) 0.5,(float) 0.5);
							markersArrowArrayVuelta.add(markerArrowVuelta);
	
							arrowBmp.recycle();
							rotArrow.recycle();
						} catch (Exception e) {}
						} catch (Exception e) {
						}

						firstPos = iterator;
							
					}

					iterator++;

				}
			}
			

		} catch (Exception e) {
			// Any parse failure, missing key or null body marks errorCarga, which onPostExecute
			// reports with a toast; errorCarga is never set back to false.
			e.printStackTrace();
			this.errorCarga = true;
		}
	}

	/**
	 * Haversine distance in metres, rounded, on a sphere of radius 6367000 m. The cosine factor
	 * uses the longitudes, not the latitudes.
	 */
	private double calculateDistance(double lat1, double lon1, double lat2, double lon2) { 

		// Mean earth radius used by this haversine; for a pure longitude difference of 0.01
		// degrees it gives round(6367000 × 0.01 × π/180) = 1111 m.
		int r = 6367000;
		double dLat = (lat2 - lat1)*(Math.PI/180);
		double dLon = (lon2 - lon1)*(Math.PI/180);

		double sq_dLat = Math.pow( Math.sin( dLat/2 ), 2 );
		double sq_dLon = Math.pow( Math.sin( dLon/2 ), 2 );
		double qua = Math.cos((Math.PI/180)*lon1) * Math.cos(((Math.PI/180)*lon2)) * sq_dLat;
		// Calculate distance
		return Math.round(2*r*Math.atan2( Math.sqrt(sq_dLon + qua), Math.sqrt(1-(sq_dLon + qua)) ));
	}

	public static double initialBearing(double lat1, double lon1, double lat2, double lon2) {

		double bearing = _bearing(lat1, lon1, lat2, lon2);
		// Maps the (-180, 180] result of _bearing onto [0, 360), e.g. -90 becomes 270.
		return (bearing + 360) % 360;
	}

	public static double finalBearing(double lat1, double lon1, double lat2, double lon2) {

		// Takes the bearing from the end point back to the start and turns it round by 180
		// degrees, e.g. a back bearing of -90 gives 90.
		double bearing = _bearing(lat2, lon2, lat1, lon1);
		return (bearing + 180) % 360;
	}

	private static double _bearing(double lat1, double lon1, double lat2, double lon2) {

		// Forward azimuth formula; atan2(y, x) gives degrees clockwise from north in (-180, 180].
		double lat1Rad = lat1 * (Math.PI / 180);
		double lat2Rad = lat2 * (Math.PI / 180);
		double deltaLonRad = lon2 * (Math.PI / 180) - lon1 * (Math.PI / 180);

		double y = Math.sin(deltaLonRad) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLonRad);
		return Math.atan2(y, x) * 180.0 / Math.PI;
	}

	public static double getAngle(double lat1, double long1, double lat2, double long2)
	{
		Log.i("angle","Inside getAngle");

		lat1 = Math.toRadians(lat1);
		long1 = Math.toRadians(long1);
		lat2 = Math.toRadians(lat2);
		long2 = Math.toRadians(long2);
		double dLon = Math.toRadians((long2 - long1));

		double y = (Math.sin(dLon) * Math.cos(lat2));
		double x = (Math.cos(lat1) * Math.sin(lat2))
				- (Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon));

		double brng = Math.atan2(y, x);

		// Flips the sense of the angle: a negative atan2 result becomes its absolute value and a
		// non-negative one becomes 2π minus it, e.g. π/2 turns into 3π/2 (270 degrees).
		if(brng < 0)
		{
			brng = Math.abs(brng);
		}
		else
		{
			brng = (2*Math.PI) - brng;
		}

		Log.i("angle", String.valueOf(brng) + " in radians");
		brng = Math.toDegrees(brng);

		Log.i("angle", String.valueOf(brng) + " in degrees");

		return brng;
	}

	/**
	 * Hides any info window and returns true, which keeps the map from showing the default info
	 * window or moving the camera. The action is chosen from the snippet text set when each marker
	 * was created.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {

			marker.hideInfoWindow();

			
			if (marker.getSnippet().equals("Parada")) {

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The arrivals lookup runs only if the user preference allows it; it defaults to
				// true when unset.
				boolean prefCuandoLlegaEnRecorridos = sharedPreferences.getBoolean("prefCuandoLlegaEnRecorridos", true);

				if (prefCuandoLlegaEnRecorridos)
				{

					// The stop marker's title is the stop id from the route JSON; the arrivals
					// task reads it in the background.
					nroParada = marker.getTitle();
					new obtenerCuandoLlegaParada().execute();

				}
			}

			if (marker.getSnippet().equals("DesvioRecorrido")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"DESVIO DE RECORRIDO", Toast.LENGTH_LONG).show();
			}

			// contains rather than equals, so snippets that carry extra text still open a dialog
			// with the snippet and title uppercased.
			if (marker.getSnippet().contains("CORTE")) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase().trim() + "\n\n"
						+ marker.getTitle().toUpperCase().trim());
			}

			if (marker.getSnippet().contains("CALZADA")) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase().trim() + "\n\n"
						+ marker.getTitle().toUpperCase().trim());
			}

			if (marker.getSnippet().equals("Origen")) {
				Toast.makeText(getActivity().getApplicationContext(),
						marker.getTitle(), Toast.LENGTH_LONG).show();
			}

			if (marker.getSnippet().equals("Destino")) {
				Toast.makeText(getActivity().getApplicationContext(),
						marker.getTitle(), Toast.LENGTH_LONG).show();
			}

			return true;

		}

	};

	private class obtenerRecorrido extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			
			// dialog is shared with the other tasks; each onPreExecute assigns a new one, and
			// later dismiss calls act on whichever was assigned last.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	  
		
		@Override
		protected String doInBackground(final String... params) {

			// Reset on each run, so a retry after a failure can succeed.
			errorConexion = 0;

			HttpURLConnection connection = null;
			StringBuilder builder = new StringBuilder();

			try {

				// The URL template carries a "{linea}" placeholder, replaced by the selected line
				// id.
				String url = Variables.URL_RECORRIDOS_MAPA_ADEC.replace("{linea}", idLinea);
				
				URL url1 = new URL(url);
				
				connection = (HttpURLConnection) url1.openConnection();
				// Connect timeout 8 s and per-read timeout 6 s; a timeout arrives as an
				// IOException and sets errorConexion.
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(6000);

				InputStreamReader in = new InputStreamReader(connection.getInputStream());

				int read;
				char[] buff = new char[1024];
				while ((read = in.read(buff)) != -1)
					builder.append(buff, 0, read);

			} catch (IOException e) {
				errorConexion = 1;

			} finally {
				if (connection != null)
					connection.disconnect();
			}

			// After a failure the body is empty or partial, and parsing it below sets errorCarga.
			jsonRecorrido = builder.toString();

			// Both directions are built here, so onPostExecute has line and line1 ready for
			// dibujarRecorrido.
			procesarPuntosRecorrido("Ida");
			procesarPuntosRecorrido("Vuelta");

			return jsonRecorrido;
		}

		@Override
		protected void onPostExecute(final String pResult) {

			// map is set in onMapReady; if the map callback has not come yet, drawing is left
			// for onMapReady.
			if (errorConexion == 0) {
				
				if (map != null)
					dibujarRecorrido();
				else
					recorridoPendiente = true;
				
				dialog.dismiss();
				
			} else {
				dialog.dismiss();
				Dialog("Recorridos", "No se pudo contactar con el servidor. Verifique su conexión a internet");
			}

			if (errorCarga) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Se produjo un error para mostrar el recorrido, por favor intente cargándolo nuevamente",
						Toast.LENGTH_LONG).show();
			}

			// Stops are parsed only when the system is not low on memory, since each drawn stop
			// later needs its own bitmap.
			if (!getAvailableMemory().lowMemory) {
				obtenerParadasAsync = new obtenerParadas();
				obtenerParadasAsync.execute();
			}

		}

	}

	private class obtenerParadas extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(final String... params) {

			try {

				puntosParada = new ArrayList<Point2D.Double>();
				puntosParada.clear();

				String lineaPuntos = "";
				JSONArray jRecorridos = null;

				// "paradas" is read as a string and reparsed as an array of objects with "id",
				// "latitud" and "longitud".
				lineaPuntos = new JSONObject(jsonRecorrido).getString("paradas");

				jRecorridos = new JSONArray(lineaPuntos);

				for (int i = 0; i < jRecorridos.length(); i++) {

					JSONObject obj = jRecorridos.getJSONObject(i);
					String numParada = obj.getString("id");
					String latitud = obj.getString("latitud");
					String longitud = obj.getString("longitud");

					// Title holds the stop id and snippet "Parada"; the click listener and the
					// camera listener both rely on these. Entries are appended, so a rerun adds
					// duplicates that visibleMarkers filters out by title when drawing.
					markerParadas = new MarkerOptions().position(
							new LatLng(Double.parseDouble(latitud), Double
									.parseDouble(longitud))).title(numParada)
							.snippet("Parada");

					markersParadaArray.add(markerParadas);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(final String pResult) {

			try {

				for (final MarkerOptions parada : markersParadaArray1) {
					marker1 = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker1, null);
					TextView numTxt1 = ((TextView) marker1.findViewById(R.id.num_txt));
					numTxt1.setText(parada.getTitle());

					markerParada1 = map.addMarker(new MarkerOptions()
							.position(new LatLng(parada.getPosition().latitude, parada.getPosition().longitude))
							.icon(BitmapDescriptorFactory
									.fromBitmap(createDrawableFromView(getActivity(), marker1))).snippet(parada.getSnippet())
							.alpha(0.8f).title(parada.getTitle()));
				}

			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled() {
			obtenerParadasAsync.cancel(true);
		}

	}

	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {

				// Above zoom 15 the stops row is shown, and with the checkbox on, each stop inside
				// the visible bounds and not yet in visibleMarkers gets a marker. Its icon is the
				// custom_marker layout with the stop number, rendered to a bitmap.
				if (position.zoom > 15) {

					paradas.setVisibility(View.VISIBLE);

					if (checkParadas.isChecked()) {

						LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;

						try {

							for (MarkerOptions parada : markersParadaArray) {

								if (!visibleMarkers.containsKey(parada.getTitle())) {
									if (curScreen.contains(new LatLng(parada.getPosition().latitude, parada.getPosition().longitude))) {

										marker = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);
										TextView numTxt = ((TextView) marker.findViewById(R.id.num_txt));
										numTxt.setText(parada.getTitle());

										markerParada = map.addMarker(new MarkerOptions()
												.position(
														new LatLng(parada.getPosition().latitude, parada.getPosition().longitude))
												.icon(BitmapDescriptorFactory
														.fromBitmap(createDrawableFromView(getActivity(), marker))).snippet(parada.getSnippet())
												.alpha(0.8f).title(parada.getTitle()));

										markerParadasArray.add(markerParada);
										visibleMarkers.put(parada.getTitle(), parada.getTitle());

									}
								}
							}
						} catch (Exception e) {

						}

					} else {
						// Unchecked hides existing markers instead of removing them and keeps
						// visibleMarkers, so the checkbox listener can show them again.
						for (Marker mm : markerParadasArray) {
							mm.setVisible(false);
						}
					}

				} else {
					// At zoom 15 or below all stop markers are removed and visibleMarkers is
					// cleared, so zooming back in recreates the ones on screen.
					for (Marker mm : markerParadasArray) {
						mm.remove();
						visibleMarkers.clear();
					}
					paradas.setVisibility(View.GONE);
				}
			}
		};
	}

	// Convierte un View a un Bitmap
	public Bitmap createDrawableFromView(Context context, View view) {
		// Measures and lays out the view against the screen size, then draws it into an RGB_565
		// bitmap of its measured size for use as a marker icon.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		return bitmap;
	}

	// Listener para marcar paradas
	public void checkParadasListener() {
		checkParadas.setOnClickListener(new View.OnClickListener() {
			// Affects only markers already created: they are shown if the box is checked and the
			// zoom is above 15, otherwise hidden.
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();

				if (isChecked && ((map.getCameraPosition().zoom) > 15)) {
					for (Marker mm : markerParadasArray)
						mm.setVisible(true);
				} else {
					for (Marker mm : markerParadasArray)
						mm.setVisible(false);
				}
			}
		});

	}

	/**
	 * Shows DialogMessage with "titulo" and "mensaje" arguments through the activity's support
	 * fragment manager.
	 */
	private void Dialog(String titulo, String mensaje) {
		Bundle myMessage;
		myMessage = new Bundle();
		myMessage.putString("titulo", titulo);
		myMessage.putString("mensaje", mensaje);
		DialogFragment newFragment = new DialogMessage();
		newFragment.setArguments(myMessage);
		newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
	}

	// Verifica si hay conexión a internet
	public boolean isConnectingToInternet() {
		// Returns true as soon as any network reports CONNECTED; false when there is no
		// ConnectivityManager or network list.
		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}
		return false;
	}

	private ActivityManager.MemoryInfo getAvailableMemory() {
		// Only the lowMemory flag is read, by obtenerRecorrido before starting the stop parsing.
		ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo;
	}

	protected int sizeOf(Bitmap data) {
		// Before API 12 the size is worked out as row bytes × height, e.g. a 100×50 ARGB_8888
		// bitmap gives 400 × 50 = 20000 bytes.
		if (Build.VERSION.SDK_INT < 12) {
			return data.getRowBytes() * data.getHeight();
		} else {
			return data.getByteCount();
		}
	}

	/**
	 * Two phases in doInBackground: resolve desc for descLinea from URL_ID_LINEAS, then query
	 * arrivals for nroParada and format them. onPostExecute shows the result or a not-found
	 * message.
	 */
	private class obtenerCuandoLlegaParada extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("¿Cuándo llega?");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(final String... params) {

			
			HttpURLConnection connection = null;
			StringBuilder builder = new StringBuilder();

			try {

				URL url = new URL(URL_ID_LINEAS);
				connection = (HttpURLConnection) url.openConnection();
				InputStreamReader in = new InputStreamReader(connection.getInputStream());

				int read;
				char[] buff = new char[1024];
				while ((read = in.read(buff)) != -1)
					builder.append(buff, 0, read);

			} catch (IOException e) {
			} finally {
				if (connection != null)
					connection.disconnect();
			}

			JSONArray json;
			try {
				json = new JSONArray(builder.toString());
				// No break, so when several entries match, the last one's code wins.
				for (int i = 0; i < json.length(); i++) {
					JSONObject obj = json.getJSONObject(i);
					String linea = obj.getString("linea");

					//Se formatea línea para que coincida con la estrucutura del servicio cuando llega
					String lineaFormateada = descLinea.replace("ROJO", "ROJA").replace("NEGRO", "NEGRA");
					if (linea.toUpperCase().equals(lineaFormateada.toUpperCase())) {
						desc = obj.getString("desc");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// PREDICCION
			try {

				// desc is static and is only set on a match; onCreateView clears it, so a code
				// found for an earlier line is not used for the current one.
				respCuandoLlega = "";
				// With no code found, desc becomes "" and the query is skipped, so respCuandoLlega
				// stays empty and the not-found message is shown.
				if (desc == null)
					desc = "";
				
				if (!desc.equals("")) {
					
					respCuandoLlega = "";
					cadenaArribos = "";

					// parseInt throws if desc is not numeric; the outer catch then leaves
					// respCuandoLlega empty.
					listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(nroParada, Integer.parseInt(desc), false);

					/*
					 * Obtenemos una cadena con todos los arribos
					 */

					for (int i = 0; i < listaCuandoLlega.size(); i++) {

						// Each arrival is appended as "linea bandera: arribo -". Fields that are
						// null concatenate as "null", which is removed after every append.
						if (listaCuandoLlega.get(i).getEsAdaptado().equals("True")) {
							respCuandoLlega += (listaCuandoLlega.get(i).getLinea()) + " " + (listaCuandoLlega.get(i).getAbrevBandera()) + ": (Adaptado) " + (listaCuandoLlega.get(i).getArribo()) + " -";
							respCuandoLlega = respCuandoLlega.replace("null", "");
						} else {
							respCuandoLlega += (listaCuandoLlega.get(i).getLinea()) + " " + (listaCuandoLlega.get(i).getAbrevBandera()) + ": " + (listaCuandoLlega.get(i).getArribo()) + " -";
							respCuandoLlega = respCuandoLlega.replace("null", "");
						}
					}
					// The replacements normalise the joined text. The following cut keeps only the
					// text before the first "<" when a "<br>" is present, otherwise it drops the
					// final "-".
					respCuandoLlega = respCuandoLlega.replace(": (Adaptado)",":(Adaptado)");
					respCuandoLlega = respCuandoLlega.replace("Resultado: ", "");
					respCuandoLlega = respCuandoLlega.replace("\t           \n\n                       ","");

					//Traemos solo los servicios con arribo cercano
					if (respCuandoLlega.contains("<br>"))
						respCuandoLlega = respCuandoLlega.substring(0,respCuandoLlega.indexOf("<") - 1);
					else
						respCuandoLlega = respCuandoLlega.substring(0, respCuandoLlega.length() - 1);

					// One piece per arrival, each "linea: arribo". A piece without ":" makes
					// substring throw; the catch then leaves respCuandoLlega as the joined text.
					String[] splitRespCuandoLlega = respCuandoLlega.split("-");

					for (int i = 0; i < splitRespCuandoLlega.length; i++) {
						String arribo = (splitRespCuandoLlega[i].substring(splitRespCuandoLlega[i].indexOf(":") + 1));
						// The line name is shortened after this, e.g. "101 ROJO" becomes "101R"
						// and " UNICO" is dropped.
						String linea = (splitRespCuandoLlega[i].substring(0,splitRespCuandoLlega[i].indexOf(":")));

						//Formatea línea 
						linea = linea.replace(" ROJO", "R")
								.replace(" ROJA", "R")
								.replace(" UNICO", "")
								.replace(" UNICA", "")
								.replace(" NEGRA", "N")
								.replace(" NEGRO", "N")
								.replace(" VERDE", "V")
								.replace(" AEROPUERTO", "A").trim();

						arribo = arribo.trim();

						//Agrupa los arribos por línea: próximo servicio y siguiente
						if(cadenaArribos.contains("Linea " + linea + ":")){

							// A second arrival for a line replaces its "linea@" placeholder. E.g.
							// "K: 5 min" then "K: 12 min" give "Linea K: 5min.  K@-", then "Linea
							// K: 5min.  siguiente 12min.  -". A third arrival finds no placeholder
							// and changes nothing.
							if (arribo.contains("min")) {

								arribo = arribo.replace(" min", "min.");
								cadenaArribos = cadenaArribos.replace(linea + "@", "siguiente " + arribo + "  ");

							} 
							else if (arribo.contains("egando"))
							{
								// Text containing "egando" is shown as 0 min.
								cadenaArribos = cadenaArribos.replace(linea + "@","siguiente " + 0 + "min  ");
							}
							else {

								// Anything without "min" or "egando" is treated as a departure
								// time and gets "hs" appended.
								arribo = arribo.concat("hs");
								arribo = arribo.replace(" hs", "hs");
								cadenaArribos = cadenaArribos.replace(linea + "@", "siguiente " + arribo + " llega 1min. despues ");
							}
						}
						else{

							// The first arrival of a line opens its group and leaves the "linea@"
							// placeholder for the next one.
							if (arribo.contains("min")) {

								arribo = arribo.replace(" min", "min.");
								cadenaArribos = cadenaArribos + "Linea " + linea + ": " + arribo + "  " + linea + "@-";

							} 
							else if (arribo.contains("egando")){
								cadenaArribos = cadenaArribos + "Linea " + linea + ": " + 0 + "min  " + linea + "@-";

							}
							else {

								arribo = arribo.concat("hs");
								arribo = arribo.replace(" hs", "hs");
								cadenaArribos = cadenaArribos + "Linea " + linea + ": Prox. serv. sale " + arribo + " llega 1min. despues "+ linea + "@-";
							}
						}
					}

					//Le sacamos las marcas terminadas en @ que quedaron sin reemplazar
					cadenaArribos = cadenaArribos.replaceAll("[^@\\s]*@\\s*","");
					// The replaceAll before this removes placeholders left unused, e.g. "Linea K:
					// 5min.  K@-" becomes "Linea K: 5min.  -"; this line drops the final "-".
					cadenaArribos = cadenaArribos.substring(0, cadenaArribos.length() - 1);

					respCuandoLlega = cadenaArribos;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String pResult) {

			dialog.dismiss();

			try {
				respCuandoLlega = respCuandoLlega.replace("\u00ef\u00bb\u00bfResultado: ", "");
				// The fixed prefix before "Resultado: " is stripped; an empty result becomes the
				// not-found message.
				if (respCuandoLlega.equals(""))
					respCuandoLlega = "No se encontraron servicios cerca de la parada";

				Dialog("¿Cuándo llega?", respCuandoLlega);

			} catch (Exception e) {
			}

		}
	}

	
	// Servicio que obtiene el detalle de un recorrido
	private class obtenerDetalleRecorrido extends AsyncTask<String, Void, String> {

		/**
		 * Holds one response per company code; filled in doInBackground and parsed in
		 * onPostExecute.
		 */
		String recorridoTexto;
		final StringBuilder jsonIdEmpresa1 = new StringBuilder();
		final StringBuilder jsonIdEmpresa2 = new StringBuilder();
		final StringBuilder jsonIdEmpresa3 = new StringBuilder();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Obteniendo detalle del recorrido...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(final String... params) {

			try {

				HttpURLConnection connection = null;

				try {

					// One request per company code 1 to 3, each appended to its own builder. All
					// three share one try, so an IOException stops the remaining requests and
					// leaves their builders empty.
					for (int i = 1; i <= 3; i++) {

						URL url = new URL(
								"http://plataformamovilidad.gob.ar/webservice/ramales?codigoEmpresa="
										+ i);
						connection = (HttpURLConnection) url.openConnection();
						InputStreamReader in = new InputStreamReader(connection.getInputStream());

						int read;
						char[] buff = new char[1024];
						while ((read = in.read(buff)) != -1) {
							if (i == 1)
								jsonIdEmpresa1.append(buff, 0, read);
							if (i == 2)
								jsonIdEmpresa2.append(buff, 0, read);
							if (i == 3)
								jsonIdEmpresa3.append(buff, 0, read);
						}
					}

				} catch (IOException e) {
				} finally {
					if (connection != null)
						connection.disconnect();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String pResult) {

			try {

				// An empty builder makes its JSONArray constructor throw; the catch then skips the
				// dialog, but the progress dialog is still dismissed.
				JSONArray json1 = new JSONArray(jsonIdEmpresa1.toString());
				JSONArray json2 = new JSONArray(jsonIdEmpresa2.toString());
				JSONArray json3 = new JSONArray(jsonIdEmpresa3.toString());

				// Each list is searched for "Id_ramal" equal to idLinea; a match in a later list
				// overwrites one from an earlier list.
				for (int i = 0; i < json1.length(); i++) {
					JSONObject obj = json1.getJSONObject(i);
					if (obj.getString("Id_ramal").equals(idLinea)) {
						recorridoTexto = obj.getString("Text_recorrido");
						break;
					}
				}

				for (int i = 0; i < json2.length(); i++) {
					JSONObject obj = json2.getJSONObject(i);
					if (obj.getString("Id_ramal").equals(idLinea)) {
						recorridoTexto = obj.getString("Text_recorrido");
						break;
					}
				}

				for (int i = 0; i < json3.length(); i++) {
					JSONObject obj = json3.getJSONObject(i);
					if (obj.getString("Id_ramal").equals(idLinea)) {
						recorridoTexto = obj.getString("Text_recorrido");
						break;
					}
				}

				// The HTML route text is converted to plain text and shown as the single item of
				// the list in the dialog.
				String[] items = {Html.fromHtml(recorridoTexto).toString()};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater2 = getActivity().getLayoutInflater();
				final View layout2 = inflater2.inflate(R.layout.recorridos_detalle,  null);
				builder.setView(layout2);
				builder.setTitle("Recorrido línea: " + descLinea);
				ListView modeList = (ListView) layout2.findViewById(R.id.listView1);
				modeList.setAdapter(new ArrayAdapter(getActivity(), R.layout.custom_listitem, items));
				builder.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				builder.show();

			} catch (Exception e) {
				e.printStackTrace();
			}

			dialog.dismiss();

		}
	}

	// Guarda la estadística de acceso al menú (AsyncTask)
	private class guardarEstadistica extends AsyncTask<String, Void, String> {

		/**
		 * Records statistic code "5" through GuardaEstadistica in the background; nothing is shown
		 * on the UI.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(final String... params) {
			GuardaEstadistica.insertarEstadistica("5");

			return null;
		}

		@Override
		protected void onPostExecute(final String pResult) {
		}

		@Override
		protected void onCancelled() {
			guardarEstadisticaAsync.cancel(true);
		}

	}

}
