/*
 * Fetches one news page off the UI thread with Jsoup and shows it in two TextViews. onPreExecute
 * shows a progress dialog, and doInBackground fills the activity's titulo, texto and errorConexion
 * fields. onPostExecute reads those fields to show either the news or a connection toast.
 * onDestroy cancels the task, so a closed screen gets no late result.
 */
package com.jalvitro.movirosario.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shows one news item of the site NoticiasEMR lists: the page of the code given in the extra
 * "codNoticia", its title and its paragraphs.
 */
public class Post extends Activity {

    /**
     * The code from the codNoticia extra is appended to this prefix as is, with no encoding.
     */
    String url = "http://www.etr.gov.ar/noticia.php?info=";
    TextView txtTitulo, txtTexto;
    String titulo, texto;
    int errorConexion;
    private obtenerNoticia obtenerNoticiaAsync = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post);

        txtTitulo = (TextView) findViewById(R.id.titulo);
        txtTexto = (TextView) findViewById(R.id.descripcion);

        obtenerNoticiaAsync = new obtenerNoticia();
        obtenerNoticiaAsync.execute(getIntent().getStringExtra("codNoticia"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the views and the
        // dialog of the destroyed activity are not touched.
        if (obtenerNoticiaAsync != null) obtenerNoticiaAsync.cancel(true);
    }

    private class obtenerNoticia extends AsyncTask<String, Void, Void> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(Post.this);
            mProgressDialog.setTitle("Noticias");
            mProgressDialog.setMessage("Cargando noticia...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIcon(R.drawable.icono1);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(String... codNoticia) {
            // Reset on each run. Only an IOException sets it to 1, and onPostExecute branches on
            // it.
            errorConexion = 0;
            try {
                Document doc = Jsoup.connect(url + codNoticia[0]).get();
                titulo = doc.select("article h1").text();
                texto = "";
                // Each paragraph inside the article adds its text followed by a blank line. The
                // trim in onPostExecute drops the trailing blank line after the last paragraph.
                for (Element parrafo : doc.select("article p")) {
                    texto += parrafo.text() + "\n\n";
                }
            } catch (IOException e) {
                errorConexion = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressDialog.dismiss();
            if (errorConexion == 0) {
                txtTitulo.setText(titulo);
                txtTexto.setText(texto.trim());
            } else {
                Toast.makeText(getApplicationContext(), "No se pudo contactar con el servidor. Verifique su conexi\u00f3n a internet", Toast.LENGTH_LONG).show();
            }
        }
    }
}
