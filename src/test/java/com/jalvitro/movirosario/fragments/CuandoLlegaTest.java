/*
 * Runs the ¿Cuándo llega? flow end to end: line, street and intersection picks, result rows, alarm
 * and notification, map markers and route lines, favorites, recents and timetables. Setup matches
 * AeroMoviTest. SplashScreen is built, its started intent goes into MainActivity, and then the
 * menu button is pressed, with AsyncTasks held on a paused executor that esperar drains together
 * with the main looper. Expected rows come from SWParadas.proximosArribos or Horarios.horariosNow
 * at the current time and are grouped as the screen groups them. assertUnoDe accepts the answer
 * from before or after the query.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.app.Parada;
import com.jalvitro.movirosario.app.SplashScreen;
import com.jalvitro.movirosario.utils.MyAlarmService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Horarios;
import standin.SWParadas;

/**
 * ¿Cuándo llega? against the stand-in servers: started as the program starts (route data and configuration from
 * the stand-in), opened from MenuOne's ¿Cuándo llega? button.
 */
@RunWith(RobolectricTestRunner.class)
public class CuandoLlegaTest {
    /**
     * Holds the screens' AsyncTasks until esperar runs them, so the test controls when results
     * arrive.
     */
    private final PausedExecutorService tareas = new PausedExecutorService();
    private FragmentActivity activity;

    @BeforeClass
    public static void servidor() {
        standin.StandIn.start();
    }

    @Before
    public void arrancar() {
        // The executor is overridden before SplashScreen is built so that its tasks are queued
        // here too.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        esperar();
        Intent main = shadowOf(splash).getNextStartedActivity();
        // Unlike AeroMoviTest, setup() is called without a saved-state Bundle.
        activity = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Each test starts on the list this button opens, from which a line is picked.
        activity.findViewById(R.id.btn_cuandollega).performClick();
        esperar();
    }

