/*
 * Shows one journey option from a route search on a map. It takes the chosen line and the full
 * search JSON from its arguments, draws each leg (walk, bus or bike) as a coloured polyline with
 * start markers, and fills a step list under the map. The work runs as a chain of AsyncTasks
 * started from onCreateView: obtenerRecorrido builds the legs, and unless the system reports low
 * memory its onPostExecute starts obtenerParadas (stop markers) and obtenerDesvios (which fills
 * the static desc that obtenerCuandoLlegaParada needs). Stop markers are added lazily by the
 * camera listener, only above zoom 15 and only while the stops checkbox is ticked. The tasks share
 * fields such as dialog, errorConexion, puntosParada and the marker lists, and many fields are
 * static, so values carry over from one instance of the fragment to the next.
 */
package com.jalvitro.movirosario.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.os.StrictMode;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.DirectionsJSONParser;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ComoLlegoMap extends Fragment implements LocationListener,
		OnMapReadyCallback {
	/**
	 * Static, so the same inflated layout is shared by every instance of this fragment;
	 * onCreateView detaches it from its old parent before inflating again.
	 */
	private static View view;
	private ProgressDialog dialog;
	private DataBase db;
	protected GoogleMap map;

	boolean zoomCercano;

	LocationManager lm;
	/**
	 * Route-search JSON from the "resultado" argument; obtenerRecorrido reads its "rutas" array.
	 * Being static, it keeps the last value when a later instance gets no arguments.
	 */
	public static String jsonResultado;
	/**
	 * GeoJSON point strings read by mapearOrigenDestino; their coordinates are projected x,y
	 * values that projCoordenadas turns into degrees.
	 */
	public static String coordenadasOrigen;
	public static String coordenadasDestino;

	// variables para busqueda de cuandollega y detalle de la parada
	public String tipo;
	/**
	 * Stop number passed to the arrival query and used as the title of every marker drawn by
	 * obtenerParadasRecorrido.
	 */
	String nroParada;
	String respCuandoLlega;
	List<ProximoArribo> listaCuandoLlega;

	// constantes
	private static final String tipoLinea = "Urbano";
	/**
	 * obtenerDetalleRecorrido posts the line and tipoLinea here as a JSON body.
	 */
	private static final String URL_RECORRIDOS_DETALLE = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/traerRecorrido.htm";
	/**
	 * Static, so after a failed request the previous reply is still here and gets shown again.
	 */
	public static String jsonRecorridoDetalle;
	public static final String URL_CORTES = "http://www.movilidadrosario.gob.ar/ajax/incidencias.php";

	/**
	 * Converts the projected x,y that the route and stop data carry into geographic degrees; after
	 * inverseTransform, x is the longitude and y the latitude, which is why LatLng is built as (y,
	 * x) throughout.
	 */
	Projection projCoordenadas = ProjectionFactory
			.getNamedPROJ4CoordinateSystem("epsg:22185");
	/**
	 * Vertices of the forward and return paths in degrees, filled by procesarPuntosRecorrido and
	 * used to space the direction arrows.
	 */
	List<LatLng> puntosIda;
	List<LatLng> puntosVuelta;
	/**
	 * Stop positions in degrees (x longitude, y latitude) built by obtenerParadas; obtenerCortes
	 * checks every incident against each of them.
	 */
	ArrayList<Point2D.Double> puntosParada;
	/**
	 * Stop markers currently on the map that the camera listener has drawn; the checkbox and zoom
	 * hide, show or remove them.
	 */
	private List<Marker> markerParadasArray = new ArrayList<Marker>();
	/**
	 * Line label chosen by the user, with " > " rewritten to "/" for a transfer. It is compared
	 * with each route's "denominacion" and with the "linea" of the line-id list. Because it is
	 * static, a fragment opened without arguments keeps the previous value.
	 */
	public static String nroLinea = "";

	ArrayList<Polyline> pl = new ArrayList<Polyline>();

	Marker markerParada;
	Marker markerParada1;
	MarkerOptions markerParadas, markerOrigen, markerDestino;
	PolylineOptions line = null;
	PolylineOptions line1 = null;
	/**
	 * Arrow marker options for each direction, collected by procesarPuntosRecorrido.
	 */
	private List<MarkerOptions> markersArrowArrayIda = new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersArrowArrayVuelta = new ArrayList<MarkerOptions>();
	/**
	 * markersParadaArray holds stops that wait for the camera listener; markersParadaArray1 holds
	 * stops that obtenerParadas draws at once.
	 */
	private List<MarkerOptions> markersParadaArray = new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersParadaArray1 = new ArrayList<MarkerOptions>();
	MarkerOptions markerArrowIda, markerArrowVuelta;
	private obtenerParadas obtenerParadasAsync = null;
	private obtenerDesvios obtenerDesviosAsync = null;
	private obtenerRecorrido obtenerRecorridoAsync = null;
	private obtenerDetalleRecorrido obtenerDetalleRecorridoAsync = null;
	/**
	 * ARGB string used for the most recent segment drawn by procesarPuntosRecorrido.
	 */
	private String color;

	// para la lista
	SpecialAdapter adapter;
	ListView list;

	// para calzada reducida
	public static final String URL_ID_LINEAS = "http://203.0.113.10/movirosario/idlineas.json";
	private List<MarkerOptions> markersCalzadaReducidaArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCalzadaReducidaArray1 = new ArrayList<Marker>();
	private obtenerCortes obtenerCortesAsync = null;
	private List<MarkerOptions> markersCortesArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCortesArray1 = new ArrayList<Marker>();
	MarkerOptions markerCalzadaReducida;
	MarkerOptions markerCortes;
	View marker;
	View marker1;

	// para guardar estudio estadistico
	private guardarEstadistica guardarEstadisticaAsync = null;
	TextView cantCuadras;
	TextView cantTiempo;
	String cuadrasRecorrido;
	/**
	 * Titles of stops the camera listener has already drawn, so each title is added only once per
	 * zoom-in; it is emptied when the zoom drops to 15 or below.
	 */
	private HashMap<String, String> visibleMarkers = new HashMap<String, String>();
	private LinearLayout paradas;
	/**
	 * Shared result flag, 0 for success and 1 for failure. obtenerRecorrido and obtenerCortes both
	 * reset it and set it, so if they overlap, one task's value can replace the other's.
	 */
	int errorConexion;

	// trasbordos
	HttpClient client;
	HttpClient client2;
	/**
	 * Built by obtenerCuandoLlegaParada; "LINE@" placeholders mark where a second arrival of the
	 * same line is inserted.
	 */
	String cadenaArribos = "";
	TextView txtTrasbordos;
	/**
	 * Set by procesarPuntosRecorrido on any failure, and obtenerRecorrido shows a toast while it
	 * is true; nothing in this class sets it back to false.
	 */
	private boolean errorCarga;

	/**
	 * Arrival-service identifier for the current line, parsed as an int when arrivals are
	 * requested.
	 */
	private static String desc;

	/**
	 * Rows of the step list, one HashMap per leg with the keys texto, duracion and tipo, bound
	 * through SpecialAdapter.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

	CheckBox checkParadas;

	/**
	 * Read by getDirectionsUrl, where entries from index 2 onward become waypoints; the first two
	 * are skipped because origin and destination are passed separately.
	 */
	ArrayList<LatLng> markerPoints;

	private static String jsonCortes;

	/**
	 * Dispatches marker taps by snippet text. The checks are separate ifs, so a snippet that
	 * contains both CORTE and CALZADA opens two dialogs. Returning true consumes the tap, so the
	 * map neither centres on the marker nor opens its info window, and hideInfoWindow closes any
	 * window that is already open.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			marker.hideInfoWindow();

			// Snippets such as "Parada", "Caminar" or "Tomar colectivo" match none of these
			// checks, so tapping those markers does nothing.
			if (marker.getSnippet().equals("DesvioRecorrido")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"DESVIO DE RECORRIDO", Toast.LENGTH_LONG).show();
			}
			if (marker.getSnippet().contains("CORTE")) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase()
						.trim()
						+ "\n\n" + marker.getTitle().toUpperCase().trim());
			}
			if (marker.getSnippet().contains("CALZADA")) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase()
						.trim()
						+ "\n\n" + marker.getTitle().toUpperCase().trim());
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is held in a static field, so it is detached from its previous parent first;
		// that lets it be returned again if the inflation below fails.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		// An InflateException is swallowed and the previous static view stays in place; on a first
		// run such a failure leaves view null.
		try {
			view = inflater.inflate(R.layout.comollego_map, container, false);
		} catch (InflateException ex) {

		}

		this.list = (ListView) view.findViewById(R.id.list);
		try {
			// Without arguments the exception is swallowed, and the static nroLinea and
			// jsonResultado keep their earlier values. Example: "101 > 115" becomes "101/115", and
			// the slash then switches on the transfer label below.
			nroLinea = getArguments().getString("linea");
			nroLinea = nroLinea.replace(" > ", "/");

			jsonResultado = getArguments().getString("resultado");
		} catch (Exception e) {

		}
		// Cleared so that the arrival query cannot reuse an identifier found for a previous line.
		desc = null;

		txtTrasbordos = (TextView) view.findViewById(R.id.txtTrasbordo);
		if (nroLinea.contains("/")) {
			txtTrasbordos.setVisibility(View.VISIBLE);
		} else {
			txtTrasbordos.setVisibility(View.GONE);
		}

		// crear instancia con guardarEstadistica
		try {

			// Records a usage statistic in the background; a failure to start it is ignored.
			guardarEstadisticaAsync = new guardarEstadistica();

			guardarEstadisticaAsync.execute();
		} catch (Exception e) {

		}

		db = new DataBase(getActivity().getApplicationContext());

		try {
			// The map arrives later, in onMapReady, so nothing in onCreateView may touch map.
			// localizacion below asks for it a second time when a location provider is on.
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.txtPickerOutput);
			mapFragment.getMapAsync(this);
		} catch (Exception e) {

		}

		TrayectoMap.nroLinea = "";

		// comprueba si el gps esta activo y muestra el mapa
		localizacion();

		checkParadas = (CheckBox) view.findViewById(R.id.chkParadas);

		// Stops are shown by default. The listener keeps the visibility of stop markers that are
		// already drawn in step with the box.
		checkParadas.setChecked(true);

		checkParadasListener();

		Button btnBuscar = (Button) view.findViewById(R.id.Button02);
		TextView txtLinea = (TextView) view.findViewById(R.id.txtLinea);
		txtLinea.setText(nroLinea);

		// cuadras que tiene el recorrido
		cantCuadras = (TextView) view.findViewById(R.id.txtCantCuadras);
		cantTiempo = (TextView) view.findViewById(R.id.txtCantTiempo);

		Button btnConfig = (Button) view.findViewById(R.id.btn_mapfilter);

		paradas = (LinearLayout) view.findViewById(R.id.linParadas);
		// The stop panel starts hidden, and the camera listener hides it again whenever the zoom
		// drops to 15 or below.
		paradas.setVisibility(View.GONE);

		// acá se están cargando los puntos para dibujar los recorridos de ida y
		// vuelta
		try {
			cantCuadras.setVisibility(View.VISIBLE);
			cantTiempo.setVisibility(View.VISIBLE);
			// Starts the task chain: obtenerRecorrido draws the journey and fills the step list,
			// and its onPostExecute starts the stop and line-id tasks.
			obtenerRecorridoAsync = new obtenerRecorrido();
			obtenerRecorridoAsync.execute();
		} catch (Exception e) {

		}

		final View bottomSheet = view.findViewById(R.id.bottomSheet);

		// A tap anywhere on the bottom sheet expands it fully.
		bottomSheet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BottomSheetBehavior.from(bottomSheet).setState(
						BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		return view;
	}

	/**
	 * Cancels every task that may be running, then shuts down both HTTP client connection
	 * managers. Any exception from the shutdown, including one from a client that was never
	 * assigned, is ignored; the cancels come first so they always run.
	 */
	public void onBackPressed() {
		if (obtenerDesviosAsync != null) {
			obtenerDesviosAsync.cancel(true);
		}
		if (obtenerCortesAsync != null) {
			obtenerCortesAsync.cancel(true);
		}
		if (obtenerRecorridoAsync != null) {
			obtenerRecorridoAsync.cancel(true);
		}
		if (obtenerParadasAsync != null) {
			obtenerParadasAsync.cancel(true);
		}

		if (obtenerDetalleRecorridoAsync != null) {
			obtenerDetalleRecorridoAsync.cancel(true);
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

	}

	/**
	 * Does the same cleanup as onBackPressed and also stops location updates. lm is set to null,
	 * so updates only start again if localizacion runs.
	 */
	public void onPause() {
		super.onPause();

		if (lm != null) {
			lm.removeUpdates(this);
			lm = null;
		}

		if (obtenerParadasAsync != null) {
			obtenerParadasAsync.cancel(true);
		}
		if (obtenerRecorridoAsync != null) {
			obtenerRecorridoAsync.cancel(true);
		}
		if (obtenerCortesAsync != null) {
			obtenerCortesAsync.cancel(true);
		}
		if (obtenerDesviosAsync != null) {
			obtenerDesviosAsync.cancel(true);
		}
		if (obtenerDetalleRecorridoAsync != null) {
			obtenerDetalleRecorridoAsync.cancel(true);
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

	/**
	 * Acts only when the GPS or network provider is on. It requests the map, passes the last known
	 * fix from the best enabled provider to onLocationChanged right away, and then asks for
	 * updates every 20 seconds with no minimum distance. Any failure, such as a denied permission,
	 * is swallowed.
	 */
	public void localizacion() {
		try {

			lm = (LocationManager) getActivity().getSystemService(
					getActivity().LOCATION_SERVICE);
			boolean gps = lm
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean net = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (gps || net) {
				SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
						.findFragmentById(R.id.txtPickerOutput);
				mapFragment.getMapAsync(this);

				LocationManager locationManager = (LocationManager) getActivity()
						.getSystemService(getActivity().LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// With enabledOnly set to true, getBestProvider returns null when no provider
				// qualifies, and the calls below then throw into the outer catch.
				String proveedor = locationManager.getBestProvider(criteria,
						true);
				Location location = locationManager
						.getLastKnownLocation(proveedor);

				if (location != null) {
					onLocationChanged(location);
				}

				locationManager.requestLocationUpdates(proveedor, 20000, 0,
						this);

			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		LatLng coordenadas = new LatLng(lat, lng);

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Wires up the map: the camera listener drives the lazy stop markers, the click listener
	 * dispatches by snippet, and rotation gestures are off. The camera starts at a fixed point at
	 * zoom 12. setMyLocationEnabled needs location permission and throws a SecurityException
	 * without it.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		map.setOnCameraChangeListener(getCameraChangeListener());
		map.setOnMarkerClickListener(onMarkerClickedListener);
		map.getUiSettings().setRotateGesturesEnabled(false);
		if (map != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					-32.954948, -60.660215), 12));
		map.setMyLocationEnabled(true);
	}

	/**
	 * Builds the forward ("Ida") or return path from the geoJsonIda or geoJsonVuelta field. Each
	 * consecutive pair of projected points is converted to degrees and added as a segment to line
	 * or line1, and the first point of each pair goes into puntosIda or puntosVuelta. Direction
	 * arrows are then placed along that path. Any exception sets errorCarga.
	 */
	private void procesarPuntosRecorrido(String sentido) {
		try {
			JSONArray jsonPuntos = null;
			String jsonpuntos;

			// Each call resets only the direction it handles, so the two directions can be built
			// in either order.
			if (sentido.equals("Ida")) {
				line = new PolylineOptions();
				this.puntosIda = new ArrayList<LatLng>();
			} else {
				line1 = new PolylineOptions();
				this.puntosVuelta = new ArrayList<LatLng>();
			}

			JSONObject jsonRecorrido = new JSONObject("");

			String sGeoJson = jsonRecorrido.getString("geoJson" + sentido);
			JSONObject joGeoJson = new JSONObject(sGeoJson);
			jsonpuntos = joGeoJson.getJSONArray("coordinates").toString();
			// Drops the outermost bracket pair before parsing again, which unwraps one level of
			// nesting: "[[[1,2],[3,4]]]" becomes "[[1,2],[3,4]]".
			String jsonpuntosfinal = jsonpuntos.substring(1,
					jsonpuntos.length() - 1);
			jsonPuntos = new JSONArray(jsonpuntosfinal);
			// i advances by one per pass, so the pairs overlap: with points A, B and C the
			// segments are A-B and B-C. Only A and B go into the point list; the last vertex
			// appears only in the polyline.
			for (int i = 0; i <= jsonPuntos.length() - 2;) {

				// recuperar cada par de puntos consecutivos
				String punto = jsonPuntos.getString(i);

				// Removing the brackets turns "[x,y]" into "x,y", which splits into two numbers.
				punto = punto.replaceAll("\\[|\\]", "");
				String[] point = punto.split(",");
				i = i + 1;

				String punto1 = jsonPuntos.getString(i);

				punto1 = punto1.replaceAll("\\[|\\]", "");
				String[] point1 = punto1.split(",");

				// x1,y1: coordenadas del primer punto
				double x1, y1;
				x1 = Double.parseDouble(point[0]);
				y1 = Double.parseDouble(point[1]);
				Point2D.Double src = new Point2D.Double(x1, y1);
				Point2D.Double dst = projCoordenadas.inverseTransform(src,
						new Point2D.Double());

				// x2,y2: coordenadas del segundo punto
				double x2, y2;
				x2 = Double.parseDouble(point1[0]);
				y2 = Double.parseDouble(point1[1]);
				Point2D.Double src1 = new Point2D.Double(x2, y2);
				Point2D.Double dst1 = projCoordenadas.inverseTransform(src1,
						new Point2D.Double());

				if (sentido == "Ida") {
					// The first two hex digits are the alpha channel: 0x70 is 112 of 255, about
					// 44% opacity.
					color = "#70ff0000";
					line.add(new LatLng(dst.y, dst.x),
							new LatLng(dst1.y, dst1.x)).width(10).color(
							Color.parseColor(color));
					this.puntosIda.add(new LatLng(dst.y, dst.x));
				} else {
					color = "#702200ff";
					line1.add(new LatLng(dst.y, dst.x),
							new LatLng(dst1.y, dst1.x)).width(10).color(
							Color.parseColor(color));
					this.puntosVuelta.add(new LatLng(dst.y, dst.x));
				}
			}

			// Places an arrow about every 800 m. The distance is measured from the index of the
			// last arrow to point i+1; once it exceeds 800, the arrow goes at point i, rotated to
			// the bearing from i to i+1. The last six points never get an arrow, and a path with
			// fewer than seven points gets none.
			if (sentido == "Ida") {
				// generar marker arrows

				int lastSeenIndex = 0;
				for (int i = 0; i < this.puntosIda.size() - 6; i++) {
					double distance = calculateDistance(
							this.puntosIda.get(lastSeenIndex).latitude,
							this.puntosIda.get(lastSeenIndex).longitude,
							this.puntosIda.get(i + 1).latitude,
							this.puntosIda.get(i + 1).longitude);

					if (distance > 800) {
						try {
							lastSeenIndex = i;
							double bearing = finalBearing(
									this.puntosIda.get(i).latitude,
									this.puntosIda.get(i).longitude,
									this.puntosIda.get(i + 1).latitude,
									this.puntosIda.get(i + 1).longitude);

							float angletoRotate = (float) bearing;
							Bitmap arrow = BitmapFactory.decodeResource(
									getActivity().getResources(),
									R.drawable.arrow);

							Matrix matrix = new Matrix();

							// Rotates the arrow image clockwise by the bearing in degrees: 0
							// leaves it as drawn, and 90 turns it a quarter turn.
							matrix.preRotate(angletoRotate);

							Bitmap rotatedBitmap = Bitmap.createBitmap(
									arrow, 0, 0, arrow.getWidth(),
									arrow.getHeight(), matrix, true);

							BitmapDescriptor arrow1 = BitmapDescriptorFactory
									.fromBitmap(rotatedBitmap);

							markerArrowIda = new MarkerOptions();
							markerArrowIda.position(
									new LatLng(
											this.puntosIda.get(i).latitude,
											this.puntosIda.get(i).longitude))
									.icon(arrow1).snippet("").alpha(0.6f);

							// Centring the anchor keeps the rotated image centred on the path
							// point; the default anchor would hang it from its bottom edge.
							markerArrowIda.anchor(.5f, .5f);
							markersArrowArrayIda.add(markerArrowIda);

							arrow.recycle();
							rotatedBitmap.recycle();
						} catch (Exception e) {

						}
					}
				}
			} else {
				// generar marker arrows
				int lastSeenIndex = 0;
				for (int i = 0; i < this.puntosVuelta.size() - 6; i++) {
					double distance = calculateDistance(
							this.puntosVuelta.get(lastSeenIndex).latitude,
							this.puntosVuelta.get(lastSeenIndex).longitude,
							this.puntosVuelta.get(i + 1).latitude,
							this.puntosVuelta.get(i + 1).longitude);

					if (distance > 800) {
						try {
							lastSeenIndex = i;
							double bearing = finalBearing(
									this.puntosVuelta.get(i).latitude,
									this.puntosVuelta.get(i).longitude,
									this.puntosVuelta.get(i + 1).latitude,
									this.puntosVuelta.get(i + 1).longitude);

							float angletoRotate1 = (float) bearing;
							Resources r = getActivity().getResources();

							try {

								Bitmap arrow1 = BitmapFactory
										.decodeResource(r, R.drawable.arrow);

								Matrix matrix = new Matrix();

								matrix.preRotate(angletoRotate1);

								Bitmap rotatedBitmap1 = Bitmap
										.createBitmap(arrow1, 0, 0, arrow1
												.getWidth(), arrow1
												.getHeight(), matrix, true);

								BitmapDescriptor markerArrow1 = BitmapDescriptorFactory
										.fromBitmap(rotatedBitmap1);

								markerArrowVuelta = new MarkerOptions();
								markerArrowVuelta
										.position(new LatLng(
												this.puntosVuelta
														.get(i).latitude,
												this.puntosVuelta
														.get(i).longitude))
										.icon(markerArrow1)
										.snippet("").alpha(0.6f)
										.anchor(.5f, .5f);
								markersArrowArrayVuelta
										.add(markerArrowVuelta);

								arrow1.recycle();
								rotatedBitmap1.recycle();
							} catch (Exception e) {

							}
						} catch (Exception e) {

						}
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			errorCarga = true;
		}
	}

	/**
	 * Great-circle distance in whole metres using the haversine form; multiplying by the constant
	 * turns degrees into radians. Math.round makes any result under 0.5 m come back as 0. The
	 * arrow spacing compares this value with 800.
	 */
	private double calculateDistance(double lat1, double lon1, double lat2,
			double lon2) {
		final int R = 6367000; // radius of Earth in meters
		double latDistance = (lat2 - lat1) * 0.017453292519943295;
		double lonDistance = (lon2 - lon1) * 0.017453292519943295;
		double a = Math.pow(Math.sin(lonDistance / 2), 2)
				+ Math.cos(lon1 * 0.017453292519943295)
				* Math.cos(lon2 * 0.017453292519943295)
				* Math.pow(Math.sin(latDistance / 2), 2);
		double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2;
		return Math.round(c * R);
	}

	/**
	 * Shifts _bearing's range of -180 to 180 into 0 to 360: -90 becomes 270, and 45 stays 45.
	 */
	public static double initialBearing(double lat1, double lon1, double lat2,
			double lon2) {
		return (_bearing(lat1, lon1, lat2, lon2) + 360) % 360;
	}

	/**
	 * Bearing on arrival: the reverse bearing plus 180, wrapped into 0 to 360. If the bearing from
	 * the end back to the start is -90, the result is 90.
	 */
	public static double finalBearing(double lat1, double lon1, double lat2,
			double lon2) {
		return (_bearing(lat2, lon2, lat1, lon1) + 180) % 360;
	}

	/**
	 * Forward azimuth from point 1 to point 2 in degrees, between -180 and 180 and clockwise from
	 * north, taken as atan2 of the east and north components on the sphere.
	 */
	private static double _bearing(double lat1, double lon1, double lat2,
			double lon2) {
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);

		double deltaLonRad = Math.toRadians(lon2) - Math.toRadians(lon1);

		double y = Math.sin(deltaLonRad) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad)
				* Math.cos(lat2Rad) * Math.cos(deltaLonRad);

		return Math.atan2(y, x) * 180 / Math.PI;
	}

	/**
	 * Gives the same azimuth as _bearing, converted to a counterclockwise angle: due east (+90)
	 * becomes 270 and due west (-90) becomes 90. Due north comes out as 360, not 0. Each call
	 * writes three log lines.
	 */
	public static double getAngle(double lat1, double long1, double lat2,
			double long2) {

		Log.i("angle", "Inside getAngle");

		double fLat = Math.toRadians((lat1));
		double fLong = Math.toRadians((long1));
		double tLat = Math.toRadians((lat2));
		double dLong = Math.toRadians(long2) - fLong;

		double angle = Math.atan2(
				Math.sin(dLong)
						* Math.cos(tLat),
				Math.cos(fLat)
						* Math.sin(tLat)
						- Math.sin(fLat) * Math.cos(tLat)
						* Math.cos(dLong));

		if (angle < 0) {

			angle = Math.abs(angle);

		} else

		{

			angle = 2 * Math.PI - angle;

		}

		Log.i("angle", String.valueOf(angle) + " in radians");
		double degree = Math.toDegrees(angle);
		Log.i("angle", String.valueOf(degree) + " in degrees");

		return degree;
	}

	/**
	 * Draws stop markers lazily. Above zoom 15 with the box ticked, each stored stop option inside
	 * the visible bounds gets a marker with its title rendered into a custom view, once per title.
	 * With the box unticked, existing stop markers are hidden. At zoom 15 or below, every stop
	 * marker is removed from the map, the title set is emptied so zooming in adds them again, and
	 * the stop panel is hidden.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				if (position.zoom > 15) {
					if (checkParadas.isChecked()) {
						LatLngBounds Bounds;
						LatLngBounds bounds = ComoLlegoMap.this.map
								.getProjection().getVisibleRegion().latLngBounds;
						Bounds = bounds;
						try {

							for (MarkerOptions marker : markersParadaArray) {
								// Keyed by title, so two stops with the same number produce a
								// single marker.
								if (!visibleMarkers.containsKey(marker
										.getTitle())) {
									if (Bounds.contains(new LatLng(marker
											.getPosition().latitude, marker
											.getPosition().longitude))) {
										LayoutInflater inflater = (LayoutInflater) getActivity()
												.getSystemService(
														Context.LAYOUT_INFLATER_SERVICE);
										ComoLlegoMap.this.marker = inflater
												.inflate(R.layout.custom_marker,
														null);

										TextView numTxt = ((TextView) ComoLlegoMap.this.marker
												.findViewById(R.id.num_txt));
										numTxt.setText(marker.getTitle());
										markerParada = map
												.addMarker(new MarkerOptions()
														.position(new LatLng(
																marker.getPosition().latitude,
																marker.getPosition().longitude))
														.icon(BitmapDescriptorFactory
																.fromBitmap(createDrawableFromView(
																		getActivity(),
																		ComoLlegoMap.this.marker)))
														.snippet(
																marker.getSnippet())
														.alpha(0.8f)
														.title(marker
																.getTitle()));
										markerParadasArray.add(markerParada);
										visibleMarkers.put(marker.getTitle(),
												marker.getTitle());
									}
								}
							}
						} catch (Exception e) {

						}
					} else {
						for (Marker marker : markerParadasArray) {
							marker.setVisible(false);

						}
					}
				} else {
					for (Marker marker : markerParadasArray) {
						marker.remove();
						visibleMarkers.clear();
					}
					paradas.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * Renders a view into a bitmap for use as a marker icon. The view is measured and laid out
	 * against the screen size, then drawn into a bitmap of its measured size. RGB_565 has no alpha
	 * channel, so the icon is fully opaque. The context must be an Activity because of the cast.
	 */
	public Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;

		return bitmap;
	}

	/**
	 * Builds a directions request with origin and destination as "lat,lng", then sensor=false and,
	 * when markerPoints has more than two entries, each point from index 2 as a waypoint. With
	 * four points the tail is "sensor=false&waypoints=a,b|c,d|"; with two or fewer it ends in
	 * "sensor=false&".
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {

		// Origin of route
		String str_origin = "origin=" + origin.latitude + ","
				+ origin.longitude;

		// Destination of route
		String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
		String sensor = "";
		String waypoints = "";
		for (int i = 2; i < markerPoints.size(); i++) {
			LatLng point = markerPoints.get(i);
			if (i == 2)
				waypoints = "waypoints=";
			waypoints += point.latitude + "," + point.longitude + "|";
		}

		// Sensor enabled
		sensor = "sensor=false&" + waypoints;

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/" + output
				+ "?" + parameters;

		return url;
	}

	/**
	 * Fetches a URL as text with an 8 s connect timeout and a 6 s read timeout, joining lines
	 * without their line breaks. Errors while reading are logged and give an empty or partial
	 * string; only a failure while closing the stream escapes as an IOException.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(6000);

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
			Log.d("Exception", e.toString());
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}

	/**
	 * A click shows stop markers only when the box is now ticked and the zoom is above 15, the
	 * same rule the camera listener uses; otherwise it hides them. It never adds stops that are
	 * not drawn yet; that waits for the next camera change.
	 */
	public void checkParadasListener() {
		checkParadas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Perform action on clicks, depending on whether it's now
				// checked
				if (((CheckBox) v).isChecked()
						&& map.getCameraPosition().zoom > 15) {
					for (Marker marker : markerParadasArray) {
						marker.setVisible(true);
					}
				} else {
					for (Marker marker : markerParadasArray) {
						marker.setVisible(false);
					}
				}
			}
		});
	}

	/**
	 * Shows a DialogMessage with the given title and text through the activity's fragment manager,
	 * always under the tag "TAG", so the fragment must be attached to an activity.
	 */
	private void Dialog(String titulo, String mensaje) {
		Bundle bundle = new Bundle();
		bundle.putString("titulo", titulo);
		bundle.putString("mensaje", mensaje);

		// Create an instance of the dialog fragment and show it

		DialogFragment dialog = new DialogMessage();
		dialog.setArguments(bundle);
		dialog.show(getActivity().getSupportFragmentManager(), "TAG");
	}

	/**
	 * Downloads the directions JSON off the main thread and hands it to ParserTask; a failed
	 * download passes on an empty string.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {

			// For storing data from web service
			String data = "";

			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ParserTask parserTask = new ParserTask();

			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);

		}
	}

	/**
	 * Returns true if any network listed by getAllNetworkInfo is CONNECTED; a null manager or a
	 * null list gives false.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}

				}
			}
		}
		return false;
	}

	/** A class to parse the Google Directions in JSON format */
	private class ParserTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		/**
		 * Parses the directions JSON into routes, each a list of point maps with "lat" and "lng"
		 * strings; returns null on any parse error.
		 */
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				DirectionsJSONParser parser = new DirectionsJSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		/**
		 * points and lineOptions are replaced on every pass, so the detour marker and polyline use
		 * only the last route. The marker sits on that route's first point, with the snippet that
		 * the click listener turns into a toast.
		 */
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			ArrayList<LatLng> points = null;
			PolylineOptions lineOptions = null;

			// Traversing through all the routes
			for (int i = 0; i < result.size(); i++) {
				points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();

				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);

					points.add(position);
				}

				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(7);
				lineOptions.color(Color.DKGRAY);
			}

			LatLng pLatLng = points.get(0);

			map.addMarker(new MarkerOptions().position(pLatLng)
					.title("Desvio de recorrido").snippet("DesvioRecorrido")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.desvio)));

			// Drawing polyline in the Google Map for the i-th route
			map.addPolyline(lineOptions);
		}
	}

	// TAREA ASINCRONICA PARA GUARDAR LA ESTADISTICA
	private class guardarEstadistica extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Sends the statistic with code "5" off the main thread; the result is ignored.
		 */
		@Override
		protected String doInBackground(String... params) {
			GuardaEstadistica.insertarEstadistica("5");
			return null;
		}

		@Override
		protected void onCancelled() {
			guardarEstadisticaAsync.cancel(true);
		}

		@Override
		protected void onPostExecute(String result) {

		}

	}

	/**
	 * Its lowMemory flag decides whether obtenerRecorrido starts the stop and line-id tasks.
	 */
	private ActivityManager.MemoryInfo getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(getActivity().ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo;
	}

	/**
	 * Bytes held by a bitmap: row bytes times height before API 12, getByteCount from then on. A
	 * 100×50 ARGB_8888 bitmap has 400 bytes per row, so 20000 either way.
	 */
	protected int sizeOf(Bitmap data) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return data.getRowBytes() * data.getHeight();
		} else {
			return data.getByteCount();
		}
	}

	/**
	 * Draws the line's stops from the local database straight onto the map, each labelled with its
	 * SMS code in the custom_marker1 layout and moved 0.0005 degrees north. It must run on the
	 * main thread with map ready. A bad record ends the loop, and the markers added before it
	 * stay.
	 */
	private void obtenerParadasRecorrido() {
		JSONArray arrayParadas = db.getParadasRecorrido(nroLinea);
		int x = arrayParadas.length();
		try {
			for (int i = 0; i < arrayParadas.length(); i++) {
				JSONObject e = arrayParadas.getJSONObject(i);

				String calle = e.getString("calle");
				String interseccion = e.getString("interseccion");
				String codSms = e.getString("cod_sms");
				double orden = e.getDouble("orden");
				double latitud = e.getDouble("latitud");
				double longitud = e.getDouble("longitud");

				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View markerView = inflater.inflate(R.layout.custom_marker1, null);

				TextView numTxt = ((TextView) markerView
						.findViewById(R.id.num_txt));
				numTxt.setText(String.valueOf(codSms));

				// Every marker here gets the same title, nroParada, and the snippet "Parada".
				markerParadas = new MarkerOptions()
						.position(new LatLng(latitud + 0.0005, longitud))
						.title(nroParada)
						.snippet("Parada")
						.icon(BitmapDescriptorFactory
								.fromBitmap(createDrawableFromView(
										getActivity(), markerView))).alpha(0.8f);
				map.addMarker(markerParadas);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Downloads the line-id list and stores in desc the "desc" of the entry whose "linea" equals
	 * nroLinea. With several matches the last one wins; with none, desc keeps its earlier value,
	 * which is null after onCreateView. A download error leaves an empty or partial body, so
	 * parsing fails and the error is only printed.
	 */
	private class obtenerDesvios extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			URL url;
			HttpURLConnection connection = null;

			StringBuilder builder = new StringBuilder();
			try {
				url = new URL(URL_ID_LINEAS);
				connection = (HttpURLConnection) url.openConnection();

				connection.setConnectTimeout(8000);
				connection.setReadTimeout(6000);

				InputStreamReader in = new InputStreamReader(
						connection.getInputStream());
				// Read the JSON data into the StringBuilder

				char[] buf = new char[1024];

				int l = 0;
				// Reads in chunks of 1024 chars until the end of the stream, appending only the l
				// chars that were actually read.
				while ((l = in.read(buf)) != -1) {
					builder.append(buf, 0, l);
				}
			} catch (IOException e) {

			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			try {

				JSONArray jsonArray = new JSONArray(builder.toString());

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsono = jsonArray.getJSONObject(i);

					String linea = jsono.getString("linea");

					// Entries are matched against nroLinea after its " > " to "/" rewrite.
					if (linea.equals(nroLinea)) {
						String codigo = jsono.getString("codigo");
						desc = jsono.getString("desc");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onCancelled() {
			obtenerDesviosAsync.cancel(true);
		}

	}

	/**
	 * Fetches current traffic incidents with a form POST and keeps, as marker options, those of
	 * subtype "1" that lie within 200 m of any stop of the line. onPostExecute then adds them to
	 * the map or shows a connection-error dialog.
	 */
	private class obtenerCortes extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {

				// Reset at the start, so a failure recorded by an earlier task does not carry
				// over.
				errorConexion = 0;

				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("nuevo", "1"));
				nameValuePairs.add(new BasicNameValuePair("tipo", "1"));
				nameValuePairs.add(new BasicNameValuePair("session_id",
						"6386725"));
				final HttpPost httppost = new HttpPost(URL_CORTES);

				httppost.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				final HttpResponse response = new DefaultHttpClient()
						.execute(httppost);

				// jsonCortes is static and keeps the last body received.
				jsonCortes = EntityUtils.toString(response.getEntity());

				JSONArray jsonArray = new JSONArray(jsonCortes);
				// Starts at index 1, so the first array element is never read as an incident.
				for (int i = 1; i < jsonArray.length(); i++) {

					JSONObject jsono = jsonArray.getJSONObject(i);
					String coordenadas = jsono.getString("coordenadas");
					// coordenadas and point are JSON strings nested in the entry, so each level is
					// parsed again; lat and lng arrive as strings.
					JSONObject json2 = new JSONObject(coordenadas);
					String punto = json2.getString("point");

					String descripcion = jsono.getString("descripcion");

					JSONObject puntoObject = new JSONObject(punto);
					String titulo = jsono.getString("titulo");
					String subTipo = jsono.getString("id_subtipo");

					double latitudCortes = Double.parseDouble(puntoObject
							.getString("lat"));
					double longitudCortes = Double.parseDouble(puntoObject
							.getString("lng"));

					Location locationCortes = new Location("punto");
					locationCortes.setLatitude(latitudCortes);
					locationCortes.setLongitude(longitudCortes);

					// puntosParada must already be filled by obtenerParadas; otherwise the
					// exception goes to the generic catch and is reported as a connection problem.
					// One option is added per nearby stop, so an incident near three stops gives
					// three identical markers.
					for (int j = 0; j < puntosParada.size(); j++) {
						Point2D.Double d = puntosParada.get(j);
						double latitudParada = d.y;
						double longitudParada = d.x;

						Location locationParada = new Location("punto1");
						locationParada.setLatitude(latitudParada);
						locationParada.setLongitude(longitudParada);

						float distance = locationCortes
								.distanceTo(locationParada);

						// Location.distanceTo returns metres, so 200 is a radius in metres.
						if (distance < 200 && subTipo.equals("1")) {
							markerCortes = new MarkerOptions()
									.position(
											new LatLng(latitudCortes,
													longitudCortes))
									.title(descripcion)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.cortes))
									.snippet("CORTE (" + titulo.trim() + " )");
							markersCortesArray.add(markerCortes);
						}
					}
				}
			} catch (ClientProtocolException e1) {

			} catch (IOException e1) {

				// ClientProtocolException is caught above this handler and leaves errorConexion at
				// 0, so markers gathered before it are still drawn; IO errors and all other errors
				// set 1.
				errorConexion = 1;

			} catch (Exception e) {
				errorConexion = 1;

			}

			return "";
		}

		protected void onPostExecute(String jsonRecorrido) {

			// Each option is copied into a new MarkerOptions with alpha 0.8, and the added Marker
			// is kept in markersCortesArray1.
			if (errorConexion == 0) {

				for (MarkerOptions mCortes : markersCortesArray) {
					Marker x = map.addMarker(new MarkerOptions()
							.position(
									new LatLng(mCortes.getPosition().latitude,
											mCortes.getPosition().longitude))
							.icon(mCortes.getIcon()).snippet(mCortes.getSnippet())
							.alpha(0.8f).title(mCortes.getTitle()));

					markersCortesArray1.add(x);

				}

			} else {

				Dialog("Cortes",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}

		}

		@Override
		protected void onCancelled() {

			obtenerCortesAsync.cancel(true);

		}

	}

	/**
	 * Asks for the next arrivals at nroParada for the line identified by desc and shows them as
	 * one text dialog, merging two arrivals of the same line into a single entry.
	 */
	private class obtenerCuandoLlegaParada extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			// Replaces the shared dialog field; a progress dialog still shown by another task
			// loses its reference here.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("¿Cuándo llega?");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// desc is static and is filled only by obtenerDesvios. onCreateView sets it to
				// null until that task has matched nroLinea.
				respCuandoLlega = "";
				if (desc == null) {
					desc = "";
				}
				// With desc empty, no request is made and respCuandoLlega stays empty, so the
				// dialog shows no text.
				if (!desc.equals("")) {
					respCuandoLlega = "";
					cadenaArribos = "";
					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(nroParada,
									Integer.parseInt(desc), false);

					// Each arrival becomes "LINEA BANDERA: ARRIBO -", with "(Adaptado)" added for
					// adapted units; any literal "null" from a missing field is removed.
					for (int i = 0; i < listaCuandoLlega.size(); i++) {
						ProximoArribo arribo = listaCuandoLlega.get(i);
						if (arribo.getEsAdaptado().equals("True")) {
							respCuandoLlega = respCuandoLlega
									+ arribo.getLinea() + " "
									+ arribo.getAbrevBandera()
									+ ": (Adaptado) " + arribo.getArribo()
									+ " -";
							respCuandoLlega = respCuandoLlega.replace("null",
									"");
						} else {
							respCuandoLlega = respCuandoLlega
									+ arribo.getLinea() + " "
									+ arribo.getAbrevBandera() + ": "
									+ arribo.getArribo() + " -";
							respCuandoLlega = respCuandoLlega.replace("null",
									"");
						}
					}

					respCuandoLlega = respCuandoLlega.replace(": (Adaptado)",
							":(Adaptado)");
					respCuandoLlega = respCuandoLlega.replace("Resultado: ", "");
					respCuandoLlega = respCuandoLlega.replace(
							"\t           \n\n                       ", "");

					// When a "<br>" is present, the text is cut one character before the first
					// "<"; otherwise only the trailing "-" is dropped.
					if (respCuandoLlega.contains("<br>")) {
						respCuandoLlega = respCuandoLlega.substring(0,
								respCuandoLlega.indexOf("<") - 1);
					} else {
						respCuandoLlega = respCuandoLlega.substring(0,
								respCuandoLlega.length() - 1);
					}

					// agrupa los arribos por linea: el primero de cada linea
					// se muestra como proximo y el siguiente se agrega detras
					String[] arribos = respCuandoLlega.split("-");
					// Example: "101 ROJO: 5 min -101 ROJO: 12 min " splits into two parts. The
					// first adds "Linea 101R: 5min.  101R@-". The second finds "Linea 101R:" and
					// replaces "101R@" with "siguiente 12min.  ", giving "Linea 101R: 5min.
					// siguiente 12min.  -".
					for (int i = 0; i < arribos.length; i++) {
						String tiempo = arribos[i].substring(arribos[i]
								.indexOf(":") + 1);
						// The line label before the colon, with colour and variant words
						// shortened: " ROJO" becomes "R", " NEGRA" becomes "N", " UNICO" is
						// removed, and so on.
						String linea = arribos[i]
								.substring(0, arribos[i].indexOf(":"))
								.replace(" ROJO", "R").replace(" ROJA", "R")
								.replace(" UNICO", "").replace(" UNICA", "")
								.replace(" NEGRA", "N").replace(" NEGRO", "N")
								.replace(" VERDE", "V")
								.replace(" AEROPUERTO", "A").trim();
						String arribo = tiempo.trim();

						// A match on "Linea X:" means this is line X's second arrival, so it fills
						// the placeholder the first one left. Arrival text containing neither
						// "min" nor "egando" is treated as a clock time and gets "hs".
						if (cadenaArribos.contains("Linea " + linea + ":")) {
							if (arribo.contains("min")) {
								String minutos = arribo.replace(" min", "min.");
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente " + minutos + "  ");
							} else if (arribo.contains("egando")) {
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente 0min  ");
							} else {
								String hora = arribo.concat("hs").replace(
										" hs", "hs");
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente " + hora
										+ " llega 1min. despues ");
							}
						} else if (arribo.contains("min")) {
							String minutos = arribo.replace(" min", "min.");
							cadenaArribos = cadenaArribos + "Linea " + linea
									+ ": " + minutos + "  " + linea + "@-";
						} else if (arribo.contains("egando")) {
							cadenaArribos = cadenaArribos + "Linea " + linea
									+ ": 0min  " + linea + "@-";
						} else {
							String hora = arribo.concat("hs").replace(" hs",
									"hs");
							cadenaArribos = cadenaArribos + "Linea " + linea
									+ ": Prox. serv. sale " + hora
									+ " llega 1min. despues " + linea + "@-";
						}
					}

					// Removes each placeholder that was never filled, meaning lines with only one
					// arrival, together with any spaces after it; the final "-" is then dropped.
					cadenaArribos = cadenaArribos.replaceAll("[^@\\s]*@\\s*",
							"");
					cadenaArribos = cadenaArribos.substring(0,
							cadenaArribos.length() - 1);
					respCuandoLlega = cadenaArribos;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// dialog is the shared field, so this dismisses the progress dialog of whichever task
			// set it last.
			dialog.dismiss();
			try {
				respCuandoLlega = respCuandoLlega.replace(
						"\u00ef\u00bb\u00bfResultado: ", "");
				Dialog("¿Cuándo llega?", respCuandoLlega);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * All of its real work runs on the main thread: doInBackground only posts a runnable and
	 * returns. The runnable finds the route in jsonResultado whose "denominacion" equals nroLinea,
	 * draws each leg and builds the step-list adapter; onPostExecute installs the adapter and
	 * starts the follow-up tasks.
	 */
	private class obtenerRecorrido extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			// Only setCanceledOnTouchOutside is set, so a tap outside the dialog does not close it
			// but the back key still can.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			errorConexion = 0;

			// Map and view calls must run on the main thread. The runnable is posted to the main
			// thread before onPostExecute is, so adapter and errorConexion are already set when
			// onPostExecute runs.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (oslist != null) {
							oslist.clear();
						}

						String result = jsonResultado.toString();
						JSONArray jArray = new JSONObject(result)
								.getJSONArray("rutas");

						if (jArray.length() > 0) {
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json_data = jArray.getJSONObject(i);
								String linea = json_data
										.getString("denominacion");

								if (linea.equals(nroLinea)) {

									int duracionInt = json_data
											.getInt("duracion");
									// Converts total seconds to whole minutes, rounding up: 125 s
									// gives 3. Each leg below overwrites this with its own
									// duration.
									double duracion = Math.ceil(duracionInt / 60.0);

									JSONObject tramo = null;
									JSONObject properties = null;
									JSONObject geometry = null;
									JSONObject desde = null;
									JSONObject properties_desde = null;
									JSONArray coordenadas_desde = null;
									JSONArray coor = null;

									try {
										JSONObject tramos = json_data
												.getJSONObject("tramos");
										JSONArray tramosArray = tramos
												.getJSONArray("features");

										for (int j = 0; j < tramosArray
												.length(); j++) {

											tramo = tramosArray
													.getJSONObject(j);

											properties = tramo
													.getJSONObject("properties");
											geometry = tramo
													.getJSONObject("geometry");
											// GeoJSON order puts each coordinate as [longitude,
											// latitude], hence index 1 for latitude and index 0
											// for longitude below.
											coor = geometry
													.getJSONArray("coordinates");

											String tipo = properties
													.getString("modo_descripcion");

											int duracionSplit = properties
													.getInt("duracion");

											duracion = Math
													.ceil(duracionSplit / 60.0);

											double distancia = Math
													.ceil(properties
															.getDouble("distancia"));
											String texto = "";
											String tipo1 = "";
											int color = 0;
											JSONArray guia = properties
													.getJSONArray("guia");

											double latitud;
											double longitud;
											double latitud1;
											double longitud1;
											desde = properties
													.getJSONObject("desde");
											properties_desde = desde
													.getJSONObject("properties");
											coordenadas_desde = desde
													.getJSONArray("coordinates");
											latitud = coordenadas_desde
													.getDouble(1);
											longitud = coordenadas_desde
													.getDouble(0);
											String nabe_stop_desde = properties_desde
													.getString("nombre");
											JSONObject hasta = properties
													.getJSONObject("hasta");
											JSONObject properties_hasta = hasta
													.getJSONObject("properties");
											JSONArray coordenadas_hasta = hasta
													.getJSONArray("coordinates");
											latitud1 = coordenadas_hasta
													.getDouble(1);
											longitud1 = coordenadas_hasta
													.getDouble(0);
											String nabe_stop_hasta = properties_hasta
													.getString("nombre");

											// Each mode gets its own start icon, polyline colour
											// and step text. Any other mode keeps colour 0, which
											// is fully transparent, and leaves the text and tipo
											// empty.
											if (tipo.equals("Caminata")) {

												BitmapDescriptor icon = BitmapDescriptorFactory
														.fromResource(R.drawable.comollego_caminata);
												map.addMarker(new MarkerOptions()
														.position(new LatLng(
																latitud,
																longitud))
														.icon(icon)
														.snippet("Caminar"));

												color = Color
														.parseColor("#AAe59a04");
												// Same formatting as the duration: a distance of 0
												// becomes "1", and 120.0 becomes "120".
												texto = "Caminar unos "
														+ String.valueOf(
																Math.max(distancia, 1))
																.replace(".0",
																		"")
														+ " metros hasta la parada en "
														+ nabe_stop_hasta;
												tipo1 = "caminata";

											} else if (tipo.equals("Colectivo")) {

												BitmapDescriptor icon = BitmapDescriptorFactory
														.fromResource(R.drawable.comollego_cole);
												map.addMarker(new MarkerOptions()
														.position(new LatLng(
																latitud,
																longitud))
														.icon(icon)
														.snippet(
																"Tomar colectivo"));

												String modoColectivo = "";
												try {
													modoColectivo = properties
															.getJSONObject(
																	"linea")
															.getString("color");
												} catch (Exception e) {

												}

												// Maps the line's colour name to a translucent shade
												// with alpha 0xAA. Any other name, or none at all
												// when "linea" or "color" is missing, uses the last
												// fallback colour.
												color = (modoColectivo
														.equals("red") ? Color
														.parseColor("#AAdb1e1e")
														: modoColectivo
																.equals("black") ? Color
																.parseColor("#AA302e2e")
																: modoColectivo
																		.equals("green") ? Color
																		.parseColor("#AA409e01")
																		: modoColectivo
																				.equals("cyan") ? Color
																				.parseColor("#AA3392aa")
																				: Color.parseColor("#AAf48642"));
												texto = guia.getString(0);
												tipo1 = "colectivo";

											} else if (tipo.equals("Mi bici tu bici")) {

												BitmapDescriptor icon = BitmapDescriptorFactory
														.fromResource(R.drawable.comollego_bici);
												map.addMarker(new MarkerOptions()
														.position(new LatLng(
																latitud,
																longitud))
														.icon(icon)
														.snippet("Mi bici tu bici"));

												color = Color
														.parseColor("#AA82a08d");
												texto = "Utiliza Mi bici tu bici hasta la parada en "
														+ nabe_stop_hasta;
												tipo1 = "bici";
											}

											// The origin marker goes on each leg that starts at
											// the stop named "Origen". The destination marker goes
											// on a leg ending at "Destino" only when that leg does
											// not also start at "Origen", so a single leg from
											// origin to destination shows only the origin.
											if (nabe_stop_desde
													.equals("Origen")) {

												BitmapDescriptor icon = BitmapDescriptorFactory
														.fromResource(R.drawable.origen);
												double randomDouble = Math
														.random();

												// Adds a jitter of (r - 0.08) / 15000 degrees with r
												// in [0,1), which ranges from about -0.0000053 to
												// 0.0000613, so the marker sits slightly off the leg
												// start. Example: r = 0.5 adds 0.000028.
												double random = (randomDouble - 0.08) / (15000);
												latitud = latitud + random;
												randomDouble = Math
														.random();
												random = (randomDouble - 0.08) / (15000);
												longitud = longitud
														+ random;
												map.addMarker(new MarkerOptions()
														.position(
																new LatLng(
																		latitud,
																		longitud))
														.icon(icon)
														.snippet("Origen")
														.title("Origen"));

											} else {
												if (nabe_stop_hasta
														.equals("Destino")) {

													BitmapDescriptor icon1 = BitmapDescriptorFactory
															.fromResource(R.drawable.destino);
													double randomDouble = Math
															.random();

													double random = (randomDouble - 0.08) / (15000);
													latitud1 = latitud1
															+ random;
													randomDouble = Math
															.random();
													random = (randomDouble - 0.08) / (15000);
													longitud1 = longitud1
															+ random;
													map.addMarker(new MarkerOptions()
															.position(
																	new LatLng(
																			latitud1,
																			longitud1))
															.icon(icon1)
															.snippet(
																	"Destino")
															.title(
																	"Destino"));

												}
											}

											PolylineOptions line = new PolylineOptions();
											List<LatLng> puntos = new ArrayList<LatLng>();
											for (int k = 0; k < coor
													.length(); k++) {
												JSONArray coord_paradas = coor
														.getJSONArray(k);
												latitud1 = coord_paradas
														.getDouble(1);
												longitud1 = coord_paradas
														.getDouble(0);
												puntos.add(new LatLng(
														latitud1,
														longitud1));

											}

											if (tipo.equals("Caminata")) {
												Dot dot = new Dot();
												// The pattern list starts with the gap, so each
												// walking line begins with 20 px of space, then a 14
												// px dash, repeating; dot is not in the pattern.
												Dash dash = new Dash(14);
												Gap gap = new Gap(20);
												List<PatternItem> pattern = Arrays
														.asList(gap, dash);
												line.pattern(pattern);
											}

											line.color(color);
											line.width(8);
											line.addAll(puntos);
											map.addPolyline(line);

											HashMap<String, String> oMapF = new HashMap<String, String>();

											oMapF.put("texto", texto);
											// String.valueOf of a double ends in ".0", which is
											// dropped; a zero-minute leg reads "1 min". For
											// example, 12.0 becomes "12 min".
											oMapF.put("duracion", String
													.valueOf(Math.max(duracion, 1))
													.replace(".0", "")
													+ " min");

											oMapF.put("tipo", tipo1);
											oslist.add(oMapF);
										}

										// Built after the legs of each matching route, over the
										// same oslist, so the adapter holds every row added so
										// far.
										adapter = new SpecialAdapter(
												getActivity(), oslist,
												R.layout.custom_comollego_pasos,
												new String[] { "texto",
														"duracion", "tipo" },
												new int[] { R.id.texto,
														R.id.duracion, R.id.tipo });
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {

						// Only a failure reading jsonResultado or its "rutas" array reaches this
						// catch. An error inside a leg is printed and drops that route's remaining
						// legs and its adapter.
						errorConexion = 1;
					}
				}
			});

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			if (errorConexion == 0) {
				dialog.dismiss();
				list.setAdapter(adapter);

			} else {
				dialog.dismiss();

				Dialog("Recorridos",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}

			if (errorCarga) {
				Toast.makeText(
						ComoLlegoMap.this.getActivity().getApplicationContext(),
						"Se produjo un error para mostrar el recorrido, por favor intente cargándolo nuevamente",
						Toast.LENGTH_LONG).show();
			}
			// Stops and line ids are loaded only when the system does not report low memory;
			// otherwise stop markers and desc stay unset.
			if (!getAvailableMemory().lowMemory) {

				obtenerParadasAsync = new obtenerParadas();
				obtenerParadasAsync.execute();

				try {

					obtenerDesviosAsync = new obtenerDesvios();
					obtenerDesviosAsync.execute();

				} catch (Exception e) {

				}
			}
		}

		@Override
		protected void onCancelled() {

			obtenerRecorridoAsync.cancel(true);

		}

	}

	/**
	 * Posts {"linea": nroLinea, "tipo": "Urbano"} as JSON and shows the two strings of the reply
	 * array as IDA and VUELTA rows in an alert.
	 */
	private class obtenerDetalleRecorrido extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Obteniendo detalle del recorrido...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// setThreadPolicy applies to the calling thread, which here is the worker thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);

			try {

				HttpParams params2 = new BasicHttpParams();
				int timeout_connection = 10000;
				HttpConnectionParams.setConnectionTimeout(params2,
						timeout_connection);
				int timeout_socket = 10000;
				HttpConnectionParams.setSoTimeout(params2, timeout_socket);

				JSONObject json = new JSONObject();
				json.put("linea", nroLinea);
				json.put("tipo", tipoLinea);

				HttpPost httpPost = new HttpPost(URL_RECORRIDOS_DETALLE);
				StringEntity se = new StringEntity(json.toString(), "UTF-8");
				se.setContentType("application/json");
				httpPost.setEntity(se);

				HttpClient httpClient = new DefaultHttpClient(params2);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();

				// After an IO error this static field keeps the previous reply, so onPostExecute
				// may show an earlier line's detail; if it was never set, parsing fails and the
				// error is only printed.
				jsonRecorridoDetalle = EntityUtils.toString(httpEntity);

			} catch (IOException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jArray = new JSONArray(jsonRecorridoDetalle);
				String ida = jArray.getString(0);
				String vuelta = jArray.getString(1);

				String[] items = { "IDA: " + ida, "VUELTA: " + vuelta };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.recorridos_detalle, null);
				builder.setView(view);
				builder.setTitle("Recorrido línea: " + nroLinea);
				((ListView) view.findViewById(R.id.listView1))
						.setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.custom_listitem, items));
				builder.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				builder.show();
			} catch (Exception e) {

				e.printStackTrace();
			}
			// Dismissed after the alert is shown, and also when parsing fails.
			dialog.dismiss();

		}

	}

	// TAREA ASINCRONICA PARA OBTENER LA/S PARADA/S
	private class obtenerParadas extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Reads a "paradas" JSON string from the route object. Each stop's geoJson point is
		 * converted to degrees and stored in puntosParada, and a marker option is queued for it.
		 * Stops with an empty numero are drawn at once in onPostExecute; the others wait for the
		 * camera listener.
		 */
		@Override
		protected String doInBackground(String... params) {

			try {

				// A new list is made on every run, so obtenerCortes sees only the stops from this
				// run.
				puntosParada = new ArrayList<Point2D.Double>();
				puntosParada.clear();
				JSONObject jsonRecorridoCompleto = new JSONObject("jsonRecorrido");
				JSONArray jsonParadas;

				String jsonpuntos = jsonRecorridoCompleto.getString("paradas");
				jsonParadas = new JSONArray(jsonpuntos);
				for (int i = 0; i < jsonParadas.length(); i++) {
					String numero;
					JSONObject geoJsonO = jsonParadas.getJSONObject(i);
					String geoJsonS = geoJsonO.getString("geoJson");
					JSONObject joIs = new JSONObject(geoJsonS);
					String jsonpuntosIda = joIs.getString("coordinates");
					numero = geoJsonO.getString("numero");

					// recuperar cada punto
					String punto = new JSONArray(jsonpuntosIda).toString();

					punto = punto.replaceAll("\\[|\\]", "");
					String[] point = punto.split(",");

					// x,y: coordenadas de la parada
					double x1, y1;
					x1 = Double.parseDouble(point[0]);
					y1 = Double.parseDouble(point[1]);
					Point2D.Double src = new Point2D.Double(x1, y1);
					Point2D.Double dst = projCoordenadas.inverseTransform(src,
							new Point2D.Double());
					puntosParada.add(dst);

					if (numero.equals("") || numero.equals("")) {
						markerParadas = new MarkerOptions()
								.position(new LatLng(dst.y, dst.x))
								.title(numero).snippet("Parada");
						markersParadaArray1.add(markerParadas);

					} else {
						markerParadas = new MarkerOptions()
								.position(new LatLng(dst.y, dst.x))
								.title(numero).snippet("Parada");
						markersParadaArray.add(markerParadas);
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			return "";

		}

		@Override
		protected void onPostExecute(String result) {

			try {

				// Runs on the main thread, as both map and inflation require; each stop gets its
				// own inflated custom_marker1 view, rendered into its icon.
				for (MarkerOptions parada : markersParadaArray1) {
					LayoutInflater inflater1 = (LayoutInflater) getActivity()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					marker1 = inflater1.inflate(R.layout.custom_marker1, null);

					TextView numTxt1 = ((TextView) marker1
							.findViewById(R.id.num_txt));
					numTxt1.setText(parada.getTitle());

					markerParada1 = map
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(parada.getPosition().latitude,
													parada.getPosition().longitude))
									.icon(BitmapDescriptorFactory
											.fromBitmap(createDrawableFromView(
													getActivity(), marker1)))
									.snippet(parada.getSnippet())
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

	/**
	 * Converts the static origin and destination GeoJSON points from projected coordinates to
	 * degrees, places their markers, then fills the block-count label and an estimated travel
	 * time.
	 */
	private class mapearOrigenDestino extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {

				String jsonOrigen = new JSONObject(coordenadasOrigen)
						.getString("coordinates");
				JSONArray jsonOri = new JSONArray(jsonOrigen);
				String jsonOrig = jsonOri.toString();
				String punto = jsonOrig;

				// Flattens "[x,y]" to "x,y"; only the first two numbers are read.
				punto = punto.replaceAll("\\[|\\]", "");
				String[] point = punto.split(",");

				// x,y: coordenadas del origen
				double x1, y1;
				x1 = Double.parseDouble(point[0]);
				y1 = Double.parseDouble(point[1]);
				Point2D.Double src = new Point2D.Double(x1, y1);
				Point2D.Double dst = projCoordenadas.inverseTransform(src,
						new Point2D.Double());

				BitmapDescriptor icon = BitmapDescriptorFactory
						.fromResource(R.drawable.origen);
				markerOrigen = new MarkerOptions()
						.position(new LatLng(dst.y, dst.x)).title("Origen")
						.snippet("Origen").icon(icon);

				String jsonDestino = new JSONObject(coordenadasDestino)
						.getString("coordinates");
				JSONArray jsonDest = new JSONArray(jsonDestino);
				String jsonDeen = jsonDest.toString();
				String punto1 = jsonDeen;

				punto1 = punto1.replaceAll("\\[|\\]", "");
				String[] point1 = punto1.split(",");

				// x,y: coordenadas del destino
				double x2, y2;
				x2 = Double.parseDouble(point1[0]);
				y2 = Double.parseDouble(point1[1]);
				Point2D.Double src1 = new Point2D.Double(x2, y2);
				Point2D.Double dst1 = projCoordenadas.inverseTransform(src1,
						new Point2D.Double());
				BitmapDescriptor icon1 = BitmapDescriptorFactory
						.fromResource(R.drawable.destino);
				markerDestino = new MarkerOptions()
						.position(new LatLng(dst1.y, dst1.x)).title("Destino")
						.snippet("Destino").icon(icon1);

			} catch (Exception e) {
				e.printStackTrace();

			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			try {

				map.addMarker(new MarkerOptions()
						.position(
								new LatLng(markerOrigen.getPosition().latitude,
										markerOrigen.getPosition().longitude))
						.icon(markerOrigen.getIcon())
						.snippet(markerOrigen.getSnippet()).title("Origen"));

				map.addMarker(new MarkerOptions()
						.position(
								new LatLng(markerDestino.getPosition().latitude,
										markerDestino.getPosition().longitude))
						.icon(markerDestino.getIcon())
						.snippet(markerDestino.getSnippet()).title("Destino"));

				cantCuadras.setText("Cuadras trayecto: ");

				int tiempo = 0;

				// DAY_OF_WEEK values 7 and 1 are Saturday and Sunday, which share one weekend
				// formula.
				Calendar cal = Calendar.getInstance();
				int time = cal.get(Calendar.HOUR_OF_DAY);
				int findiasemana = cal.get(Calendar.DAY_OF_WEEK);

				if (findiasemana != 7 && findiasemana != 1) {
					// Weekday formula: blocks times a per-block rate, plus (blocks / 2) × stop
					// minutes / 60 with integer division in that second term. Example: 20 blocks
					// at 8:00 gives 20 × 0.42 = 8.4 plus 10 × 15 / 60 = 2, so 10 min. HOUR_OF_DAY
					// runs from 0 to 23, so the last branch covers 19 to 23.
					if (time >= 0 && time < 7) {
						tiempo = (int) (Integer.valueOf(cuadrasRecorrido) * 0.32 + Integer
								.valueOf(cuadrasRecorrido) / 2 * 8 / 60);
					}
					if (time >= 7 && time < 10) {
						tiempo = (int) (Integer.valueOf(cuadrasRecorrido) * 0.42 + Integer
								.valueOf(cuadrasRecorrido) / 2 * 15 / 60);
					}
					if (time >= 10 && time < 17) {
						tiempo = (int) (Integer.valueOf(cuadrasRecorrido) * 0.37 + Integer
								.valueOf(cuadrasRecorrido) / 2 * 10 / 60);
					}
					if (time >= 17 && time < 19) {
						tiempo = (int) (Integer.valueOf(cuadrasRecorrido) * 0.42 + Integer
								.valueOf(cuadrasRecorrido) / 2 * 15 / 60);
					}
					if (time >= 19 && time <= 24) {
						tiempo = (int) (Integer.valueOf(cuadrasRecorrido) * 0.32 + Integer
								.valueOf(cuadrasRecorrido) / 2 * 8 / 60);
					}

				} else {
					// Weekend example: 20 blocks gives 6.0 plus 10 × 5 / 60 = 0 in integer
					// division, so 6 min.
					tiempo = (int) (Integer.valueOf(cuadrasRecorrido) * 0.30 + Integer
							.valueOf(cuadrasRecorrido) / 2 * 5 / 60);
				}

				cantTiempo.setText("Tiempo trayecto aprox: " + String.valueOf(tiempo) + " min");

			} catch (Exception e) {

			}

		}

	}
}
