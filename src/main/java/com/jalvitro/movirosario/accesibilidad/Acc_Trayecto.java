/*
 * Guides a user along one bus line: it downloads the line's route and stops, finds the stop
 * nearest to the user and asks for confirmation, then follows the next stop and the distance to a
 * saved destination. onCreate reads the line and the destination from the Intent, saves the
 * destination in preferences, registers MyLocationListener1 for GPS fixes and starts
 * obtenerUbicacion, then obtenerRecorrido and obtenerParadas when a network is connected. After a
 * first fix, localizarParadasCercanas queries the local DataBase for nearby stops in each
 * direction, and onLocationChanged turns its result into a yes/no prompt answered by two buttons.
 * Confirming sets paradaOrden and calls obtenerSiguienteParada, which reads the next stop and
 * registers a proximity alert for it, while a TextWatcher on siguienteParada advances or wraps the
 * sequence whenever its text changes. Much of this state sits in static fields, including the two
 * labels, the location manager and the pending intent.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.jalvitro.movirosario.app.PararTrayecto;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.utils.DirectionsJSONParser;
import com.jalvitro.movirosario.utils.MapBuilder;
import com.jalvitro.movirosario.utils.MyLocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a LocationListener in localizacion and localizacion1, so its
 * onLocationChanged drives the nearest-stop prompt, while the inner MyLocationListener1 separately
 * handles the destination distance and the off-route check.
 */
@SuppressWarnings("deprecation")
public class Acc_Trayecto extends Activity implements LocationListener {

	/**
	 * Point strings with a "coordinates" pair in the projected system, read by mapearOrigenDestino
	 * to place the Origen and Destino markers; they must be set before that task runs.
	 */
	public static String coordenadasOrigen;
	public static String coordenadasDestino;
	/**
	 * Raw reply of the route-detail request, expected to be a JSON array whose first two entries
	 * describe the outbound and return trips.
	 */
	public static String jsonRecorridoDetalle;

	/**
	 * While true, all three TextWatcher callbacks on siguienteParada do nothing, so its text can
	 * be changed without moving the stop sequence forward or wrapping it.
	 */
	public static boolean evitarListenerTextView;

    /**
     * Coordinates of the stop last returned by obtenerSiguienteParada; MyLocationListener1
     * measures the distance from each fix to this point.
     */
    double paradaLat, paradaLon;
    /**
     * Order value of the current stop along the line and the key passed to
     * DataBase.getSiguienteParada; obtenerSiguienteParada overwrites it with the order of the row
     * it reads, and resets it to 0 when called with 0.
     */
    public static double paradaOrden;

    /**
     * latitude and longitude hold the user's latest fix, set by onLocationChanged and
     * localizacion1; latitud and longitud hold the destination from the Intent, with 0 meaning
     * none was passed.
     */
    double latitude, longitude, latitud, longitud;

    /**
     * Shows "Parada actual: \n<calle> Y <interseccion>"; afterTextChanged and MyLocationListener1
     * strip that prefix and split on " Y ", so any new text written here has to keep the same
     * layout.
     */
    public static TextView siguienteParada;
    /**
     * Shows "Próxima parada: \n<calle> Y <interseccion>"; the prefix is stripped before comparing
     * it with siguienteParada, so both labels must use the same separator.
     */
    public static TextView TextView01;

    /**
     * When true, every next-stop lookup asks the database for paradaOrden + 3 instead of
     * paradaOrden, and onCreate hides TextView01.
     */
    public static boolean informarCadaVariasCuadras;

protected GoogleMap map;

private ProgressDialog dialog;

public static String nroLinea="";

/**
 * Minimum movement and interval for the GPS updates delivered to destinoListener; localizacion and
 * localizacion1 reuse only the interval and pass a distance of 0.
 */
private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 20; // in Meters
private static final long MINIMUM_TIME_BETWEEN_UPDATE = 3000; // in Milliseconds



/**
 * Map from a short line suffix to its full name, built with insertion order kept and rebuilt on
 * each call to getFormattedBuslineAndFlag.
 */
private static Map SMS_RESPONSE_BUSLINE_NAME_PATTERNS;
private static Pattern SMS_RESPONSE_BUSLINE_NAME_PATTERN;

/**
 * Matches one arrival entry. The first alternative reads "Linea <name>: ... <n>min ... <n>mts"
 * with an optional "siguiente ... <n>min ... <n>mts" part, in groups 1 to 5; the second reads
 * "Linea <name>: ... <h>:<m>hs ... <n>min" in groups 6 to 9. Every gap is [^-]*?, so a match never
 * crosses a dash. Example: "Linea 120: 5min 300mts" gives group 1 "120", group 2 "5", group 3
 * "300", and groups 4 and 5 stay null.
 */
private static final Pattern SMS_RESPONSE_PATTERN = Pattern.compile(
	"Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+)min[^-]*?(\\d+)mts(?:[^-]*?siguiente[^-]*?(\\d+)min[^-]*?(\\d+)mts)?|" +
	"Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+):(\\d+)hs[^-]*?(\\d+)min",
	Pattern.CASE_INSENSITIVE);

    public static final String URL_ID_LINEAS = "http://203.0.113.10/movirosario/idlineas.json";

    /**
     * obtenerRecorrido posts a JSON body with linea and tipo here; the reply must carry
     * geoJsonIda, geoJsonVuelta and paradas, which procesarPuntosRecorrido and obtenerParadas
     * read.
     */
    private static final String URL_RECORRIDOS = "http://infomapa.rosario.gov.ar/emapa/tup/TransporteUrbano/buscarLinea.htm";
    /**
     * obtenerDetalleRecorrido posts the same linea and tipo body here and expects a JSON array
     * with the outbound and return descriptions.
     */
    private static final String URL_RECORRIDOS_DETALLE = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/traerRecorrido.htm";
	/**
	 * obtenerCortes posts a form-encoded request here and expects a JSON array of incidents.
	 */
	public static final String URL_CORTES = "http://www.transit.example/ajax/incidencias.php";
	/**
	 * Sent as the tipo field of both route requests.
	 */
	private static final String tipoLinea = "Urbano";

	private static String idLinea;
	/**
	 * Line name sent to the arrival service; obtenerCuandoLlegaParada turns null into an empty
	 * string and skips the request when it is empty.
	 */
	private static String desc;
	private static String jsonCortes;
	/**
	 * Raw route reply stored by obtenerRecorrido and read by procesarPuntosRecorrido and
	 * obtenerParadas; obtenerParadas returns early while it is still null.
	 */
	private static String jsonRecorrido;

	private static View view;

	/**
	 * Keys for the destination, stored as floats in a preferences file named after the class's
	 * simple name.
	 */
	private static final String POINT_LATITUDE_KEY = "POINT_LATITUDE_KEY";
    private static final String POINT_LONGITUDE_KEY = "POINT_LONGITUDE_KEY";
	/**
	 * mlocListener receives the first fix in localizacion1; destinoListener follows the trip
	 * toward the destination. mlocManager is static and is also used by the finish button and
	 * onDestroy.
	 */
	LocationListener mlocListener;
	MyLocationListener1 destinoListener;
	public static LocationManager mlocManager;
	/**
	 * Unprojected route vertices per direction, and stop positions converted back from the
	 * projection; each Point2D in puntosParada holds longitude in x and latitude in y, which
	 * obtenerCortes relies on.
	 */
	List<LatLng> puntosIda, puntosVuelta;
	ArrayList<Point2D.Double> puntosParada;

    /**
     * errorConexion is reset and set by both obtenerRecorrido and obtenerCortes, so it reflects
     * whichever ran last; errorTrayecto and contAviso latch at 1 once set, giving one off-route
     * flag and one arrival alert per screen; errorLocalizacion is set when no fix arrives.
     */
    int errorConexion,errorTrayecto,contAviso,errorLocalizacion;

    public String tipo;
    private String color;

    double distanciaParadaIda, distanciaParadaVuelta;
    double  ordenCercanaIda, ordenCercanaVuelta;
    /**
     * existeParadaCercana encodes the search result: 0 none, 1 only an outbound stop, 2 only a
     * return stop, 3 both; the confirmation buttons also handle 4 as a return-only case.
     * localizParadasBusqueda is 1 while a search runs, and cont counts fixes in onLocationChanged.
     */
    int existeParadaCercana,localizParadasBusqueda,cont;
    String paradaCalle, paradaInterseccion, paradaCercanaIda, paradaCercanaVuelta ;
    String paradaOrigen, paradaDestino, nroParada;
    String calleCercanaIda, interseccionCercanaIda, calleCercanaVuelta, interseccionCercanaVuelta, cuadrasRecorrido;
    String respCuandoLlega;

    public static TextToSpeech t1,tts;



    MarkerOptions puntoDestino,markerParadas, markerCortes, markerOrigen, markerDestino, markerArrowIda, markerArrowVuelta;;

    ArrayList<LatLng> markerPoints;
    private LinearLayout paradas;


    CheckBox checkParadas;
    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's reply.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;

	/**
	 * Static so borrarCiculos can clear the circles without an instance; the TextWatcher also
	 * empties it on each stop change.
	 */
	private static List<Circle> markerCirculos = new ArrayList<Circle>();

	private List<Marker> markerParadasArray= new ArrayList<Marker>();
	ArrayList<Polyline> pl = new ArrayList<Polyline>();
	/**
	 * Planar EPSG:22185 system used by the server data; inverseTransform turns its x/y into
	 * longitude in x and latitude in y, which is why every LatLng below is built as (y, x).
	 */
	Projection projCoordenadas =  ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
	/**
	 * Fixed default camera: zoom 15.5, north-up, tilted 25 degrees.
	 */
	static final CameraPosition ROS =
			new CameraPosition.Builder()
					.target(new LatLng(-32.948488, -60.645571))
					.zoom((float)15.5)
					.bearing(0)
					.tilt(25)
					.build();

	/**
	 * Polyline options for the outbound (line) and return (line1) route, recreated by
	 * procesarPuntosRecorrido on each call.
	 */
	PolylineOptions line = null;
	PolylineOptions line1 = null;

	private List<MarkerOptions> markersArrowArrayIda=new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersArrowArrayVuelta=new ArrayList<MarkerOptions>();
	private List<MarkerOptions> markersParadaArray=new ArrayList<MarkerOptions>();


