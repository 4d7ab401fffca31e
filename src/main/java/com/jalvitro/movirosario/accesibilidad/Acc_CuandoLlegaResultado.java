/*
 * Shows the upcoming arrivals for one stop and line taken from the Intent, grouped so each
 * line-and-flag pair gets one row with its next and following arrival. onCreate reads the extras
 * and starts the obtenerCuandoLlegaParada task. Its background step fills
 * listaCuandoLlegaResultado from ServicioWeb. Its UI step records the stop in db1's recents, turns
 * the results into oslist maps and binds them to the ListView. The refresh and adapted buttons
 * rerun the same task, and onPause cancels an unfinished task that onResume later restarts.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapterCuandoLlega;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.model.ProximoArriboResultado;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;

public class Acc_CuandoLlegaResultado extends Activity {

	String resultado, resCalles;
	public static String respuestaCoordenadas;
	String respCuandoLlega;
	private ProgressDialog dialog;
	JSONArray interseccion;
	HttpClient httpclient;
	View view;

	JSONArray lineasArray = null;
	String parada, lineaNombre, calleNombre, interseccionNombre, linea;
	String lineaAudio, lineaAudio1, lineaAudio2;

	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

	ArrayList<String> arrayParadas = new ArrayList<String>();

	ListView list;

	/**
	 * Holds the task started most recently; each button press replaces it, so onPause and onResume
	 * act only on the last one started.
	 */
	private obtenerCuandoLlegaParada obtenerCuandoLlegaParadaAsync = null;

	String cadenaArribos = "";

	public int tiempoEspera = 5000;

	/** Called when the activity is first created. */
	@Override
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

		setContentView(R.layout.acc_cuandollega_resultado);

		oslist = new ArrayList<HashMap<String, String>>();
		
		// Only db1 is read or written below; db is only closed in onPause.
		db = new DataBase(getApplicationContext());
		
		//Db favoritos y recientes
		db1 = new DataBase(getApplicationContext(),1);
		
		//Recuperar extras del Intent
		linea = getIntent().getStringExtra("linea");
		// doInBackground parses linea with Integer.parseInt, and parada, linea and the three names
		// are stored with recents and favourites, so these extras are expected to be present.
		parada = getIntent().getStringExtra("parada");
		lineaNombre = getIntent().getStringExtra("lineaNombre");
		calleNombre = getIntent().getStringExtra("calle");
		interseccionNombre = getIntent()
				.getStringExtra("interseccion");

		// Obtener el cuándo llega
		try {
			// Started at once so the list fills without a button press; the task opens and closes
			// its own progress dialog.
			obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
			obtenerCuandoLlegaParadaAsync.execute();
		} catch (Exception e) {
		}

		Button boton = (Button) findViewById(R.id.btnActualizar);

		boton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// A new task instance is needed on each press because an AsyncTask can be executed
				// only once.
				obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
				obtenerCuandoLlegaParadaAsync.execute();
			}
		});

		final Button botonAdaptado = (Button) findViewById(R.id.button1);

		botonAdaptado.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label names what the next press will do, so it always shows the opposite of
				// the current checkAdaptado state.
				if (checkAdaptado) {
					botonAdaptado.setText("Mostrar sólo coches adaptados");
					checkAdaptado = false;
				} else {
					botonAdaptado.setText("Mostrar todos los coches");
					checkAdaptado = true;
				}
				// Rerun so the list reflects the new filter.
				obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
				obtenerCuandoLlegaParadaAsync.execute();
			}
		});

		Button botonLineas = (Button) findViewById(R.id.btnOtrasLineas);

		botonLineas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Acc_CuandoLlegaResultado.this,
						Acc_CuandoLlegaOtrasLineas.class);
				// resCalles is set only in onPostExecute, so before the first result is shown it
				// is passed as null.
				intent.putExtra("parada", parada);
				intent.putExtra("calles", resCalles);
				startActivity(intent);
			}
		});

		Button botonFavorito = (Button) findViewById(R.id.btnFavrito);

		botonFavorito.setOnClickListener(new View.OnClickListener() {
			private Rect rect;

			public void onClick(View v) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						Acc_CuandoLlegaResultado.this);
				dialog.setTitle("Agregar a favoritos");
				dialog.setMessage("Está seguro que quiere agregar la parada a favoritos?");

				dialog.setPositiveButton("SI",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								
								JSONArray array = new JSONArray();
								
								// A non-empty array means this stop and line are already stored,
								// so nothing is inserted.
								array = db1.getFavorito(parada, linea);
								
								if(array.length() > 0) {									
									Toast.makeText(getApplicationContext(),
											"La parada ya se encuentra agregada a favoritos",
											Toast.LENGTH_LONG).show();
								} else {									
									db1.addFavorito(parada, linea, calleNombre, interseccionNombre, lineaNombre);
									
									Toast.makeText(getApplicationContext(),
											"Se agregó la parada a favoritos",
											Toast.LENGTH_LONG).show();
								}
							}
						});

				dialog.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.create();
				dialog.show();

			}
		});

		// list is assigned only in onPostExecute; if results are not shown within 5000 ms the call
		// throws, the inner catch ignores it and no announcement is made.
		if (audioActivo == false) {
			// Accessibility-----------------------------------------

			// Anunciar la lista por accesibilidad tras 5 segundos
			try {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							list.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						} catch (Exception e) {
						}
					}
				}, 5000);
			} catch (Exception e) {
			}
		}
	}

	private DataBase db, db1;

	boolean botonAtras;

	@Override
	public void onResume() {
		super.onResume();
		// Only a task cancelled by onPause is restarted; a finished one is left alone, so coming
		// back after a completed load does not fetch again.
		if (obtenerCuandoLlegaParadaAsync != null && obtenerCuandoLlegaParadaAsync.isCancelled()) {
			obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
			obtenerCuandoLlegaParadaAsync.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The dialog is dismissed here because a cancelled task does not reach onPostExecute,
		// where it is normally closed.
		if (obtenerCuandoLlegaParadaAsync != null && obtenerCuandoLlegaParadaAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerCuandoLlegaParadaAsync.cancel(true);
			dialog.dismiss();
		}

		try {
			httpclient.getConnectionManager().shutdown();
			db.Close();
			db1.Close();
		} catch (Exception e) {
		}
	}

	private class obtenerCuandoLlegaParada extends
			AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			// Stored in the activity field so onPause can dismiss it; each run replaces the
			// previous dialog.
			dialog = new ProgressDialog(Acc_CuandoLlegaResultado.this);
			dialog.setMessage("Espere por favor...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Rebuilt on every run as a string of "linea bandera;" entries marking which pairs
				// already have a row.
				respCuandoLlega = "";

				// checkAdaptado picks the last argument of the web call, which is what the adapted
				// button toggles.
				if (checkAdaptado == false) {
					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(parada,
									Integer.parseInt(linea), false);
				} else {

					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(parada,
									Integer.parseInt(linea), true);
				}

				// Cleared so rows from an earlier run do not remain; onPostExecute reads this list
				// afterwards.
				listaCuandoLlegaResultado.clear();
				String arribo;
				String lineaArribo, abrevBandera;
				String esAdaptado;
				String verifica;

				// Arrivals are handled in the order returned: the first arrival of a pair becomes
				// its row, and the second is merged into that row as the following arrival.
				for (int i = 0; i < listaCuandoLlega.size(); i++) {
					arribo = listaCuandoLlega.get(i).getArribo();
					lineaArribo = listaCuandoLlega.get(i).getLinea();
					abrevBandera = listaCuandoLlega.get(i).getAbrevBandera();
					esAdaptado = listaCuandoLlega.get(i).getEsAdaptado();// ADAPTADO

					// A pair counts as seen only when it matches a whole stored entry between ";"
					// separators.
					if ((";" + respCuandoLlega).contains(";" + lineaArribo + " " + abrevBandera + ";") == false) {
						// Example: with the string "110 A;" and a new pair "10 A", ";110 A;" does
						// not contain ";10 A;", so 10 A gets its own row and the string becomes
						// "110 A;10 A;".
						respCuandoLlega = respCuandoLlega + lineaArribo + " " + abrevBandera + ";";
						listaCuandoLlegaResultado
								.add(new ProximoArriboResultado(lineaArribo, abrevBandera, arribo, esAdaptado, "",
										""));
					} else {

						//SI YA SE INGRESO EL VALOR EN LA RESPUESTA
						for (int m = 0; m < listaCuandoLlegaResultado.size(); m++) {
							verifica = lineaArribo + " " + abrevBandera;

							if (verifica.equals(listaCuandoLlegaResultado.get(m).getLinea()
									+ " "
									+ listaCuandoLlegaResultado.get(m).getBandera())) //EN EL LISTA DE PROXIMOS ARRIBOS SE CUENTRA LA LINEA QUE SE INGRESO

							{

								// The matched row is replaced by one carrying its earlier arrival
								// and adapted flag plus this arrival as the following one; adding
								// before removing moves the merged row to the end of the list.
								String line1 = listaCuandoLlegaResultado.get(m)
										.getLinea();
								String bandera1 = listaCuandoLlegaResultado.get(
										m).getBandera();
								String arribo1 = listaCuandoLlegaResultado.get(
										m).getArribo();
								String esAdaptado1 = listaCuandoLlegaResultado
										.get(m).getAdaptado();

								if (respCuandoLlega
										.contains(line1 + " " + bandera1) == true) {
									listaCuandoLlegaResultado
											.add(new ProximoArriboResultado(
													line1, bandera1, arribo1,
													esAdaptado1, arribo, esAdaptado));

									listaCuandoLlegaResultado.remove(m);
									
									// Blanks the pair out of the string so a third arrival of it
									// starts a new row. Example: "10 A;20 B;" becomes ";;20 B;",
									// then ";20 B;" after dropping the added leading ";".
									respCuandoLlega = (";" + respCuandoLlega).replace(";" + lineaArribo + " " + abrevBandera + ";", ";;").substring(1);

										
									// Stops the scan once the row has been merged, since the list
									// was just changed by the add and remove.
									break; // Salgo del ciclo for

								}

							}

						}

					}

				}

			} catch (Exception e) {
				// Any failure, including a non-numeric linea, is only printed; onPostExecute then
				// works with whatever the fields hold.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				dialog.dismiss();

				String siguiente, destinoEsAdaptado;

				oslist.clear();
				JSONArray jsonArray;
				jsonArray = new JSONArray();

				// Each display records the stop: an existing recent entry is updated, otherwise a
				// new one is added with the names from the Intent.
				jsonArray = db1.getReciente(parada, linea);

				if (jsonArray.length() > 0) {
					// Actualizar reciente
					db1.updateReciente(parada, linea);
				} else {
					// Agregar a reciente
					db1.addReciente(parada, linea, calleNombre,
							interseccionNombre, lineaNombre);
				}

				TextView titulo = (TextView) findViewById(R.id.texto);
				titulo.setText("Parada: " + parada);
				try {
					// Used in every row and passed on by the other-lines button.
					resCalles = calleNombre + " Y " + interseccionNombre;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// With no arrivals the string holds this message, which has no ";" and so falls to
				// the single-row branch below.
				if (listaCuandoLlega.size() == 0) {
					respCuandoLlega = "No se encontraron servicios cerca de la parada ingresada";
				}

				// Any run that recorded a pair leaves at least one ";" even after blanking, since
				// a lone "10 A;" becomes ";", so this branch means result rows exist.
				if (respCuandoLlega.contains(";") == true) {
					for (int i = 0; i < listaCuandoLlegaResultado.size(); i++) {
						String lineaBandera = listaCuandoLlegaResultado.get(i).getLinea()
								+ " "
								+ listaCuandoLlegaResultado.get(i).getBandera();
						String arribo = listaCuandoLlegaResultado.get(i).getArribo();
						siguiente = listaCuandoLlegaResultado.get(i)
								.getArriboSiguiente();
						destinoEsAdaptado = listaCuandoLlegaResultado.get(i)
								.getAdaptado();

						String adaptado = "";
						// Only the exact string "True" marks the row as adapted, and this flag
						// belongs to the first arrival.
						if (destinoEsAdaptado.equals("True")) {
							adaptado = " - (A)";
						}

						HashMap<String, String> map = new HashMap<String, String>();

						map.put("linea", lineaBandera);
						map.put("parada", resCalles);
						map.put("resultado", "Llegada: " + arribo + adaptado);

						// siguiente stays empty for a pair seen only once and is then shown as a
						// dash.
						if (siguiente.length() > 0) {
							map.put("siguiente", "Siguiente: " + siguiente);
						} else {
							map.put("siguiente", "Siguiente: -");
						}
						map.put("consulta", lineaBandera + "&" + parada);

						oslist.add(map);
					}
				} else {
					// Fallback row with the line name from the Intent and the message in place of
					// arrival times; "*" fills the following slot.
					HashMap<String, String> map = new HashMap<String, String>();

					map.put("linea", lineaNombre);

					map.put("parada", resCalles);
					map.put("siguiente", "*");

					map.put("resultado", respCuandoLlega);
					map.put("consulta", linea + "&" + parada);
					oslist.add(map);

				}

				list = (ListView) findViewById(R.id.list);
				// The key array and the view id array are matched by position, so their orders
				// must stay aligned.
				SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
						Acc_CuandoLlegaResultado.this, oslist,
						R.layout.acc_custom_cuandollega_resultado, new String[] {
								"linea", "parada", "resultado", "siguiente",
								"consulta" }, new int[] {
								R.id.linea,
								R.id.callesParada,
								R.id.paradaDestino,
								R.id.siguiente,
								R.id.consulta });

				list.setAdapter(adapter);

			} catch (Exception e) {
			}

		}
	}

	List<ProximoArribo> listaCuandoLlega;
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute.
	 */
	List<ProximoArriboResultado> listaCuandoLlegaResultado = new ArrayList<ProximoArriboResultado>();

	int contNoColectivosCercanos;

	public static TextToSpeech t1, t2, t3;

	private boolean audioActivo;

	/**
	 * false queries all vehicles, true only adapted ones, matching the button labels.
	 */
	boolean checkAdaptado = false;

	// Handler
	Handler handler;

}
