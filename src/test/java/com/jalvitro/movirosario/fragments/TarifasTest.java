/*
 * Checks the fares screen opened from MenuDos, which has a recharge list built from two tables of
 * a served page and a fares text. Each test serves versiontarifas.json in its own way. A version
 * 11 document makes the screen read a backup page with other amounts. despues serves null for that
 * path after every test.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.MenuTwoHosts;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TarifasTest {

    @After
    public void despues() throws Exception {
        MenuTwoHosts.sirve(StandIn.APP, "/movirosario/web/versiontarifas.json", null);
    }

    /** Opens Tarifas and returns the fares text; the recharge rows are checked against the page's tables. */
    private String tarifas(String acreditadoSegundaFila) {
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_tarifas);

        // Rows of both tables interleaved: restUno 1, restDos 1, restUno 2, ...
        ListAdapter recargas = ((ListView) menu.main.findViewById(R.id.listview)).getAdapter();
        // Row 1 is the second table's first row. Its importe is $ 5.000 on both pages, but its
        // acreditado differs, which tells the two pages apart.
        assertEquals(7, recargas.getCount());
        assertEquals("$ 5.000", ((Map<?, ?>) recargas.getItem(1)).get("importe"));
        assertEquals(acreditadoSegundaFila, ((Map<?, ?>) recargas.getItem(1)).get("acreditado"));
        return ((TextView) menu.main.findViewById(R.id.txtDiurna)).getText().toString();
    }

    @Test
    public void muestraLasTarifasDeLaPagina() {
        String texto = tarifas("$ 5.400");
        assertTrue(texto, texto.startsWith("Tarifa general $ 700,00\n\nTarifa con franquicia de estudiante/universitario $ 350,00"));
    }

    @Test
    public void otraVersionTomaLaPaginaDeRespaldo() throws Exception {
        MenuTwoHosts.sirve(StandIn.APP, "/movirosario/web/versiontarifas.json", "{\"version\": \"11\"}");

        assertTrue(tarifas("$ 5.320").startsWith("Tarifa general $ 650,00"));
    }
}
