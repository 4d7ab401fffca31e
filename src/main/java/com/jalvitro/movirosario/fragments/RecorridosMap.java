/*
 * Displays one bus line's route on a Google map. onCreateView reads the line and trip arguments
 * and starts obtenerRecorrido, which posts the line to a route service, projects its planar
 * geometry to latitude/longitude and builds outbound and return polylines with direction arrows.
 * The map arrives separately in onMapReady, so drawing happens in whichever of the two finishes
 * last, coordinated through recorridoPendiente. After the route load, unless memory is low,
 * obtenerParadas and obtenerDesvios start. The stop list from obtenerParadas feeds the zoom-driven
 * stop markers and the incident proximity check of obtenerCortes. The line code desc from
 * obtenerDesvios is required by the arrival query that tapping a stop launches.
 */
package com.jalvitro.movirosario.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.preference.PreferenceManager;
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
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ParadasLista;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.DirectionsJSONParser;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Implements LocationListener so localizacion can register this fragment for location updates, and
 * OnMapReadyCallback so the map handle arrives in onMapReady. Each background job is an AsyncTask
 * inner class that writes fields of this fragment and touches the map only from its onPostExecute.
 */
public class RecorridosMap  extends Fragment 
		implements LocationListener,
 OnMapReadyCallback {

	private DataBase db;

	/**
	 * Single progress dialog slot shared by obtenerRecorrido, obtenerCuandoLlegaParada and
	 * obtenerDetalleRecorrido. Each onPreExecute replaces it, so a dismiss acts on whichever
	 * dialog was created last.
	 */
	private ProgressDialog dialog;
	TextView cantCuadras, cantTiempo;
	public String tipo;
	private LinearLayout paradas;
	public static final String URL_CORTES = "http://www.movilidadrosario.gob.ar/ajax/incidencias.php";
	private boolean errorCarga;
	/**
	 * Both obtenerRecorrido and obtenerCortes set this to 0 at the start of their work and to 1 on
	 * failure, and each onPostExecute branches on it, so the two tasks share this one field.
	 */
	int errorConexion;
	public static String jsonRecorridoDetalle;
	/**
	 * Static, so the values outlive a fragment instance. desc is cleared in onCreateView and
	 * refilled by obtenerDesvios, and obtenerCuandoLlegaParada parses it as the integer line code
	 * it sends with the arrival query.
	 */
	private static String desc, idLinea, jsonCortes;
	HttpClient client2, client;
	/**
	 * Kept static so onCreateView can detach and return the same inflated layout, nested map
	 * fragment included, when the fragment is created again.
	 */
	private static View view;
	protected GoogleMap map;
	/**
	 * Handshake between obtenerRecorrido and onMapReady: it is set when the route is parsed before
	 * the map exists, and onMapReady consumes it once.
	 */
	private boolean recorridoPendiente = false;


	/**
	 * Two alternatives: 'Linea <name>: … <n>min … <n>mts', optionally followed by 'siguiente …
	 * <n>min … <n>mts' (groups 1 to 5), or 'Linea <name>: … HH:MMhs … <n>min' (groups 6 to 9). The
	 * [^-]*? gaps keep each match inside one dash-separated segment.
	 */
	private static final Pattern SMS_RESPONSE_PATTERN = Pattern.compile(
			"Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+)min[^-]*?(\\d+)mts"
					+ "(?:[^-]*?siguiente[^-]*?(\\d+)min[^-]*?(\\d+)mts)?"
					+ "|Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+):(\\d+)hs[^-]*?(\\d+)min", Pattern.CASE_INSENSITIVE);

	private static Pattern SMS_RESPONSE_BUSLINE_NAME_PATTERN;

	private static Map SMS_RESPONSE_BUSLINE_NAME_PATTERNS;
	/**
	 * Projected route vertices, one per vertex except the last of each direction.
	 * procesarPuntosRecorrido fills them and walks them to place arrows.
	 */
	List<LatLng> puntosIda, puntosVuelta;

	/**
	 * inverseTransform turns the service's planar coordinates into a point whose x is longitude
	 * and y is latitude, which is why every LatLng here is built as (y, x).
	 */
	Projection projCoordenadas = ProjectionFactory
			.getNamedPROJ4CoordinateSystem("epsg:22185"); // EPSG 22185 para
															// Posgar 2007
															// faja 5

	private List<Marker> markerParadasArray = new ArrayList<Marker>();


	MarkerOptions markerCortes, markerParadas, markerOrigen, markerDestino,
	markerArrowIda, markerArrowVuelta, markerCalzadaReducida;
	Marker markerParada, markerParada1;

	ArrayList<Polyline> pl = new ArrayList<Polyline>();
	/**
	 * Every stop position of the line after projection (x longitude, y latitude). obtenerParadas
	 * fills it and obtenerCortes measures incident distances against it, so it must be filled
	 * first.
	 */
	ArrayList<Point2D.Double> puntosParada;
	/**
	 * Outbound (line) and return (line1) polylines. They stay null until procesarPuntosRecorrido
	 * builds them, and dibujarRecorrido adds both to the map.
	 */
	PolylineOptions line = null, line1 = null;

	/**
	 * Arrows are kept as options because they are built on a background thread; dibujarRecorrido
	 * copies them onto the map on the UI thread.
	 */
	private List<MarkerOptions> markersArrowArrayIda = new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersArrowArrayVuelta = new ArrayList<MarkerOptions>();

	/**
	 * Stops other than the trip's origin and destination, which the camera listener adds to the
	 * map lazily. markersParadaArray1 holds the origin/destination stops that obtenerParadas draws
	 * at once.
	 */
	private List<MarkerOptions> markersParadaArray = new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersParadaArray1 = new ArrayList<MarkerOptions>();

	private obtenerParadas obtenerParadasAsync = null;
	private obtenerDesvios obtenerDesviosAsync = null;
	private obtenerRecorrido obtenerRecorridoAsync = null;
	private obtenerDetalleRecorrido obtenerDetalleRecorridoAsync = null;
	private List<MarkerOptions> markersCalzadaReducidaArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCalzadaReducidaArray1 = new ArrayList<Marker>();
	private obtenerCortes obtenerCortesAsync = null;
	private List<MarkerOptions> markersCortesArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCortesArray1 = new ArrayList<Marker>();

	
	List<ProximoArribo> listaCuandoLlega;
	private String color;
	private static String jsonRecorrido;
	public static final	String URL_ID_LINEAS = "http://203.0.113.10/movirosario/idlineas.json";
	private static final String URL_RECORRIDOS = "http://infomapa.rosario.gov.ar/emapa/tup/TransporteUrbano/buscarLinea.htm";
	private static final String URL_RECORRIDOS_DETALLE = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/traerRecorrido.htm";
	CheckBox checkParadas;
	private static final String tipoLinea = "Urbano";
	/**
	 * Keyed by stop number, so a stop already on the map is skipped on later camera moves; zooming
	 * out clears it together with the markers.
	 */
	private HashMap<String, String> visibleMarkers = new HashMap<String, String>();// paradas ya agregadas al mapa

	/**
	 * Static JSON geometry strings with a 'coordinates' array. onCreateView copies them from the
	 * ComoLlego screens and swaps them when the trip is reversed.
	 */
	public static String coordenadasOrigen, coordenadasDestino;
	String nroParada, respCuandoLlega, paradaOrigen, paradaDestino, cadenaArribos = "",
			cuadrasRecorrido;
	View marker, marker1;
	boolean zoomCercano;
	LocationManager lm;
	/**
	 * Line being shown. It is static, read by the background tasks and written from the 'linea'
	 * argument.
	 */
	public static String nroLinea = "";
	private guardarEstadistica guardarEstadisticaAsync = null;
	ArrayList<LatLng> markerPoints;

	/**
	 * Dispatches on the snippet each marker was created with: Parada, DesvioRecorrido, text
	 * containing CORTE or CALZADA, Origen and Destino. Arrow markers carry an empty snippet and
	 * match none of these.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			marker.hideInfoWindow();

			// Tapping a stop stores its number, the marker title, for obtenerCuandoLlegaParada.
			// This is skipped when the prefCuandoLlegaEnRecorridos preference (default true) is
			// off.
			if (marker.getSnippet().equals("Parada")
					&& PreferenceManager.getDefaultSharedPreferences(getActivity())
							.getBoolean("prefCuandoLlegaEnRecorridos", true)) {
				nroParada = marker.getTitle();
				new obtenerCuandoLlegaParada().execute();
			}

			if (marker.getSnippet().equals("DesvioRecorrido")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"DESVIO DE RECORRIDO", Toast.LENGTH_LONG).show();
			}

			// Incident markers from obtenerCortes carry 'CORTE (title )' as snippet and the
			// description as title. Both are shown upper-cased and trimmed in a dialog.
			if (marker.getSnippet().contains("CORTE")) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase().trim()
						+ "\n\n" + marker.getTitle().toUpperCase().trim());
			}

			if (marker.getSnippet().contains("CALZADA")) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase().trim()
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

			// Returning true marks the click as handled, so the map neither opens an info window
			// nor moves the camera to the marker.
			return true;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// quita la vista reutilizada de su contenedor anterior
		if (view != null) {
			// A reused view may still be attached to the previous container, and a view with a
			// parent cannot be added again, so it is detached first.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.recorridos_map, container, false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
		}

		// Cleared so a line code left from an earlier line is not used for arrival queries before
		// obtenerDesvios runs again.
		desc = null;
		// If the argument bundle is absent the whole block is skipped, and the static nroLinea
		// keeps its previous value.
		try {
			nroLinea = getArguments().getString("linea");
			cuadrasRecorrido = getArguments().getString("cuadrasRecorrido");
			paradaOrigen = getArguments().getString("paradaOrigen");
			paradaDestino = getArguments().getString("paradaDestino");
		} catch (Exception e) {
		}

		try {
			String coordOrigenAux = ComoLlegoOrigen.coordenadasOrigen;
			String coordDestinoAux = ComoLlegoDestino.coordenadasDestino;
			
			// When the trip is reversed, the origin and destination geometries trade places, so
			// the Origen and Destino markers follow the reversed direction.
			if(!ComoLlegoLineas.recorridoInvertido){
				coordenadasOrigen = coordOrigenAux;
				coordenadasDestino = coordDestinoAux;
			}else {
				coordenadasOrigen = coordDestinoAux;
				coordenadasDestino = coordOrigenAux;
			}
			
		} catch (Exception e) {
		}
		
		try {
			guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
		} catch (Exception e) {
		}
		
		db = new DataBase(getActivity().getApplicationContext());
		
		try {
			// The map arrives asynchronously in onMapReady. Until then map is null, which is the
			// case recorridoPendiente covers.
			SupportMapFragment mf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.txtPickerOutput);
			mf.getMapAsync(this);

		} catch (Exception e) {
		
		}

		TrayectoMap.nroLinea = "";
		
		localizacion();

		
		checkParadas = (CheckBox) view.findViewById(R.id.chkParadas);
		// Stops are on by default. The listener only hides or reshows stop markers that are
		// already on the map.
		checkParadas.setChecked(true);
		checkParadasListener();

		
		final Button btnParadas = (Button) view.findViewById(R.id.Button02);
		


		TextView txtLinea = (TextView) view.findViewById(R.id.txtLinea);
		txtLinea.setText(nroLinea);
		cantCuadras = (TextView) view.findViewById(R.id.txtCantCuadras);
		cantTiempo = (TextView) view.findViewById(R.id.txtCantTiempo);

		Button btnBuscarMap = (Button) view.findViewById(R.id.btn_mapfilter);

		paradas = (LinearLayout) view.findViewById(R.id.linParadas);
		// The stops panel stays hidden until the camera listener sees a zoom above 15.
		paradas.setVisibility(View.GONE);
		
		btnParadas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ParadasLista.class);
				startActivity(i);
				
			}
		});

		btnBuscarMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				obtenerDetalleRecorridoAsync = new obtenerDetalleRecorrido();
				obtenerDetalleRecorridoAsync.execute();
			}
		});
		
		// The route load and the origin/destination markers start only when some network reports
		// connected. Otherwise only an error dialog appears.
		if (isConnectingToInternet()) {
			
			try {

				obtenerRecorridoAsync = new obtenerRecorrido();
				obtenerRecorridoAsync.execute();
			} catch (Exception e) {
			}
			try {
					// A geometry string longer than 8 characters counts as present. A null origin
					// throws and is swallowed, so the cuadras and time labels keep their layout
					// visibility.
					if (coordenadasOrigen.length() > 8) {
						cantCuadras.setVisibility(View.VISIBLE);
						cantTiempo.setVisibility(View.VISIBLE);
						new mapearOrigenDestino().execute();
					}

			} catch (Exception e) {
			}
		} else {
			Dialog("Recorridos",
					"No se pudo conectar con el servidor. Verifique su conexión a internet");

		}

		return view;

	}

	
	/**
	 * Converts the origin and destination geometries into marker options off the UI thread.
	 * onPostExecute puts both on the map and fills the distance and time labels.
	 */
	private class mapearOrigenDestino extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... arg0) {
			
			try {
				
				String coordOrigen = new JSONObject(coordenadasOrigen).getString("coordinates");
				JSONArray coordenadas = new JSONArray(coordOrigen);

				// Removing every bracket flattens the coordinates, e.g. '[a,b]' becomes 'a,b'. The
				// first two numbers are then the planar point.
				String coords = coordenadas.toString().replaceAll("\\[|\\]", "");

				String[] point = coords.split(",");
				Point2D.Double ptemp = new Point2D.Double(
						Double.parseDouble(point[0]),
						Double.parseDouble(point[1]));

				Point2D.Double puntoAux = projCoordenadas.inverseTransform(ptemp,
						new Point2D.Double());
				
				BitmapDescriptor bd = BitmapDescriptorFactory
						.fromResource(R.drawable.origen);
				markerOrigen = new MarkerOptions().position(
						new LatLng(puntoAux.y, puntoAux.x)).title("Origen")
						.snippet("Origen").icon(bd);
			
				
				String coordDestino = new JSONObject(coordenadasDestino).getString("coordinates");
				JSONArray coord = new JSONArray(coordDestino);

				coords = coord.toString().replaceAll("\\[|\\]", "");

				point = coords.split(",");
				ptemp = new Point2D.Double(
						Double.parseDouble(point[0]),
						Double.parseDouble(point[1]));

				Point2D.Double puntoAux2  = projCoordenadas.inverseTransform(ptemp,
						new Point2D.Double());
				
				
				bd = BitmapDescriptorFactory.fromResource(R.drawable.destino);
				markerDestino = new MarkerOptions().position(
						new LatLng(puntoAux2.y, puntoAux2.x)).title("Destino")
						.snippet("Destino").icon(bd);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
		@Override
		protected void onPreExecute() {

		}

		/**
		 * The map must already exist here. Any failure, such as a missing marker or a non-numeric
		 * cuadrasRecorrido, silently stops the rest of the block.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			try {
				map.addMarker(new MarkerOptions()
				.position(
						new LatLng(markerOrigen.getPosition().latitude,
								markerOrigen.getPosition().longitude))
				.icon(markerOrigen.getIcon())
				.snippet(markerOrigen.getSnippet())
				.title("Origen"));
		
		map.addMarker(new MarkerOptions()
				.position(
						new LatLng(markerDestino.getPosition().latitude,
								markerDestino.getPosition().longitude))
				.icon(markerDestino.getIcon())
				.snippet(
						markerDestino.getSnippet())
				.title("Destino"));
		cantCuadras.setText("Cuadras trayecto: " + cuadrasRecorrido);

		Calendar cal = Calendar.getInstance();
		int hora = cal.get(Calendar.HOUR_OF_DAY);
		int dia = cal.get(Calendar.DAY_OF_WEEK);
		int minutosOrigenDestinoAux = 0;

		// DAY_OF_WEEK 7 and 1 are Saturday and Sunday. The second term uses integer division
		// throughout: with 20 blocks at the weekend, 20*0.3 = 6.0 and (20/2)*5/60 = 50/60 = 0, so
		// the label shows 6 min.
		if (dia == 7 || dia == 1) {
			minutosOrigenDestinoAux = (int) ((Integer
					.valueOf(cuadrasRecorrido) * 0.3) + ((Integer
							.valueOf(cuadrasRecorrido) / 2) * 5 / 60));

		} else {

			// Each weekday hour band picks a per-block factor and a multiplier k for the integer
			// term (blocks/2)*k/60: 0.32 and 8 before 7h and from 19h, 0.42 and 15 from 7 to 10
			// and from 17 to 19, 0.37 and 10 from 10 to 17. At 8h with 20 blocks, 20*0.42 = 8.4
			// plus 10*15/60 = 2 gives 10 min.
			if (hora >= 0 && hora < 7) {

				minutosOrigenDestinoAux = (int) ((Integer
						.valueOf(cuadrasRecorrido) * 0.32) + ((Integer
								.valueOf(cuadrasRecorrido) / 2) * 8 / 60));

			}
			if (hora >= 7 && hora < 10) {
				minutosOrigenDestinoAux = (int) ((Integer
						.valueOf(cuadrasRecorrido) * 0.42) + ((Integer
								.valueOf(cuadrasRecorrido) / 2) * 15 / 60));

			}
			if (hora >= 10 && hora < 17) {
				minutosOrigenDestinoAux = (int) ((Integer
						.valueOf(cuadrasRecorrido) * 0.37) + ((Integer
								.valueOf(cuadrasRecorrido) / 2) * 10 / 60));

			}
			if (hora >= 17 && hora < 19) {
				minutosOrigenDestinoAux = (int) ((Integer
						.valueOf(cuadrasRecorrido) * 0.42) + ((Integer
								.valueOf(cuadrasRecorrido) / 2) * 15 / 60));

			}
			if (hora >= 19 && hora <= 24) {
				minutosOrigenDestinoAux = (int) ((Integer
						.valueOf(cuadrasRecorrido) * 0.32) + ((Integer
								.valueOf(cuadrasRecorrido) / 2) * 8 / 60));

			}
		}

			
			cantTiempo.setText("Tiempo trayecto aprox: "
					+ String.valueOf(minutosOrigenDestinoAux) + " min");
		
			}catch (Exception e) {
				
			}
			
		}
	}

	/**
	 * Cancels every background job still referenced and shuts down the connection managers of both
	 * HTTP client fields. Exceptions from clients that were never created are absorbed by the
	 * catch.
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

	/**
	 * Restarts the route download only if onPause cancelled it before it finished; a route that
	 * already loaded is not fetched again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (obtenerRecorridoAsync != null && obtenerRecorridoAsync.isCancelled()) {
			obtenerRecorridoAsync = new obtenerRecorrido();
			obtenerRecorridoAsync.execute();
		}
	}

	/**
	 * Stops location updates and cancels running jobs. Cancelled AsyncTasks get onCancelled
	 * instead of onPostExecute, so none of them touches the views after the pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (lm != null) {
			lm.removeUpdates(this);
			lm = null;
		}

		if (obtenerParadasAsync != null) {
			obtenerParadasAsync.cancel(true);
		}
		// The route dialog is dismissed only while its task is unfinished, because that is when
		// the dialog is still showing.
		if (obtenerRecorridoAsync != null && obtenerRecorridoAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerRecorridoAsync.cancel(true);
			dialog.dismiss();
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

	/***** Sets up the map if it is possible to do so *****/
	private void setUpMapIfNeeded() {
		if (map == null) {
			map.getUiSettings().setRotateGesturesEnabled(false);
			if (map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(-32.954948, -60.660215), 12));
			}
		}
	}



	/**
	 * Registers for location updates from the best enabled provider, first passing the last known
	 * fix to onLocationChanged. Nothing is registered when both the GPS and network providers are
	 * off, and any failure, such as a missing permission, is swallowed.
	 */
	public void localizacion() {
		try{
		lm = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return;
		}
		
		// A second getMapAsync request, so onMapReady can run again, re-registering its listeners
		// and recentring the camera.
		SupportMapFragment mf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.txtPickerOutput);
		mf.getMapAsync(this);

	
		LocationManager locationManager = (LocationManager) getActivity()
		.getSystemService(
				getActivity().LOCATION_SERVICE);

	Criteria criteria = new Criteria();

	String bestProvider = locationManager.getBestProvider(criteria, true);

	Location location = locationManager
			.getLastKnownLocation(bestProvider);

	if (location != null) {
		onLocationChanged(location);
	}
	// Updates arrive at most every 20000 ms with no minimum distance. onPause removes them through
	// lm, which holds the same listener.
	locationManager.requestLocationUpdates(bestProvider, 20000,
			0, this);
	}catch(Exception e){
		
	}
	}

	@Override
	public void onLocationChanged(Location location) {

		double latitud = location.getLatitude();
		double longitud = location.getLongitude();

		LatLng latLng = new LatLng(latitud, longitud);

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

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Any exception ends here and shows the permission message, notably a SecurityException
		// from setMyLocationEnabled when location permission is missing.
		try {
			map = googleMap;

			map.setOnCameraChangeListener(getCameraChangeListener());
			map.setOnMarkerClickListener(onMarkerClickedListener);
			map.getUiSettings().setRotateGesturesEnabled(false);

			// Check if we were successful in obtaining the map.
			if (map != null) {
				// Starts at a fixed city-level view with zoom 12, before any route is drawn.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948 , -60.660215), 12));
			}

			// Draws a route that obtenerRecorrido parsed before the map was ready. The flag is
			// cleared first so the route is drawn only once.
			if (recorridoPendiente) {
				recorridoPendiente = false;
				dibujarRecorrido();
			}

			map.setMyLocationEnabled(true);

		} catch (Exception e) {
			Toast.makeText(getActivity(),
					getActivity().getResources()
							.getString(R.string.error_permisos),
					Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Adds both direction polylines and their arrow markers. It needs map and both
	 * PolylineOptions, so it runs only after obtenerRecorrido succeeded and the map is ready.
	 */
	private void dibujarRecorrido() {
		map.addPolyline(line);
		map.addPolyline(line1);
		
		for (MarkerOptions m : markersArrowArrayIda) {
			// Arrows get an empty snippet, which onMarkerClick ignores. Anchor 0.5,0.5 centres the
			// rotated image on the route vertex.
			map.addMarker(new MarkerOptions()
			.position(
					new LatLng(m.getPosition().latitude,
							m.getPosition().longitude))
			.icon(m.getIcon())
			.snippet("")
			.alpha(0.6f).anchor(0.5f, 0.5f));

		}
		for (MarkerOptions m : markersArrowArrayVuelta) {
			map.addMarker(new MarkerOptions()
			.position(
					new LatLng(m.getPosition().latitude,
							m.getPosition().longitude))
			.icon(m.getIcon())
			.snippet("")
			.alpha(0.6f)
			.anchor(0.5f, 0.5f));

		}
	}
	
	/**
	 * Builds the polyline and arrow options for one direction, 'Ida' or 'Vuelta', from
	 * jsonRecorrido. It does not touch the map, so it can run on the background thread. A parse
	 * failure sets errorCarga, which obtenerRecorrido reports in a toast.
	 */
	private void procesarPuntosRecorrido(String sentido) {

		try {

			// A new polyline and point list are made on each call, so a second load replaces the
			// previous geometry of that direction.
			if (sentido.equals("Ida")) {
				line = new PolylineOptions();
				puntosIda = new ArrayList<LatLng>();
			} else {
				line1 = new PolylineOptions();
				puntosVuelta = new ArrayList<LatLng>();
			}

			JSONObject json = new JSONObject(jsonRecorrido.toString());

			String cadjson;

			// The key is built from the direction, giving geoJsonIda or geoJsonVuelta.
			cadjson = json.getString("geoJson" + sentido);
			JSONObject jsonCoord = new JSONObject(cadjson);

			String input = jsonCoord.getJSONArray("coordinates").toString();

			// Drops the outermost bracket pair, so the elements of the parsed array are the [x,y]
			// pairs themselves.
			String output = input.substring(1, input.length() - 1);

			JSONArray array = new JSONArray(output);

			// Walks consecutive pairs n and n+1, so k points give k-1 segments. Only point n goes
			// into the point list, which leaves out the last vertex.
			for (int n = 0; n <= array.length() - 2; n++) {

				String coords = array.getString(n).replaceAll("\\[|\\]", "");
				String[] point = coords.split(",");
				Point2D.Double ptemp = new Point2D.Double(
						Double.parseDouble(point[0]),
						Double.parseDouble(point[1]));

				Point2D.Double puntoAux = projCoordenadas.inverseTransform(ptemp,
						new Point2D.Double());

				String coords2 = array.getString(n + 1).replaceAll("\\[|\\]",
						"");
				String[] point2 = coords2.split(",");
				Point2D.Double ptemp2 = new Point2D.Double(
						Double.parseDouble(point2[0]),
						Double.parseDouble(point2[1]));

				Point2D.Double puntoAux2 = projCoordenadas.inverseTransform(
						ptemp2, new Point2D.Double());

				if (sentido == "Ida") {
					// ARGB colour with alpha 0x70, a translucent red; the return direction below
					// uses translucent blue. Both lines are 10 screen pixels wide.
					color = "#70ff0000";
					line.add(new LatLng(puntoAux.y, puntoAux.x),
							new LatLng(puntoAux2.y, puntoAux2.x)).width(10).color(Color.parseColor(color));
					puntosIda.add(new LatLng(puntoAux.y, puntoAux.x));
				} else {
					color = "#702200ff";
					line1.add(new LatLng(puntoAux.y, puntoAux.x),
							new LatLng(puntoAux2.y, puntoAux2.x)).width(10).color(Color.parseColor(color));
					puntosVuelta.add(new LatLng(puntoAux.y, puntoAux.x));
				}
			}

			MarkerOptions markerArrow;

			int next;
			// pos marks the point of the last arrow. Once point i+1 lies more than 800 m from it,
			// an arrow is placed at i pointing towards i+1, and pos moves to i. The loop stops six
			// points before the end. On a straight route with vertices 300 m apart, the first
			// arrow lands at i=2, because point 3 is 900 m from point 0.
			if (sentido == "Ida") {
				int pos = 0;
				for (int i = 0; i < puntosIda.size() - 6; i++) {
					double distancia = calculateDistance(puntosIda.get(pos).latitude,
							puntosIda.get(pos).longitude,
							puntosIda.get(i + 1).latitude,
							puntosIda.get(i + 1).longitude);

					if (distancia > 800.0) {
						next = i + 1;
						try {

							// finalBearing gives the heading, in degrees, at which the segment
							// from i arrives at next. preRotate turns the arrow bitmap by that
							// angle.
							float angulo = (float) finalBearing(puntosIda.get(i).latitude, puntosIda.get(i).longitude, puntosIda.get(next).latitude, puntosIda.get(next).longitude);

							Bitmap bmArrow = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow);
							Matrix matrix = new Matrix();
							matrix.preRotate(angulo);
							Bitmap rotatedBitmap = Bitmap.createBitmap(bmArrow, 0, 0, bmArrow.getWidth(), bmArrow.getHeight(), matrix, true);

							markerArrow = new MarkerOptions().position(new LatLng(puntosIda.get(i).latitude, puntosIda.get(i).longitude)).icon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap));
							try {
								markerArrowIda = markerArrow.snippet("").alpha(0.6f).anchor(0.5f, 0.5f);
								markersArrowArrayIda.add(markerArrowIda);

								// Both bitmaps are recycled after the descriptor has been created
								// from the rotated copy.
								bmArrow.recycle();
								rotatedBitmap.recycle();
							} catch (Exception e) {}

						} catch (Exception e) {}
						pos=i;
					}
				}
			}else{
				int pos = 0;
				for (int i = 0; i < puntosVuelta.size() - 6; i++) {
					double distancia = calculateDistance(puntosVuelta.get(pos).latitude,
							puntosVuelta.get(pos).longitude,
							puntosVuelta.get(i + 1).latitude,
							puntosVuelta.get(i + 1).longitude);

					if (distancia > 800.0) {
						next = i + 1;
						try {

							float angulo = (float) finalBearing(puntosVuelta.get(i).latitude, puntosVuelta.get(i).longitude, puntosVuelta.get(next).latitude, puntosVuelta.get(next).longitude);

							Bitmap bmArrow = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow);
							Matrix matrix = new Matrix();
							matrix.preRotate(angulo);
							Bitmap rotatedBitmap = Bitmap.createBitmap(bmArrow, 0, 0, bmArrow.getWidth(), bmArrow.getHeight(), matrix, true);

							markerArrow = new MarkerOptions().position(new LatLng(puntosVuelta.get(i).latitude, puntosVuelta.get(i).longitude)).icon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap)).snippet("").alpha(0.6f);
							try {
								markerArrowVuelta = markerArrow.anchor(0.5f, 0.5f);
								markersArrowArrayVuelta.add(markerArrowVuelta);

								bmArrow.recycle();
								rotatedBitmap.recycle();
							} catch (Exception e) {}

						} catch (Exception e) {}
						pos=i;
					}
				}
			}



		} catch (Exception e) {
			e.printStackTrace();
			errorCarga = true;
		}


	}
	
	/**
	 * Returns a distance in whole metres, built from half-angle sines of the coordinate
	 * differences on a 6367000 m radius. procesarPuntosRecorrido compares it with 800 to space the
	 * arrows.
	 */
	private double calculateDistance(double lat1, double lng1, double lat2, double lng2) {

		double earthRadius = 6367000;
		double latDiff = Math.toRadians(lat2 - lat1);
		double lngDiff = Math.toRadians(lng2 - lng1);
		double a = Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2) + Math.cos(Math.toRadians(lng1)) *
				Math.cos(Math.toRadians(lng2)) * Math.sin(latDiff / 2) * Math.sin(latDiff / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return (double) Math.round(c * earthRadius);
	}
	
	/**
	 * atan2 yields values from -180 to 180, so 360 is added before the modulo: -90 becomes 270.
	 */
	public static double initialBearing(double lat1, double lng1, double lat2, double lng2) {
		double bearing = _bearing(lat1, lng1, lat2, lng2);
		return (bearing + 360) % 360;
	}

	/**
	 * Heading on arrival at point 2: the bearing from point 2 back to point 1, turned by 180
	 * degrees. Due east, the bearing back is -90, and -90 + 180 = 90.
	 */
	public static double finalBearing(double lat1, double lng1, double lat2, double lng2) {
		double bearing = _bearing(lat2, lng2, lat1, lng1);
		return (bearing + 180) % 360;
	}

	/**
	 * Forward azimuth from point 1 to point 2: atan2 of the east and north components, in degrees
	 * from -180 to 180, where 0 is north and positive values turn east.
	 */
	private static double _bearing(double lat1, double lng1, double lat2, double lng2) {
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		double deltaLngRad = Math.toRadians(lng2- lng1);

		double y = Math.sin(deltaLngRad) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLngRad);
		return Math.atan2(y, x) * 180 / Math.PI;
	}
	
	public static double getAngle(double lat1, double long1, double lat2,
			double long2) {
		Log.i("angle", "Inside getAngle");
		double phi1 = Math.toRadians(lat1);
		double lam1 = Math.toRadians(long1);
		double phi2 = Math.toRadians(lat2);
		double deltaLam = Math.toRadians(Math.toRadians(long2) - lam1);

		double y = Math.sin(deltaLam) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(deltaLam);
		double angulo = Math.atan2(y, x);
		double brng;

		if (angulo < 0.0) {
			brng = Math.abs(angulo);
		} else {
			brng = 2 * Math.PI - angulo;
		}

		Log.i("angle", brng + " in radians");
		brng = Math.toDegrees(brng);
		Log.i("angle", brng + " in degrees");
		return brng;
	}
	
	/**
	 * Above zoom 15, shows the stops panel and, while the checkbox is ticked, adds markers for
	 * stops inside the visible bounds that are not yet in visibleMarkers. Each pan at that zoom
	 * adds only newly visible stops. At zoom 15 or below, the markers are removed and the panel
	 * hidden.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (position.zoom > 15.0) {
					paradas.setVisibility(View.VISIBLE);

					if (checkParadas.isChecked()) {

						LatLngBounds bounds = map.getProjection()
								.getVisibleRegion().latLngBounds;

						try {

							for (MarkerOptions m : markersParadaArray) {

								// Make sure this marker hasn't been added
								// already.
								if (visibleMarkers.containsKey(m.getTitle())) {
									continue;
								}

								if (!bounds.contains(new LatLng(m.getPosition().latitude,
										m.getPosition().longitude))) {
									continue;
								}

								// Each stop gets its own inflated custom_marker view with its
								// number, which is rendered to a bitmap for the icon.
								marker = ((LayoutInflater) getActivity()
										.getSystemService(
												getActivity().LAYOUT_INFLATER_SERVICE))
										.inflate(R.layout.custom_marker, null);
								TextView numTxt = (TextView) marker
										.findViewById(R.id.num_txt);
								numTxt.setText(m.getTitle());

								markerParada = map
										.addMarker(new MarkerOptions()
												.position(
														new LatLng(
																m.getPosition().latitude,
																m.getPosition().longitude))
												.icon(BitmapDescriptorFactory
														.fromBitmap(createDrawableFromView(
																getActivity(),
																marker)))
												.snippet(m.getSnippet())
												.alpha(0.8f)
												.title(m.getTitle()));
								markerParadasArray.add(markerParada);

								visibleMarkers.put(m.getTitle(), m.getTitle());

							}

						} catch (Exception e) {
						}

					} else {

						for (Marker mop : markerParadasArray) {
							mop.setVisible(false);
						}

					}

				} else {

					for (Marker mop : markerParadasArray) {
						mop.remove();
						visibleMarkers.clear();
					}
					paradas.setVisibility(View.GONE);

				}

			}
		};
	}
	
	/**
	 * Renders an unattached view to a bitmap by measuring it against the screen size, laying it
	 * out and drawing it onto a canvas of the measured size. RGB_565 has no alpha channel, so the
	 * resulting icon is opaque.
	 */
	public  Bitmap createDrawableFromView(Context context, View view) {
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
	 * Builds a Directions web service URL with JSON output. markerPoints entries from index 2
	 * onward become waypoints, each followed by '|'; with three points the tail is
	 * 'waypoints=lat,lng|'.
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {

		// Origin of route
		String str_origin = "origin=" + origin.latitude + ","
				+ origin.longitude;

		// Destination of route
		String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

		// Waypoints
		String waypoints = "";
		for (int i = 2; i < markerPoints.size(); i++) {
			LatLng point = markerPoints.get(i);
			if (i == 2)
				waypoints = "waypoints=";
			waypoints += point.latitude + "," + point.longitude + "|";
		}

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&sensor=false&"
				+ waypoints;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/" + output
				+ "?" + parameters;

		return url;
	}

	/** A method to download json data from url */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communcate with url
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
			iStream.close();
			urlConnection.disconnect();
		}
		return data;
	}
	
	// Fetches data from url passed
	private class DownloadTask extends AsyncTask<String, Void, String> {

		// Downloading data in non-ui thread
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

		/**
		 * ParserTask is started here on the UI thread, as AsyncTask requires, so parsing also runs
		 * off the UI thread and drawing happens in its onPostExecute.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Creating ParserTask
			ParserTask parserTask = new ParserTask();

			// Starting Parsing the JSON string returned by Web Service
			parserTask.execute(result);
		}
	}

	/**
	 * Ticking the box shows the existing stop markers only when zoomed past 15. Unticking, or
	 * ticking at a lower zoom, hides them. Only visibility changes, so the stops stay in
	 * visibleMarkers and are not added again.
	 */
	public void checkParadasListener() {
		checkParadas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paradas) {

				boolean checked = ((CheckBox) paradas).isChecked();
				// Check which checkbox was clicked
				if (checked && map.getCameraPosition().zoom > 15.0) {
					for (Marker mp : markerParadasArray) {
						mp.setVisible(true);
					}
				} else {
					for (Marker mop : markerParadasArray) {
						mop.setVisible(false);
					}
				}

			}
		});
	}
	/**
	 * Shows a DialogMessage with titulo and mensaje arguments. The fragment must be attached,
	 * since getActivity supplies the fragment manager.
	 */
	private void Dialog(String titulo, String msj) {

		Bundle bundle = new Bundle();
		bundle.putString("titulo", titulo);
		bundle.putString("mensaje", msj);
		
		DialogFragment newFragment = new DialogMessage();
		newFragment.setArguments(bundle);

		newFragment.show(getActivity().getSupportFragmentManager(), "TAG");

	}

	/** A class to parse the Google Directions in JSON format */
	private class ParserTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			// Stays null when the JSON cannot be read or DirectionsJSONParser throws.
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
		 * Each route is a list of points with 'lat' and 'lng' strings. lineOptions is rebuilt for
		 * every route, so only the last route is drawn, and the detour marker goes on that route's
		 * first point.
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
			LatLng ultimoPuntoPolilinea = points.get(0);

			map.addMarker(new MarkerOptions()
					.position(ultimoPuntoPolilinea)
					.title("Desvio de recorrido")
					.snippet("DesvioRecorrido")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.desvio)));

			// Drawing polyline in the Google Map for the i-th route
			map.addPolyline(lineOptions);

		}
	}

	/**
	 * Downloads the line-code list and, for the entry whose 'linea' equals nroLinea, keeps its
	 * 'codigo' in idLinea and its 'desc' in desc; if several entries match, the last one wins. A
	 * failed download leaves the buffer empty, the JSON parse throws, and the statics keep their
	 * values.
	 */
	private class obtenerDesvios extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			StringBuilder sbResponse = new StringBuilder();

			HttpURLConnection conn = null;
			
			try {

				URL url = new URL(URL_ID_LINEAS);
				conn = (HttpURLConnection) url.openConnection();
				
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(6000);
				
				// Read in 1024-char chunks, decoded with the platform's default charset.
				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				char[] cbuf = new char[1024];
			    int len;

			    while((len = in.read(cbuf)) != -1){
			        sbResponse.append(cbuf, 0, len);
			    }

			} catch (IOException e) {
			} finally{
				
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			try {

				JSONArray jsonArray = new JSONArray(sbResponse.toString());
				JSONObject jsonObject = null;

				for (int i = 0; i < jsonArray.length(); i++) {

					jsonObject = jsonArray.getJSONObject(i);
					
					String Id = jsonObject.getString("linea");

					if (Id.equals(nroLinea)) {

						idLinea = jsonObject.getString("codigo");
						desc = jsonObject.getString("desc");
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onCancelled() {
			obtenerDesviosAsync.cancel(true);
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}

	/**
	 * Main loading step: posts {linea, tipo} as JSON, stores the reply in jsonRecorrido and parses
	 * both directions in the background. onPostExecute draws the route or defers drawing, then
	 * starts loading stops and the line code.
	 */
	private class obtenerRecorrido extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			// enable message
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			errorConexion = 0;
			
			// The permit-all thread policy applies only to this worker thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			
			try {

				HttpParams httpParameters = new BasicHttpParams();

				// Connection and socket timeouts are both 6 s.
				int timeoutConnection = 6000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 6000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				JSONObject jsonToSend = new JSONObject();

				jsonToSend.put("linea", nroLinea);
				jsonToSend.put("tipo", tipoLinea);

				String URL = URL_RECORRIDOS;
				

				HttpPost post = new HttpPost(URL);

				StringEntity se = new StringEntity(jsonToSend.toString(),
						"UTF-8");

				se.setContentType("application/json");

				post.setEntity(se);

				// Stored in the client field so onPause and onBackPressed can shut its connections
				// down.
				client = new DefaultHttpClient(httpParameters);
				HttpResponse response = client.execute(post);
				
				jsonRecorrido = EntityUtils.toString(response.getEntity());

				// Reset before parsing, so only a failure in this load shows the error toast.
				errorCarga = false;
				procesarPuntosRecorrido("Ida");
				procesarPuntosRecorrido("Vuelta");

			} catch (ClientProtocolException e) {
				
				errorConexion = 1;
			} catch (IOException e) {
				
				errorConexion = 1;
			} catch (Exception e) {
				
				errorConexion = 1;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			
			// errorConexion 0 means the request succeeded; parsing may still have failed, which
			// errorCarga reports below.
			if(errorConexion==0){
				// map is set in onMapReady; if the map callback has not come yet, drawing is left
				// for onMapReady.
				if (map != null)
					dibujarRecorrido();
				else
					recorridoPendiente = true;
				
				dialog.dismiss();
				
			}else{
				dialog.dismiss();
				Dialog("Recorridos",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
		


			if (errorCarga) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Se produjo un error para mostrar el recorrido, por favor intente cargándolo nuevamente",
						Toast.LENGTH_LONG).show();
			}
			
			// Stops and the line code load only when the system does not report low memory.
			// Without them no stop markers appear, and arrival queries end with the no-services
			// message.
			if (!getAvailableMemory().lowMemory) {
				obtenerParadasAsync = new obtenerParadas();
				obtenerParadasAsync.execute();

				// obtiene ID de la linea para comparar y obtener desvio de recorrido
				try {
					obtenerDesviosAsync = new obtenerDesvios();
					obtenerDesviosAsync.execute();
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Reads the 'paradas' array from jsonRecorrido, so it must run after obtenerRecorrido has
	 * stored the reply.
	 */
	private class obtenerParadas extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {

			try {
				// Replaced on every run; obtenerCortes reads it.
				puntosParada = new ArrayList<Point2D.Double>();
				puntosParada.clear();

				JSONObject json = new JSONObject(jsonRecorrido.toString());

				String cadjson = json.getString("paradas");

				JSONArray arregloJ = new JSONArray(cadjson);

				for (int i = 0; i < arregloJ.length(); i++) {

					JSONObject jsonTmp = arregloJ.getJSONObject(i);

					String cadjson2 = jsonTmp.getString("geoJson");

					JSONObject json2 = new JSONObject(cadjson2);

					String cadjson3 = json2.getString("coordinates");

					String nroParada = jsonTmp.getString("numero");

					JSONArray listCoordenadas = new JSONArray(cadjson3);

					String coords = listCoordenadas.toString().replaceAll(
							"\\[|\\]", "");

					String[] point = coords.split(",");
					Point2D.Double ptemp = new Point2D.Double(
							Double.parseDouble(point[0]),
							Double.parseDouble(point[1]));

					Point2D.Double puntoAux = projCoordenadas
							.inverseTransform(ptemp, new Point2D.Double());

					puntosParada.add(puntoAux);

					// The trip's origin and destination stops are split off, get the
					// custom_marker1 icon and are drawn at once; other stops wait for the camera
					// listener. Both kinds carry the 'Parada' snippet, so tapping either one
					// queries arrivals.
					if (nroParada.equals(paradaOrigen)
							|| nroParada.equals(paradaDestino)) {
						markerParadas = new MarkerOptions().position(
								new LatLng(puntoAux.y, puntoAux.x)).title(
								nroParada).snippet("Parada");

						markersParadaArray1.add(markerParadas);
					} else {
						markerParadas = new MarkerOptions().position(
								new LatLng(puntoAux.y, puntoAux.x)).title(
								nroParada).snippet("Parada");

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

			try {// poner paradas origen/destino
			for (MarkerOptions m : markersParadaArray1) {

				marker1 = ((LayoutInflater) getActivity().getSystemService(
						getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.custom_marker1, null);
				TextView numTxt = (TextView) marker1.findViewById(R.id.num_txt);
				numTxt.setText(m.getTitle());

				// The icon is rendered from a view showing the stop number, one bitmap per stop.
				markerParada1 = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(m.getPosition().latitude, m
										.getPosition().longitude))
						.icon(BitmapDescriptorFactory
								.fromBitmap(createDrawableFromView(getActivity(),
										marker1))).snippet(m.getSnippet())
						.alpha(0.8f).title(m.getTitle()));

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
	 * Splits a line name with SMS_RESPONSE_BUSLINE_NAME_PATTERN. Group 1 is the line; group 2 is a
	 * flag code translated through the letter table, so 'V' gives 'Verde', and an unknown code is
	 * kept as it is. Without a match, the whole text is returned with a null flag.
	 */
	private String[] getFormattedBuslineAndFlag(String text) {

		SMS_RESPONSE_BUSLINE_NAME_PATTERNS = new MapBuilder(
				new LinkedHashMap()).put("R", "Roja").put("V", "Verde")
				.put("N", "Negra").put("NNoct.", "Negra Nocturna")
				.put("A", "Aeropuerto").get();

		String busline[] = new String[2];

		Matcher matcher = SMS_RESPONSE_BUSLINE_NAME_PATTERN.matcher(text);
		boolean encuentra = matcher.find();

		if (encuentra) {
			SMS_RESPONSE_BUSLINE_NAME_PATTERNS = new MapBuilder(
					new LinkedHashMap()).put("R", "Roja").put("V", "Verde")
					.put("N", "Negra").put("NNoct.", "Negra Nocturna")
					.put("A", "Aeropuerto").get();

			busline[0] = matcher.group(1);
			busline[1] = (String) SMS_RESPONSE_BUSLINE_NAME_PATTERNS
					.get(matcher.group(2));

			if (busline[1] == null) {
				busline[1] = matcher.group(2);
			}
		} else {
			busline[0] = text;
		}

		return busline;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. This says nothing about whether the
	 * servers can be reached.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(getActivity().CONNECTIVITY_SERVICE);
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

	/**
	 * Draws the line's stops from the local DataBase instead of the web reply, labelling each icon
	 * with its cod_sms value. It adds markers directly, so it must run on the UI thread with map
	 * set.
	 */
	private void obtenerParadasRecorrido() {

		JSONArray paradasRecorrido = db.getParadasRecorrido(nroLinea);
		paradasRecorrido.length();

		try {
			for (int i = 0; i < paradasRecorrido.length(); i++) {

				JSONObject jsonTmp = paradasRecorrido.getJSONObject(i);

				String calle = jsonTmp.getString("calle");
				String interseccion = jsonTmp.getString("interseccion");
				String codSms = jsonTmp.getString("cod_sms");
				double orden = jsonTmp.getDouble("orden");
				double latitud = jsonTmp.getDouble("latitud");
				double longitud = jsonTmp.getDouble("longitud");

				View vistaMarker = ((LayoutInflater) getActivity().getSystemService(
						getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.custom_marker1, null);
				TextView numTxt = (TextView) vistaMarker.findViewById(R.id.num_txt);
				numTxt.setText(String.valueOf(codSms));

				// Shifts the position 0.0005 degrees of latitude north of the stored point, about
				// 55 m.
				markerParadas = new MarkerOptions()
						.position(new LatLng(latitud + 0.0005, longitud))
						.title(nroParada)
						.snippet("Parada")
						.icon(BitmapDescriptorFactory
								.fromBitmap(createDrawableFromView(getActivity(),
										vistaMarker)))
						.alpha(0.8f);

				map.addMarker(markerParadas);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches next arrivals for the tapped stop nroParada and line code desc, and formats them as
	 * one entry per line, such as 'Linea 35R: 5min.  siguiente 12min.'. With no code, or on any
	 * error, the result stays empty and the dialog says no services were found.
	 */
	private class obtenerCuandoLlegaParada extends
			AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// enable message
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("¿Cuándo llega?");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {

				respCuandoLlega = "";
				// desc comes from obtenerDesvios; the query is skipped until that task has filled
				// it.
				if (desc == null) {
					desc = "";
				}

				if (!desc.equals("")) {

					respCuandoLlega = "";
					cadenaArribos = "";

					// desc must be numeric, or parseInt throws and the empty result is reported.
					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(nroParada,
									Integer.parseInt(desc), false);

					for (int i = 0; i < listaCuandoLlega.size(); i++) {

						if (listaCuandoLlega.get(i).getEsAdaptado()
								.equals("True")) {
							
							// Each arrival becomes 'line flag: arrival -', with '(Adaptado)' added
							// when getEsAdaptado is 'True'. Any literal 'null' from missing fields
							// is removed from the text.
							respCuandoLlega += listaCuandoLlega.get(i)
									.getLinea()
									+ " "
									+ listaCuandoLlega.get(i)
											.getAbrevBandera()
									+ ": (Adaptado) "
									+ listaCuandoLlega.get(i).getArribo()
									+ " -";

							 respCuandoLlega = respCuandoLlega.replace("null","");

						} else {
							
							respCuandoLlega += listaCuandoLlega.get(i).getLinea()
									+ " "
									+ listaCuandoLlega.get(i).getAbrevBandera()
									+ ": "
									+ listaCuandoLlega.get(i).getArribo() + " -";

							 respCuandoLlega = respCuandoLlega.replace("null","");
						}

					}
					respCuandoLlega = respCuandoLlega.replace(
							": (Adaptado)", ":(Adaptado)");
					respCuandoLlega = respCuandoLlega.replace(
							"Resultado: ", "");
					respCuandoLlega = respCuandoLlega.replace(
							"\t           \n\n                       "
									, "");

					// With a '<br>' tail, keeps the text up to one character before the first '<'.
					// Otherwise it drops the final character, the trailing '-' separator.
					if (respCuandoLlega.contains("<br>")) {
						respCuandoLlega = respCuandoLlega.substring(0, respCuandoLlega.indexOf("<") - 1);
					} else {
						respCuandoLlega = respCuandoLlega.substring(0, respCuandoLlega.length() - 1);
					}

					// Each piece is 'line: time'. The flag word of the line part is reduced to a
					// letter, so '35 ROJA' becomes '35R' and ' UNICO' disappears.
					String respArray[] = respCuandoLlega.split("-");

					for (int i = 0; i < respArray.length; i++) {

						String output = respArray[i].substring(respArray[i].indexOf(":") + 1);

						String linea = respArray[i].substring(0, respArray[i].indexOf(":"));
						linea = linea.replace(" ROJO", "R").replace(" ROJA", "R")
								.replace(" UNICO", "").replace(" UNICA", "")
								.replace(" NEGRA", "N").replace(" NEGRO", "N")
								.replace(" VERDE", "V").replace(" AEROPUERTO", "A").trim();

						String cuandollega = output.trim();
						
						// The first arrival of a line appends 'Linea 35R: 5min.  35R@-', leaving
						// '35R@' as a placeholder, and a later arrival of the same line replaces
						// it with 'siguiente …'. Times containing 'min' are reformatted, those
						// containing 'egando' count as 0min, and anything else is treated as a
						// departure hour.
						if (cadenaArribos.contains("Linea " + linea + ":")) {
							String cuandoLlegaFinal = "";

							if (cuandollega.contains("min")) {
								cuandoLlegaFinal = cuandollega.replace(" min", "min.");
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente " + cuandoLlegaFinal + "  ");

							} else if (cuandollega.contains("egando")) {
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente 0min  ");

							} else {

								cuandoLlegaFinal = (cuandollega.concat("hs"))
										.replace(" hs", "hs");
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente " + cuandoLlegaFinal
										+ " llega 1min. despues ");

							}
						} else {
							if (cuandollega.contains("min")) {

								String txtTmp = "";
								txtTmp = cuandollega.replace(" min", "min.");
								cadenaArribos += "Linea " + linea + ": "
										+ txtTmp + "  " + linea + "@-";

							} else if (cuandollega.contains("egando")) {
								cadenaArribos += "Linea " + linea
										+ ": 0min  " + linea + "@-";
							} else {
								cadenaArribos += "Linea " + linea
										+ ": Prox. serv. sale "
										+ (cuandollega.concat("hs"))
												.replace(" hs", "hs")
										+ " llega 1min. despues " + linea + "@-";
							}
						}
					}

					// Removes placeholders that no later arrival filled, together with following
					// spaces, then drops the final '-'. 'Linea 35R: 5min.  35R@-' becomes 'Linea
					// 35R: 5min.  '.
					cadenaArribos = cadenaArribos.replaceAll("[^@\\s]*@\\s*",
							"");
					cadenaArribos = cadenaArribos.substring(0,
							cadenaArribos.length() - 1);
					respCuandoLlega  = cadenaArribos;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the shared dialog slot before the result is shown.
			dialog.dismiss();

			try {

				respCuandoLlega = respCuandoLlega.replace("ï»¿Resultado: ", "");
				if (respCuandoLlega.equals("")) {
					respCuandoLlega = "No se encontraron servicios cerca de la parada";
				}

				Dialog("¿Cuándo llega?", respCuandoLlega);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Records a usage statistic with code '5' through GuardaEstadistica off the UI thread;
	 * onCreateView starts it once per call.
	 */
	private class guardarEstadistica extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {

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
	 * Started by the map filter button. It posts the same {linea, tipo} body as obtenerRecorrido,
	 * with 10 s timeouts, and shows the reply as two list rows.
	 */
	private class obtenerDetalleRecorrido extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// enable message
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Obteniendo detalle del recorrido...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try {

				HttpParams httpParameters = new BasicHttpParams();

				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				JSONObject jsonToSend = new JSONObject();

				jsonToSend.put("linea", nroLinea);
				jsonToSend.put("tipo", tipoLinea);

				String URL = URL_RECORRIDOS_DETALLE;

				HttpPost post = new HttpPost(URL);

				StringEntity se = new StringEntity(jsonToSend.toString(),
						"UTF-8");

				se.setContentType("application/json");

				post.setEntity(se);

				// A local client, separate from the client field, so onPause does not shut it
				// down.
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpResponse response = client.execute(post);

				jsonRecorridoDetalle = EntityUtils.toString(response
						.getEntity());

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			try {

				String[] lineas;

				// The reply must be a JSON array whose element 0 is the outbound text and element
				// 1 the return text. Anything else is only printed and no list appears, though the
				// progress dialog is still dismissed below.
				JSONArray array2 = new JSONArray(jsonRecorridoDetalle);
				String ida = "";
				String vuelta = "";

				ida = array2.getString(0);
				vuelta = array2.getString(1);

				lineas = new String[] { "IDA: " + ida, "VUELTA: " + vuelta };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();

				View vistaLayout = inflater.inflate(
						R.layout.recorridos_detalle, null);
				builder.setView(vistaLayout);

				builder.setTitle("Recorrido línea: " + nroLinea);
				ListView listaImagenes = (ListView) vistaLayout
						.findViewById(R.id.listView1);
				ArrayAdapter adp = new ArrayAdapter(getActivity(),
						R.layout.custom_listitem, lineas);
				listaImagenes.setAdapter(adp);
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

	
	/**
	 * lowMemory reflects the system's own low-memory flag; obtenerRecorrido checks it before
	 * loading stops.
	 */
	private ActivityManager.MemoryInfo getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(getActivity().ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo;
	}

	/**
	 * Byte size of a bitmap. getByteCount exists only from API 12 (HONEYCOMB_MR1), so older
	 * systems multiply row bytes by height: 4-byte pixels, 100 wide and 50 high, give 400*50 =
	 * 20000.
	 */
	protected int sizeOf(Bitmap bitmap) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {

			return bitmap.getRowBytes() * bitmap.getHeight();

		} else {

			return bitmap.getByteCount();

		}
	}

	/**
	 * Fetches current traffic incidents, keeps those of subtype '1' within 200 m of any stop in
	 * puntosParada, and draws them with the cortes icon. It depends on obtenerParadas having
	 * filled puntosParada.
	 */
	private class obtenerCortes extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg0) {

			errorConexion = 0;

			Location locationA;
			Location locationB;
			double latitud2, longitud2;

			try {
				List<NameValuePair> PostArguments = new ArrayList<NameValuePair>(
						1);

				PostArguments.add(new BasicNameValuePair("nuevo", "1"));
				PostArguments.add(new BasicNameValuePair("tipo", "1"));
				PostArguments.add(new BasicNameValuePair("session_id",
						"YOUR_SESSION_ID"));

				String URL = URL_CORTES;

				HttpPost postRequest = new HttpPost(URL);

				postRequest.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				UrlEncodedFormEntity formEntity;

				formEntity = new UrlEncodedFormEntity(PostArguments, "UTF-8");

				postRequest.setEntity(formEntity);
				HttpResponse response;

				HttpClient client = new DefaultHttpClient();
				response = client.execute(postRequest);

				jsonCortes = EntityUtils.toString(response.getEntity());

				JSONArray arregloJ = new JSONArray(jsonCortes);
				JSONObject jsonTmp;

				// Element 0 of the reply is skipped; incidents are read from index 1.
				for (int i = 1; i < arregloJ.length(); i++) {

					jsonTmp = arregloJ.getJSONObject(i);

					String cadjson = jsonTmp.getString("coordenadas");

					JSONObject json = new JSONObject(cadjson);

					String cadjson2 = json.getString("point");

					String descripcionCorte = jsonTmp.getString("descripcion");
					JSONObject jsonPoint = new JSONObject(cadjson2);

					String titulo = jsonTmp.getString("titulo");

					String idSubTipo = jsonTmp.getString("id_subtipo");

					double lat = Double
							.parseDouble(jsonPoint.getString("lat"));
					double lng = Double
							.parseDouble(jsonPoint.getString("lng"));

					locationA = new Location("punto");

					locationA.setLatitude(lat);
					locationA.setLongitude(lng);

					// Each stop within 200 m adds its own copy of the incident, so one incident
					// near three stops yields three identical markers.
					for (int j = 0; j < puntosParada.size(); j++) {

						latitud2 = puntosParada.get(j).y;
						longitud2 = puntosParada.get(j).x;

						locationB = new Location("punto1");

						locationB.setLatitude(latitud2);
						locationB.setLongitude(longitud2);

						if (locationA.distanceTo(locationB) < 200) {
							if (idSubTipo.equals("1")) {
								markerCortes = new MarkerOptions()
										.position(new LatLng(lat, lng))
										.title(descripcionCorte)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.cortes))
										.snippet(
												"CORTE (" + titulo.trim()
														+ " )");

								markersCortesArray.add(markerCortes);

							}

						}

					}
				}

			} catch (ClientProtocolException e) {

			} catch (IOException e) {
				errorConexion = 1;
			} catch (Exception e) {
				errorConexion = 1;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			// Only an IOException or another general exception sets the error flag. A
			// ClientProtocolException leaves it at 0, so any markers collected so far are drawn
			// without the dialog.
			if(errorConexion==0){
			for (MarkerOptions m : markersCortesArray) {

				Marker mTemp = map
						.addMarker(new MarkerOptions()
								.position(
										new LatLng(m.getPosition().latitude, m
												.getPosition().longitude))
								.icon(m.getIcon()).snippet(m.getSnippet())
								.alpha(0.8f).title(m.getTitle()));
				// The live markers are kept in markersCortesArray1, alongside the options list.
				markersCortesArray1.add(mTemp);

			}
			}else{
				Dialog("Cortes",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
		}

		@Override
		protected void onCancelled() {
			obtenerCortesAsync.cancel(true);
		}
	}

}