    /**
     * Kept so onDestroy can cancel the two network tasks.
     */
    private obtenerParadas obtenerParadasAsync = null;
    private obtenerRecorrido obtenerRecorridoAsync = null;
	HttpClient client,client2;
	int locationCount = 0;
	/**
	 * paradaEspera is 1 once the user has confirmed a stop and keeps onLocationChanged from
	 * prompting; dialogContador is 1 while a yes/no prompt is showing; contPrimerParada marks the
	 * first change away from the placeholder text.
	 */
	int paradaEspera, dialogContador,contPrimerParada;
	SharedPreferences sharedPreferences;
	/**
	 * Set when the user refuses the outbound stop in case 3, so the next confirmation takes the
	 * return stop instead.
	 */
	boolean rechazoPrimerParada ;

	private List<MarkerOptions> markersCortesArray = new ArrayList<MarkerOptions>();
	private List<Marker> markersCortesArray1 = new ArrayList<Marker>();

	/**
	 * Street and crossing of the last stop the user refused; onLocationChanged shows the searching
	 * text instead of prompting again for the same pair. They start as "1" and "2", which only
	 * match a stop whose names are exactly those strings.
	 */
	String noCalleCercana = "1";
	String noInterseccionCercana = "2";

	/**
	 * Street and crossing of the stop currently offered; the refusal handler copies them into
	 * noCalleCercana and noInterseccionCercana.
	 */
	String calleCercanaT = "1";
	String interseccionCercanaT = "2";

    /**
     * Proximity-alert target. onCreate and obtenerSiguienteParada build it from the same action
     * with request code 0 and FLAG_UPDATE_CURRENT, so they refer to one PendingIntent whose extras
     * are replaced, and removing it clears the alert registered earlier.
     */
    public static PendingIntent pendingIntent;

    Button btnParadaCercanaSI, btnParadaCercanaNO,btnFinalizar;

    private DataBase db;

    TextView txtParadaCercana;
	TextView txtDistancia;

