/*
 * Shows the upcoming arrivals at one stop for one line, reading the stop, line and street names
 * from the fragment arguments and starting a background query as soon as the view is built. That
 * query groups the web service results so each line-and-bandera pair fills one row with up to two
 * arrivals. It then records the stop as recent, binds the rows to the list, optionally reads them
 * aloud, and starts a second task that sends the service's time-limited arrival records to a
 * registration endpoint. Toolbar icons re-run the query (optionally for adapted coaches only),
 * open the map, save a favourite or switch to other screens. Fields written on the background
 * thread are read later on the main thread, so the task must finish before the list, map button or
 * speech use them.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapterCuandoLlega;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.app.Parada;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.model.ProximoArriboResultado;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;

/**
 * Implements TextToSpeech.OnInitListener only formally; each speech engine below gets its own
 * anonymous init listener.
 */
public class CuandoLlegaResultado extends Fragment implements TextToSpeech.OnInitListener{

	View view;
	ListView list;
	ImageView consultaCochesAdaptados;
	Handler handler;
	public static String respuestaCoordenadas;
	HttpClient httpclient;
	JSONArray interseccion;
	String calleNombre, interseccionNombre; 
	/**
	 * respCuandoLlega has two roles: during the query it is a set of seen "linea bandera;" keys,
	 * and afterwards it may hold a message text that the map button checks for.
	 */
	String respCuandoLlega, resCalles, resultado;
	String parada, linea, lineaNombre;
	String lineaAudio,lineaAudio1,lineaAudio2;
	JSONArray lineasArray = null;
	/**
	 * One map per list row, keyed by the adapter's from-names below; cleared and refilled on every
	 * completed query.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    private ProgressDialog dialog;
    private DataBase db,db1;
    /**
     * Raw arrivals from the last web service call, one entry per coach; null until the first query
     * returns a list.
     */
    List<ProximoArribo> listaCuandoLlega;
    /**
     * Kept so onPause and onBackPressed can cancel whichever tasks are still running.
     */
    private obtenerCuandoLlegaParada obtenerCuandoLlegaParadaAsync = null;
    private guardarEstadistica guardarEstadisticaAsync = null;
    private insertarRegistroHoraProgramada insertarRegistroHoraProgramadaAsync = null;
	ArrayList<String> arrayParadas = new ArrayList<String>();
	/**
	 * Static speech engines: t1 speaks the first row and t2 the later rows, each replaced by a new
	 * instance on every spoken row.
	 */
	public static TextToSpeech t1;
	public static TextToSpeech t2;
	public static TextToSpeech t3;
	/**
	 * True only when the "audio" argument was true; it gates all speech and suppresses the delayed
	 * accessibility focus.
	 */
	private boolean audioActivo;
	String cadenaArribos = "";
	/**
	 * Delay in milliseconds before speaking, reset by tts and tts1 to 5000 when the "accesible"
	 * preference is on and 700 otherwise.
	 */
	public int tiempoEspera = 5000;
	JSONArray arrayCoordenadasJSON = new JSONArray();
	boolean botonAtras;
	int contNoColectivosCercanos;
	/**
	 * Toggled by the accessibility icon and passed to the web service as its third argument so
	 * that a re-query can ask for adapted coaches only.
	 */
	boolean checkAdaptado = false;
	/**
	 * Grouped rows built by obtenerCuandoLlegaParada, at most one per line-and-bandera key with an
	 * optional second arrival.
	 */
	List<ProximoArriboResultado> listaCuandoLlegaResultado = new ArrayList<ProximoArriboResultado>();
	private static final Pattern patronCuandoLlega = Pattern.compile(
            "Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+)min[^-]*?(\\d+)mts(?:[^-]*?siguiente[^-]*?(\\d+)min[^-]*?(\\d+)mts)?" +
            "|" +
            "Linea\\s*([^-]*?)\\s*:[^-]*?(\\d+):(\\d+)hs[^-]*?(\\d+)min", Pattern.CASE_INSENSITIVE);
	

