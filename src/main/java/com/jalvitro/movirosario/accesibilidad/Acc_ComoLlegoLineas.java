/*
 * Lists and reads aloud the trip options between the origin and destination held in
 * Acc_ComoLlegoDestino.comoLlegoObject. onCreate converts both stored points from EPSG:22185 back
 * to latitude and longitude, fills them into the results URL template and starts
 * obtenerResultados. Its onPostExecute turns each returned route into a list row and a spoken
 * sentence, binds the rows and hands the sentences to TTS. The TextToSpeech engine stays in the
 * tts field from TTS until onDestroy shuts it down.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.Utils;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * "¿Cómo llego?" in accessible mode, last step: the ways to go from the origin to the destination
 * of Acc_ComoLlegoDestino.comoLlegoObject, as the city's trip planner computes them, shown as rows
 * and read aloud after the extras "origen" and "destino".
 */
public class Acc_ComoLlegoLineas extends Activity {

    private ListView list;
    private ProgressDialog dialog;
    private TextToSpeech tts;
    /**
     * Set by doInBackground on the worker thread and read in onPostExecute: 1 when the download
     * threw IOException, 0 otherwise.
     */
    private int errorConexion;
    private String origen, destino;
    /**
     * One map per route, with keys linea and pasos, filled by onPostExecute and cleared when any
     * route fails to parse.
     */
    private ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean useThemeLight = pref.getBoolean("useThemeLight", false);

        // The theme is set before setContentView so the inflated views pick it up.
        if (useThemeLight){
            setTheme(android.R.style.Theme_Holo_Light);
        }else{
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_cuandollegalinea);
        list = (ListView) findViewById(R.id.list);
        origen = getIntent().getStringExtra("origen");
        destino = getIntent().getStringExtra("destino");

        // A failure while reading or projecting either point, such as a missing key or bad
        // geoJson, lands in the catch. It shows a toast and starts no request, so the list stays
        // empty.
        try {
            // Each array is {lat, lon}, so index 1 fills a longitude placeholder and index 0 a
            // latitude placeholder.
            String[] puntoOrigen = punto("origen"), puntoDestino = punto("destino");
            // The CANTIDAD_CUADRAS placeholder is fixed to 10 and INCLUIR_BICICLETAS to false.
            new obtenerResultados().execute(Variables.URL_COMOLLEGO_RESULTADOS
                    .replace("VAR_LONGITUD_ORIGEN", puntoOrigen[1]).replace("VAR_LATITUD_ORIGEN", puntoOrigen[0])
                    .replace("VAR_LONGITUD_DESTINO", puntoDestino[1]).replace("VAR_LATITUD_DESTINO", puntoDestino[0])
                    .replace("VAR_CANTIDAD_CUADRAS", "10").replace("VAR_INCLUIR_BICICLETAS", "false"));
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo obtener la ubicación, verifique los datos ingresados", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tts stays null when the request failed or never finished, because only TTS assigns it
        // and only a successful onPostExecute calls TTS.
        if (tts != null) {
            tts.shutdown();
        }
    }

    /** {lat, lon} of the GeoJSON point (EPSG:22185) of comoLlegoObject under clave. */
    private String[] punto(String clave) throws Exception {
        // The entry under clave stores geoJson as a string holding a Point whose coordinates are
        // projected x, y, as Acc_ComoLlegoOrigen writes them.
        JSONArray xy = new JSONObject(Acc_ComoLlegoDestino.comoLlegoObject.getJSONObject(clave).getString("geoJson"))
                .getJSONArray("coordinates");
        Projection proj = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
        // inverseTransform returns x as longitude and y as latitude, so the result is reordered to
        // {lat, lon}.
        Point2D.Double c = proj.inverseTransform(new Point2D.Double(xy.getDouble(0), xy.getDouble(1)), new Point2D.Double());
        return new String[] { String.valueOf(c.y), String.valueOf(c.x) };
    }

    private class obtenerResultados extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Acc_ComoLlegoLineas.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            // Reset on each run because the field outlives a single task.
            errorConexion = 0;
            try {
                return Utils.leer(url[0], 8000, 6000);
            } catch (IOException e) {
                errorConexion = 1;
                // The empty string is never parsed, because onPostExecute returns as soon as it
                // sees errorConexion set.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so the dialog closes on every path, including the early return.
            dialog.dismiss();
            if (errorConexion == 1) {
                Toast.makeText(Acc_ComoLlegoLineas.this, "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList<String> textos = new ArrayList<String>();
            // The header is added first, so it is spoken before any route or the no-results
            // notice.
            textos.add("Desde " + origen + " hasta " + destino);
            try {
                JSONArray rutas = new JSONObject(result).getJSONArray("rutas");
                for (int i = 0; i < rutas.length(); i++) {
                    JSONObject ruta = rutas.getJSONObject(i);
                    // Slashes in the line name are spoken as Y, and duracion is divided by 60 and
                    // rounded up: 125 gives ceil(2.08) = 3 MINUTOS, and 120 gives exactly 2.
                    String linea = "LÍNEA " + ruta.getString("denominacion").replace("/", " Y ") + ": "
                            + (int) Math.ceil(ruta.getInt("duracion") / 60.0) + " MINUTOS";
                    String pasos = "";
                    // Each feature of tramos is one leg. The first entry of its guia array becomes
                    // one line of pasos, and legs are joined by newlines with no leading one.
                    JSONArray tramos = ruta.getJSONObject("tramos").getJSONArray("features");
                    for (int j = 0; j < tramos.length(); j++) {
                        pasos += (j > 0 ? "\n" : "") + tramos.getJSONObject(j).getJSONObject("properties").getJSONArray("guia").getString(0);
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("linea", linea);
                    map.put("pasos", pasos);
                    oslist.add(map);
                    textos.add(linea + ". " + pasos);
                }
            } catch (Exception e) {
                // Clearing the rows already built sends the list to the empty case below instead
                // of showing part of the result.
                oslist.clear();
            }
            // Also reached when rutas is an empty array.
            if (oslist.isEmpty()) {
                textos.add("No se encontraron recorridos entre el origen y el destino ingresados");
            }
            // linea is shown in R.id.linea and pasos in R.id.idLinea.
            list.setAdapter(new SpecialAdapter(Acc_ComoLlegoLineas.this, oslist, R.layout.acc_custom_cuandollega_list1,
                    new String[] { "linea", "pasos" }, new int[] { R.id.linea, R.id.idLinea }));
            TTS(textos);
        }
    }

    /**
     * Messages are queued only after onInit reports success and Spanish (Spain) is usable;
     * otherwise nothing is spoken. QUEUE_ADD keeps them in order, so no message cuts off the one
     * before it.
     */
    private void TTS(final ArrayList<String> mensajes) {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    int result = tts.setLanguage(new Locale("es", "ES"));
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        for (String mensaje : mensajes) {
                            tts.speak(mensaje, TextToSpeech.QUEUE_ADD, null);
                        }
                    }
                }
            }
        });
    }
}
