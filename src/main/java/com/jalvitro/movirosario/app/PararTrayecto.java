package com.jalvitro.movirosario.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

import com.jalvitro.movirosario.accesibilidad.Acc_Trayecto;
import com.jalvitro.movirosario.fragments.TrayectoMap;

/**
 * Opened from the trip's notification ("Finalizar Trayecto"): it removes the next-stop proximity
 * alert of the trip under way and its circles, takes the notification down and closes.
 */
public class PararTrayecto extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either trip screen may never have started a trip, so each location manager and alert
        // pair is checked before it is used.
        if (TrayectoMap.mlocManager != null && TrayectoMap.pendingIntent != null) {
            TrayectoMap.mlocManager.removeProximityAlert(TrayectoMap.pendingIntent);
        }
        if (Acc_Trayecto.mlocManager != null && Acc_Trayecto.pendingIntent != null) {
            Acc_Trayecto.mlocManager.removeProximityAlert(Acc_Trayecto.pendingIntent);
        }
        TrayectoMap.borrarCiculos();
        Acc_Trayecto.borrarCiculos();

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
        // There is no UI; the activity closes as soon as the cleanup is done.
        finish();
    }
}
