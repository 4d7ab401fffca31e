package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.jalvitro.movirosario.R;

/**
 * Guided trip in accessible mode: choose the destination first, or the line. The screens it opens
 * are named by class, as they come into the build on their own.
 */
public class Acc_TrayectoOpc extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean useThemeLight = pref.getBoolean("useThemeLight", false);

        // The theme has to be set before setContentView, or the layout is inflated with the theme
        // the activity started with.
        if (useThemeLight){
            setTheme(android.R.style.Theme_Holo_Light);
        }else{
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_trayecto_opc);

        abrir((Button) findViewById(R.id.btnPorDestino), "Acc_TrayectoDestino");
        abrir((Button) findViewById(R.id.btnPorLinea), "Acc_TrayectoLineas");
    }

    /**
     * Makes boton open the accessible screen whose simple class name is pantalla.
     */
    private void abrir(Button boton, final String pantalla) {
        boton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The target is only a string, so a renamed or moved class is not caught at build
                // time; the tap then fails in startActivity.
                Intent intent = new Intent().setClassName(Acc_TrayectoOpc.this, "com.jalvitro.movirosario.accesibilidad." + pantalla);
                startActivity(intent);
            }
        });
    }
}
