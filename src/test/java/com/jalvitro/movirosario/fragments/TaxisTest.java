/*
 * Tests the taxi section of MenuDos. With SplashScreen.tarifaTaxi set, the menu shows day and
 * night taxi fares from a served page, and despues sets that static back to null so later tests
 * start without it. The request-a-taxi button opens the taxi app when the package manager resolves
 * its launcher activity, and its store page otherwise.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TaxisTest {

    @After
    public void despues() {
        SplashScreen.tarifaTaxi = null;
    }

    @Test
    public void conTarifaTaxiAbreLasTarifasDeTaxis() {
        SplashScreen.tarifaTaxi = "1";
        MenuDos menu = new MenuDos();

        // stubs/server/tarifas/sistema_pagotyr.html: items 0-2 by day, 3-5 by night.
        assertEquals("Bajada de bandera $ 1.500,00\n\nCada 100 metros $ 150,00\n\nCada minuto de espera $ 150,00\n\n",
                ((TextView) menu.main.findViewById(R.id.txtDiurna)).getText().toString());
        assertEquals("Bajada de bandera nocturna $ 1.800,00\n\nCada 100 metros nocturnos $ 180,00\n\nCada minuto de espera nocturno $ 180,00\n\n",
                ((TextView) menu.main.findViewById(R.id.txtNocturna)).getText().toString());
    }

    @Test
    public void pediTuTaxiAbreLaAppOSuPaginaEnLaTienda() {
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_taxis);

        menu.tocar(R.id.btn_modoaccesible);
        // With no such app known to the package manager, the tap falls back to a market: link for
        // the app's package.
        Intent tienda = shadowOf(menu.main).getNextStartedActivity();
        assertEquals("market://details?id=ar.com.crayonweb.movitaxi", tienda.getDataString());

        ComponentName app = new ComponentName("ar.com.crayonweb.movitaxi", "ar.com.crayonweb.movitaxi.Inicio");
        ShadowPackageManager pm = shadowOf(menu.main.getPackageManager());
        // Registers the app's activity with a MAIN/LAUNCHER filter, so the same tap now finds an
        // installed app to start.
        pm.addActivityIfNotPresent(app);
        IntentFilter inicio = new IntentFilter(Intent.ACTION_MAIN);
        inicio.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, inicio);
        menu.tocar(R.id.btn_modoaccesible);
        // This time the started intent names that component instead of the store link.
        assertEquals(app, shadowOf(menu.main).getNextStartedActivity().getComponent());
    }
}
