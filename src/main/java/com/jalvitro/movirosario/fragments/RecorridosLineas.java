/*
 * Downloads the list of transit line routes, or reads it from a cache, and shows it as a tappable
 * list; tapping a line opens a RecorridosMap fragment for that line. onCreateView clears the
 * shared origin and destination coordinates and starts the obtenerLineas task, and the refresh
 * button starts another task that forces a download. The task downloads only when the cached copy
 * is more than 7 days old or a refresh was asked for, and otherwise reads the cached JSON from
 * SharedPrefUtil. It parses the result on the UI thread, caches fresh downloads with their
 * timestamp, and fills the ListView. A connection error shows a dialog and pops the back stack,
 * and onPause or onBackPressed cancel the running task.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.SharedPrefUtil;
import com.jalvitro.movirosario.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecorridosLineas extends Fragment {
    JSONArray lineasArray = null;
    TextView lineas;
    View view;
    /**
     * The endpoint returns a JSON array whose first object has a "children" string that holds the
     * routes array.
     */
    public static final String URL_LINEAS = "http://infomapa.rosario.gov.ar/emapa/tup/cargarParseosTransportePublico.htm";
    ListView list;
    /**
     * Holds one map per row with a single "key" entry; item clicks index it by list position, so
     * its order must match the adapter.
     */
    ArrayList<HashMap<String, String>> oslist = new ArrayList<>();
    private obtenerLineas obtenerLineasAsync = null;
    /**
     * Set by the refresh button and reset only in onCreateView, so every later task on the same
     * view also skips the cache.
     */
    boolean actualizarRecorridos;
    /**
     * Written by doInBackground and read by onPostExecute: 0 means usable data and 1 means the
     * download failed. It is reset to 0 only on the download path.
     */
    int errorConexion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recorridos_lineas, container, false);
        oslist = new ArrayList<>(); //Variable con los recorridos (reinicio el contenido)
        actualizarRecorridos = false;

        Button buttonActualizar = (Button) view.findViewById(R.id.btnActualizar); //Evento del boton actualialzar (fuerza actualizar recorridos)
        buttonActualizar.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        actualizarRecorridos = true;
                        obtenerLineasAsync = new obtenerLineas();
                        obtenerLineasAsync.execute();
                    }
                });


        // Clears the static coordinates held by ComoLlegoOrigen and ComoLlegoDestino each time
        // this view is built.
        ComoLlegoOrigen.coordenadasOrigen = "";
        ComoLlegoDestino.coordenadasDestino = "";

        try{
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }catch(Exception e){ }

        return view;
    }

    /**
     * Fragment has no back-key callback, so this runs only when other code calls it.
     */
    public void onBackPressed()
    {
        if(obtenerLineasAsync!=null){
            obtenerLineasAsync.cancel(true);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // Cancelling with true interrupts the worker thread, and onCancelled then runs in place of
        // onPostExecute, so the list is not filled.
        if(obtenerLineasAsync!=null){
            obtenerLineasAsync.cancel(true);
        }
    }

    private class obtenerLineas extends AsyncTask<String, String, String> {

        long diferenciaDias = 0;
        private ProgressDialog pDialog;
        protected void onPreExecute() {
            super.onPreExecute();
            lineas = (TextView)getActivity().findViewById(R.id.lblTxt);
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Obteniendo lineas...");
            pDialog.setTitle("Recorridos");
            pDialog.setIcon(R.drawable.icono1);
            pDialog.setIndeterminate(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String getLineas;
            long fechaUltimaAct;

            try{
                fechaUltimaAct = new SharedPrefUtil(getActivity()).getRecorridosUltimaFecha();
                // No stored timestamp reads as 0. Using 50000 ms after the epoch gives an age of
                // thousands of days, which forces a first download.
                if(fechaUltimaAct==0){
                    fechaUltimaAct = 50000;
                }
                // Integer division truncates, so 7 days 23 hours gives 7, which fails the >7 test
                // and still uses the cache.
                diferenciaDias = (new Date().getTime() - fechaUltimaAct)/1000/60/60/24;
            }catch (Exception e){
                // 10 is above the 7-day threshold, so a failure to read the date or a forced
                // refresh both lead to a download.
                diferenciaDias = 10;
            }
            if(actualizarRecorridos){
                diferenciaDias = 10;
            }

            if(diferenciaDias>7){

                errorConexion = 0;
                HttpURLConnection connection = null;
                InputStreamReader reader = null;
                StringBuilder buffer = new StringBuilder();

                try
                {
                    URL url = new URL(URL_LINEAS);
                    connection = (HttpURLConnection) url.openConnection();

                    // A timeout raises an IOException subclass, which lands in the catch below and
                    // sets errorConexion to 1.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(6000);

                    reader = new InputStreamReader(connection.getInputStream());

                    int isr;
                    char[] inputBuffer = new char[1024];
                    // Only the isr characters actually read are appended. The reader uses the
                    // platform default charset.
                    while((isr = reader.read(inputBuffer))!= -1)
                    {
                        buffer.append(inputBuffer, 0, isr);
                    }
                }catch(IOException e){
                    errorConexion = 1;
                }finally{
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // After a failure the buffer may be empty or partial, but onPostExecute skips
                // parsing because errorConexion is 1.
                getLineas = buffer.toString();
            }else{
                // The cached path does no network work and leaves errorConexion unchanged.
                getLineas = new SharedPrefUtil(getActivity()).getRecorridos();   //obtengo recorridos de SharedPrefUtil

            }

            return getLineas;
        }
        protected void onPostExecute(String a) {
            pDialog.dismiss();
            Utils.getLocationPermission(getActivity(),getActivity());   //verifica el permiso de ubicación

            // Clearing before rebuilding stops repeated refreshes from duplicating rows.
            oslist.clear();

            if(errorConexion == 0){
                try {
                    JSONArray jsonArray1 = new JSONArray(a);
                    // "children" holds a JSON array stored as a string, so it is parsed a second
                    // time below.
                    String children = jsonArray1.getJSONObject(0).getString("children"); //Separa el nodo children, donde estan las recorridos
                    JSONArray jsonArray = new JSONArray(children);
                    // Both parses above must succeed before anything is stored, so a malformed
                    // download throws before it reaches the cache.
                    if(diferenciaDias>7){//Si es nuevo resultado de AsyncTask guardo en SharedPrefUtil
                        try{
                            SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(getActivity());
                            // Responses of 100 characters or fewer are not stored, but the
                            // timestamp below is still updated. The old cache is then reused for
                            // the next 7 days.
                            if(a.length()>100){
                                sharedPrefUtil.setRecorridos(a);
                            }
                            sharedPrefUtil.setRecorridosUltimaFecha(new Date().getTime());
                        }catch (Exception e){ }

                    }
                    // The adapter and click listener are rebuilt on every pass, so the last pass
                    // binds the full list. An empty array never sets an adapter, and the ListView
                    // keeps its previous contents.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("key"); //cargo key con el numero de recorrido

                        HashMap<String, String> map = new HashMap<>();
                        map.put("key", id);
                        oslist.add(map);
                        // The list is looked up through the activity, not through this fragment's
                        // own view.
                        list = (ListView) getActivity().findViewById(R.id.list);
                        //Muestro todos las recorridos en la ListView
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), oslist,
                                R.layout.custom_lineas_list,
                                new String[]{"key"}, new int[]{R.id.lblTxt});

                        list.setAdapter(adapter);

                        //Acción al seleccionar una linea en la lista
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                //Si existe el fragmento txtPickerOutput lo quito
                                if(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null) {
                                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                                    fragmentTransaction.commit();
                                }

                                // The map is added on top of content_frame and put on the back
                                // stack, so Back returns to this list.
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                RecorridosMap fragment = new RecorridosMap();
                                fragmentTransaction.add(R.id.content_frame, fragment);


                                Bundle bundle = new Bundle();
                                // The tapped row's "key" is passed to the map under the name
                                // "linea".
                                bundle.putString("linea", oslist.get(position).get("key"));
                                fragment.setArguments(bundle);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{

                Dialog("Recorridos","No se pudo contactar con el servidor. Verifique su conexión a internet"); //Aviso de error
                // After a connection failure the user is sent back to the previous fragment rather
                // than left on an empty list.
                getActivity().getSupportFragmentManager().popBackStack(); //Vuelvo al fragmento anterior

            }

        }
        protected void onCancelled(){
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Calls cancel on the task stored in the field, which is the same task only if no
            // newer one has replaced it.
            obtenerLineasAsync.cancel(true);
        }
    }



    /**
     * Puts the title and message under "titulo" and "mensaje" as DialogMessage arguments and shows
     * it with the activity's support fragment manager under tag "TAG".
     */
    private void Dialog(String title, String texto){
        Bundle args = new Bundle();
        args.putString("titulo", title);
        args.putString("mensaje", texto);

        DialogFragment newFragment = new DialogMessage();

        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }



}
