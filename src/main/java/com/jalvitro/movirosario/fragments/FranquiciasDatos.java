/*
 * Collects a document type, document number and sex from the user. It first asks a registry
 * service whether a franchise request already exists for that number. If none is found, it posts
 * the data to the city's franchise web service and acts on the reply. The accept button starts
 * consultarExistenciaTramite, whose onPostExecute starts consultarWS only when no existing request
 * is reported and the device has connectivity; consultarWS then shows a message, offers the web
 * preinscription, or replaces this fragment with FranquiciasMayores. Both tasks read the fields
 * tipoDocumento, nroDocumento, sexo and tipoFranquicia, so the button handler must fill them
 * before the tasks run, and onPause cancels whichever task is pending.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Needs a "tipoFranquicia" string argument. Only the values "1", "8" and "2" get a reaction to a
 * six-element reply.
 */
public class FranquiciasDatos extends Fragment {

    /**
     * Created anew on each consultarWS run, with 15-second connect and read timeouts.
     */
    HttpClient httpclient;
    EditText txtTipoDocumento, txtDocumento,txtSexo;
    /**
     * Hold the coded values sent to the services: after the accept handler, tipoDocumento is a
     * digit code, nroDocumento holds only digits, and sexo is "M" or "F" for picker values.
     */
    String tipoDocumento, nroDocumento, sexo, tipoFranquicia;
    /**
     * Kept so that onPause can cancel the running request and so that a retry can replace it.
     */
    private consultarWS consultarWSAsync = null;
    private consultarExistenciaTramite consultarExistenciaTramiteAsync = null;
    /**
     * A 0 or 1 flag written by consultarWS.doInBackground on the worker thread and read in
     * onPostExecute on the main thread, to choose between parsing the reply and retrying.
     */
    int errorConexion;
    View view;
    TextView txtFormularioRegresoClases;
    /**
     * Static, so the cleaned message from the last six-element reply is shared by every instance
     * rather than kept per fragment.
     */
    public  static  String respuestaWS;
    /**
     * Counts automatic retries after a connection failure. It is reset only in onCreateView, so
     * one retry is allowed per view creation, not per button press.
     */
    public int cantIntentos;
    /**
     * Inflates the form, wires the two pickers, the accept button and the link, and reads
     * tipoFranquicia from the arguments; this throws if no arguments were set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button btnAceptar;
        view = inflater.inflate(R.layout.franquicias_datos, container, false);
        txtTipoDocumento = (EditText) view.findViewById(R.id.txtTipoDocumento);
        txtDocumento = (EditText) view.findViewById(R.id.txtDocumento);
        txtSexo = (EditText) view.findViewById(R.id.txtSexo);
        btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
        txtTipoDocumento.setClickable(true);
        txtSexo.setClickable(true);
        txtFormularioRegresoClases = view.findViewById(R.id.txtFormulario);
        tipoFranquicia = this.getArguments().getString("tipoFranquicia");
        cantIntentos = 0;
        txtTipoDocumento.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Only these four types can be picked, although the accept handler also maps other
                // abbreviations.
                final CharSequence[] items = {"DNI", "LC", "LE","PAS"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Tipo documento");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the index tapped, so it always falls within items.
                        String seleccion = (String) items[item];
                        txtTipoDocumento.setText(seleccion);
                    }
                });
                builder.create().show();


            }
        });
        txtSexo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CharSequence[] items = {"Masculino", "Femenino"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Sexo");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        String seleccion = (String) items[item];
                        txtSexo.setText(seleccion);
                    }
                });
                builder.create().show();


            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipoDocumento = txtTipoDocumento.getText().toString();
                nroDocumento = txtDocumento.getText().toString().trim();
                sexo = txtSexo.getText().toString();
                // Strips every non-digit after trimming, e.g. "20.345.678" becomes "20345678", so
                // a number made only of punctuation counts as empty below.
                nroDocumento=nroDocumento.replaceAll("\\D+","");
                // All three fields must be non-empty; otherwise the else branch reports the first
                // missing one, in field order.
                if (tipoDocumento.length() > 0 && nroDocumento.length() > 0 && sexo.length() > 0) {
                    // Each replace runs on the whole string in turn. For the picker values each
                    // ends as one digit: "PAS" matches nothing until the fifth call and becomes
                    // "5", and the later "DE" and "CF" calls find nothing in a digit.
                    tipoDocumento=tipoDocumento.replace("DNI", "1");
                    tipoDocumento=tipoDocumento.replace("LC", "2");
                    tipoDocumento=tipoDocumento.replace("LE", "3");
                    tipoDocumento=tipoDocumento.replace("CI", "4");
                    tipoDocumento=tipoDocumento.replace("PAS", "5");
                    tipoDocumento=tipoDocumento.replace("DE", "7");
                    tipoDocumento=tipoDocumento.replace("CF", "8");
                    // "Masculino" becomes "M" and "Femenino" becomes "F".
                    sexo=sexo.replace("Masculino","M");
                    sexo=sexo.replace("Femenino","F");
                    //-------------- Consultar existencia de trámite en BD--------------
                    consultarExistenciaTramiteAsync =new consultarExistenciaTramite(nroDocumento);
                    // The existence check receives only the cleaned number. consultarWS is started
                    // from its onPostExecute, after this check has finished.
                    consultarExistenciaTramiteAsync.execute();
                    //---------------------------------------------------
                }
                else {
                    if(tipoDocumento.length()==0)
                        Dialog("Franquicias", "Ingrese tipo de documento");
                    else if(nroDocumento.length()==0)
                        Dialog("Franquicias","Ingrese número de documento");
                    else if(sexo.length()==0)
                        Dialog("Franquicias", "Ingrese sexo");
                }

            }
        });
        txtFormularioRegresoClases.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the school half-fare request page in whatever app handles ACTION_VIEW for
                // web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rosario.gob.ar/inicio/solicitar-medio-boleto-escolar"));
                startActivity(intent);
            }

        });
        return view;
    }

    /**
     * Shows the message through a DialogMessage with "titulo" and "mensaje" arguments. Any
     * exception, such as getActivity() returning null once the fragment is detached, is swallowed
     * and the message is simply not shown.
     */
    private void Dialog(String title, String message) {

        try {
            Bundle args = new Bundle();
            args.putString("titulo", title);
            args.putString("mensaje", message);

            DialogFragment newFragment = new DialogMessage();
            newFragment.setArguments(args);
            newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
        } catch (Exception ex) {

        }

    }
    /**
     * Cancelling stops the tasks from reaching onPostExecute after the fragment leaves the screen;
     * each task's onCancelled closes its progress dialog instead. Separate try blocks keep one
     * failure from skipping the other cancel.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if ( consultarExistenciaTramiteAsync != null) {
                consultarExistenciaTramiteAsync.cancel(true);
            }
        } catch (Exception ex) {
        }
        try {
            if ( consultarWSAsync != null) {
                consultarWSAsync.cancel(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Posts the form to the franchise web service and picks the next screen from the reply. On a
     * connection failure it restarts itself once, as governed by cantIntentos.
     */
    private class consultarWS extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Built in onPreExecute on the main thread and dismissed in onPostExecute or
            // onCancelled, so each way out of the task closes it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("Trámite franquicia");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Making HTTP request

