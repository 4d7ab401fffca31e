/*
 * Resolves the trip origin for the accessible route planner into a JSON object shaped like the
 * city address service's answer. The origin comes either from the device location or from a typed
 * street with a number or an intersection. Both buttons and the voice-menu path run obtenerOrigen,
 * whose doInBackground picks porUbicacion when given no arguments and porCalle otherwise. porCalle
 * first turns each free-text street into a service entry through buscarCalle. On success the
 * object goes into the static origenObject and the destination screen opens; an exception or a
 * null result ends in a toast instead.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.MyLocationListener;
import com.jalvitro.movirosario.utils.Utils;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "¿Cómo llego?" in accessible mode, origin step: a street with its number or its intersection, or
 * the current location. The resolved origin is kept in the statics that Acc_ComoLlegoDestino reads,
 * then the destination screen opens. From the voice menu the fields come filled (or the origin is
 * the GPS fix) and the step runs by itself.
 */
public class Acc_ComoLlegoOrigen extends Activity {

    /**
     * Holds the last successful result; a failed lookup returns before assigning it, so the
     * previous one stays in place.
     */
    public static JSONObject origenObject;
    /**
     * Name of the origin: the first part of the geocoded address or SU UBICACIÓN for a location
     * fix, otherwise the street with its number or the two streets joined by Y.
     */
    public static String origen;
    /**
     * The typed number, or empty for an intersection or a location fix.
     */
    public static String reqAltura;

    private EditText calleOrigen, alturaOrigen, interseccionOrigen;
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean useThemeLight = pref.getBoolean("useThemeLight", false);

        if (useThemeLight){
            setTheme(android.R.style.Theme_Holo_Light);
        }else{
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_comollego_origen);

        calleOrigen = (EditText) findViewById(R.id.calleOrigen);
        alturaOrigen = (EditText) findViewById(R.id.alturaOrigen);
        interseccionOrigen = (EditText) findViewById(R.id.interseccionOrigen);

        findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The three texts are trimmed; an empty number makes porCalle treat the origin as
                // an intersection.
                new obtenerOrigen().execute(calleOrigen.getText().toString().trim(),
                        alturaOrigen.getText().toString().trim(), interseccionOrigen.getText().toString().trim());
            }
        });
        findViewById(R.id.btnUbicacion).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Running with no arguments selects the location path in doInBackground.
                new obtenerOrigen().execute();
            }
        });

        // Set by the voice menu; the lookup then runs without waiting for a button press.
        if (Acc_Menu.flagAudioComoLlego) {
            if (Acc_Menu.flagOrigenPorGPS) {
                // Cleared before the lookup so a later opening of this screen does not repeat the
                // location path.
                Acc_Menu.flagOrigenPorGPS = false;
                new obtenerOrigen().execute();
            } else {
                // The number field is not filled, so the click sends an empty number and porCalle
                // resolves an intersection.
                calleOrigen.setText(Acc_Menu.calleOrigen);
                interseccionOrigen.setText(Acc_Menu.interseccionOrigen);
                findViewById(R.id.btnAceptar).performClick();
            }
        }
    }

    /** No arguments: the GPS fix; else street, number and intersection as typed. */
    private class obtenerOrigen extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Acc_ComoLlegoOrigen.this);
            dialog.setMessage("Espere por favor...");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... datos) {
            try {
                // The argument count selects the path, and any exception from either path
                // (network, parsing, projection) becomes a null result.
                return datos.length == 0 ? porUbicacion() : porCalle(datos[0], datos[1], datos[2]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject resultado) {
            dialog.dismiss();
            if (resultado == null) {
                Toast.makeText(Acc_ComoLlegoOrigen.this, "No se pudo obtener el origen, verifique los datos ingresados", Toast.LENGTH_LONG).show();
                return;
            }
            // Stored before starting the next activity so that screen can read it when created.
            origenObject = resultado;
            Intent intent = new Intent(Acc_ComoLlegoOrigen.this, Acc_ComoLlegoDestino.class);
            startActivity(intent);
        }
    }

    /** The current location, as a point in the map's projection (EPSG:22185). */
    private JSONObject porUbicacion() throws Exception {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        MyLocationListener listener = new MyLocationListener();
        // GPS and network providers report to the same listener, with updates delivered on the
        // main looper while this method polls from the worker thread.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        long inicio = System.currentTimeMillis();
        // Polls the static MyLocationListener.latitude until it is nonzero or 20000 ms have
        // passed; a latitude of exactly 0 counts as no fix.
        while (MyLocationListener.latitude == 0 && System.currentTimeMillis() - inicio <= 20000) {
        }
        // Updates are removed before reading, and the statics are zeroed afterwards so a later
        // call waits for a fresh fix instead of reusing this one.
        lm.removeUpdates(listener);
        double latitud = MyLocationListener.latitude, longitud = MyLocationListener.longitude;
        MyLocationListener.latitude = 0;
        MyLocationListener.longitude = 0;
        // Still 0 after the wait means no fix, and null makes onPostExecute show the error toast.
        if (latitud == 0) {
            return null;
        }

        origen = "SU UBICACIÓN";
        // Only the part before the first comma of the best match's first address line is kept,
        // upper-cased. With no match the default name stays. An IOException from getFromLocation
        // becomes the error toast through doInBackground.
        List<Address> direcciones = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(latitud, longitud, 1);
        if (direcciones != null && direcciones.size() > 0) {
            origen = direcciones.get(0).getAddressLine(0).split(",")[0].toUpperCase();
        }
        reqAltura = "";

        Projection proj = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
        // transform takes (longitude, latitude) as x, y and returns projected coordinates, the
        // reverse of what Acc_ComoLlegoLineas.punto does when it reads them back.
        Point2D.Double punto = proj.transform(new Point2D.Double(longitud, latitud), new Point2D.Double());
        // Has the same keys porCalle fills, with the address fields null and divsAdmins empty, so
        // later screens can read either kind of origin the same way.
        JSONObject objeto = new JSONObject();
        objeto.put("calle", JSONObject.NULL);
        objeto.put("altura", JSONObject.NULL);
        objeto.put("bis", JSONObject.NULL);
        objeto.put("letra", JSONObject.NULL);
        objeto.put("interseccion", JSONObject.NULL);
        // geoJson is stored as a string holding a GeoJSON Point, not as a nested object.
        objeto.put("geoJson", "{\"type\":\"Point\",\"coordinates\":[" + punto.x + "," + punto.y + "]}");
        objeto.put("divsAdmins", new JSONArray());
        objeto.put("codigoCalle", JSONObject.NULL);
        objeto.put("codigoInterseccion", JSONObject.NULL);
        return objeto;
    }

    /** A street with its number or its intersection, resolved by the city's address service. */
    private JSONObject porCalle(String calle, String altura, String interseccion) throws Exception {
        // An empty number selects intersection mode; when a number is given, the intersection text
        // is ignored.
        boolean esInterseccion = altura.equals("");
        JSONObject jCalle = buscarCalle(calle);
        JSONObject jInterseccion = esInterseccion ? buscarCalle(interseccion) : null;
        // If either street gets no suggestion, the lookup ends with null.
        if (jCalle == null || (esInterseccion && jInterseccion == null)) {
            return null;
        }

        // Form fields of the origin endpoint: altDesde, altHasta and letra are sent empty and _bis
        // as on. The intersection fields are filled only in intersection mode.
        List<NameValuePair> params = new ArrayList<NameValuePair>(9);
        params.add(new BasicNameValuePair("nombreCalle", jCalle.getString("nombre")));
        params.add(new BasicNameValuePair("altDesde", ""));
        params.add(new BasicNameValuePair("altHasta", ""));
        params.add(new BasicNameValuePair("codigoCalle", jCalle.getString("id")));
        params.add(new BasicNameValuePair("codigoInterseccion", esInterseccion ? jInterseccion.getString("id") : ""));
        params.add(new BasicNameValuePair("altura", altura));
        params.add(new BasicNameValuePair("_bis", "on"));
        params.add(new BasicNameValuePair("letra", ""));
        params.add(new BasicNameValuePair("nombreInterseccion", esInterseccion ? jInterseccion.getString("nombre") : ""));

        HttpPost httpPost = new HttpPost("http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/origen.htm");
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        // The body is parsed as a JSON object; a body that is not JSON throws and becomes the
        // error toast.
        JSONObject respuesta = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity()));
        // getString returns the text null for a JSON null, so both forms mean the address was not
        // found.
        if (respuesta.getString("nombreCalle").equals("null")) {
            return null;
        }

        // For example, street CALLE A with number 1234 gives CALLE A 1234, and streets CALLE A and
        // CALLE B give CALLE A Y CALLE B.
        origen = esInterseccion ? respuesta.getString("nombreCalle") + " Y " + respuesta.getString("nombreInterseccion")
                : respuesta.getString("nombreCalle") + " " + altura;
        reqAltura = altura;

        JSONObject objeto = new JSONObject();
        objeto.put("calle", respuesta.getString("nombreCalle"));
        // Integer.valueOf throws on a number that is not numeric, which turns the whole lookup
        // into the error toast.
        objeto.put("altura", esInterseccion ? JSONObject.NULL : Integer.valueOf(altura));
        objeto.put("bis", false);
        objeto.put("letra", "");
        objeto.put("interseccion", esInterseccion ? respuesta.getString("nombreInterseccion") : JSONObject.NULL);
        objeto.put("geoJson", respuesta.getString("geoJson"));
        // Falls back to an empty array when divsAdmins is absent or is not an array.
        objeto.put("divsAdmins", respuesta.optJSONArray("divsAdmins") != null ? respuesta.getJSONArray("divsAdmins") : new JSONArray());
        objeto.put("codigoCalle", respuesta.getInt("codigoCalle"));
        // get copies codigoInterseccion with whatever JSON type the service returned.
        objeto.put("codigoInterseccion", esInterseccion ? respuesta.get("codigoInterseccion") : JSONObject.NULL);
        return objeto;
    }

    /** The first street the address service suggests for the text, or null. */
    private JSONObject buscarCalle(String texto) throws Exception {
        // Spaces are sent as %20 instead of the + that URLEncoder produces, and the answer is
        // parsed as a JSON array of suggestions.
        JSONArray calles = new JSONArray(Utils.leer("http://infomapa.rosario.gov.ar/emapa/direccion/autocomplete.htm?term="
                + URLEncoder.encode(texto, "UTF-8").replace("+", "%20"), 8000, 5000));
        return calles.length() > 0 ? calles.getJSONObject(0) : null;
    }
}
