/*
 * Shows taxi fares taken from a web page and offers a button that opens a taxi app. onCreate hides
 * the six fare views, wires the button and starts a background task. The task fetches the page
 * with Jsoup, collects the list items inside div.scroll, joins items 0 to 3 into the day-fare text
 * and items 4 to 7 into the night-fare text. On success onPostExecute reveals the views and fills
 * them; otherwise it shows a toast. The outcome passes from the worker to the UI thread through
 * the errorConexion field, and a task cancelled in onPause is restarted in onResume.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Acc_Taxis extends Activity {

    SharedPreferences prefs;
    ListView list;
    JSONArray lineasArray = null;
    TextView lineas;
    TextView txtTarifasDiurna, txtTarifasNocturna, txtTarifasDiurnaT, txtTarifasNocturnaT,
            txtConstatarImporte, txtConstatarImporteT;
    View view;
    private Button pediTaxi;
    String textoTarifasDiurna, textoTarifasNocturna, versionTaxis;
    int contador;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    private obtenerLineas obtenerLineasAsync = null;
    /**
     * Page scraped for the fare text.
     */
    String url = "http://www.transit-agency.example/sistema_pagotyr.php";
    String urlBack = "http://203.0.113.10/movirosario/web/taxis.html";
    String URL_VERSION_TAXIS="http://203.0.113.10/movirosario/web/versiontaxis.json";
    /**
     * 0 means the fares were read, 1 means the fetch or the extraction failed. It is written by
     * doInBackground and read by onPostExecute.
     */
    int errorConexion;
    ProgressDialog mProgressDialog;
    private DataBase db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean useThemeLight = myPrefs.getBoolean("useThemeLight", false);

        if (useThemeLight) {
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_taxis);

        txtTarifasDiurna = (TextView) findViewById(R.id.txtDiurna);
        txtTarifasNocturna = (TextView) findViewById(R.id.txtNocturna);
        txtTarifasDiurnaT = (TextView) findViewById(R.id.txtTarifasDiurna);
        txtTarifasNocturnaT = (TextView) findViewById(R.id.txtTarifasNocturna);
        txtConstatarImporte = (TextView) findViewById(R.id.txtConstatarImporte);
        txtConstatarImporteT = (TextView) findViewById(R.id.txtConstatar);

        // The fare views stay hidden until a fetch succeeds, so after a failure the screen shows
        // only the button and the toast.
        txtTarifasDiurna.setVisibility(View.GONE);
        txtTarifasNocturna.setVisibility(View.GONE);
        txtTarifasDiurnaT.setVisibility(View.GONE);
        txtTarifasNocturnaT.setVisibility(View.GONE);
        txtConstatarImporte.setVisibility(View.GONE);
        txtConstatarImporteT.setVisibility(View.GONE);

        oslist = new ArrayList<HashMap<String, String>>();

        db = new DataBase(getApplicationContext());

        list = (ListView) findViewById(R.id.list);

        pediTaxi = (Button) findViewById(R.id.btnPedirTaxi);
        pediTaxi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception while launching the app, for example when it is not installed,
                // falls back to its store listing.
                try {
                    Intent i = getPackageManager().getLaunchIntentForPackage("ar.com.crayonweb.movitaxi");
                    startActivity(i);
                } catch(Exception e){
                    buscarEnPlayStore("ar.com.crayonweb.movitaxi");
                }
            }
        });

        try{
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }catch (Exception e){

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (obtenerLineasAsync != null && obtenerLineasAsync.isCancelled()) {
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) makes onCancelled run instead of onPostExecute, and onCancelled dismisses
        // the progress dialog.
        if (obtenerLineasAsync != null && obtenerLineasAsync.getStatus() != AsyncTask.Status.FINISHED) {
            obtenerLineasAsync.cancel(true);
        }
    }

    private class obtenerLineas extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog = new ProgressDialog(Acc_Taxis.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Reset on every run so that a failure from an earlier run does not carry over to a
            // restarted task.
            errorConexion = 0;

            Elements aux;
            Document doc;
            try {
                // A GET request with a 15000 ms timeout; a timeout or network error lands in the
                // IOException branch.
                doc = Jsoup.connect(url)
                        .timeout(15000)
                        .get();

                // Every li under each div.scroll, in document order. The fare layout depends on
                // the position of these items.
                aux = doc.select("div.scroll").select("li");

                // Items 0 to 3 are joined with blank lines between them, so items "A","B","C","D"
                // give "A\n\nB\n\nC\n\nD" with no trailing separator.
                textoTarifasDiurna = aux.get(0).text() + "\n\n" +
                        aux.get(1).text() + "\n\n" + aux.get(2).text() + "\n\n";
                textoTarifasDiurna += aux.get(3).text();

                // Items 4 to 7 form the night fares; any items past the eighth are ignored.
                textoTarifasNocturna = aux.get(4).text() + "\n\n" +
                        aux.get(5).text() + "\n\n" + aux.get(6).text() + "\n\n";
                textoTarifasNocturna += aux.get(7).text();
            } catch (IOException e) {
                // I/O errors and a page with fewer than eight items both set this flag.
                errorConexion = 1;
            } catch (IndexOutOfBoundsException e) {
                errorConexion = 1;
            }

            // The result is unused; onPostExecute decides by errorConexion alone.
            return null;
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
        }

        protected void onPostExecute(String result) {

            if(errorConexion == 0){
                txtTarifasDiurna.setVisibility(View.VISIBLE);
                txtTarifasNocturna.setVisibility(View.VISIBLE);
                txtTarifasDiurnaT.setVisibility(View.VISIBLE);
                txtTarifasNocturnaT.setVisibility(View.VISIBLE);
                txtConstatarImporte.setVisibility(View.VISIBLE);
                txtConstatarImporteT.setVisibility(View.VISIBLE);

                txtTarifasDiurna.setText(textoTarifasDiurna);
                txtTarifasNocturna.setText(textoTarifasNocturna);

                dialog.dismiss();
            }
            else {
                dialog.dismiss();
                Toast.makeText(Acc_Taxis.this, "No se pudo contactar con el servidor. Verifique su conexión a internet", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the store app on the given package's page; if no app handles the market scheme,
     * startActivity throws ActivityNotFoundException and the same page opens on the web instead.
     */
    public void buscarEnPlayStore(String nombrePaquete) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + nombrePaquete));
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + nombrePaquete));
            startActivity(intent);
        }
    }
}