    /** Runs the background tasks and the main looper until neither has work left. */
    private void esperar() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.runAll() > 0);
    }

    private ListView lista() {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The texts of each row of the current list, " | " between the shown texts of a row. */
    private List<String> filas(int... ids) {
        List<String> filas = new ArrayList<>();
        ListView list = lista();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View fila = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : ids) {
                // The separator is added only between texts, so one id gives the bare text and
                // three ids give "a | b | c".
                s.append(s.length() > 0 ? " | " : "").append(((TextView) fila.findViewById(id)).getText());
            }
            filas.add(s.toString());
        }
        return filas;
    }

    /** Taps the row of the current list that shows the text. */
    private void elegir(String texto) {
        ListView list = lista();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View fila = list.getAdapter().getView(i, null, list);
            // A row matches when any TextView anywhere in it equals the text exactly, so a row can
            // be found by any one of its texts.
            if (textos(fila).contains(texto)) {
                // The adapter's own id for the position is passed, as a real tap on that row would
                // pass it.
                list.performItemClick(fila, i, list.getItemIdAtPosition(i));
                esperar();
                return;
            }
        }
        // filas() with no ids gives an empty string per row, so the message at least shows how
        // many rows there were.
        fail("no row shows " + texto + " in " + filas());
    }

    private static List<String> textos(View v) {
        List<String> t = new ArrayList<>();
        // The tree is walked depth first, with a view's own text before its children's texts.
        if (v instanceof TextView) t.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) t.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return t;
    }

    /** A finger put down on an icon (the icons act on touch). */
    private void tocar(int id) {
        // Only ACTION_DOWN is sent, at time 0 and coordinates 0,0, with no matching ACTION_UP.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        esperar();
    }

    /** Line, street and corner, as the user picks them. */
    private void consultar(String linea, String calle, String interseccion) {
        // Each elegir waits for the next list to load before the next text is searched.
        elegir(linea);
        elegir(calle);
        elegir(interseccion);
    }

    private List<String> resultado() {
        // Rows read "line flag | first arrival | next arrival", the same shape that esperado
        // builds.
        return filas(R.id.linea, R.id.paradaDestino, R.id.siguiente);
    }

    /**
     * The rows of the result screen for what the stand-in answers at this moment: one per line and flag with its
     * first arrival (" - (A)" when adapted) and the next one ("*" if none), scheduled arrivals beyond the configured
     * limit left out; the message when none remain.
     */
    private static List<String> esperado(String parada, int codigo, String lineaNombre) throws Exception {
        JSONArray arribos = new JSONObject(SWParadas.proximosArribos(parada, codigo, false, System.currentTimeMillis()))
                .getJSONArray("arribos");
        Map<String, List<JSONObject>> porBandera = new LinkedHashMap<>();
        for (int i = 0; i < arribos.length(); i++) {
            JSONObject a = arribos.getJSONObject(i);
            String arribo = a.getString("Arribo");
            // A scheduled arrival is dropped when the digits of its text exceed the limit. For
            // example, with a limit of 10, a text whose digits read 12 is skipped and one reading
            // 8 is kept.
            if (arribo.contains("Hora Prog") && Integer.parseInt(arribo.replaceAll("\\D+", "")) > MainActivity.maxHoraProgramada) {
                continue;
            }
            // LinkedHashMap keeps each line-and-flag group in order of first appearance, which is
            // the row order compared.
            porBandera.computeIfAbsent(a.getString("DescripcionLinea") + " " + a.getString("DescripcionCortaBandera"),
                    k -> new ArrayList<>()).add(a);
        }
        List<String> filas = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> e : porBandera.entrySet()) {
            JSONObject primero = e.getValue().get(0);
            // The first arrival of a group decides the adapted mark. The second arrival, if any,
            // fills the next column; otherwise "*" is used.
            filas.add(e.getKey() + " | " + primero.getString("Arribo") + ("True".equals(primero.getString("EsAdaptado")) ? " - (A)" : "")
                    + " | " + (e.getValue().size() > 1 ? e.getValue().get(1).getString("Arribo") : "*"));
        }
        // With every arrival filtered out, a single row is expected: the line name, the message
        // with its trailing newline, and "*".
        if (filas.isEmpty()) filas.add(lineaNombre + " | No se encontraron servicios cerca de la parada ingresada\n | *");
        return filas;
    }

    /** Either of the two answers (a minute may turn while the screen asks). */
    private static <T> void assertUnoDe(T antes, T despues, T actual) {
        assertTrue("expected " + antes + " or " + despues + ", was " + actual, actual.equals(antes) || actual.equals(despues));
    }

    @Test
    public void lineaCalleEInterseccionDanLosArribosDeLaParada() throws Exception {
        // Computed before the query and compared together with a second answer computed after it.
        List<String> antes = esperado("4005", 1501, "101");
        consultar("101", "SAN JUAN", "ESPAÑA");

        assertEquals("Parada: 4005", ((TextView) activity.findViewById(R.id.texto)).getText().toString());
        assertUnoDe(antes, esperado("4005", 1501, "101"), resultado());
        // Only the first row's corner is checked.
        assertEquals(Arrays.asList("SAN JUAN Y ESPAÑA"), filas(R.id.callesParada).subList(0, 1));

        // This icon starts the Parada activity, which is then built from that intent to read what
        // it shows.
        activity.findViewById(R.id.ImageView01).performClick();
        Intent parada = shadowOf(activity).getNextStartedActivity();
        View datos = Robolectric.buildActivity(Parada.class, parada).setup().get().findViewById(android.R.id.content);
        // Parada's whole content holds one text: "Parada: " and the stop number, a newline, then
        // the corner.
        assertEquals(Arrays.asList("Parada: 4005\nSAN JUAN Y ESPAÑA"), textos(datos));
    }

    @Test
    public void laAlarmaDeUnArriboAvisaConLaLineaYLaParada() {
        consultar("101", "SAN JUAN", "ESPAÑA");
        View fila = lista().getAdapter().getView(0, null, lista());
        fila.findViewById(R.id.imageView3).performClick();
        // The positive button is pressed with the picker untouched, so the 60000 ms expected below
        // is the dialog's starting value of one minute.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();

        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000, alarma.getTriggerAtMs() - System.currentTimeMillis(), 2000);
        Intent aviso = shadowOf(alarma.operation).getSavedIntent();
        // Runs the service with the alarm's saved intent, as the firing alarm would, so its
        // notification is posted.
        Robolectric.buildService(MyAlarmService.class, aviso).create().startCommand(0, 1);

        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Line name and flag, then the corner after " - ".
        assertEquals("101 BV. OROÑO - SAN JUAN Y ESPAÑA", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void sinArribosMuestraElAviso() throws Exception {
        // Scheduled arrivals beyond this many minutes are left out: at the first stop of 102 NEGRA every bus
        // is still scheduled.
        MainActivity.maxHoraProgramada = 0;
        // With the limit at 0, any scheduled arrival more than 0 minutes away is dropped, so the
        // expected rows may be only the message row.
        List<String> antes = esperado("4002", 1502, "102 NEGRA");
        consultar("102 NEGRA", "SAN JUAN", "SARMIENTO");

        assertUnoDe(antes, esperado("4002", 1502, "102 NEGRA"), resultado());
    }

    @Test
    public void elMapaMuestraLosColectivosYElRecorrido() throws Exception {
        consultar("101", "SAN JUAN", "ESPAÑA");
        // Bus positions taken before the map opens. The markers may match these or the ones taken
        // after.
        List<String> antes = colectivos();
        activity.findViewById(R.id.ImageView03).performClick();
        esperar();

        // The map screen replaces the result in content_frame, and its map field exposes the
        // markers and polylines drawn.
        CuandoLlegaResultadoMap mapa = (CuandoLlegaResultadoMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<String> marcas = new ArrayList<>();
        // Each marker is written as title and position, in the map's order, in the same shape that
        // colectivos builds.
        for (Marker m : mapa.map.getMarkers()) marcas.add(m.getTitle() + " " + m.getPosition().latitude + " " + m.getPosition().longitude);
        assertUnoDe(antes, colectivos(), marcas);

        // The route: one line per direction, through the line's stops in order.
        List<List<String>> recorrido = new ArrayList<>();
        // Reads the app's own database file, so the expected route follows exactly the stops
        // stored there.
        SQLiteDatabase tup = activity.openOrCreateDatabase("tup.db", 0, null);
        // Rows are ordered by pr.orden only, and a new list starts whenever sentido changes. Each
        // direction's stops must therefore come contiguously in that order, or they would split
        // into extra lists.
        Cursor c = tup.rawQuery("SELECT p.punto_x, p.punto_y, pr.sentido FROM paradas_ramales pr JOIN paradas p ON p.id_parada = pr.parada"
                + " JOIN ramales r ON r.id_ramal = pr.ramal WHERE r.linea = ? ORDER BY pr.orden", new String[]{"101"});
        String sentido = "";
        while (c.moveToNext()) {
            if (!c.getString(2).equals(sentido)) recorrido.add(new ArrayList<>());
            sentido = c.getString(2);
            // Both sides use six decimals, so float noise in LatLng does not break the comparison.
            // The same format call keeps the locale's separator equal on both sides.
            recorrido.get(recorrido.size() - 1).add(String.format("%.6f %.6f", c.getDouble(0), c.getDouble(1)));
        }
        c.close();
        List<List<String>> lineas = new ArrayList<>();
        for (Polyline p : mapa.map.getPolylines()) {
            List<String> puntos = new ArrayList<>();
            for (LatLng l : p.getPoints()) puntos.add(String.format("%.6f %.6f", l.latitude, l.longitude));
            lineas.add(puntos);
        }
        // One polyline per direction is expected, in the same order and with the same points.
        assertEquals(recorrido, lineas);
    }

    /** The buses the stand-in places now for line 101 at stop 4005: title and position of each. */
    private static List<String> colectivos() throws Exception {
        JSONArray arribos = new JSONObject(SWParadas.proximosArribos("4005", 1501, false, System.currentTimeMillis())).getJSONArray("arribos");
        List<String> r = new ArrayList<>();
        for (int i = 0; i < arribos.length(); i++) {
            JSONObject a = arribos.getJSONObject(i);
            // Latitude and longitude go through Double.parseDouble so that their text matches a
            // double printed by concatenation, as the marker positions are.
            r.add(a.getString("DescripcionLinea") + " " + a.getString("DescripcionCortaBandera") + " "
                    + Double.parseDouble(a.getString("Latitud")) + " " + Double.parseDouble(a.getString("Longitud")));
        }
        return r;
    }

    @Test
    public void unaParadaFavoritaSeListaYReabreSusArribos() throws Exception {
        consultar("101", "SAN JUAN", "ESPAÑA");
        tocar(R.id.ImgFavorito);
        // Confirms the add-favorite dialog that the favorite icon opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        // The favorites list shows the corner with the stop in brackets, and the line.
        tocar(R.id.favoritos);

        assertEquals(Arrays.asList("SAN JUAN Y ESPAÑA (4005) | 101"), filas(R.id.parada, R.id.linea));

        List<String> antes = esperado("4005", 1501, "101");
        elegir("SAN JUAN Y ESPAÑA (4005)");
        assertEquals("Parada: 4005", ((TextView) activity.findViewById(R.id.texto)).getText().toString());
        assertUnoDe(antes, esperado("4005", 1501, "101"), resultado());
    }

    @Test
    public void unaFavoritaDeParadaDeTresCifrasAbreEsaParada() {
        // The favorite is written straight into the database with the three-digit stop 401, which
        // no query produced. The test checks that the stop is read back whole from the row.
        DataBase reg = new DataBase(activity, 1);
        reg.addFavorito("401", "1501", "SAN JUAN", "ESPAÑA", "101");
        reg.Close1();
        elegir("101");
        elegir("SAN JUAN");
        // The favorites icon is reached from the street list, before any intersection is chosen.
        tocar(R.id.favoritos);
        elegir("SAN JUAN Y ESPAÑA (401)");
        assertEquals("Parada: 401", ((TextView) activity.findViewById(R.id.texto)).getText().toString());
    }

    @Test
    public void unaConsultaApareceEnRecientes() throws Exception {
        consultar("115", "MITRE", "SAN JUAN");
        // The time is taken right after the query, since the recents row ends with that query's
        // HH:mm.
        String hora = new SimpleDateFormat("HH:mm").format(new Date());
        // a later airport query (CuandoLlegaAMResultado) keeps no street and is left out of this list
        Thread.sleep(1100);
        DataBase reg = new DataBase(activity, 1);
        reg.addReciente("4035", "AeroMovi", null, null, null);
        reg.Close1();
        tocar(R.id.recientes);

        assertEquals("Recientes", ((TextView) activity.findViewById(R.id.texto)).getText().toString());
        // Each row reads corner with stop, then line, then date, joined by " | ".
        List<String> filas = filas(R.id.parada, R.id.linea, R.id.fecha);
        assertEquals(1, filas.size());
        assertTrue(filas.get(0), filas.get(0).startsWith("MITRE Y SAN JUAN (4017) | 115 | "));
        // The last five characters are the HH:mm. They may match the minute of the query or the
        // current one.
        assertUnoDe(hora, new SimpleDateFormat("HH:mm").format(new Date()), filas.get(0).substring(filas.get(0).length() - 5));
    }

    @Test
    public void losHorariosSonLosDeLaLineaDiaYPunto() throws Exception {
        elegir("101");
        elegir("SAN JUAN");
        tocar(R.id.horarios);

        // Each choice waits through esperar, so the next spinner is filled before it is searched.
        seleccionar(R.id.spLinea, "101");
        seleccionar(R.id.spTipo, "Sábado");
        seleccionar(R.id.spDestino, "IDA - BV. OROÑO");
        seleccionar(R.id.spControl, "SAN JUAN Y ESPAÑA");
        // The timetable the screen should show, computed before the query and again after it with
        // the same parameters.
        String antes = Horarios.horariosNow("1", "MEDIO FESTIVO", "IDA", "4005", System.currentTimeMillis());
        activity.findViewById(R.id.btnConsultar).performClick();
        esperar();

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the ListView of times.
        ListView horas = (ListView) shadowOf(dialogo).getView();
        List<String> mostradas = new ArrayList<>();
        for (int i = 0; i < horas.getAdapter().getCount(); i++) mostradas.add(horas.getAdapter().getItem(i).toString());
        // Ensures the comparison is not passed by an empty list against an empty page.
        assertFalse(mostradas.isEmpty());
        assertUnoDe(parrafos(antes), parrafos(Horarios.horariosNow("1", "MEDIO FESTIVO", "IDA", "4005", System.currentTimeMillis())), mostradas);
    }

    @Test
    public void consultarHorariosAntesDeQueLleguenLasLineasPideLosCampos() {
        elegir("101");
        elegir("SAN JUAN");
        // Only the looper is idled here, not the executor, so the tasks that would fill the
        // spinners have not run yet.
        activity.findViewById(R.id.horarios).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnConsultar).performClick();
        // With the spinners still empty, the button only shows this toast.
        assertEquals("Seleccionar todos los campos", ShadowToast.getTextOfLatestToast());
    }

    /** The times of a timetable page: its paragraphs after the title. */
    private static List<String> parrafos(String html) {
        List<String> p = Jsoup.parse(html).select("p").eachText();
        // Drops the first paragraph, the title. A page with no paragraphs makes subList throw
        // here.
        return p.subList(1, p.size());
    }

    private void seleccionar(int id, String texto) {
        Spinner sp = (Spinner) activity.findViewById(id);
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            // An item matches when its toString equals the label exactly.
            if (sp.getAdapter().getItem(i).toString().equals(texto)) {
                sp.setSelection(i);
                esperar();
                return;
            }
        }
        // Reached only when no spinner item carries the label.
        fail("no " + texto + " in spinner");
    }
}
