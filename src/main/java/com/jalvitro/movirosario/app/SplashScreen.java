package com.jalvitro.movirosario.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.Variables;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * Launcher: reads the configuration into MainActivity's statics and, when the server has a newer
 * route database than the one loaded before, downloads it into tup.db with the points of interest
 * from assets; then opens the accessible menu or MainActivity, as prefModoAccesibilidad says.
 */
public class SplashScreen extends Activity {
    public static String tarifaTaxi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new cargarDatos().execute();
    }

    private static String leer(String direccion) throws Exception {
        StringBuilder resultado = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(new URL(direccion).openStream(), "UTF-8"));
        for (String linea; (linea = in.readLine()) != null; ) {
            resultado.append(linea);
        }
        in.close();
        return resultado.toString();
    }

    private class cargarDatos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject parametros = new JSONObject(leer(Variables.URL_PARAMETROS));
                MainActivity.msjErrorCuandoLlega = parametros.getString("msjErrorCuandoLlega");
                MainActivity.msjPuntosRecarga = parametros.getString("msjPuntosRecarga");
                MainActivity.maxHoraProgramada = parametros.getInt("maxHoraProgramada");
                MainActivity.direccionIP = parametros.getString("direccionIP");
            } catch (Exception e) {
            }
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
                int version = new JSONObject(leer(Variables.URL_VERSION)).getInt("version");
                if (version > prefs.getInt("prefVersionBD", 0)) {
                    Variables.urlDB = new JSONObject(leer(Variables.URL_LINKDB)).getString("link");
                    File archivo = getDatabasePath(Variables.nombreDB + "OLD");
                    InputStream in = new URL(Variables.urlDB).openStream();
                    OutputStream out = new FileOutputStream(archivo);
                    byte[] buff = new byte[8192];
                    for (int read; (read = in.read(buff)) != -1; ) {
                        out.write(buff, 0, read);
                    }
                    out.close();
                    in.close();

                    DataBase db = new DataBase(SplashScreen.this);
                    db.AttachDB(archivo.getAbsolutePath());
                    db.Close();

                    // AttachDB leaves puntos_interes alone: it is filled from the app's own list.
                    SQLiteDatabase tup = openOrCreateDatabase(Variables.nombreDB, MODE_PRIVATE, null);
                    tup.delete("puntos_interes", null, null);
                    BufferedReader puntos = new BufferedReader(new InputStreamReader(getAssets().open("puntos_interes.csv"), "UTF-8"));
                    for (String linea; (linea = puntos.readLine()) != null; ) {
                        tup.execSQL("INSERT INTO puntos_interes VALUES (?,?,?)", linea.split(";"));
                    }
                    puntos.close();
                    tup.close();

                    prefs.edit().putInt("prefVersionBD", version).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Intent intent = new Intent(SplashScreen.this, MainActivity.class);
            if (PreferenceManager.getDefaultSharedPreferences(SplashScreen.this).getBoolean("prefModoAccesibilidad", false)) {
                // Acc_Menu is not in the build yet: opened by name.
                intent = new Intent().setClassName(SplashScreen.this, "com.jalvitro.movirosario.accesibilidad.Acc_Menu");
            }
            startActivity(intent);
            finish();
        }
    }
}
