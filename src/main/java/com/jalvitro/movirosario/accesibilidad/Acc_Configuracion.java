/*
 * Accessibility settings screen with three buttons. The two background buttons store
 * "useThemeLight" in the default SharedPreferences (false for black, true for white) and open
 * Acc_Menu with the extra "reinicio" set to "OK". Acc_Bicis, Acc_Cortes and this screen read that
 * key in onCreate, so the new theme shows on screens created afterwards. The exit button asks for
 * confirmation, then turns "prefModoAccesibilidad" off, opens MainActivity and finishes this
 * screen.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;

public class Acc_Configuracion extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useLightTheme = sharedPrefs.getBoolean("useThemeLight", false);
		if (useLightTheme) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.acc_configuracion);
		Button fondoNegro = (Button) findViewById(R.id.btnFondoNegro);
		Button fondoBlanco = (Button) findViewById(R.id.btnFondoBlanco);
		Button salirModoAccesible = (Button) findViewById(R.id.btnSalirModoAccesible);
		fondoNegro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ver) {
				final SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Acc_Configuracion.this);
				SharedPreferences.Editor editor = preferencias.edit();
				editor.putBoolean("useThemeLight", false);
				// commit writes synchronously, so the value is already stored when Acc_Menu is
				// created and reads its theme.
				editor.commit();
				Intent intent = new Intent(Acc_Configuracion.this, Acc_Menu.class);
				intent.putExtra("reinicio", "OK");
				startActivity(intent);
			}
		});
		fondoBlanco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ver) {
				final SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Acc_Configuracion.this);
				SharedPreferences.Editor editor = preferencias.edit();
				// Same flow as the black-background button, with the light theme selected.
				editor.putBoolean("useThemeLight", true);
				editor.commit();
				Intent intent = new Intent(Acc_Configuracion.this, Acc_Menu.class);
				intent.putExtra("reinicio", "OK");
				startActivity(intent);
			}
		});
		salirModoAccesible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ver) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(Acc_Configuracion.this);
				dialog.setTitle("Confirmar");
				dialog.setMessage("¿ Está seguro que desea salir del modo accesible ? ");
				dialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Acc_Configuracion.this);
						SharedPreferences.Editor editor = preferencias.edit();
						editor.putBoolean("prefModoAccesibilidad", false);
						// Committed before MainActivity is started, so the stored mode is already
						// off when it opens.
						editor.commit();
						Intent intent = new Intent(Acc_Configuracion.this, MainActivity.class);
						startActivity(intent);
						// Finishing removes this screen from the back stack, so pressing Back from
						// MainActivity does not return here.
						finish();
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Answering NO only closes the dialog and leaves every preference
						// unchanged.
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
}
