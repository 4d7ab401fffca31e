/*
 * Tests the favourites widget through Robolectric's AppWidgetManager shadow. setUp attaches the
 * route database and opens the favourites one. Each test adds favourites, creates a widget with
 * WidgetProvider and reads rows from WidgetService's factory. Each row's arrivals text must match
 * the next two arrivals SWParadas computes for its stop. These are read just before and after the
 * row is built, because they depend on the clock.
 */
package com.jalvitro.movirosario.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.SWParadas;
import standin.StandIn;

/**
 * The favourites widget as a launcher drives it: the provider draws the widget, the service's factory gives its rows.
 * Route data is the stand-in's sample city; stops 4013 (MENDOZA Y MITRE) and 4014 (MENDOZA Y SAN MARTIN) are near
 * the end of line 101 (arrivals code 1501), so their next two buses are on the way, not scheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * launcher creates widgets and returns their drawn views; favoritos is the DataBase opened
     * with 1, into which tests add favourites.
     */
    private Context context;
    private ShadowAppWidgetManager launcher;
    private DataBase favoritos;

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
        DataBase rutas = new DataBase(context);
        // Route data is attached from target/standin/tup.dbOLD, and Close is called before the
        // second DataBase is made.
        rutas.AttachDB(new File("target/standin/tup.dbOLD").getAbsolutePath());
        rutas.Close();
        favoritos = new DataBase(context, 1);
        launcher = shadowOf(AppWidgetManager.getInstance(context));
    }

    @Test
    public void anUpdateFillsARowForEachFavouriteWithItsArrivals() throws Exception {
        favoritos.addFavorito("4013", "1501", "MENDOZA", "MITRE", "101");
        // createWidget runs the provider's update, which fills the Actualizado label checked
        // below.
        int id = launcher.createWidget(WidgetProvider.class, R.layout.favorita_w);
        RemoteViewsService.RemoteViewsFactory filas = factory();

        assertTrue(texto(launcher.getViewFor(id), R.id.textView2).startsWith("Actualizado: "));
        assertEquals(1, filas.getCount());
        assertFila(filas, 0, "4013", "MENDOZA Y MITRE (4013)");
    }

    @Test
    public void theRefreshButtonReloadsTheRows() throws Exception {
        favoritos.addFavorito("4013", "1501", "MENDOZA", "MITRE", "101");
        int id = launcher.createWidget(WidgetProvider.class, R.layout.favorita_w);
        RemoteViewsService.RemoteViewsFactory filas = factory();
        // This favourite is added after the factory exists, so a second row appears only if the
        // refresh click makes the factory reload.
        favoritos.addFavorito("4014", "1501", "MENDOZA", "SAN MARTIN", "101");

        launcher.getViewFor(id).findViewById(R.id.btnrefresh).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, filas.getCount());
        assertFila(filas, 1, "4014", "MENDOZA Y SAN MARTIN (4014)");
    }

    @Test
    public void aTappedRowShowsItsArrivals() throws Exception {
        favoritos.addFavorito("4013", "1501", "MENDOZA", "MITRE", "101");
        int id = launcher.createWidget(WidgetProvider.class, R.layout.favorita_w);
        final RemoteViewsService.RemoteViewsFactory filas = factory();
        ListView lista = launcher.getViewFor(id).findViewById(R.id.words);
        // What the launcher's list adapter does: each row from the factory, applied inside the widget's list.
        lista.setAdapter(new BaseAdapter() {
            public int getCount() { return filas.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return filas.getItemId(i); }
            public View getView(int i, View v, ViewGroup lista) {
                RemoteViews fila = filas.getViewAt(i);
                // RemoteViews applies fill-in click intents only to views flagged as collection
                // children, so the flag lets the tap below act as it would in a launcher list.
                fila.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return fila.apply(lista.getContext(), lista);
            }
        });
        // Measuring and laying out at 480 by 800 makes the ListView create its rows, so
        // getChildAt(0) is not null.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 800);

        lista.getChildAt(0).findViewById(R.id.txtLugar).performClick();
        Intent abierta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Creating MainActivity from the intent the tap started should show a toast with the row's
        // text.
        Robolectric.buildActivity(MainActivity.class, abierta).create();

        assertEquals(texto(lista.getChildAt(0), R.id.txtLugar), ShadowToast.getTextOfLatestToast());
    }

    private RemoteViewsService.RemoteViewsFactory factory() {
        RemoteViewsService.RemoteViewsFactory filas = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(context, WidgetService.class));
        // Called by hand, as the system would before asking for rows.
        filas.onCreate();
        return filas;
    }

    /** The row shows the line and stop, and the next two arrivals the stand-in computes (at the start or end of the call). */
    private void assertFila(RemoteViewsService.RemoteViewsFactory filas, int posicion, String parada, String calles) throws Exception {
        // Arrivals depend on the current time. The row must match the reading taken before it was
        // built or the one taken after, in case the computed arrivals changed in between.
        List<String> antes = arribos(parada);
        View fila = filas.getViewAt(posicion).apply(context, null);
        List<String> despues = arribos(parada);

        assertEquals("101", texto(fila, R.id.txtBus));
        assertEquals(calles, texto(fila, R.id.txtDest));
        assertEquals(View.INVISIBLE, fila.findViewById(R.id.waitingbar).getVisibility());
        String lugar = texto(fila, R.id.txtLugar);
        assertTrue(lugar, muestra(lugar, antes) || muestra(lugar, despues));
    }

    /** Two lines, each ending in one of the two arrivals. */
    private static boolean muestra(String lugar, List<String> arribos) {
        String[] lineas = lugar.split("\n");
        // The text needs exactly two lines. Each trimmed line must end with a space followed by
        // its arrival, so an arrival that only ends another word does not match.
        return lineas.length == 2 && lineas[0].trim().endsWith(" " + arribos.get(0)) && lineas[1].trim().endsWith(" " + arribos.get(1));
    }

    private static List<String> arribos(String parada) throws Exception {
        List<String> r = new ArrayList<>();
        // Asks SWParadas for the stop on code 1501 at the current time and collects each arribos
        // entry's Arribo field in order.
        for (JsonElement a : JsonParser.parseString(SWParadas.proximosArribos(parada, 1501, false, System.currentTimeMillis()))
                .getAsJsonObject().getAsJsonArray("arribos")) {
            r.add(a.getAsJsonObject().get("Arribo").getAsString());
        }
        return r;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
