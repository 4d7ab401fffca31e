/*
 * Supplies the rows of the home-screen widget's list, one per saved favourite (line and stop),
 * each showing the line, the stop's streets and the next arrival times fetched through
 * getTimeArrive. The favourites array is a static field shared with WidgetProvider, which reloads
 * it before asking the list to refresh, while onCreate and getViewAt reload it again from the
 * database. getCount caps the rows at five. Each row's time text also goes into a fill-in intent,
 * so tapping the row opens MainActivity with that text.
 */
package com.jalvitro.movirosario.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppWidgetViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    private ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * Two stores built with different constructors: db gives the favourites, db1 gives the street
     * names of a stop.
     */
    private DataBase db,db1;
    /**
     * Static, so WidgetProvider and every factory instance read and replace the same array;
     * getCount relies on onCreate having set it.
     */
    public static JSONArray favoritos;

    public AppWidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
        db = new DataBase(context,1);
        db1 = new DataBase(context);
    }

    @Override
    public void onCreate() {
        favoritos = new JSONArray();
        favoritos = db.getFavoritos();
        // Records the capped row count, e.g. 8 favourites store "5" and 3 store "3"; nothing is
        // added when there are none.
        if(favoritos.length() != 0){
            if(favoritos.length() > 5){
                arrayList.add(String.valueOf(5));
            }else{
                arrayList.add(String.valueOf(favoritos.length()));
            }
        }
    }

    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // the widget shows at most five favourites
        if(favoritos.length() > 5){
            return 5;
        }else{
            return favoritos.length();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        favoritos = new JSONArray();
        // Reloaded for each row, so position indexes the list as stored when the row is drawn.
        favoritos = db.getFavoritos();
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.waitingrow);
        try {
                remoteView.setViewVisibility(R.id.waitingbar, View.VISIBLE);
                JSONObject o = favoritos.getJSONObject(position);
                remoteView.setViewVisibility(R.id.txtLugar, View.VISIBLE);
                JSONArray lineas = new JSONArray();
                String linea = o.getString("linea");
                ArrayList<String> tiempo = new getTimeArrive(linea,Integer.parseInt(o.getString("parada"))).run();
                String strTiempo = "";
                // At most the first two arrival strings are shown, one per line; an empty list
                // makes get(0) throw, and the catch returns the row with the progress bar still
                // visible.
                if (tiempo.size() > 1) {
                    strTiempo = tiempo.get(0) + "\n" + tiempo.get(1);
                } else {
                    strTiempo = tiempo.get(0);
                }
                JSONArray calle = new JSONArray();
                // Only the first match's "calles" field is used.
                String calles = db1.getCallesSMS(o.getString("parada")).getJSONObject(0).getString("calles");
                remoteView.setTextViewText(R.id.txtBus, o.getString("desclinea"));
                remoteView.setTextViewText(R.id.txtDest, calles + " (" + o.getString("parada") +")");
                remoteView.setTextViewText(R.id.txtLugar, strTiempo);
                remoteView.setViewVisibility(R.id.txtLugar, View.VISIBLE);
                remoteView.setViewVisibility(R.id.waitingbar, View.INVISIBLE);
                // Merged with the template PendingIntent that WidgetProvider sets on the list,
                // adding the row text under EXTRA_WORD.
                remoteView.setOnClickFillInIntent(R.id.txtLugar, new Intent().putExtra(WidgetProvider.EXTRA_WORD, strTiempo));
            }catch (Exception e){
                 e.printStackTrace();
            }
        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the platform show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
