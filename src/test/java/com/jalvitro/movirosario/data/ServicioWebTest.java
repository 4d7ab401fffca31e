/*
 * Compares the arrival list that ServicioWeb parses with what SWParadas.proximosArribos computes
 * for the same stop, line and time. The answer depends on the clock, so expected text is built for
 * the instants just before and after the call, and either one may match. Scheduled arrivals more
 * than MainActivity.maxHoraProgramada minutes away are expected in ServicioWeb.arribosLimiteTiempo
 * as records, and the rest as list entries.
 */
package com.jalvitro.movirosario.data;

import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.model.ProximoArribo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SWParadas;
import standin.StandIn;

/**
 * The arrivals query against the stand-in service, which computes each stop's next buses from the sample city
 * (stubs/server/city.sql): stop 4003 is SAN JUAN Y ENTRE RIOS on line 101 (code 1501); stop 4015, MITRE Y SANTA FE,
 * is on line 115 only.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicioWebTest {

    @Before
    public void setUp() {
        // StandIn.start() runs before each test so that ServicioWeb's queries get an answer.
        StandIn.start();
    }

    @Test
    public void arrivalsAreTheServicesForTheStopAndLineAndLateScheduledOnesAreSetApart() throws Exception {
        // This is a static setting read by the code under test, so it must be set before the
        // query. With 10, scheduled arrivals more than 10 minutes away go to the late records.
        MainActivity.maxHoraProgramada = 10;
        // The two timestamps bracket the call, so expected() can be computed for either side of a
        // minute turning.
        long before = System.currentTimeMillis();
        List<ProximoArribo> arribos = ServicioWeb.SWRecuperarProximosArribosCompleto("4003", 1501, false);
        long after = System.currentTimeMillis();

        StringBuilder got = new StringBuilder();
        for (ProximoArribo a : arribos) {
            // One line per shown arrival, with fields in the same order that expected() writes the
            // shown ones.
            got.append(a.getLinea()).append('|').append(a.getAbrevBandera()).append('|').append(a.getArribo()).append('|')
                    .append(a.getLatitud()).append('|').append(a.getLongitud()).append('|').append(a.getEsAdaptado())
                    .append('|').append(a.getInterno()).append('\n');
        }
        // The late records follow the shown lines, matching expected(), which appends late after
        // shown.
        got.append(ServicioWeb.arribosLimiteTiempo);
        assertThat(got.toString(), anyOf(is(expected(before)), is(expected(after))));
    }

    @Test
    public void aStopNotOnTheLineIsReportedAsMissing() {
        List<ProximoArribo> arribos = ServicioWeb.SWRecuperarProximosArribosCompleto("4015", 1501, false);

        // A stop the line does not serve still gives one entry, whose arrival text carries the
        // message, rather than an empty list.
        assertEquals(1, arribos.size());
        assertEquals("Parada inexistente", arribos.get(0).getArribo());
    }

    /** What the stand-in computes for stop 4003 and line 1501 at that time, split by MainActivity.maxHoraProgramada. */
    private static String expected(long time) throws Exception {
        // proximosArribos takes the time as an argument, so the answer ServicioWeb got at that
        // moment can be recomputed.
        JsonObject r = JsonParser.parseString(SWParadas.proximosArribos("4003", 1501, false, time)).getAsJsonObject();
        StringBuilder shown = new StringBuilder(), late = new StringBuilder();
        for (JsonElement e : r.getAsJsonArray("arribos")) {
            JsonObject a = e.getAsJsonObject();
            // For example, with the limit at 10, a scheduled arrival at 12 minutes goes to late. A
            // scheduled one at 8 minutes, or any arrival not flagged as scheduled, goes to shown.
            if (a.get("EsHoraProgramada").getAsString().equals("True")
                    && a.get("Minutos").getAsInt() > MainActivity.maxHoraProgramada) {
                // Each late record is flag, arrival, vehicle, stop 4003 and line-stop code joined
                // by ';' and ended by '@', so two late arrivals give two '@'-ended records in a
                // row.
                late.append(a.get("DescripcionLineaBandera").getAsString()).append(';').append(a.get("Arribo").getAsString())
                        .append(';').append(a.get("IdentificadorCoche").getAsString()).append(";4003;")
                        .append(a.get("CodigoLineaParada").getAsString()).append('@');
            } else {
                shown.append(a.get("DescripcionLinea").getAsString()).append('|').append(a.get("DescripcionCortaBandera").getAsString())
                        .append('|').append(a.get("Arribo").getAsString()).append('|').append(a.get("Latitud").getAsString())
                        .append('|').append(a.get("Longitud").getAsString()).append('|').append(a.get("EsAdaptado").getAsString())
                        .append('|').append(a.get("IdentificadorCoche").getAsString()).append('\n');
            }
        }
        return shown.append(late).toString();
    }
}
