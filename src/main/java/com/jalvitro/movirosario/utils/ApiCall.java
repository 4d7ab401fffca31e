package com.jalvitro.movirosario.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * The street suggestions of the places service (GeoJSON features whose name holds the text), fetched
 * with Volley; the answer or the error goes to the listeners on the main thread.
 */
public class ApiCall {

    private static final String URL_UBICACIONES = "https://ws.rosario.gob.ar/ubicaciones/public/geojson/ubicaciones/all/all/";

    /**
     * Created once from the application context and shared by all callers, so it never holds on to
     * an activity.
     */
    private static RequestQueue requestQueue;

    public static void make(Context ctx, String texto, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        // Only spaces are escaped. Any other character goes into the path as typed.
        requestQueue.add(new StringRequest(URL_UBICACIONES + texto.replace(" ", "%20"), listener, errorListener));
    }
}
