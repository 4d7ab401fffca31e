package com.jalvitro.movirosario.utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the code of a used feature to the app's own statistics service. Called from background
 * threads; a failed send is dropped.
 */
public class GuardaEstadistica {

    public static void insertarEstadistica(String codigo) {
        HttpURLConnection urlConnection = null;
        try {
            // The code is appended unencoded, so callers must pass URL-safe text.
            URL url = new URL("http://203.0.113.10/registromovi/RegistroMovi.asmx/InsertEstadistica?codigo=" + codigo);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Opening the input stream sends the request. The reply body is ignored.
            urlConnection.getInputStream().close();
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
