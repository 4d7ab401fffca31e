/*
 * Shows recharge points from a web service on a Google map, lets the user filter them into two
 * groups, and can search again around the user's own position. onCreateView reuses a static view,
 * starts the map, starts a statistics task and wires the filter and position buttons. getMapAsync
 * then calls onMapReady, which stores the map and starts obtenerPuntosRecarga. That task downloads
 * URL_PUNTOSRECARGA and adds one marker per JSON entry to markerPDVArray or markerATMArray. The
 * position button runs obtenerUbicacion, which waits for a fix in MyLocationListener's static
 * fields, asks for a block count, rewrites the URL, clears the map, downloads again and draws a
 * circle. The URL, the coordinates and the last result are static, and one dialog field is shared
 * by the filter, progress and location dialogs.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.MyLocationListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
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

/**
 * The fragment acts as the map-ready callback through getMapAsync, and as a LocationListener once
 * localizacion1 registers it with the location manager.
 */
public class PuntosRecargaMap extends Fragment implements LocationListener, OnMapReadyCallback {

    //VARIABLES - MIS PUNTOS CERCANOS
    private static View view;

    //MENU - OPCIONES
    ShowcaseView sv;
    ViewTarget t1;

    /**
     * Stays null until a download succeeds and obtenerPuntosRecarga assigns it. onPause writes
     * through it inside a try, so a pause before that point ends in the empty catch.
     */
    SharedPreferences prefs;

    //FILTRO PUNTOS DE RECARGA
    private List<Marker> markerPDVArray = new ArrayList<Marker>();
    /**
     * Holds markers for entries whose Tipo contains 8 or 9. They are shown or hidden as one group
     * by the filter and by the prefCajerosAutomaticos preference.
     */
    private List<Marker> markerATMArray = new ArrayList<Marker>();
    /**
     * Initial tick state of the filter dialog's two items: index 0 is sales points and index 1 is
     * ATMs. The OK button rewrites it, so the dialog reopens with the last applied choice.
     */
    boolean checked[] = new boolean[2];

    //LOCALIZACION
    MapView mMapView;
    /**
     * Null until onMapReady runs. Every marker, camera and circle call assumes it is set.
     */
    protected GoogleMap map;
    /**
     * Block count from the picker, kept as text. It starts at "2", the picker minimum, and is
     * parsed again for the distance and the zoom.
     */
    String cantCuadras = "2";
    /**
     * Distance parameter for the service: the block count divided by 10, so "5" becomes "0.5".
     */
    String strCuadras;
    /**
     * Counts calls to localizacion1 made with no provider on. The first call only sets it to 1,
     * and later calls show the settings alert.
     */
    int contLocalizacion;
    /**
     * Set by localizacion, which registers mlocListener on both providers and removes it once the
     * wait ends.
     */
    LocationManager mlocManager = null;
    LocationListener mlocListener;

    //ASINCRONAS
    private guardarEstadistica guardarEstadisticaAsync = null;
    /**
     * Kept so onResume, onPause and onDestroyView can restart, cancel or drop the current
     * download.
     */
    private obtenerPuntosRecarga obtenerPuntosRecargaAsync = null;
    private obtenerUbicacion obtenerUbicacionAsync = null;

    //VARIABLES GLOBALES - MIS PUNTOS CERCANOS
    private AlertDialog dialog;
    /**
     * Set to 1 when a download throws IOException, and reset to 0 at the start of each download.
     * obtenerPuntosRecarga's onPostExecute uses it to choose between parsing and the error
     * message.
     */
    int errorConexion;
    /**
     * Set to 1 when no provider is enabled, when localizacion throws, or when no fix was obtained.
     * obtenerUbicacion reads it together with errorConexion before it offers the block picker.
     */
    int errorLocalizacion;
    /**
     * Static query URL that carries distance, latitude and longitude. onCreateView and the block
     * picker's OK button rewrite it, and each download reads it when its background work starts.
     */
    public static String URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=50.5&latitud=-32.957057&longitud=-60.647003";
    /**
     * Raw body of the last download. After a connection error it holds whatever was read, often an
     * empty string.
     */
    public static String jsonResultado;
    /**
     * A value of 0 means that no position is known. Every check uses latitude == 0 as this marker,
     * so the longitude is never tested on its own.
     */
    public static double latitudActual;
    public static double longitudActual;
    /**
     * Set only by localizacion1 when it registers this fragment for updates. onPause unregisters
     * it and sets it back to null.
     */
    LocationManager lm;

