/*
 * Shows the accessible-mode help screen from the acc_voz_ayuda layout, using the light or dark
 * Holo theme according to the "useThemeLight" preference.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.jalvitro.movirosario.R;

public class Acc_VozAyuda extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean useThemeLight = myPrefs.getBoolean("useThemeLight", false);

        // The theme is applied before setContentView so the layout inflates with it; a missing
        // preference gives the dark theme.
        if (useThemeLight) {
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_voz_ayuda);

        Button btnFondoNegro = (Button) findViewById(R.id.btnFondoNegro);
        Button btnFondoBlanco = (Button) findViewById(R.id.btnFondoBlanco);
        Button btnSalirModoAccesible = (Button) findViewById(R.id.btnSalirModoAccesible);
    }
}
