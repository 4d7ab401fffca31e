/*
 * Downloads the list of lines from Variables.URL_RECORRIDOS_LINEAS_ADEC on every load, with no
 * cache, and shows each line's name in a list. Tapping a row opens RecorridosMapAdec with that
 * line's id and name. onCreateView and the refresh button each start an obtenerLineas task.
 * onPause cancels a task that has not finished, and onResume starts a new one if the last task was
 * cancelled, so a load cut short by leaving the screen is redone on return.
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
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecorridosLineasAdec extends Fragment {
    JSONArray lineasArray = null;
    TextView lineas;
    View view;
    public static final String URL_LINEAS = Variables.URL_RECORRIDOS_LINEAS_ADEC;
    ListView list;
    /**
     * Each row map holds "idLinea" and "descLinea". Only descLinea is shown, and both are passed
     * to the map fragment on click.
     */
    ArrayList<HashMap<String, String>> oslist = new ArrayList<>();
    private obtenerLineas obtenerLineasAsync = null;
     boolean actualizarRecorridos;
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
                        // Each tap replaces the stored task, so onPause and onResume act only on
                        // the most recent one.
                        actualizarRecorridos = true;
                        obtenerLineasAsync = new obtenerLineas();
                        obtenerLineasAsync.execute();
                    }
                });


        ComoLlegoOrigen.coordenadasOrigen = "";
        ComoLlegoDestino.coordenadasDestino = "";

        try{
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }catch(Exception e){ }

        return view;
    }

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
        // Only a cancelled task is restarted. If a pause interrupts a download, the next resume
        // runs it again, while a finished load is not fetched again after returning from the map.
        if(obtenerLineasAsync!=null && obtenerLineasAsync.isCancelled()){
            obtenerLineasAsync = new obtenerLineas();
            obtenerLineasAsync.execute();
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // The FINISHED check matters because cancel() marks even a completed task as cancelled.
        // Without it, onResume would reload after every pause.
        if(obtenerLineasAsync!=null && obtenerLineasAsync.getStatus() != AsyncTask.Status.FINISHED){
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

            // Reset on every run, since each run always goes to the network.
            errorConexion = 0;
            HttpURLConnection connection = null;
            InputStreamReader reader = null;
            StringBuilder buffer = new StringBuilder();

            try
            {
                URL url = new URL(URL_LINEAS);
                connection = (HttpURLConnection) url.openConnection();

                // Connect waits up to 8 s and each read up to 6 s. A timeout is an IOException and
                // sets errorConexion to 1.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(6000);

                reader = new InputStreamReader(connection.getInputStream());

                int isr;
                char[] inputBuffer = new char[1024];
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
            // On failure this may be empty or partial, and onPostExecute ignores it because
            // errorConexion is 1.
            getLineas = buffer.toString();

            return getLineas;
        }
        protected void onPostExecute(String a) {
            pDialog.dismiss();
            Utils.getLocationPermission(getActivity(),getActivity());   //verifica el permiso de ubicación

            // Clearing first stops a refresh from appending duplicate rows.
            oslist.clear();

            if(errorConexion == 0){
                try {
                    // The response is a top-level array. Each element must have "nombre" and "id";
                    // for example, if element 3 lacks "id", the loop stops with rows 0 to 2
                    // already added and shown.
                    JSONArray jsonArray = new JSONArray(a);


                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String lineaDescarga = jsonObject.getString("nombre") ;
                        String idLinea = jsonObject.getString("id") ;

                        HashMap<String, String> map = new HashMap<>();
                        map.put("idLinea", idLinea);
                        map.put("descLinea", lineaDescarga);
                        oslist.add(map);
                        // The adapter and listener are rebuilt on each pass, so the last pass
                        // binds all rows.
                        list = (ListView) getActivity().findViewById(R.id.list);
                        //Muestro todos las recorridos en la ListView
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), oslist,
                                R.layout.custom_lineas_list,
                                new String[]{"descLinea"}, new int[]{R.id.lblTxt});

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

                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                // The map is added over content_frame and put on the back stack,
                                // so Back returns to this list.
                                RecorridosMapAdec fragment = new RecorridosMapAdec();
                                fragmentTransaction.add(R.id.content_frame, fragment);


                                Bundle bundle = new Bundle();
                                bundle.putString("idLinea", oslist.get(position).get("idLinea"));
                                bundle.putString("descLinea", oslist.get(position).get("descLinea"));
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
                // After a failed download the user is sent back to the previous fragment.
                getActivity().getSupportFragmentManager().popBackStack(); //Vuelvo al fragmento anterior

            }

        }
        /**
         * pDialog is created in onPreExecute, which runs before a cancellation can be delivered.
         */
        protected void onCancelled(){
            pDialog.dismiss();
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
