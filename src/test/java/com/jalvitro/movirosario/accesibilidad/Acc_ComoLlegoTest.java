/*
 * Runs the how-do-I-get-there flow under Robolectric with the geocoder shadow from
 * Acc_PantallasTest. One test covers a spoken query with a simulated location, checking the rows
 * and what is read aloud; then a typed origin and destination, checking the texts handed to the
 * lines screen; then a destination equal to the origin, which gives no rows and a spoken notice.
 */
package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.MyLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Acc_PantallasTest.GeocoderDeLaCiudad.class)
public class Acc_ComoLlegoTest {

    /** The ways to go that the screen shows, once it has asked for them. */
    private static List<String> formas(Acc_ComoLlegoLineas formas) {
        // Waits for an adapter rather than rows, since an empty list is a valid answer.
        Accesible.esperar(() -> ((android.widget.ListView) formas.findViewById(R.id.list)).getAdapter() != null);
        return Accesible.filas(formas, R.id.list);
    }

    @Test
    public void dichoYEscritoSeLeenLasFormasDeIr() {
        Acc_Menu menu = Accesible.arrancar();
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnModoPorVoz).performClick();
        // The button starts the recognizer for a result; the test takes that request and answers
        // it with one phrase.
        Intent pedido = shadowOf(menu).getNextStartedActivityForResult().intent;
        Accesible.iniciada(menu);
        shadowOf(menu).receiveResult(pedido, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cómo llego hasta el Monumento a la Bandera"))));

        // from San Juan and Oroño (stop 4007 of city.sql); no fix is left from an earlier test
        MyLocationListener.latitude = 0;
        Acc_ComoLlegoOrigen origen = Accesible.abrir(Acc_ComoLlegoOrigen.class, Accesible.iniciada(menu));
        Intent[] destino = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a lambda can't
        // assign a local variable.
        Accesible.ubicar(origen, -32.94890, -60.65330, () -> (destino[0] = Accesible.iniciada(origen)) != null);
        Acc_ComoLlegoDestino lugar = Accesible.abrir(Acc_ComoLlegoDestino.class, destino[0]);
        List<String> filas = formas(Accesible.abrir(Acc_ComoLlegoLineas.class, Accesible.siguiente(lugar)));

        // each way as a row with its steps, read aloud after where from and where to
        List<String> leidas = new ArrayList<>();
        leidas.add("Desde SAN JUAN Y BV. OROÑO hasta MONUMENTO A LA BANDERA");
        // Speech adds a pause after the minutes: a row "LÍNEA 101: 12 MINUTOSCaminar…" is read as
        // "LÍNEA 101: 12 MINUTOS. Caminar…".
        for (String f : filas) leidas.add(f.replace("MINUTOS", "MINUTOS. "));
        assertEquals(leidas, Accesible.hablado());
        // Only the first row's start and its boarding stop are pinned; the minutes, the stop to
        // get off and the last walk may vary.
        assertTrue(filas.toString(), filas.get(0).matches("LÍNEA 101: \\d+ MINUTOSCaminar desde Origen hasta SAN JUAN Y BV. OROÑO\n"
                + "Tomar la línea 101 en SAN JUAN Y BV. OROÑO y bajar en .*\nCaminar desde .* hasta Destino"));

        // then by the menu's button, typed: the spoken query is not taken up again
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnComoLlego).performClick();
        Acc_ComoLlegoOrigen escrito = Accesible.abrir(Acc_ComoLlegoOrigen.class, Accesible.iniciada(menu));
        // Two idle seconds with nothing started show the typed path doesn't jump ahead with the
        // earlier spoken destination.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Accesible.iniciada(escrito));
        ((TextView) escrito.findViewById(R.id.calleOrigen)).setText("SAN JUAN");
        ((TextView) escrito.findViewById(R.id.interseccionOrigen)).setText("ENTRE RIOS");
        escrito.findViewById(R.id.btnAceptar).performClick();
        Acc_ComoLlegoDestino hasta = Accesible.abrir(Acc_ComoLlegoDestino.class, Accesible.siguiente(escrito));
        ((TextView) hasta.findViewById(R.id.calleDestino)).setText("SAN JUAN");
        ((TextView) hasta.findViewById(R.id.alturaDestino)).setText("1000");
        hasta.findViewById(R.id.btnAceptar).performClick();
        Intent lineas = Accesible.siguiente(hasta);
        // A corner is sent as street Y crossing, a house number as street and number.
        assertEquals(Arrays.asList("SAN JUAN Y ENTRE RIOS", "SAN JUAN 1000"), Arrays.asList(lineas.getStringExtra("origen"), lineas.getStringExtra("destino")));
        assertTrue(formas(Accesible.abrir(Acc_ComoLlegoLineas.class, lineas)).get(0).startsWith("LÍNEA 101: "));

        // to the corner it starts from: the planner has no way to offer, and says so
        ((TextView) hasta.findViewById(R.id.alturaDestino)).setText("");
        ((TextView) hasta.findViewById(R.id.interseccionDestino)).setText("ENTRE RIOS");
        hasta.findViewById(R.id.btnAceptar).performClick();
        assertEquals(Arrays.asList(), formas(Accesible.abrir(Acc_ComoLlegoLineas.class, Accesible.siguiente(hasta))));
        assertEquals(Arrays.asList("Desde SAN JUAN Y ENTRE RIOS hasta SAN JUAN Y ENTRE RIOS",
                "No se encontraron recorridos entre el origen y el destino ingresados"), Accesible.hablado());
    }
}
