/*
 * Runs the widget. onUpdate binds each widget id's list to WidgetService, sets a click template
 * that opens MainActivity and a refresh button that broadcasts UPDATE_LIST back to this provider,
 * and writes a header with either a no-favourites message or the update time. onReceive handles
 * that broadcast by reloading the shared favourites, showing a waiting header and telling the list
 * to rebuild its rows. Five seconds later it replaces the header with the time.
 */
package com.jalvitro.movirosario.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;

public class WidgetProvider extends AppWidgetProvider{
    /**
     * Overwritten on each pass of the onUpdate loop, so it holds the layout built for the last id.
     */
    public static RemoteViews widget;
    /**
     * Extra key shared by the factory's fill-in intents and MainActivity.
     */
    public static String EXTRA_WORD = "WORD";
    /**
     * Action of the refresh broadcast; onReceive matches it ignoring case.
     */
    public static String UPDATE_LIST = "UPDATE_LIST";
    private DataBase db;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Log.e("app widget id - ", String.valueOf(appWidgetIds.length));
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent svcIntent = new Intent(context, WidgetService.class);
            widget = new RemoteViews(context.getPackageName(), R.layout.favorita_w);
            // The list R.id.words gets its rows from WidgetService, which builds an
            // AppWidgetViewsFactory.
            widget.setRemoteAdapter(appWidgetIds[i], R.id.words, svcIntent);

            Intent clickIntent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every id the same template; each row
            // adds its own extra.
            PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setPendingIntentTemplate(R.id.words, clickPI);

            Intent updateIntent = new Intent(context, WidgetProvider.class);
            updateIntent.setAction(UPDATE_LIST);
            // Explicit broadcast to this class, so the tap reaches onReceive.
            PendingIntent updatePI = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
            widget.setOnClickPendingIntent(R.id.btnrefresh, updatePI);

            db = new DataBase(context,1);
            AppWidgetViewsFactory.favoritos = new JSONArray();
            // Refreshes the shared array so the factory's getCount sees the current favourites.
            AppWidgetViewsFactory.favoritos = db.getFavoritos();
            Calendar now = Calendar.getInstance();
            // 24-hour clock, e.g. 14:05:09 gives "Actualizado: 14:05:09 hs.".
            SimpleDateFormat outformat = new SimpleDateFormat("HH:mm:ss");
            String strtime = outformat.format(now.getTime());
            if (AppWidgetViewsFactory.favoritos.length() == 0) {
                final RemoteViews viewA = widget;
                viewA.setTextViewText(R.id.textView2, "No se encontraron favoritos guardados para poder realizar la consulta. Ingrese a la aplicaci\u00f3n para poder agregarlos.");
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                // The ComponentName form applies this layout to every instance of this provider,
                // not only appWidgetIds[i].
                awm.updateAppWidget(new ComponentName(context, WidgetProvider.class), viewA);
            } else {

                final RemoteViews viewA = widget;
                viewA.setTextViewText(R.id.textView2, "Actualizado: "+strtime+" hs.");

                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                awm.updateAppWidget(new ComponentName(context, WidgetProvider.class), viewA);

                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 3000);

            }

            // Pushes the list-bound layout, with its header, to this id.
            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The base class routes standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);

        if (intent.getAction().equalsIgnoreCase(UPDATE_LIST)) {

            db = new DataBase(context,1);
            AppWidgetViewsFactory.favoritos = new JSONArray();
            AppWidgetViewsFactory.favoritos = db.getFavoritos();
            if (AppWidgetViewsFactory.favoritos.length() == 0) {
                // A fresh layout carrying only the header text; partiallyUpdateAppWidget merges
                // it, keeping the adapter and click intents set in onUpdate.
                final RemoteViews viewA = new RemoteViews(context.getPackageName(), R.layout.favorita_w);
                viewA.setTextViewText(R.id.textView2, "No se encontraron favoritos guardados para poder realizar la consulta. Ingrese a la aplicaci\u00f3n para poder agregarlos.");
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), viewA);
            } else {

                final RemoteViews viewA = new RemoteViews(context.getPackageName(), R.layout.favorita_w);
                viewA.setTextViewText(R.id.textView2, "Espere por favor...");
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), viewA);

                // show the update time once the list has had time to reload
                final Handler h = new Handler();
                // The delay is fixed, so the time appears after five seconds whether or not the
                // rows have finished loading.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat outformat = new SimpleDateFormat("HH:mm:ss");
                        String strtime = outformat.format(now.getTime());
                        final RemoteViews viewA = new RemoteViews(context.getPackageName(), R.layout.favorita_w);
                        viewA.setTextViewText(R.id.textView2, "Actualizado: "+strtime+" hs.");

                        AppWidgetManager awm = AppWidgetManager.getInstance(context);
                        awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), viewA);
                    }
                }, 5000);

            }
            // Runs in both branches; each factory then gets onDataSetChanged and redraws through
            // getCount and getViewAt.
            updateWidget(context);
        }
       Log.e("onReceive", "onReceive");


    }

    /**
     * Marks the R.id.words list of every instance of this provider as changed.
     */
    private void updateWidget(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), R.id.words);
    }
}
