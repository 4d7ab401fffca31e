/*
 * Shows a screen with one button that launches a separate installed app, and records a usage
 * statistic in the background whenever the view is created. A click resolves the app's launch
 * intent through the package manager. If that throws, buscarEnPlayStore opens the store listing,
 * first through the market: scheme and then through the web page. onPause and onBackPressed cancel
 * the pending statistic task.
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

public class MoviVirtual extends Fragment {

    View view;
    /**
     * Null until onCreateView builds the task, and null if building it threw, which is why onPause
     * and onBackPressed check it first.
     */
    private guardarEstadistica guardarEstadisticaAsync = null;
    private Button btnApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A failure here is swallowed so recording the statistic cannot stop the layout from being
        // shown.
        try {
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        }catch (Exception e){}

        view = inflater.inflate(R.layout.movivirtual, container, false);

        btnApp = (Button) view.findViewById(R.id.btn_movivirtual);

        btnApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PackageManager manager = getActivity().getPackageManager();
                            // A package without a launchable activity yields a null intent here;
                            // any exception in this block falls through to the store page.
                            Intent i = manager.getLaunchIntentForPackage("com.efisat.pagobeacontaxi");
                            startActivity(i);
                        } catch (Exception e) {
                            buscarEnPlayStore("com.efisat.pagobeacontaxi");
                        }
                    }
                }
        );

        return view;
    }

    /**
     * Not inherited from Fragment; it only has an effect when the activity forwards its back press
     * here.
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
     * Takes a bare package id. When the market: URI has no handler, startActivity throws and the
     * web store address is used with the same intent.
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
            GuardaEstadistica.insertarEstadistica("16");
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
