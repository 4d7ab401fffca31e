/*
 * Downloads news items from a web endpoint page by page, parses them with Jsoup and lists them;
 * tapping a row opens the Post activity with that item's code. The obtenerNoticias task shows a
 * progress dialog and fills arraylist on a worker thread from up to six pages. It then drops
 * entries with repeated descriptions and either binds the list through SpecialAdapter or shows an
 * error dialog. onPause cancels an unfinished task and closes the dialog, and onResume starts a
 * new task when the previous one was cancelled, so returning to the screen reloads the list.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.app.Post;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NoticiasEMR extends Fragment{

    View view;
    ListView listview;
    ArrayList<HashMap<String, String>> arraylist;
    /**
     * Each request appends the code of the last item read on the previous page; the first request
     * appends nothing.
     */
    String url = "http://www.etr.gov.ar/ajax/getMasNovedades.php?inicio=NaN&id_inicio_info=";
    ProgressDialog mProgressDialog;
    /**
     * Reset to 0 at the start of each fetch and set to 1 when a page request throws IOException;
     * onPostExecute reads it to choose between the list and the error dialog.
     */
    int errorConexion;
    WebView webview;
    private obtenerNoticias obtenerNoticiasAsync = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.noticias_emr, container, false);

        listview = (ListView) view.findViewById(R.id.listview);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The code is read from the row's codNoticia view, which the adapter fills from
                // the map's codNoticia key.
                TextView textCodNoticia = (TextView) view.findViewById(R.id.codNoticia);
                String cod_noticia = textCodNoticia.getText().toString();

                Intent i = new Intent(getActivity(), Post.class);
                i.putExtra("codNoticia", cod_noticia);
                startActivity(i);
            }

        });


        obtenerNoticiasAsync = new obtenerNoticias();
        obtenerNoticiasAsync.execute();

        return view;
    }

    public void onBackPressed() {
        if(obtenerNoticiasAsync != null) obtenerNoticiasAsync.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an unfinished load is cancelled, so a completed list is kept and onResume does not
        // fetch it again.
        if(obtenerNoticiasAsync != null && obtenerNoticiasAsync.getStatus() != AsyncTask.Status.FINISHED) obtenerNoticiasAsync.cancel(true);
        if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isCancelled is true only after onPause stopped a running load; a new task is created
        // because an AsyncTask instance can execute only once.
        if(obtenerNoticiasAsync != null && obtenerNoticiasAsync.isCancelled()){
            obtenerNoticiasAsync = new obtenerNoticias();
            obtenerNoticiasAsync.execute();
        }
    }


    /**
     * Passes title and message as arguments to a DialogMessage shown through the activity's
     * support fragment manager.
     */
    private void Dialog(String titulo, String mensaje) {
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
														
    
    private class obtenerNoticias extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the fetch; onPostExecute dismisses it on both the
            // success and the error path.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Noticias");
            mProgressDialog.setMessage("Cargando noticias...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIcon(R.drawable.icono1);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            errorConexion = 0;
            arraylist = new ArrayList<>();
            String idInicio = "";

            try {
                // cada página siguiente se pide a partir del último id leído
                for (int p = 0; p < 6; p++){
                    // An IOException from any page ends the loop and marks the load as failed, so
                    // a partial list is never shown.
                    Document doc = Jsoup.connect(url + idInicio).get();
                    Elements figcaptions = doc.select("figcaption");

                    for (Element figcaption : figcaptions) {
                        HashMap<String, String> map = new HashMap<>();

                        String textSTR =  figcaption.text();

                        String figcaptionHtml = figcaption.outerHtml();
                        // The lazy group takes the text after "info=" up to the next '>', and the
                        // while loop keeps the last match; for example info="123"> gives "123",
                        // and the quote removal below leaves 123.
                        Pattern patron = Pattern.compile("info=(.*?)>");
                        Matcher matcher = patron.matcher(figcaptionHtml);
                        // idInicio is both the item's code and the paging cursor: after a page it
                        // holds the code of that page's last figcaption, and an item with no match
                        // leaves it empty.
                        idInicio = "";

                        while( matcher.find()) {
                            idInicio = matcher.group(1);
                        }

                        idInicio = idInicio.replace("\"","");

                        // titulo stays empty; the row text is the figcaption's plain text under
                        // descripcion.
                        map.put("titulo", "");
                        map.put("descripcion", textSTR);
                        map.put("codNoticia", idInicio);

                        arraylist.add(map);
                    }

                }

                // elimina noticias con descripción repetida
                for(int p = 0; p < 4; p++){
                    // In each pass the first entry with a given description is kept and later
                    // equal ones are removed; the enclosing loop repeats the whole sweep four
                    // times.
                    for (int i = 0; i < arraylist.size(); i++){
                        String noticia1 = arraylist.get(i).get("descripcion");
                        for (int n = i+1; n < arraylist.size(); n++){
                            String noticia2 = arraylist.get(n).get("descripcion");
                            if(noticia1.equals(noticia2)) arraylist.remove(n);
                        }
                    }
                }

            } catch (IOException e) {
                errorConexion = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (errorConexion == 0){
                // The three keys map in order onto the row's titulo, descripcion and codNoticia
                // views.
                SpecialAdapter adapter = new SpecialAdapter(getActivity(), arraylist,
                        R.layout.noticias_item, new String[] { "titulo", "descripcion", "codNoticia" },
                        new int[] { R.id.titulo, R.id.descripcion, R.id.codNoticia });

                listview.setAdapter(adapter);
                mProgressDialog.dismiss();
            }
            else {
                mProgressDialog.dismiss();
                Dialog("Noticias", "No se pudo contactar con el servidor. Verifique su conexi\u00f3n a internet");
            }
        }
    }

}
