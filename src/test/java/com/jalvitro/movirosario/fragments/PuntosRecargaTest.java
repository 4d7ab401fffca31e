/*
 * Tests the recharge-points screen, which has a map tab with markers from a served JSON file and a
 * list tab with a search box. abrir grants fine location, opens PuntosRecarga and keeps the
 * GoogleMap once it holds four markers, so each test starts from the full set. The tests drive the
 * location button, the filter dialog and the prompt shown when location is off. They read the
 * shown markers through visibles and confirm dialogs through aceptar.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.MyLocationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PuntosRecargaTest {

    /**
     * abrir sets these before each test. lm is the activity's location service, whose shadow feeds
     * a fix or switches providers off.
     */
    FragmentActivity activity;
    GoogleMap map;
    LocationManager lm;

    @Before
    public void abrir() throws Exception {
        StandIn.start();
        // a fix an earlier test left behind
        PuntosRecargaMap.latitudActual = 0;
        // Both latitudes are static, so they outlive the previous test's activity unless reset
        // here.
        MyLocationListener.latitude = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Pantalla.abrir(new PuntosRecarga());
        lm = (LocationManager) activity.getSystemService(FragmentActivity.LOCATION_SERVICE);
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.txtPickerOutput)).getMapAsync(g -> m[0] = g);
        // The wait counts four markers, hidden ones included, so it ends only when every point has
        // been added.
        Pantalla.hasta(() -> m[0] != null && m[0].getMarkers().size() == 4);
        map = m[0];
    }

    List<String> visibles() {
        List<String> r = new ArrayList<>();
        // Keeps the snippet's first line, the address. A snippet without a newline would make
        // indexOf return -1 and substring throw.
        for (Marker m : map.getMarkers()) if (m.isVisible()) r.add(m.getSnippet().substring(0, m.getSnippet().indexOf('\n')));
        return r;
    }

    static void aceptar() {
        // Idling after the click lets the work it posts finish before the test reads the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void losPuntosCercanosALaUbicacionEnElMapaYElListado() throws Exception {
        // stubs/server/accesible/puntosrecarga.json: three sales points and one Link ATM, hidden until the filter shows it
        assertEquals(List.of("DIRECCION: SAN JUAN 1102", "DIRECCION: CÓRDOBA 1450", "DIRECCION: AV. PELLEGRINI 6300"), visibles());

        activity.findViewById(R.id.btn_mappoint).performClick();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-32.95050);
        l.setLongitude(-60.64030);
        l.setTime(System.currentTimeMillis());
        // The fix is sent again on every check, so a listener that registers after the click still
        // gets it. The wait ends only when the dialog on screen is the NumberPicker one.
        Pantalla.hasta(() -> {
            shadowOf(lm).simulateLocation(l);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getView() instanceof NumberPicker;
        });
        aceptar();
        // 2 blocks: the points within 200 m, around a 260 m circle
        Pantalla.hasta(() -> map.getMarkers().size() == 1);
        assertEquals(List.of("DIRECCION: SAN JUAN 1102"), visibles());
        assertEquals(260, map.getCircles().get(0).getRadius(), 1e-9);

        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("listado");
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SAN JUAN 1102", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.direccion)).getText().toString());
        ((EditText) activity.findViewById(R.id.buscar)).setText("Rioja");
        ShadowLooper.idleMainLooper();
        // No remaining address matches Rioja, so the search leaves the list empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void elFiltroMuestraLosCajerosYOcultaLosPuntosDeVenta() {
        activity.findViewById(R.id.btn_mapfilter).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog filtro = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks filter items 0 and 1. After accepting, only the ATM at MENDOZA 1300 is visible.
        filtro.getListView().performItemClick(null, 0, 0);
        filtro.getListView().performItemClick(null, 1, 1);
        aceptar();
        assertEquals(List.of("DIRECCION: MENDOZA 1300"), visibles());
    }

    @Test
    public void sinLocalizacionOfreceActivarla() {
        // With both providers off, the button asks to open the location settings instead of
        // showing the picker.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.btn_mappoint).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No hay ningún metodo de localización activo. ¿Desea activar alguno?", Pantalla.mensaje());
        aceptar();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
