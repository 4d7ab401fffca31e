/*
 * Drives the personalised query from ¿Cuánto tengo? with btnPersonalizada, filling in a DNI and a
 * card and pressing Ingresar. The test waits until content_frame holds CuantoTengoDatos, then
 * checks the balance line and the movement list. Each list row is a map whose keys fecha, tipo,
 * saldo and linea hold the formatted fields.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CuantoTengoIngresoTest {

    @Test
    public void aUsersDataGiveTheMovements() throws Exception {
        StandIn.start();
        FragmentActivity activity = Pantalla.cuantoTengo(R.id.btnPersonalizada);
        ((EditText) activity.findViewById(R.id.txtDNI)).setText("30111222");
        ((EditText) activity.findViewById(R.id.txtTarjeta)).setText("60612680001234567");
        activity.findViewById(R.id.btnIngresar).performClick();
        // The query answers in the background, so the test polls until the fragment in
        // content_frame is replaced.
        Pantalla.hasta(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CuantoTengoDatos);

        // the sample card's movements, newest first, with the stand-in's running balance
        android.view.View datos = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals("Saldo al 11/12/26  19:15 hs : $ 400.00", ((TextView) datos.findViewById(R.id.txtSaldo)).getText().toString());
        ListView lista = datos.findViewById(R.id.lista);
        // Five rows, one for each movement in the balance sum 2000 - 700 - 700 + 500 - 700.
        assertEquals(5, lista.getCount());
        // Position 4 is the last row, so with newest first it is the oldest movement: the top-up
        // whose running balance is 2000.00.
        Map<?, ?> ultimo = (Map<?, ?>) lista.getItemAtPosition(4);
        // Date and time share one field, split by a newline.
        assertEquals("05/12/26\n09:10", ultimo.get("fecha"));
        assertEquals("Carga", ultimo.get("tipo"));
        assertEquals("2000.00", ultimo.get("saldo"));
        // The line field holds the line and, below it, the internal number in parentheses.
        assertEquals("101\n(Int. 1234)", ((Map<?, ?>) lista.getItemAtPosition(3)).get("linea"));
    }
}
