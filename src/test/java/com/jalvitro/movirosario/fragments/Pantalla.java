package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvitro.movirosario.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Test host for the card screens: an activity with the main layout's content_frame, holding a screen as the menu
 * page that opens it would; waits for the screens' tasks.
 */
class Pantalla {

    static FragmentActivity abrir(Fragment pantalla) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Set after setup so screens find content_frame as in the main activity.
        activity.setContentView(R.layout.activity_main);
        // commit, not commitNow, so the looper must run before the screen exists.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, pantalla).commit();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A menu page, then one of its buttons. */
    static FragmentActivity desde(Fragment menu, int boton) {
        FragmentActivity activity = abrir(menu);
        activity.findViewById(boton).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** ¿Cuánto tengo? from MenuOne, then one of its buttons. */
    static FragmentActivity cuantoTengo(int boton) {
        // MenuOne's ¿Cuánto tengo? button first, then the requested button on that screen.
        FragmentActivity activity = desde(new MenuOne(), R.id.btn_cuantotengo);
        activity.findViewById(boton).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (the screens' AsyncTasks run on background threads). */
    static void hasta(Callable<Boolean> condicion) throws Exception {
        // 500 rounds of 20 ms sleep give the 10 s in the failure message. Idling first lets
        // results posted by the tasks land before the check.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condicion.call()) return;
            Thread.sleep(20);
        }
        fail("the screen did not get there in 10 s");
    }

    /** The message of the dialog shown last. */
    static String mensaje() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the last one was dismissed. A dialog with no message
        // gives "null".
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }
}
