/*
 * Drives the airport line screens end to end under Robolectric. Each test builds SplashScreen,
 * follows the intent it starts into MainActivity, and opens the screen through MenuThree.
 * AsyncTasks are held on a paused executor, and esperar alternates the main looper with that
 * executor so that screens are read only after both are drained. Expected minutes are recomputed
 * from SWParadas at checking time, and the value from before or after the screen's query is
 * accepted.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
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
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.app.SplashScreen;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.utils.MyAlarmService;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SWParadas;

/**
 * AeroMovi against the stand-in servers: started as the program starts (route data from the stand-in), the screen put
 * in MainActivity's content_frame as MenuThree puts the screens of its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AeroMoviTest {
    /**
     * AsyncTasks are queued here instead of running by themselves, so background work happens only
     * when esperar runs it.
     */
    private final PausedExecutorService tareas = new PausedExecutorService();
    /**
     * MainActivity as built in arrancar, read by every helper.
     */
    private FragmentActivity activity;

    @BeforeClass
    public static void servidor() {
        // Started once for the whole class, before any test's setup.
        standin.StandIn.start();
    }

    @Before
    public void arrancar() {
        // The executor must be overridden before SplashScreen is built, so its tasks are queued
        // here as well.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash screen's queued work is finished before its next started activity is read.
        esperar();
        Intent main = shadowOf(splash).getNextStartedActivity();
        // MainActivity is built from the intent the splash screen started. setup with an empty
        // Bundle also runs the restore-state steps.
        activity = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, main).setup(new Bundle()).get();
        abrir(activity, R.id.btn_aeromovi);
        esperar();
    }

    /** MenuThree, then one of its buttons. */
    static void abrir(FragmentActivity activity, int boton) {
        // commitNow puts MenuThree in place at once, so its button can be found on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MenuThree()).commitNow();
        // findViewById on the activity reaches the button inside MenuThree's view in
        // content_frame.
        activity.findViewById(boton).performClick();
    }

    private void esperar() {
        // The loop repeats because a finished task may post to the looper and a looper message may
        // queue another task. It ends on the first pass that runs no task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.runAll() > 0);
    }

    private ListView lista() {
        return (ListView) activity.findViewById(R.id.list);
    }

    private String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void elegir(String texto) {
        ListView list = lista();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row, so its texts are readable without
            // the list being laid out.
            View fila = list.getAdapter().getView(i, null, list);
            if (texto(fila, R.id.lblTxt).equals(texto)) {
                // Only rows whose lblTxt equals the text exactly are clicked. The position is also
                // passed as the row id.
                list.performItemClick(fila, i, i);
                esperar();
                return;
            }
        }
        // This is reached only when no row's lblTxt matched.
        fail("no row shows " + texto);
    }

    /** The stop's first two arrivals of the airport line (code 1642) that the stand-in gives now, in minutes. */
    private static List<String> minutos(String parada) throws Exception {
        // If fewer than two arrivals come back, getJSONObject(1) throws and the test fails here.
        JSONArray a = new JSONObject(SWParadas.proximosArribos(parada, 1642, false, System.currentTimeMillis())).getJSONArray("arribos");
        return Arrays.asList(a.getJSONObject(0).getString("Minutos"), a.getJSONObject(1).getString("Minutos"));
    }

    /** The minutes the result row shows: its arrival ("Llegando" is 0) and the next one. */
    private List<String> mostrados(View fila) {
        String llegada = texto(fila, R.id.paradaDestino);
        // Only digits are kept, so a text such as "5 min." becomes "5". "Llegando" has no digits
        // and is mapped to "0" first.
        return Arrays.asList(llegada.equals("Llegando") ? "0" : llegada.replaceAll("\\D+", ""), texto(fila, R.id.siguiente).replaceAll("\\D+", ""));
    }

    @Test
    public void calleEsquinaYParadaDanLosArribosYQuedaEnRecientes() throws Exception {
        activity.findViewById(R.id.btnCuandoLlega).performClick();
        esperar();
        List<String> calles = new ArrayList<>();
        // Collects every row's lblTxt in list order. The assertion fixes both the street set and
        // their order.
        for (int i = 0; i < lista().getAdapter().getCount(); i++) calles.add(texto(lista().getAdapter().getView(i, null, lista()), R.id.lblTxt));
        assertEquals(Arrays.asList("AV. EVA PERON", "AV. JORGE NEWBERY", "CORDOBA", "RIOJA"), calles);

        elegir("CORDOBA");
        // After a street is chosen, the header asks for the intersection.
        assertEquals("Intersección", ((TextView) activity.findViewById(R.id.texto)).getText().toString());
        // These minutes are taken before the query, so the row can match this answer or the one
        // after it.
        List<String> antes = minutos("4034");
        elegir("BV. OROÑO");

        assertEquals("Parada: 4034", ((TextView) activity.findViewById(R.id.texto)).getText().toString());
        // A single result row is expected for stop 4034.
        assertEquals(1, lista().getAdapter().getCount());
        View fila = lista().getAdapter().getView(0, null, lista());
        assertEquals("AeroMovi", texto(fila, R.id.linea));
        assertEquals("CORDOBA Y BV. OROÑO", texto(fila, R.id.callesParada));
        List<String> vistos = mostrados(fila);
        // Minutes may turn between the query and the second minutos call, so either list is
        // accepted. The message shows both lists and what was shown.
        assertTrue(antes + " or " + minutos("4034") + ", was " + vistos, vistos.equals(antes) || vistos.equals(minutos("4034")));

        // Asked again, the stop stays one recent entry.
        activity.getSupportFragmentManager().popBackStackImmediate();
        esperar();
        elegir("BV. OROÑO");
        // This two-argument constructor is paired with Close1 wherever it is used here.
        DataBase registro = new DataBase(activity, 1);
        // A repeated query of the same stop must leave one recent entry, not two.
        assertEquals(1, registro.getRecientes().length());
        assertEquals("AeroMovi", registro.getReciente("4034", "AeroMovi").getJSONObject(0).getString("linea"));
        registro.Close1();
    }

    @Test
    public void unaEsquinaConDosParadasPideLaParadaYLaAlarmaAvisa() {
        activity.findViewById(R.id.btnCuandoLlega).performClick();
        esperar();
        elegir("AV. EVA PERON");
        elegir("AV. WILSON");
        // This corner has two stops, so the screen asks for one in a list dialog whose items read
        // stop, then direction.
        AlertDialog paradas = ShadowAlertDialog.getLatestAlertDialog();
        ListView opciones = paradas.getListView();
        assertEquals("4035 > AEROPUERTO", opciones.getAdapter().getItem(0).toString());
        assertEquals("4037 > CENTRO", opciones.getAdapter().getItem(1).toString());
        // Index 1 is the second item, stop 4037.
        shadowOf(paradas).clickOnItem(1);
        esperar();
        assertEquals("Parada: 4037", ((TextView) activity.findViewById(R.id.texto)).getText().toString());

        View fila = lista().getAdapter().getView(0, null, lista());
        // The alarm icon of the first result row opens a dialog whose view is a NumberPicker.
        fila.findViewById(R.id.imageView3).performClick();
        AlertDialog alarma = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(alarma).getView();
        picker.setValue(5);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with old value 1 and new value 5.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 5);
        alarma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();

        // The alarm that the dialog's positive button set.
        ShadowAlarmManager.ScheduledAlarm programada = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 5 minutes is 300000 ms from now. The 2000 ms margin covers the time taken since the
        // alarm was set.
        assertEquals(5 * 60000, programada.getTriggerAtMs() - System.currentTimeMillis(), 2000);
        // Starts MyAlarmService with the alarm's saved intent, as the firing alarm would, so the
        // notification it posts can be checked.
        Robolectric.buildService(MyAlarmService.class, shadowOf(programada.operation).getSavedIntent()).create().startCommand(0, 1);
        Notification aviso = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification text is the line name, then the corner's two streets joined by "Y".
        assertEquals("AeroMovi - AV. EVA PERON Y AV. WILSON", aviso.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void horariosYRecorridoAbrenSusPaginas() {
        activity.findViewById(R.id.btnHorarios).performClick();
        // The timetable button leaves the app with a view intent for a web page.
        assertEquals("http://www.aeromovi.com.ar/#Horarios", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnRecorrido).performClick();
        Intent recorrido = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, recorrido.getAction());
        // Only the map URL's prefix is checked; the id after it is not.
        assertTrue(recorrido.getDataString(), recorrido.getDataString().startsWith("https://www.google.com/maps/d/u/0/viewer?mid="));
    }
}