	/**
	 * Builds the view, reads the arguments, starts the statistics and arrival tasks, then wires
	 * every toolbar icon; the returned view is filled later by the query's onPostExecute.
	 */
	public View onCreateView (LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		view = layoutInflater.inflate(R.layout.cuandollega_resultado, viewGroup, false);
		oslist = new ArrayList<HashMap<String, String>>();
		// db1 is opened with the extra argument 1 and is the one used for favourites and recent
		// stops in this class.
		db = new DataBase(getActivity().getApplicationContext());
		db1 = new DataBase(getActivity().getApplicationContext(),1);

		// The arguments must carry linea (parsed as an int by the query), parada, lineaNombre,
		// calle and interseccion; a null arguments bundle would throw here.
		linea = this.getArguments().getString("linea");
		parada = this.getArguments().getString("parada");
		lineaNombre = this.getArguments().getString("lineaNombre");
		calleNombre = this.getArguments().getString("calle");
		interseccionNombre = this.getArguments().getString("interseccion");

		// A missing "audio" key makes getBoolean return false, so speech stays off and the delayed
		// accessibility focus below is scheduled.
		try {
			audioActivo = this.getArguments().getBoolean("audio");
		} catch (Exception e) {
		
		}

		// Hides any soft keyboard still open from the previous input screen.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        
		// Starts the statistics task and the arrival query in parallel at creation; the query
		// shows a progress dialog until it finishes.
		try {
			guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
		} catch (Exception e) {
		}
        
		try {
			obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
			obtenerCuandoLlegaParadaAsync.execute();
        } catch (Exception e) {
		}

		ImageView imagenBuscar = (ImageView) view.findViewById(R.id.ImgPorLinea);
		
		ImageView buscarParada = (ImageView) view.findViewById(R.id.ImageView01);
		// Opens the stop activity with the stop number and the "calle Y interseccion" text, which
		// is only set after a query has completed.
		buscarParada.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Parada.class);
				intent.putExtra("parada", parada);
				intent.putExtra("calles", resCalles); 
				startActivity(intent);
			}
        });
		
		consultaCochesAdaptados = (ImageView) view.findViewById(R.id.ImageView04);
		// Toggles the adapted-coach filter and its icon, then always re-runs the query so the list
		// matches the new filter state.
		consultaCochesAdaptados.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				if(checkAdaptado){
					//boton normal
					consultaCochesAdaptados.setImageResource(R.drawable.accesibilidad);
					checkAdaptado = false;
				}else{
					//boton seleccionado
					consultaCochesAdaptados.setImageResource(R.drawable.accesibilidad_sel);
					checkAdaptado = true;
				}
				
				obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
				obtenerCuandoLlegaParadaAsync.execute();
			}
        });
		
		ImageView imagenBuscarMapa = (ImageView) view.findViewById(R.id.ImageView03);
		// The map opens only when the last query returned arrivals; each known message in
		// respCuandoLlega produces its own toast instead.
		imagenBuscarMapa.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// Any exception in this chain, such as a null list before the first query has
					// returned one, is swallowed and the tap does nothing.
					if (respCuandoLlega != null){
						if (respCuandoLlega.contains("No se encontraron servicios cerca")){
							Toast.makeText(getActivity().getApplicationContext(),"No se encontraron servicios cercanos a la parada",Toast.LENGTH_LONG).show();
						}else{
							if (respCuandoLlega.contains("La parada no corresponde")) {
								Toast.makeText(getActivity().getApplicationContext(),"La parada no corresponde a la l\u00ednea",Toast.LENGTH_LONG).show();
							}else{
								if (respCuandoLlega.contains("Parada inexist")) {
									Toast.makeText(getActivity().getApplicationContext(),"Parada inexistente",Toast.LENGTH_LONG).show();
								}else{
									if (listaCuandoLlega.size() > 0){
										// Removes the fragment in the txtPickerOutput container,
										// if present, before showing the map.
										if (getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null) {
											FragmentTransaction fts = getActivity().getSupportFragmentManager().beginTransaction();
											fts.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
											fts.commit();
										}
										// Adds the map fragment over this one and hides this one
										// instead of replacing it, so Back returns to this
										// fragment with its list intact.
										FragmentTransaction ftc = getFragmentManager().beginTransaction();
							            CuandoLlegaResultadoMap newFragment = new CuandoLlegaResultadoMap();
							            Bundle args = new Bundle();
							    		args.putString("linea", linea);
							    		args.putString("parada", parada);
							    		args.putString("lineaNombre",lineaNombre);
							            newFragment.setArguments(args);
							            ftc.add(R.id.content_frame, newFragment);
							            ftc.hide(CuandoLlegaResultado.this);
							            ftc.addToBackStack(null);
							            ftc.commit();
									}else{
										Toast.makeText(getActivity().getApplicationContext(),"No se puede mostrar el mapa de arribos",Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
			    } catch (Exception e) {
					}
			
			}
        });
		
		ImageView imagenBuscarRefrescar = (ImageView) view.findViewById(R.id.ImageView02);
		imagenBuscarRefrescar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				obtenerCuandoLlegaParadaAsync = new obtenerCuandoLlegaParada();
				obtenerCuandoLlegaParadaAsync.execute();

			}
        });
		
		ImageView imagenAgregarFavorito = (ImageView) view.findViewById(R.id.ImgFavorito);
		// Asks for confirmation and returns false, so the touch is not consumed.
		imagenAgregarFavorito.setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;

			public boolean onTouch(final View v, MotionEvent event) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Confirmar");
				builder.setMessage("Est\u00e1 seguro que quiere agregar la parada a favoritos?");
				builder.setPositiveButton("SI",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								
								//Se verifica si ya se encuentra agregado
								JSONArray listaLineaFavorito = new JSONArray();
								// A non-empty result for this stop and line means it is already a
								// favourite, so duplicates are never inserted.
								listaLineaFavorito = db1.getFavorito(parada,linea);
								if (listaLineaFavorito.length()>0){
									Toast.makeText(getActivity().getApplicationContext(),"La parada ya se encuentra agregada a favoritos",Toast.LENGTH_LONG).show();
								}else{
									//Se agrega la parada a favoritos
									db1.addFavorito(parada,linea,calleNombre,interseccionNombre,lineaNombre);
									Toast.makeText(getActivity().getApplicationContext(),"Se agreg\u00f3 la parada a favoritos",Toast.LENGTH_LONG).show();
								}
								
							}
						});
				builder.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		});	
		
		ImageView imgFavoritos = (ImageView) view.findViewById(R.id.favoritos);
		// Tints the icon while pressed and then opens the favourites screen, adding the
		// transaction to the back stack so Back returns here.
		imgFavoritos.setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;
			
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN applies a translucent dark green tint (alpha 80 of 255) and stores
				// the icon's bounds in parent coordinates.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imgFavoritos.setColorFilter(Color.argb(80, 0, 50, 0));
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v
							.getBottom());
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					imgFavoritos.setColorFilter(Color.argb(0, 0, 0, 0));
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Adding getLeft and getTop converts the touch from view-local to parent
					// coordinates so it can be tested against the stored bounds; leaving them
					// clears the tint.
					if (!rect.contains(v.getLeft() + (int) event.getX(), v
							.getTop()
							+ (int) event.getY())) {
						imgFavoritos.setColorFilter(Color.argb(0, 0, 0, 0));
					}
				}
				FragmentTransaction f1 = getFragmentManager()
						.beginTransaction();
				CuandoLlegaFavoritos favoritos = new CuandoLlegaFavoritos();
				f1.replace(R.id.content_frame, favoritos);
				f1.addToBackStack(null);
				f1.commit();
				return false;
			}
		});
		
		ImageView imgHorarios = (ImageView) view.findViewById(R.id.horarios);
		// Same press-tint pattern as the favourites icon, but it opens the schedules screen.
		imgHorarios.setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;
			
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imgHorarios.setColorFilter(Color.argb(80, 0, 50, 0));
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v
							.getBottom());
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					imgHorarios.setColorFilter(Color.argb(0, 0, 0, 0));
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (!rect.contains(v.getLeft() + (int) event.getX(), v
							.getTop()
							+ (int) event.getY())) {
						imgHorarios.setColorFilter(Color.argb(0, 0, 0, 0));
					}
				}
				FragmentTransaction f1 = getFragmentManager().beginTransaction();
				CuandoLlegaHorarios horarios = new CuandoLlegaHorarios();
				f1.replace(R.id.content_frame, horarios);
				f1.addToBackStack(null);
				f1.commit();
				return false;
			}
		});
		
		ImageView imgRecientes = (ImageView) view.findViewById(R.id.recientes);
		// Same press-tint pattern again, opening the recent-stops screen.
		imgRecientes.setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;
			
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imgRecientes.setColorFilter(Color.argb(80, 0, 50, 0));
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v
							.getBottom());
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					imgRecientes.setColorFilter(Color.argb(0, 0, 0, 0));
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (!rect.contains(v.getLeft() + (int) event.getX(), v
							.getTop()
							+ (int) event.getY())) {
						imgRecientes.setColorFilter(Color.argb(0, 0, 0, 0));
					}
				}
				FragmentTransaction f1 = getFragmentManager().beginTransaction();
				CuandoLlegaRecientes recientes = new CuandoLlegaRecientes();
				f1.replace(R.id.content_frame, recientes);
				f1.addToBackStack(null);
				f1.commit();
				return false;
			}
		});
		
		// Without speech, sends a focus accessibility event to the list after 5000 ms so a screen
		// reader announces it; if the list has not been assigned yet the exception is ignored.
		if (!audioActivo){
			try {
			Handler handler3 = new Handler();
			handler3.postDelayed(new Runnable() {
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
		
		return view;
	}
	
	/**
	 * Not a Fragment callback, so it runs only when other code calls it; it does what onPause does
	 * and also drops the speech callbacks posted on the current handler.
	 */
	public void onBackPressed() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		
		if (obtenerCuandoLlegaParadaAsync != null) {
			obtenerCuandoLlegaParadaAsync.cancel(true);
		}
		
		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}
		if (insertarRegistroHoraProgramadaAsync != null) {
			insertarRegistroHoraProgramadaAsync.cancel(true);
		}
		try {
			db.Close();
			db1.Close1();
		} catch (Exception e) {
		}
	}
	
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels every task still running and closes both databases whenever the fragment leaves the
	 * foreground; close failures are ignored.
	 */
	public void onPause()
	{
		super.onPause();
		
		if (obtenerCuandoLlegaParadaAsync != null) {
			obtenerCuandoLlegaParadaAsync.cancel(true);
		}
		
		if (guardarEstadisticaAsync != null) {
			guardarEstadisticaAsync.cancel(true);
		}
		if (insertarRegistroHoraProgramadaAsync != null) {
			insertarRegistroHoraProgramadaAsync.cancel(true);
		}
		try {
			db.Close();
			db1.Close1();
		} catch (Exception e) {
		}
		
	}

	/**
	 * Runs one arrival query: builds the grouped rows in the background, then fills the list,
	 * records the stop as recent, speaks the rows and starts the registration upload.
	 */
	private class obtenerCuandoLlegaParada extends AsyncTask<String, Void, String> {
		boolean errorConexion;
		
		@Override
		protected void onPreExecute() {
			// The progress dialog is stored in the outer field so onPostExecute and onCancelled
			// can dismiss it; touches outside it do not close it.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("\u00BFCu\u00E1ndo llega?");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(R.drawable.icono1);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			try {
				
				// Resetting the key set on every run keeps keys from an earlier query out of the
				// grouping.
				respCuandoLlega = "";
				// Both branches call the same service; only the adapted-coach flag differs. The
				// field linea is the requested line, while the local linea inside the loop below
				// shadows it.
				if (!checkAdaptado){
					listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada, Integer.parseInt(linea),false);
				}else{
					listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada, Integer.parseInt(linea),true);
				}
				
				// Rows are rebuilt from scratch on each run, so a refresh never mixes old and new
				// arrivals.
				listaCuandoLlegaResultado.clear();
				for (int i=0; i<listaCuandoLlega.size(); i++){					
					String arribo = listaCuandoLlega.get(i).getArribo();
					String linea = listaCuandoLlega.get(i).getLinea();
					String bandera = listaCuandoLlega.get(i).getAbrevBandera();
					String adaptado = listaCuandoLlega.get(i).getEsAdaptado();
					
					// Prefixing ";" makes every key, including the first, match as ";key;", so "10
					// N" cannot match inside "110 N;".
					if ((";" + respCuandoLlega).contains(";" + linea + " " + bandera + ";")){
						for (int j=0; j<listaCuandoLlegaResultado.size(); j++){
							if ((linea + " " + bandera).equals((listaCuandoLlegaResultado.get(j).getLinea() + " " + listaCuandoLlegaResultado.get(j).getBandera())))
							{
								String linea1 = listaCuandoLlegaResultado.get(j).getLinea(); 
								String bandera1 = listaCuandoLlegaResultado.get(j).getBandera();
								String arribo1 = listaCuandoLlegaResultado.get(j).getArribo();
								String adaptado1 = listaCuandoLlegaResultado.get(j).getAdaptado(); 
								
								if (respCuandoLlega.contains(linea1 + " " + bandera1)){
									//Inserta registro
									listaCuandoLlegaResultado.add(new ProximoArriboResultado(linea1, bandera1, arribo1, adaptado1, listaCuandoLlega.get(i).getArribo(),listaCuandoLlega.get(i).getEsAdaptado()));
									listaCuandoLlegaResultado.remove(j);							
               						// Example: with respCuandoLlega "10 N;", the second "10 N"
               						// arrival turns ";10 N;" into ";;", and dropping the first
               						// character leaves ";", so the key is no longer in the set and
               						// any further "10 N" arrival is appended again as a new key.
               						respCuandoLlega = (";" + respCuandoLlega).replace(";" + listaCuandoLlega.get(i).getLinea()+ " " +listaCuandoLlega.get(i).getAbrevBandera() + ";", ";;").substring(1);
               						break;
								}								
							}
						}
					}else{
						// First arrival of a key: record the key and add a row whose next-arrival
						// fields are empty strings.
						respCuandoLlega = respCuandoLlega + linea + " " + bandera + ";";
						listaCuandoLlegaResultado.add(new ProximoArriboResultado(linea, bandera, arribo, adaptado, "", ""));
					}
				}
			
				
			} catch (Exception e) {
				// Any failure, including a non-numeric linea or a network error, only sets
				// errorConexion; onPostExecute reports it with a toast.
				e.printStackTrace();
				errorConexion = true;
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			obtenerCuandoLlegaParadaAsync.cancel(true);
			dialog.dismiss();
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				// The toast is shown first, but the rest still runs; if no list was ever received,
				// the size check below throws and the catch ends the method without binding rows.
				if (errorConexion) {
					Toast.makeText(getActivity().getApplicationContext(), "Error de conexi\u00f3n. Intente nuevamente m\u00e1s tarde\n", Toast.LENGTH_LONG).show();
				}		
				dialog.dismiss();
				oslist.clear();
				
				//SE AGREGA LA PARADA REALIZADA
				JSONArray listaLineaReciente = new JSONArray();
				// Updates the stop's recent entry if it already exists, otherwise inserts it with
				// the street names, so each stop and line keeps only one recent entry.
				listaLineaReciente = db1.getReciente(parada,linea);
				if (listaLineaReciente.length()>0){
					db1.updateReciente(parada,linea);
				}else{
					db1.addReciente(parada,linea,calleNombre,interseccionNombre,lineaNombre);
				}
				
				TextView textoLPP = (TextView) view.findViewById(R.id.texto);
				textoLPP.setText("Parada: " + parada);

				try {
					resCalles = calleNombre + " Y " + interseccionNombre;
				} catch (Exception e) {
					e.printStackTrace();
			    }					
				
				// An empty result turns respCuandoLlega into the message shown in the single
				// fallback row and later checked by the map button.
				if (listaCuandoLlega.size() == 0){
					respCuandoLlega = "No se encontraron servicios cerca de la parada ingresada\n";
				}

				// Builds one row per grouped result; an empty result instead gets one row holding
				// the line name and the message.
				if (listaCuandoLlega.size() > 0 ){
					int cont3 = 0;
					for (int j=0; j<listaCuandoLlegaResultado.size(); j++){						
						String CadLinea = listaCuandoLlegaResultado.get(j).getLinea();
						String CadBandera = listaCuandoLlegaResultado.get(j).getBandera();
						String linea = CadLinea + " " + CadBandera;
						String arribo = listaCuandoLlegaResultado.get(j).getArribo();
						String arriboSiguiente = listaCuandoLlegaResultado.get(j).getArriboSiguiente();
						String adaptado = listaCuandoLlegaResultado.get(j).getAdaptado();
						
						// Only the exact string "True" marks an adapted coach, appending " - (A)"
						// to the arrival text; any other value adds nothing.
						if (adaptado.equals("True")){
							adaptado = " - (A)";
						}else{
							adaptado = "";
						}
								
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("linea", linea);
						map.put("parada", resCalles);
						map.put("resultado", arribo + adaptado);
						// A row without a second arrival shows "*" as its next-arrival
						// placeholder.
						if (arriboSiguiente.length() > 0 ) {
							map.put("siguiente", "" + arriboSiguiente);
						}else{
							map.put("siguiente", "*");
						}												
						// Packed as "linea bandera&parada" for the adapter's hidden consulta view.
						map.put("consulta", linea + "&" + parada);
						oslist.add(map);
						
						// The first row is spoken through tts and every later row through tts1;
						// both calls pass tipo 0, so only the arrival phrasing runs from this
						// class.
						if (cont3==0){
							tts(linea, arribo, arriboSiguiente, 0);
							cont3 = 1;
						}else{
							tts1(linea, arribo, arriboSiguiente, 0);
						}
					}
				}else{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("linea", lineaNombre);
					map.put("parada", resCalles);
					map.put("siguiente", "*");
					map.put("resultado", respCuandoLlega);
					map.put("consulta", linea + "&" + parada);
					oslist.add(map);
				}				

				// The list is looked up in the activity, and the adapter maps the five keys to the
				// five view ids in the same order.
				list = (ListView) getActivity().findViewById(R.id.list);
				SpecialAdapterCuandoLlega adapter = new SpecialAdapterCuandoLlega(
						getActivity(), oslist, R.layout.custom_cuandollega_resultado, new String[] { "linea", "parada", "resultado", "siguiente", "consulta" }, new int[] {
								R.id.linea, R.id.callesParada, R.id.paradaDestino, R.id.siguiente, R.id.consulta });

				list.setAdapter(adapter);
				
				//Insertar registros del tipo de programación horaria
				insertarRegistroHoraProgramadaAsync = new insertarRegistroHoraProgramada();
				insertarRegistroHoraProgramadaAsync.execute();
			} catch (Exception e) {
			} 
		}

	}
	
	/**
	 * Records one statistics entry off the main thread by calling
	 * GuardaEstadistica.insertarEstadistica with "1"; it has no result and no UI work.
	 */
	private class guardarEstadistica extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... params) {

			GuardaEstadistica.insertarEstadistica("1");
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			guardarEstadisticaAsync.cancel(true);
		}
		
		@Override
		protected void onPostExecute(String result) {

		}

	}
	
	/**
	 * Sends each record of ServicioWeb.arribosLimiteTiempo to the registration service as one GET
	 * request, ignoring the replies.
	 */
	private class insertarRegistroHoraProgramada extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected String doInBackground(String... params) {
			// SE REALIZA WEB SERVICE PARA MANDAR LA LISTA DE ARRIBOS DESDE EL X TIEMPO DE TOLERANCIA
			if (ServicioWeb.arribosLimiteTiempo != null) {
				try {
					// A null or empty buffer sends nothing.
					if (ServicioWeb.arribosLimiteTiempo.length() > 0) {
						
						String arribosLimite = ServicioWeb.arribosLimiteTiempo.toString();
						// Records are separated by "@" and fields by ";" in the order
						// linea;arribo;idCoche;parada;codLineaBandera.
						String[] arrayRegistros = arribosLimite.split("@");
						
						for (int j = 0; j < (arrayRegistros.length); j++) {
						
							HttpURLConnection urlConnection = null;
							try {
								StringBuilder resultado = new StringBuilder();

								// Se divide cada linea del registro
								String[] array = arrayRegistros[j].split(";");
								String linea = array[0];
								String arribo = array[1];
								String idCoche = array[2];
								String parada = array[3];
								String codLineaBandera = array[4];
								
								// An empty coach id is sent as "0"; for example "10;5;;1234;77" is
								// sent with idCoche=0.
								if (idCoche.equals("")){idCoche = "0";}
								
								String direccion = "http://203.0.113.10/registromovi/RegistroMovi.asmx/InsertHoraProgramada?clave=CLAVE_PLACEHOLDER";
								direccion = direccion + "&linea=" + linea.toString().trim();
								direccion = direccion + "&arribo=" + arribo.toString().trim();
								direccion = direccion + "&idCoche=" + idCoche;
								direccion = direccion + "&parada=" + parada.toString().trim();
								direccion = direccion + "&codLineaParada=" + codLineaBandera.toString().trim();
								direccion = direccion + "&ip=" + MainActivity.direccionIP;
								
								
								// The body is read to the end before the connection is closed in
								// finally, which runs on success and on failure alike.
								URL url = new URL(direccion);
								urlConnection = (HttpURLConnection) url.openConnection();
								InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
								int read;
								char[] buff = new char[1024];
								while ((read = in.read(buff)) != -1) {
									resultado.append(buff, 0, read);
								}
							} catch (Exception e) {
							} finally {
								if (urlConnection != null) {
									urlConnection.disconnect();
								}
							}
						}
					}
				} catch (Exception e) {
			
				}
			}
			return "";
		}

		@Override
		protected void onCancelled() {
			insertarRegistroHoraProgramadaAsync.cancel(true);
		}
		
		@Override
		protected void onPostExecute(String result) {

		}
	}
	
	private void Dialog(String titulo, String mensaje) {
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);

		DialogFragment newFragment = new DialogMessage();
		newFragment.setArguments(args);
		newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
	}
	
	/**
	 * Queues a spoken summary of one row on t1 after tiempoEspera milliseconds, only when audio is
	 * active; tts1 is the same routine using t2 and lineaAudio1.
	 */
	private void tts(String linea, String arribo, String arriboSiguiente, int tipo) {
		// Strips "min" and "(Hora Programada)" so the phrases can test for bare numbers; for
		// example "12min" becomes "12" and "1min" becomes "1".
		String arribo1 = arribo.replace("min", "");
		arribo1 = arribo1.replace("(Hora Programada)", "");
		String arriboSig1 = arriboSiguiente.replace("min", "");
		arriboSig1 = arriboSig1.replace("(Hora Programada)", "");
		final int tipo1 = tipo;
		final String linea1 = linea;
		final String arribo2 = arribo1;
		final String arriboSig2 = arriboSig1;
		
		if (audioActivo){
			Boolean accesible = getActivity().getApplicationContext().getSharedPreferences("MoviAccesible",Context.MODE_PRIVATE).getBoolean("accesible",false);
			if (accesible){
				tiempoEspera = 5000;
			}else{
				tiempoEspera = 700;
			}
			// Each call builds a new Handler, and the field keeps only the latest one.
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				  public void run() {

					lineaAudio = linea1;
					if(audioActivo){

						// The engine initialises asynchronously; speech happens only in onInit
						// once status is not ERROR and the Spanish (Spain) locale is available.
						t1 = new TextToSpeech(getActivity().getApplicationContext(), 
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if(status != TextToSpeech.ERROR)
							       {
							        // Missing or unsupported Spanish voice data produces a toast
							        // asking the user to check the audio packages instead of
							        // speaking.
							        int result = t1.setLanguage(new Locale("es", "ES"));

							        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							         // Language data is missing or the language is not supported.
							        	Toast.makeText(getActivity().getApplicationContext(), "Verifique la instalaci\u00f3n de paquetes de audio", Toast.LENGTH_LONG).show();
							        } 
							        else{
							        	// tipo 0 speaks arrival times: "0" is spoken as arriving
							        	// now and "1" as one minute; for example arribo "12" with
							        	// next "25" gives "La línea 10 N llega en 12minutos  y el
							        	// siguiente en 25minutos".
							        	if (tipo1==0){
							        		if (arriboSig2.equals("")){
							        			if (arribo2.equals("0")){
							        				t1.speak("La l\u00ednea "+ lineaAudio + " se encuentra llegando", TextToSpeech.QUEUE_ADD, null);
							        			}else{
							        				if (arribo2.equals("1")){
							        					t1.speak("La l\u00ednea "+ lineaAudio + " llega en un minuto", TextToSpeech.QUEUE_ADD, null);
							        				}else{
							        					t1.speak("La l\u00ednea "+ lineaAudio + " llega en " + arribo2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        				}
							        			}
							        		}else{
							        			if (arribo2.equals("0")){
							        				t1.speak("La l\u00ednea "+ lineaAudio + " se encuentra llegando " + " y el siguiente en " + arriboSig2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        			}else{
							        				if (arribo2.equals("1")){
							        					t1.speak("La l\u00ednea "+ lineaAudio + " llega en un minuto " + " y el siguiente en " + arriboSig2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        				}else{
							        					t1.speak("La l\u00ednea "+ lineaAudio + " llega en " + arribo2 + "minutos " + " y el siguiente en " + arriboSig2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        				}
							        			}
							        		}
							        	}else{
							        		// Codes 1 to 5 choose fixed phrases; codes 4 and 5 use
							        		// QUEUE_FLUSH, which drops speech already queued,
							        		// while the others add to the queue.
							        		if (tipo1==1){
							        			t1.speak("La l\u00ednea "+ lineaAudio + " llega a las " + arriboSig2 + " horas", TextToSpeech.QUEUE_ADD, null);
							        		}else {
							        			if (tipo1==2) {
							        			    t1.speak("Sin informaci\u00f3n disponible, verifique su conexi\u00f3n a internet", TextToSpeech.QUEUE_ADD, null);
							        			}else{
							        				if (tipo1==3) {
														t1.speak("La parada ingresada no existe o la misma no se encuentra activa para \u00e9sta l\u00ednea", TextToSpeech.QUEUE_ADD, null);
							        				}else {
							        					if (tipo1==4) {
							        						t1.speak("Sin informaci\u00f3n disponible, verifique su conexi\u00f3n a internet", TextToSpeech.QUEUE_FLUSH, null);
							        					}else {
								        					if (tipo1==5) {
								        						t1.speak("No se encontraron servicios cerca de la parada", TextToSpeech.QUEUE_FLUSH, null);
								        					}
							        					}
							        				}
							        			}
							        		}
							        	}
							        }
							       }
							}
						});
					}
				  }
			}, tiempoEspera);
		}
	}
	
	/**
	 * Same phrase logic and delay as tts, but on the t2 engine with lineaAudio1, so rows after the
	 * first do not reuse t1.
	 */
	private void tts1(String linea, String arribo, String arriboSiguiente, int tipo) {
		String arribo1 = arribo.replace("min", "");
		arribo1 = arribo1.replace("(Hora Programada)", "");
		String arriboSig1 = arriboSiguiente.replace("min", "");
		arriboSig1 = arriboSig1.replace("(Hora Programada)", "");
		final int tipo1 = tipo;
		final String linea1 = linea;
		final String arribo2 = arribo1;
		final String arriboSig2 = arriboSig1;
		
		if (audioActivo){
			Boolean accesible = getActivity().getApplicationContext().getSharedPreferences("MoviAccesible",Context.MODE_PRIVATE).getBoolean("accesible",false);
			if (accesible){
				tiempoEspera = 5000;
			}else{
				tiempoEspera = 700;
			}
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				  public void run() {

					lineaAudio1 = linea1;
					if(audioActivo){

						// Each row creates a new t2 instance, which is stored in the static field
						// before its onInit runs and speaks.
						t2 = new TextToSpeech(getActivity().getApplicationContext(), 
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if(status != TextToSpeech.ERROR)
							       {
							        int result = t2.setLanguage(new Locale("es", "ES"));

							        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							         // Language data is missing or the language is not supported.
							        	Toast.makeText(getActivity().getApplicationContext(), "Verifique la instalaci\u00f3n de paquetes de audio", Toast.LENGTH_LONG).show();
							        } 
							        else{
							        	if (tipo1==0){
							        		if (arriboSig2.equals("")){
							        			if (arribo2.equals("0")){
							        				t2.speak("La l\u00ednea "+ lineaAudio1 + " se encuentra llegando", TextToSpeech.QUEUE_ADD, null);
							        			}else{
							        				if (arribo2.equals("1")){
							        					t2.speak("La l\u00ednea "+ lineaAudio1 + " llega en un minuto", TextToSpeech.QUEUE_ADD, null);
							        				}else{
							        					t2.speak("La l\u00ednea "+ lineaAudio1 + " llega en " + arribo2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        				}
							        			}
							        		}else{
							        			if (arribo2.equals("0")){
							        				t2.speak("La l\u00ednea "+ lineaAudio1 + " se encuentra llegando " + " y el siguiente en " + arriboSig2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        			}else{
							        				if (arribo2.equals("1")){
							        					t2.speak("La l\u00ednea "+ lineaAudio1 + " llega en un minuto " + " y el siguiente en " + arriboSig2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        				}else{
							        					t2.speak("La l\u00ednea "+ lineaAudio1 + " llega en " + arribo2 + "minutos " + " y el siguiente en " + arriboSig2 + "minutos", TextToSpeech.QUEUE_ADD, null);
							        				}
							        			}
							        		}
							        	}else{
							        		if (tipo1==1){
							        			t2.speak("La l\u00ednea "+ lineaAudio1 + " llega a las " + arriboSig2 + " horas", TextToSpeech.QUEUE_ADD, null);
							        		}else {
							        			if (tipo1==2) {
							        			    t2.speak("Sin informaci\u00f3n disponible, verifique su conexi\u00f3n a internet", TextToSpeech.QUEUE_ADD, null);
							        			}else{
							        				if (tipo1==3) {
														t2.speak("La parada ingresada no existe o la misma no se encuentra activa para \u00e9sta l\u00ednea", TextToSpeech.QUEUE_ADD, null);
							        				}else {
							        					if (tipo1==4) {
							        						t2.speak("Sin informaci\u00f3n disponible, verifique su conexi\u00f3n a internet", TextToSpeech.QUEUE_FLUSH, null);
							        					}else {
								        					if (tipo1==5) {
								        						t2.speak("No se encontraron servicios cerca de la parada", TextToSpeech.QUEUE_FLUSH, null);
								        					}
							        					}
							        				}
							        			}
							        		}
							        	}
							        }
							       }
							}
						});
					}
				  }
			}, tiempoEspera);
		}
	}

	/**
	 * Empty on purpose: the engines here are built with their own init listeners, which do the
	 * speaking.
	 */
	@Override
	public void onInit(int status) {
		
	}
}
