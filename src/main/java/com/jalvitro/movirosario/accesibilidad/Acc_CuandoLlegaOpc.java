/*
 * Menu screen that applies the saved light or dark Holo theme and wires three buttons, each
 * opening one stop-selection screen through abrir.
 */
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
 * "¿Cuándo llega?" in accessible mode: choose the stop from the favourites, the recent queries or
 * by line.
 */
public class Acc_CuandoLlegaOpc extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean useThemeLight = pref.getBoolean("useThemeLight", false);

        if (useThemeLight){
            setTheme(android.R.style.Theme_Holo_Light);
        }else{
            setTheme(android.R.style.Theme_Holo);
        }

        // The theme was set above, before this call, so the inflated views use it.
        setContentView(R.layout.acc_cuandollega_opc);

        abrir((Button) findViewById(R.id.btnFavoritos), Acc_CuandoLlegaFavoritos.class);
        abrir((Button) findViewById(R.id.btnRecientes), Acc_CuandoLlegaRecientes.class);
        abrir((Button) findViewById(R.id.btnPorLinea), Acc_CuandoLlegaPorLinea.class);
    }

    /**
     * Each call captures its own target class, so every button's listener opens its own screen.
     */
    private void abrir(Button boton, final Class<?> pantalla) {
        boton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Acc_CuandoLlegaOpc.this, pantalla));
            }
        });
    }
}
