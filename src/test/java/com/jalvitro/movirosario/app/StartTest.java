/*
 * Robolectric tests of app start-up and the main menu. arrancar runs the manifest's launcher
 * activity, lets its background work finish through the paused executor and returns the intent it
 * starts next. The tests check that MainActivity opens with its three pages and that the bundled
 * databases hold data. They also check that a second start does not reload that data, that a
 * permission granted after a rotation keeps the menu, that cards are saved and removed, and that
 * the accessibility preference opens the accessible menu.
 */
package com.jalvitro.movirosario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalvitro.movirosario.R;

import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.fragments.AeroMovi;
import com.jalvitro.movirosario.fragments.MenuOne;
import com.jalvitro.movirosario.fragments.MenuThree;
import com.jalvitro.movirosario.fragments.MenuTwo;
import com.karumi.dexter.Dexter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * AsyncTasks queue here instead of running, so each test decides when background work happens
     * by calling runAll.
     */
    private final PausedExecutorService tareas = new PausedExecutorService();
    private Application app;

    @BeforeClass
    public static void servidor() throws Exception {
        // The server is started once for the whole class, before any test runs.
        StandIn.start();
    }

    @Before
    public void antes() {
        app = RuntimeEnvironment.getApplication();
        // The executor is set before each test, so every test's AsyncTasks go into the queue.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
    }

    /** Starts the manifest's launcher activity and returns the activity it opens next. */
    private Intent arrancar() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is looked up from the manifest rather than named, so the test follows
        // whichever activity the manifest declares.
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        // Queued background tasks run first, then the main looper is idled so the results they
        // post back are handled before the checks.
        tareas.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher must finish itself once it has started the next activity.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void abreElMenuConLosDatosDeRecorridos() throws Exception {
        Intent intent = arrancar();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // the three pages: MenuOne first, the others from the navigation menu; Back returns from a screen to its page
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(pagina(main) instanceof MenuOne);
        ListView menu = main.findViewById(R.id.lista_menu);
        // Positions 1 and 2 of the navigation list open the second and third pages; the arguments
        // are the position and the id.
        menu.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina(main) instanceof MenuTwo);
        menu.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // btn_aeromovi is on the third page, so it can only be found after the second menu click.
        main.findViewById(R.id.btn_aeromovi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina(main) instanceof AeroMovi);
        // Back removes AeroMovi and returns to MenuThree, not to MenuOne.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina(main) instanceof MenuThree);

        assertEquals(60, MainActivity.maxHoraProgramada);
        DataBase db = new DataBase(app);
        assertTrue(db.getLineas().length() > 0);
        assertEquals(1, db.getCoordenadasPuntosInteres("Monumento a la Bandera").length());
        db.Close();
        // The database is opened by name; each listed table must hold at least one row, and the
        // table name is the failure message.
        SQLiteDatabase tup = app.openOrCreateDatabase("tup.db", 0, null);
        for (String tabla : new String[]{"calles", "paradas", "paradas_ramales", "ramales", "calles_abrev"}) {
            assertTrue(tabla, DatabaseUtils.queryNumEntries(tup, tabla) > 0);
        }
        tup.close();
    }

    @Test
    public void unPermisoConcedidoTrasGirarLaPantallaNoLaCierra() throws Exception {
        // Dexter keeps its one request at a time in a static instance: drop one that an earlier test left open
        Field instancia = Dexter.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_puntosrecarga).performClick();
        Intent pedido = shadowOf(main.get()).getNextStartedActivity();
        // The intent started by the button names the permission activity, which is built from that
        // intent so its result can be delivered by hand.
        Activity permiso = Robolectric.buildActivity(Class.forName(pedido.getComponent().getClassName()).asSubclass(Activity.class), pedido).setup().get();
        // the device turns while the permission dialog shows, then the user grants it
        main.recreate();
        // The permission is granted on the application too, so later permission checks agree with
        // the result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        permiso.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina(main.get()) instanceof MenuOne);
    }

    private static Fragment pagina(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void laMismaVersionNoSeVuelveACargar() throws Exception {
        arrancar();
        SQLiteDatabase tup = app.openOrCreateDatabase("tup.db", 0, null);
        // The table is emptied before a second start; its count must stay 0, which shows the data
        // was not loaded again.
        tup.delete("calles", null, null);

        arrancar();
        assertEquals(0, DatabaseUtils.queryNumEntries(tup, "calles"));
        tup.close();
    }

    @Test
    public void registroGuardaYBorraTarjetas() throws Exception {
        DataBase reg = new DataBase(app, 1);
        // addTarjeta returns the new row's id, which must match the id of the first card listed.
        int id = reg.addTarjeta("20111222", "6061268800000001");
        assertEquals(id, reg.getTarjetas().getJSONObject(0).getInt("id"));

        reg.removeTarjeta(id);
        assertEquals(0, reg.getTarjetas().length());
        reg.Close1();
    }

    @Test
    public void enModoAccesibleAbreElMenuAccesible() throws Exception {
        // commit writes the preference at once, so the launcher reads the new value when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefModoAccesibilidad", true).commit();

        assertEquals("com.jalvitro.movirosario.accesibilidad.Acc_Menu", arrancar().getComponent().getClassName());
    }
}
