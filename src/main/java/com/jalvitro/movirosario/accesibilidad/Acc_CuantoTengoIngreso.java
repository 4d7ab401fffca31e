/*
 * Looks up a transport card's movements for the accessible screen. onCreate fills the card and DNI
 * fields from the first saved card, and the Consultar button joins both fields as card-DNI into
 * the query sent by obtenerMovimientos. onPostExecute removes the XML wrapper from the answer,
 * parses the JSON, and shows a balance sentence in txtSaldo and the movements in the list. It then
 * speaks the same sentence through TTS. No toast is used: a connection error leaves the default
 * no-connection message, which is shown and spoken like any other.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * "¿Cuánto tengo?" in accessible mode: the movements of a personalised card (card number and
 * DNI, the first saved card filled in) with its balance, shown and read aloud.
 */
public class Acc_CuantoTengoIngreso extends Activity {

    private EditText txtTarjeta, txtDni;
    private TextView txtSaldo;
    private ListView list;
    private ProgressDialog dialog;
    private TextToSpeech tts;
    /**
     * Set by doInBackground on the worker thread and checked by onPostExecute: 1 after an
     * IOException, 0 otherwise.
     */
    private int errorConexion;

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

        setContentView(R.layout.acc_cuantotengo_ingreso);

        txtTarjeta = (EditText) findViewById(R.id.txtTarjeta);
        txtDni = (EditText) findViewById(R.id.txtDni);
        txtSaldo = (TextView) findViewById(R.id.txtSaldo);
        list = (ListView) findViewById(R.id.list);

        // The database is opened only to read the saved cards and closed right away. With no saved
        // card, optJSONObject returns null and the fields stay empty.
        DataBase db = new DataBase(getApplicationContext(), 1);
        JSONObject tarjeta = db.getTarjetas().optJSONObject(0);
        db.Close1();
        if (tarjeta != null) {
            txtTarjeta.setText(tarjeta.optString("tarjeta"));
            txtDni.setText(tarjeta.optString("dni"));
        }

        findViewById(R.id.btnConsultar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For example, card 123 and DNI 456 append 123-456 to URL_CUANTOTENGO.
                new obtenerMovimientos().execute(txtTarjeta.getText().toString().trim() + "-" + txtDni.getText().toString().trim());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
    }

    private class obtenerMovimientos extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Acc_CuantoTengoIngreso.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... dataUser) {
            errorConexion = 0;
            try {
                return Utils.leer(Variables.URL_CUANTOTENGO + dataUser[0], 0, 0);
            } catch (IOException e) {
                errorConexion = 1;
                return "";
            }
        }

        @Override
        protected void onPostExecute(String respuesta) {
            dialog.dismiss();
            // Kept when the request failed; a parsed answer replaces it with the server's mensaje.
            String mensaje = "No se pudo contactar con el servidor. Verifique su conexión a internet";
            ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
            if (errorConexion == 0) {
                // A JSONException is caught and ignored. mensaje keeps the value it held when
                // parsing stopped, either the default or the server's, and rows already added stay
                // in the list.
                try {
                    // el servicio devuelve el JSON envuelto en XML
                    JSONObject resultado = new JSONObject(respuesta.replace("<string xmlns=\"http://tempuri.org/\">", "")
                            .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "").replace("</string>", ""));
                    // optJSONArray gives null when movimientos is absent or not an array, and the
                    // check below treats that like an empty list.
                    JSONArray movimientos = resultado.optJSONArray("movimientos");
                    mensaje = resultado.getString("mensaje");
                    // Rows and the balance sentence appear only for estado 0 with at least one
                    // movement; otherwise the server's mensaje is shown and spoken.
                    if (resultado.getInt("estado") == 0 && movimientos != null && movimientos.length() > 0) {
                        // Index 0 supplies the date and balance spoken in the sentence.
                        JSONObject ultimo = movimientos.getJSONObject(0);
                        mensaje = "Su saldo al " + ultimo.getString("fecha") + " es de " + ultimo.getString("saldo").trim() + " pesos";
                        for (int i = 0; i < movimientos.length(); i++) {
                            JSONObject obj = movimientos.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // Each row packs the date, type with line, amount and balance onto
                            // four lines under the single movimiento key.
                            map.put("movimiento", obj.getString("fecha") + "\n" + obj.getString("tipo").trim() + " " + obj.getString("linea").trim()
                                    + "\nIMPORTE: $ " + obj.getString("importe").trim() + "\nSALDO: $ " + obj.getString("saldo").trim());
                            // The row's second view gets an empty string, since each row carries a
                            // single text.
                            map.put("noData", "");
                            oslist.add(map);
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // Set on every path, so the screen shows the same text that TTS speaks.
            txtSaldo.setText(mensaje);
            list.setAdapter(new SpecialAdapter(Acc_CuantoTengoIngreso.this, oslist, R.layout.acc_custom_cuandollega_list1,
                    new String[] { "movimiento", "noData" }, new int[] { R.id.linea, R.id.idLinea }));
            TTS(mensaje);
        }
    }

    /**
     * Speaks only once onInit succeeds and Spanish (Spain) is available; a new engine replaces tts
     * on each call.
     */
    private void TTS(final String ttsMensaje) {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    int result = tts.setLanguage(new Locale("es", "ES"));
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.speak(ttsMensaje, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }
}
