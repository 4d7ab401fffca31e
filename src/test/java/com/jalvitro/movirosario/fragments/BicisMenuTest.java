/*
 * Checks two bike screens reached through MenuDos, whose tocar is given button ids in turn and
 * whose main is the activity. One test reads the page loaded into the bike lane map's WebView. The
 * other taps the bike app button twice: first with no app installed, then with a launcher activity
 * registered for its package.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.jalvitro.movirosario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BicisMenuTest {

    @Test
    public void mapaMuestraLasCiclovias() {
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_ciclovias);
        menu.tocar(R.id.btnMapa);

        // getLastLoadData returns the HTML string handed to the WebView's loadData, not a fetched
        // page.
        String pagina = shadowOf((WebView) menu.main.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(pagina, pagina.contains("src=\"https://emrosario.carto.com/builder/"));
    }

    @Test
    public void miBiciTuBiciAbreLaAppOSuPaginaEnLaTienda() {
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_ciclovias);
        menu.tocar(R.id.btnMibiciTuBici);

        menu.tocar(R.id.btn_appbici);
        // With no app of that package installed, the button falls back to a market: link for it.
        assertEquals("market://details?id=ar.gob.mbtb", shadowOf(menu.main).getNextStartedActivity().getDataString());

        ComponentName app = new ComponentName("ar.gob.mbtb", "ar.gob.mbtb.Inicio");
        ShadowPackageManager pm = shadowOf(menu.main.getPackageManager());
        // Registering a launcher activity for the package makes the same button start that
        // activity instead of the store link.
        pm.addActivityIfNotPresent(app);
        IntentFilter inicio = new IntentFilter(Intent.ACTION_MAIN);
        inicio.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, inicio);
        menu.tocar(R.id.btn_appbici);
        assertEquals(app, shadowOf(menu.main).getNextStartedActivity().getComponent());
    }
}
