/*
 * Shows a screen with one button that opens a separate installed app, and records a usage
 * statistic in the background each time the view is created. On a click the package manager is
 * asked for that app's launch intent. If anything in that step throws, buscarEnPlayStore opens the
 * app's store page instead, trying the market: scheme first and then the web page. The statistic
 * task is cancelled in onPause and in onBackPressed.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

public class MoviJoven extends Fragment {

    View view;
    /**
     * Kept so onPause and onBackPressed can cancel the task; it stays null if building the task
     * threw, and both callers check for null.
     */
    private guardarEstadistica guardarEstadisticaAsync = null;
    private Button btnApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Exceptions from starting the statistic task are swallowed, so the view is still inflated
        // and returned.
        try {
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        }catch (Exception e){}

        view = inflater.inflate(R.layout.movijoven, container, false);

        btnApp = (Button) view.findViewById(R.id.btn_movijoven);

        btnApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PackageManager manager = getActivity().getPackageManager();
                            // getLaunchIntentForPackage gives null for a package with no
                            // launchable activity; any exception in this block sends the user to
                            // the store page instead.
                            Intent i = manager.getLaunchIntentForPackage("movijoven.emr.com.movijoven");
                            startActivity(i);
                        } catch (Exception e) {
                            buscarEnPlayStore("movijoven.emr.com.movijoven");
                        }
                    }
                }
        );

        return view;
    }

    /**
     * Not a Fragment lifecycle override, so it runs only when the hosting activity calls it.
     */
    public void onBackPressed() {
        if(guardarEstadisticaAsync != null) guardarEstadisticaAsync.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(guardarEstadisticaAsync != null) guardarEstadisticaAsync.cancel(true);
    }

    /**
     * Expects a package id, not a full address. If no activity handles the market: URI,
     * startActivity throws and the same intent is retried with the store's web page address.
     */
    public void buscarEnPlayStore(String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id="+url));
        try {
            startActivity(i);
        } catch (Exception e) {
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id="+url));
            startActivity(i);
        }
    }

    private class guardarEstadistica extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            GuardaEstadistica.insertarEstadistica("17");
            return null;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
        }

        @Override
        protected void onCancelled() {
            guardarEstadisticaAsync.cancel(true);
        }
    }

}
