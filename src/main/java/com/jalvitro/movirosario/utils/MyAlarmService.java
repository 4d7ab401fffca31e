/*
 * Posts one notification whose text is read, when the service starts, from the static nroLinea and
 * parada of SpecialAdapterCuandoLlega, not from the Intent, then stops itself.
 */
package com.jalvitro.movirosario.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapterCuandoLlega;

/**
 * Started by the alarm that SpecialAdapterCuandoLlega sets: tells the user, with a notification,
 * the line and stop that the alarm was set for.
 */
public class MyAlarmService extends Service {

    private static final String CANAL = "alarma";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 a notification needs a channel; creating one that already exists has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CANAL, "¿Cuándo llega?", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, CANAL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ico_notificacion)
                .setContentTitle("¿Cuándo llega? - Alarma")
                .setContentText(SpecialAdapterCuandoLlega.nroLinea + " - " + SpecialAdapterCuandoLlega.parada)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);
        // The fixed id 1 makes a newer alarm replace one still shown.
        manager.notify(1, builder.build());
        // stopSelf(startId) ends the service only if no later start arrived, and START_NOT_STICKY
        // keeps it from being restarted after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
