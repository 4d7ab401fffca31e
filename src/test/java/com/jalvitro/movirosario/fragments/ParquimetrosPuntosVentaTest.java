/*
 * Opens the ParquimetrosPuntosVenta fragment in a test activity and checks the top-up list built
 * from a served page. The page's header row must not become an item, and each item is a map whose
 * importe, adicional, acreditado and tarjeta keys hold one row's cells.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ParquimetrosPuntosVentaTest {

    @Test
    public void lasCargasDeLaPaginaDelOperadorSinSuFilaDeTitulos() throws Exception {
        StandIn.start();
        FragmentActivity activity = Pantalla.abrir(new ParquimetrosPuntosVenta());
        ListView list = activity.findViewById(com.jalvitro.movirosario.R.id.listview);
        Pantalla.hasta(() -> list.getAdapter() != null);

        // stubs/server/parquimetros/puntos_venta.html: a header row and three top-ups
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is the second top-up row; the expected string joins its four cells with
        // single spaces.
        Map<?, ?> fila = (Map<?, ?>) list.getItemAtPosition(1);
        assertEquals("$ 1.000 $ 50 $ 1.050 Recargable",
                fila.get("importe") + " " + fila.get("adicional") + " " + fila.get("acreditado") + " " + fila.get("tarjeta"));
    }
}