            StringBuilder result = new StringBuilder();
            // Reset on each run so a failure from an earlier attempt does not carry over.
            errorConexion = 0;
            try {
                // Applies the same digit filter again; nroDocumento is already digits-only from
                // the accept handler, so this leaves it unchanged.
                nroDocumento=nroDocumento.replaceAll("\\D+","");
                // In milliseconds, used both for connecting and for waiting for data.
                int timeout = 15000;
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
                HttpConnectionParams.setSoTimeout(httpParameters, timeout);
                httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppostreq = new HttpPost("https://www.rosario.gob.ar/franquiciamayores/json/franquiciaRest.htm");


                // The capacity 2 is only an initial size; the list grows to hold all five pairs.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("tipoDoc",tipoDocumento));
                nameValuePairs.add(new BasicNameValuePair("nroDoc",nroDocumento));
                nameValuePairs.add(new BasicNameValuePair("sexo",sexo));
                nameValuePairs.add(new BasicNameValuePair("tipoFranquicia",tipoFranquicia));
                // A fixed value sent with every request alongside the form parameters.
                nameValuePairs.add(new BasicNameValuePair("seguridad","d3NmcmFucXVpY2lhcmVzdA=="));
                httppostreq.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Any exception here or above, including timeouts, sets errorConexion and leaves
                // result empty. A non-200 status is not treated as an error, and its body is
                // parsed like any other.
                HttpResponse httpresponse = httpclient.execute(httppostreq);
                // Read Server Response

                String respuesta = EntityUtils.toString(httpresponse.getEntity());

                result.append(respuesta);
            } catch (Exception e) {
                errorConexion = 1;
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            if(errorConexion==0) {
                try {

                    // The reply must be a JSON array; any other body throws and ends in the "Error
                    // en envío de datos" dialog.
                    JSONArray json = new JSONArray(result);

                    // Respuesta de 6 elementos: código en la posición 0 y mensaje en la 5
                    if (json.length() == 6) {
                        String codigo = json.getString(0);
                        String tipo = json.getString(1);
                        String area = json.getString(2);
                        String categoria = json.getString(3);
                        String tipoCat = json.getString(4);
                        String mensaje = json.getString(5);
                        respuestaWS=mensaje;
                        // Removes two spellings of a photo-upload sentence, differing only by the
                        // space after the comma, then capitalises the first letter. For example,
                        // "...mediante App MOVI y presentarte" becomes "Presentarte". An empty
                        // remainder makes substring throw and lands in the catch.
                        respuestaWS=respuestaWS.replace("Deberás subir una foto, con fondo blanco, mediante App MOVI y ","");
                        respuestaWS=respuestaWS.replace("Deberás subir una foto, con fondo blanco,mediante App MOVI y ","");
                        respuestaWS=respuestaWS.substring(0, 1).toUpperCase() + respuestaWS.substring(1);
                        // The codes handled depend on the franchise type: types "1" and "8" use
                        // 76, 77 and 78, while type "2" uses 80. Every other code shows mensaje as
                        // received, not the cleaned respuestaWS.
                        if(tipoFranquicia.equals("1") || tipoFranquicia.equals("8")) {
                            // For 77 and 78 the raw mensaje is shown first, and only its OK button
                            // opens a second dialog offering the web preinscription.
                            if(codigo.equals("77")||codigo.equals("78"))
                            {
                                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
                                // setear título
                                alertDialogBuilder.setTitle("Franquicias");
                                alertDialogBuilder.setIcon(R.drawable.icono1);

                                // establecer el resto de los componentes (por ejemplo el mensaje)
                                alertDialogBuilder
                                        .setMessage(mensaje)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                //-----------------------
                                                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
                                                // setear título
                                                alertDialogBuilder.setTitle("Franquicias");
                                                alertDialogBuilder.setIcon(R.drawable.icono1);
                                                // establecer mensaje
                                                alertDialogBuilder
                                                        .setMessage("Debe realizar la preinscripción desde la página web para poder seguir el trámite. ¿Desea realizarla ahora?")
                                                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                                // Opens the preinscription page in a browser.
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rosario.gob.ar/franquicias/ingresar.do?accion=ingresar"));
                                                                startActivity(intent);

                                                            }
                                                        })
                                                        .setNeutralButton("Copiar link", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                                // Copies to the clipboard the same link that the
                                                                // "Sí" button opens.
                                                                ClipboardManager clipboard = (ClipboardManager)
                                                                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                                ClipData clip = ClipData.newPlainText("URL", "https://www.rosario.gob.ar/franquicias/ingresar.do?accion=ingresar");
                                                                clipboard.setPrimaryClip(clip);
                                                                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                                        "Link copiado al portapapeles", Toast.LENGTH_LONG);
                                                                toast.show();
                                                            }
                                                        })
                                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();

                                                            }
                                                        });
                                                // crear alerta
                                                android.app.AlertDialog alertDialog = alertDialogBuilder.create();

                                                // mostrar alerta
                                                alertDialog.show();

                                                //-----------------------
                                            }
                                        });
                                // crear alerta
                                android.app.AlertDialog alertDialog = alertDialogBuilder.create();

                                // mostrar alerta
                                alertDialog.show();
                            }//Código 77 y 78
                            else if(codigo.equals("76")){
                                // Code 76 moves on to FranquiciasMayores. The replace is committed
                                // without addToBackStack, so Back does not return to this form.
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                FranquiciasMayores newFragment = new FranquiciasMayores();

                                Bundle args = new Bundle();
                                // Passes the displayed text, e.g. "DNI", rather than the digit
                                // code sent to the service, while sexo and nroDocumento are the
                                // coded values. "tipo" carries tipoFranquicia.
                                args.putString("tipoDocumento", txtTipoDocumento.getText().toString());
                                args.putString("sexo", sexo);
                                args.putString("nroDocumento", nroDocumento);
                                args.putString("tipo", tipoFranquicia);
                                newFragment.setArguments(args);
                                fragmentTransaction.replace(R.id.content_frame, newFragment);
                                fragmentTransaction.commit();
                            }//Código 76
                            else{
                                Dialog("Franquicias", mensaje);
                            }//Otros mensajes
                        }
                        else if(tipoFranquicia.equals("2")) {
                            // Type "2" has one success code, 80, which opens the same next screen
                            // with the same arguments as code 76.
                            if (codigo.equals("80")) {
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                FranquiciasMayores newFragment = new FranquiciasMayores();

                                Bundle args = new Bundle();
                                args.putString("tipoDocumento", txtTipoDocumento.getText().toString());
                                args.putString("sexo", sexo);
                                args.putString("nroDocumento", nroDocumento);
                                args.putString("tipo", tipoFranquicia);
                                newFragment.setArguments(args);
                                fragmentTransaction.replace(R.id.content_frame, newFragment);
                                fragmentTransaction.commit();
                            }//Código 80
                            else {
                                Dialog("Franquicias", mensaje);
                            }//Otros mensajes
                        }
                    }
                    // A two-element reply means no record. Replies of any length other than 2 or 6
                    // produce no message; only the progress dialog closes.
                    if (json.length() == 2) {
                        Dialog("Franquicias", "No se encontraron datos");
                    }//No se encontraron datos
                } catch (Exception ex) {
                    Dialog("Franquicias", "Error en envío de datos");
                    ex.printStackTrace();
                }//Fin de Try-Catch
                // Dismissed after the catch, so it closes whether or not parsing succeeded.
                dialog.dismiss();
            }//Error de conexión=0
            else
            {
                dialog.dismiss();
                // With cantIntentos starting at 0, the first failure retries once (cantIntentos
                // becomes 1) and a second failure shows the outage message. The retry reuses the
                // already-coded field values.
                if(cantIntentos < 1) {
                    cantIntentos++;
                    // A new task is needed because an AsyncTask can execute only once; storing it
                    // lets onPause cancel the retry as well.
                    consultarWSAsync = new consultarWS();
                    consultarWSAsync.execute();
                }
                else{
                    Dialog("Franquicias", "Servicio momentáneamente interrumpido, por favor reintente más tarde");
                }
            }


        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so it is the only place the dialog
            // closes in that case.
            dialog.dismiss();
        }

    }
    /**
     * Asks a registry service whether a franchise request already exists for a document number,
     * and starts consultarWS only when it does not.
     */
    private class consultarExistenciaTramite extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;
        /**
         * Accumulates the response body. As a field, it keeps whatever was read before an error.
         */
        StringBuilder json = new StringBuilder();
        String rutaVar;
        public consultarExistenciaTramite(String ruta) {
            // Only the document number is passed; it becomes the "ruta" query parameter.
            this.rutaVar = ruta ;

        }
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Verificando datos...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("Trámite franquicia");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // The number is concatenated without URL encoding. It is digits-only from the
                // accept handler, so it needs no escaping.
                URL url = new URL("http://203.0.113.10/registromovi/RegistroMovi.asmx/obtenerExistenciaTramite?ruta=" + rutaVar+"&clave=YOUR_CLAVE");
                HttpURLConnection conn = null;

                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Reads the body in 1024-character chunks until end of stream; the reader
                    // decodes with the platform default charset.
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());
                    char[] buff = new char[1024];
                    int nch;
                    while ((nch = in.read(buff)) != -1) {
                        json.append(buff, 0, nch);

                    }
                } catch (IOException ex) {


                } finally {
                    // Disconnect runs whether or not reading failed.
                    if (conn != null) {
                        conn.disconnect();

                    }

                }
            } catch (Exception ex) {

            }
            // Read and connection errors are swallowed. A failed lookup therefore returns an empty
            // or partial string, which onPostExecute treats as no existing request.
            return json.toString();

        }
        @Override
        protected void onPostExecute(String result) {
            // Strips double quotes, so a reply of EXISTE_FRANQUICIA wrapped in quotes still
            // matches the exact comparison below.
            result=result.replace("\"","");
            dialog.dismiss();
            if(result.equals("EXISTE_FRANQUICIA")){
                Dialog("Franquicias", "Ya se realizó el trámite de franquicia para este número de documento");
            }
            else {
                // Any other reply, including an empty one from a failed lookup, goes on to the web
                // service only if Utils.verificarConexion returns true for the activity.
                if(Utils.verificarConexion(getActivity()))
                    {
                        // consultarWS works from the fields set by the accept handler, not from
                        // rutaVar.
                        consultarWSAsync = new consultarWS();
                        consultarWSAsync.execute();
                    }
                else{
                    Dialog("Franquicias", "No se pudo conectar con el servidor . Verifique su conexión a " +
                            "internet ");
                }
            }

        }

        @Override
        protected void onCancelled() {
            // Closes this task's own progress dialog when onPause cancels it.
            dialog.dismiss();
        }

    }
}
