/*
 * Fetches the next bus arrivals at one stop from a web service and shows them as list rows, with
 * the line and stop taken from the fragment's "linea" and "parada" arguments. onCreateView starts
 * the inner AsyncTask. Its doInBackground groups the arrivals into one "Linea X: ..." heading per
 * line inside respCuandoLlega, and onPostExecute reads that text back to build the rows. The two
 * steps share their data through fields, not through the task result. onPostExecute counts the
 * headings to choose a layout, parses each heading with patronCuandoLlega, records the query in
 * db1 and reads street names from db; when nothing can be read it shows an error row. onPause
 * cancels the fetch and closes both databases, and onResume starts a new fetch if the old one was
 * cancelled.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.adapters.SpecialAdapterCuandoLlega;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fetch task is an inner class, so both its background step and its UI-thread step read and
 * write these fields directly. That includes respCuandoLlega, oslist and both databases.
 */
public class CuandoLlegaAMResultado extends Fragment implements
		TextToSpeech.OnInitListener {

	/**
	 * Assigned only in the two-line branch of onPostExecute when audioActivo is set; onBackPressed
	 * clears its callbacks only when it is not null.
	 */
	Handler handler;

	ImageView consultaCochesAdaptados;
	/**
	 * Counts unreadable pieces in the two-line branch. As a field it keeps its value between runs,
	 * and only showing a not-found row resets it to 0.
	 */
	int contNoColectivosCercanos;
	/**
	 * Used for the stop's street names through getCallesSMS. doInBackground assigns a new DataBase
	 * to it on every run, so onResume has no need to reopen it after onPause closes it.
	 */
	private com.jalvitro.movirosario.data.DataBase db;

	/**
	 * Opened with the extra argument 1 and closed with Close1. onPostExecute records every query
	 * in it through getReciente, updateReciente and addReciente. onResume reopens it because
	 * onPause closed it.
	 */
	private com.jalvitro.movirosario.data.DataBase db1;
	JSONArray interseccion;
	/**
	 * Line requested by the caller, read from the arguments. Rows fall back to it whenever the
	 * service's label does not start with "1", and every row packs it into "consulta".
	 */
	String linea;
	String lineaAudio;
	String lineaAudio1;
	String lineaAudio2;
	ListView list;
	JSONArray lineasArray = null;
	/**
	 * Arrivals returned by the web service for parada. Each one becomes one "-"-separated piece of
	 * respCuandoLlega before the pieces are grouped by line.
	 */
	List<ProximoArribo> listaCuandoLlega;
	/**
	 * One map per list row. onPostExecute clears it first, and every adapter built there gets this
	 * same list, so rows added earlier stay visible after each new adapter replaces the last.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	ArrayList<String> arrayParadas = new ArrayList<String>();
	/**
	 * Stop number from the arguments. It is passed to the web service, the street lookup and the
	 * recent-query record, and appears in the header as "Parada: ...".
	 */
	String parada;
	/**
	 * Street names from the first object that getCallesSMS returns. If that lookup throws, the
	 * field keeps its previous value, which is null on the first run.
	 */
	String resCalles;
	/**
	 * Carries the result from doInBackground to onPostExecute, because doInBackground returns null
	 * on both paths. It is reset to "" at the start of each run.
	 */
	String respCuandoLlega;
	/**
	 * Created in onPreExecute. It is dismissed at the end of onPostExecute, or by onCancelled or
	 * onResume when the task was cancelled.
	 */
	private ProgressDialog dialog;
	/**
	 * The current fetch. onPause cancels it, onResume replaces it once it is cancelled, and
	 * onCancelled compares itself against it.
	 */
	private obtenerCuandoLlegaParada obtenerCuandoLlegaParadaAsync = null;

	public static String respuestaCoordenadas;
	String resultado;
	/**
	 * Working text in which doInBackground groups arrivals by line. Each line gets one "Linea X:"
	 * heading, and the line's "X@" mark stays open for its next arrival.
	 */
	String cadenaArribos = "";
	HttpClient httpclient;

	/**
	 * When true, each result count that is read successfully posts a delayed jump back to
	 * Acc_Menu.
	 */
	private boolean audioActivo;
	/**
	 * Base delay in milliseconds before audio mode returns to Acc_Menu. Each result count
	 * adds its own extra delay.
	 */
	public int tiempoEspera = 5000;
	JSONArray arrayCoordenadasJSON = new JSONArray();
	/**
	 * Passed as the last argument of the web-service call; it starts as false.
	 */
	boolean checkAdaptado = false;


	/**
	 * Reads one "-"-separated result. Groups 1 to 5 are line, minutes, metres, next minutes and
	 * next metres; the "siguiente" part is optional. Groups 6 to 9 come from the second
	 * alternative: line, hour, minute and extra minutes. [^-] keeps every match inside one result,
	 * and matching ignores case. "Linea 142N: 5min. 10mts. siguiente 12min. 10mts. " gives 142N,
	 * 5, 10, 12 and 10. "Linea 35: 14:50hs 12min" fails the first alternative, which needs "mts",
	 * so it gives 35, 14, 50 and 12 in groups 6 to 9.
	 */
	private static final Pattern patronCuandoLlega = Pattern.compile(
			"Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+)min[^-]*?(\\d+)mts"
					+ "(?:[^-]*?siguiente[^-]*?(\\d+)min[^-]*?(\\d+)mts)?"
					+ "|Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+):(\\d+)hs[^-]*?(\\d+)min",
			Pattern.CASE_INSENSITIVE
	);

	
	
	boolean botonAtras;

	/**
	 * Kept so that onPostExecute can find the header TextView once the task finishes.
	 */
	View view;

	/**
	 * Reads the arguments, opens both databases, hides the soft keyboard and starts the fetch. The
	 * view is returned at once and gets filled in later by onPostExecute.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.aeromovi_resultados, container, false);

		oslist = new ArrayList<HashMap<String, String>>();
		db = new DataBase(getActivity().getApplicationContext());

		db1 = new DataBase(getActivity().getApplicationContext(), 1);

		// getArguments() must hold "linea" and "parada". On a fragment created without arguments
		// it returns null, and this line throws a NullPointerException.
		linea = this.getArguments().getString("linea");
		parada = this.getArguments().getString("parada");
		
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// An exception thrown while creating or starting the task is swallowed here, and the view
		// is returned anyway.
		try {
			obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
			obtenerCuandoLlegaParadaAsync.execute();

		} catch (Exception ex) {}

		return view;
	}



	/**
	 * Required by TextToSpeech.OnInitListener; the status it receives is not used.
	 */
	@Override
	public void onInit(int status) {

	}



	/**
	 * Runs one query. It shows a progress dialog, then fetches and groups the arrivals off the UI
	 * thread, then builds the rows on the UI thread. The result moves through fields, since the
	 * String result is null on both of doInBackground's returns.
	 */
	private class obtenerCuandoLlegaParada extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Built on the UI thread from getActivity(). Touches outside the dialog do not close
			// it, so it stays up until onPostExecute, onCancelled or onResume dismisses it.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("¿Cuándo llega?");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(R.drawable.icono1);

			dialog.show();

		}

		@Override
		protected String doInBackground(String... args) {

			try {

				// A new DataBase on each run, so db works again after onPause has closed the
				// previous instance.
				db = new DataBase(getActivity().getApplicationContext());
				// Both texts are cleared so that a restarted run does not append to an earlier
				// result. If a later step throws before any append, respCuandoLlega stays "".
				respCuandoLlega = "";
				cadenaArribos = "";


				// The two calls differ only in their last argument, which always matches
				// checkAdaptado.
				if (checkAdaptado == false) {
					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(parada,
									Integer.parseInt("1642"),
									false);

				} else {
					listaCuandoLlega = ServicioWeb
							.SWRecuperarProximosArribosCompleto(parada,
									Integer.parseInt("1642"),
									true);

				}
				List<ProximoArribo> aux = listaCuandoLlega;

				for (int i = 0; i < aux.size(); i++) {
					if (aux.get(i).getEsAdaptado().equals("True")) {

						respCuandoLlega += (aux.get(i).getLinea() + " "
								+ aux.get(i).getAbrevBandera() + ": "
								+ "(Adaptado) " + aux.get(i).getArribo() + " -");
						// Java concatenation writes "null" for a null getter value, such as a
						// missing bandera. This strips every such "null" from the text built so
						// far.
						respCuandoLlega = respCuandoLlega.replace("null", "");
					} else {

						respCuandoLlega += (aux.get(i).getLinea() + " "
								+ aux.get(i).getAbrevBandera() + ": "
								+ aux.get(i).getArribo() + " -");
						respCuandoLlega = respCuandoLlega.replace("null", "");

					}

				}

				// Swaps the service's out-of-range error text for the not-found message that
				// onPostExecute looks for.
				respCuandoLlega = respCuandoLlega.replace(
						"Índice fuera de los límites de la matriz",
						"No se encontraron servicios cerca de la parada ingresada");

				respCuandoLlega = respCuandoLlega.replace(
						"-1 anyType{}: ", "");

				// Joins the colon and "(Adaptado)", so the text after the first colon starts with
				// "(Adaptado)".
				respCuandoLlega = respCuandoLlega.replace(
						": (Adaptado)", ":(Adaptado)");

				respCuandoLlega = respCuandoLlega.replace(
						"Resultado: ", "");


				respCuandoLlega = respCuandoLlega.replace(
						"\t           \n" + "\n                       ", "");

				// An empty text becomes the not-found message. Otherwise one trailing "-" is cut
				// off; the else branch ensures the text is not empty, so the substring of length 1
				// can be taken.
				if (respCuandoLlega.equals(""))
					respCuandoLlega = "No se encontraron servicios cerca de la parada ingresada";
				else if (respCuandoLlega.substring(
						respCuandoLlega.length() - 1, respCuandoLlega.length())
						.equals("-")) {

					respCuandoLlega = respCuandoLlega.substring(0,
							respCuandoLlega.length() - 1);

				}

				// Each piece is "line bandera: arrival". A piece with no colon, such as the
				// not-found message, makes substring(0, -1) below throw. The catch then leaves
				// respCuandoLlega holding that message for onPostExecute.
				String[] splitRes = respCuandoLlega.split("-");

				// Cada línea deja una marca "<línea>@" donde se completa su siguiente arribo
				for (int i = 0; i < splitRes.length; i++) {
					// Text after the first colon, e.g. "5 min" or "(Adaptado) 5 min".
					String minuto = splitRes[i].substring(
							splitRes[i].indexOf(":") + 1).trim();
					// Text before the first colon: the line and its bandera, shortened next.
					String arrayResultado = splitRes[i]
							.substring(0, splitRes[i].indexOf(":"));

					// Each bandera word is changed only when it follows a space. ROJO and ROJA
					// become R, NEGRA and NEGRO become N, VERDE becomes V and AEROPUERTO becomes
					// A, while UNICO and UNICA are dropped. So "142 NEGRA" becomes "142N".
					arrayResultado = arrayResultado.replace(" ROJO", "R").replace(" ROJA", "R");
					
					arrayResultado = arrayResultado.replace(" UNICO", "");
					arrayResultado = arrayResultado.replace(" UNICA", "");
					arrayResultado = arrayResultado.replace(" NEGRA", "N").replace(" NEGRO", "N");

					arrayResultado = arrayResultado.replace(" VERDE", "V");
					
					arrayResultado = arrayResultado.replace(" AEROPUERTO", "A");

					arrayResultado = arrayResultado.trim();

					// The first arrival seen for a line adds "Linea X: ... X@-", leaving the mark
					// "X@" at the end. A later arrival for the same line replaces that mark with
					// "siguiente ...", so a line gets at most one "next" value. For example, "142
					// NEGRA: 5 min -142 NEGRA: 12 min" first gives "Linea 142N: 5min. 10mts.
					// 142N@-". It then becomes "Linea 142N: 5min. 10mts. siguiente 12min. 10mts.
					// -". A third arrival finds no mark left, so the replace changes nothing. The
					// test looks for the line's own "Linea X:" heading, so "142" is not taken for
					// a repeat of "142N".
					if (cadenaArribos.contains("Linea " + arrayResultado + ":")) {
						// "12 min" becomes "12min.", which fits the "(\d+)min" part of
						// patronCuandoLlega since that part allows no space before "min".
						if (minuto.contains("min")) {
							minuto = minuto.replace(" min", "min.");

							// Fills the line's mark with its second arrival. The fixed "10mts. "
							// supplies the metres number that the pattern's optional "siguiente
							// ... mts" part requires.
							cadenaArribos = cadenaArribos.replace(
									arrayResultado + "@", "siguiente "
											+ minuto + " " + "10mts. ");
						} else if (minuto.contains("egando")) {

							// Any arrival text containing "egando" is written as 0 minutes, which
							// onPostExecute later shows as "Llegando".
							cadenaArribos = cadenaArribos.replace(
									arrayResultado + "@", "siguiente "
											+ "0min " + "10mts. ");
						} else {

							// Any other arrival text is copied unchanged and gets no "10mts."
							// added after it.
							cadenaArribos = cadenaArribos.replace(
									arrayResultado + "@", "siguiente "
											+ minuto + " ");
						}
					} else {
						if (minuto.contains("min")) {
							minuto = minuto.replace(" min", "min.");

							cadenaArribos += ("Linea " + arrayResultado
									+ ": " + minuto + " " + "10mts. " + arrayResultado + "@-");

						} else if (minuto.contains("egando")) {

							cadenaArribos += ("Linea " + arrayResultado
									+ ": " + "0min " + "10mts. " + arrayResultado + "@-");

						} else {

							// The same three forms as above, for a line seen for the first time.
							// Each ends with the line's "X@" mark followed by "-".
							cadenaArribos += ("Linea " + arrayResultado
									+ ": " + minuto + " " + arrayResultado + "@-");

						}
					}

				}

				// Quita las marcas que no se completaron
				cadenaArribos = cadenaArribos.replaceAll("[^@\\s]*@\\s*", "");
				// Drops the final "-". For example "Linea 142N: 5min. 10mts. 142N@-" loses its
				// unfilled mark in the step above and becomes "Linea 142N: 5min. 10mts. -", and
				// then "Linea 142N: 5min. 10mts. ".
				cadenaArribos = cadenaArribos.substring(0,
						cadenaArribos.length() - 1);

				// From here on, each "-" separates one line's heading, e.g. "Linea 142N: 5min.
				// 10mts. -Linea 143: 3min. 10mts. ".
				respCuandoLlega = cadenaArribos;


				// onPostExecute ignores the value returned here and reads respCuandoLlega instead.
				return null;

			} catch (Exception ex) {
				// Any failure ends the background step here, including the substring error on
				// pieces without a colon. Whatever respCuandoLlega held at that moment is what
				// onPostExecute reads.
				ex.printStackTrace();
			}

			return null;

		}

		/**
		 * Runs on the UI thread. It records the query, chooses rows by how many "Linea" headings
		 * the text holds and dismisses the progress dialog after the inner catch, so a failure
		 * while building rows does not keep the dialog open.
		 */
		protected void onPostExecute(String result) {
				
			
			try {

				// Removes rows left from an earlier run, since oslist is a field.
				oslist.clear();
				respCuandoLlega = respCuandoLlega.replace("Resultado: ", "");

				// Joins "EI-V" and "EI-I", so the split on "-" further down does not cut those
				// labels in two.
				respCuandoLlega = respCuandoLlega.replace("EI-V", "EIV");
				respCuandoLlega = respCuandoLlega.replace("EI-I", "EII");

				// Records the query. An existing (parada, linea) entry is updated; otherwise a new
				// one is added with its last three values null.
				if (db1.getReciente(parada, linea).length() > 0) {
					db1.updateReciente(parada, linea);
				} else
					db1.addReciente(parada, linea, null, null, null);

				JSONArray jsonList = new JSONArray();
				// An empty array makes getJSONObject(0) throw a JSONException. The inner catch
				// handles it, so the header is still set and resCalles keeps its old value.
				jsonList = db.getCallesSMS(parada);
				TextView callesParada = (TextView) view
						.findViewById(R.id.texto);
				callesParada.setText("Parada: " + parada);

				try {
					JSONObject explrObject = jsonList.getJSONObject(0);
					resCalles = explrObject.getString("calles");

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Counts "Linea" headings, with case mattering. doInBackground writes one heading
				// per distinct line label, so a line that also has a "siguiente" value still
				// counts once.
				Pattern p = Pattern.compile("Linea");
				Matcher m = p.matcher(respCuandoLlega);

				int contLinea = 0;
				while (m.find()) {
					contLinea += 1;
				}

				// Text containing "Linea consultada" is treated as having no headings and falls
				// through to the contLinea == 0 checks.
				Pattern p1 = Pattern.compile("Linea consultada");
				Matcher m1 = p1.matcher(respCuandoLlega);
				if (m1.find()) {
					contLinea = 0;
				}

				// Two headings: each piece of the split is parsed on its own and can add one row.
				if (contLinea == 2) {

					
					if (audioActivo) {
						
						handler = new android.os.Handler();
						// In audio mode this returns to Acc_Menu after tiempoEspera + 13000,
						// that is 5000 + 13000 = 18 s with the default. That leaves time for two
						// results to be heard. Exceptions are swallowed, since the fragment may no
						// longer be attached when the runnable runs.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								try {
									
									Acc_Menu.flagAudioCuantoTengo = false;
									startActivity(new Intent(getActivity(), Acc_Menu.class));

								} catch (Exception ex) {
								}

							}
						}, tiempoEspera + 13000);
					}

					// After the split, primero and segundo each hold one heading with its
					// arrivals.
					String[] arrayQuince = respCuandoLlega.split("-");

					String primero = arrayQuince[0];
					String segundo = arrayQuince[1];

					// Patrón de búsqueda
					Matcher matcher = patronCuandoLlega.matcher(primero);

					if (matcher.find()) {
						
						String group1 = matcher.group(1); //línea
						String group2 = matcher.group(2);
						String group3 = matcher.group(3);
						String group4 = matcher.group(4);
						String group5 = matcher.group(5);
						String group6 = matcher.group(6);
						String group7 = matcher.group(7);
						String group8 = matcher.group(8);
						String group9 = matcher.group(9);
					
						// "(A)" marca los coches adaptados
						int contA1 = primero.length() / 2;
						// The piece is cut at its midpoint. "Adap" in the first half marks the
						// first arrival; in the second half it marks the "siguiente" one. "Linea
						// 142N: (Adaptado) 5min. 10mts. " has 36 characters, and its first 18,
						// "Linea 142N: (Adapt", contain "Adap", so group2 "5" becomes "(A) 5" and
						// shows as "Llegada: (A) 5 minutos".
						String adaptado1 = primero.substring(0, contA1);
						if (adaptado1.contains("Adap")) {

							group2 = "(A) " + group2;
						}
						String adaptado4 = primero.substring(primero.length() / 2);

						if (adaptado4.contains("Adap")) {

							group4 = "(A) " + group4;
						}
							
						// Only a first arrival was read, so the row shows "Siguiente: -".
						if (group1 != null && group4 == null && group7 == null) {

							HashMap<String, String> oslist1 = new HashMap<String, String>();
							// Labels that start with "1", e.g. "142N", are shown as the service
							// wrote them. Any other label is replaced by the requested linea.
							if (group1.substring(0, 1).equals("1"))
								oslist1.put("linea", group1);
							else
								oslist1.put("linea", linea);
							oslist1.put("parada", resCalles);

							// "0" shows as "Llegando" and "1" takes the singular "minuto".
							// Anything else takes "minutos", so "7" gives "Llegada: 7 minutos".
							if (group2.equals("0"))
								oslist1.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist1.put("siguiente", "Siguiente: -");
							// "consulta" packs line and stop as "linea&parada" for the row's
							// adapter.
							oslist1.put("consulta", linea + "&" + parada);
							oslist.add(oslist1);
							
							// The list is looked up in the activity's views. A new adapter over
							// all of oslist replaces the previous one each time a row is added.
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						// First and next arrival: the next arrival's minutes go into "siguiente".
						if (group1 != null && group4 != null && group7 == null) {								
							
							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist2.put("linea", group1);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							if (group2.equals("0"))
								oslist2.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist2.put("siguiente", "Siguiente: " + group4
									+ " minutos");

							oslist2.put("consulta", linea + "&" + parada);

							
							
							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							
							list.setAdapter(adapter);

						}

						// Hour form: the row shows a clock time instead of a minute count.
						if (group1 == null && group4 == null
								&& group7 != null) {


							HashMap<String, String> oslist2 = new HashMap<String, String>();
							// The hour alternative puts the line in group6, so the "1" check reads
							// group6 here instead of group1.
							if (group6.substring(0, 1).equals("1"))
								oslist2.put("linea", group6);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							// Sets today's date to hour group7 and minute group8, adds group9
							// minutes and formats the result as HH:mm. For example 14:50 plus 12
							// gives "15:02", and 23:55 plus 10 rolls past midnight to "00:05".
							Calendar horaLlegada = Calendar.getInstance();
							horaLlegada.set(Calendar.HOUR_OF_DAY,
									Integer.parseInt(group7));
							horaLlegada.set(Calendar.MINUTE,
									Integer.parseInt(group8));

							Date horaLlegada1 = horaLlegada.getTime();

							Calendar horaSiguiente = Calendar.getInstance();
							horaSiguiente.setTime(horaLlegada1);
							// Agregar los minutos de group9
							horaSiguiente.add(Calendar.MINUTE,
									Integer.parseInt(group9));

							Date horaMasMinutos = horaSiguiente.getTime();

							SimpleDateFormat formato = new SimpleDateFormat(
									"HH:mm");

							String horaFormateada = formato
									.format(horaMasMinutos);
							 
							oslist2.put("resultado", "Llegada: "
									+ horaFormateada + " hs");

							oslist2.put("siguiente", "Siguiente: -");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							
							list = (ListView) getActivity().findViewById(R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino, R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

					} else if (respCuandoLlega.contains("No se encontraron servicios cerca")) {
						// An unreadable first piece counts only when the text holds the not-found
						// message. The matching check on the second piece below counts without
						// that test.
						contNoColectivosCercanos++;
					}

					// The second piece goes through the same three forms and adds its row after
					// the first one.
					matcher = patronCuandoLlega.matcher(segundo);

					if (matcher.find()) {
						
						String group1 = matcher.group(1); //línea
						String group2 = matcher.group(2);
						String group3 = matcher.group(3);
						String group4 = matcher.group(4);
						String group5 = matcher.group(5);
						String group6 = matcher.group(6);
						String group7 = matcher.group(7);
						String group8 = matcher.group(8);
						String group9 = matcher.group(9);

						// Same midpoint test as for primero, measured against segundo's own
						// length.
						int contA1 = segundo.length() / 2;
						String adaptado1 = segundo.substring(0, contA1);
						if (adaptado1.contains("Adap")) {

							group2 = "(A) " + group2;
						}
						String adaptado4 = segundo.substring(segundo.length() / 2);

						if (adaptado4.contains("Adap")) {

							group4 = "(A) " + group4;
						}
							
						if (group1 != null && group4 == null && group7 == null) {
							HashMap<String, String> oslist1 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist1.put("linea", group1);
							else
								oslist1.put("linea", linea);
							oslist1.put("parada", resCalles);

							if (group2.equals("0"))
								oslist1.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist1.put("siguiente", "Siguiente: -");
							oslist1.put("consulta", linea + "&" + parada);

							oslist.add(oslist1);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 != null && group4 != null && group7 == null) {
							
							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist2.put("linea", group1);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							if (group2.equals("0"))
								oslist2.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist2.put("siguiente", "Siguiente: " + group4
									+ " minutos");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 == null && group4 == null
								&& group7 != null) {

							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group6.substring(0, 1).equals("1"))
								oslist2.put("linea", group6);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							Calendar horaLlegada = Calendar.getInstance();
							horaLlegada.set(Calendar.HOUR_OF_DAY,
									Integer.parseInt(group7));
							horaLlegada.set(Calendar.MINUTE,
									Integer.parseInt(group8));

							Date horaLlegada1 = horaLlegada.getTime();

							Calendar horaSiguiente = Calendar.getInstance();
							horaSiguiente.setTime(horaLlegada1);
							// Agregar los minutos de group9
							horaSiguiente.add(Calendar.MINUTE,
									Integer.parseInt(group9));

							Date horaMasMinutos = horaSiguiente.getTime();

							SimpleDateFormat formato = new SimpleDateFormat(
									"HH:mm");

							String horaFormateada = formato
									.format(horaMasMinutos);

							oslist2.put("resultado", "Llegada: "
									+ horaFormateada + " hs");

							oslist2.put("siguiente", "Siguiente: -");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);



						}

					} else {
						// An unreadable second piece always adds to the count.
						contNoColectivosCercanos++;
					}

				}

				// The count reaches 2, for example, when both pieces of a two-heading text are
				// unreadable. This test comes first in the chain, so while it holds, the 3, 1 and
				// 0 branches are skipped.
				if (contNoColectivosCercanos == 2) {
					HashMap<String, String> oslist1 = new HashMap<String, String>();
					oslist1.put("linea", linea);
					oslist1.put("parada", resCalles);
					oslist1.put("resultado",
							"No se encontraron servicios cerca de la parada");
					oslist1.put("consulta", linea + "&" + parada);
					oslist.add(oslist1);
					
					

					list = (ListView) getActivity().findViewById(
							R.id.list);
					// Error rows use a plain SimpleAdapter and the resultado3 layout, whose four
					// keys leave out "siguiente".
					SimpleAdapter adapter = new SimpleAdapter(
							getActivity(), oslist,
							R.layout.custom_cuandollega_resultado3,
							new String[] { "linea", "parada", "resultado", "consulta" },
							new int[] { R.id.linea, R.id.callesParada,
									R.id.paradaDestino, R.id.consulta });
					list.setAdapter(adapter);

					contNoColectivosCercanos = 0;

				} else if (contLinea == 3) {

					
					// In audio mode, three results wait tiempoEspera + 15000, that is 20 s with
					// the default, before returning to Acc_Menu.
					if (audioActivo) {
						
						new android.os.Handler().postDelayed(new Runnable() {

							@Override
							public void run() {

								try {
									
									Acc_Menu.flagAudioCuantoTengo = false;
									startActivity(new Intent(getActivity(), Acc_Menu.class));


								} catch (Exception ex) {
								}

							}
						}, tiempoEspera + 15000);
					}
					
					// Three headings: the same per-piece parsing, over three pieces. Here an
					// unreadable piece adds no row and is not counted.
					String[] arrayQuince = respCuandoLlega.split("-");

					String primero = arrayQuince[0];
					String segundo = arrayQuince[1];
					String tercera = arrayQuince[2];

					// Patrón de búsqueda
					Matcher matcher = patronCuandoLlega.matcher(primero);

					if (matcher.find()) {
						
						String group1 = matcher.group(1); //línea
						String group2 = matcher.group(2);
						String group3 = matcher.group(3);
						String group4 = matcher.group(4);
						String group5 = matcher.group(5);
						String group6 = matcher.group(6);
						String group7 = matcher.group(7);
						String group8 = matcher.group(8);
						String group9 = matcher.group(9);
					
						int contA1 = primero.length() / 2;
						String adaptado1 = primero.substring(0, contA1);
						if (adaptado1.contains("Adap")) {

							group2 = "(A) " + group2;
						}
						String adaptado4 = primero.substring(primero.length() / 2);

						if (adaptado4.contains("Adap")) {

							group4 = "(A) " + group4;
						}
							
						if (group1 != null && group4 == null && group7 == null) {								
						
							HashMap<String, String> oslist1 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist1.put("linea", group1);
							else
								oslist1.put("linea", linea);
							oslist1.put("parada", resCalles);

							if (group2.equals("0"))
								oslist1.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist1.put("siguiente", "Siguiente: -");
							oslist1.put("consulta", linea + "&" + parada);
							oslist.add(oslist1);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 != null && group4 != null && group7 == null) {
							
							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist2.put("linea", group1);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							if (group2.equals("0"))
								oslist2.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist2.put("siguiente", "Siguiente: " + group4
									+ " minutos");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 == null && group4 == null
								&& group7 != null) {


							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group6.substring(0, 1).equals("1"))
								oslist2.put("linea", group6);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							Calendar horaLlegada = Calendar.getInstance();
							horaLlegada.set(Calendar.HOUR_OF_DAY,
									Integer.parseInt(group7));
							horaLlegada.set(Calendar.MINUTE,
									Integer.parseInt(group8));

							Date horaLlegada1 = horaLlegada.getTime();

							Calendar horaSiguiente = Calendar.getInstance();
							horaSiguiente.setTime(horaLlegada1);
							// Agregar los minutos de group9
							horaSiguiente.add(Calendar.MINUTE,
									Integer.parseInt(group9));

							Date horaMasMinutos = horaSiguiente.getTime();

							SimpleDateFormat formato = new SimpleDateFormat(
									"HH:mm");

							String horaFormateada = formato
									.format(horaMasMinutos);
							
							oslist2.put("resultado", "Llegada: "
									+ horaFormateada + " hs");

							oslist2.put("siguiente", "Siguiente: -");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							
							list = (ListView) getActivity().findViewById(R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino, R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

					}
									

							
					// The second of three pieces, added below the first piece's row.
					matcher = patronCuandoLlega.matcher(segundo);

					if (matcher.find()) {
						
						String group1 = matcher.group(1); //línea
						String group2 = matcher.group(2);
						String group3 = matcher.group(3);
						String group4 = matcher.group(4);
						String group5 = matcher.group(5);
						String group6 = matcher.group(6);
						String group7 = matcher.group(7);
						String group8 = matcher.group(8);
						String group9 = matcher.group(9);
						
						int contA1 = segundo.length() / 2;
						String adaptado1 = segundo.substring(0, contA1);
						if (adaptado1.contains("Adap")) {

							group2 = "(A) " + group2;
						}
						String adaptado4 = segundo.substring(segundo.length() / 2);

						if (adaptado4.contains("Adap")) {

							group4 = "(A) " + group4;
						}
							
						if (group1 != null && group4 == null && group7 == null) {
							HashMap<String, String> oslist1 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist1.put("linea", group1);
							else
								oslist1.put("linea", linea);
							oslist1.put("parada", resCalles);

							if (group2.equals("0"))
								oslist1.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist1.put("siguiente", "Siguiente: -");
							oslist1.put("consulta", linea + "&" + parada);

							oslist.add(oslist1);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 != null && group4 != null && group7 == null) {
							
							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist2.put("linea", group1);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							if (group2.equals("0"))
								oslist2.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist2.put("siguiente", "Siguiente: " + group4
									+ " minutos");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 == null && group4 == null
								&& group7 != null) {


							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group6.substring(0, 1).equals("1"))
								oslist2.put("linea", group6);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							Calendar horaLlegada = Calendar.getInstance();
							horaLlegada.set(Calendar.HOUR_OF_DAY,
									Integer.parseInt(group7));
							horaLlegada.set(Calendar.MINUTE,
									Integer.parseInt(group8));

							Date horaLlegada1 = horaLlegada.getTime();

							Calendar horaSiguiente = Calendar.getInstance();
							horaSiguiente.setTime(horaLlegada1);
							// Agregar los minutos de group9
							horaSiguiente.add(Calendar.MINUTE,
									Integer.parseInt(group9));

							Date horaMasMinutos = horaSiguiente.getTime();

							SimpleDateFormat formato = new SimpleDateFormat(
									"HH:mm");

							String horaFormateada = formato
									.format(horaMasMinutos);

							oslist2.put("resultado", "Llegada: "
									+ horaFormateada + " hs");

							oslist2.put("siguiente", "Siguiente: -");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);



						}

					}
											
					// The third piece, parsed the same way and added last.
					matcher = patronCuandoLlega.matcher(tercera);

					if (matcher.find()) {
						
						String group1 = matcher.group(1); //línea
						String group2 = matcher.group(2);
						String group3 = matcher.group(3);
						String group4 = matcher.group(4);
						String group5 = matcher.group(5);
						String group6 = matcher.group(6);
						String group7 = matcher.group(7);
						String group8 = matcher.group(8);
						String group9 = matcher.group(9);
						
						// Same midpoint test, over tercera's own length.
						int contA1 = tercera.length() / 2;
						String adaptado1 = tercera.substring(0, contA1);
						if (adaptado1.contains("Adap")) {

							group2 = "(A) " + group2;
						}
						String adaptado4 = tercera.substring(tercera.length() / 2);

						if (adaptado4.contains("Adap")) {

							group4 = "(A) " + group4;
						}
							
						if (group1 != null && group4 == null && group7 == null) {
							HashMap<String, String> oslist1 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist1.put("linea", group1);
							else
								oslist1.put("linea", linea);
							oslist1.put("parada", resCalles);

							if (group2.equals("0")) 
								oslist1.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist1.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist1.put("siguiente", "Siguiente: -");
							oslist1.put("consulta", linea + "&" + parada);

							oslist.add(oslist1);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 != null && group4 != null && group7 == null) {
							
							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group1.substring(0, 1).equals("1"))
								oslist2.put("linea", group1);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							if (group2.equals("0"))
								oslist2.put("resultado", "Llegando");
							else if (group2.equals("1"))
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minuto");
							else
								oslist2.put("resultado", "Llegada: "
										+ group2 + " minutos");

							oslist2.put("siguiente", "Siguiente: " + group4
									+ " minutos");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);

						}

						if (group1 == null && group4 == null
								&& group7 != null) {


							HashMap<String, String> oslist2 = new HashMap<String, String>();
							if (group6.substring(0, 1).equals("1"))
								oslist2.put("linea", group6);
							else
								oslist2.put("linea", linea);
							oslist2.put("parada", resCalles);

							Calendar horaLlegada = Calendar.getInstance();
							horaLlegada.set(Calendar.HOUR_OF_DAY,
									Integer.parseInt(group7));
							horaLlegada.set(Calendar.MINUTE,
									Integer.parseInt(group8));

							Date horaLlegada1 = horaLlegada.getTime();

							Calendar horaSiguiente = Calendar.getInstance();
							horaSiguiente.setTime(horaLlegada1);
							// Agregar los minutos de group9
							horaSiguiente.add(Calendar.MINUTE,
									Integer.parseInt(group9));

							Date horaMasMinutos = horaSiguiente.getTime();

							SimpleDateFormat formato = new SimpleDateFormat(
									"HH:mm");

							String horaFormateada = formato
									.format(horaMasMinutos);

							oslist2.put("resultado", "Llegada: "
									+ horaFormateada + " hs");

							oslist2.put("siguiente", "Siguiente: -");

							oslist2.put("consulta", linea + "&" + parada);

							oslist.add(oslist2);
							list = (ListView) getActivity().findViewById(
									R.id.list);
							SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
									getActivity(), oslist,
									R.layout.custom_cuandollega_resultado2,
									new String[] { "linea", "parada",
											"resultado", "siguiente",
											"consulta" }, new int[] {
											R.id.linea, R.id.callesParada,
											R.id.paradaDestino,
											R.id.siguiente, R.id.consulta });
							list.setAdapter(adapter);



						}

					}


				} else if (contLinea == 1) {

					
					
					// One heading: waits tiempoEspera + 7500 ms, 12.5 s with the default, before
					// returning to Acc_Menu. This Handler is not stored in the field.
					if (audioActivo) {
							
						new android.os.Handler().postDelayed(
								new Runnable() {
									public void run() {
										
										try {
											
											Acc_Menu.flagAudioCuantoTengo = false;
											startActivity(new Intent(getActivity(), Acc_Menu.class));


										} catch (Exception ex) {
										}

									}
								},
								tiempoEspera + 7500);
					}

					// Extracción de elementos de la respuesta
					Matcher matcher = patronCuandoLlega.matcher(respCuandoLlega);

					// With one heading the whole text is matched at once, with no split on "-".
					if (matcher.find()) {
							
						String group1 = matcher.group(1); //línea
						String group2 = matcher.group(2);
						String group3 = matcher.group(3);
						String group4 = matcher.group(4);
						String group5 = matcher.group(5);
						String group6 = matcher.group(6);
						String group7 = matcher.group(7);
						String group8 = matcher.group(8);
						String group9 = matcher.group(9);
						
						// Same midpoint test, over the whole of respCuandoLlega.
						int contA1 = respCuandoLlega.length() / 2;
						String adaptado1 = respCuandoLlega.substring(0, contA1);
						if (adaptado1.contains("Adap")) {

							group2 = "(A) " + group2;
						}
						String adaptado4 = respCuandoLlega.substring(respCuandoLlega.length() / 2);

						if (adaptado4.contains("Adap")) {

							group4 = "(A) " + group4;
						}
				 
						// Shows a DialogMessage through Dialog() when none of group1, group4 and
						// group7 is set.
						if (group1 == null && group4 == null && group7 == null) {
							
							Dialog("Cuándo Llega",
									"No se pudo obtener ningún resultado");
						
						} else {

							// One arrival with no next one: uses custom_cuandollega_resultado1,
							// whose keys leave out "siguiente".
							if (group1 != null && group4 == null && group7 == null) {
								HashMap<String, String> oslist2 = new HashMap<String, String>();
								if (group1.substring(0, 1).equals("1"))
									oslist2.put("linea", group1);
								else
									oslist2.put("linea", linea);
								oslist2.put("parada", resCalles);

								if (group2.equals("0"))
									oslist2.put("resultado", "Llegando");
								else if (group2.equals("1"))
									oslist2.put("resultado", "Llegada: "
											+ group2 + " minuto");
								else
									oslist2.put("resultado", "Llegada: "
											+ group2 + " minutos");

								oslist2.put("consulta", linea + "&" + parada);

								oslist.add(oslist2);
								list = (ListView) getActivity().findViewById(
										R.id.list);
								SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
										getActivity(), oslist,
										R.layout.custom_cuandollega_resultado1,
										new String[] { "linea", "parada",
												"resultado", "consulta" },
										new int[] { R.id.linea,
												R.id.callesParada,
												R.id.paradaDestino, R.id.consulta });
								list.setAdapter(adapter);


							}

							// With a next arrival, the one-heading case uses
							// custom_cuandollega_resultado, not the resultado2 layout of the
							// multi-heading cases.
							if (group1 != null && group4 != null && group7 == null) {

								HashMap<String, String> oslist2 = new HashMap<String, String>();
								if (group1.substring(0, 1).equals("1"))
									oslist2.put("linea", group1);
								else
									oslist2.put("linea", linea);
								oslist2.put("parada", resCalles);

								if (group2.equals("0"))
									oslist2.put("resultado", "Llegando");
								else if (group2.equals("1"))
									oslist2.put("resultado", "Llegada: "
											+ group2 + " minuto");
								else
									oslist2.put("resultado", "Llegada: "
											+ group2 + " minutos");

								oslist2.put("siguiente", "Siguiente: "
										+ group4 + " minutos");

								oslist2.put("consulta", linea + "&" + parada);

								oslist.add(oslist2);
								list = (ListView) getActivity().findViewById(
										R.id.list);
								SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
										getActivity(), oslist,
										R.layout.custom_cuandollega_resultado,
										new String[] { "linea", "parada",
												"resultado", "siguiente",
												"consulta" }, new int[] {
												R.id.linea, R.id.callesParada,
												R.id.paradaDestino,
												R.id.siguiente, R.id.consulta });
								list.setAdapter(adapter);


							}

							// Hour form for one heading, on the same resultado1 layout as a
							// single-arrival row.
							if (group1 == null && group4 == null
									&& group7 != null) {
								HashMap<String, String> oslist2 = new HashMap<String, String>();
								if (group6.substring(0, 1).equals("1"))
									oslist2.put("linea", group6);
								else
									oslist2.put("linea", linea);
								oslist2.put("parada", resCalles);

								Calendar horaLlegada = Calendar
										.getInstance();
								horaLlegada.set(Calendar.HOUR_OF_DAY,
										Integer.parseInt(group7));
								horaLlegada.set(Calendar.MINUTE,
										Integer.parseInt(group8));
								Date horaLlegada1 = horaLlegada.getTime();
								Calendar horaSiguiente = Calendar
										.getInstance();
								horaSiguiente.setTime(horaLlegada1);
								horaSiguiente.add(Calendar.MINUTE,
										Integer.parseInt(group9)); 
							
								Date horaMasMinutos = horaSiguiente
										.getTime();

								SimpleDateFormat formato = new SimpleDateFormat(
										"HH:mm");
								String horaFormateada = formato
										.format(horaMasMinutos);

								oslist2.put("resultado", "Llegada: "
										+ horaFormateada + " hs");

								oslist2.put("consulta", linea + "&" + parada);

								oslist.add(oslist2);
								list = (ListView) getActivity()
										.findViewById(R.id.list);
								SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
										getActivity(),
										oslist,
										R.layout.custom_cuandollega_resultado1,
										new String[] { "linea", "parada",
												"resultado",
												"consulta" },
										new int[] { R.id.linea,
												R.id.callesParada,
												R.id.paradaDestino,
												R.id.consulta });
								list.setAdapter(adapter);


							}

						}
						
					} else if (respCuandoLlega.contains("No se encontraron servicios cerca")) {

						// No readable heading, but the text holds the not-found message: one row
						// on the simpler layout.
						HashMap<String, String> oslist1 = new HashMap<String, String>();
						oslist1.put("linea", linea);
						oslist1.put("parada", resCalles);
						oslist1.put("resultado",
								"No se encontraron servicios cerca de la parada");
						oslist1.put("consulta", linea + "&" + parada);
						oslist.add(oslist1);
						list = (ListView) getActivity().findViewById(R.id.list);
						SimpleAdapter adapter = new SimpleAdapter(getActivity(),
								oslist, R.layout.custom_cuandollega_resultado3,
								new String[] { "linea", "parada", "resultado", "consulta" },
								new int[] { R.id.linea, R.id.callesParada,
										R.id.paradaDestino, R.id.consulta });
						list.setAdapter(adapter);

					}

				} else if (contLinea == 0) {

					// No headings: the text is checked against the known messages in this order,
					// and the first match decides the row.
					if (respCuandoLlega.contains("Parada inexistente")) {

						HashMap<String, String> oslist1 = new HashMap<String, String>();
						oslist1.put("linea", linea);
						// Unknown stop: "-" takes the place of the street names.
						oslist1.put("parada", "-");
						oslist1.put("resultado","La parada ingresada no existe o la misma no se encuentra activa para ésta línea");
						oslist1.put("consulta", linea + "&" + parada);
						oslist.add(oslist1);
						list = (ListView) getActivity().findViewById(R.id.list);
						SimpleAdapter adapter = new SimpleAdapter(getActivity(),
								oslist, R.layout.custom_cuandollega_resultado3,
								new String[] { "linea", "parada", "resultado", "consulta" },
								new int[] { R.id.linea, R.id.callesParada,
										R.id.paradaDestino, R.id.consulta });
						list.setAdapter(adapter);	
						
						

					} else if (respCuandoLlega.contains("No se encontraron servicios cerca")) {

						HashMap<String, String> oslist1 = new HashMap<String, String>();
						oslist1.put("linea", linea);
						oslist1.put("parada", resCalles);
						oslist1.put("resultado",
								"No se encontraron servicios cerca de la parada");
						oslist1.put("consulta", linea + "&" + parada);
						oslist.add(oslist1);
						list = (ListView) getActivity().findViewById(R.id.list);
						SimpleAdapter adapter = new SimpleAdapter(getActivity(),
								oslist, R.layout.custom_cuandollega_resultado3,
								new String[] { "linea", "parada", "resultado", "consulta" },
								new int[] { R.id.linea, R.id.callesParada,
										R.id.paradaDestino, R.id.consulta });
						list.setAdapter(adapter);

						// Resets the two-heading counter, as the two-heading not-found row also
						// does.
						contNoColectivosCercanos = 0;
						list.setAdapter(adapter);
						
						
					} else if (respCuandoLlega.equals("")) {

						
						
						// respCuandoLlega stays "" when doInBackground fails before its first
						// append, since it was reset first. That ends up here, and the row asks
						// the user to check the connection.
						HashMap<String, String> oslist1 = new HashMap<String, String>();
						oslist1.put("linea", linea);
						oslist1.put("parada", "-");
						
						oslist1.put("resultado", "Sin información disponible, verifique su conexión a internet");
						oslist1.put("consulta", linea + "&" + parada);
						oslist.add(oslist1);
						list = (ListView) getActivity().findViewById(R.id.list);
						SimpleAdapter adapter = new SimpleAdapter(getActivity(),
								oslist, R.layout.custom_cuandollega_resultado3,
								new String[] { "linea", "parada", "resultado", "consulta" },
								new int[] { R.id.linea, R.id.callesParada,
										R.id.paradaDestino, R.id.consulta });
						list.setAdapter(adapter);
					} else if (respCuandoLlega.length() < 80) {

						// Any other message under 80 characters is shown as it came. Longer text
						// with no heading adds no row.
						HashMap<String, String> oslist1 = new HashMap<String, String>();
						oslist1.put("linea", linea);
						oslist1.put("parada", "-");
						oslist1.put("resultado", respCuandoLlega);
						oslist1.put("consulta", linea + "&" + parada);
						oslist.add(oslist1);
						list = (ListView) getActivity().findViewById(R.id.list);
						SimpleAdapter adapter = new SimpleAdapter(getActivity(),
								oslist, R.layout.custom_cuandollega_resultado3,
								new String[] { "linea", "parada", "resultado", "consulta" },
								new int[] { R.id.linea, R.id.callesParada,
										R.id.paradaDestino, R.id.consulta });
						list.setAdapter(adapter);

					}

				}
				
			} catch (Exception ex) {			
			}

			// Runs after the chain and after any swallowed exception. Text containing "GREMI" in
			// any case adds a suspension row below the rows already in oslist.
			if (respCuandoLlega.toUpperCase().contains("GREMI")) {

				HashMap<String, String> oslist1 = new HashMap<String, String>();
				oslist1.put("linea", linea);
				oslist1.put("parada", resCalles);
				oslist1.put("resultado",
						"SERVICIO SUSPENDIDO POR MEDIDA GREMIAL");
				oslist1.put("consulta", linea + "&" + parada);
				oslist.add(oslist1);
				list = (ListView) getActivity().findViewById(R.id.list);
				SimpleAdapter adapter = new SimpleAdapter(getActivity(),
						oslist, R.layout.custom_cuandollega_resultado3,
						new String[] { "linea", "parada",
								"resultado", "consulta" }, new int[] {
								R.id.linea, R.id.callesParada,
								R.id.paradaDestino, R.id.consulta });
				list.setAdapter(adapter);
				
			}
			
			// Reached after both the chain and the "GREMI" check, closing the dialog shown by
			// onPreExecute.
			dialog.dismiss();

		}

		/**
		 * Closes the progress dialog if the field still holds this same task; a task started
		 * since by onResume is left alone.
		 */
		protected void onCancelled() {
			if (obtenerCuandoLlegaParadaAsync == this)
				dialog.dismiss();

		}

	}

	/**
	 * Drops the runnables posted on handler, cancels the fetch and closes both databases.
	 */
	public void onBackPressed() {

		// handler is non-null only after the two-heading branch has run with audioActivo set.
		if (handler != null)
			handler.removeCallbacks(null);
		if (obtenerCuandoLlegaParadaAsync != null)
			obtenerCuandoLlegaParadaAsync.cancel(true);

		// Exceptions from either close are ignored. If Close throws, Close1 is skipped.
		try {
			db.Close();
			db1.Close1();

		} catch (Exception ex) {
		}

	}

	/**
	 * Restarts a fetch that onPause cancelled. While the first task is still running and not
	 * cancelled, this does nothing.
	 */
	@Override
	public void onResume() {

		super.onResume();

		if (obtenerCuandoLlegaParadaAsync != null
				&& obtenerCuandoLlegaParadaAsync.isCancelled()) {
			if (dialog != null)
				dialog.dismiss();
			// Only db1 is reopened here; doInBackground opens a new db itself.
			db1 = new DataBase(getActivity().getApplicationContext(), 1);
			obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
			obtenerCuandoLlegaParadaAsync.execute();
		}

	}

	/**
	 * Cancels the fetch and closes both databases when the fragment pauses. On return, onResume
	 * starts a new fetch if this one was cancelled.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the closed
		// databases are not used for rows.
		if (obtenerCuandoLlegaParadaAsync != null)
			obtenerCuandoLlegaParadaAsync.cancel(true);

		try {
			db.Close();
			db1.Close1();

		} catch (Exception ex) {
		}

	}

	/**
	 * Passes title and message as the "titulo" and "mensaje" arguments of a DialogMessage. It is
	 * shown through the activity's support FragmentManager under the tag "TAG".
	 */
	private void Dialog(String titulo, String mensaje) {
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		DialogFragment newFragment = new DialogMessage();
		newFragment.setArguments(args);
		newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
	}

}
