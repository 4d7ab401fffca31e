package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.jalvitro.movirosario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Acc_PantallasTest.GeocoderDeLaCiudad.class)
public class Acc_ComoLlegoTest {

    @Test
    public void desdeLaUbicacionHastaUnLugarSeLeenLasFormasDeIr() {
        Acc_Menu menu = Accesible.arrancar();
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnModoPorVoz).performClick();
        Intent pedido = shadowOf(menu).getNextStartedActivityForResult().intent;
        Accesible.iniciada(menu);
        shadowOf(menu).receiveResult(pedido, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cómo llego hasta el Monumento a la Bandera"))));

        // San Juan and Entre Ríos (stop 4003 of city.sql)
        Acc_ComoLlegoOrigen origen = Accesible.abrir(Acc_ComoLlegoOrigen.class, Accesible.iniciada(menu));
        Intent[] destino = new Intent[1];
        Accesible.ubicar(origen, -32.94890, -60.64025, () -> (destino[0] = Accesible.iniciada(origen)) != null);
        Acc_ComoLlegoDestino lugar = Accesible.abrir(Acc_ComoLlegoDestino.class, destino[0]);
        Acc_ComoLlegoLineas formas = Accesible.abrir(Acc_ComoLlegoLineas.class, Accesible.siguiente(lugar));
        Accesible.esperar(() -> !Accesible.filas(formas, R.id.list).isEmpty());

        // each way as a row with its steps, read aloud after where from and where to
        List<String> filas = Accesible.filas(formas, R.id.list), leidas = new ArrayList<>();
        leidas.add("Desde SAN JUAN Y ENTRE RIOS hasta MONUMENTO A LA BANDERA");
        for (String f : filas) leidas.add(f.replace("MINUTOS", "MINUTOS. "));
        assertEquals(leidas, Accesible.hablado());
        assertTrue(filas.toString(), filas.stream().anyMatch(f -> f.matches("LÍNEA 101: \\d+ MINUTOSCaminar desde Origen hasta SAN JUAN Y ENTRE RIOS\n"
                + "Tomar la línea 101 en SAN JUAN Y ENTRE RIOS y bajar en .*\nCaminar desde .* hasta Destino")));
    }
}
