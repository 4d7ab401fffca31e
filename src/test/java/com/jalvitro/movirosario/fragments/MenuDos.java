package com.jalvitro.movirosario.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

/**
 * MainActivity showing its MenuTwo page (opened with the page button; the activity starts as restored, so it makes
 * no first page), with the app's background tasks run until they are all done.
 */
class MenuDos {
    final PausedExecutorService tareas = new PausedExecutorService();
    final MainActivity main;

    MenuDos() {
        StandIn.start();
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        tocar(R.id.btn_menu_dos);
    }

    void tocar(int id) {
        main.findViewById(id).performClick();
        esperar();
    }

    void esperar() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            tareas.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.hasQueuedTasks());
    }
}
