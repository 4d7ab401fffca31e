/*
 * Downloads the parking-meter list from Variables.URL_PARQUIMETROS for the accessible screen.
 * obtenerParquimetros reads the text on the worker thread. onPostExecute parses it as a JSON array
 * and turns each descripcion, upper-cased, into both a list row and a spoken text, then binds the
 * rows and starts TTS. A connection error shows a toast and returns before any row is built.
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

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parking meters in accessible mode: the places of the app's parquimetros.json as rows, read
 * aloud one after the other.
 */
public class Acc_Parquimetros extends Activity {

    private ListView list;
    private ProgressDialog dialog;
    private TextToSpeech tts;
    /**
     * Written by doInBackground and read by onPostExecute: 1 after an IOException, 0 otherwise.
     */
    private int errorConexion;
    /**
     * Rows keyed descripcion and noData, in the order the JSON array lists them.
     */
    private ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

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

        setContentView(R.layout.acc_cuandollegalinea);
        list = (ListView) findViewById(R.id.list);

        new obtenerParquimetros().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
    }

    private class obtenerParquimetros extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Acc_Parquimetros.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            errorConexion = 0;
            try {
                return Utils.leer(Variables.URL_PARQUIMETROS, 0, 0);
            } catch (IOException e) {
                errorConexion = 1;
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (errorConexion == 1) {
                Toast.makeText(Acc_Parquimetros.this, "No se pudo contactar con el servidor. Verifique su conexión a internet", Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<String> textos = new ArrayList<String>();
            // A JSONException is caught and ignored. Rows and texts added before a malformed entry
            // are still shown and spoken, and a body that is not an array gives an empty list with
            // nothing spoken.
            try {
                JSONArray jsonData = new JSONArray(result);
                for (int i = 0; i < jsonData.length(); i++) {
                    // Upper-cased once and used for both the row and the speech, so the screen and
                    // the voice match.
                    String descripcion = jsonData.getJSONObject(i).getString("descripcion").toUpperCase();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("descripcion", descripcion);
                    // The row's second view gets an empty string, since each row carries a single
                    // text.
                    map.put("noData", "");
                    oslist.add(map);
                    textos.add(descripcion);
                }
            } catch (JSONException e) {
            }
            list.setAdapter(new SpecialAdapter(Acc_Parquimetros.this, oslist, R.layout.acc_custom_cuandollega_list1,
                    new String[] { "descripcion", "noData" }, new int[] { R.id.linea, R.id.idLinea }));
            // A new engine is created even for an empty list; it simply has nothing to queue.
            TTS(textos);
        }
    }

    /**
     * Queues every text with QUEUE_ADD once onInit succeeds and Spanish (Spain) is available;
     * otherwise nothing is spoken.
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
