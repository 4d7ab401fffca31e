/*
 * Scrapes news captions for the accessible screen. obtenerNoticias fetches six pages with Jsoup on
 * the worker thread, each request appending the id taken from the last caption of the previous
 * page. It adds each caption text not already collected to oslist. onPostExecute then binds oslist
 * to the list and passes its texts, in collection order, to TTS. A connection error shows a toast
 * instead, and nothing is listed or spoken.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * News in accessible mode: the captions of the transport agency's news pages (six pages, each
 * asked from the last id read, repeated texts left out) as rows, read aloud one after the other.
 */
public class Acc_Noticias extends Activity {

    private ListView list;
    private ProgressDialog dialog;
    private TextToSpeech tts;
    private int errorConexion;
    /**
     * Filled on the worker thread in doInBackground and read on the main thread only after it
     * returns.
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

        new obtenerNoticias().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
    }

    private class obtenerNoticias extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Acc_Noticias.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            errorConexion = 0;
            // Empty for the first page, so the first request is the bare URL_NOTICIAS.
            String idInicio = "";
            try {
                for (int p = 0; p < 6; p++) {
                    for (Element figcaption : Jsoup.connect(Variables.URL_NOTICIAS + idInicio).get().select("figcaption")) {
                        // Matches info= up to the next > in the caption's HTML. The last match
                        // wins and quotes are removed afterwards, so info="42"> yields 42.
                        Matcher matcher = Pattern.compile("info=(.*?)>").matcher(figcaption.outerHtml());
                        // Reset for every caption, so if a page's last caption has no match, the
                        // next page is requested with no id.
                        idInicio = "";
                        while (matcher.find()) {
                            idInicio = matcher.group(1);
                        }
                        idInicio = idInicio.replace("\"", "");

                        String texto = figcaption.text();
                        // Compares against every caption collected so far; an equal text from any
                        // page is skipped.
                        boolean repetida = false;
                        for (HashMap<String, String> noticia : oslist) {
                            repetida |= noticia.get("descripcion").equals(texto);
                        }
                        if (!repetida) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("descripcion", texto);
                            map.put("noData", "");
                            oslist.add(map);
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException on any page stops the loop, and onPostExecute then returns before
                // binding, so captions already collected are not shown.
                errorConexion = 1;
            }
            // The return value is unused; oslist carries the data.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (errorConexion == 1) {
                Toast.makeText(Acc_Noticias.this, "No se pudo contactar con el servidor. Verifique su conexión a internet", Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<String> textos = new ArrayList<String>();
            for (HashMap<String, String> noticia : oslist) {
                textos.add(noticia.get("descripcion"));
            }
            list.setAdapter(new SpecialAdapter(Acc_Noticias.this, oslist, R.layout.acc_custom_cuandollega_list1,
                    new String[] { "descripcion", "noData" }, new int[] { R.id.linea, R.id.idLinea }));
            TTS(textos);
        }
    }

    /**
     * Queues every caption with QUEUE_ADD once onInit succeeds and Spanish (Spain) is available,
     * so they are read one after another.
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
