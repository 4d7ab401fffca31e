/*
 * Fetches the closures on an AsyncTask and shows them in the ListView. doInBackground POSTs form
 * fields with Apache HttpClient and parses a JSON array. It keeps only the entries whose
 * id_subtipo is "1", as title and description rows. onPostExecute shows the list or an error
 * dialog. The lifecycle methods and the task share obtenerCortesAsync. onPause cancels an
 * unfinished task and closes its dialog, and onResume starts a new fetch only when the previous
 * one was cancelled.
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

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the street closures (cortes) of the mobility incident service, one row per closure with
 * the place and the description, as the accessible mode's Acc_Cortes does.
 */
public class CortesTwitter extends Fragment {

    View view;
    ListView listview;
    /**
     * Replaced by a new list at the start of each run, so results from an earlier fetch never mix
     * in.
     */
    ArrayList<HashMap<String, String>> arraylist;
    ProgressDialog mProgressDialog;
    int errorConexion;
    private obtenerCortes obtenerCortesAsync = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.cortes_twitter, container, false);
        listview = (ListView) view.findViewById(R.id.listview);

        obtenerCortesAsync = new obtenerCortes();
        obtenerCortesAsync.execute();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an unfinished task is cancelled. A finished one is never marked cancelled, so
        // onResume does not fetch again a list that is already shown.
        if (obtenerCortesAsync != null && obtenerCortesAsync.getStatus() != AsyncTask.Status.FINISHED) obtenerCortesAsync.cancel(true);
        // A cancelled task never reaches onPostExecute, so its dialog would otherwise stay open.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes a fetch that onPause interrupted. The first run is started in onCreateView
        // instead, when the task is still null.
        if (obtenerCortesAsync != null && obtenerCortesAsync.isCancelled()) {
            obtenerCortesAsync = new obtenerCortes();
            obtenerCortesAsync.execute();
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

    private class obtenerCortes extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Cortes");
            mProgressDialog.setMessage("Cargando cortes...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIcon(R.drawable.icono1);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            errorConexion = 0;
            arraylist = new ArrayList<HashMap<String, String>>();
            try {
                List<NameValuePair> parametros = new ArrayList<NameValuePair>();
                parametros.add(new BasicNameValuePair("nuevo", "1"));
                parametros.add(new BasicNameValuePair("tipo", "1"));
                parametros.add(new BasicNameValuePair("session_id", "6386725"));
                HttpPost post = new HttpPost(Variables.URL_CORTES);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // The fields are form-encoded as UTF-8, matching the charset stated in the header
                // above.
                post.setEntity(new UrlEncodedFormEntity(parametros, "UTF-8"));
                HttpEntity entity = new DefaultHttpClient().execute(post).getEntity();
                JSONArray json = new JSONArray(EntityUtils.toString(entity));
                // El primer elemento no es una incidencia
                for (int i = 1; i < json.length(); i++) {
                    JSONObject c = json.getJSONObject(i);
                    // Solo los de tipo corte
                    if (c.getString("id_subtipo").equals("1")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Example: a titulo of " X " becomes "CORTE (X)". The description is only
                        // trimmed.
                        map.put("titulo", "CORTE (" + c.getString("titulo").trim() + ")");
                        map.put("descripcion", c.getString("descripcion").trim());
                        arraylist.add(map);
                    }
                }
            } catch (IOException e) {
                errorConexion = 1;
            } catch (JSONException e) {
                errorConexion = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressDialog.dismiss();
            if (errorConexion == 0) {
                // Maps the keys titulo and descripcion to the row's two TextViews, one row per
                // closure in server order.
                SpecialAdapter adapter = new SpecialAdapter(getActivity(), arraylist,
                        R.layout.noticias_item1, new String[]{"titulo", "descripcion"},
                        new int[]{R.id.titulo, R.id.descripcion});
                listview.setAdapter(adapter);
            } else {
                Dialog("Cortes", "No se pudo contactar con el servidor. Verifique su conexi\u00f3n a internet");
            }
        }
    }
}
