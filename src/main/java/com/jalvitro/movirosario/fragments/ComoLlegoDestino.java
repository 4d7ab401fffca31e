package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComoLlegoDestino extends Fragment {
    /**
     * Set to 1 by a background task when its request or build fails, and reset to 0 when that task
     * starts; the matching onPostExecute reads it to choose between moving on and showing the
     * connection toast.
     */
    int errorConexion;
    View view;
    TextView id, nombre;
    /**
     * Static fields, so they outlive this fragment instance. coordenadasDestino receives the
     * geoJson point string of the last resolved destination, written by obtenerUbicacion or by a
     * readable obtenerDestino reply.
     */
    public static String coordenadasOrigen, coordenadasDestino;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    /**
     * arrayCalles and arrayIDCalles are filled in step, so index i of the label list and index i
     * of the id list describe the same autocomplete entry. The choosers rely on this pairing to
     * turn a tapped label into its id. The two intersection lists below follow the same rule.
     */
    ArrayList<String> arrayCalles = new ArrayList<String>();
    ArrayList<String> arrayIDCalles = new ArrayList<String>();
    ArrayList<String> arrayInterseccion = new ArrayList<String>();
    ArrayList<String> arrayIDInterseccion = new ArrayList<String>();
    /**
     * Planar projection built once from its PROJ.4 name; obtenerUbicacion uses it to turn a
     * longitude/latitude pair into the x,y pair written into the destination geoJson.
     */
    Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
    EditText acCalleDestino, acInterseccionDestino, acAlturaDestino;
    CheckBox chkFavoritos, chkBis;
    String urlCalles, urlInterseccion;
    /**
     * Autocomplete base URL ending in the term parameter; the typed name, with spaces replaced by
     * %20, is appended to it to form urlCalles and urlInterseccion.
     */
    String urlAutoComplete = "http://infomapa.rosario.gov.ar/emapa/direccion/autocomplete.htm?term=";
    /**
     * Values sent in the obtenerDestino POST. Aceptar clears them all before each search; they are
     * then filled from an autocomplete match (reqCalle, reqIDCalle, reqInterseccion,
     * reqIDInterseccion) and from the height field (reqAltura).
     */
    String reqCalle, reqIDCalle, reqAltura, reqIDInterseccion, reqInterseccion;
    /**
     * Form POST target used by obtenerDestino; its JSON reply is read for nombreCalle,
     * nombreInterseccion, altura, geoJson, codigoCalle, codigoInterseccion and divsAdmins.
     */
    String urlDestino = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/origen.htm";
    /**
     * comoLlegoObject pairs ComoLlegoOrigen.origenObject under origen with destinoObject under
     * destino. obtenerDestino sets both to null when its reply cannot be read as the expected
     * object, and onPostExecute then treats a null comoLlegoObject as a failed lookup.
     */
    public static JSONObject comoLlegoObject;
    public static JSONObject destinoObject;
    /**
     * Raw bodies kept between a task's background step and its UI step: jsonDestino is the POST
     * reply (null after an IOException) and jsonInterseccion is the intersection autocomplete
     * reply, fetched by obtenerCalles and parsed later by obtenerInterseccion.
     */
    String jsonDestino, jsonInterseccion;
    String origen;
    /**
     * One progress dialog shared by the tasks; each onPreExecute replaces it with a new one, and
     * obtenerRangosAltura, which opens none, dismisses whatever this field holds at that moment.
     */
    private ProgressDialog dialog;
    /**
     * Coordinate of a chosen point of interest; the projection receives it as x = longitud, y =
     * latitud.
     */
    double latitud, longitud;
    /**
     * Letter suffix for the height, sent as the letra form field. It stays empty until
     * obtenerRangosAltura finds a lettered range that contains reqAltura, and Aceptar resets it
     * for each search.
     */
    String letraDestino = "";
    String urlRangosAltura = "http://infomapa.rosario.gov.ar/emapa/direccion/rangoalturas.htm?id=";
    /**
     * Readable height ranges built by obtenerRangosAltura and shown when no letter applies;
     * Aceptar clears the list before each search.
     */
    ArrayList<String> arrayRangosAltura = new ArrayList<String>();
    JSONArray jsonArrayReserva = null;
    /**
     * Label used as the destination text when the trip starts from a point-of-interest coordinate
     * instead of a typed address.
     */
    String destinoPuntoInteres;
    /**
     * True once a match is taken without a chooser because its name equals the local abbreviation
     * description; it turns off the chooser and first-entry logic that runs after the loop.
     */
    boolean callesConocidas;
    /**
     * Counts obtenerDestino runs since the last Aceptar. obtenerRangosAltura retries with a letter
     * only while the count is below 3, so one search makes at most three POSTs.
     */
    int contIntentos;
    /**
     * 1 when the user gave an intersection instead of a height, 0 otherwise. Set by Aceptar; it
     * decides whether obtenerCalles fetches a second autocomplete list, whether
     * obtenerInterseccion does anything, and which fields obtenerDestino writes into
     * destinoObject.
     */
    int bitInterseccion;
    /**
     * Reset by obtenerUbicacion and read by its onPostExecute together with errorConexion.
     */
    int errorLocalizacion;
    private DataBase db;
    ArrayList<String> arrayPuntosInteres = new ArrayList<String>();
    /**
     * Keys read from each autocomplete entry: id, display name and former name; a non-empty former
     * name adds an ' (ex …)' suffix to the label shown in the choosers.
     */
    private static final String TAG_NAME = "nombre";
    private static final String TAG_EXCALLE = "exCalleNombre";
    private static final String TAG_ID = "id";

    /**
     * Inflates the form, wires its buttons and, when arriving from the audio menu, prefills the
     * fields and then either goes straight to a point-of-interest coordinate or presses Aceptar
     * automatically. Returns the inflated view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.comollego_destino, container, false);
        final Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
        ImageView verFavoritos = (ImageView) view.findViewById(R.id.verFavoritos);
        chkFavoritos = (CheckBox) view.findViewById(R.id.chkFavoritos);
        oslist = new ArrayList<HashMap<String, String>>();
        acCalleDestino = (EditText) view.findViewById(R.id.calleDestino);
        // AllCaps keeps the street and intersection upper case, so the accent and special-name
        // checks in Aceptar, which compare upper-case strings, see upper-case text.
        acCalleDestino.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        acInterseccionDestino = (EditText) view.findViewById(R.id.interseccionDestino);
        acInterseccionDestino.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        acAlturaDestino = (EditText) view.findViewById(R.id.alturaDestino);
        ImageView verRecientes = (ImageView) view.findViewById(R.id.verRecientes);
        chkBis = (CheckBox) view.findViewById(R.id.chkBis);
        ImageView ubicacionMapa = (ImageView) view.findViewById(R.id.ubicacionMapa);
        ImageView puntosInteres = (ImageView) view.findViewById(R.id.puntosInteres);
        // The points-of-interest button is hidden; its listener below is still attached, but a
        // GONE view cannot receive taps.
        puntosInteres.setVisibility(View.GONE);

        try {
            // Audio-menu hand-off: the street and intersection come from Acc_Menu statics. Any
            // exception in this block is swallowed and the form opens as it stands.
            if (Acc_Menu.flagAudioComoLlego == true) {
                acCalleDestino.setText(Acc_Menu.calleDestino);
                acInterseccionDestino.setText(Acc_Menu.interseccionDestino);
                // A non-zero latitude marks a point-of-interest destination; the coordinate is
                // copied, used to start obtenerUbicacion, and then zeroed in Acc_Menu so a later
                // visit to this fragment does not reuse it.
                if (Acc_Menu.latitudPuntoInteres != 0) {
                    destinoPuntoInteres = Acc_Menu.destinoPuntoInteres.toUpperCase();
                    latitud = Acc_Menu.latitudPuntoInteres;
                    longitud = Acc_Menu.longitudPuntoInteres;
                    new obtenerUbicacion().execute();
                    Acc_Menu.latitudPuntoInteres = 0;
                    Acc_Menu.longitudPuntoInteres = 0;
                } else {
                    // Otherwise Aceptar is pressed automatically after 1.1 seconds, but only when
                    // the prefilled street is longer than 3 characters. The Handler is created on
                    // the calling thread, so the delayed click runs on that thread's looper.
                    final Handler h = new Handler();
                    final int delay = 1100; //milliseconds

                    h.postDelayed(new Runnable() {
                        public void run() {
                            if (acCalleDestino.getText().length() > 3) {
                                btnAceptar.performClick();
                            }
                        }
                    }, delay);
                }
            }
        } catch (Exception ex) {

        }

        puntosInteres.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Each tap reloads the places from the local database, clearing the previous list
                // first so that the positions in items match arrayPuntosInteres.
                db = new DataBase(getActivity().getApplicationContext());
                arrayPuntosInteres.clear();
                try {
                    JSONArray array = db.getPuntosInteres();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String lugar = object.getString("lugar");
                        arrayPuntosInteres.add(lugar);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The array size hint comes from arrayPuntosInteres, so toArray returns an array
                // sized exactly to the places.
                final CharSequence[] items = arrayPuntosInteres.toArray(new CharSequence[arrayPuntosInteres.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Seleccionar lugar");
                // The tapped position indexes arrayPuntosInteres, the same list the items array
                // was copied from.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String lugar = arrayPuntosInteres.get(item);
                        try {
                            // The coordinates for the chosen name come from the database; one
                            // obtenerUbicacion task is started for each returned row, each reading
                            // latitud and longitud as set just before it.
                            JSONArray array = db.getCoordenadasPuntosInteres(lugar);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                destinoPuntoInteres = object.getString("lugar");
                                latitud = object.getDouble("latitud");
                                longitud = object.getDouble("longitud");
                                new obtenerUbicacion().execute();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        ubicacionMapa.setOnClickListener(new View.OnClickListener()

                                         {
                                             public void onClick(View view) {

                                                 // A fragment left in R.id.txtPickerOutput is removed
                                                 // first; then the map picker is added over
                                                 // content_frame with tipo=destino and pushed on the
                                                 // back stack, so Back returns to this form.
                                                 if (getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null) {
                                                     FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                     transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                                                     transaction.commit();
                                                 }
                                                 FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                 ComoLlegoUbicacionMap FragOne = new ComoLlegoUbicacionMap();
                                                 transaction.add(R.id.content_frame, FragOne);
                                                 Bundle bundle = new Bundle();
                                                 bundle.putString("tipo", "destino");
                                                 FragOne.setArguments(bundle);
                                                 transaction.addToBackStack(null);
                                                 transaction.commit();
                                             }
                                         }
        );

        verRecientes.setOnClickListener(new View.OnClickListener()

                                        {
                                            public void onClick(View arg0) {

                                                try {
                                                    // Recent keys have the form '<millis>_<label>' and
                                                    // values 'street&height&intersection', as
                                                    // guardarRecientes writes them.
                                                    SharedPreferences recientes = getActivity().getSharedPreferences("Recientes", 0);
                                                    final Map<String, ?> c = recientes.getAll();
                                                    Set<String> keys = c.keySet();
                                                    String entriesReciente[] = new String[keys.size()];
                                                    String entryValues[] = new String[keys.size()];
                                                    String codigos[] = new String[keys.size()];
                                                    List<String> lista = new ArrayList<String>();
                                                    for (int i = 0; i < keys.size(); i++) {
                                                        lista.add(keys.toArray()[i].toString());
                                                    }
                                                    // Reverse string order puts larger timestamps first
                                                    // while the millisecond prefixes have the same
                                                    // length, so the newest search is listed on top. For
                                                    // example '9000_B' sorts before '1000_A'.
                                                    Collections.sort(lista, Collections.reverseOrder());
                                                    for (int i = 0; i < lista.size(); i++) {
                                                        // str[1] is the label between the first and the
                                                        // second underscore; codigos keeps the full key so a
                                                        // tap can look its value up in the map.
                                                        String str[] = lista.get(i).split("_");
                                                        codigos[i] = lista.get(i);
                                                        entriesReciente[i] = str[1];
                                                        entryValues[i] = str[1];
                                                    }

                                                    // An empty preferences file yields zero-length
                                                    // arrays, and a toast is shown instead of an empty
                                                    // dialog.
                                                    if (entryValues.length > 0) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                        builder.setTitle("Recientes");
                                                        final String[] finalKeys = codigos;
                                                        builder.setItems(entriesReciente, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int item) {

                                                                try {
                                                                    String key = finalKeys[item].toString();
                                                                    String valor = (String) c.get(key);
                                                                    // String.split drops trailing empty pieces, so the
                                                                    // part count shows which fields were filled:
                                                                    // 'CORDOBA&&SAN LUIS' gives 3 parts (street, empty
                                                                    // height, intersection) while 'CORDOBA&1200&' gives
                                                                    // 2 (street and height, intersection left empty).
                                                                    // Any other count leaves all three fields empty.
                                                                    String[] cant = valor.split("&");
                                                                    int tamaño = cant.length;
                                                                    String lugar;
                                                                    String altura;
                                                                    String interseccion;
                                                                    if (tamaño == 3) {
                                                                        lugar = cant[0].toString();
                                                                        altura = cant[1].toString();
                                                                        interseccion = cant[2].toString();
                                                                    } else {
                                                                        lugar = "";
                                                                        altura = "";
                                                                        interseccion = "";
                                                                    }
                                                                    if (cant.length == 2) {
                                                                        lugar = cant[0].toString();
                                                                        altura = cant[1].toString();
                                                                    }
                                                                    acCalleDestino.setText(lugar);
                                                                    acAlturaDestino.setText(altura);
                                                                    acInterseccionDestino.setText(interseccion);
                                                                    // Replaying goes through Aceptar, so a stored entry
                                                                    // is normalized, validated and searched exactly like
                                                                    // typed input.
                                                                    btnAceptar.performClick();
                                                                } catch (Exception ex) {

                                                                }
                                                            }
                                                        });
                                                        final AlertDialog ad = builder.create();
                                                        ad.setOnShowListener(new DialogInterface.OnShowListener() {
                                                            @Override
                                                            public void onShow(DialogInterface arg0) {


                                                                // Returning false leaves the long press unconsumed;
                                                                // recent entries have no delete action here, unlike
                                                                // favorites.
                                                                ad.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                                    @Override
                                                                    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                                                        return false;
                                                                    }
                                                                });

                                                            }
                                                        });
                                                        ad.show();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "No hay ninguna consulta reciente", Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception ex) {

                                                }


                                            }
                                        }
        );

        verFavoritos.setOnClickListener(new View.OnClickListener()

                                        {
                                            public void onClick(View arg0) {
                                                // Favorites are keyed by the user's label and hold
                                                // 'street-height-intersection' joined with '-', as
                                                // written by the favorites prompt in obtenerDestino.
                                                SharedPreferences recientes = getActivity().getSharedPreferences("FavComoLlego", 0);
                                                final Map<String, ?> c = recientes.getAll();
                                                Set<String> keys = c.keySet();
                                                final CharSequence entriesReciente[] = keys.toArray(new CharSequence[keys.size()]);
                                                CharSequence entryValues[] = new CharSequence[keys.size()];
                                                entryValues = keys.toArray(entryValues);
                                                if (entryValues.length > 0) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setTitle("Favoritos");
                                                    builder.setItems(entriesReciente, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int item) {

                                                            try {
                                                                String key = entriesReciente[item].toString();
                                                                String valor = (String) c.get(key);
                                                                // Same part-count rule as the recents list, with '-'
                                                                // as separator: 'CORDOBA-1200-' splits into 2 parts
                                                                // and fills street and height, 'CORDOBA--SAN LUIS'
                                                                // into 3 and fills street and intersection.
                                                                String[] cant = valor.split("-");
                                                                int tamaño = cant.length;
                                                                String lugar;
                                                                String altura;
                                                                String interseccion;
                                                                if (tamaño == 3) {
                                                                    lugar = cant[0].toString();
                                                                    altura = cant[1].toString();
                                                                    interseccion = cant[2].toString();
                                                                } else {
                                                                    lugar = "";
                                                                    altura = "";
                                                                    interseccion = "";
                                                                }
                                                                if (cant.length == 2) {
                                                                    lugar = cant[0].toString();
                                                                    altura = cant[1].toString();
                                                                }
                                                                acCalleDestino.setText(lugar);
                                                                acAlturaDestino.setText(altura);
                                                                acInterseccionDestino.setText(interseccion);
                                                                btnAceptar.performClick();
                                                            } catch (Exception ex) {

                                                            }
                                                        }
                                                    });
                                                    final AlertDialog ad = builder.create();
                                                    ad.setOnShowListener(new DialogInterface.OnShowListener() {
                                                        @Override
                                                        public void onShow(DialogInterface arg0) {
                                                            // A long press asks for confirmation, deletes that
                                                            // label from FavComoLlego and cancels the list,
                                                            // whose items still include the deleted label.
                                                            // Returning true consumes the press so no item click
                                                            // follows it.
                                                            ad.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                                                @Override
                                                                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

                                                                    final String keyBorrar = entriesReciente[position].toString();
                                                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                                    alert.setTitle("Confirmar");
                                                                    alert.setMessage("Está seguro que quiere borrar el registro?");
                                                                    alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            SharedPreferences preferences = getActivity().getSharedPreferences("FavComoLlego", 0);
                                                                            preferences.edit().remove(keyBorrar).commit();
                                                                            Toast.makeText(getActivity().getApplicationContext(), "Registro borrado", Toast.LENGTH_LONG).show();
                                                                            ad.cancel();
                                                                        }
                                                                    });
                                                                    alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                                    alert.create().show();
                                                                    return true;
                                                                }
                                                            });
                                                        }
                                                    });
                                                    ad.show();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "No hay ningún favorito guardado", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
        );

        btnAceptar.setOnClickListener(new View.OnClickListener()

                                      {
                                          @Override
                                          public void onClick(View arg0) {
                                              // Only upper-case accented vowels are mapped to
                                              // plain letters, matching the AllCaps street and
                                              // intersection fields.
                                              String calleControl = acCalleDestino.getText().toString().replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U");
                                              String interseccionControl = acInterseccionDestino.getText().toString().replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U");
                                              // Two names typed with a leading number are
                                              // rewritten in their spelled-out form before the
                                              // autocomplete request, e.g. '9 DE JULIO' becomes
                                              // 'NUEVE DE JULIO'. Only an exact whole-field match
                                              // is rewritten.
                                              if (calleControl.equals("3 DE FEBRERO")) {
                                                  calleControl = "TRES DE FEBRERO";
                                              }
                                              if (interseccionControl.equals("3 DE FEBRERO")) {
                                                  interseccionControl = "TRES DE FEBRERO";
                                              }
                                              if (calleControl.equals("9 DE JULIO")) {
                                                  calleControl = "NUEVE DE JULIO";
                                              }
                                              if (interseccionControl.equals("9 DE JULIO")) {
                                                  interseccionControl = "NUEVE DE JULIO";
                                              }
                                              // The normalized text is written back, so the URL
                                              // below, the length checks and any recent or
                                              // favorite saved later all use it.
                                              acCalleDestino.setText(calleControl);
                                              acInterseccionDestino.setText(interseccionControl);
                                              // Per-search state is reset so the attempt count,
                                              // letter, candidate lists, ranges and request values
                                              // of an earlier search cannot leak into this one.
                                              contIntentos = 0;
                                              letraDestino = "";
                                              arrayIDCalles.clear();
                                              arrayCalles.clear();
                                              arrayIDInterseccion.clear();
                                              arrayInterseccion.clear();
                                              // Only spaces are escaped; the rest of the street
                                              // text is appended to the query as it is.
                                              urlCalles = urlAutoComplete.concat(acCalleDestino.getText().toString().replace(" ", "%20"));
                                              reqCalle = "";
                                              reqIDCalle = "";
                                              reqAltura = "";
                                              reqIDInterseccion = "";
                                              reqInterseccion = "";
                                              arrayRangosAltura.clear();
                                              // Checks run in order and the first match wins.
                                              // Street 'SA' fails the first. 'CORDOBA' with no
                                              // intersection and no height fails the second.
                                              // 'CORDOBA' with height '1200' and intersection 'X'
                                              // passes the second, since a height is set, but
                                              // fails the third because both are filled. Only
                                              // input passing all three starts a search.
                                              if (acCalleDestino.getText().length() < 3) {
                                                  Dialog("¿Cómo llego?", "La calle ingresada es inválida");
                                              }
                                              else if (acInterseccionDestino.getText().length() < 3 && acAlturaDestino.getText().length() == 0) {
                                                  Dialog("¿Cómo llego?", "Ingrese altura o intersección válida");
                                              } else if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() != 0) {
                                                  Dialog("¿Cómo llego?", "Ingrese altura o intersección");
                                              } else if (acInterseccionDestino.getText().length() != 0) {
                                                  bitInterseccion = 1;
                                                  urlInterseccion = urlAutoComplete.concat(acInterseccionDestino.getText().toString().replace(" ", "%20"));
                                                  new obtenerCalles().execute();
                                              } else {
                                                  bitInterseccion = 0;
                                                  new obtenerCalles().execute();
                                              }
                                          }// Fin del onClick()
                                      }// Fin del OnClickListener
        );

        return view;
    }// Fin del onCreateView()

    /**
     * Builds the destination straight from latitud and longitud without asking the server, then
     * replaces this form with ComoLlegoLineas, keeping a progress dialog up while it works.
     */
    private class obtenerUbicacion extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cómo llego?");
            dialog.show();
        }

        protected String doInBackground(String... arg0) {

            errorConexion = 0;
            errorLocalizacion = 0;
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                if (errorLocalizacion == 0) {
                    // Point2D takes x then y, so the longitude goes first; the result is in the
                    // projection's planar units.
                    Point2D.Double src = new Point2D.Double(longitud, latitud);
                    Point2D.Double proj = projCoordenadas.transform(src, new Point2D.Double());
                    JSONObject objGeoJson = new JSONObject();
                    objGeoJson.put("type", "Point");
                    objGeoJson.put("coordinates", new JSONArray());
                    // The empty coordinates array is a placeholder: the single '[]' in the
                    // serialized object is replaced with the projected pair. For x = 100.5 and y =
                    // 200.25 the string becomes {"type":"Point","coordinates":[100.5,200.25]},
                    // with the key order up to JSONObject.
                    String geoJson = objGeoJson.toString().replace("[]", "[" + proj.x + "," + proj.y + "]");
                    coordenadasDestino = geoJson;
                    // Only geoJson and an empty divsAdmins carry data; every address field, in
                    // both modes, is written as JSON null because this destination is a bare
                    // point.
                    destinoObject = new JSONObject();
                    destinoObject.put("calle", JSONObject.NULL);
                    if (bitInterseccion == 0) {
                        destinoObject.put("altura", JSONObject.NULL);
                    } else {
                        destinoObject.put("altura", JSONObject.NULL);
                    }
                    destinoObject.put("bis", JSONObject.NULL);
                    destinoObject.put("letra", JSONObject.NULL);
                    if (bitInterseccion == 0) {
                        destinoObject.put("interseccion", JSONObject.NULL);
                    } else {
                        destinoObject.put("interseccion", JSONObject.NULL);
                    }
                    destinoObject.put("geoJson", geoJson);
                    destinoObject.put("divsAdmins", new JSONArray());
                    destinoObject.put("codigoCalle", JSONObject.NULL);
                    if (bitInterseccion == 0) {
                        destinoObject.put("codigoInterseccion", JSONObject.NULL);
                    } else {
                        destinoObject.put("codigoInterseccion", JSONObject.NULL);
                    }
                    // The origin is read from ComoLlegoOrigen as it stands now. If origenObject is
                    // null, JSONObject.put removes the key, leaving comoLlegoObject without an
                    // origen entry.
                    ComoLlegoDestino.comoLlegoObject = new JSONObject();
                    ComoLlegoDestino.comoLlegoObject.put("origen", ComoLlegoOrigen.origenObject);
                    ComoLlegoDestino.comoLlegoObject.put("destino", ComoLlegoDestino.destinoObject);
                }

            } catch (Exception ex) {
                errorConexion = 1;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed first, then getActivity() is checked: it is null when the
            // fragment was detached while the task ran, and nothing after this may run then.
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            if (errorConexion == 0 && errorLocalizacion == 0) {
                // replace takes this form out of content_frame, and the back stack entry restores
                // it on Back. The destination label is the point-of-interest name rather than an
                // address.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ComoLlegoLineas FragOne = new ComoLlegoLineas();
                transaction.replace(R.id.content_frame, FragOne);
                Bundle bundle = new Bundle();
                bundle.putString("origen", ComoLlegoOrigen.origen);
                bundle.putString("destino", destinoPuntoInteres);
                FragOne.setArguments(bundle);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the chosen street and height or intersection to urlDestino, turns the reply into
     * destinoObject and comoLlegoObject, and in onPostExecute either moves on to ComoLlegoLineas,
     * asks for height ranges or shows an error.
     */
    private class obtenerDestino extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cómo llego?");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected String doInBackground(String... arg0) {
            // Counted before anything can fail, so every run, even one that never reaches the
            // server, uses up one of the three attempts obtenerRangosAltura allows.
            contIntentos++;
            List<NameValuePair> nameValuePairs;
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                // Both variants send the same fields and _bis=on; a checked bis box adds bis=true.
                // letra carries letraDestino, which is empty until a lettered range was found.
                if (chkBis.isChecked() == false) {
                    nameValuePairs = new ArrayList<NameValuePair>(8);
                    nameValuePairs.add(new BasicNameValuePair("nombreCalle", reqCalle));
                    nameValuePairs.add(new BasicNameValuePair("altDesde", ""));
                    nameValuePairs.add(new BasicNameValuePair("altHasta", ""));
                    nameValuePairs.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
                    nameValuePairs.add(new BasicNameValuePair("codigoInterseccion", reqIDInterseccion));
                    nameValuePairs.add(new BasicNameValuePair("altura", reqAltura));
                    nameValuePairs.add(new BasicNameValuePair("_bis", "on"));
                    if (letraDestino == "") {
                        nameValuePairs.add(new BasicNameValuePair("letra", ""));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("letra", letraDestino));
                    }
                    nameValuePairs.add(new BasicNameValuePair("nombreInterseccion", reqInterseccion));
                } else {
                    nameValuePairs = new ArrayList<NameValuePair>(9);
                    nameValuePairs.add(new BasicNameValuePair("nombreCalle", reqCalle));
                    nameValuePairs.add(new BasicNameValuePair("altDesde", ""));
                    nameValuePairs.add(new BasicNameValuePair("altHasta", ""));
                    nameValuePairs.add(new BasicNameValuePair("codigoCalle", reqIDCalle));
                    nameValuePairs.add(new BasicNameValuePair("codigoInterseccion", reqIDInterseccion));
                    nameValuePairs.add(new BasicNameValuePair("altura", reqAltura));
                    nameValuePairs.add(new BasicNameValuePair("bis", "true"));
                    nameValuePairs.add(new BasicNameValuePair("_bis", "on"));
                    if (letraDestino == "") {
                        nameValuePairs.add(new BasicNameValuePair("letra", ""));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("letra", letraDestino));
                    }
                    nameValuePairs.add(new BasicNameValuePair("nombreInterseccion", reqInterseccion));
                }

                BasicHttpParams httpParameters = new BasicHttpParams();
                // Both connect and read timeouts are 8 seconds. On an IOException jsonDestino
                // is set to null.
                int timeoutConnection = 8000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 8000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(urlDestino);

                // The body is form-encoded as UTF-8 so accented names and Ñ are sent intact, and
                // the header declares the same charset.
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                // The whole reply is kept in jsonDestino; onPostExecute parses it again to test
                // nombreCalle.
                jsonDestino = EntityUtils.toString(response.getEntity());
                try {
                    // org.json's getString returns the text 'null' for a JSON null, so a null
                    // nombreCalle does not throw here. A missing key or a non-numeric codigoCalle
                    // throws, and the catch below leaves both static objects null.
                    JSONObject jObject = new JSONObject(jsonDestino);
                    String nombreCalle = jObject.getString("nombreCalle");
                    String nombreInterseccion = jObject.getString("nombreInterseccion");
                    String altura = jObject.getString("altura");
                    String geoJson = jObject.getString("geoJson");
                    coordenadasDestino = geoJson;
                    int codigoCalle = jObject.getInt("codigoCalle");
                    int codigoInterseccion = 0;
                    // codigoInterseccion is read only in intersection mode; in height mode it
                    // stays 0 and is written as JSON null below.
                    if (bitInterseccion == 1) {
                        codigoInterseccion = jObject.getInt("codigoInterseccion");
                    }
                    JSONArray divsAdmins = jObject.getJSONArray("divsAdmins");
                    destinoObject = new JSONObject();
                    destinoObject.put("calle", nombreCalle);
                    if (bitInterseccion == 0) {
                        destinoObject.put("altura", altura);
                    } else {
                        destinoObject.put("altura", JSONObject.NULL);
                    }
                    // bis mirrors the checkbox, and letra is stored as an empty string.
                    if (chkBis.isChecked() == true) {
                        destinoObject.put("bis", new Boolean(true));
                    } else {
                        destinoObject.put("bis", new Boolean(false));
                    }
                    destinoObject.put("letra", "");
                    if (bitInterseccion == 0) {
                        destinoObject.put("interseccion", JSONObject.NULL);
                    } else {
                        destinoObject.put("interseccion", nombreInterseccion);
                    }
                    destinoObject.put("geoJson", geoJson);
                    destinoObject.put("divsAdmins", divsAdmins);
                    destinoObject.put("codigoCalle", codigoCalle);
                    if (bitInterseccion == 0) {
                        destinoObject.put("codigoInterseccion", JSONObject.NULL);
                    } else {
                        destinoObject.put("codigoInterseccion", codigoInterseccion);
                    }
                    ComoLlegoDestino.comoLlegoObject = new JSONObject();
                    ComoLlegoDestino.comoLlegoObject.put("origen", ComoLlegoOrigen.origenObject);
                    ComoLlegoDestino.comoLlegoObject.put("destino", destinoObject);
                } catch (Exception e) {
                    // When the reply is a JSON object whose nombreCalle is not 'null',
                    // onPostExecute reports these null objects as the location error.
                    destinoObject = null;
                    ComoLlegoDestino.comoLlegoObject = null;
                }

            } catch (IOException e) {
                // Only an IOException clears jsonDestino; onPostExecute treats null or empty as a
                // failed lookup.
                jsonDestino = null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // Outcomes in order: no reply gives the location error; nombreCalle 'null' with a
            // positive street id starts obtenerRangosAltura; nombreCalle 'null' with any other id,
            // or a null comoLlegoObject, gives the location error; anything else navigates to
            // ComoLlegoLineas.
            if (jsonDestino == null || jsonDestino.length() == 0) {
                Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
            } else {
                try {
                    JSONObject jObject = new JSONObject(jsonDestino);
                    if (jObject.getString("nombreCalle").equals("null")) {
                        if (Integer.parseInt(reqIDCalle) > 0) {
                            //ObtenerAltura
                            new obtenerRangosAltura().execute("");
                        } else {
                            Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
                        }
                    } else if (ComoLlegoDestino.comoLlegoObject == null) {
                        Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
                    } else {
                        // Every branch takes ComoLlegoOrigen.origen as the origin label.
                        if (ComoLlegoOrigen.reqAltura != null) {
                            if (ComoLlegoOrigen.reqAltura.equals("")) {
                                origen = ComoLlegoOrigen.origen;
                            } else {
                                origen = ComoLlegoOrigen.origen;
                            }
                        } else {
                            origen = ComoLlegoOrigen.origen;
                        }

                        String destino;
                        // The destination label is built from the resolved request values:
                        // 'CORDOBA Y SAN LUIS' in intersection mode, 'CORDOBA 1200' in height
                        // mode.
                        if (acInterseccionDestino.getText().length() != 0) {
                            destino = reqCalle + " Y " + reqInterseccion;
                        } else {
                            destino = reqCalle + " " + reqAltura;
                        }

                        // With Favoritos checked, navigation waits for a label: an empty label
                        // shows a message and stays here, Cancelar does nothing, and Aceptar saves
                        // the recent entry and the favorite before moving on.
                        if (chkFavoritos.isChecked()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            final View editTextView = getActivity()
                                    .getLayoutInflater().inflate(R.layout.comollego_dialog, null);
                            alert.setView(editTextView);
                            final EditText edt = (EditText) editTextView
                                    .findViewById(R.id.edit1);
                            alert.setTitle("Favoritos");
                            alert.setMessage("Ingrese una referencia a la dirección a guardar en favoritos (Ej: Casa, Trabajo)");
                            final String finalDestino = destino;
                            alert.setPositiveButton("Aceptar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            if (edt.length() > 0) {
                                                guardarRecientes();
                                                SharedPreferences recientes = getActivity().getSharedPreferences("FavComoLlego", 0);
                                                // The favorite value joins the three fields with
                                                // '-', the format the favorites list splits. The
                                                // label is trimmed, and an existing favorite with
                                                // the same label is overwritten.
                                                recientes.edit().putString(edt.getText().toString().trim(), acCalleDestino.getText().toString() + "-" + acAlturaDestino.getText().toString() + "-" + acInterseccionDestino.getText().toString()).commit();
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                ComoLlegoLineas FragOne = new ComoLlegoLineas();
                                                // add plus hide keeps this form alive under
                                                // ComoLlegoLineas, so popping the back stack shows
                                                // it again with its fields as they were.
                                                transaction.add(R.id.content_frame, FragOne);
                                                transaction.hide(ComoLlegoDestino.this);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("origen", origen);
                                                bundle.putString("destino", finalDestino);
                                                FragOne.setArguments(bundle);
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            } else {
                                                Dialog("Favoritos", "Ingrese una referencia o texto que desee para recordar la dirección");
                                            }
                                        }
                                    });
                            alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            });
                            alert.create().show();
                        } else {
                            // Without a favorite, the search is stored as recent and navigation
                            // happens at once.
                            guardarRecientes();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            ComoLlegoLineas FragOne = new ComoLlegoLineas();
                            transaction.add(R.id.content_frame, FragOne);
                            transaction.hide(ComoLlegoDestino.this);
                            Bundle bundle = new Bundle();
                            bundle.putString("origen", origen);
                            bundle.putString("destino", destino);
                            FragOne.setArguments(bundle);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }

                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Fetches the valid height ranges of reqIDCalle after the server could not place the address.
     * It may pick a letter and rerun obtenerDestino, or list the ranges in a dialog.
     */
    private class obtenerRangosAltura extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... arg0) {
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                // GET with the street id appended; 8 seconds to connect and 6 seconds per read. On
                // an IOException the builder keeps whatever had arrived, so the result may be
                // empty or partial.
                URL url = new URL(urlRangosAltura + reqIDCalle);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(6000);
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    stringBuilder.append(buff, 0, read);
                }
            } catch (IOException ex) {

            } finally {

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // This task opens no progress dialog of its own; it dismisses the shared one, which
            // obtenerDestino opened and already closed.
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // '[]' means the street has no ranges and gives the location error. A body that is not
            // a JSON array fails in the parse below and is only logged.
            if (!result.equals("[]")) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        int alturaDesde = jObject.getInt("alturaDesde");
                        int alturaHasta = jObject.getInt("alturaHasta");
                        boolean bis = jObject.getBoolean("bis");
                        String letra = jObject.getString("letra");
                        String strDesde = String.valueOf(alturaDesde);
                        String strHasta = String.valueOf(alturaHasta);
                        // bis ranges get a '(bis)' suffix, so a bis range and a plain range with
                        // equal bounds stay separate entries.
                        if (bis) {
                            arrayRangosAltura.add("Desde: " + strDesde + " - Hasta: " + strHasta + " (bis)");
                        } else {
                            arrayRangosAltura.add("Desde: " + strDesde + " - Hasta: " + strHasta);
                        }


                        if (!letra.equals("") && reqAltura.length() > 0) {
                            // Lettered ranges are matched only when a height was typed. In
                            // intersection mode reqAltura is empty and no letter is taken.
                            if (Integer.parseInt(reqAltura) >= alturaDesde && Integer.parseInt(reqAltura) <= alturaHasta) {
                                // Bounds are inclusive: reqAltura 1250 with a range 1200–1299
                                // lettered A sets letraDestino to A. If several lettered ranges
                                // contain the height, the last one in the reply wins.
                                letraDestino = letra;
                            }
                        }

                    }

                    // A letter found means the POST is repeated with it. Since contIntentos counts
                    // every obtenerDestino run, a third run that still fails ends here with the
                    // location error.
                    if (!letraDestino.equals("")) {
                        if (contIntentos < 3) {
                            new obtenerDestino().execute();
                        } else {
                            Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
                        }
                    }

                    // The ranges are listed only when no letter was chosen, so a retry and a range
                    // dialog never both start.
                    if (jsonArray.length() > 0 && letraDestino.equals("")) {
                        // Duplicates are pruned by walking a snapshot and deleting the last copy
                        // of any repeated label. With three equal entries the first pass removes
                        // index 2, the second removes index 1, and the third finds a single copy,
                        // leaving one.
                        for (Object o : arrayRangosAltura.toArray()) {
                            if (arrayRangosAltura.indexOf(o) != arrayRangosAltura.lastIndexOf(o)) {
                                arrayRangosAltura.remove(arrayRangosAltura.lastIndexOf(o));
                            }
                        }
                        CharSequence rangosAltura[] = new CharSequence[arrayRangosAltura.size()];
                        rangosAltura = arrayRangosAltura.toArray(rangosAltura);
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Rangos de altura válidos (" + reqCalle + ")");
                        // Both the button and the items have empty handlers, so the dialog only
                        // displays the ranges and closes when dismissed.
                        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.setItems(rangosAltura, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
            }
        }
    }

    /**
     * Settles the crossing street from jsonInterseccion, which obtenerCalles already fetched, and
     * starts obtenerDestino with it. It runs on the UI thread after reqCalle and reqIDCalle are
     * set, and does nothing in height mode.
     */
    public void obtenerInterseccion() {
        callesConocidas = false;
        if (bitInterseccion == 1) {
            // An empty match list gives the location error. After a failed fetch the body is an
            // empty string, which fails to parse and is only logged.
            if (!jsonInterseccion.equals("[]")) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonInterseccion);
                    String descAbrev = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        String id = jObject.getString(TAG_ID);
                        String name = jObject.getString(TAG_NAME).trim();
                        String exCalle = jObject.getString(TAG_EXCALLE).trim();
                        // The local abbreviation table is queried with the typed intersection on
                        // every pass. When its first row's desc equals a candidate's name exactly,
                        // that candidate is taken without a chooser and the loop stops.
                        db = new DataBase(getActivity().getApplicationContext());
                        JSONArray array = db.getCallesAbrev(acInterseccionDestino.getText().toString());
                        if (array.length() > 0) {
                            JSONObject object = array.getJSONObject(0);
                            descAbrev = object.getString("desc");
                        }
                        if (array.length() > 0 && (descAbrev.equals(name))) {
                            callesConocidas = true;
                            reqIDInterseccion = id;
                            reqInterseccion = name;
                            new obtenerDestino().execute("");
                            break;
                        } else {
                            // Other candidates are collected in step with their ids; a former name
                            // adds ' (ex …)' to the label, and that full label is what gets sent
                            // as nombreInterseccion when it is chosen.
                            arrayIDInterseccion.add(id);
                            if (exCalle.equals("")) {
                                arrayInterseccion.add(name);
                            } else {
                                arrayInterseccion.add(name + " (ex " + exCalle + ")");
                            }
                        }
                    }
                    if (callesConocidas == false) {
                        // Several candidates open a chooser; a single one is taken directly.
                        if (jsonArray.length() > 1) {
                            final CharSequence items[] = arrayInterseccion.toArray(new CharSequence[arrayInterseccion.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Seleccionar interseccion");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    reqInterseccion = arrayInterseccion.get(item);
                                    reqIDInterseccion = arrayIDInterseccion.get(item);
                                    new obtenerDestino().execute("");
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            reqInterseccion = arrayInterseccion.get(0);
                            reqIDInterseccion = arrayIDInterseccion.get(0);
                            new obtenerDestino().execute("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
            }
        }
    }

    /**
     * Fetches the street autocomplete list and, in intersection mode, the intersection list in one
     * background run, then picks the street in onPostExecute.
     */
    private class obtenerCalles extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cómo llego?");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            // Each run starts with no error recorded.
            errorConexion = 0;
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlCalles);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(6000);
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    stringBuilder.append(buff, 0, read);

                }

            } catch (IOException ex) {
                errorConexion = 1;
            } finally {

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // The intersection request runs after the street request, with shorter timeouts (6
            // seconds to connect, 4 per read). errorConexion is reset first, so in this mode only
            // the intersection request decides whether the connection toast is shown.
            if (bitInterseccion == 1) {
                errorConexion = 0;
                jsonInterseccion = "";
                StringBuilder stringBuilderInterseccion = new StringBuilder();
                HttpURLConnection urlConnectionInterseccion = null;
                try {
                    URL url = new URL(urlInterseccion);
                    urlConnectionInterseccion = (HttpURLConnection) url.openConnection();

                    urlConnectionInterseccion.setConnectTimeout(6000);
                    urlConnectionInterseccion.setReadTimeout(4000);
                    InputStreamReader inInterseccion = new InputStreamReader(urlConnectionInterseccion.getInputStream());
                    int readInterseccion;
                    char[] buffInterseccion = new char[1024];
                    while ((readInterseccion = inInterseccion.read(buffInterseccion)) != -1) {
                        stringBuilderInterseccion.append(buffInterseccion, 0, readInterseccion);
                    }
                    // jsonInterseccion is assigned only after a full read; on failure it stays an
                    // empty string.
                    jsonInterseccion = stringBuilderInterseccion.toString();
                } catch (IOException ex) {
                    errorConexion = 1;
                } finally {
                    if (urlConnectionInterseccion != null) {
                        urlConnectionInterseccion.disconnect();
                    }
                }
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                dialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // The street match works like obtenerInterseccion: a candidate whose name equals
                // the first abbreviation description for the typed street is taken at once, and
                // the others are collected for the chooser.
                callesConocidas = false;
                if (errorConexion == 0) {
                    if (!result.equals("[]")) {
                        try {
                            arrayCalles.clear();
                            JSONArray jsonArray = new JSONArray(result);
                            String descAbrev = null;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                String id = jObject.getString(TAG_ID);
                                String name = jObject.getString(TAG_NAME).trim();
                                String exCalle = jObject.getString(TAG_EXCALLE).trim();
                                db = new DataBase(getActivity().getApplicationContext());
                                JSONArray array = db.getCallesAbrev(acCalleDestino.getText().toString());
                                if (array.length() > 0) {
                                    JSONObject object = array.getJSONObject(0);
                                    descAbrev = object.getString("desc");
                                }
                                if (array.length() > 0 && (descAbrev.equals(name))) {
                                    callesConocidas = true;
                                    reqIDCalle = id;
                                    reqCalle = name;
                                    // reqAltura takes the height field as typed; it is empty in
                                    // intersection mode.
                                    reqAltura = acAlturaDestino.getText().toString();
                                    // Intersection mode calls obtenerInterseccion directly, since
                                    // its list is already in jsonInterseccion; height mode posts
                                    // right away.
                                    if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {
                                        obtenerInterseccion();
                                        callesConocidas = true;
                                    } else {
                                        new obtenerDestino().execute("");
                                    }
                                    break;
                                } else {
                                    arrayIDCalles.add(id);
                                    if (exCalle.equals("")) {
                                        arrayCalles.add(name);
                                    } else {
                                        arrayCalles.add(name + " (ex " + exCalle + ")");
                                    }
                                }
                            }
                            if (callesConocidas == false) {
                                // A chooser needs both more than one reply entry and more than one
                                // collected label; otherwise the first collected street is used.
                                if (jsonArray.length() > 1 && arrayCalles.size() > 1) {
                                    final CharSequence items[] = arrayCalles.toArray(new CharSequence[arrayCalles.size()]);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Seleccionar calle");
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            reqCalle = arrayCalles.get(item);
                                            reqIDCalle = arrayIDCalles.get(item);
                                            reqAltura = acAlturaDestino.getText().toString();
                                            if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {
                                                obtenerInterseccion();
                                            } else {
                                                new obtenerDestino().execute("");
                                            }
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // Single candidate: the same two paths as after a chooser tap,
                                    // using index 0.
                                    if (acInterseccionDestino.getText().length() != 0 && acAlturaDestino.getText().length() == 0) {
                                        reqCalle = arrayCalles.get(0);
                                        reqIDCalle = arrayIDCalles.get(0);
                                        reqAltura = acAlturaDestino.getText().toString();
                                        obtenerInterseccion();
                                    } else {
                                        reqCalle = arrayCalles.get(0);
                                        reqIDCalle = arrayIDCalles.get(0);
                                        reqAltura = acAlturaDestino.getText().toString();
                                        new obtenerDestino().execute("");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Dialog("¿Cómo llego?", "No se pudo obtener la ubicacion, verifique los datos ingresados");
                    }
                } else {
                    // errorConexion set means an autocomplete list could not be fetched, which is
                    // reported with a toast rather than a dialog.
                    Toast.makeText(getActivity().getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

                // Any failure here ends with a generic retry message.
                Toast.makeText(getActivity().getApplicationContext(), "Se produjo un error , intente nuevamente", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Shows a DialogMessage with the title and message passed as the arguments titulo and mensaje,
     * through the activity's support fragment manager under the tag TAG.
     */
    private void Dialog(String t, String m) {
        Bundle args = new Bundle();
        args.putString("titulo", t);
        args.putString("mensaje", m);
        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    /**
     * Stores the current form as a recent search under '<millis>_<label>' after pruning the list,
     * unless a stored key already contains the label. The value joins street, height and
     * intersection with '&', the format the recents list splits.
     */
    public void guardarRecientes() {
        String key = "";
        int existe = 0;
        CharSequence entriesReciente[] = new CharSequence[0];
        try {
            SharedPreferences recientes = getActivity().getSharedPreferences("Recientes", 0);
            Map<String, ?> c = recientes.getAll();
            Set<String> keys = c.keySet();
            CharSequence entryValues[] = new CharSequence[keys.size()];
            entriesReciente = new CharSequence[keys.size()];
            entryValues = keys.toArray(entryValues);
            entriesReciente = keys.toArray(entriesReciente);
            List<String> lista = new ArrayList<String>();
            for (int i = 0; i < entryValues.length; i++) {
                lista.add(entryValues[i].toString());
            }
            // Newest first, the same order the recents list shows.
            Collections.sort(lista, Collections.reverseOrder());
            for (int i = 0; i < lista.size(); i++) {
                entriesReciente[i] = lista.get(i);
            }
            // With seven or more entries, the one at index 6 in newest-first order is removed, one
            // removal per call. Starting from seven, this leaves six and the new search brings the
            // count back to seven; a duplicate search leaves six.
            if (entriesReciente.length > 6) {
                String keyControl = entriesReciente[6].toString();
                SharedPreferences preferences = getActivity().getSharedPreferences("Recientes", 0);
                preferences.edit().remove(keyControl).commit();
            }
        } catch (Exception ex) {

        }
        try {
            // The current time in milliseconds prefixes the key, giving each entry its own key and
            // the newest-first sort order.
            long timeInMillis = System.currentTimeMillis();
            SharedPreferences recientes = getActivity().getSharedPreferences("Recientes", 0);
            // Label: 'STREET Y INTERSECTION' when no height was typed, 'STREET HEIGHT' when a
            // height was typed and no intersection.
            if (acAlturaDestino.getText().toString().equals("")) {
                key = acCalleDestino.getText().toString() + " Y " + acInterseccionDestino.getText().toString();
            } else {
                if (acInterseccionDestino.getText().toString().equals("")) {
                    key = acCalleDestino.getText().toString() + " " + acAlturaDestino.getText().toString();
                }
            }
            // The check runs over the keys read before pruning, including one just removed; a
            // label found anywhere in a full key counts as already stored. For example 'CORDOBA
            // 1200' matches '9000_CORDOBA 1200'.
            for (int i = 0; i < entriesReciente.length; i++) {
                if (entriesReciente[i].toString().contains(key)) {
                    existe = 1;
                    break;
                }
            }
            if (existe == 0) {
                recientes.edit().putString(String.valueOf(timeInMillis) + "_" + key, acCalleDestino.getText().toString() + "&" + acAlturaDestino.getText().toString() + "&" + acInterseccionDestino.getText().toString()).commit();
            }

        } catch (Exception ex) {

        }
    }
}