	/**
	 * Dispatches on the marker snippet: "Parada" asks for arrival times when the preference allows
	 * it, with the stop number taken from the title; incident snippets use contains because
	 * obtenerCortes writes them as "CORTE (title )". Returning true consumes the click, so the map
	 * skips its own marker handling.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			marker.hideInfoWindow();

			if (marker.getSnippet().equals("Parada")
					&& PreferenceManager.getDefaultSharedPreferences(Acc_Trayecto.this).getBoolean("prefCuandoLlegaEnRecorridos", true)) {
				nroParada = marker.getTitle();
				new obtenerCuandoLlegaParada().execute();
			}

			if (marker.getSnippet().equals("DesvioRecorrido")) {
				Toast.makeText(getApplicationContext(), "DESVIO DE RECORRIDO", Toast.LENGTH_LONG).show();
			}

			if (marker.getSnippet().contains("CORTE")) {
				Dialog("Info Transporte", marker.getSnippet().toUpperCase().trim() + "\n\n" + marker.getTitle().toUpperCase().trim());
			}

			if (marker.getSnippet().equals("Origen")) {
				Toast.makeText(getApplicationContext(), marker.getTitle(), Toast.LENGTH_LONG).show();
			}

			if (marker.getSnippet().equals("Destino")) {
				Toast.makeText(getApplicationContext(), marker.getTitle(), Toast.LENGTH_LONG).show();
			}

			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated views pick it up.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext ()).getBoolean("useThemeLight",false))
		{
			setTheme(android.R.style.Theme_Holo_Light);
		}
		else
		{
			setTheme(android.R.style.Theme_Holo);
		}
		
		
		setContentView(R.layout.acc_trayecto);

		contAviso = 0;
		Button btnSalir= (Button)findViewById(R.id.Button02);
		final LinearLayout acreditar = (LinearLayout) findViewById(R.id.acreditado);
		final RelativeLayout backgrd1 = (RelativeLayout) findViewById(R.id.backgrd1);
		final RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

		txtParadaCercana = (TextView)findViewById(R.id.txtParadaCercana);
		txtDistancia = (TextView)findViewById(R.id.txtDistancia);
		siguienteParada = (TextView)findViewById(R.id.parada);

		TextView01 = (TextView)findViewById(R.id.TextView01);


		final Button buttonMapFilter = (Button) findViewById(R.id.btn_mapfilter);
		paradas = (LinearLayout) findViewById(R.id.linParadas);
		paradas.setVisibility(View.GONE);



		btnParadaCercanaSI= (Button)findViewById(R.id.Button01);
		btnParadaCercanaNO= (Button)findViewById(R.id.button1);

		// In the every-few-blocks mode the next-stop label is hidden, while the lookups still use
		// the +3 offset.
		if (informarCadaVariasCuadras)
		{
			TextView01.setVisibility(View.INVISIBLE);
		}
		else
		{
			TextView01.setVisibility(View.VISIBLE);
		}

		btnFinalizar = (Button) findViewById(R.id.btnFinalizar);

		// Clears the proximity alert and any updates tied to pendingIntent before closing, so no
		// stop alert fires after the trip ends.
		btnFinalizar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                mlocManager.removeProximityAlert(pendingIntent);
                mlocManager.removeUpdates(pendingIntent);
				finish();

			}
		});


		db = new DataBase(getApplicationContext());

		try {

			// Missing extras give 0.0, which later counts as no destination.
			latitud = getIntent().getDoubleExtra("latitud", 0.0);
			longitud = getIntent().getDoubleExtra("longitud", 0.0);
		}catch (Exception e)
		{}

		try {
			// Stored as floats because MyLocationListener1 reads the destination back from
			// preferences through retrievelocationFromPreferences on every fix.
			saveCoordinatesInPreferences((float)latitud, (float)longitud);
		}catch (Exception e)
		{}


		mlocManager = null;
		mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		nroLinea = getIntent().getStringExtra("linea");

		try {
			destinoListener = new MyLocationListener1();
			// GPS fixes arrive here at most every 3000 ms and only after 20 m of movement; any
			// exception while registering is ignored, and the distance display then never updates.
			mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					MINIMUM_TIME_BETWEEN_UPDATE,
					MINIMUM_DISTANCECHANGE_FOR_UPDATE,
					destinoListener
			);
		}catch (Exception e)
		{}

        Intent i1 = new Intent(this, PararTrayecto.class);
		PendingIntent.getActivity(this, (int) System.currentTimeMillis(), i1, 0);

		checkParadas = (CheckBox) findViewById(R.id.chkParadas);
		checkParadas.setChecked(true);



		final TextView txtLinea = (TextView)findViewById(R.id.txtLinea);
		txtLinea.setText(nroLinea);


		// The Destino marker is only prepared when a non-zero destination latitude arrived.
		if (latitud != 0) {

				puntoDestino = new MarkerOptions()
						.position(new LatLng(latitud, longitud))
						.title("Destino").snippet("Destino");

		}

		try {
			sharedPreferences = getSharedPreferences("location", MODE_PRIVATE);
		}catch (Exception e)
		{}
		// Replays saved points from the "location" preferences: locationCount entries stored as
		// strings under lat<i> and lng<i>, each parsed and passed to drawMarker. Example:
		// locationCount 2 reads lat0/lng0 and lat1/lng1.
		locationCount = sharedPreferences.getInt("locationCount", 0);

		String zoomLevel = sharedPreferences.getString("zoom", "0");
		String lat = "0", lng = "0";

		if (locationCount != 0) {
			for (int i = 0; i < locationCount; i++) {

				lat = sharedPreferences.getString("lat" + i, "0");

				lng = sharedPreferences.getString("lng" + i, "0");

				LatLng point = new LatLng(Double.parseDouble(lat),
						Double.parseDouble(lng));
				drawMarker(point);
			}

		}


		// The text of siguienteParada drives the stop sequence: every setText on it runs
		// beforeTextChanged, onTextChanged and afterTextChanged in that order on the calling
		// thread, unless evitarListenerTextView is set.
		siguienteParada.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!evitarListenerTextView) {
					// Removes the circles of the previous stop before the next one is worked out.
					for (Circle circle : markerCirculos) {
						circle.remove();
					}
					markerCirculos.clear();


					// First stop after the placeholder: looks up the next stop directly and only
					// updates the label, without moving paradaOrden or registering a proximity
					// alert. The loop keeps the last row, and an empty result leaves the label as
					// "Próxima parada: \n Y ".
					if (contPrimerParada==1)
					{
						contPrimerParada = 0;
						db = new DataBase(getApplicationContext());
						JSONArray jArray = null;

						if (!informarCadaVariasCuadras) {
							jArray = db.getSiguienteParada(nroLinea, paradaOrden);
						} else {
							jArray = db.getSiguienteParada(nroLinea, paradaOrden+3);
						}

						int cantidadRegistros = jArray.length();
						String paradaCalle = "";
						String paradaInterseccion = "";

						try {
							for (int i = 0; i < jArray.length(); i++) {

								JSONObject registro = jArray.getJSONObject(i);
								paradaCalle = registro.getString("calle");
								paradaInterseccion = registro.getString("interseccion");

						}
					} catch (Exception e) {

					}

						TextView01.setText("Próxima parada: \n" + paradaCalle + " Y " + paradaInterseccion);

					}
					else
					{
						// obtenerSiguienteParada advances paradaOrden and registers the alert; a
						// non-zero argument keeps the current paradaOrden as lookup key, and the
						// label then shows the fields it just set.
						obtenerSiguienteParada(1);

						TextView01.setText("Próxima parada: \n" + paradaCalle + " Y " + paradaInterseccion);
					}

				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				if (!evitarListenerTextView) {
					// Flags the change that replaces the waiting placeholder, so onTextChanged
					// treats it as the first stop.
					if (siguienteParada.getText().equals("Esperando ubicación..."))
					 {
						contPrimerParada = 1;
					}
				}
			}

			public void afterTextChanged(Editable s) {

				if (!evitarListenerTextView) {
					// Runs after onTextChanged has rewritten TextView01, so this compares the stop
					// just reached with the next stop just looked up, both stripped of their
					// prefixes.
					String sigParadaComparar = siguienteParada.getText().toString();

					sigParadaComparar = sigParadaComparar.replace("Parada actual: \n", "");

					String sigParadaMostrar = TextView01.getText().toString();
					sigParadaMostrar = sigParadaMostrar.replace("Próxima parada: \n", "");

					// Al llegar a la parada mostrada como próxima, se vuelve al inicio del recorrido
					if (sigParadaComparar.equals(sigParadaMostrar))
					 {
						db = new DataBase(getApplicationContext());
						JSONArray jArray;

						// Wraps to the start of the line. With informarCadaVariasCuadras the label
						// asks for order 3, and obtenerSiguienteParada(0) resets paradaOrden to 0
						// and then asks for 0 + 3, so both queries use key 3.
						if (!informarCadaVariasCuadras) {
							jArray = db.getSiguienteParada(nroLinea, 0);
						} else {
							jArray = db.getSiguienteParada(nroLinea, 3);
						}

						int cantidadRegistros = jArray.length();
						String paradaCalle = "";
						String paradaInterseccion = "";

						try {
							for (int i = 0; i < jArray.length(); i++) {

								JSONObject registro = jArray.getJSONObject(i);
								paradaCalle = registro.getString("calle");
								paradaInterseccion = registro.getString("interseccion");

						}
					}catch (Exception e) {
						}
						TextView01.setText("Próxima parada: \n" + paradaCalle + " Y " + paradaInterseccion);

						obtenerSiguienteParada(0);

						Toast.makeText(getBaseContext(), "Próxima parada, fin de recorrido", Toast.LENGTH_LONG).show();

					}

				}
			}
		});




		// Confirms the offered stop: swaps the prompt views for the trip view and sets
		// paradaEspera to 1, which keeps onLocationChanged from searching again. The current stop
		// comes from existeParadaCercana: 1 outbound, 2 and 4 return, 3 outbound unless
		// rechazoPrimerParada was set.
		btnParadaCercanaSI.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				acreditar.setVisibility(View.VISIBLE);
				backgrd1.setVisibility(View.GONE);
				relativeLayout1.setVisibility(View.GONE);
				backgrd1.setVisibility(View.INVISIBLE);
				relativeLayout1.setVisibility(View.INVISIBLE);
				btnParadaCercanaSI.setVisibility(View.INVISIBLE);
				btnParadaCercanaNO.setVisibility(View.INVISIBLE);
				btnFinalizar.setVisibility(View.VISIBLE);
				paradaEspera = 1;
				dialogContador = 0;


				if (existeParadaCercana==1) {

					paradaOrden = ordenCercanaIda;

					// This setText fires the TextWatcher synchronously, so its lookups run, and
					// may move paradaOrden, before the obtenerSiguienteParada call below reads it.
					siguienteParada.setText("Parada actual: \n" + calleCercanaIda + " Y " + interseccionCercanaIda);

					obtenerSiguienteParada(paradaOrden);

				}

				if (existeParadaCercana==2) {

					paradaOrden = ordenCercanaVuelta;

					siguienteParada.setText("Parada actual: \n" + calleCercanaVuelta + " Y " + interseccionCercanaVuelta);

					obtenerSiguienteParada(paradaOrden);

				}

				if (existeParadaCercana==3) {

					if(!rechazoPrimerParada) {
						paradaOrden = ordenCercanaIda;

						siguienteParada.setText("Parada actual: \n" + calleCercanaIda + " Y " + interseccionCercanaIda);

						obtenerSiguienteParada(paradaOrden);

					}
					else {
						paradaOrden = ordenCercanaVuelta;

						siguienteParada.setText("Parada actual: \n" + calleCercanaVuelta + " Y " + interseccionCercanaVuelta);

						obtenerSiguienteParada(paradaOrden);

					}

				}
				if (existeParadaCercana==4) {

					paradaOrden = ordenCercanaVuelta;

					siguienteParada.setText("Parada actual: \n" + calleCercanaVuelta + " Y " + interseccionCercanaVuelta);

					obtenerSiguienteParada(paradaOrden);

				}

			}

		});

		// Refuses the offered stop. In case 3 the first refusal switches the prompt to the return
		// stop and keeps dialogContador at 1; otherwise the refused stop is remembered and
		// paradaEspera and dialogContador go back to 0, so the next fixes in onLocationChanged
		// start a new search.
		btnParadaCercanaNO.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) { if(existeParadaCercana==3) {

				dialogContador = 1;
				txtParadaCercana.setVisibility(View.VISIBLE);
				txtParadaCercana.setText("¿Se encuentra en la parada de " + calleCercanaVuelta + " Y " + interseccionCercanaVuelta + " ( " + paradaCercanaVuelta + " ) ?");

				btnParadaCercanaSI.setVisibility(View.VISIBLE);
				btnParadaCercanaNO.setVisibility(View.VISIBLE);

				calleCercanaT = calleCercanaVuelta;
				interseccionCercanaT = interseccionCercanaVuelta;
				rechazoPrimerParada = true;

			}
			else {

				noCalleCercana = calleCercanaT;
				noInterseccionCercana = interseccionCercanaT;

				txtParadaCercana.setText("Buscando paradas cercanas a su ubicación...");

				btnParadaCercanaSI.setVisibility(View.GONE);
				btnParadaCercanaNO.setVisibility(View.GONE);
				paradaEspera = 0;
				dialogContador=0;
			}

			}
		});

		// Blocks a worker thread for up to 30 seconds waiting for a first fix, behind a progress
		// dialog, and then searches for nearby stops.
		new obtenerUbicacion().execute();

		// obtenerParadas reads jsonRecorrido, so it only yields stops once obtenerRecorrido has
		// stored a reply; while jsonRecorrido is null it returns without stops.
		if (isConnectingToInternet()) {
            try {
                obtenerRecorridoAsync = new obtenerRecorrido();
                obtenerRecorridoAsync.execute();
            }catch (Exception e)
            {}

            try {
                obtenerParadasAsync = new obtenerParadas();
                obtenerParadasAsync.execute();
            }catch (Exception e)
            {}


        }else {
            Dialog("Trayecto", "No se pudo conectar con el servidor. Verifique su conexión a internet");
        }

        try {
            // Builds the same PendingIntent that obtenerSiguienteParada registers (same action,
            // request code 0), so removing it clears a stop alert left from an earlier trip;
            // PendingIntent identity ignores the extras.
            Intent intent = new Intent("com.jalvitro.movirosario.utils.Acc_ProximityActivity");
            pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mlocManager.removeProximityAlert(pendingIntent);
        }catch (Exception e)
        {}
	}


	
	@Override
	public void onResume()
	{
		super.onResume();

		
	}

	@Override
	public void onDestroy()
	{
        // Cancels the loaders and closes their HTTP clients when the screen is destroyed. A client
        // that was never created throws, and the catch ignores it.
        if (obtenerParadasAsync != null) obtenerParadasAsync.cancel(true);
        if (obtenerRecorridoAsync != null) obtenerRecorridoAsync.cancel(true);

        try {
            this.client.getConnectionManager().shutdown();
            this.client2.getConnectionManager().shutdown();
        }catch (Exception e)
        {}
		// Removes both the destination listener and this activity, which localizacion and
		// localizacion1 may have registered.
		if (mlocManager != null) {
			if (destinoListener != null)
				mlocManager.removeUpdates(destinoListener);
			mlocManager.removeUpdates(this);
		}
		super.onDestroy();
	}


	
	/**
	 * Does nothing when neither GPS nor network location is enabled. Otherwise feeds the last
	 * known fix of the best enabled provider to onLocationChanged and then subscribes this
	 * activity to that provider every 3000 ms with no distance threshold.
	 */
	public void localizacion()
	{
		LocationManager lm = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);
		if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
		{
		}
		else
		{

			//Si está activo el gps
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			 String provider = locationManager.getBestProvider(new Criteria(), true);
			 //Ubicación más reciente en base al proveedor
			 Location location = locationManager.getLastKnownLocation(provider);
			 if (location != null)
				try {
					onLocationChanged(location);
				} catch (Exception e) {

				}
			 locationManager.requestLocationUpdates(provider, MINIMUM_TIME_BETWEEN_UPDATE, 0, this);


		}
		
	
	}
	

    /**
     * Runs the nearest-stop prompt logic on every second fix while searching. Trace: cont 0
     * becomes 1 and nothing happens; the next fix makes it 2, the block runs and resets it to 0.
     * While a prompt is open or a stop is confirmed, cont stays at 2 and is not reset.
     */
    @Override
    public void onLocationChanged(Location location) {

     latitude = location.getLatitude();
     longitude = location.getLongitude();

     LatLng locationPoint = new LatLng(latitude, longitude);



	 if (cont <= 1)
	 cont++;
	 
	 if (cont > 1)
	 {
		 CameraPosition ROS = CameraPosition.builder().target(new LatLng(latitude, longitude)).zoom(16).tilt(45).build();

			if ((paradaEspera==0)&&(dialogContador==0)) {

				// Starts a search only when none is flagged as running.
				if (localizParadasBusqueda==0)
					localizarParadasCercanas();

				// Each case below prompts once, setting dialogContador to 1 so later fixes skip
				// prompting until the user answers; a stop equal to the last refused pair shows
				// the searching text instead.
				if (existeParadaCercana == 0) {

					txtParadaCercana.setVisibility(View.VISIBLE);
					txtParadaCercana.setText("No se encuentra cerca de ninguna parada de la línea seleccionada");

				}

				if ((existeParadaCercana==1)&&(dialogContador==0)) {

					if (((noCalleCercana.equals(calleCercanaIda)))&&(noInterseccionCercana.equals(interseccionCercanaIda))) {
						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana.setText("Buscando paradas cercanas a su ubicación...");
					}
					else {
						dialogContador=1;

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana.setText("¿Se encuentra en la parada de "+calleCercanaIda+" Y "+interseccionCercanaIda+"?");
						btnParadaCercanaSI.setVisibility(View.VISIBLE);
						btnParadaCercanaNO.setVisibility(View.VISIBLE);

						calleCercanaT = calleCercanaIda;
						interseccionCercanaT = interseccionCercanaIda;

					}


				}

				if ((existeParadaCercana==2)&&(dialogContador==0)) {

					if (((noCalleCercana.equals(calleCercanaVuelta)))&&(noInterseccionCercana.equals(interseccionCercanaVuelta))) {
						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana.setText("Buscando paradas cercanas a su ubicación...");
					}
					else {
						dialogContador=1;

						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana.setText("¿Se encuentra en la parada de "+calleCercanaVuelta+" Y "+interseccionCercanaVuelta+"?");
						btnParadaCercanaSI.setVisibility(View.VISIBLE);
						btnParadaCercanaNO.setVisibility(View.VISIBLE);

						calleCercanaT = calleCercanaVuelta;
						interseccionCercanaT = interseccionCercanaVuelta;
					}

				}

				if ((existeParadaCercana==3)&&(dialogContador==0)) {

					if (((noCalleCercana.equals(calleCercanaIda)))&&(noInterseccionCercana.equals(interseccionCercanaIda))) {
						txtParadaCercana.setVisibility(View.VISIBLE);
						txtParadaCercana.setText("Buscando paradas cercanas a su ubicación...");
					}
					else {
						dialogContador=1;

						txtParadaCercana.setVisibility(View.VISIBLE);
						// With stops in both directions the outbound one is offered first, with
						// its cod_sms in brackets; refusing it moves to the return stop in the
						// refusal handler.
						txtParadaCercana.setText("¿Se encuentra en la parada de "+calleCercanaIda+" Y "+interseccionCercanaIda+" ( "+paradaCercanaIda+ " ) ?");
						btnParadaCercanaSI.setVisibility(View.VISIBLE);
						btnParadaCercanaNO.setVisibility(View.VISIBLE);

						calleCercanaT = calleCercanaIda;
						interseccionCercanaT = interseccionCercanaIda;

					}
				}

				if ((existeParadaCercana==4)&&(dialogContador==0)) {


					dialogContador=1;

					txtParadaCercana.setVisibility(View.VISIBLE);
					txtParadaCercana.setText("¿Se encuentra en la parada de "+calleCercanaVuelta+" Y "+interseccionCercanaVuelta+" ( "+paradaCercanaVuelta+ " ) ?");
					btnParadaCercanaSI.setVisibility(View.VISIBLE);
					btnParadaCercanaNO.setVisibility(View.VISIBLE);

					calleCercanaT = calleCercanaVuelta;
					interseccionCercanaT = interseccionCercanaVuelta;

				}
				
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
	 * Builds the polyline and vertex list for one direction from jsonRecorrido. sentido must be
	 * "Ida" or "Vuelta": it selects the geoJsonIda or geoJsonVuelta field, whose value is itself a
	 * JSON string holding a coordinates array.
	 */
	private void procesarPuntosRecorrido(final String sentido) {
		try {

			if (sentido.equals("Ida")) {
				line = new PolylineOptions();
				puntosIda = new ArrayList<LatLng>();
			} else {
				line1 = new PolylineOptions();
				puntosVuelta = new ArrayList<LatLng>();
			}

			JSONObject rtaJson = new JSONObject(Acc_Trayecto.jsonRecorrido.toString());
			String gmaps = rtaJson.getString("geoJson" + sentido);

			JSONObject coordenadas = new JSONObject(gmaps);
			JSONArray puntos = coordenadas.getJSONArray("coordinates");

			String puntosString = puntos.toString();
			LatLng puntoProyectado1 = null, puntoProyectado2 = null;
			String[] points, points1;

			// Strips the outermost brackets and reparses, so the coordinates are expected one
			// nesting level deeper than a plain list of x,y pairs.
			puntosString = puntosString.substring(1, puntosString.length() - 1);

			puntos = new JSONArray(puntosString);

			// Walks consecutive vertex pairs. Each step adds a two-point segment to the polyline
			// but only the first vertex to the list: with 4 vertices i runs 0 to 2, giving 3
			// segments, 6 polyline points and 3 listed vertices, so the last vertex appears only
			// in the polyline. Fewer than 2 vertices make calc negative and the loop does nothing.
			int calc = puntos.length() - 2;

			for (int i = 0; i <= calc; i++
			) {


				// Each element prints as [x,y]; removing the brackets and splitting on the comma
				// yields the two projected coordinates.
				points = puntos.getString(i).replaceAll("\\[|\\]", "").split(",");
				points1 = puntos.getString(i + 1).replaceAll("\\[|\\]", "").split(",");
				;
				Point2D.Double p1 = new Point2D.Double(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
				Point2D.Double c1 = projCoordenadas.inverseTransform(p1, new Point2D.Double());

				Point2D.Double p2 = new Point2D.Double(Double.parseDouble(points1[0]), Double.parseDouble(points1[1]));
				Point2D.Double c2 = projCoordenadas.inverseTransform(p2, new Point2D.Double());

				// Identity comparison matches here because both calls in obtenerRecorrido pass
				// string literals, which Java interns.
				if (sentido == "Ida") {
					color = "#70ff1b1b";
					line.add(
							new LatLng(c1.y, c1.x),
							new LatLng(c2.y, c2.x)

					).width(13).color(Color.parseColor(color));
					puntosIda.add(new LatLng(c1.y, c1.x));
				} else {
					color = "#704225fd";
					line1.add(
							new LatLng(c1.y, c1.x),
							new LatLng(c2.y, c2.x)).width(13).color(Color.parseColor(color));

					puntosVuelta.add(new LatLng(c1.y, c1.x));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
    
/**
 * Above zoom 14 the stops panel is shown and the stop markers follow the checkbox; at 14 or below
 * every stop marker is hidden along with the panel.
 */
public GoogleMap.OnCameraChangeListener getCameraChangeListener()
{
    return new GoogleMap.OnCameraChangeListener()
    {
        @Override
        public void onCameraChange(CameraPosition position)
        {
            if (position.zoom > 14){
            	paradas.setVisibility(View.VISIBLE);
				if(checkParadas.isChecked())
				{
					for (Marker m : markerParadasArray) {
						m.setVisible(true);
					}
				}else
				{
					for (Marker m : markerParadasArray) {
						m.setVisible(false);
					}
				}
            }
            else
            {
            	for (Marker m : markerParadasArray) {
            		m.setVisible(false);
            	}
            	paradas.setVisibility(View.GONE);
            }
                

        }
    };
}

	//***** Funcion para convertir una vista a bitmap dibujable ****//
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Builds a directions query from origin and destination, appending every markerPoints entry
	 * from index 2 on as a waypoint followed by "|". Example: with 4 points the tail is
	 * "waypoints=<lat2>,<lng2>|<lat3>,<lng3>|"; with 2 or fewer the query ends in a bare "&".
	 */
	private String getDirectionsUrl(LatLng origin,LatLng dest){

		// Origin of route
		String str_origin = "origin="+origin.latitude+","+origin.longitude;

		// Destination of route
		String str_dest = "destination="+dest.latitude+","+dest.longitude;

		String str_waypoints="";

		// Waypoints
		for(int i=2;i<markerPoints.size();i++){
			LatLng point  = markerPoints.get(i);
			if(i==2) {
				str_waypoints = "waypoints=";
			}
			str_waypoints += point.latitude + "," + point.longitude + "|";
		}

		String parameters = str_origin+"&"+str_dest+"&sensor=false&"+str_waypoints;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;

		return url; 

	}

	/** A method to download json data from url */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try{
			URL url = new URL(strUrl);

			// Creamos una conexion http 
			urlConnection = (HttpURLConnection) url.openConnection();

			// Conectamos
			urlConnection.connect();

			// Leemos desde URL
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			while( ( line = br.readLine())  != null){
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		}catch(Exception e){
			Log.d("Exception", e.toString());
		}finally{
			if (iStream != null) iStream.close();
			if (urlConnection != null) urlConnection.disconnect();
		}
		return data;
	}
	
	  /**
	   * Downloads on a worker thread and hands the raw text to ParserTask, which parses it on
	   * another worker thread.
	   */
	  private class DownloadTask extends AsyncTask<String, Void, String>{
		  
		    @Override
		    protected String doInBackground(String... url) {

			// For storing data from web service

	            String data = "";

	            try{
	                // Fetching the data from web service
	            	data = downloadUrl(url[0]);
	            }catch(Exception e){
	                Log.d("Background Task",e.toString());
	            }
			return data;		
		    }
		    
		    @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            
	           // Start parsing data
	            new ParserTask().execute(result);
	        }
	    }
	
	 /** A class to parse the Google Directions in JSON format */
		private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >{
		 
		 // Parsing the data in non-ui thread    	
			@Override
			protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
				
				JSONObject jObject;
				List<List<HashMap<String, String>>> routes = null;			           
		            
		            // A parse failure is printed and leaves routes null.
		            try{
		            	jObject = new JSONObject(jsonData[0]);
		            	DirectionsJSONParser parser = new DirectionsJSONParser();
		            	
		            	// Starts parsing data
		            	routes = parser.parse(jObject);  	
		            }catch(Exception e){
		            	e.printStackTrace();
		            }		            
					return routes;
				}		
		    
		 // Executes in UI thread, after the parsing process
			@Override
			protected void onPostExecute(List<List<HashMap<String, String>>> result) {
				
				ArrayList<LatLng> points = null;
				PolylineOptions lineOptions = null;

				// Recorrido de todas las rutas
				for(int i=0;i<result.size();i++){
					points = new ArrayList<LatLng>();
					lineOptions = new PolylineOptions();
					
					// Fetching i-esima ruta
					List<HashMap<String, String>> path = result.get(i);
					
					// Recorrido de todos los puntos de la ruta
					for(int j=0;j<path.size();j++){
						HashMap<String,String> point = path.get(j);
						
						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);
						
						points.add(position);						
					}

					lineOptions.addAll(points);
					lineOptions.width(7);
					lineOptions.color(Color.DKGRAY);

				}


				LatLng startingPoint = points.get(0);




			}
	 }
	
	 
	 
	
	/**
	 * Downloads the route of nroLinea and converts both directions on the worker thread, so the
	 * polyline fields are filled by the time onPostExecute runs.
	 */
	private class obtenerRecorrido extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			// Reset here and set to 1 on any network or JSON failure; onPostExecute reads it to
			// choose between drawing and the error message.
			errorConexion = 0;
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			try
			{
				JSONObject registro = new JSONObject();
				registro.put("linea", nroLinea);
				registro.put("tipo", tipoLinea);


				StringEntity s = new StringEntity(registro.toString(), "UTF-8");
				HttpPost post1 = new HttpPost(URL_RECORRIDOS);
				s.setContentType("application/json");
				post1.setEntity(s);
				
				
				
				// Kept in a field so onDestroy can shut down its connection manager.
				client = new DefaultHttpClient();
				
				jsonRecorrido = EntityUtils.toString(client.execute(post1).getEntity());
				
				procesarPuntosRecorrido("Ida");
				procesarPuntosRecorrido("Vuelta");
				
			} catch (ClientProtocolException e1) {
					
				errorConexion = 1;
			} catch (IOException e) {
				
				errorConexion = 1;
			} catch (JSONException e) {
				
				errorConexion = 1;
			}
			
			
			return "";
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			
			if (errorConexion == 0)
			{
				
				for (MarkerOptions arrow : markersArrowArrayIda)
				{					
					MarkerOptions markerOption = new MarkerOptions()
					.position(new LatLng(arrow.getPosition().latitude, arrow.getPosition().longitude))
					.snippet("")
					.alpha((float) 0.6)
					.anchor((float) 0.5, (float) 0.5);
				}
				
				for (MarkerOptions arrow : markersArrowArrayVuelta)
				{					
					MarkerOptions markerOption = new MarkerOptions()
							.position(new LatLng(arrow.getPosition().latitude, arrow.getPosition().longitude))
							.snippet("")
							.alpha((float) 0.6)
							.anchor((float) 0.5, (float) 0.5);
				}
				
			}
			else
			{
				// Dialog only shows a short Toast, so the failure appears as a brief message.
				Dialog("Recorridos","No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
			
		}
		
		@Override
        protected void onCancelled() {

            // Runs when the task is cancelled, e.g. from onDestroy.
            obtenerRecorridoAsync.cancel(true);
        }
		
	}
	
	
	/**
	 * Builds marker options for every stop in the route reply on the worker thread; onPostExecute
	 * then adds them to the map hidden, for the camera listener to reveal.
	 */
	private class obtenerParadas extends AsyncTask<String, Void, String> {
		
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... arg0) {
		
		
		try
		{
			// Recreated on each run so stops from an earlier reply are dropped; obtenerCortes
			// reads this list.
			puntosParada = new ArrayList<com.jhlabs.map.Point2D.Double>();
			puntosParada.clear();
			String paradasStr = Acc_Trayecto.jsonRecorrido;
			if (paradasStr == null) return "";
			JSONObject rtaParadas = new JSONObject(paradasStr);
			JSONArray paradas = new JSONArray(rtaParadas.getString("paradas"));
			
			for (int i = 0; i < paradas.length(); i++) 
    	    {
				JSONObject parada = paradas.getJSONObject(i);
      	      
				JSONObject coord = new JSONObject(parada.getString("geoJson"));
      	        JSONArray punto = new JSONArray(coord.getString("coordinates"));
			    String nro = parada.getString("numero");
      	        String puntosString = punto.toString();
      	        String[] points;
      	        points = punto.toString().replaceAll("\\[|\\]", "").split(",");
      	        String color = "#FF229933";
      	        // A stop carries one x,y pair, converted to longitude and latitude as for the
      	        // route.
      	        Point2D.Double p = new Point2D.Double(Double.parseDouble(points[0]), Double.parseDouble(points[1]) );
      	        Point2D.Double c = projCoordenadas.inverseTransform(p, new Point2D.Double());
      	        puntosParada.add(c);
			    // The origin and destination stops inflate a different marker layout; both
			    // branches set the snippet "Parada" and the stop number as title, which the click
			    // listener uses.
			    if ((nro.equals(paradaOrigen))||(nro.equals(paradaDestino)))
				{
					View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker1, null);
					((TextView) view.findViewById(R.id.num_txt)).setText(nro);

					markerParadas = new MarkerOptions().position(new LatLng(c.y, c.x)).title(nro).snippet("Parada").alpha((float) 0.8);
					markersParadaArray.add(markerParadas);

				}
				else
				{
					View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);

					((TextView) view.findViewById(R.id.num_txt)).setText(nro);

					markerParadas = new MarkerOptions().position(new LatLng(c.y, c.x)).title(nro).snippet("Parada").alpha((float) 0.8);

					markersParadaArray.add(markerParadas);

				}
				
    	    }
			
		} catch(JSONException e) {

			 e.printStackTrace();
		 } 
			return "";
		
	}
	@Override
	protected void onPostExecute(String result) {
		
		// Markers start hidden; getCameraChangeListener shows them above zoom 14 when the stops
		// checkbox is on. Any exception stops the loop and is ignored, leaving markerParadasArray
		// partly filled.
		try {

			for (MarkerOptions marker : markersParadaArray) 
			{
				Marker m1 = map.addMarker(new MarkerOptions()
						.position(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
						.snippet(marker.getSnippet()).alpha((float) 0.8)
						.title(marker.getTitle()));

				m1.setVisible(false);	
				markerParadasArray.add(m1);
			
			}

    }catch (Exception e)
    {}

	}

         @Override
            protected void onCancelled() {
                    obtenerParadasAsync.cancel(true);
              }
	
			
		}
	
	/**
	 * Handles each GPS fix from the registration in onCreate: checks whether the user is moving
	 * away from the next stop, shows the distance to the saved destination and alerts once when
	 * close.
	 */
	public class MyLocationListener1 implements LocationListener {

		public void onLocationChanged(Location locat) {
			try {
			float distanciaAnterior, distanciaParada, distanciaFinal;

			// The destination comes from preferences; with no destination it is 0,0, and any fix
			// more than 30 km from there takes the branch that hides imageView3.
			distanciaAnterior = locat.distanceTo(retrievelocationFromPreferences());

			distanciaParada = 0;
			Location l = new Location("sigParada");
			l.setLatitude(paradaLat);
			l.setLongitude(paradaLon);

			// Everything below, the distance text included, runs only while errorTrayecto is 0, so
			// once the off-route flag latches the display stops updating.
			if (errorTrayecto == 0) {
				distanciaParada = locat.distanceTo(l);

				// The direction check runs only between 450 m and 10 km from the next stop, and
				// only when the current-stop label is not the waiting placeholder.
				if ((distanciaParada > 450) && (distanciaParada < 10000)) {

					String sigParadaComparar = siguienteParada.getText().toString();

					sigParadaComparar = sigParadaComparar.replace("Parada actual: \n", "");

					String sigParadaMostrar = TextView01.getText().toString();
					sigParadaMostrar = sigParadaMostrar.replace("Próxima parada: \n", "");

					if (!sigParadaComparar.equals("Esperando ubicación...")) {


						// Relies on the "<calle> Y <interseccion>" layout; text without " Y "
						// makes partes[1] throw, and the outer catch then skips the whole update.
						String partes[] = sigParadaComparar.split(" Y ");

						String calle = partes[0];
						String interseccion = partes[1];

						double paradaOrdenAct = 0, paradaCalleLat = 0, paradaCalleLon = 0, distanciaParadaActual = 0;

						 JSONArray jArray = db.getCoordenadasParada(nroLinea, calle, interseccion);

						 if (jArray.length()>0) {
							 try {

								 JSONObject registro = jArray.getJSONObject(0);

								 String paradaCalle1 = registro.getString("calle");
								 String paradaInterseccion1 = registro.getString("interseccion");
								 paradaCalleLat = registro.getDouble("latitud");
								 paradaCalleLon = registro.getDouble("longitud");


								 Location l1 = new Location("actParada");
								 l1.setLatitude(paradaCalleLat);
								 l1.setLongitude(paradaCalleLon);

								 distanciaParadaActual = l1.distanceTo(l);

								 // Off-route test: the user is farther from the next stop than the
								 // current stop is. Example: current stop 300 m from the next one,
								 // user 600 m from it, so 600 > 300 sets errorTrayecto to 1.
								 if (distanciaParada > distanciaParadaActual) {
									 Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
									 errorTrayecto = 1;

								 }

							 } catch (Exception e) {

							 }
						 }



					}


				}

				if (distanciaAnterior < 30000) {

					// Under 999 m the distance shows as whole metres, otherwise as kilometres with
					// two decimals in the default locale. Example: 850.4 gives "850\nmts", 1234
					// gives "1.23\nkm" or "1,23\nkm" depending on the locale.
					if (distanciaAnterior < 999) {

						txtDistancia.setText(String.format("%.0f", distanciaAnterior).toString()
								.toUpperCase() + "\n" + "mts");

					} else {

						Float distancia = 0.0f;
						distancia = Float.valueOf(distanciaAnterior);
						distancia = distancia / 1000;


						txtDistancia.setText(String.format("%.2f", distancia).toString()
								+ "\n" + "km");

					}

					// The alert threshold is the block count from preferences times 130 m.
					// Example: "3 cuadras" loses " cuadras" and becomes 3, so the alert fires
					// under 390 m; " cuadras" is removed before " cuadra" so no stray "s" is left.
					// A value that is still not a number throws, and the outer catch skips the
					// update.
					if (distanciaAnterior < (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(Acc_Trayecto.this).getString("prefCantCuadrasAvisoTrayecto", "3").replace(" cuadras", "").replace(" cuadra", "")) * 130)) {

						// contAviso latches, so vibration, toasts and speech happen only once per
						// screen.
						if (contAviso == 0) {
							contAviso = 1;



							Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
							// Vibrate for 1000 milliseconds
							v.vibrate(1000);

							// Toasts queue and show one after another, so three long ones keep the
							// message visible about three times as long.
							Toast.makeText(Acc_Trayecto.this, "Se encuentra llegando a destino", Toast.LENGTH_LONG).show();
							Toast.makeText(Acc_Trayecto.this, "Se encuentra llegando a destino", Toast.LENGTH_LONG).show();
							Toast.makeText(Acc_Trayecto.this, "Se encuentra llegando a destino", Toast.LENGTH_LONG).show();

							tts("Se encuentra llegando a destino");
						}

					}

				} else {

					ImageView imageView = (ImageView) findViewById(R.id.imageView3);
					imageView.setVisibility(View.INVISIBLE);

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
	 * Shows the waiting dialog on the UI thread, blocks the worker thread in localizacion1 until a
	 * fix or a 30 s timeout, and only then searches for nearby stops.
	 */
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(Acc_Trayecto.this);

			dialog.setMessage("Espere por favor...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {

			try {
				localizacion1();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// latitude is still 0 when no fix arrived, which marks the attempt as failed.
			if (latitude == 0)
			{
				errorLocalizacion = 1;
			}
			
			return null;
		
	}
	@Override
	protected void onPostExecute(String result) {

        dialog.dismiss();
		
		if (errorLocalizacion == 0) {


            localizarParadasCercanas();

		}

	}     
	
}

	/**
	 * Looks up the stop after paradaOrden, records it in the shared fields and registers a 90 m
	 * proximity alert with no expiry for it. The argument only matters as zero or non-zero: 0
	 * first resets paradaOrden to 0, any other value is ignored and the field is the key. Example:
	 * with informarCadaVariasCuadras and paradaOrden 12 the query asks for 15, and paradaOrden
	 * then becomes the returned row's orden.
	 */
	public void obtenerSiguienteParada(double paradaOrden1) {


		db = new DataBase(getApplicationContext());



        if (paradaOrden1==0)
             paradaOrden = 0;

		JSONArray jArray;
		if (!informarCadaVariasCuadras) {
			jArray = db.getSiguienteParada(nroLinea, paradaOrden);
		} else {
			jArray = db.getSiguienteParada(nroLinea, paradaOrden+3);
		}

		int cantidadRegistros = jArray.length();

		try {
			for (int i = 0; i < jArray.length(); i++)
			{

				JSONObject registro = jArray.getJSONObject(i);

				paradaCalle = registro.getString("calle");

				paradaInterseccion = registro.getString("interseccion");

				String nroParada = registro.getString("cod_sms");

				paradaOrden = registro.getDouble("orden");

				paradaLat = registro.getDouble("latitud");

				paradaLon = registro.getDouble("longitud");

				// Each row overwrites the shared fields and registers an alert through the same
				// PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces, so with several rows
				// the last one's values remain.
				locationCount ++;
				View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker1, null);

				((TextView) view.findViewById(R.id.num_txt)).setText(String.valueOf(nroParada));

				// The title takes the field nroParada, while the local cod_sms only goes into the
				// inflated view.
				markerParadas = new MarkerOptions().position(new LatLng(paradaLat, paradaLon)).title(this.nroParada).snippet("Parada").alpha((float) 0.8);

				Intent intent = new Intent("com.jalvitro.movirosario.utils.Acc_ProximityActivity");
				intent.putExtra("lat", paradaLat);
				intent.putExtra("lng", paradaLon);
				intent.putExtra("orden", paradaOrden);
				intent.putExtra("calle", paradaCalle);
				intent.putExtra("interseccion", paradaInterseccion);
				pendingIntent = PendingIntent.getActivity(getBaseContext(), 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mlocManager.addProximityAlert(paradaLat, paradaLon, 90 , -1 , pendingIntent);

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Converts the origin and destination point strings to markers on a worker thread;
	 * onPostExecute adds them and reports cuadrasRecorrido. Only JSONException is caught in the
	 * background, and any failure while adding markers is ignored.
	 */
	private class mapearOrigenDestino extends AsyncTask<String, Void, String> {
		
		
		@Override
		protected String doInBackground(String... params) {
		
		
		try
		{
			JSONObject jobjOrigen = new JSONObject(Acc_Trayecto.coordenadasOrigen);
			
			JSONArray punto = new JSONArray(jobjOrigen.getString("coordinates"));

			 String puntosString = punto.toString();
				String[] points;
				points = puntosString.replaceAll("\\[|\\]", "").split(",");
				String color = "#FF229933";

				Point2D.Double p = new Point2D.Double(Double.parseDouble(points[0]), Double.parseDouble(points[1]) );
				Point2D.Double c = projCoordenadas.inverseTransform(p, new Point2D.Double());



				markerOrigen = new MarkerOptions().position(new LatLng(c.y, c.x)).title("Origen").snippet("Origen");


           
			
			JSONObject jobjDestino = new JSONObject(Acc_Trayecto.coordenadasDestino);
			
			JSONArray puntoDestino = new JSONArray(jobjDestino.getString("coordinates"));

			puntosString = puntoDestino.toString();
			String[] pointsDestino;
			pointsDestino = puntosString.replaceAll("\\[|\\]", "").split(",");
			color = "#FF229933";
			
			
			Point2D.Double p1 = new Point2D.Double(Double.parseDouble(pointsDestino[0]), Double.parseDouble(pointsDestino[1]) );
			Point2D.Double c1 = projCoordenadas.inverseTransform(p1, new Point2D.Double());
			
			 markerDestino = new MarkerOptions()
			.position(new LatLng(c1.y, c1.x))
			.title("Destino")
			.snippet("Destino");
			


			} catch(JSONException e) {
		 		   e.printStackTrace();
		 } 
			
			return "";
		
	}
	@Override
	protected void onPostExecute(String result) {
		
		try {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(markerOrigen.getPosition().latitude, markerOrigen.getPosition().longitude))
                    .snippet(markerOrigen.getSnippet())
                    .title("Origen"));

            map.addMarker(new MarkerOptions()
                    .position(new LatLng(markerDestino.getPosition().latitude, markerDestino.getPosition().longitude))
                    .snippet(markerDestino.getSnippet())
                    .title("Destino"));

				Toast.makeText(getApplicationContext(), "Cant. cuadras de recorrido: " + cuadrasRecorrido, Toast.LENGTH_LONG).show();
		}catch (Exception e)
		{}

	}

         @Override
            protected void onCancelled() {
        
              }
}

	/**
	 * Fetches the outbound and return descriptions for nroLinea and shows them in a list dialog.
	 */
	private class obtenerDetalleRecorrido extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {

			// dialog is a field shared with obtenerUbicacion and obtenerCuandoLlegaParada; each
			// onPreExecute replaces it, so dismiss closes whichever dialog was created last.
			dialog = new ProgressDialog(Acc_Trayecto.this);

			dialog.setMessage("Obteniendo detalle del recorrido...");
			dialog.setTitle("Recorrido");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
		
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

		    try
		    {
		         JSONObject registro = new JSONObject();
	   					
		         registro.put("linea", nroLinea);
		         registro.put("tipo", tipoLinea);
				


                StringEntity s = new StringEntity(registro.toString(),"UTF-8");

		         HttpPost post1 = new HttpPost(URL_RECORRIDOS_DETALLE);
		         s.setContentType("application/json");
		         post1.setEntity(s);

		       DefaultHttpClient client = new DefaultHttpClient();
		
		         // On IOException the static field keeps its previous value, which onPostExecute
		         // then parses.
		         jsonRecorridoDetalle = EntityUtils.toString(client.execute(post1).getEntity());

			}	
	 		catch(IOException e) {
 		   
			}catch(JSONException e) {
		 		   e.printStackTrace();
		 		} 
			return "";
		
		}
		@Override
		protected void onPostExecute(String result) {
			
			try {
			JSONArray jsonDetalle = new JSONArray(Acc_Trayecto.jsonRecorridoDetalle);
			String ida = jsonDetalle.getString(0);
			String vuelta = jsonDetalle.getString(1);
			
			
			// This local array shadows the static nroLinea, so the title reads
			// Acc_Trayecto.nroLinea explicitly.
			String nroLinea[] = { "IDA: " + ida,"VUELTA: " + vuelta};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Acc_Trayecto.this);
	        LayoutInflater inflater = Acc_Trayecto.this.getLayoutInflater();
	        final View dialogView = inflater.inflate(R.layout.recorridos_detalle, null);

	        
	        builder.setView(dialogView);
	        builder.setTitle("Recorrido línea: "+Acc_Trayecto.nroLinea);
	        ListView lv = (ListView) dialogView.findViewById(R.id.listView1);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Acc_Trayecto.this, R.layout.custom_listitem, nroLinea);
	        lv.setAdapter(adapter);
	        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	      	  public void onClick(DialogInterface dialog, int id) {		   
	      	  }
	      	});
		   AlertDialog alert = builder.show();
		   
			
			} catch (JSONException e) {
				e.printStackTrace();
			}

			dialog.dismiss();
        
         }
		
	}
	
	
	/**
	 * Downloads incident reports and keeps those of subtype "1" lying within 100 m of a stop of
	 * this line; onPostExecute adds them to the map. It needs puntosParada filled by
	 * obtenerParadas first.
	 */
	private class obtenerCortes extends AsyncTask<String, Void, String> {
		
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			
			
			try {
				
				errorConexion = 0;
				
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("nuevo", "1"));
				params.add(new BasicNameValuePair("tipo", "1"));
				params.add(new BasicNameValuePair("session_id", "6386725"));

				
				HttpPost post1 = new HttpPost(URL_CORTES);

				post1.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				
				post1.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); //Encoding the request

	            
				HttpResponse response = (new DefaultHttpClient()).execute(post1);
				
				jsonCortes = EntityUtils.toString(response.getEntity());

				JSONArray jsonCor = new JSONArray(jsonCortes);

	            String descripcion = "";

	            // Starts at index 1, so the first array element is never read.
	            for (int i = 1; i < jsonCor.length(); i++) {
	                JSONObject e = jsonCor.getJSONObject(i);

	                String coordenadas = e.getString("coordenadas");
	                // coordenadas is a JSON string whose point field is another JSON string
	                // holding lat and lng.
	                coordenadas = new JSONObject(coordenadas).getString("point");
	                descripcion = e.getString("descripcion");
	                JSONObject obj = new JSONObject(coordenadas);

	                String titulo = e.getString("titulo");
	                String id_subtipo = e.getString("id_subtipo");

					double lat = Double.parseDouble(obj.getString("lat"));
					double lng = Double.parseDouble(obj.getString("lng"));


	                Location l = new Location("punto");
	                l.setLatitude(lat);
	                l.setLongitude(lng);

					for(int j =0; j < puntosParada.size(); j ++) {

						Point2D.Double p1 = puntosParada.get(j);

						double latParada = p1.y;
						double lonParada = p1.x;


						Location l1 = new Location("punto1");
						l1.setLatitude(latParada);
						l1.setLongitude(lonParada);


						// The test runs once per stop, so an incident within 100 m of two stops is
						// added twice.
						if ((l.distanceTo(l1) < 100) &&

								(id_subtipo.equals("1"))

								) {

							markerCortes = new MarkerOptions()
									.position(new LatLng(lat,
											lng))
									.title(descripcion)
									.snippet("CORTE (" + titulo.trim() + " )");

							markersCortesArray.add(markerCortes);
						}
					}
	            }

			} catch (ClientProtocolException e1) {

				
			} catch (IOException e) {
				
				errorConexion = 1;
			} catch (JSONException e) {
				errorConexion = 1;
			}
			
			return "";
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			
			if (errorConexion == 0)
			{
				
				for (MarkerOptions marker : markersCortesArray)
				{
					
					Marker m1 = map.addMarker(new MarkerOptions()
							.position(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
							.snippet(marker.getSnippet()).alpha((float) 0.8)
							.title(marker.getTitle()));
					markersCortesArray1.add(m1);
				}
				
			}
			else
			{
				Dialog("Cortes","No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
			
		}
		
		@Override
        protected void onCancelled() {
		
               
          }
		
		
	}
	
	
	
	/**
	 * Asks the database for stops of nroLinea within radius 150 of the current fix, separately for
	 * direction "I" and "V", and keeps only the first row of each. Result: outbound only 1, return
	 * only 2, both 3, none 0; the value is stored in existeParadaCercana and returned.
	 * localizParadasBusqueda is 1 only while this runs.
	 */
	private int localizarParadasCercanas(){ 

		existeParadaCercana = 0;
		localizParadasBusqueda = 1;

		 JSONArray jArrayIda = db.getParadasCercanas(String.valueOf(latitude), String.valueOf(longitude), 150, nroLinea, "I");

		 JSONArray jArrayVuelta = db.getParadasCercanas(String.valueOf(latitude), String.valueOf(longitude), 150, nroLinea, "V");

		if (jArrayIda.length()>0) {
			try {

				JSONObject registro = jArrayIda.getJSONObject(0);

				calleCercanaIda = registro.getString("calle");
				interseccionCercanaIda = registro.getString("interseccion");
				paradaCercanaIda = registro.getString("cod_sms");
				ordenCercanaIda = registro.getDouble("orden");
				distanciaParadaIda = registro.getDouble("distancia");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			existeParadaCercana = 1;
		}

		if (jArrayVuelta.length()>0) {

			try {
				JSONObject registro = jArrayVuelta.getJSONObject(0);

				calleCercanaVuelta = registro.getString("calle");
				interseccionCercanaVuelta = registro.getString("interseccion");
				paradaCercanaVuelta = registro.getString("cod_sms");
				ordenCercanaVuelta = registro.getDouble("orden");
				distanciaParadaVuelta = registro.getDouble("distancia");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (existeParadaCercana==1) {
				existeParadaCercana=3;
			}
			else {
				existeParadaCercana = 2;
			}
		}

		localizParadasBusqueda = 0;
		return existeParadaCercana;

	
	}
	
	/**
	 * Queries arrival times for the stop in nroParada and the line in desc, and shows the cleaned
	 * reply.
	 */
	private class obtenerCuandoLlegaParada extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(Acc_Trayecto.this);

			dialog.setMessage("Espere por favor...");
			dialog.setTitle("¿Cuándo llega?");
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			
			try {
				 if (Acc_Trayecto.desc == null) {

					 Acc_Trayecto.desc = "";
				 }
				 if (! (Acc_Trayecto.desc.equals(""))) {

				        String url = "http://arrivals.example/ajax/cuandollega/getSmsResponseMobile.php";
	
						HttpClient client = new DefaultHttpClient();
	
				         HttpPost post = new HttpPost(url);
	
				         List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			
				         pairs.add(new BasicNameValuePair("parada", nroParada.toString()));
				         pairs.add(new BasicNameValuePair("linea", Acc_Trayecto.desc));
				         pairs.add(new BasicNameValuePair("accion", "getSmsEfisat"));
	
				         post.setEntity(new UrlEncodedFormEntity(pairs));
				         HttpResponse response = client.execute(post);
				         
					        respCuandoLlega = EntityUtils.toString(response.getEntity());
					        
							respCuandoLlega = respCuandoLlega.replace("Resultado: ", "");;
							respCuandoLlega = respCuandoLlega.trim();
							
							// Keeps the text before the first tag minus one more character.
							// Example: "Resultado: Linea 120: 5min 300mts <br>..." becomes "Linea
							// 120: 5min 300mts <br>..." after the replace and trim, and cutting at
							// indexOf("<") - 1 also drops the space before the tag. Without a tag
							// only the last character is removed.
							if (respCuandoLlega.contains("<br>"))
							{
								respCuandoLlega = respCuandoLlega.substring(0,respCuandoLlega.indexOf("<")-1);
								
							}
							else
							{
								respCuandoLlega = respCuandoLlega.substring(0,respCuandoLlega.length()-1);
							}

				 }
				 else
				 {
					 respCuandoLlega = "No se encontraron datos para esta línea";
				 }
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();

			respCuandoLlega = respCuandoLlega.replace("Resultado: ", "");

			 Dialog("¿Cuándo llega?",respCuandoLlega);

	}
}
	

	/**
	 * Shows only a short Toast with msg; title is unused.
	 */
	private void Dialog(String title,String msg) {
        Toast.makeText(getBaseContext(),msg, Toast.LENGTH_SHORT).show();;
	}

	/**
	 * Splits a line label with SMS_RESPONSE_BUSLINE_NAME_PATTERN: group 1 becomes result[0], and
	 * group 2 is looked up in the suffix map, for example "N" gives "Negra", falling back to the
	 * raw suffix when absent. With no match result[0] is the input and result[1] stays null.
	 */
	private String[] getFormattedBuslineAndFlag(String linea) {
		SMS_RESPONSE_BUSLINE_NAME_PATTERNS = new MapBuilder(new LinkedHashMap())
				.put("R", "Roja").put("V", "Verde").put("N", "Negra")
				.put("NNoct.", "Negra Nocturna").put("A", "Aeropuerto").get();

		String[] result = new String[2];
		Matcher m = SMS_RESPONSE_BUSLINE_NAME_PATTERN.matcher(linea);
		if (m.find()) {
			SMS_RESPONSE_BUSLINE_NAME_PATTERNS = new MapBuilder(new LinkedHashMap())
					.put("R", "Roja").put("V", "Verde").put("N", "Negra")
					.put("NNoct.", "Negra Nocturna").put("A", "Aeropuerto").get();

			result[0] = m.group(1);
			result[1] = (String) SMS_RESPONSE_BUSLINE_NAME_PATTERNS.get(m.group(2));
			if (result[1] == null) {
				result[1] = m.group(2);
			}
			return result;
		}
		result[0] = linea;
		return result;
	}
	

	
	/**
	 * True as soon as any fragment in the support manager is a DialogFragment; a null fragment
	 * list counts as none.
	 */
	public static boolean hasOpenedDialogs(FragmentActivity activity)
	{
	    final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
	    if (fragments != null)
	    {
	        for (Fragment fragment : fragments)
	        {
	            if (fragment instanceof DialogFragment)
	            {
	                return true;
	            }
	        }
	    }

	    return false;
	}
	
	public static void borrarCiculos() {
		for (Circle circle : markerCirculos) {
			circle.remove();
		}
		markerCirculos.clear();

	}
	
	/**
	 * Builds marker options titled "Location Coordinates" with "lat,lng" as snippet.
	 */
	private void drawMarker(LatLng point) {
		// Creating an instance of MarkerOptions
		MarkerOptions markerOptions = new MarkerOptions();

		// Setting latitude and longitude for the marker
		markerOptions.position(point);

		// Setting Custom Title
		markerOptions.title("Location Coordinates");

		// Setting Custom Snippet
		markerOptions.snippet(Double.toString(point.latitude) + ","
				+ Double.toString(point.longitude));

	}
	

	
	/**
	 * The file name comes from getClass().getSimpleName(), so saving and reading agree only within
	 * the same class. commit writes synchronously, and any error is ignored.
	 */
	private void saveCoordinatesInPreferences(float latitude, float longitude) {

		try {
		  SharedPreferences prefs = getSharedPreferences(getClass().getSimpleName(),MODE_PRIVATE);
		  SharedPreferences.Editor editor = prefs.edit();
		  editor.putFloat(POINT_LATITUDE_KEY, latitude);
		  editor.putFloat(POINT_LONGITUDE_KEY, longitude);
		  editor.commit();

		}catch (Exception e)

		{}

	}
	
	/**
	 * Missing keys default to 0, giving 0,0; on an exception it returns null, and distanceTo(null)
	 * then throws inside MyLocationListener1, whose catch skips the update.
	 */
	private Location retrievelocationFromPreferences() {

		try {
		  SharedPreferences prefs = getSharedPreferences(getClass().getSimpleName(),MODE_PRIVATE);
		  Location location = new Location("POINT_LOCATION");
		  location.setLatitude(prefs.getFloat(POINT_LATITUDE_KEY, 0));
		  location.setLongitude(prefs.getFloat(POINT_LONGITUDE_KEY, 0));
		  return location;
		}catch (Exception e){
			return null;
		}
	}
	
	 /**
	  * True if any network reported by getAllNetworkInfo is CONNECTED; a missing service or list
	  * gives false.
	  */
	 public boolean isConnectingToInternet(){

		 ConnectivityManager connectivity =

		 (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		 if (connectivity != null)

		 {

		 NetworkInfo[] info = connectivity.getAllNetworkInfo();

		 if (info != null)

		 for (int i = 0; i < info.length; i++)

		 if (info[i].getState() == NetworkInfo.State.CONNECTED)

		 {

		 return true;

		 }



		 }

		 return false;

		 }

	/**
	 * Walks every stop of the line into local variables, counting each row in locationCount; only
	 * markerParadas survives, holding the last stop.
	 */
	private void obtenerParadasRecorrido() {

		JSONArray jArray = db.getParadasRecorrido(nroLinea);

		int cantidadRegistros = jArray.length();

		String paradaCalle = "";
		String paradaInterseccion = "";
		String nroParada = "";
		double paradaOrden = 0;
		double paradaLat = 0;
		double paradaLon = 0;

		try {
			for (int i = 0; i < jArray.length(); i++) {

				JSONObject registro = jArray.getJSONObject(i);

				paradaCalle = registro.getString("calle");

				paradaInterseccion = registro.getString("interseccion");

				nroParada = registro.getString("cod_sms");

				paradaOrden = registro.getDouble("orden");

				paradaLat = registro.getDouble("latitud");

				paradaLon = registro.getDouble("longitud");

				locationCount++;


				View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker1, null);

				((TextView) view.findViewById(R.id.num_txt)).setText(String.valueOf(nroParada));

				markerParadas = new MarkerOptions().position(new LatLng(paradaLat, paradaLon)).title(this.nroParada).snippet("Parada").alpha((float) 0.8);



			}
		} catch (Exception e) {

		}
	}

	/**
	 * Creates a new engine on each call, kept in static t1, and speaks once initialisation
	 * succeeds: Spanish (es_ES), queued after anything already playing, and only when
	 * Acc_Menu.flagAudioTrayecto is set or the prefTrayectoAudio preference, default true, allows
	 * it.
	 */
	private void tts(final String lineas)
	{
		t1=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR){
					Locale locSpanish = new Locale("es","ES");
					int result = t1.setLanguage(locSpanish);

					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Toast.makeText(getApplicationContext(), "Verifique la instalación de paquetes de " +
								"audio", Toast.LENGTH_LONG).show();
					}
					else
					{

						if (Acc_Menu.flagAudioTrayecto) {

							t1.speak(lineas, TextToSpeech.QUEUE_ADD, null);
						}
						else
						{
							if (PreferenceManager.getDefaultSharedPreferences(Acc_Trayecto.this).getBoolean("prefTrayectoAudio",true))
							{
								t1.speak(lineas, TextToSpeech.QUEUE_ADD, null);
							}
						}
					}
				}

			}

		} );

	}

	/**
	 * Launches the free-form speech recognizer in the default language; the reply comes back
	 * through onActivityResult with REQ_CODE_SPEECH_INPUT.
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
			Toast.makeText(getApplicationContext(),
					getString(R.string.tts_nosoportado),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQ_CODE_SPEECH_INPUT: {
				if (resultCode == RESULT_OK && null != data) {

					ArrayList<String> result = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					String lineaD = result.get(0);

					// Only the top result is checked, and it must equal "sí" or "no" exactly,
					// accent and case included; a yes runs the confirmation handler and then
					// speaks "Iniciando trayecto".
					if(result.get(0).equals("sí"))
					{
						btnParadaCercanaSI.performClick();
						Acc_Trayecto.this.tts("Iniciando trayecto");

					}

					if(result.get(0).equals("no"))
					{

						btnParadaCercanaNO.performClick();

					}

				}
				break;
			}

		}
	}

	/**
	 * Applies plain substring replacements in order, so earlier ones change what later ones see.
	 * Example: "M. FIERRO" becomes "MARTIN FIERRO", then the MARTIN rule makes it "MARTÍN FIERRO";
	 * likewise the earlier F. MORE and MARTIN rules leave nothing for the later F. MORE and SAN
	 * MARTIN rules. Matches also happen inside longer words.
	 */
	private String reemplazarCalles(String calle)
	{

		calle = calle.replace("PJE.", "PASAJE");
		calle = calle.replace("CNEL.", "CORONEL");
		calle = calle.replace("1ERA. JUNTA", "PRIMERA JUNTA");
		calle = calle.replace("ABORIG. ARGENTINOS", "ABORIGENES ARGENTINOS");
		calle = calle.replace("ARISTOB. DEL VALLE", "ARISTOBULO DEL VALLE");
		calle = calle.replace("AUT.", "AUTOPISTA");
		calle = calle.replace("C. ALDAO", "CAMILO ALDAO");
		calle = calle.replace("CENTEN. R. CENTRAL", "CENTENARIO ROSARIO CENTRAL");
		calle = calle.replace("CENTENARIO N.O.B.", "CENTENARIO NEWELLS OLD BOYS");
		calle = calle.replace("D. ALIGHIERI", "DANTE ALIGHIERI");
		calle = calle.replace("D. MENDOCINAS", "DAMAS MENDOCINAS");
		calle = calle.replace("EST. DE ISRAEL", "ESTADO DE ISRAEL");
		calle = calle.replace("EUDORO DIAZ.", "EUDORO DIAZ");
		calle = calle.replace("F. MORE", "FELIPE MORE");
		calle = calle.replace("FERN. EL CATOLICO", "FERANDO EL CATOLICO");
		calle = calle.replace("GRAL. PAZ", "GENERAL PAZ");
		calle = calle.replace("J. J. PASO", "JUAN JOSÉ PASO");
		calle = calle.replace("JUAN M. DE ROSAS", "JUAN MANUEL DE ROSAS");
		calle = calle.replace("NTRA. SRA. ROSARIO", "NUESTRA SEÑORA DEL ROSARIO");
		calle = calle.replace("P. L. FUNES", "PEDRO LINO FUNES");
		calle = calle.replace("P. ROSAS", "PASCUAL ROSAS");
		calle = calle.replace("R. DARIO", "RUBEN DARÍO");
		calle = calle.replace("R. DE ESCALADA", "REMEDIOS DE ESCALADA");
		calle = calle.replace("REP. DE IRAK", "REPUBLICA DE IRAK");
		calle = calle.replace("S. DE THOMPSON", "SANCHEZ DE THOMPSON");
		calle = calle.replace("SAN FCO. SOLANO", "SAN FRANCISCO SOLANO");
		calle = calle.replace("SGTO. CABRAL", "SARGENTO CABRAL");
		calle = calle.replace("M. FIERRO", "MARTIN FIERRO");
		calle = calle.replace("PTE. PERON", "PRESIDENTE PERÓN");
		calle = calle.replace("PTE. ROCA", "PRESIDENTE ROCA");
		calle = calle.replace("RUTA NAC. 9", "RUTA 9");

		calle = calle.replace("LOPEZ", "LÓPEZ");
		calle = calle.replace("RIOS", "RÍOS");
		calle = calle.replace("ALVAREZ", "ÁLVAREZ");
		calle = calle.replace("ARIJON", "ARIJÓN");
		calle = calle.replace("ASUNCION", "ASUNCIÓN");
		calle = calle.replace("RODRIGUEZ", "RODRÍGUEZ");
		calle = calle.replace("BAHIA BLANCA", "BAHÍA BLANCA");
		calle = calle.replace("BOGOTA", "BOGOTÁ");
		calle = calle.replace("BOLIVAR", "BOLÍVAR");
		calle = calle.replace("COLON", "COLÓN");
		calle = calle.replace("CARRE", "CARRÉ");
		calle = calle.replace("CHAVEZ", "CHÁVEZ");
		calle = calle.replace("DOMINGUEZ", "DOMÍNGUEZ");
		calle = calle.replace("FERNANDEZ", "FERNÁNDEZ");
		calle = calle.replace("CONCEPCION", "CONCEPCION");
		calle = calle.replace("CONSTITUCION", "CONSTITUCIÓN");
		calle = calle.replace("CONVENCION", "CONVENCIÓN");
		calle = calle.replace("COPAHUE", "COPÁHUE");
		calle = calle.replace("CORDOBA", "CÓRDOBA");
		calle = calle.replace("COSQUIN", "COSQUÍN");
		calle = calle.replace("DIAZ VELEZ", "DÍAZ VELEZ");
		calle = calle.replace("EDISON", "EDISON");
		calle = calle.replace("EVA PERON", "EVA PERÓN");
		calle = calle.replace("F. MORE", "F. MORÉ");
		calle = calle.replace("GALVEZ", "GÁLVEZ");
		calle = calle.replace("GARZON", "GARZÓN");
		calle = calle.replace("GENOVA", "GÉNOVA");
		calle = calle.replace("HUNGRIA", "HUNGRÍA");
		calle = calle.replace("JUNIN", "JUNÍN");
		calle = calle.replace("MAIPU", "MAIPÚ");
		calle = calle.replace("MARTIN", "MARTÍN");
		calle = calle.replace("MOSCONI", "MOSCONI");
		calle = calle.replace("NEUQUEN", "NEUQUÉN");
		calle = calle.replace("OLIVE", "OLIVÉ");
		calle = calle.replace("ORTIZ", "ORTÍZ");
		calle = calle.replace("PANAMA", "PANAMÁ");
		calle = calle.replace("PARANA", "PARANÁ");
		calle = calle.replace("PERU", "PERÚ");
		calle = calle.replace("PERON", "PERÓN");
		calle = calle.replace("RIO ", "RÍO ");
		calle = calle.replace("ROLDAN", "ROLDÁN");
		calle = calle.replace("SANTA FE", "SANTA FÉ");
		calle = calle.replace("SAN MARTIN", "SAN MARTÍN");
		calle = calle.replace("SAN LUIS", "SAN LUIS");
		calle = calle.replace("SEGUI", "SEGUI");
		calle = calle.replace("UNION", "UNIÓN");
		calle = calle.replace("TUCUMAN", "TUCUMÁN");
		calle = calle.replace("RUTA NAC. 34", "RUTA 34");

		return calle;
	}
	/**
	 * Offers to open the location settings; cancelling only closes the dialog.
	 */
	private void alertaGPSInactivo() {;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("No hay ningún metodo de localización activo. ¿Desea activar alguno?")
				.setCancelable(false)
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
		builder.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs on obtenerUbicacion's worker thread. Without GPS or network location it posts the
	 * settings alert to the UI thread and flags the error. Otherwise it registers
	 * MyLocationListener on both providers and waits up to 30000 ms for its static latitude to
	 * leave 0, then copies the fix, resets the static fields and subscribes this activity to the
	 * best provider.
	 */
	public void localizacion1() throws IOException {


		//Si está activo el gps
		LocationManager lm = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);
		if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			runOnUiThread(new Runnable() {
				public void run() {
					alertaGPSInactivo();
				}
			});
			errorLocalizacion = 1;
			return;
		}
		else {
			mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			mlocListener = new MyLocationListener();
			try {
				// The main looper is passed because this worker thread has no looper of its own;
				// callbacks therefore run on the UI thread while this thread waits.
				mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
				mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());

			} catch (Exception e) {
			}
			// Espera hasta 30 segundos a obtener una ubicación
			long startTime = System.currentTimeMillis();
			// Spins without sleeping until the static latitude changes or 30 s pass.
			while ((MyLocationListener.latitude == 0) && ((System.currentTimeMillis() - startTime) <= 30000)) {

			}
			if (MyLocationListener.latitude == 0) {
				mlocManager.removeUpdates(mlocListener);
			}
		}
		//Si está activo el gps
		try {
			if ((mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				if (MyLocationListener.latitude != 0) {
					latitude = MyLocationListener.latitude;
					longitude = MyLocationListener.longitude;
					Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
					mlocManager.removeUpdates(mlocListener);
					// Reset once used, so that the next lookup waits for a new fix.
					MyLocationListener.latitude = 0;
					MyLocationListener.longitude = 0;


					//Ubicación más reciente en base al proveedor
					LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
					// Seeds onLocationChanged with the last known fix of the best enabled
					// provider, then subscribes for updates every 3000 ms delivered on the main
					// looper.
					String provider = locationManager.getBestProvider(new Criteria(), true);

					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null)
						try {
							onLocationChanged(location);
						} catch (Exception e) {
						}
					locationManager.requestLocationUpdates(provider, MINIMUM_TIME_BETWEEN_UPDATE, 0, this, Looper.getMainLooper());
				}
			}
		}catch (Exception e)
		{}

	}


}
