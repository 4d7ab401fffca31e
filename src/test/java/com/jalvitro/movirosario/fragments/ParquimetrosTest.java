/*
 * Drives the parking-meter screen from MenuDos. Tapping its button shows a map whose markers come
 * from a served JSON file, and a tapped marker shows its address as a message. A second button
 * then opens a store link. Fine location is granted and Dexter's singleton is cleared first, so
 * the screen's permission request can run.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jalvitro.movirosario.R;
import com.karumi.dexter.Dexter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ParquimetrosTest {

    @Test
    public void losPuntosDeEstacionamientoMedidoEnElMapa() throws Exception {
        // a Dexter request an earlier test left open would refuse this one (see CortesTwitterTest)
        Field instancia = Dexter.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        // The field is static, so set takes null as the target object.
        instancia.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_parquimetros);
        // A one-element array lets the lambda store the map, since a lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) menu.main.findViewById(R.id.txtPickerOutput)).getMapAsync(m -> map[0] = m);
        menu.esperar();

        // stubs/server/www/movirosario/parquimetros.json
        assertEquals(3, map[0].getMarkers().size());
        map[0].clickMarker(map[0].getMarkers().get(0));
        menu.esperar();
        assertEquals("CÓRDOBA 1300, FRENTE A LA PLAZA", Pantalla.mensaje());

        menu.tocar(R.id.btn_mapparq);
        assertEquals("market://details?id=com.parkit.selfcare", shadowOf(menu.main).getNextStartedActivity().getDataString());
    }
}
