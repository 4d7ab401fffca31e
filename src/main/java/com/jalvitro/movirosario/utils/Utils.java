/*
 * Static helpers used across the app. leer downloads a URL body as text, and verificarConexion
 * reports whether a network is active. Two methods rewrite strings through fixed chains of
 * character substitutions, and four methods ask for runtime permissions through the Dexter
 * library. The helpers keep no state and do not call each other, and the permission helpers differ
 * only in the permissions they request.
 */
package com.jalvitro.movirosario.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class Utils {

    /**
     * The whole body of a GET to the address, read as UTF-8. A timeout of 0 waits as long as it takes.
     */
    public static String leer(String direccion, int conexion, int lectura) throws IOException {
        // openConnection does not connect yet; the timeouts must be set before getInputStream
        // opens the connection and sends the GET request.
        HttpURLConnection c = (HttpURLConnection) new URL(direccion).openConnection();
        try {
            c.setConnectTimeout(conexion);
            c.setReadTimeout(lectura);
            // getInputStream throws IOException for HTTP error statuses, so only a successful body
            // is returned; the text is decoded as UTF-8 whatever charset the response declares.
            InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            // Reads up to 1024 chars per pass until read returns -1 at end of stream, appending
            // only the count actually read.
            for (int leidos; (leidos = in.read(buffer)) != -1; ) {
                sb.append(buffer, 0, leidos);
            }
            return sb.toString();
        } finally {
            // Runs after success and after any exception, so the connection is always released.
            c.disconnect();
        }
    }

    public static boolean verificarConexion(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected; a network that is still connecting counts as connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }


    public static String reemplazarCaracteres(String line) {
        // Each replace is literal and works on the result of the previous one, so later steps can
        // rewrite earlier output and the order must be kept. For example, an input "D" ends as
        // "%26", while an input "8", replaced after that step, ends as "D".
        return line.replace("+", "%2B")
                .replace("s", "W")
                .replace("2", "y")
                .replace("D", "%26")
                .replace("`", "2")
                .replace(":", "x")
                .replace("<", "b")
                .replace("7", "o")
                .replace("[", "%5B")
                .replace("i", "B")
                .replace("j", "R")
                .replace("z", "E")
                .replace("#", "%23")
                .replace("f", "O")
                .replace("8", "D")
                .replace("=", "%3D")
                .replace("1", "O")
                .replace("?", ".")
                .replace("w", "I")
                .toString();
    }

    public static String reemplazarCaracteresVar(String line) {
        // A separate chain with its own table and order, under the same sequential rule. For
        // example, "D" still becomes "%26", while "8", handled after that step, becomes "D".
        return line.replace("+", "%2B")
                .replace("k", "A")
                .replace("2", "y")
                .replace("D", "%26")
                .replace("`", "%60")
                .replace(":", ".")
                .replace("<", "%3C")
                .replace("7", "o")
                .replace("[", "%5B")
                .replace("f", "O")
                .replace("{", "%7B")
                .replace("j", "R")
                .replace("#", "%23")
                .replace("W", "v")
                .replace("8", "D")
                .replace("=", "%3D")
                .replace("1", "O")
                .replace("w", "I")
                .replace("~", "%7E")
                .toString();
    }

    /**
     * Asks together for read and write storage, camera and fine location.
     */
    public static void getPermissions(final Context context, final Activity activity) {
        Dexter.withActivity(activity)

                .withPermissions(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ).withListener(new MultiplePermissionsListener() {
            // Nothing happens when all are granted, or when some are denied but can still be asked
            // again; only a permanent denial shows the error_permisos toast.
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error_permisos),
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system dialog without showing any rationale to the
                // user.
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }


    /**
     * Same flow as getPermissions, limited to fine location; the toast is shown through context,
     * not activity.
     */
    public static void getLocationPermission(final Context context, final Activity activity) {
        Dexter.withActivity(activity)

                .withPermissions(
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error_permisos),
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }


    /**
     * Same flow for the camera alone.
     */
    public static void getCameraPermission(final Context context, final Activity activity) {
        Dexter.withActivity(activity)

                .withPermissions(
                        android.Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error_permisos),
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }

    /**
     * Same flow for the camera plus read and write storage.
     */
    public static void getCameraStorePermission(final Context context, final Activity activity) {
        Dexter.withActivity(activity)

                .withPermissions(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error_permisos),
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }
}
