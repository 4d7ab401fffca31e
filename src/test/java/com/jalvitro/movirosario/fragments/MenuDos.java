package com.jalvitro.movirosario.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

/**
 * MainActivity showing its MenuTwo page (opened from the navigation menu; the activity starts as restored, so it makes
 * no first page), with the app's background tasks run until they are all done.
 */
class MenuDos {
    final PausedExecutorService tareas = new PausedExecutorService();
    final MainActivity main;

    MenuDos() {
        StandIn.start();
        // Set before the activity is built, so every AsyncTask it starts queues in tareas instead
        // of running on its own.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        ListView menu = main.findViewById(R.id.lista_menu);
        // Row 1 of the navigation list opens the MenuTwo page.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        esperar();
    }

    void tocar(int id) {
        main.findViewById(id).performClick();
        esperar();
    }

    void esperar() {
        // A finished task can post work that starts new tasks, so the main looper is idled on both
        // sides and the loop repeats until nothing is queued.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            tareas.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.hasQueuedTasks());
    }
}
