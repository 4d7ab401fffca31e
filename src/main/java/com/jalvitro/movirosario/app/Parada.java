package com.jalvitro.movirosario.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The stop of a ¿Cuándo llega? result: its number and the streets of its corner, from the extras
 * "parada" and "calles".
 */
public class Parada extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no layout: one padded text view is the whole screen.
        TextView texto = new TextView(this);
        texto.setPadding(24, 24, 24, 24);
        texto.setTextSize(20);
        // A missing extra shows up as the text "null", since string concatenation prints null that
        // way.
        texto.setText("Parada: " + getIntent().getStringExtra("parada") + "\n" + getIntent().getStringExtra("calles"));
        setContentView(texto);
    }
}
