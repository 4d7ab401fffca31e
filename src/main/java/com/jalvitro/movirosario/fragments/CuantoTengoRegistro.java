/*
 * Registers a card for a DNI and a mail address. The button checks the three fields, then
 * RegistrarTarjeta sends them URL-encoded as query parameters to URL_REGISTRO off the main thread.
 * An answer containing "OK" adds CuantoTengoVerificar over this screen; a connection error or any
 * other answer shows a message through DialogMessage.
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
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Card personalization: registers the card for the user's DNI and mail. The server mails a
 * verification code, which the user then enters in CuantoTengoVerificar.
 */
public class CuantoTengoRegistro extends Fragment {

    private EditText txtDNI, txtTarjeta, txtMail;
    private ProgressDialog dialog;
    int errorConexion;
    public static String URL_REGISTRO = "http://203.0.113.10/registromovi/RegistroMovi.asmx/InsertRegistroTarjeta?";
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cuantotengo_registro, container, false);
        txtDNI = (EditText) view.findViewById(R.id.txtDNI);
        txtTarjeta = (EditText) view.findViewById(R.id.txtTarjeta);
        txtMail = (EditText) view.findViewById(R.id.txtMail);
        Button btnEnviar = (Button) view.findViewById(R.id.btnAceptar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fields are checked in this order and only the first failure is shown: the
                // trimmed DNI needs at least 6 characters, the untrimmed card number exactly 17,
                // and the mail any "@".
                if (txtDNI.getText().toString().trim().length() <= 5) {
                    Dialog("Registro tarjeta", "Ingrese un DNI válido");
                } else if (txtTarjeta.getText().length() != 17) {
                    Dialog("Registro tarjeta", "Número de tarjeta inválido, ingrese los 17 dígitos del dorso de su tarjeta");
                } else if (!txtMail.getText().toString().contains("@")) {
                    Dialog("Registro tarjeta", "Ingrese un correo electrónico válido");
                } else {
                    // Only the first 16 of the 17 card characters are sent; "12345678901234567"
                    // goes as "1234567890123456".
                    new RegistrarTarjeta().execute(txtDNI.getText().toString().trim(),
                            txtTarjeta.getText().toString().substring(0, 16), txtMail.getText().toString().trim());
                }
            }
        });
        return view;
    }

    private class RegistrarTarjeta extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setTitle("Registrando tarjeta");
            dialog.setIcon(R.drawable.icono1);
            // Taps outside the dialog cannot close it while the request runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The flag is reset on each run and read in onPostExecute, which runs on the main
                // thread after this method returns.
                errorConexion = 0;
                // Each value is encoded as UTF-8, so an "@" in the mail is sent as "%40".
                String url = URL_REGISTRO + "dni=" + URLEncoder.encode(params[0], "UTF-8") + "&tarjeta=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&mail=" + URLEncoder.encode(params[2], "UTF-8") + "&clave=YOUR_API_KEY";
                return Utils.leer(url, 0, 0);
            } catch (IOException e) {
                errorConexion = 1;
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // This returns early when the fragment is no longer attached, so getFragmentManager
            // and Dialog are never reached.
            if (getActivity() == null) {
                return;
            }
            // A read error takes priority over the answer; otherwise an answer containing "OK"
            // anywhere counts as success.
            if (errorConexion == 1) {
                Dialog("Registro tarjeta", "No se pudo contactar con el servidor. Verifique su conexión a internet");
            } else if (result.contains("OK")) {
                // el código llega por mail y se ingresa en la verificación
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Using add plus hide keeps this fragment and its typed fields alive under the
                // verification screen, and addToBackStack lets Back undo both steps and show it
                // again.
                transaction.add(R.id.content_frame, new CuantoTengoVerificar());
                transaction.hide(CuantoTengoRegistro.this);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                Dialog("Registro tarjeta", "Los datos ingresados no corresponden a una tarjeta válida");
            }
        }
    }

    private void Dialog(String titulo, String texto) {
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", texto);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        // The message is shown through the activity's fragment manager under the tag "TAG", the
        // same way ComoLlegoLineas shows its messages.
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
}
