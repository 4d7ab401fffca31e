/*
 * Shows a map for one bus line and stop, drawing the line's route as colored polylines and
 * approaching vehicles as markers. onCreateView reads the "linea", "parada" and "lineaNombre"
 * arguments and asks the child SupportMapFragment for the map. onMapReady sets the map up and,
 * once its tiles have loaded, starts RecuperarRecorridos to fetch and draw the route points.
 * Arrival data is fetched by obtenerCuandoLlegaParada on every onResume and on each press of the
 * refresh button, serialized into the JSON string in respuestaCoordenadas, and drawn as markers
 * that replace the previous ones. Tapping a marker opens a DialogMessage with its details, and
 * onPause cancels the tasks held in the three task fields.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ObjetoRecorrido;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment holding the map. It implements OnMapReadyCallback so that getMapAsync in onCreateView
 * can hand the GoogleMap to onMapReady. Its inner AsyncTasks read and write the fragment's fields
 * both from background work and from UI-thread callbacks.
 */
public class CuandoLlegaResultadoMap extends Fragment implements OnMapReadyCallback {

    /**
     * Static, so one inflated layout is shared by every instance of this fragment and outlives any
     * single instance; onCreateView detaches it from its old parent before inflating again.
     */
    private static View view;
    private DataBase db;
    /**
     * Progress dialog opened by obtenerCuandoLlegaParada and obtenerPuntos. Each new task
     * overwrites it, so it always points to the most recently opened dialog.
     */
    private AlertDialog dialog;

    int errorConexion;

    HttpClient httpclient;

    /**
     * Line code taken from the fragment arguments. It must parse as an int for the web service
     * calls and is also matched against the saved "codigo" values.
     */
    String linea;
    String parada;
    /**
     * Last arrivals result as a JSON array string. Because it is a field, a fetch that throws
     * before reassigning it leaves the previous value, which the task then returns and draws
     * again.
     */
    String respuestaCoordenadas;
    /**
     * Readable one-line summary of the arrivals, rebuilt on each fetch, with one "line flag:
     * arrival -" segment per entry.
     */
    String respCuandoLlega;
    String lineaNombre;

    /**
     * Raw arrivals returned by ServicioWeb, replaced on each fetch before being turned into JSON.
     */
    List<ProximoArribo> listaCuandoLlega;
    /**
     * RecuperarRecorridos declares its own listaRecorrido that shadows this field, so route points
     * fetched there are stored in the task and not here.
     */
    List<ObjetoRecorrido> listaRecorrido;
    List<ObjetoRecorrido> listaSeleccionadoCompleto;

    /**
     * Markers currently drawn for vehicles (and, in obtenerPuntos, the stop), kept so that a
     * refresh can hide and remove them before adding new ones.
     */
    private List<Marker> markerPuntosArray = new ArrayList<Marker>();

    /**
     * Task references kept so that onPause can cancel them; each stays null until its task is
     * first started.
     */
    private obtenerCuandoLlegaParada obtenerCuandoLlegaParadaAsync = null;
    private obtenerPuntos obtenerPuntosAsync = null;
    private RecuperarRecorridos RecuperarRecorridosAsync = null;

    ArrayList seletedItems;

    List<String> listSeleccionado = new ArrayList<>();

    Runnable runnable;
    final Handler handler = new Handler();

    /**
     * Status text view that obtenerCuandoLlegaParada1 sets while it refreshes positions.
     */
    TextView proxActualizacion;
    /**
     * Null until onMapReady runs, and every drawing step writes through this reference.
     */
    protected GoogleMap map;

