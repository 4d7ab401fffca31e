package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ComoLlegoTest {

    FragmentActivity activity;

    @Before
    public void abrir() {
        StandIn.start();
        activity = Pantalla.abrir(new ComoLlegoCalles());
    }

    void buscar(String origen, String destino) {
        ((TextView) activity.findViewById(R.id.calleOrigen)).setText(origen);
        ((TextView) activity.findViewById(R.id.calleDestino)).setText(destino);
        activity.findViewById(R.id.btnAceptar).performClick();
    }

    static String fila(ListView lista, int i, int id) {
        return ((TextView) lista.getAdapter().getView(i, null, lista).findViewById(id)).getText().toString();
    }

    @Test
    public void twoCornersGiveTheWaysToGo() throws Exception {
        buscar("SAN JUAN Y MAIPU", "SAN JUAN Y PARAGUAY");
        Pantalla.hasta(() -> {
            ListView l = activity.findViewById(R.id.list);
            return l != null && l.getAdapter() != null;
        });
        ListView lista = activity.findViewById(R.id.list);
        // 101 stops at both corners; 102 NEGRA and 115 need a walk to their stops
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("101", fila(lista, 0, R.id.linea));
        assertEquals("4001", fila(lista, 0, R.id.idParada));
        assertEquals("102 NEGRA", fila(lista, 1, R.id.linea));
        assertEquals("115", fila(lista, 2, R.id.linea));
    }

    @Test
    public void anEmptyStreetIsNotLookedUp() {
        buscar("SAN JUAN Y MAIPU", "");
        ShadowLooper.idleMainLooper();
        assertEquals("La calle de destino ingresada es inválida", Pantalla.mensaje());
        assertFalse(activity.findViewById(R.id.list) != null);
    }
}
