/*
 * Shows a bus line's route and stops on a map during a trip, works out which nearby stop the rider
 * is standing at, then follows each next stop and the distance to an optional destination.
 * onCreateView wires the layout, starts GPS updates for MyLocationListener1 and posts an ongoing
 * notification; onMapReady then queues background tasks that fetch the route, the stops and the
 * line codes, which hand results to each other through fields such as jsonRecorrido, puntosParada
 * and desc. Location fixes reach onLocationChanged, which asks the rider to confirm the nearest
 * stop by buttons or by voice. Confirming sets paradaOrden and the "Act:" text, and from then on a
 * TextWatcher on that text and obtenerSiguienteParada step through the stops by order from the
 * local DataBase, drawing a marker, a circle and a proximity alert for each.
 */
package com.jalvitro.movirosario.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.app.PararTrayecto;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ParadasLista;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.DirectionsJSONParser;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.MapBuilder;
import com.jalvitro.movirosario.utils.MyLocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback through getMapAsync and as a LocationListener registered by
 * localizacion and localizacion1; onDestroyView unregisters it.
 */
public class TrayectoMap extends Fragment implements
		LocationListener, OnMapReadyCallback {
	/**
	 * Filled by obtenerDesvios with the "codigo" of the entry whose "linea" equals nroLinea.
	 */
	private static String idLinea;
	public static final String URL_ID_LINEAS = "http://203.0.113.10/movirosario/idlineas.json";
	/**
	 * Fixed camera position with zoom 15.5 and tilt 25 that onGoToRos passes to changeCamera.
	 */
	static final CameraPosition ROS = new CameraPosition.Builder()
			.target(new LatLng(-32.948488, -60.645571)).zoom(15.5f).bearing(0)
			.tilt(25).build();
	public static final String URL_CORTES = "http://www.movilidadrosario.gob.ar/ajax/incidencias.php";
	private static final String URL_RECORRIDOS = "http://infomapa.rosario.gov.ar/emapa/tup/TransporteUrbano/buscarLinea.htm";
	private static final String URL_RECORRIDOS_DETALLE = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/traerRecorrido.htm";
	/**
	 * t1 is replaced on every tts() call; it is static so the anonymous OnInitListener can reach
	 * the instance it belongs to.
	 */
	public static TextToSpeech tts, t1;
		
	LocationListener mlocListener;
	LocationListener trayectoListener;

	
	ArrayList<Point2D.Double> puntosParada;
	/**
	 * Turns projected coordinates from the route service into geographic ones through
	 * inverseTransform; the result has longitude in x and latitude in y, so every caller builds
	 * LatLng(pt.y, pt.x).
	 */
	Projection projCoordenadas = ProjectionFactory
			.getNamedPROJ4CoordinateSystem("epsg:22185");
	/**
	 * Live stop markers on the map, shown or hidden by the camera listener and the check box;
	 * markersParadaArray holds the options built off the UI thread before they become these
	 * markers.
	 */
	private List<Marker> markerParadasArray = new ArrayList<Marker>();
	ArrayList<Polyline> polylines = new ArrayList<Polyline>();

	/**
	 * jsonRecorrido is written by obtenerRecorrido and read by procesarPuntosRecorrido and
	 * obtenerParadas, so it must be filled before either of those runs.
	 */
	private static String jsonRecorrido, jsonCortes;
	public static String jsonRecorridoDetalle;

	/**
	 * Static so the inflated layout, with its embedded map fragment, survives to the next fragment
	 * instance; onCreateView detaches it from its old parent before handing it back.
	 */
	private static View view;
	/**
	 * Shows "Prox: calle Y interseccion" for the next stop; afterTextChanged and
	 * MyLocationListener1 compare it with the current stop text.
	 */
	public static TextView TextView01;
	protected GoogleMap map;

	/**
	 * Reused holders for the options last built; each loop adds its own copy to a list or the map,
	 * so only the latest value is kept here.
	 */
	MarkerOptions markerParadas, markerCortes, markerOrigen, markerDestino,
			puntoDestino;
	MarkerOptions markerArrowIda;
	MarkerOptions markerArrowVuelta;
	PolylineOptions lineIda = null;
	PolylineOptions lineVuelta = null;
	private List<MarkerOptions> markersArrowArrayIda = new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersArrowArrayVuelta = new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersParadaArray = new ArrayList<MarkerOptions>();
	private obtenerParadas obtenerParadasAsync = null;
	private obtenerDesvios obtenerDesviosAsync = null;
	private obtenerRecorrido obtenerRecorridoAsync = null;
	private obtenerDetalleRecorrido obtenerDetalleRecorridoAsync = null;
	private guardarEstadistica guardarEstadisticaAsync = null;

	private ProgressDialog dialog;
	HttpClient client, secondClient;
	private LinearLayout paradas;
	CheckBox checkParadas;
	public static String coordenadasOrigen;
	public static String coordenadasDestino;
	private static String desc;

	private String color;

	ArrayList<LatLng> markerPoints;

	/**
	 * Static so the static borrarCiculos can clear it; at most the circle of the current next stop
	 * should remain, since the TextWatcher empties it before each new stop.
	 */
	private static List<Circle> markerCirculos = new ArrayList<Circle>();
	/**
	 * cont counts location fixes in onLocationChanged; contPrimerParada is 1 while the stop text
	 * is leaving the "Esperando ubicación..." placeholder.
	 */
	int cont, contPrimerParada;

	public static LocationManager mlocManager;
	public static PendingIntent pendingIntent;

	List<ProximoArribo> listaCuandoLlega;

	/**
	 * When true, next-stop lookups add 3 to the stop order and the next-stop text and its icon are
	 * hidden.
	 */
	public static boolean informarCadaVariasCuadras;
	int locationCount = 0;
	public static String nroLinea = "";
	/**
	 * Order of the current stop along the line; set by the confirm button and advanced by
	 * obtenerSiguienteParada to the order of the stop it finds.
	 */
	public static double paradaOrden;
	String paradaCalle, paradaInterseccion;
	/**
	 * Set to 1 when the arrival warning fires and reset only in onCreateView, so each trip warns
	 * once.
	 */
	int contAviso = 0;

	private obtenerCortes obtenerCortesAsync = null;
	private List<MarkerOptions> markersCortesArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCortesArray1 = new ArrayList<Marker>();
	/**
	 * Two case-insensitive alternatives: "Linea X: … Nmin … Nmts" with an optional "siguiente …
	 * Nmin … Nmts" second arrival (groups 1 to 5), or "Linea X: … HH:MMhs … Nmin" (groups 6 to 9);
	 * the [^-] classes keep a match inside one dash-separated arrival.
	 */
	private static final Pattern SMS_RESPONSE_PATTERN = Pattern
			.compile(
					"Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+)min[^-]*?(\\d+)mts(?:[^-]*?siguiente[^-]*?(\\d+)min[^-]*?(\\d+)mts)?|Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+):(\\d+)hs[^-]*?(\\d+)min",
					Pattern.CASE_INSENSITIVE);

	private static Pattern SMS_RESPONSE_BUSLINE_NAME_PATTERN;
	private static Map SMS_RESPONSE_BUSLINE_NAME_PATTERNS;

	private DataBase db;
	/**
	 * localizParadasBusqueda is 1 while localizarParadasCercanas runs; errorTrayecto set to 1
	 * stops all further work in MyLocationListener1.
	 */
	int localizParadasBusqueda, errorTrayecto;
	/**
	 * 1 while a "¿Se encuentra en la parada…?" question is on screen, so later fixes do not ask
	 * again; both answer buttons put it back to 0.
	 */
	int dialogContador;
	int errorConexion, errorLocalizacion;
	/**
	 * Destination from the fragment arguments; both stay 0 when none was passed, which onMapReady
	 * reads as "no destination marker".
	 */
	double latitud, longitud;
	String nroParada;
	/**
	 * Result of the stop search: 0 none, 1 only an outbound ("I") stop, 2 only a return ("V")
	 * stop, 3 both; 4 is set only by the NO button after the outbound stop of state 3 is rejected.
	 */
	int existeParadaCercana;
	public static TextView siguienteParada;
	String calleCercanaIda, interseccionCercanaIda, paradaCercanaIda,
			calleCercanaVuelta, interseccionCercanaVuelta, paradaCercanaVuelta;
	double distanciaParadaIda, distanciaParadaVuelta;
	/**
	 * 1 once the rider confirmed a stop, which stops the search in onLocationChanged; the NO
	 * button sets it back to 0.
	 */
	int paradaEspera;
	SharedPreferences sharedPreferences;
	/**
	 * While true, all three TextWatcher callbacks do nothing; it is set just before the timed "EN
	 * VIAJE..." text.
	 */
	public static boolean evitarListenerTextView = false;
	Button btnParadaCercanaSI;
	Button btnParadaCercanaNO;
	TextView txtParadaCercana, txtDistancia;
	/**
	 * Becomes true when the outbound stop of state 3 is rejected, so a later confirm in state 3
	 * uses the return stop.
	 */
	boolean rechazoPrimerParada;
	double ordenCercanaIda, ordenCercanaVuelta;
	/**
	 * noCalle/noInterseccion hold the last rejected stop and are compared with each new search
	 * result; calleCercanaT/interseccionCercanaT hold the stop being asked about and are copied
	 * into the first pair when NO is pressed.
	 */
	String noCalleCercana = "1", noInterseccionCercana = "2",
			calleCercanaT = "1", interseccionCercanaT = "2";
	private static final String tipoLinea = "Urbano";
	/**
	 * Coordinates of the next stop found by obtenerSiguienteParada; MyLocationListener1 measures
	 * the rider's distance to this point.
	 */
	double paradaLat;
	double paradaLon;

	/**
	 * Request code that onActivityResult matches to recognise the speech recognizer's answer.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;
	public String tipo;
	String respCuandoLlega;
	/**
	 * Rider's latest position from onLocationChanged or localizacion1; obtenerUbicacion treats a
	 * latitude of 0 as "no fix".
	 */
	double latitude, longitude;
	String cuadrasRecorrido, paradaDestino, paradaOrigen;
	/**
	 * Built in obtenerCuandoLlegaParada, one "Linea X: …" entry per line, with "X@" placeholders
	 * that a second arrival replaces.
	 */
	String cadenaArribos = "";

	// Request updates at startup
	private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 20; // in Meters
	/**
	 * Used for both the trip GPS listener and the map listeners; localizacion and localizacion1
	 * pass 0 metres instead of the distance above.
	 */
	private static final long MINIMUM_TIME_BETWEEN_UPDATE = 3000; // in Milliseconds

	// Keys of the destination point saved in preferences
	private static final String POINT_LATITUDE_KEY = "POINT_LATITUDE_KEY";
	/**
	 * Keys in the preferences file named after this class that hold the destination between
	 * saveCoordinatesInPreferences and retrievelocationFromPreferences.
	 */
	private static final String POINT_LONGITUDE_KEY = "POINT_LONGITUDE_KEY";

	/**
	 * Builds or reuses the view, stores the destination, starts GPS tracking, posts the "Finalizar
	 * Trayecto" notification and wires the stop text watcher and buttons; the map itself is set up
	 * later in onMapReady.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view can have only one parent, so the reused static view is removed from its previous
		// container before it is returned again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();

			if (parent != null) {
				parent.removeView(view);
			}
		}

		// Inflating a second time throws InflateException because the layout's map fragment is
		// already registered; in that case the earlier static view is kept.
		try {
			view = inflater.inflate(R.layout.trayecto_map, container, false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
		}
		((SupportMapFragment) getChildFragmentManager().findFragmentById(
				R.id.txtPickerOutput)).getMapAsync(this);

		contAviso = 0;

		Button BtnParadas = (Button) view.findViewById(R.id.Button02);

		LinearLayout ac = (LinearLayout) view.findViewById(R.id.acreditado);
		final RelativeLayout backgrd1 = (RelativeLayout) view
				.findViewById(R.id.backgrd1);
		final RelativeLayout relativeLayout1 = (RelativeLayout) view
				.findViewById(R.id.relativeLayout1);
		ac.setBackgroundResource(R.drawable.indic_background);

		db = new DataBase(getActivity()
				.getApplicationContext());

		// getDouble returns 0.0 for a missing key, and a missing arguments bundle throws, which is
		// caught; either way latitud and longitud stay 0.
		try {
			latitud = getArguments().getDouble("latitud");
			longitud = getArguments().getDouble("longitud");
		} catch (Exception e) {

		}
		
		// Floats keep about 7 significant digits, so a value near 60 degrees keeps roughly
		// 0.000004 degrees, well under a metre on the ground.
		try {
			saveCoordinatesInPreferences((float) latitud, (float) longitud);
		} catch (Exception e) {

		}
		
		// Records one usage statistic each time the view is created.
		try {
			guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
		} catch (Exception e) {
			
		}

		// Static, so localizacion1 and obtenerSiguienteParada register their listener and
		// proximity alerts on the same manager.
		mlocManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);

		// desc is reset so obtenerCuandoLlegaParada reports "no data" until obtenerDesvios finds
		// this line's code.
		nroLinea = getArguments().getString("linea");
		desc = null;
		try {
			// GPS-only updates at most every 3000 ms and 20 m feed the destination distance and
			// detour check; a failure, for instance missing permission, is swallowed and the trip
			// is simply not tracked.
			trayectoListener = new MyLocationListener1();
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCECHANGE_FOR_UPDATE,
					trayectoListener); 
		} catch (Exception e) {
				
		}

		Intent notificationIntent = new Intent(getActivity(),
				PararTrayecto.class);

		PendingIntent contentIntent = null;
		// Using the current time as request code makes each notification's PendingIntent distinct
		// from earlier ones.
		contentIntent = PendingIntent.getActivity(getActivity(),
				(int) System.currentTimeMillis(), notificationIntent, 0);

		// Notification.Builder.build() exists only from API 16, so older devices use
		// getNotification(); both post with id 0, so a new trip replaces the previous
		// notification.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

			Notification noti = new Notification.Builder(getActivity())
					.setContentTitle("Finalizar Trayecto")
					.setContentText("Presione para finalizar el trayecto")
					.setSmallIcon(R.drawable.ico_notificacion)
					.setContentIntent(contentIntent).setOngoing(true)
					.setAutoCancel(true).getNotification();

			((NotificationManager) getActivity().getSystemService(
					getActivity().NOTIFICATION_SERVICE)).notify(0, noti);
		} else {
			Notification noti1 = new Notification.Builder(getActivity())
					.setContentTitle("Finalizar Trayecto")
					.setContentText("Presione para finalizar el trayecto")
					.setSmallIcon(R.drawable.ico_notificacion)
					.setContentIntent(contentIntent).setAutoCancel(true)
					.setOngoing(true).build();

			((NotificationManager) getActivity().getSystemService(
					getActivity().NOTIFICATION_SERVICE)).notify(0, noti1);

		}

		// The box starts checked, yet stop markers stay hidden until the camera listener sees a
		// zoom above 14.
		checkParadas = (CheckBox) view.findViewById(R.id.chkParadas);
		checkParadas.setChecked(true);
		checkParadasListener();

		TextView txtLinea = (TextView) view.findViewById(R.id.txtLinea);
		txtLinea.setText(nroLinea);

		txtParadaCercana = (TextView) view.findViewById(R.id.txtParadaCercana);
		txtDistancia = (TextView) view.findViewById(R.id.txtDistancia);

		siguienteParada = (TextView) view.findViewById(R.id.parada);
		TextView01 = (TextView) view.findViewById(R.id.TextView01);

		final Button btnFilter = (Button) view.findViewById(R.id.btn_mapfilter);

		paradas = (LinearLayout) view.findViewById(R.id.linParadas);
		paradas.setVisibility(View.GONE);

		btnParadaCercanaSI = (Button) view.findViewById(R.id.Button01);
		btnParadaCercanaNO = (Button) view.findViewById(R.id.button1);

		// In the every-several-blocks mode the next-stop line and its icon are hidden.
		if (TrayectoMap.informarCadaVariasCuadras == true) {
			TextView01.setVisibility(View.INVISIBLE);
			ImageView ImageView = (ImageView) view
					.findViewById(R.id.ImageView01);
			ImageView.setVisibility(View.INVISIBLE);

		} else {
			TextView01.setVisibility(View.VISIBLE);
			ImageView ImageView = (ImageView) view
					.findViewById(R.id.ImageView01);
			ImageView.setVisibility(View.VISIBLE);

		}
		// Drives stop progression: every setText on siguienteParada runs these three callbacks
		// synchronously, before setText returns to its caller.
		siguienteParada.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				// beforeTextChanged still sees the old text; if it was the waiting placeholder,
				// the change is the first confirmed stop and onTextChanged only looks up the next
				// stop without advancing.
				if (evitarListenerTextView == false) {
					if (siguienteParada.getText().equals(
							"Esperando ubicación...")) {
						contPrimerParada = 1;
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (evitarListenerTextView == false) {
					// Clears the circle of the previous stop before obtenerSiguienteParada draws
					// the new one.
					for (Circle marker : markerCirculos) {
						marker.remove();
					}
					markerCirculos.clear();
					if (contPrimerParada == 1) {
						contPrimerParada = 0;
						db = new DataBase(getActivity()
								.getApplicationContext());

						JSONArray s1;
						// In the every-several-blocks mode the lookup skips ahead: with
						// paradaOrden 12 the query asks for order 15.
						if (informarCadaVariasCuadras == false) {
							s1 = db.getSiguienteParada(nroLinea, paradaOrden);
						} else {
							s1 = db.getSiguienteParada(nroLinea,
									paradaOrden + 3);
						}
						int longitud = s1.length();

						String calle = "";
						String interseccion = "";

						try {
							// If the query returns several rows the last one wins; an empty result
							// leaves both strings empty and the line reads "Prox:  Y ".
							for (int i = 0; i < s1.length(); i++) {
								JSONObject jsonObject = s1.getJSONObject(i);
								calle = jsonObject.getString("calle");
								interseccion = jsonObject
										.getString("interseccion");
							}
						} catch (Exception e) {

						}

						try {
							TextView01.setText("Prox: " + calle + " Y "
									+ interseccion);
						} catch (Exception e) {

						}

					} else {

						// Any value other than 0 keeps paradaOrden, so this advances from the
						// stored order and fills paradaCalle and paradaInterseccion, which the
						// next line shows.
						obtenerSiguienteParada(1);
						TextView01.setText("Prox: " + paradaCalle + " Y "
								+ paradaInterseccion);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (evitarListenerTextView == false) {
					String txtActual = siguienteParada.getText().toString()
							.replace("Act: ", "");
					String txtProx = TextView01.getText().toString()
							.replace("Prox: ", "");

					// Equal current and next text means the end of the line was reached, so the
					// next stop wraps back to the first one (order 0, or 3 in the skip-ahead mode)
					// and obtenerSiguienteParada(0) resets paradaOrden.
					if (txtActual.equals(txtProx)) {

						JSONArray s1;
						db = new DataBase(getActivity()
								.getApplicationContext());
						if (informarCadaVariasCuadras == false) {
							s1 = db.getSiguienteParada(nroLinea, 0);
						} else {
							s1 = db.getSiguienteParada(nroLinea, 3);
						}
						int longitud = s1.length();

						String calle = "";
						String interseccion = "";

						try {
							for (int i = 0; i < s1.length(); i++) {
								JSONObject jsonObject = s1.getJSONObject(i);
								calle = jsonObject.getString("calle");
								interseccion = jsonObject
										.getString("interseccion");

							}
						} catch (Exception e) {

						}

						TextView01.setText("Prox: " + calle + " Y "
								+ interseccion);

						obtenerSiguienteParada(0);

						Toast.makeText(
								getActivity().getBaseContext(),
								"Próxima parada, fin de recorrido",
								Toast.LENGTH_LONG).show();

					}
					// A text containing "PRÓXIMA PARADA" is replaced by "EN VIAJE..." after 15000
					// ms; the flag is set first so that replacement does not run the watcher logic
					// again.
					if (!siguienteParada.getText().toString()
							.equals("Esperando ubicación...")
							&& siguienteParada.getText().toString()
									.contains("PRÓXIMA PARADA")
							&& !siguienteParada.getText().toString()
									.equals("EN VIAJE...")) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								evitarListenerTextView = true;
								siguienteParada.setText("EN VIAJE...");

							}
						}, 15000);
					}

				}
			}
		});
		// Fetches the written description of both directions and shows it in a dialog.
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				obtenerDetalleRecorridoAsync = new obtenerDetalleRecorrido();
				obtenerDetalleRecorridoAsync.execute();
			}
		});

		BtnParadas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(getActivity(), ParadasLista.class);
				startActivity(i);
			}
		});

		// Confirms the stop being asked about: the overlay ends up INVISIBLE, the stop search
		// stops (paradaEspera 1), and the stop order matching the current state is used; setText
		// runs the watcher before obtenerSiguienteParada advances and draws the next stop.
		btnParadaCercanaSI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				backgrd1.setVisibility(View.GONE);
				relativeLayout1.setVisibility(View.GONE);

				backgrd1.setVisibility(View.INVISIBLE);
				relativeLayout1.setVisibility(View.INVISIBLE);

				paradaEspera = 1;
				dialogContador = 0;

				if (existeParadaCercana == 1) {
					paradaOrden = ordenCercanaIda;
					siguienteParada.setText("Act: " + calleCercanaIda + " Y "
							+ interseccionCercanaIda);
					obtenerSiguienteParada(paradaOrden);
				}
				if (existeParadaCercana == 2) {
					paradaOrden = ordenCercanaVuelta;
					siguienteParada.setText("Act: " + calleCercanaVuelta + " Y "
							+ interseccionCercanaVuelta);
					obtenerSiguienteParada(paradaOrden);
				}

				if (existeParadaCercana == 3) {

					// State 3 offers the outbound stop first; once it was rejected, confirming
					// uses the return stop instead.
					if (rechazoPrimerParada == false) {
						paradaOrden = ordenCercanaIda;
						siguienteParada.setText("Act: " + calleCercanaIda
								+ " Y " + interseccionCercanaIda);
						obtenerSiguienteParada(paradaOrden);

					} else {
						paradaOrden = ordenCercanaVuelta;
						siguienteParada.setText("Act: " + calleCercanaVuelta
								+ " Y " + interseccionCercanaVuelta);
						obtenerSiguienteParada(paradaOrden);
					}

				}
				if (existeParadaCercana == 4) {

					paradaOrden = ordenCercanaVuelta;
					siguienteParada.setText("Act: " + calleCercanaVuelta + " Y "
							+ interseccionCercanaVuelta);
					obtenerSiguienteParada(paradaOrden);

				}

			}
		});

		// Rejects the stop being asked about: it is remembered so the same stop is not offered
		// again, and the flags are reset so the next qualifying fix searches anew.
		btnParadaCercanaNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// After rejecting the outbound stop of state 3 the state moves to 4, so the next
				// fix asks about the return stop.
				if (existeParadaCercana == 3) {

					noCalleCercana = calleCercanaT;
					noInterseccionCercana = interseccionCercanaT;
					txtParadaCercana
							.setText("Buscando paradas cercanas a su ubicación...");
					btnParadaCercanaSI.setVisibility(View.GONE);
					btnParadaCercanaNO.setVisibility(View.GONE);
					paradaEspera = 0;
					dialogContador = 0;
					rechazoPrimerParada = true;
					existeParadaCercana = 4;
				} else {

					noCalleCercana = calleCercanaT;
					noInterseccionCercana = interseccionCercanaT;
					txtParadaCercana
							.setText("Buscando paradas cercanas a su ubicación...");
					btnParadaCercanaSI.setVisibility(View.GONE);
					btnParadaCercanaNO.setVisibility(View.GONE);
					paradaEspera = 0;
					dialogContador = 0;
				}

			}
		});

		// Builds a PendingIntent equal to the one obtenerSiguienteParada registers (same action,
		// request code 0; extras do not count for equality), so an alert left by an earlier trip
		// is removed.
		try {

			Intent intent = new Intent(
					"com.jalvitro.movirosario.utils.ProximityActivity");
			pendingIntent = PendingIntent.getActivity(getActivity()
					.getBaseContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mlocManager.removeProximityAlert(pendingIntent);
		} catch (Exception e) {

		}

		return view;
	}

	/**
	 * Cancels every running background task and shuts down the HTTP client pools; it is not a
	 * Fragment callback, so it runs only when called directly.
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

		// client is only created by obtenerRecorrido, so before that task ran this throws, and the
		// exception is ignored.
		try {
			client.getConnectionManager().shutdown();
			secondClient.getConnectionManager().shutdown();

		} catch (Exception e) {

		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Removes the GPS trip listener and this fragment as listener; nothing else is unregistered
	 * here.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mlocManager != null) {
			if (trayectoListener != null)
				mlocManager.removeUpdates(trayectoListener);
			mlocManager.removeUpdates(this);
		}
	}

	/**
	 * Same cleanup as onBackPressed; location listeners stay registered until onDestroyView.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (obtenerParadasAsync != null) {
			obtenerParadasAsync.cancel(true);
		}
		if (obtenerRecorridoAsync != null) {
			obtenerRecorridoAsync.cancel(true);
		}
		if (obtenerDesviosAsync != null) {
			obtenerDesviosAsync.cancel(true);
		}
		if (obtenerCortesAsync != null) {
			obtenerCortesAsync.cancel(true);
		}
		if (obtenerDetalleRecorridoAsync != null) {
			obtenerDetalleRecorridoAsync.cancel(true);
		}

		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}

		try {
			client.getConnectionManager().shutdown();
			secondClient.getConnectionManager().shutdown();

		} catch (Exception e) {

		}
	}

	private void setUpMapIfNeeded() {
		if (map == null) {
			map.getUiSettings().setRotateGesturesEnabled(false);

			if (null != map) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(-32.954948, -60.660215), 11f));
			}

		}
	}

	/**
	 * Returns early when neither GPS nor network location is enabled; otherwise it replays the
	 * best enabled provider's last known fix and then asks that provider for updates every 3000 ms
	 * with no minimum distance.
	 */
	public void localizacion() {
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return;
		}

		((SupportMapFragment) getChildFragmentManager().findFragmentById(
				R.id.txtPickerOutput)).getMapAsync(this);

		LocationManager mapLocationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		@SuppressWarnings("deprecation")
		String provider = mapLocationManager.getBestProvider(new Criteria(),
				true);
		Location loc = mapLocationManager.getLastKnownLocation(provider);

		if (loc != null) {
			try {
				onLocationChanged(loc);
			} catch (Exception e) {

			}

		}
		mapLocationManager.requestLocationUpdates(provider,
				MINIMUM_TIME_BETWEEN_UPDATE, 0, this);
	}

	/**
	 * Every fix updates latitude and longitude; camera moves and the stop search happen only once
	 * cont reaches 3.
	 */
	@Override
	public void onLocationChanged(Location location_) {
		latitude = location_.getLatitude();
		longitude = location_.getLongitude();
		LatLng currentPosition = new LatLng(latitude, longitude);
		// cont stops at 3: fixes 1 and 2 only count, the third one runs the block below, which
		// sets cont back to 0 while searching.
		if (cont <= 2) {
			cont = cont + 1;
		}

		if (cont > 2) {

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude)) // Sets the center
																// of the map to
																// the current
																// location
					.zoom(16) // Sets the zoom
					.tilt(45) // Sets the tilt of the camera to 45 degrees
					.build(); // Creates a CameraPosition from the builder
			map.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			// The search and the question run only while no stop was confirmed and no question is
			// on screen.
			if (paradaEspera == 0 && dialogContador == 0) {
				// The search is deferred by 1000 ms, so the state checks below read the result of
				// the previous search, or of the one started by obtenerUbicacion.
				if (localizParadasBusqueda == 0) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							try {
								localizarParadasCercanas();
							} catch (Exception e) {

							}

						}
					}, 1000);

				}

				// State 0: no stop of this line within the search radius.
				if (existeParadaCercana == 0) {
					txtParadaCercana.setVisibility(View.VISIBLE);
					txtParadaCercana
							.setText("No se encuentra cerca de ninguna parada de la línea seleccionada");
					btnParadaCercanaSI.setVisibility(View.GONE);
					btnParadaCercanaNO.setVisibility(View.GONE);

				}

				if (existeParadaCercana == 1 && dialogContador == 0) {

					// When the nearest outbound stop is the one just rejected, the "searching"
					// text stays and no question is asked.
					if (noCalleCercana.equals(calleCercanaIda)
							&& noInterseccionCercana
									.equals(interseccionCercanaIda)) {

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana
								.setText("Buscando paradas cercanas a su ubicación...");
						btnParadaCercanaSI.setVisibility(View.GONE);
						btnParadaCercanaNO.setVisibility(View.GONE);
					} else {
						dialogContador = 1;

						// With accessibility audio on, the question is spoken and the speech
						// recognizer starts 4000 ms later so it does not hear the speech; its
						// answer arrives in onActivityResult.
						if (Acc_Menu.flagAudioTrayecto == true) {
							tts("¿Se encuentra en la parada de "
									+ reemplazarCalles(calleCercanaIda)
											.toLowerCase()
									+ " Y "
									+ reemplazarCalles(interseccionCercanaIda)
											.toLowerCase() + "?");

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										promptSpeechInput();

									} catch (Exception e) {
									}
								}
							}, 4000);
						}

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana
								.setText("¿Se encuentra en la parada de "
										+ calleCercanaIda
										+ " Y "
										+ interseccionCercanaIda + "?");
						btnParadaCercanaSI.setVisibility(View.VISIBLE);
						btnParadaCercanaNO.setVisibility(View.VISIBLE);
						// Remembers the stop being asked about so that NO can store it as
						// rejected.
						calleCercanaT = calleCercanaIda;
						interseccionCercanaT = interseccionCercanaIda;
					}
				}

				if (existeParadaCercana == 2 && dialogContador == 0) {

					if (noCalleCercana.equals(calleCercanaVuelta)
							&& noInterseccionCercana
									.equals(interseccionCercanaVuelta)) {

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana
								.setText("Buscando paradas cercanas a su ubicación...");
						btnParadaCercanaSI.setVisibility(View.GONE);
						btnParadaCercanaNO.setVisibility(View.GONE);
					} else {
						dialogContador = 1;

						if (Acc_Menu.flagAudioTrayecto == true) {
							tts("¿Se encuentra en la parada de "
									+ reemplazarCalles(calleCercanaVuelta)
											.toLowerCase()
									+ " Y "
									+ reemplazarCalles(interseccionCercanaVuelta)
											.toLowerCase() + "?");

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										promptSpeechInput();

									} catch (Exception e) {
									}
								}
							}, 4000);
						}
						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana
								.setText("¿Se encuentra en la parada de "
										+ calleCercanaVuelta
										+ " Y "
										+ interseccionCercanaVuelta + "?");
						btnParadaCercanaSI.setVisibility(View.VISIBLE);
						btnParadaCercanaNO.setVisibility(View.VISIBLE);
						calleCercanaT = calleCercanaVuelta;
						interseccionCercanaT = interseccionCercanaVuelta;
					}
				}

				if (existeParadaCercana == 3 && dialogContador == 0) {

					if (noCalleCercana.equals(calleCercanaIda)
							&& noInterseccionCercana
									.equals(interseccionCercanaIda)) {

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana
								.setText("Buscando paradas cercanas a su ubicación...");
						btnParadaCercanaSI.setVisibility(View.GONE);
						btnParadaCercanaNO.setVisibility(View.GONE);
					} else {

						dialogContador = 1;

						// This spoken question also reads the stop number, so the recognizer waits
						// 7500 ms instead of 4000.
						if (Acc_Menu.flagAudioTrayecto == true) {

							tts("¿Se encuentra en la parada de "
									+ reemplazarCalles(calleCercanaIda)
											.toLowerCase()
									+ " Y "
									+ reemplazarCalles(interseccionCercanaIda)
											.toLowerCase() + " número "
									+ paradaCercanaIda + " ) ?");

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										promptSpeechInput();

									} catch (Exception e) {
									}
								}
							}, 7500);
						}

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana
								.setText("¿Se encuentra en la parada de "
										+ calleCercanaIda
										+ " Y "
										+ interseccionCercanaIda
										+ " ( "
										+ paradaCercanaIda + " ) ?");
						btnParadaCercanaSI.setVisibility(View.VISIBLE);
						btnParadaCercanaNO.setVisibility(View.VISIBLE);
						calleCercanaT = calleCercanaIda;
						interseccionCercanaT = interseccionCercanaIda;
					}
				}

				// State 4 is read here on the next qualifying fix, before the deferred search
				// overwrites it, and it is not compared with the rejected stop since it follows
				// the rejection of the outbound one.
				if (existeParadaCercana == 4 && dialogContador == 0) {

					dialogContador = 1;

					if (Acc_Menu.flagAudioTrayecto == true) {

						tts("¿Se encuentra en la parada de "
								+ reemplazarCalles(calleCercanaVuelta)
										.toLowerCase()
								+ " Y "
								+ reemplazarCalles(interseccionCercanaVuelta)
										.toLowerCase() + " número "
								+ paradaCercanaVuelta + " ) ?");

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									promptSpeechInput();

								} catch (Exception e) {
								}
							}
						}, 7500);
					}

					txtParadaCercana.setVisibility(View.VISIBLE);
					txtParadaCercana.setText("¿Se encuentra en la parada de "
							+ calleCercanaVuelta + " Y "
							+ interseccionCercanaVuelta + " ( "
							+ paradaCercanaVuelta + " ) ?");
					btnParadaCercanaSI.setVisibility(View.VISIBLE);
					btnParadaCercanaNO.setVisibility(View.VISIBLE);
					calleCercanaT = calleCercanaVuelta;
					interseccionCercanaT = interseccionCercanaVuelta;

				}

				// Reset only in the searching branch, so the next search waits for three more
				// fixes; after confirmation cont stays at 3 and the camera follows every fix.
				cont = 0;

			}
		}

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
	 * Keeps the map, sets the camera, marker and my-location handling, draws the destination, then
	 * starts locating the rider and, when online, the route, stop and line-code downloads and
	 * redraws saved points.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		try {

			this.map = googleMap;
			map.setOnCameraChangeListener(getCameraChangeListener());
			map.setOnMarkerClickListener(onMarkerClickedListener);
			// Throws SecurityException without location permission; the outer catch then shows the
			// permission error toast and the rest of the setup is skipped.
			map.setMyLocationEnabled(true);

			map.clear();
			map.getUiSettings().setRotateGesturesEnabled(false);

			if (null != map) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(-32.954948, -60.660215), 12f));
			}

			// A latitud of 0 means no destination was passed, so no destination marker is drawn.
			if (latitud != 0) {

				BitmapDescriptor icon_origen = BitmapDescriptorFactory
						.fromResource(R.drawable.destino);

				puntoDestino = new MarkerOptions()
						.position(new LatLng(latitud, longitud))
						.title("Destino").snippet("Destino")
						.icon(icon_origen);
				map.addMarker(puntoDestino);

			}

			// execute() queues tasks on one serial background thread on API 11 and later, so the
			// location wait of up to 30 s runs first, and obtenerRecorrido has filled
			// jsonRecorrido before obtenerParadas reads it.
			new obtenerUbicacion().execute();

			if (this.isConnectingToInternet() == true) {

				try {
					obtenerRecorridoAsync = new obtenerRecorrido();
					obtenerRecorridoAsync.execute();
				} catch (Exception e) {

				}
				try {

					obtenerParadasAsync = new obtenerParadas();
					obtenerParadasAsync.execute();
				} catch (Exception e) {

				}
				try {

					obtenerDesviosAsync = new obtenerDesvios();
					obtenerDesviosAsync.execute();
				} catch (Exception e) {

				}

				// Saved points live in the "location" preferences as locationCount pairs of
				// strings; with locationCount 2 the keys read are lat0, lng0, lat1, lng1 and the
				// camera ends on lat1, lng1 at the saved "zoom".
				try {
					sharedPreferences = getActivity().getSharedPreferences(
							"location", Context.MODE_PRIVATE);

				} catch (Exception e) {

				}

				// If getSharedPreferences failed, sharedPreferences is null here and the outer
				// catch shows the permission toast.
				locationCount = sharedPreferences.getInt("locationCount", 0);
				String lat = "";
				String lng = "";
				String zoomLevel = sharedPreferences.getString("zoom", "0");


				if (locationCount != 0) {
					for (int i = 0; i < locationCount; i++) {
						lat = sharedPreferences.getString("lat" + i, "0");

						lng = sharedPreferences.getString("lng" + i, "0");
						drawMarker(new LatLng(Double.parseDouble(lat), Double
								.parseDouble(lng)));

					}
					map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
							Double.parseDouble(lat), Double.parseDouble(lng))));
					map.animateCamera(CameraUpdateFactory.zoomTo(Float
							.parseFloat(zoomLevel)));
				}

			} else {
				Dialog("Trayecto",
						"No se pudo conectar con el servidor. Verifique su conexión a internet");
			}
		} catch (Exception e) {

			Toast.makeText(getActivity(),
					getActivity().getResources().getString(R.string.error_permisos), Toast.LENGTH_SHORT)
					.show();
		}
	}
                  
	/**
	 * Turns one direction's coordinates into a polyline of consecutive segments plus a point list:
	 * for points A, B, C the loop adds segments A–B and B–C, so the line holds A, B, B, C and the
	 * list holds A and B.
	 */
	private void procesarPuntosRecorrido(String tipo) {
		try {

			// Creamos la Polyline y la lista de puntos del sentido indicado
			if (tipo.equals("Ida")) {
				lineIda = new PolylineOptions();
				puntosIda = new ArrayList();

			} else {
				lineVuelta = new PolylineOptions();
				puntosVuelta = new ArrayList();
			}
			// "geoJsonIda" or "geoJsonVuelta" is a JSON string with a "coordinates" array nested
			// one level extra; dropping the first and last character turns "[[[x1,y1],[x2,y2]]]"
			// into "[[x1,y1],[x2,y2]]".
			JSONObject jsonObj = new JSONObject(jsonRecorrido.toString());
			String geojson = jsonObj.getString("geoJson" + tipo);
			JSONObject jsonObj1 = new JSONObject(geojson);
			String coodenadas = jsonObj1.getJSONArray("coordinates").toString();

			String array = coodenadas
					.substring(1, coodenadas.length() - 1);
			JSONArray cooor = new JSONArray(array);

			int cont = 0;
			while (cont <= cooor.length() - 2) {

				// Each pair is read back as text, stripped of brackets and split on the comma,
				// giving projected x and y.
				String a = cooor.getString(cont).replaceAll("\\[|\\]", "");
				String b = cooor.getString(cont + 1).replaceAll("\\[|\\]", "");
				cont = cont + 1;

				String[] lat_lng = a.split(",");
				String[] lat_lngb = b.split(",");

				Point2D.Double point = new Point2D.Double(
						Double.parseDouble(lat_lng[0]),
						Double.parseDouble(lat_lng[1]));
				Point2D.Double pt = projCoordenadas.inverseTransform(point,
						new Point2D.Double());

				Point2D.Double pointb = new Point2D.Double(
						Double.parseDouble(lat_lngb[0]),
						Double.parseDouble(lat_lngb[1]));
				Point2D.Double ptb = projCoordenadas.inverseTransform(pointb,
						new Point2D.Double());

				if (tipo == "Ida") {
					this.color = "#70ff1b1b";
					lineIda.add(new LatLng(pt.y, pt.x),
							new LatLng(ptb.y, ptb.x)).width(13)
							.color(Color.parseColor(this.color));
					puntosIda.add(new LatLng(pt.y, pt.x));
				} else {
					this.color = "#704225fd";
					lineVuelta.add(new LatLng(pt.y, pt.x),
							new LatLng(ptb.y, ptb.x)).width(13)
							.color(Color.parseColor(this.color));
					puntosVuelta.add(new LatLng(pt.y, pt.x));
				}
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Above zoom 14 the stop filter bar appears and stop markers follow the check box; at 14 or
	 * less both are hidden.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {

				if (position.zoom > 14) {

					paradas.setVisibility(View.VISIBLE);
					if (checkParadas.isChecked()) {
						for (Marker marker : markerParadasArray) {
							marker.setVisible(true);
						}
					} else {
						for (Marker marker : markerParadasArray) {
							marker.setVisible(false);
						}
					}

				} else {

					for (Marker marker : markerParadasArray) {
						marker.setVisible(false);
					}
					paradas.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * Renders a view into a bitmap for use as a marker icon; the raw pixel counts passed to
	 * measure carry no mode bits, so they act as UNSPECIFIED measure specs and the view takes its
	 * natural size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {

		DisplayMetrics displayMetrics = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);

		view.buildDrawingCache();

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;

	}

	/**
	 * Projects the origin and destination GeoJSON points in coordenadasOrigen and
	 * coordenadasDestino into markers off the UI thread, then adds them and shows the number of
	 * blocks.
	 */
	private class mapearOrigenDestino extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Origen
				JSONObject jsonObj = new JSONObject(coordenadasOrigen);
				String coordenadasO = jsonObj.getString("coordinates");
				String[] lat_lngOrigen = new JSONArray(coordenadasO)
						.toString().replaceAll("\\[|\\]", "").split(",");

				Point2D.Double point = new Point2D.Double(
						Double.parseDouble(lat_lngOrigen[0]),
						Double.parseDouble(lat_lngOrigen[1]));
				Point2D.Double pt = projCoordenadas.inverseTransform(point,
						new Point2D.Double());

				BitmapDescriptor icon_origen = BitmapDescriptorFactory
						.fromResource(R.drawable.origen);
				markerOrigen = new MarkerOptions()
						.position(new LatLng(pt.y, pt.x)).title("Origen")
						.snippet("Origen").icon(icon_origen);

				// Destino
				JSONObject jsonObj1 = new JSONObject(coordenadasDestino);
				String coordenadasD = jsonObj1.getString("coordinates");
				String[] lat_lngDestino = new JSONArray(coordenadasD)
						.toString().replaceAll("\\[|\\]", "").split(",");

				Point2D.Double point1 = new Point2D.Double(
						Double.parseDouble(lat_lngDestino[0]),
						Double.parseDouble(lat_lngDestino[1]));
				Point2D.Double pt1 = projCoordenadas.inverseTransform(point1,
						new Point2D.Double());

				BitmapDescriptor icon_origen1 = BitmapDescriptorFactory
						.fromResource(R.drawable.destino);
				markerDestino = new MarkerOptions()
						.position(new LatLng(pt1.y, pt1.x)).title("Destino")
						.snippet("Destino").icon(icon_origen1);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return "";
		}

		/**
		 * If parsing failed, markerOrigen or markerDestino is null, the exception is ignored and
		 * no marker or toast appears.
		 */
		@Override
		protected void onPostExecute(String result) {
			// cargar markers

			try {

				Marker marker = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(markerOrigen.getPosition().latitude,
										markerOrigen.getPosition().longitude))
						.icon(markerOrigen.getIcon())
						.snippet(markerOrigen.getSnippet()).title("Origen"));

				Marker marker1 = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(markerDestino.getPosition().latitude,
										markerDestino.getPosition().longitude))
						.icon(markerDestino.getIcon())
						.snippet(markerDestino.getSnippet()).title("Destino"));

				Toast.makeText(
						getActivity().getApplicationContext(),
						"Cant. cuadras de recorrido: "
								+ cuadrasRecorrido,
						Toast.LENGTH_LONG).show();

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Downloads the line's route JSON and parses both directions in the background, then draws the
	 * two polylines and any arrow markers on the UI thread.
	 */
	private class obtenerRecorrido extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			// errorConexion is shared with obtenerCortes, which resets and sets it the same way.
			errorConexion = 0;

			// Relaxes StrictMode for the current background thread only.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 8000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 8000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);

				// Request body is {"linea": nroLinea, "tipo": "Urbano"} sent as JSON, with 8000 ms
				// connect and read timeouts.
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("linea", nroLinea);
				jsonParam.put("tipo", tipoLinea);

				HttpPost post = new HttpPost(URL_RECORRIDOS);
				StringEntity entity = new StringEntity(jsonParam.toString(),
						"UTF-8");
				entity.setContentType("application/json");

				post.setEntity(entity);

				// Kept in a field so onPause and onBackPressed can shut down its connections.
				client = new DefaultHttpClient(httpParameters);
				HttpResponse resp = client.execute(post);
				jsonRecorrido = EntityUtils.toString(resp.getEntity());

				// A JSONException inside is handled there, so errorConexion stays 0 and an empty
				// or partial line is drawn; other failures reach the catches below.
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

			if (errorConexion == 0) {

				map.addPolyline(lineIda);
				map.addPolyline(lineVuelta);

				for (MarkerOptions marker : markersArrowArrayIda) {

					Marker marker1 = map.addMarker(new MarkerOptions()
							.position(
									new LatLng(marker.getPosition().latitude,
											marker.getPosition().longitude))
							.icon(marker.getIcon()).snippet("").alpha(0.6f)
							.anchor(0.5f, 0.5f));

				}

				for (MarkerOptions marker : markersArrowArrayVuelta) {
					Marker marker1 = map.addMarker(new MarkerOptions()
							.position(
									new LatLng(marker.getPosition().latitude,
											marker.getPosition().longitude))
							.icon(marker.getIcon()).snippet("").alpha(0.6f)
							.anchor(0.5f, 0.5f));

				}

			} else {
				Dialog("Recorridos",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
		}

		@Override
		protected void onCancelled() {
			obtenerRecorridoAsync.cancel(true);
		}
	}

	/**
	 * Downloads road incidents and keeps, as markers, those of subtype "1" that lie within 100 m
	 * of one of the line's stops.
	 */
	private class obtenerCortes extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				errorConexion = 0;

				List<NameValuePair> parameters = new ArrayList<NameValuePair>(
						1);
				parameters.add(new BasicNameValuePair("nuevo", "1"));
				parameters.add(new BasicNameValuePair("tipo", "1"));
				parameters.add(new BasicNameValuePair("session_id", "6386725"));

				HttpPost post = new HttpPost(URL_CORTES);
				post.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						parameters, "UTF-8");
				post.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response1;
				response1 = httpClient.execute(post);

				jsonCortes = EntityUtils
						.toString(response1.getEntity());

				JSONArray cortes = new JSONArray(jsonCortes);

				// Starts at index 1, so the first element of the array never becomes a marker.
				for (int i = 1; i < cortes.length(); i++) {
					JSONObject obj = cortes.getJSONObject(i);
					String coordenadas = obj.getString("coordenadas");
					JSONObject obj1 = new JSONObject(coordenadas);
					String point = obj1.getString("point");
					String descripcion = obj.getString("descripcion");

					JSONObject obj2 = new JSONObject(point);
					String titulo = obj.getString("titulo");
					String tipo = obj.getString("id_subtipo");
					double lat = Double.parseDouble(obj2.getString("lat"));
					double lng = Double.parseDouble(obj2.getString("lng"));

					Location PointLocation = new Location("punto");
					PointLocation.setLatitude(lat);
					PointLocation.setLongitude(lng);

					// puntosParada comes from obtenerParadas; an incident near three stops adds
					// three identical markers.
					for (int j = 0; j < puntosParada.size(); j++) {
						Point2D.Double ptb = puntosParada.get(j);

						double targetLatitude = ptb.y;
						double targetLongitude = ptb.x;

						Location destination = new Location("punto1");
						destination.setLatitude(targetLatitude);
						destination.setLongitude(targetLongitude);

						float distanceInMeters = PointLocation
								.distanceTo(destination);

						if (distanceInMeters < 100 && tipo.equals("1")) {

							markerCortes = new MarkerOptions()
									.position(new LatLng(lat, lng))
									.title(descripcion)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.cortes))
									.snippet(
											"CORTE (" + titulo.trim() + " )");

							markersCortesArray.add(markerCortes);

						}

					}

				}

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				errorConexion = 1;
			} catch (JSONException e) {
				errorConexion = 1;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (errorConexion == 0) {
				for (MarkerOptions marker : markersCortesArray) {

					Marker marker1 = map.addMarker(new MarkerOptions()
							.position(
									new LatLng(marker.getPosition().latitude,
											marker.getPosition().longitude))
							.icon(marker.getIcon()).snippet(marker.getSnippet())
							.alpha(0.8f).title(marker.getTitle()));
					markersCortesArray1.add(marker1);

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
	 * Reads the stops from jsonRecorrido, projects each point, keeps it in puntosParada and builds
	 * a numbered marker icon from a layout.
	 */
	private class obtenerParadas extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Rebuilt on every run, so obtenerCortes sees only this run's stops.
				puntosParada = new ArrayList<Point2D.Double>();
				puntosParada.clear();
				String json = jsonRecorrido;
				JSONObject jsonObj = new JSONObject(json);

				String paradas = jsonObj.getString("paradas");
				JSONArray paradasArray = new JSONArray(paradas);

				for (int i = 0; i < paradasArray.length(); i++) {
					JSONObject jsonObject = paradasArray.getJSONObject(i);

					String coordenadas = jsonObject.getString("geoJson");

					JSONObject puntoParada = new JSONObject(coordenadas);
					String coordGeo = puntoParada.getString("coordinates");
					String numero = jsonObject.getString("numero");

					String[] lat_lng = new JSONArray(coordGeo).toString()
							.replaceAll("\\[|\\]", "").split(",");

					double lat = Double.parseDouble(lat_lng[0]);
					double lng = Double.parseDouble(lat_lng[1]);

					Point2D.Double point = new Point2D.Double(lat, lng);
					Point2D.Double pt = projCoordenadas.inverseTransform(point,
							new Point2D.Double());

					puntosParada.add(pt);

					// Stops whose number equals paradaOrigen or paradaDestino get the
					// custom_marker1 layout instead of custom_marker.
					if (!numero.equals(paradaOrigen)
							&& !numero.equals(paradaDestino)) {
						// Crear vista del marker
						View marker = ((LayoutInflater) getActivity()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.custom_marker, null);
						TextView numTxt = (TextView) marker
								.findViewById(R.id.num_txt);
						numTxt.setText(numero);

						markerParadas = new MarkerOptions()
								.position(new LatLng(pt.y, pt.x))
								.title(numero)
								.snippet("Parada")
								.icon(BitmapDescriptorFactory
										.fromBitmap(createDrawableFromView(
												getActivity(), marker)))
								.alpha(0.8f);
						markersParadaArray.add(markerParadas);

					} else {
						// Crear vista del marker
						View marker = ((LayoutInflater) getActivity()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.custom_marker1, null);
						TextView numTxt = (TextView) marker
								.findViewById(R.id.num_txt);
						numTxt.setText(numero);

						markerParadas = new MarkerOptions()
								.position(new LatLng(pt.y, pt.x))
								.title(numero)
								.snippet("Parada")
								.icon(BitmapDescriptorFactory
										.fromBitmap(createDrawableFromView(
												getActivity(), marker)))
								.alpha(0.8f);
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

				// Markers are added hidden; the camera listener reveals them once the zoom is
				// above 14.
				for (MarkerOptions marker : markersParadaArray) {

					Marker marker1 = map.addMarker(new MarkerOptions()
							.position(
									new LatLng(marker.getPosition().latitude,
											marker.getPosition().longitude))
							.icon(marker.getIcon()).snippet(marker.getSnippet())
							.alpha(0.8f).title(marker.getTitle()));

					marker1.setVisible(false);
					markerParadasArray.add(marker1);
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
	 * A click shows stop markers only when checked and the zoom is above 15; otherwise it hides
	 * them all.
	 */
	public void checkParadasListener() {

		checkParadas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			    boolean checked = ((CheckBox) v).isChecked();

				if (checked == true
						&& (map.getCameraPosition().zoom > 15)) {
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
	 * Dispatches on the marker snippet; returning true consumes the click, so the default info
	 * window and centring never happen.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {

			marker.hideInfoWindow();

			// Stop markers carry their number as title; the arrival query runs unless the
			// "prefCuandoLlegaEnRecorridos" preference, true by default, is off.
			if ((marker.getSnippet().equals("Parada") && PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getBoolean("prefCuandoLlegaEnRecorridos", true))) {
				nroParada = marker.getTitle();

				new obtenerCuandoLlegaParada().execute();
			}

			if ((marker.getSnippet().equals("DesvioRecorrido"))) {

				Toast.makeText(getActivity().getApplicationContext(),
						"DESVIO DE RECORRIDO", Toast.LENGTH_LONG).show();
			}

			if ((marker.getSnippet().contains("CORTE"))) {
				Dialog("Movilidad Rosario", marker.getSnippet().toUpperCase().trim() + "\n\n" + marker.getTitle().toUpperCase().trim());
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

	/**
	 * Shows a progress dialog while localizacion1 waits for a fix, then centres the camera and
	 * searches nearby stops on the UI thread.
	 */
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("Trayecto");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				localizacion1();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// No fix after the wait leaves latitude at 0, which marks a location error and skips
			// the search.
			if (latitude == 0) {
				errorLocalizacion = 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			if (errorLocalizacion == 0) {
				onGoToRos(view);
				localizarParadasCercanas();
			}
		}
	}

	/**
	 * Fetches next arrivals for nroParada and rewrites them into one "Linea X: … siguiente …" line
	 * per bus line for a dialog.
	 */
	private class obtenerCuandoLlegaParada extends
			AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("¿Cuándo llega?");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// desc comes from obtenerDesvios; while it is empty, only the "no data" message is
				// shown.
				if (desc == null) {
					desc = "";
				}

				if (!desc.equals("")) {

					respCuandoLlega = "";
					cadenaArribos = "";

					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(nroParada,
									Integer.parseInt(desc), false);

					List<ProximoArribo> paradaListItems = listaCuandoLlega;

					for (int i = 0; i < paradaListItems.size(); i++) {

						if (paradaListItems.get(i).getEsAdaptado().equals("True")) {
							respCuandoLlega = respCuandoLlega
									+ paradaListItems.get(i).getLinea()
									+ " "
									+ paradaListItems.get(i).getAbrevBandera()
									+ ": (Adaptado) "
									+ paradaListItems.get(i).getArribo() + " -";
							// Removes literal "null" text, so a missing flag or arrival leaves an
							// empty part instead of the word.
							respCuandoLlega = respCuandoLlega.replace("null",
									"");

						} else {
							respCuandoLlega = respCuandoLlega
									+ paradaListItems.get(i).getLinea()
									+ " "
									+ paradaListItems.get(i).getAbrevBandera()
									+ ": " + paradaListItems.get(i).getArribo()
									+ " -";
							respCuandoLlega = respCuandoLlega.replace("null",
									"");

						}

					}

					respCuandoLlega = respCuandoLlega.replace(
							": (Adaptado)", ":(Adaptado)");
					respCuandoLlega = respCuandoLlega.replace(
							"Resultado: ", "");
					respCuandoLlega = respCuandoLlega.replace(
							"\t           \n\n                       ", "");

					// With "<br>" the text is cut one character before the first "<"; otherwise
					// the final "-" is dropped, and an empty list throws on this cut.
					if (respCuandoLlega.contains("<br>")) {
						respCuandoLlega = respCuandoLlega
								.substring(0, respCuandoLlega
										.indexOf("<") - 1);
					} else {
						respCuandoLlega = respCuandoLlega.substring(0,
								respCuandoLlega.length() - 1);
					}

					// Example: "101 ROJO: 5 min -101 ROJO: 15 min" gives "Linea 101R: 5min. .
					// 101R@-" for the first part, then the second part replaces "101R@" with
					// "siguiente 15min.  ".
					String[] myArray = respCuandoLlega.split("-");
					for (int i = 0; i < myArray.length; i++) {
						String mes = myArray[i];

						String respuesta = mes
								.substring(mes.indexOf(":") + 1);
						String linea = mes
								.substring(0, mes.indexOf(":"))
								.replace(" ROJO", "R")
								.replace(" ROJA", "R")
								.replace(" UNICO", "")
								.replace(" UNICA", "")
								.replace(" NEGRA", "N")
								.replace(" NEGRO", "N")
								.replace(" VERDE", "V")
								.replace(" AEROPUERTO", "A").trim();

						String laResp = respuesta.trim();

						// A second arrival for a line already listed fills that line's "X@"
						// placeholder instead of adding a new entry.
						if (cadenaArribos.contains("Linea " + linea + ":")) {
							if (laResp.contains("min")) {
								laResp = laResp.replace(" min", "min.");
								cadenaArribos = cadenaArribos.replace(linea
										+ "@", "siguiente " + laResp + "  ");

							} else {
								// An arrival containing "egando" counts as 0 minutes.
								if (laResp.contains("egando")) {
									cadenaArribos = cadenaArribos.replace(linea
											+ "@", "siguiente " + 0 + "min"
											+ "  ");

								} else {
									// Any other arrival is taken as a departure time, with "hs"
									// added right after the number.
									laResp = laResp.concat("hs");
									laResp = laResp.replace(" hs", "hs");
									cadenaArribos = cadenaArribos.replace(linea
											+ "@", "siguiente " + laResp
											+ " llega 1min. despues ");

								}
							}
						} else {

							if (laResp.contains("min")) {
								laResp = laResp.replace(" min", "min.");
								cadenaArribos = cadenaArribos + "Linea "
										+ linea + ": " + laResp + " . "
										+ linea + "@-";
							} else {
								if (laResp.contains("egando")) {
									cadenaArribos = cadenaArribos + "Linea "
											+ linea + ": " + 0 + "min"
											+ "  " + linea + "@-";

								} else {
									laResp = laResp.concat("hs");
									laResp = laResp.replace(" hs", "hs");
									cadenaArribos = cadenaArribos + "Linea "
											+ linea + ": " + "Prox. serv. sale "
											+ laResp + " llega 1min. despues "
											+ linea + "@-";

								}

							}
						}

					}

					// Removes placeholders that no second arrival filled, together with the
					// whitespace after them.
					cadenaArribos = cadenaArribos.replaceAll(
							"[^@\\s]*@\\s*", "");

					// Drops the final "-"; an empty cadenaArribos throws here and the exception is
					// caught.
					cadenaArribos = cadenaArribos.substring(0,
							cadenaArribos.length() - 1);
					respCuandoLlega = cadenaArribos;

				} else {
					respCuandoLlega = "No se encontraron datos para esta línea";
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			respCuandoLlega = respCuandoLlega.replace("Resultado: ", "");
			Dialog("¿Cuándo llega?", respCuandoLlega);

		}
	}

	/**
	 * True when any fragment in the activity's support manager is a DialogFragment; a null list
	 * counts as none.
	 */
	public static boolean hasOpenedDialogs(FragmentActivity fragmentActivity) {
		List<Fragment> fragments = fragmentActivity.getSupportFragmentManager()
				.getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof DialogFragment) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Posts the same line and type body as obtenerRecorrido and shows the returned outbound and
	 * return descriptions in a list dialog.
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

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 8000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 8000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);

				JSONObject jsonParam = new JSONObject();
				jsonParam.put("linea", nroLinea);
				jsonParam.put("tipo", tipoLinea);

				HttpPost post = new HttpPost(URL_RECORRIDOS_DETALLE);
				StringEntity params1 = new StringEntity(jsonParam.toString(),
						"UTF-8");
				params1.setContentType("application/json");

				post.setEntity(params1);

				HttpResponse resp = new DefaultHttpClient(httpParameters).execute(post);
				jsonRecorridoDetalle = EntityUtils.toString(resp.getEntity());

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// Expects a JSON array whose element 0 is the outbound text and element 1 the
				// return text; on a failed download the parse throws, no dialog appears, and the
				// progress dialog is still dismissed.
				JSONArray obj = new JSONArray(jsonRecorridoDetalle);

				String ida = obj.getString(0);
				String vuelta = obj.getString(1);

				final String[] recorrido = { "IDA: " + ida, "VUELTA: " + vuelta };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View diseñoAlert = inflater.inflate(
						R.layout.recorridos_detalle, null);
				builder.setView(diseñoAlert);

				builder.setTitle("Recorrido línea: " + nroLinea);

				ListView list = (ListView) diseñoAlert
						.findViewById(R.id.listView1);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), R.layout.custom_listitem, recorrido);
				list.setAdapter(adapter);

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
	 * Shows a DialogMessage with the given title and message, always under the tag "TAG".
	 */
	private void Dialog(String titulo, String mensaje) {
		Bundle extras = new Bundle();
		extras.putString("titulo", titulo);
		extras.putString("mensaje", mensaje);

		DialogFragment newFragment = new DialogMessage();
		newFragment.setArguments(extras);
		newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
	}

	/**
	 * Builds a Directions request in which markerPoints from index 2 on become waypoints; with 4
	 * points it ends in "waypoints=lat2,lng2|lat3,lng3|".
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {

		// Origin of route
		String str_origin = "origin=" + origin.latitude + ","
				+ origin.longitude;

		// Destination of route
		String str_dest = "destination=" + dest.latitude + ","
				+ dest.longitude;

		// Way points
		String wayPoint = "";
		for (int i = 2; i < markerPoints.size(); i++) {
			LatLng point = markerPoints.get(i);
			if (i == 2)
				wayPoint = "waypoints=";
			wayPoint += point.latitude + "," + point.longitude + "|";
		}

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest
				+ "&sensor=false&" + wayPoint;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/" + output
				+ "?" + parameters;

		return url;
	}

	/**
	 * Reads the response line by line and joins the lines with no separators; a failure is logged
	 * and "" is returned.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.connect();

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

	/**
	 * Downloads a URL in the background and hands the text to ParserTask, which parses and draws
	 * it.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {

			String data = "";

			try {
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

			parserTask.execute(result);

		}
	}

	/**
	 * Parses a Directions response with DirectionsJSONParser into routes of "lat"/"lng" maps, then
	 * draws a grey line of width 7 with a detour marker at its first point.
	 */
	private class ParserTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		// Parsing the data in non-ui thread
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
		 * Each route overwrites points and lineOptions, so only the last route is drawn and
		 * marked.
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

			LatLng position = points.get(0);
			Marker marker = map.addMarker(new MarkerOptions().position(position)
					.title("Desvio de recorrido").snippet("DesvioRecorrido")
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.desvio)));

			map.addPolyline(lineOptions);
		}

	}

	/**
	 * Matches result against SMS_RESPONSE_BUSLINE_NAME_PATTERN: group 1 becomes the line and group
	 * 2 is looked up in the letter-to-name map, falling back to the raw group; with no match the
	 * whole text goes in ret[0].
	 */
	@SuppressWarnings("unchecked")
	private String[] getFormattedBuslineAndFlag(String result) {
		// trying right now to get the:
		// - a) bus line number and
		SMS_RESPONSE_BUSLINE_NAME_PATTERNS = new MapBuilder(
				new LinkedHashMap()).put("R", "Roja").put("V", "Verde")
				.put("N", "Negra").put("NNoct.", "Negra Nocturna")
				.put("A", "Aeropuerto").get();
		String[] ret = new String[2];

		Matcher m = SMS_RESPONSE_BUSLINE_NAME_PATTERN.matcher(result);
		if (m.find()) {
			// - b) bus line flag/color

			// build the map of bus line name/flag
			SMS_RESPONSE_BUSLINE_NAME_PATTERNS = new MapBuilder(
					new LinkedHashMap()).put("R", "Roja").put("V", "Verde")
					.put("N", "Negra").put("NNoct.", "Negra Nocturna")
					.put("A", "Aeropuerto").get();
			// and get the right flag with the value from regex group

			ret[0] = m.group(1);
			ret[1] = (String) SMS_RESPONSE_BUSLINE_NAME_PATTERNS.get(m
					.group(2));

			if (ret[1] == null)
				ret[1] = m.group(2); // the bus line flag might just be "R",
										// "V", "N", etc.
		} else
			// no match
			ret[0] = result; // setting full response as part of the dialog
								// message
		return ret;

	}

	/**
	 * The callback only shows empty toasts; the camera move itself is done by changeCamera.
	 */
	public void onGoToRos(View view) {
		GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				Toast.makeText(getActivity().getBaseContext(), "", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(getActivity().getBaseContext(), "", Toast.LENGTH_SHORT)
						.show();
			}
		};

		changeCamera(CameraUpdateFactory.newCameraPosition(ROS), callback);
	}

	/**
	 * Offers to open the system location settings; "Cancelar" only closes the dialog.
	 */
	private void alertaGPSInactivo() {
		AlertDialog.Builder gpsDialog = new AlertDialog.Builder(getActivity());
		gpsDialog
				.setMessage(
						"No hay ningún metodo de localización activo. ¿Desea activar alguno?")
				.setCancelable(false)
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		gpsDialog.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = gpsDialog.create();
		alert.show();
	}

	/**
	 * Animates to the rider's latest position at zoom 16, facing north with tilt 45.
	 */
	private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {

		CameraPosition camera1 = new CameraPosition.Builder()
				.target(new LatLng(latitude, longitude)) // Sets the center of
															// the map to the
															// current location
				.zoom(16) // Sets the zoom
				.bearing(0) // Sets the orientation of the camera to north
				.tilt(45) // Sets the tilt of the camera to 45 degrees
				.build(); // Creates a CameraPosition from the builder
		map.animateCamera(CameraUpdateFactory
				.newCameraPosition(camera1));

	}

	/**
	 * Runs inside obtenerUbicacion's background work and blocks it for up to 30 s while waiting
	 * for a first fix.
	 */
	public void localizacion1() throws IOException {
		LocationManager locationManager1 = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager1
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager1
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// The dialog is built on the UI thread because this method runs on a background
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertaGPSInactivo();
				}
			});

			errorLocalizacion = 1;
			return;
		}

		mlocManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener();
		try {
			// Callbacks are delivered on the main looper, so they still arrive while this
			// background thread polls below.
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, mlocListener, Looper.getMainLooper());
			mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener,
					Looper.getMainLooper());
		} catch (Exception e) {

		}
		// Busy-waits until MyLocationListener reports a non-zero latitude or 30000 ms pass.
		long time0 = System.currentTimeMillis(); // Start time
		while (MyLocationListener.latitude == 0
				&& (System.currentTimeMillis() - time0) <= 30000) { // While we
																	// don't
																	// have a
																	// lat and
																	// we don't
																	// timeout
																	// (30
																	// seconds)
		}

		try {
			// && binds before ||, so the listener is only removed when no provider is enabled or
			// no fix arrived.
			if (!locationManager1
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager1
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || MyLocationListener.latitude == 0) {
				mlocManager.removeUpdates(mlocListener);
			} else {

				latitude = MyLocationListener.latitude;
				longitude = MyLocationListener.longitude;

				Geocoder gcd = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());

				mlocManager.removeUpdates(mlocListener);

				String provider;
				LocationManager mapLocationManager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);

				provider = mapLocationManager
						.getBestProvider(new Criteria(), true);
				Location location = mapLocationManager
						.getLastKnownLocation(provider);

				if (location != null) {
					try {
						onLocationChanged(location);
					} catch (Exception e) {

					}
				}
				// Keeps delivering fixes to this fragment every 3000 ms on the main looper;
				// onDestroyView removes it.
				mapLocationManager.requestLocationUpdates(provider,
						MINIMUM_TIME_BETWEEN_UPDATE, 0, this,
						Looper.getMainLooper());

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Looks up stops of this line near latitude and longitude for each direction and sets
	 * existeParadaCercana, which it also returns.
	 */
	private int localizarParadasCercanas() {
		existeParadaCercana = 0;
		localizParadasBusqueda = 1;

		// Radio de busqueda de paradas cercanas
		Integer radio = 150;

		JSONArray paradasIda = db.getParadasCercanas(String.valueOf(latitude),
				String.valueOf(longitude), radio, nroLinea, "I");
		JSONArray paradasVuelta = db.getParadasCercanas(
				String.valueOf(latitude), String.valueOf(longitude), radio,
				nroLinea, "V");

		// Only the first row of each result is used.
		if (paradasIda.length() > 0) {
			try {
				JSONObject c = paradasIda.getJSONObject(0);
				calleCercanaIda = c.getString("calle");
				interseccionCercanaIda = c.getString("interseccion");
				paradaCercanaIda = c.getString("cod_sms");
				ordenCercanaIda = c.getDouble("orden");
				distanciaParadaIda = c.getDouble("distancia");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			existeParadaCercana = 1;
		}

		if (paradasVuelta.length() > 0) {
			try {
				JSONObject c = paradasVuelta.getJSONObject(0);
				calleCercanaVuelta = c.getString("calle");
				interseccionCercanaVuelta = c.getString("interseccion");
				paradaCercanaVuelta = c.getString("cod_sms");
				ordenCercanaVuelta = c.getDouble("orden");
				distanciaParadaVuelta = c.getDouble("distancia");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 3: hay paradas cercanas de ida y de vuelta
			if (existeParadaCercana == 1) {
				existeParadaCercana = 3;
			} else {
				existeParadaCercana = 2;
			}
		}

		localizParadasBusqueda = 0;
		return existeParadaCercana;
	}
	
	/**
	 * Trip listener on GPS fixes: detects when the rider moves away from the next stop and shows
	 * and warns about the distance left to the destination.
	 */
	public class MyLocationListener1 implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {

			try {

				// The destination saved in onCreateView; without one both coordinates read back as
				// 0.
				Location myLocation = retrievelocationFromPreferences();
				// This is new location from location change trigger
				float distanciaRecorrida = loc.distanceTo(myLocation);

				Location siguienteParada = new Location("sigParada");
				siguienteParada.setLatitude(paradaLat);
				siguienteParada.setLongitude(paradaLon);

				if (errorTrayecto == 0) {

					float distanciaSiguienteParada = loc
							.distanceTo(siguienteParada);

					// The detour check runs only while the next stop is between 450 and 10000 m
					// away.
					if (distanciaSiguienteParada > 450
							&& distanciaSiguienteParada < 10000) {

						String text1 = TrayectoMap.siguienteParada.getText().toString()
								.replace("Act: ", "");
						String text2 = TextView01.getText().toString()
								.replace("Prox: ", "");

						if (!text1.equals("Esperando ubicación...")) {
							// Splits "calle Y interseccion"; text without " Y " throws and the
							// outer catch skips the fix.
							String[] parts = text1.split(" Y ");
							String calleSigPar = parts[0];
							String interseccionSigPar = parts[1];

							JSONArray s = db.getCoordenadasParada(nroLinea,
									calleSigPar, interseccionSigPar);

							if (s.length() > 0) {
								try {
									JSONObject jsonArgs = s.getJSONObject(0);

									String calle = jsonArgs.getString("calle");
									String intersec = jsonArgs
											.getString("interseccion");
									double lat = jsonArgs.getDouble("latitud");
									double lng = jsonArgs
											.getDouble("longitud");

									Location actualParada = new Location(
											"actParada");
									actualParada.setLatitude(lat);
									actualParada.setLongitude(lng);

									float distanciaActualPar = actualParada
											.distanceTo(siguienteParada);

									// Example: if the current stop is 300 m from the next one and
									// the rider is 500 m from it, 500 > 300 means the bus went
									// another way, so the rider is warned once and errorTrayecto
									// stops further checks.
									if (distanciaSiguienteParada > distanciaActualPar) {

										Vibrator v = (Vibrator) getActivity()
												.getApplicationContext()
												.getSystemService(
														Context.VIBRATOR_SERVICE);
										v.vibrate(1500);

										Toast.makeText(
												getActivity(),
												"Hubo un inconveniente para localizar la siguiente parada, inicie nuevamente el trayecto y verifique que la línea no haya desviado",
												Toast.LENGTH_LONG).show();

										Toast.makeText(
												getActivity(),
												"Hubo un inconveniente para localizar la siguiente parada, inicie nuevamente el trayecto y verifique que la línea no haya desviado",
												Toast.LENGTH_LONG).show();

										tts("Hubo un inconveniente para localizar la siguiente parada, inicie nuevamente el trayecto y verifique que la línea no haya desviado");

										errorTrayecto = 1;
									}

								} catch (Exception e) {

								}
							}

						}
					}

					// Beyond 30000 m from the destination only an image is hidden and no distance
					// is shown.
					if (distanciaRecorrida < 30000) {

						// Example: 845.6 m shows "846" over "mts"; 1234 m shows "1.23" over "km".
						if (distanciaRecorrida < 999) {

							txtDistancia.setText(String
									.format("%.0f", distanciaRecorrida)
									.toString().toUpperCase() + "\n" + "mts");

						} else {
							Float b = Float.valueOf(distanciaRecorrida) / 1000;
							txtDistancia.setText(String.format("%.2f", b)
									.toString()
									+ "\n" + "km");
						}
						// The preference holds text like "3 cuadras"; with the default the warning
						// fires below 3 × 130 = 390 m, and contAviso keeps it to once per trip.
						if (distanciaRecorrida < ((Integer
								.valueOf(PreferenceManager
										.getDefaultSharedPreferences(
												getActivity())
										.getString("prefCantCuadrasAvisoTrayecto",
												"3")
										.replace(" cuadras", "").replace(
										" cuadra", ""))) * 130) && contAviso == 0) {
							contAviso = 1;

							Vibrator v = (Vibrator) getActivity()
									.getApplicationContext().getSystemService(
											Context.VIBRATOR_SERVICE);
							v.vibrate(1000);

							Toast.makeText(getActivity(),
									"Se encuentra llegando a destino",
									Toast.LENGTH_LONG).show();
							Toast.makeText(getActivity(),
									"Se encuentra llegando a destino",
									Toast.LENGTH_LONG).show();
							Toast.makeText(getActivity(),
									"Se encuentra llegando a destino",
									Toast.LENGTH_LONG).show();
							tts("Se encuentra llegando a destino");

						}

					} else {

						ImageView img = (ImageView) view
								.findViewById(R.id.imageView3);
						img.setVisibility(View.INVISIBLE);

					}

				}
			} catch (Exception e) {

			}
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

	}

	/**
	 * Downloads the line-code list and stores the code and desc of the entry for nroLinea; nothing
	 * is drawn afterwards.
	 */
	private class obtenerDesvios extends AsyncTask<String, Void, String> {

		@Override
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
				connection.setReadTimeout(5000);

				InputStreamReader reader = new InputStreamReader(
						connection.getInputStream());
				// Reads the reply in 1024-character chunks; an IOException leaves a partial or
				// empty text, which the JSON parse then rejects.
				final int buffSize = 1024;

				final char[] cbuffer = new char[buffSize];
				int read;

				while ((read = reader.read(cbuffer)) != -1) {

					builder.append(cbuffer, 0, read);

				}
			} catch (IOException e) {

			} finally {

				if (connection != null) {

					connection.disconnect();

				}
			}

			JSONArray jsonLista = null;
			try {
				jsonLista = new JSONArray(builder.toString());

				// If several entries match nroLinea, the last one wins.
				for (int i = 0; i < jsonLista.length(); i++) {
					JSONObject catchObj = jsonLista.getJSONObject(i);

					String linea = catchObj.getString("linea");

					if (linea.equals(nroLinea)) {

						idLinea = catchObj.getString("codigo");
						desc = catchObj.getString("desc");

					}

				}

			} catch (JSONException e) {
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
	 * Draws a 50 m circle around a stop and keeps it in markerCirculos so the next stop change can
	 * remove it.
	 */
	private void drawCircle(LatLng point) {

		// Instantiating CircleOptions to draw a circle around the marker
		CircleOptions circleOptions = new CircleOptions();

		// Specifying the center of the circle
		circleOptions.center(point);

		// Radius of the circle
		circleOptions.radius(50);

		// Border color of the circle
		circleOptions.strokeColor(Color.GRAY);

		// Fill color of the circle
		circleOptions.fillColor(0x30ff0000);

		// Border width of the circle
		circleOptions.strokeWidth(2);

		// Adding the circle to the GoogleMap
		Circle circle = map.addCircle(circleOptions);

		markerCirculos.add(circle);

	}

	/**
	 * Plain marker whose snippet is the point's "lat,lng" text.
	 */
	private void drawMarker(LatLng point) {

		// Creating an instance of MarkerOptions
		MarkerOptions markerOptions = new MarkerOptions();

		// Setting latitude and longitude for the marker
		markerOptions.position(point);

		// Setting title for the MarkerOptions
		markerOptions.title("Location Coordinates");

		// Setting snippet for the MarkerOptions
		markerOptions.snippet(Double.toString(point.latitude) + ","
				+ Double.toString(point.longitude));

		// Adding marker on the GoogleMap
		map.addMarker(markerOptions);

	}

	/**
	 * Stores the destination in a private preferences file named after this class, for
	 * MyLocationListener1 to read on each fix.
	 */
	private void saveCoordinatesInPreferences(float latitude, float longitude) {

		// This method saves coordinates in SharedPreferences.

		try {
			SharedPreferences preferences = getActivity()
					.getSharedPreferences(getClass().getSimpleName(),
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putFloat(POINT_LATITUDE_KEY, latitude);
			editor.putFloat(POINT_LONGITUDE_KEY, longitude);
			editor.commit();
		} catch (Exception e) {

		}

	}

	/**
	 * Returns a location at 0,0 when nothing was saved, and null when preferences cannot be read,
	 * which makes the caller's distance call throw.
	 */
	private Location retrievelocationFromPreferences() {

		// This method returns the last location saved in SharedPreferences
		try {
			SharedPreferences preferences = getActivity()
					.getSharedPreferences(getClass().getSimpleName(),
							Context.MODE_PRIVATE);
			Location location = new Location("POINT_LOCATION");
			location.setLatitude(preferences.getFloat(POINT_LATITUDE_KEY, 0));
			location.setLongitude(preferences.getFloat(POINT_LONGITUDE_KEY, 0));
			return location;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True as soon as any network reports CONNECTED.
	 */
	@SuppressWarnings("deprecation")
	public boolean isConnectingToInternet() {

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

	/**
	 * Filled by procesarPuntosRecorrido with the first point of each segment for the outbound and
	 * return directions.
	 */
	List<LatLng> puntosIda;
	List<LatLng> puntosVuelta;

	/**
	 * Records a usage statistic in the background with the code this screen passes.
	 */
	private class guardarEstadistica extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {

			GuardaEstadistica.insertarEstadistica("6");

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onCancelled() {

			guardarEstadisticaAsync.cancel(true);
		}

	}

	/**
	 * Adds a numbered marker for every stop of the line from the local database; every marker's
	 * title is the current nroParada.
	 */
	private void obtenerParadasRecorrido() {

		JSONArray s = db.getParadasRecorrido(nroLinea);
		int longitudP = s.length();

		try {
			for (int i = 0; i < s.length(); i++) {
				JSONObject c = s.getJSONObject(i);
				String calleSP = c.getString("calle");
				String interseccionSP = c.getString("interseccion");
				String codSmsSP = c.getString("cod_sms");
				double ordenSP = c.getDouble("orden");
				double latitudSP = c.getDouble("latitud");
				double longitudSP = c.getDouble("longitud");

				locationCount = locationCount + 1;

				View marker = ((LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.custom_marker1, null);
				TextView numTxt = (TextView) marker.findViewById(R.id.num_txt);
				numTxt.setText(String.valueOf(codSmsSP));

				markerParadas = new MarkerOptions()
						.position(new LatLng(latitudSP, longitudSP))
						.title(nroParada)
						.snippet("Parada")
						.icon(BitmapDescriptorFactory
								.fromBitmap(createDrawableFromView(
										getActivity(), marker)))
						.alpha(0.8f);
				map.addMarker(markerParadas);

			}

		} catch (Exception e) {

		}

	}

	public static void borrarCiculos() {
		for (Circle marker : markerCirculos) {
			marker.remove();
		}
		markerCirculos.clear();

	}

	/**
	 * Only whether orden is 0 matters: 0 restarts at the first stop, any other value, such as the
	 * 1 from the watcher, uses the stored paradaOrden.
	 */
	public void obtenerSiguienteParada(double orden) {
		JSONArray s1;
		db = new DataBase(getActivity().getApplicationContext());
		if (orden == 0) {
			this.paradaOrden = 0;
		}
		if (informarCadaVariasCuadras == false) {
			s1 = db.getSiguienteParada(nroLinea, this.paradaOrden);
		} else {
			s1 = db.getSiguienteParada(nroLinea, this.paradaOrden + 3);
		}
		int longitud = s1.length();

		try {
			for (int i = 0; i < s1.length(); i++) {
				JSONObject c = s1.getJSONObject(i);
				paradaCalle = c.getString("calle");
				paradaInterseccion = c.getString("interseccion");
				String codSms = c.getString("cod_sms");
				// Advances paradaOrden to the order of the stop found, so the next call looks
				// beyond it.
				this.paradaOrden = c.getDouble("orden");
				paradaLat = c.getDouble("latitud");
				paradaLon = c.getDouble("longitud");

				locationCount = locationCount + 1;

				// Montar marker
				View marker = ((LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.custom_marker1, null);
				TextView numTxt = (TextView) marker.findViewById(R.id.num_txt);
				numTxt.setText(String.valueOf(codSms));

				markerParadas = new MarkerOptions()
						.position(new LatLng(paradaLat, paradaLon))
						.title(nroParada)
						.snippet("Parada")
						.icon(BitmapDescriptorFactory
								.fromBitmap(createDrawableFromView(
										getActivity(), marker)))
						.alpha(0.8f);
				map.addMarker(markerParadas);

				drawCircle(new LatLng(paradaLat, paradaLon));

				Intent intent = new Intent(
						"com.jalvitro.movirosario.utils.ProximityActivity");
				intent.putExtra("lat", paradaLat);
				intent.putExtra("lng", paradaLon);
				intent.putExtra("orden", paradaOrden);
				intent.putExtra("calle", paradaCalle);
				intent.putExtra("interseccion", paradaInterseccion);

				pendingIntent = PendingIntent.getActivity(getActivity()
						.getBaseContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// A 90 m proximity alert with no expiry fires the ProximityActivity intent with
				// this stop's data; FLAG_UPDATE_CURRENT replaces the extras of the earlier
				// PendingIntent.
				mlocManager.addProximityAlert(paradaLat, paradaLon, 90f, -1,
						pendingIntent);

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Creates a new engine for each message and speaks it in Spanish once it is ready, if
	 * accessibility audio is on or the "prefTrayectoAudio" preference, true by default, is set.
	 */
	private void tts(final String mensaje) {
		t1 = new TextToSpeech(getActivity().getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							Locale loc = new Locale("es", "ES");
							int resultado = t1.setLanguage(loc);

							if (resultado == TextToSpeech.LANG_MISSING_DATA
									|| resultado == TextToSpeech.LANG_NOT_SUPPORTED) {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										"Verifique la instalación de paquetes de audio",
										Toast.LENGTH_LONG)
										.show();
							} else {

								if (Acc_Menu.flagAudioTrayecto == true) {
									t1.speak(mensaje, TextToSpeech.QUEUE_ADD,
											null);

								} else if (PreferenceManager
										.getDefaultSharedPreferences(
												getActivity()).getBoolean(
												"prefTrayectoAudio", true)) {
									t1.speak(mensaje, TextToSpeech.QUEUE_ADD,
											null);
								}
							}
						}

					}
				});
	}

	/**
	 * Starts free-form speech recognition with the default locale; its result comes back to
	 * onActivityResult under REQ_CODE_SPEECH_INPUT.
	 */
	private void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.tts));
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.tts_nosoportado), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Only a top result of exactly "sí" or "no" presses the matching button; any other phrase is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_SPEECH_INPUT: {
			if (resultCode == Activity.RESULT_OK && null != data) {
				ArrayList<String> result = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String txt = result.get(0);

				if (txt.equals("sí")) {
					btnParadaCercanaSI.performClick();
					tts("Iniciando trayecto");
				}

				if (txt.equals("no")) {

					btnParadaCercanaNO.performClick();
				}

			}
			break;
		}

		}
	}

	/**
	 * Expands street abbreviations and adds accents so the speech engine reads the names well;
	 * each replace works on the output of the previous one, so "PTE. PERON" becomes "PRESIDENTE
	 * PERÓN" and the later "PERON" rule no longer matches it.
	 */
	private String reemplazarCalles(String calleReemplazar) {

		calleReemplazar = calleReemplazar.replace("PJE.", "PASAJE")
				.replace("CNEL.", "CORONEL")
				.replace("1ERA. JUNTA", "PRIMERA JUNTA")
				.replace("ABORIG. ARGENTINOS", "ABORIGENES ARGENTINOS")
				.replace("ARISTOB. DEL VALLE", "ARISTOBULO DEL VALLE")
				.replace("AUT.", "AUTOPISTA").replace("C. ALDAO", "CAMILO ALDAO")
				.replace("CENTEN. R. CENTRAL", "CENTENARIO ROSARIO CENTRAL")
				.replace("CENTENARIO N.O.B.", "CENTENARIO NEWELLS OLD BOYS")
				.replace("D. ALIGHIERI", "DANTE ALIGHIERI")
				.replace("D. MENDOCINAS", "DAMAS MENDOCINAS")
				.replace("EST. DE ISRAEL", "ESTADO DE ISRAEL")
				.replace("EUDORO DIAZ.", "EUDORO DIAZ").replace("F. MORE", "FELIPE MORE")
				.replace("FERN. EL CATOLICO", "FERANDO EL CATOLICO")
				.replace("GRAL. PAZ", "GENERAL PAZ").replace("J. J. PASO", "JUAN JOSÉ PASO")
				.replace("JUAN M. DE ROSAS", "JUAN MANUEL DE ROSAS")
				.replace("NTRA. SRA. ROSARIO", "NUESTRA SEÑORA DEL ROSARIO")
				.replace("P. L. FUNES", "PEDRO LINO FUNES").replace("P. ROSAS", "PASCUAL ROSAS")
				.replace("R. DARIO", "RUBEN DARÍO").replace("R. DE ESCALADA", "REMEDIOS DE ESCALADA")
				.replace("REP. DE IRAK", "REPUBLICA DE IRAK")
				.replace("S. DE THOMPSON", "SANCHEZ DE THOMPSON")
				.replace("SAN FCO. SOLANO", "SAN FRANCISCO SOLANO")
				.replace("SGTO. CABRAL", "SARGENTO CABRAL").replace("M. FIERRO", "MARTIN FIERRO")
				.replace("PTE. PERON", "PRESIDENTE PERÓN")
				.replace("PTE. ROCA", "PRESIDENTE ROCA")
				.replace("RUTA NAC. 9", "RUTA 9")
				.replace("LOPEZ", "LÓPEZ").replace("RIOS", "RÍOS").replace("ALVAREZ", "ÁLVAREZ")
				.replace("ARIJON", "ARIJÓN").replace("ASUNCION", "ASUNCIÓN")
				.replace("RODRIGUEZ", "RODRÍGUEZ").replace("BAHIA BLANCA", "BAHÍA BLANCA")
				.replace("BOGOTA", "BOGOTÁ").replace("BOLIVAR", "BOLÍVAR").replace("COLON", "COLÓN")
				.replace("CARRE", "CARRÉ").replace("CHAVEZ", "CHÁVEZ").replace("DOMINGUEZ", "DOMÍNGUEZ")
				.replace("FERNANDEZ", "FERNÁNDEZ").replace("CONCEPCION", "CONCEPCION")
				.replace("CONSTITUCION", "CONSTITUCIÓN").replace("CONVENCION", "CONVENCIÓN")
				.replace("COPAHUE", "COPÁHUE").replace("CORDOBA", "CÓRDOBA")
				.replace("COSQUIN", "COSQUÍN").replace("DIAZ VELEZ", "DÍAZ VELEZ")
				.replace("EDISON", "EDISON").replace("EVA PERON", "EVA PERÓN")
				.replace("F. MORE", "F. MORÉ").replace("GALVEZ", "GÁLVEZ").replace("GARZON", "GARZÓN")
				.replace("GENOVA", "GÉNOVA").replace("HUNGRIA", "HUNGRÍA").replace("JUNIN", "JUNÍN")
				.replace("MAIPU", "MAIPÚ").replace("MARTIN", "MARTÍN").replace("MOSCONI", "MOSCONI")
				.replace("NEUQUEN", "NEUQUÉN").replace("OLIVE", "OLIVÉ").replace("ORTIZ", "ORTÍZ")
				.replace("PANAMA", "PANAMÁ").replace("PARANA", "PARANÁ").replace("PERU", "PERÚ")
				.replace("PERON", "PERÓN").replace("RIO ", "RÍO ").replace("ROLDAN", "ROLDÁN")
				.replace("SANTA FE", "SANTA FÉ").replace("SAN MARTIN", "SAN MARTÍN")
				.replace("SAN LUIS", "SAN LUIS").replace("SEGUI", "SEGUI").replace("UNION", "UNIÓN")
				.replace("TUCUMAN", "TUCUMÁN").replace("RUTA NAC. 34", "RUTA 34");

		return calleReemplazar;
	}
}
