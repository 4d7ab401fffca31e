package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

/**
 * Origin step of "¿Cómo llego?". It holds the resolved origin that the destination step, the map
 * picker and the routes screens read: its label, its GeoJSON point (EPSG:22185), the object sent
 * with the destination, and the house number asked for ("" for an intersection or a map point).
 */
public class ComoLlegoOrigen extends Fragment {

	public static String origen;
	public static String coordenadasOrigen = "";
	public static JSONObject origenObject;
	public static String reqAltura;

	/**
	 * Non-cancelable prompt; "Aceptar" opens the system location settings, "Cancelar" just closes
	 * it.
	 */
	void alertaGPSInactivo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("No hay ningún metodo de localización activo. ¿Desea activar alguno?")
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Settings opens as a separate screen; nothing here checks location again
						// when the user comes back.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Only closes the prompt; the caller is not told which button was pressed.
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
