/*
 * Opens MoviJoven and MoviVirtual in MainActivity and checks what their buttons start. abrir
 * starts StandIn, holds AsyncTasks in a paused executor, builds the activity as restored and opens
 * the button's page, then runs the queued tasks once. Each test counts a statistics code in
 * EstadisticaHosts before and after opening, so exactly one new send is expected. actividad
 * registers an app in the shadow package manager so later clicks resolve to it.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

import standin.EstadisticaHosts;
import standin.StandIn;

/** MoviJoven and MoviVirtual in MainActivity, opened as MenuThree opens the screens of its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MoviAppsTest {
    private final PausedExecutorService tareas = new PausedExecutorService();
    private MainActivity main;

    private void abrir(int boton) {
        StandIn.start();
        // Tasks wait in tareas until runAll; here they are run only once, after one idle of the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        AeroMoviTest.abrir(main, boton);
        shadowOf(Looper.getMainLooper()).idle();
        tareas.runAll();
    }

    /**
     * Adds the activity and an intent filter with the action, the category and, when given, a data
     * scheme, so matching intents resolve to this component.
     */
    private ComponentName actividad(String paquete, String clase, String accion, String categoria, String esquema) {
        ComponentName c = new ComponentName(paquete, clase);
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(accion);
        f.addCategory(categoria);
        if (esquema != null) f.addDataScheme(esquema);
        pm.addIntentFilterForActivity(c, f);
        return c;
    }

    /**
     * Returns the intent the click started, or null if it started none.
     */
    private Intent tocar(int boton) {
        main.findViewById(boton).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void moviJovenAbreLaAppOSuPaginaEnLaTiendaYEnviaSuEstadistica() throws Exception {
        // Counts earlier sends first, so only the one caused by this opening is measured.
        int enviadas = Collections.frequency(EstadisticaHosts.codigos(), "17");
        abrir(R.id.btn_movijoven);
        assertEquals(enviadas + 1, Collections.frequency(EstadisticaHosts.codigos(), "17"));

        // With nothing installed, the button's intent carries the store link.
        assertEquals("market://details?id=movijoven.emr.com.movijoven", tocar(R.id.btn_movijoven).getDataString());
        // Once a launcher activity of that package is registered, the next click starts it by
        // component instead.
        ComponentName app = actividad("movijoven.emr.com.movijoven", "movijoven.emr.com.movijoven.Inicio",
                Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        assertEquals(app, tocar(R.id.btn_movijoven).getComponent());
    }

    @Test
    public void moviVirtualSinTiendaAbreLaPaginaWebYEnviaSuEstadistica() throws Exception {
        int enviadas = Collections.frequency(EstadisticaHosts.codigos(), "16");
        abrir(R.id.btn_movivirtual);
        assertEquals(enviadas + 1, Collections.frequency(EstadisticaHosts.codigos(), "16"));

        // Only a browser: the store's market: link finds no app.
        shadowOf(main.getApplication()).checkActivities(true);
        actividad("navegador", "navegador.Web", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        assertEquals("https://play.google.com/store/apps/details?id=com.efisat.pagobeacontaxi", tocar(R.id.btn_movivirtual).getDataString());
    }
}
