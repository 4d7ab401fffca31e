/*
 * Checks the balance of a 17-digit card. It validates the number with a check digit, can remember
 * the card in the local database and in the loginPrefs preferences, then queries a remote service
 * in the background and shows the answer in dialogs. onCreateView wires the buttons and links. A
 * valid submit stores or forgets the card and then starts obtenerCuantoTengo, whose doInBackground
 * reads the raw reply and whose onPostExecute parses it on the UI thread. The card number and the
 * errorConexion flag are fields shared between the click handler and that task. A second task
 * records a usage statistic each time the view is created, and both tasks are cancelled on pause
 * or back.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuantoTengoExpress extends Fragment {
    View view;
    /**
     * Set by doInBackground and read by onPostExecute: 0 means the reply body was read and 1 means
     * an IOException occurred. It is reset to 0 at the start of each request.
     */
    int errorConexion;
    private EditText txtTarjeta;
    private Button btnIngresar;
    /**
     * Base query URL; every request URL is rebuilt from this value plus the card digits.
     */
    public static String URL_CUANTOTENGO1 = "http://203.0.113.10/operacionestsc/ServiceTSC.asmx/ObtenerSaldo?tarjeta=";
    /**
     * Holds the full URL of the latest request. It is overwritten from URL_CUANTOTENGO1 before
     * each append, so card numbers from earlier requests never pile up in it.
     */
    public static String URL_CUANTOTENGO = "http://203.0.113.10/operacionestsc/ServiceTSC.asmx/ObtenerSaldo?tarjeta=";
    public static TextToSpeech tts;
    private String cadenaCuantoTengo;
    /**
     * Card number captured on submit and read later by the background task, so it must be set
     * before obtenerCuantoTengo runs.
     */
    private String Tarjeta;
    SharedPreferences prefs;
    EditText Msg;
    private Boolean saveLogin;
    private CheckBox saveCheckBox;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEd;
    private Button recTarjeta;
    private TextView txtRegistrar, txtVerificar;
    private DataBase db;
    /**
     * These three lists are filled in step from the same database rows in the same order. One
     * position in the saved-cards dialog therefore maps to the label, the id and the raw number of
     * a single row.
     */
    ArrayList<String> arrayRecordarDatos = new ArrayList<>();
    ArrayList<Integer> arrayIDDatos = new ArrayList<>();
    ArrayList<String> arrayTarjetaDatos = new ArrayList<>();

    private Boolean guardar;
    private SharedPreferences.Editor guardarPrefsEditor;
    private SharedPreferences guardarPreferences;

    /**
     * Stays null until the first valid submit, which is why the cancel paths check for null first.
     */
    private obtenerCuantoTengo obtenerCuantoTengoAsync = null;
    private guardarEstadistica guardarEstadisticaAsync = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cuantotengo_express, container, false);
        MainActivity.contModoAccesible = 0;
        txtTarjeta = (EditText) view.findViewById(R.id.txtTarjeta);
        btnIngresar = (Button) view.findViewById(R.id.btnIngresar);

        txtRegistrar = (TextView) view.findViewById(R.id.txtRegistrar);
        saveCheckBox = (CheckBox) view.findViewById(R.id.saveLoginCheckBox);
        db = new DataBase(getActivity().getApplicationContext(), 1);

        recTarjeta = (Button) view.findViewById(R.id.recTarjeta);
        txtVerificar = (TextView) view.findViewById(R.id.txtVerificar);

        Utils.getCameraPermission(getActivity(), getActivity());

        txtRegistrar.setText(Html.fromHtml("<u>Personalizar tarjeta</u>"));
        txtVerificar.setText(Html.fromHtml("<u>Verificación de datos</u>"));

        // loginPrefs holds the remember flag and the last card; the same editor is reused later by
        // the submit handler.
        guardarPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        guardarPrefsEditor = guardarPreferences.edit();

        // If remembering was on last time, the last card is prefilled and the box ticked so the
        // user can submit directly.
        guardar = guardarPreferences.getBoolean("guardar", false);
        if (guardar) {
            txtTarjeta.setText(guardarPreferences.getString("Tarjeta", ""));
            saveCheckBox.setChecked(true);
        }

        txtVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adds the verification screen on top and hides this one instead of replacing it,
                // so this fragment keeps its views and the typed number. The back-stack entry lets
                // Back undo both steps and show this screen again.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_frame, new CuantoTengoVerificar());
                transaction.hide(CuantoTengoExpress.this);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        txtRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same overlay pattern as the verification link, here for the registration screen.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_frame, new CuantoTengoRegistro());
                transaction.hide(CuantoTengoExpress.this);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the soft keyboard before any dialog or progress indicator appears.
                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(txtTarjeta.getWindowToken(), 0);

                Tarjeta = txtTarjeta.getText().toString();

                // primer momento: checkear que no exoncentre vacias las cajas de texto
                if (Tarjeta.equals("")) {
                    Dialog("Cuánto Tengo", "Ingrese su número de tarjeta");
                } else if (txtTarjeta.length() != 17) {
                    Dialog("Cuánto Tengo", "Ingrese los 17 dígitos del dorso de su tarjeta");
                } else {
                    // el último dígito verifica el XOR de los dígitos 9 a 16
                    int tarjetaInt = Integer.parseInt(Tarjeta.substring(16, 17));
                    int a1 = Integer.parseInt(Tarjeta.substring(15, 16));
                    int a2 = Integer.parseInt(Tarjeta.substring(14, 15));
                    int a3 = Integer.parseInt(Tarjeta.substring(13, 14));
                    int a4 = Integer.parseInt(Tarjeta.substring(12, 13));
                    int a5 = Integer.parseInt(Tarjeta.substring(11, 12));
                    int a6 = Integer.parseInt(Tarjeta.substring(10, 11));
                    int a7 = Integer.parseInt(Tarjeta.substring(9, 10));
                    int a8 = Integer.parseInt(Tarjeta.substring(8, 9));
                    // Example: with digits 1,2,3,4,5,6,7,8 at indices 8 to 15, the running XOR
                    // goes 3,0,4,1,7,0,8 and ends at 8. The card then passes only if its 17th
                    // digit is 8.
                    String a10 = String.valueOf(a1 ^ a2 ^ a3 ^ a4 ^ a5 ^ a6 ^ a7 ^ a8);
                    // The XOR of digits 0 to 9 can reach 15, so only its last decimal digit is
                    // compared; a result of 12 is checked against 2.
                    String a11 = a10.substring(a10.length() - 1);

                    if (Integer.parseInt(a11) != tarjetaInt) {
                        Dialog("Cuánto Tengo", "El número de tarjeta ingresado es inválido");
                    } else {
                        // A ticked box both stores the card for the saved list and makes it the
                        // prefill for next time; an unticked box forgets it.
                        if (saveCheckBox.isChecked()) {
                            // guardar tarjeta en la db si no existe
                            Boolean existe = false;
                            try {
                                // Scans every saved row, comparing only the card field. If reading
                                // fails partway, existe keeps whatever was found before the
                                // failure.
                                JSONArray tarjetas = db.getTarjetas();
                                for (int i = 0; i < tarjetas.length(); i++) {
                                    JSONObject data_obj = tarjetas.getJSONObject(i);
                                    String dni = data_obj.getString("dni");
                                    String tarjeta = data_obj.getString("tarjeta");
                                    if (tarjeta.equals(Tarjeta)) {
                                        existe = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!existe) {
                                // Stored with an empty first field, matching the empty DNI written
                                // to the preferences.
                                db.addTarjeta("", Tarjeta);
                            }

                            // guarda datos en shared preferences
                            guardarPrefsEditor.putBoolean("guardar", true);
                            guardarPrefsEditor.putString("DNI", "");
                            guardarPrefsEditor.putString("Tarjeta", Tarjeta);
                            guardarPrefsEditor.commit();
                        } else {
                            // clear removes every key in loginPrefs, so the guardar flag is gone
                            // and reads back as false on the next start.
                            guardarPrefsEditor.clear();
                            guardarPrefsEditor.commit();
                        }
                        // procesamos datos
                        obtenerCuantoTengoAsync = new obtenerCuantoTengo();
                        // Started only after validation and persistence, so Tarjeta already holds
                        // the checked 17-digit number when doInBackground reads it.
                        obtenerCuantoTengoAsync.execute();
                    }
                }
            }
        });

        recTarjeta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getTarjetas is read once to test for rows and again to build the list. When
                // there are no rows, a toast is shown instead of an empty dialog.
                if (db.getTarjetas().length() > 0) {
                    String box_title = "Tarjetas guardadas";
                    // Cleared first because the lists are fields; otherwise rows from an earlier
                    // opening would remain and shift every position.
                    arrayIDDatos.clear();
                    arrayTarjetaDatos.clear();
                    arrayRecordarDatos.clear();

                    try {
                        JSONArray tarjetas = db.getTarjetas();
                        for (int i = 0; i < tarjetas.length(); i++) {
                            JSONObject tarjeta_obj = tarjetas.getJSONObject(i);
                            Integer id = tarjeta_obj.getInt("id");
                            String tarjeta = tarjeta_obj.getString("tarjeta");
                            arrayIDDatos.add(id);
                            arrayTarjetaDatos.add(tarjeta);
                            arrayRecordarDatos.add("Tarjeta: " + tarjeta);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CharSequence[] items = arrayRecordarDatos.toArray(new CharSequence[arrayRecordarDatos.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(box_title);
                    // This button only closes the dialog; it has no action of its own.
                    builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    // Tapping a row copies its number into the field without submitting. which is
                    // the row position, which indexes the parallel lists directly.
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String tarjetaGuardada = arrayTarjetaDatos.get(which);
                            txtTarjeta.setText(tarjetaGuardada);
                        }
                    });

                    final AlertDialog ad = builder.create();
                    // The long-click listener is attached in onShow because the dialog's list view
                    // is only usable once the dialog is shown.
                    ad.setOnShowListener(new AlertDialog.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog1) {

                            // una pulsación larga sobre una tarjeta ofrece borrarla
                            ad.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int in, long id) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Confirmar");
                                    builder.setMessage("Está seguro que quiere borrar el registro?");
                                    builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // in is the position of the long-pressed row, mapped
                                            // through arrayIDDatos to its database id.
                                            db.removeTarjeta(arrayIDDatos.get(in));
                                            Toast.makeText(getActivity().getApplicationContext(), "Registro borrado correctamente", Toast.LENGTH_LONG).show();
                                            // Closing the list after a delete means the next
                                            // opening rebuilds it from the database without the
                                            // removed row.
                                            ad.cancel();
                                        }
                                    });
                                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();

                                    // Returning true consumes the long press, so the ordinary item
                                    // click does not also fire and fill the field.
                                    return true;
                                }
                            });
                        }
                    });
                    ad.show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "No existen tarjetas guardadas", Toast.LENGTH_LONG).show();
                }
            }
        });
        try {
            // Records one usage statistic per view creation. Any exception while starting it is
            // ignored, so the screen is still returned.
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Cancels whichever tasks exist, with interruption; the lookup task exists only after a valid
     * submit.
     */
    public void onBackPressed() {
        if (obtenerCuantoTengoAsync != null) {
            obtenerCuantoTengoAsync.cancel(true);
        }
        if (guardarEstadisticaAsync != null) {
            guardarEstadisticaAsync.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops a pending lookup from posting dialogs after the fragment leaves
        // the foreground. Under AsyncTask rules, a cancelled task gets onCancelled instead of
        // onPostExecute.
        if (obtenerCuantoTengoAsync != null) {
            obtenerCuantoTengoAsync.cancel(true);
        }
        if (guardarEstadisticaAsync != null) {
            guardarEstadisticaAsync.cancel(true);
        }
    }

    private class guardarEstadistica extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... arg0) {
            // Runs off the UI thread with a fixed code argument; the task returns nothing useful
            // and its result is not read.
            GuardaEstadistica.insertarEstadistica("3");
            return null;
        }

        protected void onPostExecute(String resultado) {
        }

        protected void onCancelled() {
            guardarEstadisticaAsync.cancel(true);

        }
    }

    /**
     * Shows a message through DialogMessage, passing title and text as fragment arguments, which
     * the fragment manager keeps if the dialog is recreated.
     */
    private void Dialog(String titulo, String mensaje) {
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }

    /** Cuanto Tengo */
    private class obtenerCuantoTengo extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute and dismissed first thing in onPostExecute, so it stays up for
         * the whole request.
         */
        private ProgressDialog dialog;

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Consultando...");
            // Touches outside the dialog do not dismiss it while the request runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cuánto tengo?");
            dialog.show();
        }
        protected String doInBackground(String... arg0){

            StringBuilder sb = new StringBuilder();
            HttpURLConnection httpConnection = null;
            try {
                errorConexion = 0;
                // Only the first 16 digits are sent, because the 17th is the check digit already
                // validated on submit. For card 12345678123456788, the query ends in
                // 1234567812345678.
                String trajetaFormatted = Tarjeta.substring(0, 16);
                URL_CUANTOTENGO = URL_CUANTOTENGO1;
                URL_CUANTOTENGO += trajetaFormatted.trim();
                URL urlConexion = new URL(URL_CUANTOTENGO);
                httpConnection = (HttpURLConnection) urlConexion.openConnection();
                InputStreamReader isr = new InputStreamReader(httpConnection.getInputStream());
                // Reads the body in 1024-char chunks and appends only the count actually read, so
                // a short final chunk adds no stale characters.
                final int UMBRAL = 1024;
                char[] buffer = new char[UMBRAL];
                int cantidad = 0;
                while ((cantidad = isr.read(buffer)) != -1){
                    sb.append(buffer, 0, cantidad);
                }
                return sb.toString();
            }catch (IOException e){
                // On IOException the flag is set, and the partial text returned below is ignored
                // by onPostExecute.
                errorConexion = 1;
            } finally {
                // The connection is disconnected on success and on failure alike.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            return sb.toString();
        }
        protected void onPostExecute(String respuesta) {
            dialog.dismiss();
            if (errorConexion == 0) {
                String resultadoReemplazado = null;
                try {
                    // el servicio devuelve el JSON envuelto en XML
                    resultadoReemplazado = respuesta.replace("<string xmlns=\"http://tempuri.org/\">", "");
                    resultadoReemplazado = resultadoReemplazado.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
                    JSONObject resultado = new JSONObject(resultadoReemplazado);
                    // estado selects the branch. mensaje is read up front because most branches
                    // show it, and a missing key throws into the generic failure dialog below.
                    int estado = resultado.getInt("estado");
                    String mensaje = resultado.getString("mensaje");
                    switch (estado) {
                        case 0:
                            // Balance case: spaces are stripped from saldo before it is shown
                            // together with fecha.
                            JSONObject ultimoSaldo = resultado.getJSONObject("ultimoSaldo");
                            String fecha = ultimoSaldo.getString("fecha");
                            String saldo = ultimoSaldo.getString("saldo");
                            saldo=saldo.replace(" ","");
                            Dialog("Saldo", "Su saldo al " + fecha + " es de " + saldo);
                            break;
                        case 1:
                            Dialog("Cuánto Tengo", mensaje);
                            break;
                        case 2:
                            // Codes 2 and 3 first show an explanatory notice, and only its OK
                            // button then shows the server message. Leaving the notice any other
                            // way skips that message.
                            AlertDialog.Builder msgBox = new AlertDialog.Builder(getActivity());
                            msgBox.setTitle("Cuánto Tengo");
                            msgBox.setIcon(R.drawable.icono1);
                            msgBox.setMessage("En este momento no es posible mostrar el detalle de los movimientos, solo se mostrará el último saldo de la tarjeta");
                            msgBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Dialog("Cuánto Tengo", mensaje);
                                }
                            });
                            msgBox.show();
                            break;
                        case 3:
                            AlertDialog.Builder msgBox1 = new AlertDialog.Builder(getActivity());
                            msgBox1.setTitle("Cuánto Tengo");
                            msgBox1.setIcon(R.drawable.icono1);
                            msgBox1.setMessage("No se realizaron operaciones en los últimos días, por lo que sólo se mostrará el último saldo de la tarjeta, sin el detalle de los movimientos");
                            msgBox1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    Dialog("Cuánto Tengo", mensaje);
                                }
                            });
                            msgBox1.show();
                            break;
                        case 4:
                            // Codes 1, 4 and 5 show the server message as is. An estado outside 0
                            // to 5 matches no case and shows nothing.
                            Dialog("Cuánto Tengo", mensaje);
                            break;
                        case 5:
                            Dialog("Cuánto Tengo", mensaje);
                            break;
                    }
                } catch (Exception e) {
                    // Any parse or missing-key failure, including a body that is not JSON, ends in
                    // the same generic retry message.
                    e.printStackTrace();
                    Dialog("Cuánto Tengo", "No se pudo obtener el saldo de la tarjeta. Intente nuevamente más tarde");
                }
            }
            else
            {
                // Reached only when reading the reply raised an IOException.
                Dialog("Cuánto Tengo", "No se pudo contactar con el servidor. Verifique su conexión a internet");
            }
        }

        protected void onCancelled() {
            obtenerCuantoTengoAsync.cancel(true);
        }
    }
}
