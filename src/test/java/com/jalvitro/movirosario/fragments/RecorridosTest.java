/*
 * Follows one route from the splash screen to the stop list. MainActivity starts from the intent
 * SplashScreen started, MenuOne's routes button lists lines, and picking 101 opens
 * RecorridosMapAdec with the route as polylines. At zoom 16 the map shows stop markers and the
 * stop panel, and at zoom 15 both are gone. Button02 then opens ParadasLista. AsyncTasks run on a
 * paused executor, which esperar drains together with the main looper.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.app.SplashScreen;
import com.jalvitro.movirosario.model.ParadasLista;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RecorridosTest {
    /**
     * Holds AsyncTask work until esperar runs it, so tasks finish only at points the test chooses.
     */
    private final PausedExecutorService tareas = new PausedExecutorService();

    private void esperar() {
        // Loops because a task can post to the main looper and a message can start another task.
        // It stops once runAll runs no task after an idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.runAll() > 0);
    }

    private static List<Marker> paradas(GoogleMap map) {
        List<Marker> r = new ArrayList<>();
        // Keeps only markers whose snippet is exactly Parada; markers with any other snippet are
        // left out.
        for (Marker m : map.getMarkers()) if (m.getSnippet().equals("Parada")) r.add(m);
        return r;
    }

    @Test
    public void unaLineaMuestraSuRecorridoSusParadasYSusArribos() {
        StandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This must come before the splash screen is built, so that its AsyncTasks land on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        esperar();
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup(new Bundle()).get();
        // commitNow puts MenuOne in content_frame at once, so its button exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MenuOne()).commitNow();
        activity.findViewById(R.id.btn_recorridos).performClick();
        esperar();

        ListView lineas = activity.findViewById(R.id.list);
        assertEquals("101", ((Map<?, ?>) lineas.getItemAtPosition(0)).get("descLinea"));
        lineas.performItemClick(null, 0, 0);
        esperar();

        RecorridosMapAdec recorrido = (RecorridosMapAdec) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) recorrido.getChildFragmentManager().findFragmentById(R.id.txtPickerOutput)).getMapAsync(m -> map[0] = m);
        esperar();
        // stubs/server/city.sql: the 101 goes along San Juan and back along Mendoza
        assertEquals(2, map[0].getPolylines().size());
        assertEquals(new LatLng(-32.94890, -60.63445), map[0].getPolylines().get(0).getPoints().get(0));

        // Centres on the route at zoom 16, which is close enough for stops to be drawn.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.94890, -60.64025), 16));
        esperar();
        List<Marker> paradas = paradas(map[0]);
        assertEquals(List.of("4002", "4003", "4004"), List.of(paradas.get(0).getTitle(), paradas.get(1).getTitle(), paradas.get(2).getTitle()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linParadas).getVisibility());
        map[0].clickMarker(paradas.get(1));
        esperar();
        // The message is the assertion text, so a failure shows what was displayed.
        assertTrue(Pantalla.mensaje(), Pantalla.mensaje().startsWith("Linea 101 BV. OROÑO: "));

        activity.findViewById(R.id.btn_mapfilter).performClick();
        esperar();
        ListView texto = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        assertEquals("Ida: SAN JUAN\nVuelta: MENDOZA", texto.getItemAtPosition(0));

        // stops show only closer than zoom 15
        map[0].moveCamera(CameraUpdateFactory.zoomTo(15));
        esperar();
        assertEquals(0, paradas(map[0]).size());
        assertEquals(View.GONE, activity.findViewById(R.id.linParadas).getVisibility());

        activity.findViewById(R.id.Button02).performClick();
        // Builds ParadasLista from the intent the Button02 tap started.
        ParadasLista lista = Robolectric.buildActivity(ParadasLista.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(14, lista.getListAdapter().getCount());
        assertEquals("SAN JUAN Y MAIPU", ((ParadasLista.Country) lista.getListAdapter().getItem(0)).getName());
    }
}
