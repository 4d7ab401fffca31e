/*
 * Finds the device's current position and shows it as a street address. onCreate starts
 * obtenerUbicacion, whose background step calls localizacion. That method registers a
 * MyLocationListener for GPS and network updates, waits for the listener's static latitude to
 * become nonzero, then reverse-geocodes the point. Results travel back through the fields latitud,
 * nombreCalleGPS and errorLocalizacion, which onPostExecute reads to show either the address or an
 * error text.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.MyLocationListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Acc_DondeEstoy extends Activity {

	public static String origen;
	double latitud, longitud;
	private ProgressDialog dialog;
	int errorConexion, errorLocalizacion, botonUbicacion;
	String nombreCalleGPS;
	TextView txtUbicacion;
	LocationManager mlocManager=null;
	LocationListener mlocListener;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Aplicar el tema según la preferencia guardada
		boolean colorTheme = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("useThemeLight", false);
		if (colorTheme) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}

		setContentView(R.layout.acc_dondeestoy);

		txtUbicacion = (TextView) findViewById(R.id.txtUbicacion);

		obtenerUbicacion obtenerUbicacionAsync = new obtenerUbicacion();
		obtenerUbicacionAsync.execute();

	}

	private class obtenerUbicacion extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {

			dialog = new ProgressDialog(Acc_DondeEstoy.this);
			dialog.setMessage("Espere por favor...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... result) {
			errorConexion = 0;
			errorLocalizacion = 0;

			// Thread policies apply per thread, so permitAll affects only the worker running this
			// task, where the wait and geocoding block.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try {
				localizacion();

				// A latitude of exactly 0 counts as no fix, the same test the wait loop in
				// localizacion uses.
				if (latitud == 0) {
					errorLocalizacion = 1;
				}

			} catch (IOException e) {
				errorLocalizacion = 1;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String resultado) {
			dialog.dismiss();

			// nombreCalleGPS stays null when the geocoder returned no address, which is reported
			// with the same error text.
			if (errorConexion == 1 || errorLocalizacion == 1 || nombreCalleGPS == null) {
				txtUbicacion
						.setText("No se pudo establecer su ubicación, verifique que su GPS esté activo");

			} else {
				try {
					// Keeps only the text before the first comma; with no comma, split returns the
					// whole string.
					String[] split = nombreCalleGPS.split(",");
					nombreCalleGPS = split[0];
				} catch (Exception e) {
				}
				
				txtUbicacion
						.setText("SU UBICACIÓN ES: \n" + nombreCalleGPS.toUpperCase());

				// Resetting the static coordinates makes the next wait in localizacion block for a
				// fresh fix instead of ending at once on the old value.
				latitud = 0;
				longitud = 0;
				MyLocationListener.latitude = 0;
				MyLocationListener.longitude = 0;
			}

		}

	}

	public void localizacion() throws IOException {

		// Verificar que GPS y/o Red este activado
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With neither provider enabled no listener is registered and the method returns with the
		// error flag set.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					errorLocalizacion = 1;
				}
			});
			errorLocalizacion = 1;
			return; // Si el provider no esta enabled salimos
		}

		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener();

		// Updates are delivered on the main looper because the calling worker thread has none;
		// both providers share one listener, and registration failures are ignored.
		try {

			// Usamos el GPS para localizar
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					0, mlocListener,
					Looper.getMainLooper());

			// Usamos la RED para localizar
			mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0,
					mlocListener, Looper.getMainLooper());


		} catch (Exception e) {
		}

		// Esperamos a tener el punto, con tope de 20 segundos
		long curTime = System.currentTimeMillis();
		long timeout = 20 * 1000;

		// This busy-waits on the background thread for up to 20 s (20 * 1000 ms) until the
		// listener writes a nonzero latitude. The listeners are removed afterwards.
		while ((MyLocationListener.latitude == 0)
				&& System.currentTimeMillis() - curTime <= timeout) {
		}
		mlocManager.removeUpdates(mlocListener);

		try {

			// Providers are checked again since either may have been switched off during the wait.
			if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| mlocManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				if (MyLocationListener.latitude != 0) {

					latitud = MyLocationListener.latitude;
					longitud = MyLocationListener.longitude;

					// Only the first address line of a single result is kept; an IOException from
					// the geocoder marks the lookup as failed.
					Geocoder geocoder = new Geocoder(getApplicationContext(),
							Locale.getDefault());

					try {
						List<Address> addresses = geocoder.getFromLocation(
								MyLocationListener.latitude,
								MyLocationListener.longitude, 1);

						if (addresses != null && addresses.size() > 0) {
							nombreCalleGPS = addresses.get(0).getAddressLine(0);
						}
					} catch (IOException e) {
						errorLocalizacion = 1;
					}

				}

			}

		} catch (Exception e) {
		}
		
	}


}
