/*
 * Lets the user pick a trip destination by typing a street, choosing a saved point of interest, or
 * opening a map picker, and stores the choice in the static destino string as
 * name;latitude;longitude. Typing is debounced through a Handler before each suggestion request,
 * and a chosen suggestion's planar coordinates are run through an inverse projection into
 * geographic ones. On confirmation, a destino that is already filled goes straight to opening
 * TrayectoLineas. An empty one first runs an HTTP lookup of the typed text, which may ask the user
 * to choose among several matches before continuing.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.utils.ApiCall;
import com.jalvitro.movirosario.utils.AutoSuggestAdapter;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrayectoCalles extends Fragment {

    /**
     * Static so the field can be reached from outside this fragment instance; every text change
     * through it clears destino via the watcher set up in onCreateView.
     */
    public static AutoCompleteTextView acCalleDestino;

    View view;
    private DataBase db;
    double latitud,longitud;

    String reqCoordenadas, urlCalleDestino;
    public static String reqCalle;
    /**
     * Holds name;lat;lon once a destination is chosen, and is reset to an empty string whenever
     * the destination text changes; the OK button treats a non-empty value as an already resolved
     * destination.
     */
    public static String destino;


    private static final String TAG_NAME = "name";

    private Handler handler1;
    private Handler handler2;
    /**
     * Message code used only to schedule and cancel the debounced suggestion request on handler2.
     */
    private static final int TRIGGER_AUTO_COMPLETE = 700;
    /**
     * Delay in milliseconds after the last keystroke before suggestions are requested.
     */
    private static final long AUTO_COMPLETE_DELAY = 900;
    private AutoSuggestAdapter autoSuggestAdapter;
    LocationListener mlocListener;
    CheckBox chkBis;
    int errorConexion;
    ProgressBar progressDestino;
    ShowcaseView sv;
    int botonUbicacion;
    CheckBox chkFavoritos;
    TextView id;
    Handler handler;
    private ProgressDialog dialog;


    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    ArrayList<String> arrayCalles = new ArrayList<String>();
    /**
     * Filled in step with arrayCalles so that index i of both lists refers to the same feature.
     */
    ArrayList<String> arrayIDCoordenadas = new ArrayList<String>();
    ArrayList<String> arrayPuntosInteres = new ArrayList<String>();
    String nombreCalleGPS;
    String urlAutoComplete = "https://ws.rosario.gob.ar/ubicaciones/public/geojson/ubicaciones/all/all/";

    JSONArray jsonArrayField = null;

    /**
     * Coordinates from the location service are treated as planar values in this system and are
     * inverted to geographic degrees in convertirCoordenadas.
     */
    Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");


    LocationManager mlocManager = null;
    /**
     * Parallel to the suggestions currently in autoSuggestAdapter, so an item's position indexes
     * its coordinates here.
     */
    ArrayList<String> arrayAutoCompletarCoords = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.trayecto_calles, container, false);
        final Button btnOk = (Button)view.findViewById(R.id.btnAceptar);
        oslist = new ArrayList<HashMap<String, String>>();
        // Standard mode drops any tab or list navigation an earlier screen may have set on the
        // action bar.
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        Utils.getLocationPermission(getActivity(),getActivity());

        progressDestino = view.findViewById(R.id.progressDestino);
        progressDestino.setVisibility(View.GONE);

        acCalleDestino = view.findViewById(R.id.calleDestino);
        // Input is forced to upper case, which is why the URL built on OK only has to strip
        // upper-case accented vowels.
        acCalleDestino.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        //boton ubicacion
        botonUbicacion=0;
        db = new DataBase(getActivity().getApplicationContext());

        ImageView ubicacionMapa = view.findViewById(R.id.ubicacionMapa);
        ImageView puntosInteres = view.findViewById(R.id.puntosInteres);

        // Lifts StrictMode thread checks for the current thread, so disk or network work done on
        // the UI thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        puntosInteres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                botonUbicacion=0;
                // Cleared first so that repeated taps do not append the places a second time.
                arrayPuntosInteres.clear();

                try{
                    JSONArray cursorArray = db.getPuntosInteres();
                    for(int i = 0; i < cursorArray.length(); ++i){
                        JSONObject row = cursorArray.getJSONObject(i);
                        String lugar = row.getString("lugar");
                        arrayPuntosInteres.add(lugar);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

                // The array size hint comes from arrayPuntosInteres, so toArray returns an array
                // sized exactly to the places.
                CharSequence[] elementos = arrayPuntosInteres.toArray(new CharSequence[arrayPuntosInteres.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Seleccionar lugar");
                builder.setItems(elementos, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int item){

                        // The dialog's item index maps straight onto arrayPuntosInteres because
                        // the items were built from that list in the same order.
                        String LugarSeleccionado = arrayPuntosInteres.get(item);

                        try {
                            JSONArray jsonLista = db.getCoordenadasPuntosInteres(LugarSeleccionado);
                            for(int i = 0; i < jsonLista.length(); i++) {
                                JSONObject jsonLugar = jsonLista.getJSONObject(i);
                                // If the lookup returns several rows, the last row wins for the
                                // text, the coordinates and destino.
                                String name = jsonLugar.getString("lugar").toUpperCase();
                                latitud = jsonLugar.getDouble("latitud");
                                longitud = jsonLugar.getDouble("longitud");
                                // setText fires the TextWatcher, which blanks destino, so destino
                                // has to be assigned after this call or it would be lost.
                                acCalleDestino.setText(name);
                                // These coordinates come straight from the local database and are
                                // not passed through convertirCoordenadas.
                                destino = name + ";" + latitud + ";" + longitud;
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
                builder.create().show();
            }
        });

        ubicacionMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any fragment still attached at txtPickerOutput is removed before the map is
                // added over the content frame.
                if(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput)!=null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                    transaction.commit();
                }

                FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                TrayectoUbicacionMap ubicacionMap = new TrayectoUbicacionMap();
                transaction2.add(R.id.content_frame, ubicacionMap);
                Bundle arguments = new Bundle();
                // Tells the map screen that the picked point is meant as the destination.
                arguments.putString("tipo", "destino");
                ubicacionMap.setArguments(arguments);
                // Going back pops the map and returns to this form.
                transaction2.addToBackStack(null);
                transaction2.commit();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {

                // Clears the previous lookup's lists and request fields so a new search never
                // mixes with old results.
                reestablecerVariables();

                // Texts of zero to two characters are rejected with a message dialog before any
                // request is made.
                if (acCalleDestino.getText().length() < 3) {
                    Dialog("¿Cómo llego?", "La calle de destino ingresada es inválida");
                } else {
                    // Spaces are percent-encoded and accented capitals are flattened, e.g. "SAN
                    // MARTÍN 1000" becomes "SAN%20MARTIN%201000" appended to the service path.
                    urlCalleDestino = urlAutoComplete.concat(acCalleDestino.getText().toString().replace(" ", "%20").replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U"));

                    //si es el mismo
                    if (!destino.equals("")) {
                        // A destination already resolved by a suggestion, a point of interest or
                        // an earlier choice skips the street lookup.
                        new obtenerOrigen().execute("");

                    } else {
                        // Nothing resolved yet, so the typed text is looked up over HTTP and
                        // resolved there.
                        new obtenerCalles().execute();
                    }

                }
            }
        });

        //###################### AUTOCOMPLETAR ###########################
        //autocompletar calle destino
        autoSuggestAdapter = new AutoSuggestAdapter(getActivity(), R.layout.simple_list);
        // Suggestions drop down from five characters, the same length at which the progress bar is
        // shown while typing.
        acCalleDestino.setThreshold(5);
        acCalleDestino.setAdapter(autoSuggestAdapter);
        acCalleDestino.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                       // The AutoCompleteTextView replaces the text before calling this listener,
                       // and that change cleared destino through the watcher, so it is rebuilt
                       // here.
                       String nodeCalle = autoSuggestAdapter.getObject(position);
                        // Position indexes arrayAutoCompletarCoords, which only stays aligned
                        // because makeApiCall replaces both the adapter data and that list
                        // together.
                        destino  = nodeCalle +";"+ convertirCoordenadas(arrayAutoCompletarCoords.get(position));
                        // Hides the progress bar that the text replacement just made visible
                        // through the watcher.
                        progressDestino.setVisibility(View.GONE);

                    }
                });

        acCalleDestino.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit invalidates a previously chosen destination, so OK will fall back to a
                // street lookup unless a new choice is made.
                destino="";

                if(acCalleDestino.getText().length()>=5){
                    progressDestino.setVisibility(View.VISIBLE);
                }else{
                    progressDestino.setVisibility(View.GONE);
                }

                // Removing the pending message before posting a new one restarts the 900 ms timer
                // on each keystroke, so only a pause in typing triggers a request.
                handler2.removeMessages(TRIGGER_AUTO_COMPLETE);
                handler2.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE,
                        AUTO_COMPLETE_DELAY);


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        handler2 = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Empty text is skipped, so clearing the field makes no request.
                if (msg.what == TRIGGER_AUTO_COMPLETE) {
                    if (!TextUtils.isEmpty(acCalleDestino.getText())) {
                        makeApiCall(acCalleDestino.getText().toString());
                    }
                }
                // Returning false leaves the message to the Handler's own handleMessage, which
                // does nothing here.
                return false;
            }
        });

        return view;
    }

       /**
        * Shows a DialogMessage fragment whose title and text are passed as the titulo and mensaje
        * arguments.
        */
       private void Dialog(String titulo, String mensaje) {
        Bundle arguments=new Bundle();
        arguments.putString("titulo", titulo);
        arguments.putString("mensaje", mensaje);

        DialogFragment alert = new DialogMessage();
        alert.setArguments(arguments);
        alert.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Exceptions are swallowed, so this is harmless when location updates were never
            // requested and mlocManager is still null.
            mlocManager.removeUpdates(mlocListener);
        }
        catch (Exception ex ){}

        try {
            // The showcase view may never have been created; the resulting exception is ignored
            // like the one above.
            if(sv.isShowing()){
                sv.hide();
            }
        }
        catch (Exception ex ){}


    }

    /**
     * Called at the start of each OK press to reset the lookup state that obtenerCalles and its
     * chooser dialog fill.
     */
    public void reestablecerVariables(){
        arrayIDCoordenadas.clear();
        arrayCalles.clear();
        reqCalle="";
        reqCoordenadas="";
    }

    /**
     * Builds two local lists from the GeoJSON response and only publishes them when both are
     * non-empty and equally long; otherwise the previous suggestions and coordinates stay in
     * place.
     */
    private void makeApiCall(String text) {
        ApiCall.make(getActivity(), text, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<String> list = new ArrayList<>();
                // The coordinates are collected together with the name list. Only features with a
                // non-null Point geometry add to both lists, which keeps them index-aligned.
                List<String> coords = new ArrayList<>();
                try {
                    // A parse failure stops the loop but keeps whatever was gathered before it,
                    // and the size check below still decides whether that is shown.
                    JSONArray cursorArray = new JSONObject(response).getJSONArray("features");

                    for (int i = 0; i < cursorArray.length(); i++) {

                        JSONObject row = cursorArray.getJSONObject(i);
                        JSONObject calle = row.getJSONObject("properties");
                        String nombreCalle = arreglarUTF(calle.getString(TAG_NAME).trim()).toUpperCase();

                        // Features with a null geometry are detected by text match on the
                        // serialized row and skipped entirely, name included.
                        if (!row.toString().contains("\"geometry\":null")) {

                            JSONObject jsonGoemetry = row.getJSONObject("geometry");
                            String tipo = jsonGoemetry.getString("type");
                            JSONArray coordenadas = jsonGoemetry.getJSONArray("coordinates");

                            if (tipo.equals("Point")) {

                                double latitud = coordenadas.getDouble(0);
                                double longitud = coordenadas.getDouble(1);
                                // Stored as first;second coordinate exactly as received, to be
                                // projected only when the user picks the item.
                                coords.add(String.valueOf(latitud) + ";" + String.valueOf(longitud));

                                list.add(nombreCalle);
                            }
                        }
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }

                progressDestino.setVisibility(View.GONE);
                // An empty or mismatched result leaves the adapter untouched so positions never
                // point past arrayAutoCompletarCoords.
                if (list.size() > 0 && list.size() == coords.size()) {
                    arrayAutoCompletarCoords.clear();
                    arrayAutoCompletarCoords.addAll(coords);
                    autoSuggestAdapter.setData(list);
                    autoSuggestAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            // Errors from the request are ignored, leaving the current suggestions as they are.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Encodes the text back to ISO-8859-1 bytes and decodes those bytes as UTF-8, which rejoins
     * UTF-8 sequences that had been read one byte per character; characters outside Latin-1 turn
     * into '?' during encoding.
     */
    public static String arreglarUTF(String json) {

        String out = null;
        byte[] ptext;
        try {
            ptext = json.toString().getBytes("ISO-8859-1");
            out = new String(ptext, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Splits "x;y", inverse-projects the point with projCoordenadas and returns the result as y;x,
     * so the geographic latitude comes first to match the name;lat;lon layout of destino.
     */
    public String convertirCoordenadas(String coord1){
        String [] arrayCoord= coord1.split(";");
        String Ax = arrayCoord[0];
        String Ay = arrayCoord[1];
        Point2D.Double srcCoordinate = new Point2D.Double(Double.parseDouble(Ax), Double.parseDouble(Ay));
        Point2D.Double dstCoordinate = new Point2D.Double();
        // The destination point is filled and returned by inverseTransform, so c is the geographic
        // result.
        Point2D.Double c = this.projCoordenadas.inverseTransform(srcCoordinate, dstCoordinate);
        return c.y + ";"+c.x;

    }

    /**
     * Runs the same transition as the OK button's resolved-destination path, after obtenerCalles
     * has set destino.
     */
    public void obtenerResultados(){
        new obtenerOrigen().execute("");
    }

    /**
     * Shows a progress dialog, does no background work, and then swaps in the TrayectoLineas
     * screen.
     */
    private class obtenerOrigen extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cómo llego?");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

           // The returned value is not used by onPostExecute.
           return "";
        }

        @Override
        protected void onPostExecute(String dataJson) {

            dialog.dismiss();
                // TrayectoLineas is added over the content frame and this fragment is hidden
                // rather than removed, so its views and typed text survive.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                TrayectoLineas lineas = new TrayectoLineas();
                transaction.add(R.id.content_frame, lineas);
                transaction.hide(TrayectoCalles.this);

                Bundle arguments = new Bundle();

                lineas.setArguments(arguments);
                // Back navigation pops TrayectoLineas and shows this form again.
                transaction.addToBackStack(null);
                transaction.commit();
        }
    }

    /**
     * Fetches matches for urlCalleDestino in the background and, on the UI thread, resolves them
     * to one destination or a message.
     */
    private class obtenerCalles extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cómo llego?");
            // The dialog cannot be dismissed by the user while the request runs, so it always
            // closes only in onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Flag shared with onPostExecute: 0 means the body was read, 1 means an IOException
            // occurred.
            errorConexion=0;
            StringBuilder builder = new StringBuilder();
            HttpURLConnection connection = null;
            try {
                // The extendido=true parameter is added only here, not in the suggestion requests.
                connection = (HttpURLConnection) new URL(urlCalleDestino+"?extendido=true").openConnection();
                // Connecting may take up to 6 s and each read up to 4 s; exceeding either throws
                // an IOException and sets the error flag.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(4000);
                // The body is read fully in 1024-character chunks until read returns -1.
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                int length;
                char[] buffer = new char[1024];
                while ((length = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, length);
                }

            } catch (IOException e) {
                errorConexion=1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // On failure this may be empty or partial, and onPostExecute relies on errorConexion
            // rather than the content.
            return builder.toString();
        }


        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if(errorConexion==0) {
                // A textual check for an empty features array reports "not found" without parsing.
                if (result.contains("\"features\":[]")) {
                    Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados y reintente");
                } else {
                    try {
                        // Both parallel lists are cleared before filling so their indexes match
                        // the chooser items.
                        arrayCalles.clear();
                        arrayIDCoordenadas.clear();
                        JSONArray cursorArray = new JSONObject(result).getJSONArray("features");

                        for (int i = 0; i < cursorArray.length(); i++) {
                            JSONObject row = cursorArray.getJSONObject(i);
                            JSONObject calle = row.getJSONObject("properties");
                            String nombreCalle = calle.getString(TAG_NAME).trim().toUpperCase();

                            // Only features with a non-null Point geometry contribute, in the same
                            // order to both lists.
                            if (!row.toString().contains("\"geometry\":null")) {

                                JSONObject jsonGoemetry = row.getJSONObject("geometry");
                                String tipo = jsonGoemetry.getString("type");
                                JSONArray coordenadas = jsonGoemetry.getJSONArray("coordinates");

                                if (tipo.equals("Point")) {

                                    double latitud = coordenadas.getDouble(0);
                                    double longitud = coordenadas.getDouble(1);
                                    arrayIDCoordenadas.add(String.valueOf(latitud) + ";" + String.valueOf(longitud));
                                    arrayCalles.add(nombreCalle);
                                }
                            }
                        }

                        // With two or more matches the user picks one; the chosen index selects
                        // the name and the coordinates from the parallel lists.
                        if (arrayCalles.size() > 1) {
                            CharSequence[] elementos = arrayCalles.toArray(new CharSequence[arrayCalles.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Seleccionar calle");
                            builder.setItems(elementos, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {

                                    reqCalle = arrayCalles.get(item);
                                    reqCoordenadas = arrayIDCoordenadas.get(item);
                                    // The raw coordinates are projected to latitude;longitude
                                    // before being stored in destino.
                                    destino = reqCalle + ";" + convertirCoordenadas(reqCoordenadas);

                                    // Continues only once a choice is made; dismissing the chooser
                                    // leaves the flow here.
                                    obtenerResultados();

                                }
                            });

                            builder.create().show();

                        } else if (arrayCalles.size() == 1) {
                            // A single usable match is taken without asking.
                            reqCalle = arrayCalles.get(0);
                            reqCoordenadas = arrayIDCoordenadas.get(0);
                            destino = reqCalle + ";" + convertirCoordenadas(reqCoordenadas);
                            obtenerResultados();
                        } else {
                            // Reached when features exist but none has a Point geometry.
                            int cantidadAlturas = cursorArray.length();

                            // Exactly one such feature plus a cantidadRangosAlturas field in the
                            // body yields the house-number message; any other case yields the
                            // generic not-found message.
                            if (cantidadAlturas == 1 && result.contains("cantidadRangosAlturas")) {
                                Dialog("¿Cómo llego?", "Validar que la altura de la calle sea correcta");
                            } else {
                                Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados y reintente");
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }else{
                // Shown only when errorConexion is 1, that is when the request threw an
                // IOException.
                Toast.makeText(getActivity().getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
            }
        }
    }

}