    //ON CREATE VIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (view != null) {
            // The static view may still be attached to the container of an earlier fragment
            // instance. Detaching it first lets the same view be added to the new container.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // If inflation throws InflateException, view keeps the earlier instance's layout, and the
        // code below keeps using it.
        try {
            view = inflater.inflate(R.layout.puntosrecarga_map, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        //*** MAPA ***//
        mMapView = (MapView) view.findViewById(R.id.txtPickerOutput);
        // MapView needs its lifecycle forwarded by hand: onCreate and onResume here, and onResume
        // and onPause in this fragment's own callbacks.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        // Needed to display the map
        try {
            // Initializes the maps library before marker icons are built with
            // BitmapDescriptorFactory. A failure is only printed.
            MapsInitializer.initialize(this.getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //*** FIN MAPA ***//


        //*** ASINCRONAS ***//
        try {
            // Records a usage statistic in the background. Any exception while starting the task
            // is ignored, so the screen still loads.
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        } catch (Exception e) {

        }
        //*** FIN ASINCRONAS ***//


        mMapView.getMapAsync(this);


        //*** ASIGNO ACCION AL BOTON DEL FILTRO DE PUNTOS DE RECARGA ***//

        final ArrayList seletedItems = new ArrayList();
        // The filter starts with sales points ticked and ATMs unticked. seletedItems mirrors this
        // by holding position 0 only.
        checked[0] = true;
        checked[1] = false;
        seletedItems.add(0);

        //FILTRO DE PUNTOS DE RECARGA
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        //BARRA DEL MAPA
        Button btnmapfilter = (Button) view.findViewById(R.id.btn_mapfilter);
        Button pointbtn = (Button) view.findViewById(R.id.btn_mappoint);

        // If a position from an earlier location update is still held in the static fields, the
        // first download is centered on it with distance 50.5. Otherwise the fixed default
        // coordinates are used.
        if (latitudActual == 0) {
            URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=50.5&latitud=-32.957057&longitud=-60.647003";
        } else {
            URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=50.5&latitud=" + latitudActual + "&longitud=" + longitudActual;
        }

        // The builder is created once and shared by every click. Each click sets the title, items
        // and buttons again before creating a new dialog.
        btnmapfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Item positions 0 and 1 line up with checked[0] and checked[1] and with
                // markerPDVArray and markerATMArray.
                final CharSequence[] items = {" Puntos de venta ", "Cajeros (recarga virtual)"};

                builder.setTitle("Filtro");

                // seletedItems holds boxed Integer positions. A tick adds the position and an
                // untick removes it, so the list reflects the boxes as the user changes them.
                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                        if (isChecked) {
                            seletedItems.add(position);
                        } else if (seletedItems.contains(position)) {
                            // Integer.valueOf selects remove(Object) rather than remove(int
                            // index). With a plain int, position 1 would remove whatever element
                            // sits at index 1.
                            seletedItems.remove(Integer.valueOf(position));
                        }
                    }
                })

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // Applies the selection to every marker in each list, for example
                                // ticking only ATMs hides all sales points and shows all ATMs.
                                // checked is updated so the next opening shows the same state.
                                if (seletedItems.contains(0)) {
                                    for (Marker marker : markerPDVArray) {
                                        marker.setVisible(true);
                                    }
                                    checked[0] = true;
                                } else {
                                    for (Marker marker : markerPDVArray) {
                                        marker.setVisible(false);
                                    }
                                    checked[0] = false;
                                }

                                if (seletedItems.contains(1)) {
                                    for (Marker marker : markerATMArray) {
                                        marker.setVisible(true);
                                    }
                                    checked[1] = true;
                                } else {
                                    for (Marker marker : markerATMArray) {
                                        marker.setVisible(false);
                                    }
                                    checked[1] = false;
                                }

                            }
                        })

                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            // Cancel closes the dialog without touching the markers or checked.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // Stored in the shared dialog field, which the progress dialogs of the tasks later
                // replace.
                dialog = builder.create();
                dialog.show();
            }
        });

        //BUTTON MY GPS ACTION
        pointbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks both providers before starting the background search. If neither is on,
                // the user is offered the location settings instead.
                LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            alertaGPSInactivo();
                        }
                    });

                } else {

                    // A new task is created on each click, because an AsyncTask instance can be
                    // executed only once.
                    obtenerUbicacionAsync = new obtenerUbicacion();
                    obtenerUbicacionAsync.execute();

                }
            }
        });


        return view;
    }

    //LISTENERS
    public void onResume() {
        // The map view needs onResume forwarded each time the fragment resumes.
        super.onResume();
        mMapView.onResume();
        // Only a download that onPause cancelled is restarted here. After onDestroyView clears the
        // reference, onMapReady starts the download instead.
        if (obtenerPuntosRecargaAsync != null && obtenerPuntosRecargaAsync.isCancelled()) {
            obtenerPuntosRecargaAsync = new obtenerPuntosRecarga();
            obtenerPuntosRecargaAsync.execute();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates that localizacion1 registered for this fragment.
        if (lm != null) {
            lm.removeUpdates(this);
            lm = null;
        }
        // A download that is still pending or running is cancelled and the shared dialog is
        // closed. Because isCancelled is then true, onResume starts a fresh download.
        if (obtenerPuntosRecargaAsync != null && obtenerPuntosRecargaAsync.getStatus() != AsyncTask.Status.FINISHED) {
            obtenerPuntosRecargaAsync.cancel(true);
            dialog.dismiss();
        }
        // Cancels the statistics task whatever its state. cancel(true) may interrupt its
        // background thread.
        if (guardarEstadisticaAsync != null) {
            guardarEstadisticaAsync.cancel(true);
        }
        mMapView.onPause();

        try {
            // Sets firstTime2 to true on every pause. If prefs is still null, the resulting
            // exception is swallowed by the empty catch.
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putBoolean("firstTime2", true);
            edit.commit();
        } catch (Exception e) {

        }

    }

    // onMapReady starts the download again for a new view, so onResume must not restart it too.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        obtenerPuntosRecargaAsync = null;
    }

    //*** MAPA ***//

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (map == null) {
            map.getUiSettings().setRotateGesturesEnabled(false);
            // Check if we were successful in obtaining the map.
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map for use by the marker, camera, circle and filter code.
        this.map = map;
        // latitud y longitud por defecto
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12));
        // Shows the user's own location layer. The Maps library requires location permission to be
        // granted before this call.
        this.map.setMyLocationEnabled(true);
        // Marker clicks go to onMarkerClickedListener, which shows the snippet in a dialog instead
        // of the map's info window.
        map.setOnMarkerClickListener(onMarkerClickedListener);
        map.getUiSettings().setRotateGesturesEnabled(false);

        //LLAMO AL WEBSERVICE PARA OBTENER LOS PUNTOS DE RECARGA
        obtenerPuntosRecargaAsync = new obtenerPuntosRecarga();
        // The download starts only now, because its onPostExecute adds markers to the map.
        obtenerPuntosRecargaAsync.execute();
    }

    //OBTENER LATITUD Y LONGITUD
    public void localizacion() throws IOException {

        // Runs on obtenerUbicacion's background thread. With no provider on, it posts the alert to
        // the UI thread, sets errorLocalizacion and returns.
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    alertaGPSInactivo();
                }
            });

            errorLocalizacion = 1;
            return;
        } else {
            // Registers the listener on both providers with 0 ms and 0 m, delivering on the main
            // looper. Callbacks therefore run on the UI thread while this background thread waits.
            mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mlocListener = new MyLocationListener();
            try {
                // Exceptions from these requests are ignored. The wait below then runs until its
                // timeout.
                mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
            } catch (Exception e) {

            }

            long ms1 = System.currentTimeMillis();

            // Wait up to 20 seconds for the listener to report a position
            while (MyLocationListener.latitude == 0) {

                // The loop polls without sleeping, and any nonzero latitude ends it. A value left
                // from an earlier search would end it at once, which is why obtenerUbicacion's OK
                // handler resets the static fields to 0.
                long ms2 = System.currentTimeMillis();

                if (ms2 - ms1 > 20000) {
                    break;
                }
            }
            // Updates are removed after the wait whether or not a fix arrived.
            mlocManager.removeUpdates(mlocListener);

            try {

                //getting GPS status
                boolean isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                //getting network status
                boolean isWifiEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // The fix is copied only if a provider is still enabled and a latitude came in.
                // Otherwise latitudActual is left as it was, and obtenerUbicacion treats 0 as a
                // failure.
                if (isGPSEnabled || isWifiEnabled) {

                    if (MyLocationListener.latitude != 0) {
                        latitudActual = MyLocationListener.latitude;
                        longitudActual = MyLocationListener.longitude;
                    } else {
                        return;

                    }


                }
            } catch (Exception e) {

            }


        }

    }

    //OBTENER LATITUD Y LONGITUD
    public void localizacion1() {

        // Kept in the lm field so that onPause can unregister this fragment.
        lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            LocationManager locationManager;
            String best;

            //Enable location on Google Map
            map.setMyLocationEnabled(true);

            //Get Location
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Picks the best enabled provider with default criteria. Its last known location sets
            // the coordinates before any update arrives.
            best = locationManager.getBestProvider(new Criteria(), true);
            Location location = locationManager.getLastKnownLocation(best);

            if (location != null) {

                double latitude1 = location.getLatitude();
                double longitude1 = location.getLongitude();

                latitudActual = latitude1;
                longitudActual = longitude1;

                onLocationChanged(location);
            }

            // Requests updates every 2000 ms with no distance threshold, delivered to this
            // fragment's onLocationChanged.
            locationManager.requestLocationUpdates(best, 2000, 0, this);

        } else {

            // The first call with no provider on only sets the counter. The second and later calls
            // show the settings alert.
            if (contLocalizacion == 0) {
                contLocalizacion = 1;
            } else {

                alertaGPSInactivo();

            }

        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Each update overwrites the static coordinates that later URL building reads.
        double latitude1 = location.getLatitude();
        double longitude1 = location.getLongitude();

        latitudActual = latitude1;
        longitudActual = longitude1;

        LatLng latLng = new LatLng(latitudActual, longitudActual);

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


    //ALERTA GPS INACTIVO
    private void alertaGPSInactivo() {
        // Builds a dialog that cannot be dismissed by the back key. Aceptar opens the system
        // location settings and Cancelar closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("No hay ningún metodo de localización activo. ¿Desea activar alguno?")
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //MARKER ONCLICK LISTENER
    private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            // Returning true consumes the click, so the map does not show its default info window
            // or move the camera. hideInfoWindow closes any window already open.
            marker.hideInfoWindow();

            String titulo = "Puntos de recarga";
            // The snippet holds the address, type, zone and hours lines built in onPostExecute.
            String descripcion = marker.getSnippet();

            Dialog(titulo, descripcion);
            return true;
        }
    };

    //DIALOG FRAGMENT
    private void Dialog(String titulo, String mensaje) {

        // DialogMessage receives the title and message under the keys "titulo" and "mensaje". It
        // is shown through the activity's support fragment manager with the tag "TAG".
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");

    }
    //*** FIN MAPA ***//

    //*** PUNTOS DE RECARGA ***//

    private class obtenerPuntosRecarga extends AsyncTask<String, Void, String> {
        /**
         * The progress dialog is stored in the shared dialog field and cannot be closed by
         * touching outside it. onPostExecute or onPause dismisses it.
         */
        protected void onPreExecute() {
            // Mostrar ProgressDialog
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Actualizando puntos de recarga...");
            dialog.setTitle("Puntos de recarga");
            dialog.setIcon(R.drawable.icono1);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Reads the whole body in chunks of 1024 characters on the background thread. On
         * IOException it sets errorConexion and still returns whatever text was read.
         */
        protected String doInBackground(String... arg0) {

            HttpURLConnection c = null;
            StringBuilder response = new StringBuilder();
            errorConexion = 0;

            try {
                URL u = new URL(URL_PUNTOSRECARGA);
                c = (HttpURLConnection) u.openConnection();

                // InputStreamReader without a charset decodes the body with the platform default
                // charset.
                InputStreamReader isr = new InputStreamReader(c.getInputStream());
                int numCharsRead;
                char[] charArray = new char[1024];
                while ((numCharsRead = isr.read(charArray)) > 0) {
                    response.append(charArray, 0, numCharsRead);
                }
            } catch (IOException e) {
                errorConexion = 1;

            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }

            jsonResultado = response.toString();
            return response.toString();

        }

        protected void onPostExecute(String result) {

            // JSON is parsed only when the download raised no IOException. Otherwise an error
            // message is shown.
            if (errorConexion == 0) {

                try {

                    // The body must be a JSON array of objects with Tipo, Direccion, Zona,
                    // Horario, Latitud and Longitud. A JSONException ends parsing at that entry,
                    // and markers already added stay on the map.
                    JSONArray jsonarr = new JSONArray(result);
                    JSONObject jsonobjt;

                    for (int i = 0; i < jsonarr.length(); i++) {

                        jsonobjt = jsonarr.getJSONObject(i);

                        String tipo = jsonobjt.getString("Tipo");
                        // Tipo must be integer text, for example "3", for the switch below.
                        int intTipo = Integer.parseInt(tipo);

                        // An entry whose Tipo is exactly "8" or "9" skips the sales-point marker.
                        // Every other Tipo gets one.
                        if (tipo.equals("8") || tipo.equals("9")) {

                        } else {

                            BitmapDescriptor markerIcon = null;
                            String markerTipo = "";

                            // Types 1, 2, 3, 4 and 7 each get their own icon and label. Any other
                            // value, for example 5, gets the commerce icon and an empty TIPO
                            // label.
                            switch (intTipo) {

                                case 1:
                                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.bmr);
                                    markerTipo = "BMR";
                                    break;

                                case 2:
                                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.cabina);
                                    markerTipo = "CABINA";
                                    break;

                                case 3:
                                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.comercio);
                                    markerTipo = "COMERCIO";
                                    break;

                                case 4:
                                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.cmd);
                                    markerTipo = "DISTRITO";
                                    break;

                                case 7:
                                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.autoventa);
                                    markerTipo = "AUTOVENTA";
                                    break;

                                default:
                                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.comercio);
                                    markerTipo = "";
                                    break;

                            }

                            Marker marker = map.addMarker(new MarkerOptions()
                                            .title("")
                                            .snippet("DIRECCION: " + jsonobjt.getString("Direccion").toUpperCase() + "\n" +
                                                    "TIPO: " + markerTipo.toUpperCase() + "\n" +
                                                    "ZONA: " + jsonobjt.getString("Zona").toUpperCase() + "\n" +
                                                    "HORARIO: " + jsonobjt.getString("Horario").toUpperCase())
                                            .icon(markerIcon)
                                            .position(new LatLng(jsonobjt.getDouble("Latitud"), jsonobjt.getDouble("Longitud")))
                            );
                            // New markers are added visible, whatever the current value of
                            // checked[0].
                            markerPDVArray.add(marker);
                        }

                        // The test uses contains, not equals. A Tipo of "18" is not exactly 8 or
                        // 9, so it gets a default sales-point marker above and then an ATM marker
                        // here.
                        if (jsonobjt.getString("Tipo").contains("8")) {

                            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.logolink);

                            Marker marker = map.addMarker(new MarkerOptions()
                                            .title("")
                                            .snippet("DIRECCION: " + jsonobjt.getString("Direccion").toUpperCase() + "\n" +
                                                    "TIPO: " + "CAJERO LINK".toUpperCase() + "\n" +
                                                    "ZONA: " + jsonobjt.getString("Zona").toUpperCase() + "\n" +
                                                    "HORARIO: " + jsonobjt.getString("Horario").toUpperCase())
                                            .icon(markerIcon)
                                            .position(new LatLng(jsonobjt.getDouble("Latitud"), jsonobjt.getDouble("Longitud"))));

                            markerATMArray.add(marker);

                        }

                        // In the same way, "89" would get a sales-point marker, an ATM marker for
                        // 8 and another for 9, all at the same position.
                        if (jsonobjt.getString("Tipo").contains("9")) {

                            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.logobanelco);

                            Marker marker = map.addMarker(new MarkerOptions()
                                            .title("")
                                            .snippet("DIRECCION: " + jsonobjt.getString("Direccion").toUpperCase() + "\n" +
                                                    "TIPO: " + "CAJERO BANELCO".toUpperCase() + "\n" +
                                                    "ZONA: " + jsonobjt.getString("Zona").toUpperCase() + "\n" +
                                                    "HORARIO: " + jsonobjt.getString("Horario").toUpperCase())
                                            .icon(markerIcon)
                                            .position(new LatLng(jsonobjt.getDouble("Latitud"), jsonobjt.getDouble("Longitud"))));
                            markerATMArray.add(marker);

                        }

                    }

                    //***SETEO EN CHECK BOX LOS CAJEROS AUTOMATICOS***//
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // ATM markers stay visible only if prefCajerosAutomaticos is true, and then
                    // checked[1] is set so the filter shows them ticked. If it is false, every ATM
                    // marker added so far is hidden and checked[1] is not changed.
                    Boolean bool = sharedPrefs.getBoolean("prefCajerosAutomaticos", false);

                    if (bool) {

                        checked[1] = true;

                    } else {

                        for (Marker marker : markerATMArray) {
                            marker.setVisible(false);
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The progress dialog closes after parsing, including after a JSONException.
                dialog.dismiss();

                // Shows the text in MainActivity.msjPuntosRecarga once the markers are placed, but
                // only if it is not empty.
                if (!MainActivity.msjPuntosRecarga.equals("")) {
                    Dialog("Puntos de recarga", MainActivity.msjPuntosRecarga);
                }

                // GET PREFERENCES
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Boolean returningUser = prefs.getBoolean("firstTime2", false);

            } else {

                // On a connection error no markers are added, and the user is asked to check the
                // internet connection.
                dialog.dismiss();
                Dialog("Puntos de recarga", "No se pudo contactar con el servidor. Verifique su conexión a internet");
            }


        }
    }

    //WEBSERVICE PARA GUARDAR LA ESTADISTICA
    private class guardarEstadistica extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... arg0) {

            // Records the statistic with the fixed code "4" on the background thread. The return
            // value is not used.
            GuardaEstadistica.insertarEstadistica("4");
            return null;
        }

        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled() {
            guardarEstadisticaAsync.cancel(true);
        }
    }

    /**
     * Uses the same type rules and the same marker lists as obtenerPuntosRecarga. Afterwards it
     * hides every ATM marker whatever the preference, then closes the shared dialog.
     */
    private class obtenerCajeros extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... arg0) {

            return null;

        }

        protected void onPostExecute(String result) {

            try {

                JSONArray jsonarr = new JSONArray(result);
                JSONObject jsonobjt;

                for (int i = 0; i < jsonarr.length(); i++) {

                    jsonobjt = jsonarr.getJSONObject(i);

                    String tipo = jsonobjt.getString("Tipo");
                    int intTipo = Integer.parseInt(tipo);

                    if (tipo.equals("8") || tipo.equals("9")) {

                    } else {

                        BitmapDescriptor markerIcon = null;
                        String markerTipo = "";

                        switch (intTipo) {

                            case 1:
                                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.bmr);
                                markerTipo = "BMR";
                                break;

                            case 2:
                                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.cabina);
                                markerTipo = "CABINA";
                                break;

                            case 3:
                                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.comercio);
                                markerTipo = "COMERCIO";
                                break;

                            case 4:
                                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.cmd);
                                markerTipo = "DISTRITO";
                                break;

                            case 7:
                                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.autoventa);
                                markerTipo = "AUTOVENTA";
                                break;

                            default:
                                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.comercio);
                                markerTipo = "";
                                break;

                        }

                        Marker marker = map.addMarker(new MarkerOptions()
                                        .title("")
                                        .snippet("DIRECCION: " + jsonobjt.getString("Direccion").toUpperCase() + "\n" +
                                                "TIPO: " + markerTipo.toUpperCase() + "\n" +
                                                "ZONA: " + jsonobjt.getString("Zona").toUpperCase() + "\n" +
                                                "HORARIO: " + jsonobjt.getString("Horario").toUpperCase())
                                        .icon(markerIcon)
                                        .position(new LatLng(jsonobjt.getDouble("Latitud"), jsonobjt.getDouble("Longitud")))
                        );
                        markerPDVArray.add(marker);
                    }

                    if (jsonobjt.getString("Tipo").contains("8")) {

                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.logolink);

                        Marker marker = map.addMarker(new MarkerOptions()
                                        .title("")
                                        .snippet("DIRECCION: " + jsonobjt.getString("Direccion").toUpperCase() + "\n" +
                                                "TIPO: " + "CAJERO LINK".toUpperCase() + "\n" +
                                                "ZONA: " + jsonobjt.getString("Zona").toUpperCase() + "\n" +
                                                "HORARIO: " + jsonobjt.getString("Horario").toUpperCase())
                                        .icon(markerIcon)
                                        .position(new LatLng(jsonobjt.getDouble("Latitud"), jsonobjt.getDouble("Longitud"))));

                        markerATMArray.add(marker);

                    }

                    if (jsonobjt.getString("Tipo").contains("9")) {

                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.logobanelco);

                        Marker marker = map.addMarker(new MarkerOptions()
                                        .title("")
                                        .snippet("DIRECCION: " + jsonobjt.getString("Direccion").toUpperCase() + "\n" +
                                                "TIPO: " + "CAJERO BANELCO".toUpperCase() + "\n" +
                                                "ZONA: " + jsonobjt.getString("Zona").toUpperCase() + "\n" +
                                                "HORARIO: " + jsonobjt.getString("Horario").toUpperCase())
                                        .icon(markerIcon)
                                        .position(new LatLng(jsonobjt.getDouble("Latitud"), jsonobjt.getDouble("Longitud"))));

                        markerATMArray.add(marker);

                    }

                }

                for (Marker marker : markerATMArray) {
                    marker.setVisible(false);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            dialog.dismiss();


        }
    }

    private class obtenerUbicacion extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

            // This progress dialog replaces whatever the shared dialog field held, and
            // onPostExecute dismisses it.
            dialog = new ProgressDialog(getActivity());

            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("Puntos de recarga");
            dialog.show();

        }

        protected String doInBackground(String... arg0) {

            String devuelve = "";

            // Both flags are cleared on each run, so an error from an earlier search does not
            // carry over.
            errorConexion = 0;
            errorLocalizacion = 0;

            // Relaxes the StrictMode thread policy for this worker thread before localizacion runs
            // on it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                // localizacion can return early without setting coordinates. Any latitude still at
                // 0 afterwards counts as a failure.
                localizacion();

                if (latitudActual == 0) {
                    errorLocalizacion = 1;
                }

            } catch (IOException e) {
                errorLocalizacion = 1;
            }

            return devuelve;

        }

        protected void onPostExecute(String result) {

            dialog.dismiss();

            // The block picker is offered only when a position was obtained. Otherwise a toast
            // asks the user to try again.
            if (errorConexion == 0 && errorLocalizacion == 0) {


                // The picker ranges from 2 to 20 and starts at the last chosen value.
                // FOCUS_BLOCK_DESCENDANTS stops its text field taking focus, so the value changes
                // only by scrolling.
                final NumberPicker cantidadCuadras = new NumberPicker(getActivity());
                cantidadCuadras.setMaxValue(20);
                cantidadCuadras.setMinValue(2);
                cantidadCuadras.setValue(Integer.valueOf(cantCuadras));
                cantidadCuadras.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                cantidadCuadras.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Only stores the new value. Nothing is fetched until OK is pressed.
                        cantCuadras = String.valueOf(newVal);
                    }
                });


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(cantidadCuadras);
                builder.setTitle("Cuadras - Puntos cercanos");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // For 5 blocks, flotante is 0.5 and is sent as the distance. cuadras stays
                        // 5 for the zoom and the circle.
                        float flotante = Float.valueOf(cantCuadras) / 10;
                        float cuadras = Float.valueOf(cantCuadras);

                        strCuadras = Float.toString(flotante);

                        // Removes all markers and circles before the new download adds markers
                        // again. The two marker lists still hold the earlier markers.
                        map.clear();

                        // With no position, the fixed default coordinates are used with distance
                        // 0.01 and zoom 12.
                        if (latitudActual == 0) {

                            URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=0.01&latitud=-32.957057&longitud=-60.647003";
                            obtenerPuntosRecargaAsync = new obtenerPuntosRecarga();
                            obtenerPuntosRecargaAsync.execute();

                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.957057, -60.647003), 12));


                        } else {

                            URL_PUNTOSRECARGA = "http://203.0.113.10/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos?distancia=" + strCuadras + "&latitud=" + latitudActual + "&longitud=" + longitudActual;
                            obtenerPuntosRecargaAsync = new obtenerPuntosRecarga();
                            // The new download reads the URL that has just been built. The
                            // coordinates are reset only after the URL, camera and circle have
                            // used them.
                            obtenerPuntosRecargaAsync.execute();

                            //1 cuadra = 130 metros
                            if (cuadras <= 3) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), 16));
                            }

                            if (cuadras == 3) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), (float) 15.2));
                            }

                            if (cuadras == 4) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), (float) 15));
                            }

                            if (cuadras > 4 && cuadras <= 7) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), (float) 14.5));

                            }

                            if (cuadras >= 8 && cuadras <= 10) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), (float) 14));

                            }

                            if (cuadras > 10 && cuadras <= 15) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), (float) 13.5));

                            }

                            if (cuadras > 15 && cuadras <= 20) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), (float) 12.5));

                            }

                            // The radius in meters is the block count times 130, so 20 blocks give
                            // 2600 m.
                            drawCircle(new LatLng(latitudActual, longitudActual), (float) cuadras * 130);

                            // Clears the static coordinates and MyLocationListener's fields, so
                            // the next search waits for a new fix instead of ending the poll at
                            // once.
                            latitudActual = 0;
                            longitudActual = 0;
                            Acc_Menu.flagOrigenPorGPS = false;

                            MyLocationListener.latitude = 0;
                            MyLocationListener.longitude = 0;


                        }


                    }
                });
                builder.show();
            } else {

                Toast.makeText(getActivity().getApplicationContext(), "No se pudo establecer su ubicación, intente nuevamente.", Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * CircleOptions takes the radius in meters and the center as a LatLng. The border is gray and
     * 1 px wide, and the fill is the translucent ARGB value below.
     */
    private void drawCircle(LatLng point, float r) {

        // Instantiating CircleOptions to draw a circle around the given point
        CircleOptions circleOptions = new CircleOptions();

        // Specifying the center of the circle
        circleOptions.center(point);

        // Radius of the circle
        circleOptions.radius(r);

        // Border color of the circle
        circleOptions.strokeColor(Color.GRAY);

        // Fill color of the circle
        circleOptions.fillColor(0x20FF0000);

        // Border width of the circle
        circleOptions.strokeWidth(1);
        // Adding the circle to the GoogleMap
        map.addCircle(circleOptions);
        map.addCircle(circleOptions);

    }

    //*** FIN PUNTOS DE RECARGA ***//

}