    /**
     * Inflates or reuses the layout, reads the arguments, resets the lists, requests the map, and
     * wires the refresh button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A View can have at most one parent. Detaching the static view here means that, if
        // inflation below fails and the old view is returned, it can be added to the new container
        // without error.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // An InflateException is swallowed, which leaves view holding the previously inflated
        // layout.
        try {
            view = inflater.inflate(R.layout.cuandollega_resultado_map, container, false);
        } catch (InflateException e) {
        }

        // getArguments() may return null or lack keys; any exception is swallowed and the fields
        // keep whatever they held before.
        try {
            linea = getArguments().getString("linea");
            parada = getArguments().getString("parada");
            lineaNombre = getArguments().getString("lineaNombre");
        } catch (Exception e) {
        }

        // Fresh lists for this view, so selections and route data from an earlier display don't
        // carry over.
        listaRecorrido = new ArrayList<>();
        listaSeleccionadoCompleto = new ArrayList<>();
        listSeleccionado = new ArrayList<>();

        TextView txtLinea = (TextView) view.findViewById(R.id.txtLinea);
        proxActualizacion = (TextView) view.findViewById(R.id.actualizacion);
        TextView proximoActualizacion = (TextView) view.findViewById(R.id.proxActualizacion);

        txtLinea.setText(lineaNombre);

        Button buttonActualizar = (Button) view.findViewById(R.id.Button02);

        // The map lives in a child fragment of this layout. getMapAsync later calls onMapReady on
        // the main thread, so map is not usable until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.txtPickerOutput);
        mapFragment.getMapAsync(this);

        // Each press starts a new arrivals task. The earlier one isn't cancelled, and the field
        // then refers to the newest, so onPause cancels only that one.
        buttonActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
                    obtenerCuandoLlegaParadaAsync.execute();
                } catch (Exception e) {
                }
            }

        });

        return view;
    }

    /**
     * Refreshes arrivals every time the fragment comes back to the foreground, including the first
     * time it is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
            obtenerCuandoLlegaParadaAsync.execute();
        } catch (Exception e) {
        }
    }

    /**
     * cancel(true) asks each running task to stop, interrupting its background thread. AsyncTask
     * then calls onCancelled instead of onPostExecute, which in obtenerCuandoLlegaParada closes
     * its progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (obtenerCuandoLlegaParadaAsync != null) {
            obtenerCuandoLlegaParadaAsync.cancel(true);
        }
        if (obtenerPuntosAsync != null) {
            obtenerPuntosAsync.cancel(true);
        }
        if (RecuperarRecorridosAsync != null) {
            RecuperarRecorridosAsync.cancel(true);
        }
    }

    private void setUpMapIfNeeded() {
        if (map == null) {
            map.getUiSettings().setRotateGesturesEnabled(false);
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12));
            }
        }
    }

    /**
     * Receives the map from getMapAsync, installs the marker listener, clears any old shapes,
     * disables rotation and sets the starting camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;
        this.map.setOnMarkerClickListener(onMarkerClickedListener);
        // Removes every marker and polyline already on the map, so a new map callback starts from
        // an empty map.
        this.map.clear();
        this.map.getUiSettings().setRotateGesturesEnabled(false);

        // Fixed starting point at zoom 12, applied before any route or vehicle data has arrived.
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12));
        }

        // Route loading waits until the map has finished rendering its tiles; each time this
        // callback fires, a new RecuperarRecorridos is created and stored so onPause can cancel
        // it.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                RecuperarRecorridosAsync = new RecuperarRecorridos();
                RecuperarRecorridosAsync.execute();
            }
        });
    }

    /**
     * Replaces the default marker behaviour with an app dialog showing the marker's details.
     */
    private GoogleMap.OnMarkerClickListener onMarkerClickedListener =
            new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the click, so the map neither opens its own info
                    // window nor moves the camera. For example, title "10 ROJO" and snippet "5
                    // min\nInterno:123" become the message "10 ROJO\n5 MIN\nINTERNO:123".
                    marker.hideInfoWindow();
                    Dialog("¿Cuándo llega?", marker.getTitle().toUpperCase() + "\n" + marker.getSnippet().toUpperCase());
                    return true;
                }
            };

    /**
     * Passes the title and message to DialogMessage under the keys "titulo" and "mensaje", which
     * that dialog reads from its arguments.
     */
    private void Dialog(String Titulo, String Mensaje) {
        Bundle args = new Bundle();
        args.putString("titulo", Titulo);
        args.putString("mensaje", Mensaje);
        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        // Shown through the activity's support fragment manager under the tag "TAG".
        newFragment.show((getActivity()).getSupportFragmentManager(), "TAG");
    }

    /**
     * Loads the route points of the current line in the background and draws them as polylines,
     * one per run of consecutive points that share the same description.
     */
    public class RecuperarRecorridos extends AsyncTask<Void, Void, Void> {

        private List<String> listaPosicion = new ArrayList<>();
        /**
         * Shadows the fragment field of the same name; doInBackground fills this list and
         * onPostExecute reads it.
         */
        List<ObjetoRecorrido> listaRecorrido = new ArrayList<>();
        private ProgressDialog dialog = null;

        String[] listAux;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Finds the saved line whose "codigo" equals linea, then fetches that line's route points
         * from ServicioWeb.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                //Reset variables
                JSONArray arrayJson = new JSONArray();
                String codigoLinea = null;

                //Linea CUANDO LLEGA lineasCuandoLlega
                String listaLineasCuandoLlega = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getString("lineasCuandoLlega", "0");

                if (listaLineasCuandoLlega != null) {

                    arrayJson = new JSONArray(listaLineasCuandoLlega);
                    // Stops at the first matching code. If none matches, codigoLinea keeps the
                    // last element's code. If the array is empty, it stays null and parseInt
                    // throws, which is caught.
                    for (int i = 0; i < arrayJson.length(); i++) {

                        JSONObject obj = arrayJson.getJSONObject(i);
                        codigoLinea = obj.getString("codigo");
                        if (codigoLinea.equals(linea)) {
                            break;
                        }
                    }

                    // The web service takes the line as an int, so a non-numeric "codigo" throws
                    // here and leaves the list empty.
                    int lineaEnviar = Integer.parseInt(codigoLinea);
                    listaRecorrido = ServicioWeb.SWRecuperarRecorridosBanderaAmpliada(lineaEnviar);

                }
            } catch (Exception ex) {

            }

            return null;
        }

        /**
         * Walks the points in order and groups consecutive points with equal getDesc() into one
         * polyline, coloring it by keywords in that description. For descriptions A, A, B: x=0
         * sets desc to A and adds p0, x=1 adds p1, and x=2 sees B, draws [p0, p1] colored for A,
         * and starts a new polyline at p2.
         */
        @Override
        protected void onPostExecute(Void result) {

            List<String> descripcionAux = new ArrayList<String>();
            String desc = "0";
            int colorSeq = 0;

            PolylineOptions basicPolylineOptions = new PolylineOptions();

            if (listaRecorrido != null) {
                if (listaRecorrido.size() > 0) {

                    for (int x = 0; x < listaRecorrido.size(); x++) {

                        // The first point sets the description of the first run.
                        if (x == 0) {
                            desc = listaRecorrido.get(x).getDesc();
                        }

                        // Same run as the previous point: extend the current polyline.
                        if (desc.equals(listaRecorrido.get(x).getDesc())) {
                            //Agregar nuevo punto al mismo PolylineOptions
                            basicPolylineOptions.add(new LatLng(listaRecorrido.get(x).getLat(), listaRecorrido.get(x).getLon()));

                            // At the last point no later change of description will flush the run,
                            // so it is colored and drawn here.
                            if (x == listaRecorrido.size() - 1) {
                                //Colors
                                if (desc.contains("ROJO")) {
                                    desc = listaRecorrido.get(x).getDesc();
                                    basicPolylineOptions.color(Color.parseColor("#88fb1c1c"));
                                }

                                if (desc.contains("ROJA")) {
                                    desc = listaRecorrido.get(x).getDesc();
                                    basicPolylineOptions.color(Color.parseColor("#88fb1c1c"));
                                }

                                if (desc.contains("NEGRO")) {
                                    basicPolylineOptions.color(Color.parseColor("#88181616"));
                                }

                                if (desc.contains("NEGRA")) {
                                    basicPolylineOptions.color(Color.parseColor("#88181616"));
                                }

                                if (desc.contains("UNICO")) {
                                    basicPolylineOptions.color(Color.parseColor("#881188b4"));
                                }

                                if (desc.contains("UNICA")) {
                                    basicPolylineOptions.color(Color.parseColor("#881188b4"));
                                }

                                if (desc.contains("VERDE")) {
                                    basicPolylineOptions.color(Color.parseColor("#8811b466"));
                                }

                                map.addPolyline(basicPolylineOptions);

                                desc = listaRecorrido.get(x).getDesc();
                                //Nueva linea
                                basicPolylineOptions = new PolylineOptions();
                                basicPolylineOptions.add(new LatLng(listaRecorrido.get(x).getLat(), listaRecorrido.get(x).getLon()));
                            }

                        } else {
                            //Colors
                            try {
                                // The description just changed. desc still holds the previous
                                // run's text, so the finished polyline is colored by the run it
                                // belongs to.
                                if (desc.contains("ROJO")) {
                                    basicPolylineOptions.color(Color.parseColor("#88fb1c1c"));
                                }

                                if (desc.contains("ROJA")) {
                                    basicPolylineOptions.color(Color.parseColor("#88fb1c1c"));
                                }

                                if (desc.contains("NEGRO")) {
                                    basicPolylineOptions.color(Color.parseColor("#88181616"));
                                }

                                if (desc.contains("NEGRA")) {
                                    basicPolylineOptions.color(Color.parseColor("#88181616"));
                                }

                                if (desc.contains("UNICO")) {
                                    basicPolylineOptions.color(Color.parseColor("#881188b4"));
                                }

                                if (desc.contains("UNICA")) {
                                    basicPolylineOptions.color(Color.parseColor("#881188b4"));
                                }

                                if (desc.contains("VERDE")) {
                                    basicPolylineOptions.color(Color.parseColor("#8811b466"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Cycles through 0..19, wrapping back to 0 after 19.
                            colorSeq = colorSeq + 1;
                            if (colorSeq > 19) {
                                colorSeq = 0;
                            }

                            //Dibujar el tramo anterior y empezar uno nuevo
                            map.addPolyline(basicPolylineOptions);

                            // desc moves to the new run only after the old polyline is drawn. The
                            // new polyline starts at the current point, so the end of one run and
                            // the start of the next are not joined by a segment.
                            desc = listaRecorrido.get(x).getDesc();

                            basicPolylineOptions = new PolylineOptions();
                            basicPolylineOptions.add(new LatLng(listaRecorrido.get(x).getLat(), listaRecorrido.get(x).getLon()));
                        }
                    }
                }
            }

            super.onPostExecute(result);
        }

        /**
         * Calls cancel on the task stored in RecuperarRecorridosAsync, which is this instance when
         * it was started from onMapReady.
         */
        @Override
        protected void onCancelled() {
            RecuperarRecorridosAsync.cancel(true);
        }
    }

    /**
     * Fetches the next arrivals for the stop and line, shows a blocking progress dialog while it
     * runs, and replaces the vehicle markers with the new positions.
     */
    private class obtenerCuandoLlegaParada extends AsyncTask<String, Void, String> {
        /**
         * Keeps its own reference to the dialog it opened, so onCancelled closes that one even if
         * another task has since replaced the shared dialog field.
         */
        private AlertDialog dialogTarea;

        @Override
        protected void onPreExecute() {
            // A ProgressDialog is assigned to the AlertDialog field. Touches outside it are
            // ignored, so the user can't dismiss it by tapping the map.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setTitle("¿Cuándo llega?");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.icono1);
            dialog.show();
            dialogTarea = dialog;
        }

        /**
         * Builds both the text summary and the JSON array that onPostExecute turns into markers,
         * and returns the shared respuestaCoordenadas.
         */
        @Override
        protected String doInBackground(String... params) {
            try {

                // The summary is rebuilt from scratch on each run rather than appended to the
                // previous one.
                respCuandoLlega = "";

                JSONArray arregloJSON = new JSONArray();

                // parseInt throws if linea isn't numeric. The outer catch then skips the rest, and
                // the task returns whatever respuestaCoordenadas held before.
                listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada,
                        Integer.parseInt(linea), false);

                for (int i = 0; i < listaCuandoLlega.size(); i++) {

                    // getEsAdaptado() is compared as the string "True". Only the summary text
                    // differs between the branches, which gains an "(Adaptado) " prefix; both
                    // build the same JSON object.
                    if (listaCuandoLlega.get(i).getEsAdaptado().equals("True")) {

                        respCuandoLlega += listaCuandoLlega.get(i).getLinea() + " " +
                                listaCuandoLlega.get(i).getAbrevBandera() + ": " +
                                "(Adaptado) " + listaCuandoLlega.get(i).getArribo() + " -";
                        // Removes the literal text "null" that string concatenation produces for
                        // null values. For example, line "10", flag null and arrival "5 min" give
                        // "10 null: 5 min -", which becomes "10 : 5 min -".
                        respCuandoLlega = respCuandoLlega.replace("null", "");

                        JSONObject json = new JSONObject();

                        try {
                            // These keys are what every onPostExecute in this class reads back:
                            // LineaBandera is the marker title, bandera picks the icon, latitud
                            // and longitud place it, and arribo and interno form the snippet.
                            json.put("LineaBandera", listaCuandoLlega.get(i).getLinea() + " " +
                                    listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("bandera", listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("latitud", listaCuandoLlega.get(i).getLatitud());
                            json.put("longitud", listaCuandoLlega.get(i).getLongitud());
                            json.put("arribo", listaCuandoLlega.get(i).getArribo());
                            json.put("interno", listaCuandoLlega.get(i).getInterno());
                            arregloJSON.put(json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {

                        respCuandoLlega += listaCuandoLlega.get(i).getLinea() + " " + listaCuandoLlega.get(i).getAbrevBandera() +
                                ": " + listaCuandoLlega.get(i).getArribo() + " -";
                        respCuandoLlega = respCuandoLlega.replace("null", "");

                        JSONObject json = new JSONObject();

                        try {
                            json.put("LineaBandera", listaCuandoLlega.get(i).getLinea() + " " +
                                    listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("bandera", listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("latitud", listaCuandoLlega.get(i).getLatitud());
                            json.put("longitud", listaCuandoLlega.get(i).getLongitud());
                            json.put("arribo", listaCuandoLlega.get(i).getArribo());
                            json.put("interno", listaCuandoLlega.get(i).getInterno());
                            arregloJSON.put(json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Serialized so that the result can pass through AsyncTask as a String and be
                // parsed again on the UI thread.
                respuestaCoordenadas = arregloJSON.toString();

            } catch (Exception e) {
            }

            return respuestaCoordenadas;
        }

        /**
         * Skips drawing when there is no usable result; otherwise it replaces every existing
         * marker with one per positioned vehicle, and then closes the dialog.
         */
        @Override
        protected void onPostExecute(String result) {

            // An empty JSONArray serializes to "[]", which is 2 characters, so an empty result, or
            // null, closes the dialog and leaves the existing markers on the map. Any array
            // holding one of the objects built above is far longer than 10.
            if (respuestaCoordenadas == null || respuestaCoordenadas.length() <= 10) {
                dialog.dismiss();
                return;
            }

            try {

                // Each old marker is hidden and removed from the map before the new set is drawn.
                if (markerPuntosArray.size() > 0) {
                    for (Marker aux : markerPuntosArray) {
                        aux.setVisible(false);
                        aux.remove();
                    }
                }

                JSONArray arrayJson = new JSONArray(result);

                for (int i = 0; i < arrayJson.length(); i++) {

                    JSONObject obj = arrayJson.getJSONObject(i);

                    BitmapDescriptor icon;

                    int bandera;
                    // Maps the flag text to a code. NEGRO and NEGRA, and likewise ROJO and ROJA,
                    // share an icon in the next switch, and any other text, including UNICO, falls
                    // to the default icon.
                    String banderaS = obj.getString("bandera");
                    switch (banderaS) {
                        case "NEGRO":
                            bandera = 0;
                            break;
                        case "NEGRA":
                            bandera = 1;
                            break;
                        case "ROJO":
                            bandera = 2;
                            break;
                        case "ROJA":
                            bandera = 3;
                            break;
                        case "VERDE":
                            bandera = 4;
                            break;
                        default:
                            bandera = -1;
                            break;
                    }

                    switch (bandera) {
                        case 0:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_negro);
                            break;
                        case 1:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_negro);
                            break;
                        case 2:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_rojo);
                            break;
                        case 3:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_rojo);
                            break;
                        case 4:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_verde);
                            break;
                        default:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_unico);
                            break;
                    }

                    // Entries with latitude 0.0 are skipped, so vehicles without a reported
                    // position get no marker.
                    if (obj.getDouble("latitud") != 0.0) {
                        Marker mar = map.addMarker(new MarkerOptions()
                                .title(obj.getString("LineaBandera"))
                                .snippet(obj.getString("arribo") + "\nInterno:" + obj.getString("interno"))
                                .icon(icon)
                                .position(new LatLng(obj.getDouble("latitud"), obj.getDouble("longitud"))));
                        // Recorded so that the next refresh can remove it.
                        markerPuntosArray.add(mar);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Closes the dialog in the shared field, which is the one this task opened unless
            // another task has replaced it since.
            dialog.dismiss();

        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(), so the dialog this task opened is
            // closed here.
            dialogTarea.dismiss();
        }
    }

    /**
     * Same arrivals fetch as obtenerCuandoLlegaParada, but it reports progress through the status
     * text view instead of a dialog.
     */
    private class obtenerCuandoLlegaParada1 extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Status text shown while positions are being refreshed.
            proxActualizacion.setText("Actualizando posición...");
        }

        /**
         * Identical fetch and JSON building to obtenerCuandoLlegaParada.doInBackground, writing
         * the same shared fields.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                respCuandoLlega = "";

                JSONArray arregloJSON = new JSONArray();

                listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada,
                        Integer.parseInt(linea), false);

                for (int i = 0; i < listaCuandoLlega.size(); i++) {

                    if (listaCuandoLlega.get(i).getEsAdaptado().equals("True")) {

                        respCuandoLlega += listaCuandoLlega.get(i).getLinea() + " " + listaCuandoLlega.get(i).getAbrevBandera() + ": " +
                                "(Adaptado) " + listaCuandoLlega.get(i).getArribo() + " -";
                        respCuandoLlega = respCuandoLlega.replace("null", "");

                        JSONObject json = new JSONObject();

                        try {
                            json.put("LineaBandera", listaCuandoLlega.get(i).getLinea() + " " + listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("bandera", listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("latitud", listaCuandoLlega.get(i).getLatitud());
                            json.put("longitud", listaCuandoLlega.get(i).getLongitud());
                            json.put("arribo", listaCuandoLlega.get(i).getArribo());
                            json.put("interno", listaCuandoLlega.get(i).getInterno());
                            arregloJSON.put(json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {

                        respCuandoLlega += listaCuandoLlega.get(i).getLinea() + " " + listaCuandoLlega.get(i).getAbrevBandera() +
                                ": " + listaCuandoLlega.get(i).getArribo() + " -";
                        respCuandoLlega = respCuandoLlega.replace("null", "");

                        JSONObject json = new JSONObject();

                        try {
                            json.put("LineaBandera", listaCuandoLlega.get(i).getLinea() + " " +
                                    listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("bandera", listaCuandoLlega.get(i).getAbrevBandera());
                            json.put("latitud", listaCuandoLlega.get(i).getLatitud());
                            json.put("longitud", listaCuandoLlega.get(i).getLongitud());
                            json.put("arribo", listaCuandoLlega.get(i).getArribo());
                            json.put("interno", listaCuandoLlega.get(i).getInterno());
                            arregloJSON.put(json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
                respuestaCoordenadas = arregloJSON.toString();

            } catch (Exception e) {
            }

            return respuestaCoordenadas;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // Uses the same 10-character threshold, so an empty result "[]" draws nothing and
                // leaves the current markers on the map.
                if (respuestaCoordenadas != null && respuestaCoordenadas.length() > 10) {
                    try {

                        JSONArray arrayJson = new JSONArray(result);

                        for (int i = 0; i < arrayJson.length(); i++) {

                            //Remove previous markers
                            if (markerPuntosArray.size() > 0) {
                                for (Marker aux : markerPuntosArray) {
                                    aux.setVisible(false);
                                    aux.remove();
                                }
                            }

                            JSONObject obj = arrayJson.getJSONObject(i);

                            BitmapDescriptor icon;

                            int bandera;
                            String banderaS = obj.getString("bandera");
                            // Same mapping from flag text to icon as in obtenerCuandoLlegaParada.
                            switch (banderaS) {
                                case "NEGRO":
                                    bandera = 0;
                                    break;
                                case "NEGRA":
                                    bandera = 1;
                                    break;
                                case "ROJO":
                                    bandera = 2;
                                    break;
                                case "ROJA":
                                    bandera = 3;
                                    break;
                                case "VERDE":
                                    bandera = 4;
                                    break;
                                default:
                                    bandera = -1;
                                    break;
                            }

                            switch (bandera) {
                                case 0:
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_negro);
                                    break;
                                case 1:
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_negro);
                                    break;
                                case 2:
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_rojo);
                                    break;
                                case 3:
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_rojo);
                                    break;
                                case 4:
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_verde);
                                    break;
                                default:
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_unico);
                                    break;
                            }

                            // Entries without a position (latitude 0.0) get no marker.
                            if (obj.getDouble("latitud") != 0.0) {
                                Marker mar = map.addMarker(new MarkerOptions()
                                        .title(obj.getString("LineaBandera"))
                                        .snippet(obj.getString("arribo") + "\nInterno:" + obj.getString("interno"))
                                        .icon(icon)
                                        .position(new LatLng(obj.getDouble("latitud"), obj.getDouble("longitud"))));
                                markerPuntosArray.add(mar);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

            } catch (Exception e) {
            }

        }

        /**
         * This task opens no dialog, so there is nothing to close on cancel.
         */
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Draws markers from the JSON string held in CuandoLlegaResultado.respuestaCoordenadas. The
     * first element is the stop and the rest are vehicles; the camera then moves to the stop.
     */
    private class obtenerPuntos extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog field; onPostExecute closes it after drawing.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setTitle("¿Cuándo llega?");
            dialog.setIcon(R.drawable.icono1);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Reads the static respuestaCoordenadas field of CuandoLlegaResultado rather than this
            // fragment's field of the same name.
            return CuandoLlegaResultado.respuestaCoordenadas.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONArray arrayJson = new JSONArray(result);
                double latAux = 0.0;
                double lngAux = 0.0;

                for (int i = 0; i < arrayJson.length(); i++) {

                    BitmapDescriptor icon;

                    // Element 0 is the stop. It gets the stop icon and an empty snippet, and its
                    // coordinates are saved as the camera target.
                    if (i == 0) {
                        //El primer elemento es la parada
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.parada_ubicacion);
                        JSONObject obj = arrayJson.getJSONObject(i);
                        Marker mar = map.addMarker(new MarkerOptions()
                                .title(obj.getString("LineaBandera"))
                                .snippet("")
                                .icon(icon)
                                .position(new LatLng(obj.getDouble("latitud"), obj.getDouble("longitud"))));
                        markerPuntosArray.add(mar);
                        latAux = obj.getDouble("latitud");
                        lngAux = obj.getDouble("longitud");
                        // Skips the vehicle handling below for the stop element.
                        continue;
                    } else {

                        //Remove previous markers
                        if (markerPuntosArray.size() > 0) {
                            for(Marker aux : markerPuntosArray) {
                                aux.setVisible(false);
                                aux.remove();
                            }
                        }

                        // Every later element is a vehicle, and its icon is chosen with the same
                        // flag mapping used elsewhere in this class.
                        JSONObject obj = arrayJson.getJSONObject(i);

                        int bandera;
                        String banderaS = obj.getString("bandera");
                        switch (banderaS) {
                            case "NEGRO":
                                bandera = 0;
                                break;
                            case "NEGRA":
                                bandera = 1;
                                break;
                            case "ROJO":
                                bandera = 2;
                                break;
                            case "ROJA":
                                bandera = 3;
                                break;
                            case "VERDE":
                                bandera = 4;
                                break;
                            default:
                                bandera = -1;
                        }

                        switch (bandera) {
                            case 0:
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_negro);
                                break;
                            case 1:
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_negro);
                                break;
                            case 2:
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_rojo);
                                break;
                            case 3:
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_rojo);
                                break;
                            case 4:
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_verde);
                                break;
                            default:
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.colectivo_unico);
                                break;
                        }

                        // A vehicle with latitude 0.0 gets no marker. Instead, a short toast
                        // explains that lines with a scheduled arrival time are not shown on the
                        // map.
                        if (obj.getDouble("latitud") != 0.0) {
                            Marker mar = map.addMarker(new MarkerOptions()
                                    .title(obj.getString("LineaBandera"))
                                    .snippet(obj.getString("arribo") + "\nInterno:" + obj.getString("interno"))
                                    .icon(icon)
                                    .position(new LatLng(obj.getDouble("latitud"), obj.getDouble("longitud"))));
                            markerPuntosArray.add(mar);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "No se mostrarán en el mapa las líneas cuyo horario de llegada sea programado",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Tilts and zooms onto the stop. If the array was empty, latAux and lngAux stay
                // 0.0, so the camera targets (0, 0).
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(latAux, lngAux)).zoom(13).bearing(0).tilt(90).build()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Closes the dialog even when parsing failed, because the catch above only logs the
            // error.
            dialog.dismiss();
        }
    }
}
