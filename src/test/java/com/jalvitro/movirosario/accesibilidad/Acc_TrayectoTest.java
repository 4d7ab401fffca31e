/*
 * Drives the guided trip of the accessible mode. The helper trayecto walks the menu to
 * Acc_Trayecto for a line, with or without a destination. fijar and ubicar feed GPS fixes whose
 * elapsed time grows 5 s per fix. The Alertas shadow records every proximity alert, so alerta can
 * fire the one whose radius holds a point, as the system would. Alertas.alertas and
 * MyLocationListener.latitude are static and outlive a test, so antes clears both before opening
 * the menu.
 */
package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.PararTrayecto;
import com.jalvitro.movirosario.utils.MyLocationListener;
import com.jalvitro.movirosario.utils.ProximityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The guided trip of the accessible mode, on line 101 of the sample city (outbound along San Juan). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Acc_TrayectoTest.Alertas.class)
public class Acc_TrayectoTest {

    /** Robolectric's location manager keeps no proximity alerts: this one keeps them (point and radius). */
    @Implements(LocationManager.class)
    public static class Alertas extends ShadowLocationManager {
        /**
         * Keyed by PendingIntent, so adding an alert again with the same intent replaces its
         * point. The expiry is not kept.
         */
        static final Map<PendingIntent, Location> alertas = new HashMap<>();

        @Implementation
        protected void addProximityAlert(double lat, double lng, float radio, long expira, PendingIntent intent) {
            Location l = new Location("alerta");
            l.setLatitude(lat);
            l.setLongitude(lng);
            // The radius is kept in the accuracy field, which alerta compares with distanceTo.
            l.setAccuracy(radio);
            alertas.put(intent, l);
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alertas.remove(intent);
        }
    }

    // Stops 4003 (San Juan and Entre Ríos), 4004 (San Juan and Paraguay) and 4005 (San Juan and España)
    private static final double LAT = -32.94890, LNG_4003 = -60.64025, LNG_4004 = -60.64315, LNG_4005 = -60.64605;

    private Acc_Menu menu;
    /**
     * Elapsed seconds of the last fix. JUnit creates a new instance per test, so it starts at 0
     * each time.
     */
    private long segundos;

    @Before
    public void antes() {
        // Clears the latitude the location lookup leaves behind. The first test asserts that it is
        // 0 again after its fix is consumed.
        MyLocationListener.latitude = 0;
        Alertas.alertas.clear();
        menu = Accesible.arrancar();
    }

