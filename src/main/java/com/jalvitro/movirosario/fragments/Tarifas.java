/*
 * Shows the bus fare text and the recharge table, scraped from a web page, in a scrolling layout
 * whose views stay hidden until the data arrives. onCreateView starts a small version download,
 * and its result picks between the primary page and a fallback copy. Only then is the scraping
 * task started, so the two tasks run one after the other and share the url and errorConexion
 * fields. The scraping task fills textoTarifas and arraylist through parseoPagina; its
 * onPostExecute then shows the views, binds the list and dismisses the progress dialog, or reports
 * the failure and leaves the screen. A separate task records a usage statistic, and onPause and
 * onResume cancel and restart the interrupted load.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Tarifas extends Fragment {

    /**
     * Primary fare page; obtenerVersionTarifas may replace it with urlBack before parseoPagina
     * reads it.
     */
    String url = "http://www.pagos.example/sistema_pago.php";
    String urlBack = "http://203.0.113.10/movirosario/web/tarifas.html";
    /**
     * The two characters at offsets 13 and 14 of this download decide which page is scraped.
     */
    String URL_VERSION_TARIFAS = "http://203.0.113.10/movirosario/web/versiontarifas.json";

    private obtenerTarifas obtenerTarifasAsync = null;
    private obtenerVersionTarifas obtenerVersionTarifasAsync = null;
    private guardarEstadistica guardarEstadisticaAsync = null;

    /**
     * Rows scraped from both tables, restUno rows first and restDos rows after them; rebuilt on
     * every load.
     */
    ArrayList<HashMap<String, String>> arraylist;
    /**
     * Display order of the same rows, filled in onPostExecute; the list adapter is bound to this
     * list.
     */
    ArrayList<HashMap<String, String>> arraylist1;
    View view;
    ListView listview;
    private TextView txtTarifas, txtCarga, txtTarifasT, txtCargaT, txtFranquicias, txtFranquiciasT, txtFranquiciasBo, txtFranquiciasTBo;
    private LinearLayout cabecera;
    ScrollView scrollView1;
    /**
     * 0 on success, 1 on failure; written on background threads and read in onPostExecute.
     */
    int errorConexion;
    /**
     * Dialog of the most recent obtenerTarifas; each task also keeps its own reference to it.
     */
    ProgressDialog mProgressDialog;
    String textoTarifas, versionTarifas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tarifas, container, false);

        listview = (ListView) view.findViewById(R.id.listview);
        MainActivity.contModoAccesible = 0;
        txtTarifas = (TextView) view.findViewById(R.id.txtDiurna);
        txtCarga = (TextView) view.findViewById(R.id.txtNocturna);
        txtTarifasT = (TextView) view.findViewById(R.id.txtTarifasDiurna);
        txtCargaT = (TextView) view.findViewById(R.id.txtTarifasNocturna);

        //Layout
        cabecera = (LinearLayout) view.findViewById(R.id.layoutColumnas);
        txtFranquicias = (TextView) view.findViewById(R.id.txtConstatarImporte);
        txtFranquiciasT = (TextView) view.findViewById(R.id.txtConstatar);
        txtFranquiciasBo = (TextView) view.findViewById(R.id.txtConstatarImporteBo);
        txtFranquiciasTBo = (TextView) view.findViewById(R.id.txtConstatarBo);

        scrollView1 = (ScrollView) view.findViewById(R.id.ScrollView01);

        // Every content view starts hidden so no empty labels show before a successful load.
        txtTarifas.setVisibility(View.GONE);
        txtCarga.setVisibility(View.GONE);
        txtTarifasT.setVisibility(View.GONE);
        txtCargaT.setVisibility(View.GONE);

        //Layout
        cabecera.setVisibility(View.GONE);
        txtFranquicias.setVisibility(View.GONE);
        txtFranquiciasT.setVisibility(View.GONE);
        txtFranquiciasBo.setVisibility(View.GONE);
        txtFranquiciasTBo.setVisibility(View.GONE);

        // The version check picks url or urlBack; it starts the tariff load when it is done.
        obtenerTarifasAsync = null;
        try {
            obtenerVersionTarifasAsync = new obtenerVersionTarifas();
            obtenerVersionTarifasAsync.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exceptions here are swallowed so the statistic never blocks the screen.
        try {
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Cancels whichever of the three tasks exists; unlike onPause it does not check whether the
     * tariff task has finished.
     */
    public void onBackPressed() {
        if (obtenerTarifasAsync != null) {
            obtenerTarifasAsync.cancel(true);
        }
        if(obtenerVersionTarifasAsync != null){
            obtenerVersionTarifasAsync.cancel(true);
        }

        if (guardarEstadisticaAsync != null) {
            guardarEstadisticaAsync.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A finished task is not cancelled, so its isCancelled stays false and onResume does not
        // reload fares already shown.
        if (obtenerTarifasAsync != null && obtenerTarifasAsync.getStatus() != AsyncTask.Status.FINISHED) {
            obtenerTarifasAsync.cancel(true);
        }
        if(obtenerVersionTarifasAsync != null){
            obtenerVersionTarifasAsync.cancel(true);
        }
        if (guardarEstadisticaAsync != null) {
            guardarEstadisticaAsync.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tariff task was interrupted after the version check had already chosen url, so it
        // restarts directly without checking again.
        if (obtenerTarifasAsync != null && obtenerTarifasAsync.isCancelled()) {
            obtenerTarifasAsync = new obtenerTarifas();
            obtenerTarifasAsync.execute();
        } else if (obtenerTarifasAsync == null && obtenerVersionTarifasAsync != null && obtenerVersionTarifasAsync.isCancelled()) {
            // The version check was interrupted before it could start the tariff task, so the
            // whole sequence starts over.
            obtenerVersionTarifasAsync = new obtenerVersionTarifas();
            obtenerVersionTarifasAsync.execute();
        }
    }

    private class obtenerTarifas extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialogTarea;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getActivity());
            dialogTarea = mProgressDialog;
            mProgressDialog.setTitle("Tarifas");
            mProgressDialog.setMessage("Cargando tarifas...");
            mProgressDialog.setIcon(R.drawable.icono1);
            // Touching outside cannot close it, so it stays until onPostExecute or onCancelled
            // dismisses it.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // errorConexion is also written by obtenerVersionTarifas, which has finished by now.
            errorConexion = 0;
            // Fresh lists on each run so a restarted load does not append to rows from an
            // interrupted one.
            arraylist = new ArrayList<HashMap<String, String>>();
            arraylist1 = new ArrayList<HashMap<String, String>>();

            try {
                // parseoPagina throws on a failed connection or on a page missing the expected
                // elements; the catch turns any of these into errorConexion = 1.
                parseoPagina(url);
                // At least seven rows are required because onPostExecute reads indices 0 to 6 of
                // arraylist.
                if (arraylist.size() < 7) {
                    errorConexion = 1;
                }
            } catch (Exception e) {
                errorConexion = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (errorConexion == 0) {
                try {
                    txtTarifas.setVisibility(View.VISIBLE);
                    txtCarga.setVisibility(View.VISIBLE);
                    txtTarifasT.setVisibility(View.VISIBLE);
                    txtCargaT.setVisibility(View.VISIBLE);

                    //Layout
                    cabecera.setVisibility(View.VISIBLE);

                    txtFranquicias.setVisibility(View.VISIBLE);
                    txtFranquiciasT.setVisibility(View.VISIBLE);

                    txtFranquiciasBo.setVisibility(View.VISIBLE);
                    txtFranquiciasTBo.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }

                // Relabels one fare line and appends a note about hourly transfers before the text
                // is shown.
                textoTarifas = textoTarifas.replace("Tarifa estudiante y universitario", "Tarifa con franquicia de estudiante/universitario");
                textoTarifas += "\n\nBoleto por hora (posterior al primer viaje cancelado/pagado) los trasbordos son gratuitos tanto en colectivo como en bicicletas públicas.";

                txtTarifas.setText(textoTarifas);
                txtCarga.setText("Valores disponibles para recargas:");

                HashMap<String, String> map;
                map = new HashMap<String, String>();
                // Interleaves the rows of both tables for display
                arraylist1.add(arraylist.get(0));
                arraylist1.add(arraylist.get(4));
                arraylist1.add(arraylist.get(1));
                arraylist1.add(arraylist.get(5));
                arraylist1.add(arraylist.get(2));
                arraylist1.add(arraylist.get(6));
                arraylist1.add(arraylist.get(3));

                // The keys importe, adicional and acreditado match those parseoPagina stores and
                // map to the three columns of tarifas_list.
                SpecialAdapter adapter = new SpecialAdapter(getActivity(), arraylist1, R.layout.tarifas_list, new String[]{
                        "importe", "adicional", "acreditado"}, new int[]{
                        R.id.importe, R.id.adicional, R.id.acreditado});
                listview.setAdapter(adapter);

                mProgressDialog.dismiss();

                // Focus and scroll return to the top once the list is filled.
                txtTarifasT.requestFocus();
                scrollView1.smoothScrollTo(0, 0);
            } else {
                mProgressDialog.dismiss();
                Dialog("Tarifas", "No se pudo contactar con el servidor. Verifique su conexión a internet");
                // Leaves the screen after the message, since the hidden views would show nothing.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        protected void onCancelled() {
            // The field may already hold the task that onResume started, so only this task's own
            // dialog is closed.
            dialogTarea.dismiss();
        }
    }

    private class obtenerVersionTarifas extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... parametros) {
            // Resets the same flag obtenerTarifas uses; obtenerTarifas resets it again when it starts.
            errorConexion = 0;
            HttpURLConnection urlConnection = null;
            String result = "";
            InputStreamReader streamReader = null;
            StringBuilder httpResult = new StringBuilder();

            try {
                URL url = new URL(URL_VERSION_TARIFAS);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 4000 ms, short next to the 25000 ms used for the page scrape.
                urlConnection.setConnectTimeout(4000);
                urlConnection.setReadTimeout(4000);

                streamReader = new InputStreamReader(
                        urlConnection.getInputStream());

                char[] buff = new char[1024];
                int ch = 0;
                // Reads 1024 chars at a time until end of stream; if an IOException comes partway,
                // the chars read so far are still returned.
                while ((ch = streamReader.read(buff)) != -1) {
                    httpResult.append(buff, 0, ch);
                }
            } catch (IOException e) {
                errorConexion = 1;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            result = httpResult.toString();
            return result;
        }

        @Override
        protected void onPostExecute(String resultado) {
            versionTarifas = resultado;
            try {
                // A value of 10 at offsets 13 and 14 keeps the primary url, and any other number
                // switches to urlBack. A result shorter than 15 chars, such as the empty string
                // after a failed download, throws and leaves url unchanged.
                if (Integer.parseInt(versionTarifas.substring(13, 15)) == 10) {
                    url = url;
                } else {
                    url = urlBack;
                }
            } catch (Exception e) {
                errorConexion = 1;
            }
            // The tariff load starts in every case, including after the catch above.
            obtenerTarifasAsync = new obtenerTarifas();
            obtenerTarifasAsync.execute();
        }
    }

    private void parseoPagina(String laUrl) {
        Document doc = null;

        try {
            // 25000 ms timeout. If the request fails the exception is only printed, doc stays null
            // and the next select throws, which the caller catches.
            doc = Jsoup.connect(laUrl).timeout(25000).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ###TARIFAS###########################//
        Elements steps = doc.select("div.scroll");

        // The first four li elements form the fare text, joined by blank lines; fewer than four
        // throws IndexOutOfBoundsException.
        Elements items = steps.select("li");
        textoTarifas = items.get(0).text() + "\n\n"
                + items.get(1).text() + "\n\n"
                + items.get(2).text() + "\n\n"
                + items.get(3).text();

        Elements supp = steps.select("table");

        // ###TABLA###########################//
        Elements filas = supp.select("tr.restUno");
        HashMap<String, String> map;
        // Each row needs at least three td cells, or celdas.get throws.
        for (Element fila : filas) {
            Elements celdas = fila.select("td");
            map = new HashMap<String, String>();
            map.put("importe", celdas.get(0).text());
            map.put("adicional", celdas.get(1).text());
            map.put("acreditado", celdas.get(2).text());
            arraylist.add(map);
        }

        // restDos rows are appended after every restUno row, and the fixed index order in
        // onPostExecute relies on this.
        Elements filas1 = supp.select("tr.restDos");
        HashMap<String, String> map1;
        for (Element fila1 : filas1) {
            Elements celdas1 = fila1.select("td");
            map1 = new HashMap<String, String>();
            map1.put("importe", celdas1.get(0).text());
            map1.put("adicional", celdas1.get(1).text());
            map1.put("acreditado", celdas1.get(2).text());
            arraylist.add(map1);
        }

    }

    /**
     * Shows a DialogMessage, passing the title and message as arguments under the keys titulo and
     * mensaje.
     */
    private void Dialog(String titulo, String mensaje) {
        Bundle bundle = new Bundle();
        bundle.putString("titulo", titulo);
        bundle.putString("mensaje", mensaje);

        DialogFragment newFragmentt = new DialogMessage();
        newFragmentt.setArguments(bundle);
        newFragmentt.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    private class guardarEstadistica extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs the statistics insert off the UI thread with the code "11"; nothing is returned
            // or shown.
            GuardaEstadistica.insertarEstadistica("11");
            return null;
        }

        @Override
        protected void onCancelled() {
            guardarEstadisticaAsync.cancel(true);
        }

        @Override
        protected void onPostExecute(String http) {
        }
    }
}
