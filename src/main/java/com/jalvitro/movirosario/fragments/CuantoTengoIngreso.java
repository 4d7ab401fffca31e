/*
 * Validates the DNI and card number typed on the screen, then fetches the card's movements in a
 * background task and, when the service answers with estado 0, shows them in CuantoTengoDatos. The
 * click handler copies the trimmed texts into DNI and Tarjeta before starting the task, and
 * doInBackground reads them from there to build the query. The task reports a network failure
 * through errorConexion, which onPostExecute checks on the main thread. Validation, service and
 * connection errors all end in the Dialog helper, and onPause cancels the last query started.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * ¿Cuánto tengo? for a personalised card: the card number and the user's DNI go to
 * ObtenerOperaciones as dataUser ("<tarjeta>-<dni>", as Acc_CuantoTengoIngreso sends it), and the
 * movements it returns are shown by CuantoTengoDatos.
 */
public class CuantoTengoIngreso extends Fragment {
    View view;
    /**
     * 0 after a successful read, 1 when Utils.leer threw IOException; set on the worker thread and
     * read in onPostExecute.
     */
    int errorConexion;
    private EditText txtDNI, txtTarjeta;
    private String DNI, Tarjeta;
    /**
     * The last task started, kept only so onPause can cancel it; null until the first valid click.
     */
    private obtenerOperaciones obtenerOperacionesAsync = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cuantotengo_ingreso, container, false);
        txtDNI = (EditText) view.findViewById(R.id.txtDNI);
        txtTarjeta = (EditText) view.findViewById(R.id.txtTarjeta);
        Button btnIngresar = (Button) view.findViewById(R.id.btnIngresar);

        btnIngresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DNI = txtDNI.getText().toString().trim();
                Tarjeta = txtTarjeta.getText().toString().trim();
                // Checks run in this order, so only the first problem is reported; e.g. an empty
                // DNI with a 4-character card asks for the DNI. The length check counts characters
                // after trimming.
                if (DNI.equals("")) {
                    Dialog("Cuánto Tengo", "Ingrese su DNI");
                } else if (Tarjeta.equals("")) {
                    Dialog("Cuánto Tengo", "Ingrese su número de tarjeta");
                } else if (Tarjeta.length() != 17) {
                    Dialog("Cuánto Tengo", "Ingrese los 17 dígitos del dorso de su tarjeta");
                } else {
                    // A fresh task on every click, since an AsyncTask instance can be executed
                    // only once.
                    obtenerOperacionesAsync = new obtenerOperaciones();
                    obtenerOperacionesAsync.execute();
                }
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (obtenerOperacionesAsync != null) {
            // cancel(true) interrupts the worker, and a cancelled task does not run onPostExecute.
            obtenerOperacionesAsync.cancel(true);
        }
    }

    private void Dialog(String titulo, String mensaje) {
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    private class obtenerOperaciones extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Consultando...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cuánto tengo?");
            dialog.show();
        }

        protected String doInBackground(String... arg0) {
            try {
                errorConexion = 0;
                // The query key is the card, a dash and the DNI: card 12345678901234567 with DNI
                // 30111222 appends 12345678901234567-30111222.
                return Utils.leer(Variables.URL_CUANTOTENGO + Tarjeta + "-" + DNI, 0, 0);
            } catch (IOException e) {
                errorConexion = 1;
                return "";
            }
        }

        protected void onPostExecute(String respuesta) {
            dialog.dismiss();
            if (errorConexion == 0) {
                try {
                    // el servicio devuelve el JSON envuelto en XML
                    String json = respuesta.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "")
                            .replace("<string xmlns=\"http://tempuri.org/\">", "").replace("</string>", "").trim();
                    // A body that is not JSON after unwrapping, or lacks estado, lands in the
                    // catch below and shows the same message as a network failure.
                    JSONObject resultado = new JSONObject(json);
                    if (resultado.getInt("estado") == 0) {
                        Bundle args = new Bundle();
                        args.putString("json", json);
                        CuantoTengoDatos datos = new CuantoTengoDatos();
                        datos.setArguments(args);
                        // Adding over this fragment and hiding it, with a back-stack entry, keeps
                        // the typed fields; Back removes the data view and shows this form again.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.content_frame, datos);
                        transaction.hide(CuantoTengoIngreso.this);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        Dialog("Cuánto Tengo", resultado.getString("mensaje"));
                    }
                } catch (Exception e) {
                    Dialog("Cuánto Tengo", "No se pudo contactar con el servidor. Verifique su conexión a internet");
                }
            } else {
                Dialog("Cuánto Tengo", "No se pudo contactar con el servidor. Verifique su conexión a internet");
            }
        }
    }
}
