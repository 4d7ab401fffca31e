/*
 * Acts as a menu fragment whose four buttons each open another screen in content_frame. On
 * creation it asks for camera and storage permissions through Utils and records a statistic in the
 * background. Each button adds the new fragment, hides this one and puts the transaction on the
 * back stack, so Back removes the new screen and shows this one again with its view intact.
 * onPause and onBackPressed cancel the statistic task.
 */
package com.jalvitro.movirosario.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.Utils;

@SuppressWarnings("deprecation")
public class Personalizacion extends Fragment {

	View view;
	private guardarEstadistica guardarEstadisticaAsync = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.personalizacion, container, false);

		Button btnPersonalizacion = (Button) view.findViewById(R.id.btnPersonalizacion);
		Button btnPuntosPersonalizacion = (Button) view.findViewById(R.id.btnPuntosPersonalizacion);
		Button btnMayor69 = (Button) view.findViewById(R.id.btnMayor69);
		Button btnVerificar = (Button) view.findViewById(R.id.btnVerificar);

		Utils.getCameraStorePermission(getActivity(), getActivity());
		
		try {
			guardarEstadisticaAsync = new guardarEstadistica();
			guardarEstadisticaAsync.execute();
		}catch (Exception e) {
			
		}

		btnPersonalizacion.setOnClickListener(new android.widget.Button.OnClickListener() {

			public void onClick(View v) {
				// Adding and hiding rather than replacing keeps this fragment's view alive.
				// addToBackStack lets Back reverse both the add and the hide.
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.add(R.id.content_frame, new CuantoTengoRegistro());
				transaction.hide(Personalizacion.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		
		btnVerificar.setOnClickListener(new android.widget.Button.OnClickListener() {

			public void onClick(View v) {
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.add(R.id.content_frame, new CuantoTengoVerificar());
				transaction.hide(Personalizacion.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		btnPuntosPersonalizacion
				.setOnClickListener(new android.widget.Button.OnClickListener() {

					public void onClick(View v) {

						// Before opening the map screen, any fragment the activity's support
						// manager finds under R.id.txtPickerOutput is removed in its own separate
						// transaction.
						if (getActivity().getSupportFragmentManager()
								.findFragmentById(R.id.txtPickerOutput) != null) {
							FragmentTransaction mFragmentTransaction = getActivity()
									.getSupportFragmentManager().beginTransaction();
							android.support.v4.app.Fragment mFragment = getActivity()
									.getSupportFragmentManager().findFragmentById(
											R.id.txtPickerOutput);
							mFragmentTransaction.remove(mFragment);
							mFragmentTransaction.commit();
						}

						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction.add(R.id.content_frame, new PersonalizacionMap());
						transaction.hide(Personalizacion.this);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});

		btnMayor69.setOnClickListener(new android.widget.Button.OnClickListener() {

			public void onClick(View v) {
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// FranquiciasDatos asks for the document and opens FranquiciasMayores with it
				Fragment datos = new FranquiciasDatos();
				Bundle args = new Bundle();
				args.putString("tipoFranquicia", "2");  // Mayores de 69
				datos.setArguments(args);
				transaction.add(R.id.content_frame, datos);
				transaction.hide(Personalizacion.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		return view;
	}

	/**
	 * Cancelling a task that has already finished has no effect, so these calls need no status
	 * check.
	 */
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
	
	/**
	 * Records a statistic with the fixed code "13" off the UI thread. No result is used.
	 */
	private class guardarEstadistica extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			
			GuardaEstadistica.insertarEstadistica("13");
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			
			guardarEstadisticaAsync.cancel(true);
		}

		protected void onPostExecute(String result) {	
			
		}
	}

}
