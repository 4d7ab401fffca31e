/*
 * Shows daytime and nighttime taxi fares taken from a web page, and keeps the fare views hidden
 * until that data arrives. A first background task downloads a small version document. Its
 * onPostExecute picks which page address the second task will read, then starts that second task.
 * The second task parses list items from the page into two text fields, then on the UI thread
 * either reveals and fills the six views or shows an error dialog. The shared errorConexion flag
 * carries each background outcome to its post-execute step, and onPause and onBackPressed cancel
 * both tasks.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class TaxisTarifas extends Fragment {

    View view;
    ListView listview;
    ProgressDialog mProgressDialog;
    /**
     * Primary fares page; the version check replaces it with urlBack unless it reads the expected
     * number.
     */
    String url = "http://www.transporte.example/sistema_pagotyr.php";
    String urlBack = "http://203.0.113.10/movirosario/web/taxis.html";
    /**
     * Outcome flag shared by both tasks: 0 means the last background step succeeded and 1 means it
     * failed; each doInBackground resets it to 0 before its network work.
     */
    int errorConexion;
    private TextView txtTarifasDiurnaT, txtTarifasDiurna, txtTarifasNocturnaT, txtTarifasNocturna
            , txtConstatarImporte, txtConstatarImporteT;
    /**
     * Both fare texts are written on the background thread and read in onPostExecute only after a
     * successful parse.
     */
    String textoTarifasDiurna;
    String textoTarifasNocturna;
    String versionTaxis;
    /**
     * URL para WS
     */
    String URL_VERSION_TAXIS = "http://203.0.113.10/movirosario/web/versiontaxis.json";
    private obtenerTaxis obtenerTaxisAsync = null;
    private obtenerVersionTaxis obtenerVersionTaxisAsync = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.taxis_tarifas, container, false);
        //Actualizar contador al 0
        MainActivity.contModoAccesible = 0;

        txtTarifasDiurna = (TextView) view.findViewById(R.id.txtDiurna);
        txtTarifasNocturna = (TextView) view.findViewById(R.id.txtNocturna);
        txtTarifasDiurnaT = (TextView) view.findViewById(R.id.txtTarifasDiurna);
        txtTarifasNocturnaT = (TextView) view.findViewById(R.id.txtTarifasNocturna);
        txtConstatarImporte = (TextView) view.findViewById(R.id.txtConstatarImporte);
        txtConstatarImporteT = (TextView) view.findViewById(R.id.txtConstatar);

        //Dar por hecho que no hay conexion
        txtTarifasDiurna.setVisibility(View.GONE);
        txtTarifasNocturna.setVisibility(View.GONE);
        txtTarifasDiurnaT.setVisibility(View.GONE);
        txtTarifasNocturnaT.setVisibility(View.GONE);
        txtConstatarImporte.setVisibility(View.GONE);
        txtConstatarImporteT.setVisibility(View.GONE);

        /**
         * Ontener version WS
         */
        try {
            //AsyncTask
            obtenerVersionTaxisAsync = new obtenerVersionTaxis();
            // Starts obtenerTaxis when done, because its result can replace url with urlBack.
            obtenerVersionTaxisAsync.execute();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The view returns before either task finishes, so the fare views stay hidden until
        // obtenerTaxis succeeds.
        return view;
    }

    /**
     * Cancelling the version task before it posts also means the fares task never starts, because
     * only the version task's onPostExecute creates it.
     */
    public void onBackPressed() {
        if (obtenerTaxisAsync != null) {
            obtenerTaxisAsync.cancel(true);
        }
        if (obtenerVersionTaxisAsync != null) {
            obtenerVersionTaxisAsync.cancel(true);
        }
    }
    /**
     * Los AsyncTask tienen una forma particular de trabajar.Si al ciclo de vida
     * de este fragment se le indica pausar, como sucede cuando reemplazamos o
     * ocultamos este fragment, los AsyncTask no se detienen y queda en un estado
     * de espera, para evitar eso,se le debe indicar al AsyncTask que cuando se
     * le pause, se detenga,de eso sirve el siguiente codigo.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (obtenerTaxisAsync != null) {
            obtenerTaxisAsync.cancel(true);
        }
        if (obtenerVersionTaxisAsync != null) {
            obtenerVersionTaxisAsync.cancel(true);
        }
    }

    /**
     * Mostrar alert dialog si la conexión fallo con algun mensaje
     */

    private void Dialog(String titulo, String mensaje) {
        // The keys titulo and mensaje carry the title and message to DialogMessage, which is shown
        // through the hosting activity's fragment manager under the tag TAG.
        Bundle bundle = new Bundle();
        bundle.putString("titulo", titulo);
        bundle.putString("mensaje", mensaje);
        DialogFragment newDialogMessage = new DialogMessage();
        newDialogMessage.setArguments(bundle);
        newDialogMessage.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    /**
     * AsyncTask obtiene version taxis
     */
    private class obtenerVersionTaxis extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Reset so that a failure from an earlier run does not carry into this one.
            errorConexion = 0;
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection client = null;
            try {
                URL url = new URL(URL_VERSION_TAXIS);
                client = (HttpURLConnection) url.openConnection();
                // Four-second limits for both connecting and reading keep the version check short
                // compared with the fifteen-second page load.
                client.setConnectTimeout(4000);
                client.setReadTimeout(4000);
                InputStreamReader in = new InputStreamReader(client.getInputStream());
                char[] buf = new char[1024];
                int numRead = 0;
                // read returns -1 at end of stream; each chunk of up to 1024 chars is appended in
                // arrival order.
                while ((numRead = in.read(buf)) != -1) {
                    String readData = String.valueOf(buf, 0, numRead);
                    stringBuilder.append(readData);
                }
            } catch (IOException e1) {
                // On failure the partial or empty text read so far is still returned, and
                // onPostExecute deals with it.
                errorConexion = 1;
            } finally {
                if (client != null) {
                    client.disconnect();
                }
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            versionTaxis = result;
            try {
                // The characters at indexes 13 and 14 of the response are read as a number. A
                // value of 10 keeps the primary address, and any other number switches to urlBack.
                // An empty or short response, such as the empty string after a failed download,
                // throws here and leaves url unchanged.
                if (Integer.parseInt(versionTaxis.substring(13, 15)) == 10) {
                    url = url;
                } else {
                    url = urlBack;
                }
            } catch (Exception e) {
                // url keeps its earlier value and the fares task still runs. Its doInBackground
                // resets errorConexion to 0, so this flag does not by itself raise the error
                // dialog.
                errorConexion = 1;
            }
            //AsyncTask
            obtenerTaxisAsync = new obtenerTaxis();
            obtenerTaxisAsync.execute();
        }
    }

    /**
     * AsyncTask para obtener taxis
     */
    private class obtenerTaxis extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread during execute, so the dialog is showing before
            // any network work begins; touches outside it do not dismiss it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Taxis");
            mProgressDialog.setIcon(R.drawable.icono1);
            mProgressDialog.setMessage("Cargando información...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            errorConexion = 0;
            try {
                //Conectarse a la URL
                Document doc = Jsoup.connect(url).timeout(15000).get();
                //Selector que trae datos
                Elements temp = doc.select("div.scroll").select("li");
                /**
                 * Obtener cada elemento del Elements
                 */
                textoTarifasDiurna = temp.get(0).text() + "\n\n"
                        + temp.get(1).text() + "\n\n"
                        + temp.get(2).text() + "\n\n";
                textoTarifasNocturna = temp.get(3).text() + "\n\n"
                        + temp.get(4).text() + "\n\n"
                        + temp.get(5).text() + "\n\n";
            } catch (IOException e) {
                errorConexion = 1;
            } catch (IndexOutOfBoundsException e) {
                errorConexion = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, and both branches dismiss the progress
            // dialog.
            if (errorConexion == 0) {
                //si hay conexion
                txtTarifasDiurna.setVisibility(View.VISIBLE);
                txtTarifasNocturna.setVisibility(View.VISIBLE);
                txtTarifasDiurnaT.setVisibility(View.VISIBLE);
                txtTarifasNocturnaT.setVisibility(View.VISIBLE);
                txtConstatarImporte.setVisibility(View.VISIBLE);
                txtConstatarImporteT.setVisibility(View.VISIBLE);

                txtTarifasDiurna.setText(textoTarifasDiurna);
                txtTarifasNocturna.setText(textoTarifasNocturna);
                mProgressDialog.dismiss();
            } else {
                mProgressDialog.dismiss();
                Dialog("Taxis", "No se pudo contactar con el servidor."
                        + " Verifique su conexión a internet");
            }
        }

        @Override
        protected void onCancelled() {
            // When the task is cancelled, onCancelled runs in place of onPostExecute, so the
            // progress dialog is dismissed here in that case.
            obtenerTaxisAsync.cancel(true);
            mProgressDialog.dismiss();
        }
    }
}
