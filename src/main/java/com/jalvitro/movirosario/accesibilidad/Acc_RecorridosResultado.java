/*
 * Shows the outbound and return route of one bus line. onCreate reads the line number from the
 * launching intent and starts a background task, which posts the line and the type "Urbano" as
 * JSON to a route endpoint and stores the raw reply in the static jsonRecorridoDetalle. On the UI
 * thread, onPostExecute parses that reply as a JSON array and lists its first two entries as "IDA"
 * and "VUELTA". onPause cancels an unfinished task and onResume starts a new one, so the request
 * reruns whenever the screen returns after being interrupted.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Acc_RecorridosResultado extends Activity{

    SharedPreferences prefs;
    ListView list;
    JSONArray lineasArray = null;
    TextView lineas;
    String nroLinea;
    View view;
    int contador;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    private obtenerLineas obtenerLineasAsync = null;

    private DataBase db;

    /**
     * Endpoint that receives the POST with the line number and returns the route as a JSON array.
     */
    private static final String URL_RECORRIDOS_DETALLE = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/traerRecorrido.htm";
    /**
     * Static, so it outlives this screen; each request clears it first.
     */
    public static String jsonRecorridoDetalle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so that the layout is inflated with it; a
        // missing preference selects the dark Holo theme.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean useThemeLight = myPrefs.getBoolean("useThemeLight", false);

        if (useThemeLight) {
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_cuandollegalinea);

        oslist = new ArrayList<HashMap<String, String>>();

        db = new DataBase(getApplicationContext());

        list = (ListView) findViewById(R.id.list);

        // Read once here and used by every request, including those restarted from onResume.
        nroLinea = getIntent().getStringExtra("linea");

        try{
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isCancelled is true only after onPause cancelled the task, so a task that already
        // finished is not run again.
        if (obtenerLineasAsync != null && obtenerLineasAsync.isCancelled()) {
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the request when the screen leaves the foreground; onPostExecute is then skipped,
        // so the progress dialog is dismissed here and the request starts again in onResume.
        if (obtenerLineasAsync != null && obtenerLineasAsync.getStatus() != AsyncTask.Status.FINISHED) {
            obtenerLineasAsync.cancel(true);
            obtenerLineasAsync.dialog.dismiss();
        }
    }

    private class obtenerLineas extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog = new ProgressDialog(Acc_RecorridosResultado.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Cleared first so that any failure below leaves null, which onPostExecute treats as
            // "nothing received".
            jsonRecorridoDetalle = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect and read limits are 8000 ms; a timeout throws an IOException,
                // so the field stays null and the list stays empty.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
                HttpConnectionParams.setSoTimeout(httpParameters, 8000);

                // For a line "101" the body holds linea "101" and tipo "Urbano".
                JSONObject json = new JSONObject();
                json.put("linea", nroLinea);
                json.put("tipo", "Urbano");

                HttpPost httpPost = new HttpPost(URL_RECORRIDOS_DETALLE);
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                se.setContentType("application/json");
                httpPost.setEntity(se);
                HttpResponse httpResponse = new DefaultHttpClient(httpParameters).execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The body is read as text whatever the HTTP status, so an error page also reaches
                // the JSON parsing in onPostExecute.
                jsonRecorridoDetalle = EntityUtils.toString(httpEntity);

            } catch (IOException e) {

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The return value is ignored; the result travels through the static field instead.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();

            // Nothing was received (e.g. no connection)
            if (jsonRecorridoDetalle == null) {
                return;
            }

            JSONArray placesJSON = null;
            try {
                // The reply must be a JSON array with at least two entries. Fewer entries or a
                // non-array body throw JSONException, which is printed, and the list stays empty.
                placesJSON = new JSONArray(jsonRecorridoDetalle);

                // getString turns non-string entries into their text form, so both entries become
                // plain strings.
                String a = placesJSON.getString(0);
                String b = placesJSON.getString(1);

                // A reply ["Centro - Norte","Norte - Centro"] gives the rows "IDA: Centro - Norte"
                // and "VUELTA: Norte - Centro".
                String[] recorridos = new String[]{"IDA: "+a, "VUELTA: "+b};

                ArrayAdapter<String> adaptador = new ArrayAdapter<String>(Acc_RecorridosResultado.this,android.R.layout.simple_list_item_1,recorridos);
                list.setAdapter(adaptador);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }

}