    /** Menu → Trayecto → by destination (street and intersection) or by line → the line: the screen that follows it. */
    private Acc_Trayecto trayecto(String linea, String... destino) {
        // Empties the queue before the click so that abrir receives the options screen.
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnTrayecto).performClick();
        Acc_TrayectoOpc opc = Accesible.abrir(Acc_TrayectoOpc.class, Accesible.iniciada(menu));
        Activity antes = opc;
        // With a destination, the street and intersection are typed and accepted. Without one, the
        // line list is opened directly.
        if (destino.length > 0) {
            opc.findViewById(R.id.btnPorDestino).performClick();
            Acc_TrayectoDestino d = Accesible.abrir(Acc_TrayectoDestino.class, Accesible.iniciada(opc));
            ((TextView) d.findViewById(R.id.calleDestino)).setText(destino[0]);
            ((TextView) d.findViewById(R.id.interseccionDestino)).setText(destino[1]);
            d.findViewById(R.id.btnAceptar).performClick();
            antes = d;
        } else {
            opc.findViewById(R.id.btnPorLinea).performClick();
        }
        // siguiente waits for the lines screen, which the previous screen may start only after
        // background work.
        Acc_TrayectoLineas lineas = Accesible.abrir(Acc_TrayectoLineas.class, Accesible.siguiente(antes));
        Accesible.esperar(() -> !Accesible.filas(lineas, R.id.list).isEmpty());
        int i = 0;
        while (!Accesible.filas(lineas, R.id.list).get(i).startsWith(linea)) i++;
        ListView list = lineas.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return Accesible.abrir(Acc_Trayecto.class, Accesible.iniciada(lineas));
    }

    /** One fix at this point, a few seconds after the last. */
    private void fijar(Activity a, double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // Each fix is 5 s after the previous one in elapsed time: 5 s, then 10 s, and so on. The
        // wall-clock time is the current time.
        l.setElapsedRealtimeNanos((segundos += 5) * 1_000_000_000L);
        shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Fixes at this point until the screen shows what is awaited. */
    private void ubicar(Activity a, double lat, double lng, java.util.function.BooleanSupplier hecho) {
        // Sends fresh fixes until the condition holds. It then idles once more so that work posted
        // by the last fix runs.
        Accesible.esperar(() -> {
            fijar(a, lat, lng);
            return hecho.getAsBoolean();
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the system does when a fix enters an alert's radius: it fires the alert's intent. */
    private ProximityActivity alerta(double lat, double lng) throws Exception {
        Location aqui = new Location("");
        aqui.setLatitude(lat);
        aqui.setLongitude(lng);
        PendingIntent pi = null;
        for (Map.Entry<PendingIntent, Location> a : Alertas.alertas.entrySet()) {
            // distanceTo gives metres, compared with the radius stored as accuracy.
            if (aqui.distanceTo(a.getValue()) <= a.getValue().getAccuracy()) pi = a.getKey();
        }
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProximityActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(i, 0).activityInfo.name);
        return Robolectric.buildActivity(ProximityActivity.class, i).create().get();
    }

    @Test
    public void trayectoDesdeLaParadaMasCercanaHastaElDestino() throws Exception {
        Acc_Trayecto t = trayecto("101", "SAN JUAN", "BALCARCE");
        ShadowLocationManager ubicacion = shadowOf((LocationManager) t.getSystemService(Activity.LOCATION_SERVICE));
        // one fix for the lookup that waits for it, until the trip listens for its own
        Accesible.esperar(() -> ubicacion.getLocationUpdateListeners().stream().anyMatch(l -> l instanceof MyLocationListener));
        // A single fix serves the lookup's own listener. After it, the test waits until the screen
        // registers itself for updates.
        fijar(t, LAT, LNG_4003);
        Accesible.esperar(() -> ubicacion.getLocationUpdateListeners().contains(t));
        // the fix it waited for is not left for the screens opened later
        assertEquals(0, MyLocationListener.latitude, 0);
        // Fixes at stop 4003 repeat until the confirm button appears.
        ubicar(t, LAT, LNG_4003, () -> t.findViewById(R.id.Button01).getVisibility() == View.VISIBLE);
        assertEquals("¿Se encuentra en la parada de SAN JUAN Y ENTRE RIOS?", texto(t, R.id.txtParadaCercana));

        // Confirming the stop shows the credited view and fills the current and next stops.
        t.findViewById(R.id.Button01).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.acreditado).getVisibility());
        assertEquals("Parada actual: \nSAN JUAN Y ENTRE RIOS", texto(t, R.id.parada));
        assertEquals("Próxima parada: \nSAN JUAN Y PARAGUAY", texto(t, R.id.TextView01));

        ubicar(t, LAT, LNG_4004, () -> true);
        // Firing the alert at 4004 moves the trip one stop ahead. ProximityActivity finishes at
        // once, and the arrival is spoken.
        ProximityActivity p = alerta(LAT, LNG_4004);
        assertTrue(p.isFinishing());
        assertEquals("Parada actual: \nSAN JUAN Y PARAGUAY", texto(t, R.id.parada));
        assertEquals("Próxima parada: \nSAN JUAN Y ESPAÑA", texto(t, R.id.TextView01));
        assertEquals("[Llegando a san juan  Y paraguay ]", Accesible.hablado().toString());
        assertEquals("542\nmts", texto(t, R.id.txtDistancia));

        // A fix at 4005 gives the arrival warning: a toast, a 1000 ms vibration and the same
        // spoken text.
        ubicar(t, LAT, LNG_4005, () -> true);
        assertEquals("Se encuentra llegando a destino", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, shadowOf((Vibrator) t.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("[Se encuentra llegando a destino]", Accesible.hablado().toString());
        alerta(LAT, LNG_4005);
        assertEquals("Parada actual: \nSAN JUAN Y ESPAÑA", texto(t, R.id.parada));
        // After arriving at 4005, one proximity alert is still registered.
        assertEquals(1, Alertas.alertas.size());

        // PararTrayecto finishes at once and removes every remaining alert.
        assertTrue(Robolectric.buildActivity(PararTrayecto.class).create().get().isFinishing());
        assertTrue(Alertas.alertas.isEmpty());
    }

    @Test
    public void lejosDeTodaParadaYCercaSoloDeUnaDeVuelta() {
        Acc_Trayecto t = trayecto("101");
        ubicar(t, -32.9300, -60.6600, () -> texto(t, R.id.txtParadaCercana).startsWith("No se encuentra"));
        assertEquals("No se encuentra cerca de ninguna parada de la línea seleccionada", texto(t, R.id.txtParadaCercana));
        assertEquals(View.GONE, t.findViewById(R.id.Button01).getVisibility());

        // Mendoza and Presidente Roca (4010) is only on the way back
        ubicar(t, -32.95010, -60.64750, () -> t.findViewById(R.id.Button01).getVisibility() == View.VISIBLE);
        // Stop 4010 is found even though it is on the return route. After confirming it, the next
        // stop follows that route.
        assertEquals("¿Se encuentra en la parada de MENDOZA Y PTE. ROCA?", texto(t, R.id.txtParadaCercana));
        t.findViewById(R.id.Button01).performClick();
        assertEquals("Próxima parada: \nMENDOZA Y ITALIA", texto(t, R.id.TextView01));
    }
}
