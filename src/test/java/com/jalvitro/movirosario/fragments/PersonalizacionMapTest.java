/*
 * Opens the help screen through Pantalla.cuantoTengo and follows its map link. It checks that the
 * personalization points from the served JSON become map markers with a title, a snippet and a
 * position. It also checks that tapping one shows its title and snippet upper-cased on two lines
 * as a message.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalvitro.movirosario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PersonalizacionMapTest {

    @Test
    public void thePersonalizationPointsShowOnTheMap() throws Exception {
        StandIn.start();
        FragmentActivity activity = Pantalla.cuantoTengo(R.id.ayuda);
        activity.findViewById(R.id.txtMapa).performClick();
        // Runs the main looper's pending tasks so the click's fragment change is done before
        // content_frame is looked up.
        ShadowLooper.idleMainLooper();

        Fragment mapa = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapa.getChildFragmentManager().findFragmentById(R.id.txtPickerOutput)).getMapAsync(m -> map[0] = m);
        Pantalla.hasta(() -> map[0] != null && map[0].getMarkers().size() == 3);

        // stubs/server/www/movirosario/personalizacion.json
        List<Marker> puntos = map[0].getMarkers();
        assertEquals("Terminal de ómnibus", puntos.get(1).getTitle());
        assertEquals("Lunes a sábado de 7 a 20", puntos.get(1).getSnippet());
        // The coordinates are doubles, so they are compared with a 1e-9 tolerance.
        assertEquals(-32.935160, puntos.get(1).getPosition().latitude, 1e-9);
        assertEquals(-60.661350, puntos.get(1).getPosition().longitude, 1e-9);

        map[0].clickMarker(puntos.get(1));
        ShadowLooper.idleMainLooper();
        assertEquals("TERMINAL DE ÓMNIBUS\nLUNES A SÁBADO DE 7 A 20", Pantalla.mensaje());
    }
}
