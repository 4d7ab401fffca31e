/*
 * Robolectric tests of the "¿Cómo llego?" flow, opened from MenuOne's button through Pantalla.
 * buscar types two streets and accepts; the tests follow the results list into ComoLlegoMap, leave
 * the results before the answer arrives, pick an origin on the map and enter an empty street.
 * Waits go through Pantalla.hasta with a condition. A point picked on the map reaches
 * ComoLlegoCalles.origen in the "NAME;lat;lon" form that ComoLlegoLineas reads.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvitro.movirosario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ComoLlegoTest {

    FragmentActivity activity;

    @Before
    public void abrir() {
        StandIn.start();
        activity = Pantalla.desde(new MenuOne(), R.id.btn_comollego);
    }

    void buscar(String origen, String destino) {
        ((TextView) activity.findViewById(R.id.calleOrigen)).setText(origen);
        ((TextView) activity.findViewById(R.id.calleDestino)).setText(destino);
        activity.findViewById(R.id.btnAceptar).performClick();
    }

    static String fila(ListView lista, int i, int id) {
        // Each row view is built through the adapter with no view to reuse, then the text of the
        // given view id is read from it.
        return ((TextView) lista.getAdapter().getView(i, null, lista).findViewById(id)).getText().toString();
    }

    @Test
    public void twoCornersGiveTheWaysToGo() throws Exception {
        buscar("SAN JUAN Y MAIPU", "SAN JUAN Y ESPAÑA");
        // The results screen is ready once its list has an adapter, which onPostExecute sets even
        // for an empty answer.
        Pantalla.hasta(() -> {
            ListView l = activity.findViewById(R.id.list);
            return l != null && l.getAdapter() != null;
        });
        ListView lista = activity.findViewById(R.id.list);
        // 101 stops at both corners, 102 NEGRA after a walk; 115 takes longer than walking there
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("101", fila(lista, 0, R.id.linea));
        // idParada comes from the start of the route's first "Colectivo" leg.
        assertEquals("4001", fila(lista, 0, R.id.idParada));
        assertEquals("102 NEGRA", fila(lista, 1, R.id.linea));

        // Location permission is granted before the tap that opens the map screen.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lista.performItemClick(null, 0, 0);
        // "list" is looked up again because the map screen has its own list of steps under the
        // same id.
        Pantalla.hasta(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ComoLlegoMap
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        ListView pasos = activity.findViewById(R.id.list);
        assertEquals("101", ((TextView) activity.findViewById(R.id.txtLinea)).getText().toString());
        assertEquals(3, pasos.getAdapter().getCount());
        assertEquals("Tomar la línea 101 en SAN JUAN Y MAIPU y bajar en SAN JUAN Y ESPAÑA", fila(pasos, 1, R.id.texto));
        // the stand-in's 1082 m at 5 m/s: 216 s, rounded up
        assertEquals("4 min", fila(pasos, 1, R.id.duracion));
        View hoja = activity.findViewById(R.id.bottomSheet);
        // Tapping the sheet must move it out of the collapsed state.
        hoja.performClick();
        assertNotEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(hoja).getState());
    }

    @Test
    public void leavingTheResultsBeforeTheyArriveKeepsTheSearch() throws Exception {
        PausedExecutorService tareas = new PausedExecutorService();
        // Background tasks are held in this queue. The loop runs them only until the results
        // screen is found, so that screen's own request is still waiting.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        buscar("SAN JUAN Y MAIPU", "SAN JUAN Y ESPAÑA");
        Pantalla.hasta(() -> {
            if (activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ComoLlegoLineas) return true;
            tareas.runAll();
            return false;
        });
        // Back on the waiting dialog, then on the results screen; the search answers after that
        ShadowDialog.getLatestDialog().cancel();
        activity.onBackPressed();
        // The results answer arrives only now, after ComoLlegoLineas has been replaced, so its
        // onPostExecute finds no activity and leaves the current screen as it is.
        tareas.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(ComoLlegoCalles.class, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    /** The platform's address lookup: one address for any point. */
    @Implements(Geocoder.class)
    public static class Direccion {
        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int max) {
            Address calle = new Address(Locale.getDefault());
            calle.setAddressLine(0, "San Juan 1500, Rosario, Santa Fe");
            return Collections.singletonList(calle);
        }
    }

    @Test
    @Config(shadows = Direccion.class)
    public void aPointPickedOnTheMapIsTheOrigin() throws Exception {
        mapaOrigen().clickMap(new LatLng(-32.9489, -60.6344));
        // The street part of the address line, before the first comma and in upper case with
        // "(aprox)" added, appears in the confirmation message.
        Pantalla.hasta(() -> "UBICACION APROXIMADA: \n\nSAN JUAN 1500 (aprox)".equals(Pantalla.mensaje()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("SAN JUAN 1500", ((TextView) activity.findViewById(R.id.calleOrigen)).getText().toString());
        // The origin is stored as name, latitude and longitude, so ComoLlegoLineas.punto splits it
        // into three parts and uses -32.9489 and -60.6344 directly.
        assertEquals("SAN JUAN 1500;-32.9489;-60.6344", ComoLlegoCalles.origen);
    }

    GoogleMap mapaOrigen() throws Exception {
        activity.findViewById(R.id.ubicacionOrigen).performClick();
        ShadowLooper.idleMainLooper();
        Fragment picker = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) picker.getChildFragmentManager().findFragmentById(R.id.txtPickerOutput)).getMapAsync(m -> map[0] = m);
        Pantalla.hasta(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void aPointWithNoAddressIsNotTaken() throws Exception {
        // Without the Direccion shadow, the lookup returns no address for this point.
        mapaOrigen().clickMap(new LatLng(-32.9489, -60.6344));
        // The test waits until the waiting message is gone; after that no message may show and the
        // origin must stay empty.
        Pantalla.hasta(() -> !"Espere por favor...".equals(Pantalla.mensaje()));
        assertEquals(null, Pantalla.mensaje());
        assertEquals("", ComoLlegoCalles.origen);
    }

    @Test
    public void anEmptyStreetIsNotLookedUp() {
        buscar("SAN JUAN Y MAIPU", "");
        ShadowLooper.idleMainLooper();
        assertEquals("La calle de destino ingresada es inválida", Pantalla.mensaje());
        // The list is missing, which means the results screen never opened and no search was sent.
        assertNull(activity.findViewById(R.id.list));
    }
}
