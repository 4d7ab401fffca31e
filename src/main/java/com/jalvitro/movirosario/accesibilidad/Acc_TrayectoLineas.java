/*
 * Lists bus lines from the local database and, when one is tapped with GPS enabled, opens
 * Acc_Trayecto with that line and a starting coordinate. onCreate copies the coordinate from
 * static fields of Acc_TrayectoDestino and falls back to TrayectoUbicacionMap when the latitude is
 * 0. The background task does no work; onPostExecute reads db.getLineasTrayecto() on the UI thread
 * and turns each JSON object into a row. A tap with the GPS provider off shows a dialog that
 * offers the location settings instead.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.fragments.TrayectoUbicacionMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Acc_TrayectoLineas extends Activity {

    SharedPreferences prefs;
    ListView list;
    JSONArray lineasArray = null;
    TextView lineas;
    View view;
    int contador;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    private obtenerLineas obtenerLineasAsync = null;
    /**
     * Copied once in onCreate, so later changes to the source fields are not seen by this screen.
     */
    double latitud, longitud;

    /**
     * Queried on every tap to check that the GPS provider is on.
     */
    LocationManager mlocManager=null;
    private DataBase db;

    @SuppressWarnings("deprecation")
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

        setContentView(R.layout.acc_cuandollegalinea);

        oslist = new ArrayList<HashMap<String, String>>();

        db = new DataBase(getApplicationContext());

        mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        list = (ListView) findViewById(R.id.list);

        try{
            latitud = Acc_TrayectoDestino.latitud;
            longitud = Acc_TrayectoDestino.longitud;

            // A latitude of exactly 0 counts as "not set"; the fallback then replaces both
            // latitude and longitude.
            if (latitud == 0){
                latitud = TrayectoUbicacionMap.latitud;
                longitud = TrayectoUbicacionMap.longitud;
            }
        } catch (Exception e){
            e.toString();
        }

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

        // A cancelled task skips onPostExecute and goes to onCancelled, which closes the dialog;
        // onResume then builds the list with a new task.
        if (obtenerLineasAsync != null && obtenerLineasAsync.getStatus() != AsyncTask.Status.FINISHED) {
            obtenerLineasAsync.cancel(true);
        }
    }

    private class obtenerLineas extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog = new ProgressDialog(Acc_TrayectoLineas.this);
            dialog.setMessage("Espere por favor..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Returns at once, so the database read in onPostExecute runs on the UI thread right
            // after the dialog appears.
            return "";
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
        }

        protected void onPostExecute(String result) {

            JSONArray paradasArray = new JSONArray();
            // Each object must hold "linea" and "id_linea". A missing key throws JSONException,
            // which ends the loop and keeps only the rows added before it.
            paradasArray = db.getLineasTrayecto();

            try {
                for(int i = 0; i < paradasArray.length(); i++){

                    JSONObject json = paradasArray.getJSONObject(i);

                    String strLinea = json.getString("linea");
                    String strIdLinea = json.getString("id_linea");

                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("linea", strLinea);
                    map.put("idLinea", strIdLinea);

                    // oslist backs the adapter and the click listener, so the row at position i is
                    // entry i of this list.
                    oslist.add(map);

                    list =(ListView)findViewById(R.id.list);

                    // Binds "linea" to R.id.linea and "idLinea" to R.id.idLinea in each row of the
                    // row layout.
                    SpecialAdapter adapter = new SpecialAdapter(Acc_TrayectoLineas.this, oslist,
                            R.layout.acc_custom_cuandollega_list1,
                            new String[] { "linea", "idLinea"}, new int[] {
                            R.id.linea, R.id.idLinea });

                    list.setAdapter(adapter);

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> parent, View view,
                                int position, long id) {

                            // Only the GPS provider counts; network location alone leads to the
                            // dialog, as its message explains.
                            if ( mlocManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){

                                Intent intent = new Intent(Acc_TrayectoLineas.this, Acc_Trayecto.class);

                                String linea = oslist.get(position).get("linea");
                                intent.putExtra("linea", linea);

                                // Sent as double extras under "latitud" and "longitud", the same
                                // keys the line uses.
                                intent.putExtra("latitud", latitud);
                                intent.putExtra("longitud", longitud);

                                startActivity(intent);
                            } else {
                                alertaGPSInactivo();
                            }
                        }
                    });
                }

                // Closed only after every row is read, because the loop depends on the array
                // returned by the database.
                db.Close();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dismissed whether or not parsing succeeded, so the dialog never stays up after the
            // list is built.
            dialog.dismiss();
        }
    }

    /**
     * The positive button opens the system location settings and the negative one only closes the
     * dialog; setCancelable(false) prevents the back key from dismissing it.
     */
    private void alertaGPSInactivo(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Para poder iniciar un trayecto debe activar el GPS. (La ubicación por red no es válida para realizar la navegación) ¿Desea activarlo?")
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }
}
