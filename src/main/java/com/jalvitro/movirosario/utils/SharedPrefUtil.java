/*
 * Stores two values in the private "MoviPref" preferences file: a string under "RecorridosPref"
 * and a long under "RecorridosFechaPref". Each setter writes synchronously through one shared
 * editor.
 */
package com.jalvitro.movirosario.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {

    private static String TAG = SharedPrefUtil.class.getSimpleName();

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String MOVI_PREF = "MoviPref";

    // Recorridos
    private static final String RECORRIDOS_PREF = "RecorridosPref";
    private static final String RECORRIDOS_FECHA_PREF = "RecorridosFechaPref";

    public SharedPrefUtil(Context context) {
        this._context = context;
        // Mode 0 is Context.MODE_PRIVATE; the single editor created here is reused by both
        // setters.
        pref = _context.getSharedPreferences(MOVI_PREF, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setRecorridos(String recorridos) {

        // commit writes to disk before returning, so it blocks the caller; its success result is
        // ignored.
        editor.putString(RECORRIDOS_PREF, recorridos);

        // commit changes
        editor.commit();
    }

    public String getRecorridos() {
        return pref.getString(RECORRIDOS_PREF, "");
    }

    public void setRecorridosUltimaFecha(long timeFecha) {

        editor.putLong(RECORRIDOS_FECHA_PREF, timeFecha);

        // commit changes
        editor.commit();
    }

    public long getRecorridosUltimaFecha() {
        // Returns 0 when no value has ever been stored.
        return pref.getLong(RECORRIDOS_FECHA_PREF, 0);
    }
}
