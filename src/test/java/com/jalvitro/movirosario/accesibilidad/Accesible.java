package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.app.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** What the accessible-mode tests share: the start, waiting for background work, reading what is shown and spoken. */
class Accesible {

    /** Runs the start in accessible mode (route data from the stand-in) and returns the Acc_Menu it opens. */
    static Acc_Menu arrancar() {
        // StandIn has to be running before the splash loads the route data.
        StandIn.start();
        // Location permissions are granted beforehand, so the screens get fixes without the
        // permission flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefModoAccesibilidad", true).commit();
        Intent menu = siguiente(Robolectric.buildActivity(SplashScreen.class).setup().get());
        return abrir(Acc_Menu.class, menu);
    }

    /** The next activity the given one starts, once its background work has run. */
    static Intent siguiente(Activity a) {
        Intent[] i = new Intent[1];
        // A one-slot array lets the lambda hand back the intent it found.
        esperar(() -> (i[0] = iniciada(a)) != null);
        return i[0];
    }

    /** The next screen started since the last call, leaving out Dexter's permission screen. */
    static Intent iniciada(Activity a) {
        // Each call takes intents off the activity's started list, so a skipped or returned intent
        // is never seen again.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            // An intent with no component is returned as it is.
            if (i.getComponent() == null || !i.getComponent().getClassName().startsWith("com.karumi.dexter")) return i;
        }
        return null;
    }

    static <T extends Activity> T abrir(Class<T> c, Intent i) {
        // The message names the class that actually opened.
        assertTrue(i.getComponent().getClassName(), i.getComponent().getClassName().equals(c.getName()));
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    static void esperar(BooleanSupplier hecho) {
        // After 20 s the wait fails with "timed out" instead of hanging the test.
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < fin);
            try {
                // The sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives the screen a fix at this point until it has shown something in its list. */
    static void ubicar(Activity a, double lat, double lng, BooleanSupplier hecho) {
        LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        esperar(() -> {
            shadowOf(lm).simulateLocation(l);
            return hecho.getAsBoolean();
        });
    }

    /** The text of each row of the screen's list, as shown. */
    static List<String> filas(Activity a, int lista) {
        ListView list = a.findViewById(lista);
        List<String> r = new ArrayList<>();
        // A list without an adapter yields no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            r.add(texto(list.getAdapter().getView(i, null, list)));
        }
        return r;
    }

    static String texto(android.view.View v) {
        // Text from nested TextViews is joined depth-first with no separator.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texto(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /** What the last speech engine said once it is ready. */
    static List<String> hablado() {
        // es-ES is registered before onInit fires, so a language check made there finds it
        // available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech that was queued before init runs once SUCCESS is delivered.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tts).getSpokenTextList();
    }
}
