/*
 * Shows a button that opens an external taxi app, or its store listing when the app cannot be
 * launched. A background task records a usage statistic when the view is created, and it is
 * cancelled on pause or back press.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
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

public class TaxisPedido extends Fragment {

	View view;
	private Button pediTaxi;
	private guardarEstadistica guardarEstadisticaAsync = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.taxis_pedido, container, false);

		pediTaxi = (Button) view.findViewById(R.id.btn_modoaccesible);

		try {
			guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
		} catch (Exception e) {
		}

		pediTaxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					// When the package is not installed no launch intent is found and
					// startActivity throws, so the catch opens the store listing instead.
					Intent LaunchIntent = getActivity()
							.getPackageManager()
							.getLaunchIntentForPackage(
									"ar.com.crayonweb.movitaxi");
					startActivity(LaunchIntent);
				} catch (Exception e) {
					buscarEnPlayStore("ar.com.crayonweb.movitaxi");
				}
			}
		});

		return view;
	}

	public void onBackPressed() {
		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}
	}

	public void buscarEnPlayStore(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tries the market scheme first; if no installed app handles it, the catch retries with
		// the web address of the same listing.
		intent.setData(Uri.parse("market://details?id=" + packageName));
		try {
			startActivity(intent);
		} catch (Exception e) {
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ packageName));
			startActivity(intent);
		}
	}
	
	private class guardarEstadistica extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Statistic code "10"; the result is ignored.
			GuardaEstadistica.insertarEstadistica("10");
			return null;
		}

		@Override
		protected void onCancelled() {
			guardarEstadisticaAsync.cancel(true);
		}

		@Override
		protected void onPostExecute(String http) {
		}
	}
}
