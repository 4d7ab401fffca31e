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
 * by line. The screens it opens are named by class, as they come into the build on their own.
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

        setContentView(R.layout.acc_cuandollega_opc);

        abrir((Button) findViewById(R.id.btnFavoritos), "Acc_CuandoLlegaFavoritos");
        abrir((Button) findViewById(R.id.btnRecientes), "Acc_CuandoLlegaRecientes");
        abrir((Button) findViewById(R.id.btnPorLinea), "Acc_CuandoLlegaPorLinea");
    }

    private void abrir(Button boton, final String pantalla) {
        boton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent().setClassName(Acc_CuandoLlegaOpc.this, "com.jalvitro.movirosario.accesibilidad." + pantalla);
                startActivity(intent);
            }
        });
    }
}
