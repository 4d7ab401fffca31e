/*
 * Shows the intersections where a bus line crosses a chosen street, then the stops at the
 * intersection the user picks, and opens the arrival result for one stop. The line, street and
 * names arrive as fragment arguments; obtenerInterseccion fetches and sorts the intersections into
 * oslist for the list view, and tapping a row stores its code and starts obtenerParadas. That
 * second task either opens CuandoLlegaResultado directly or asks the user to pick a stop first.
 * The two tasks share the fragment's fields and are cancelled in onPause, and the intersection
 * task is restarted in onResume.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.Interseccion;
import com.jalvitro.movirosario.model.Parada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class CuandoLlegaPorLineaIntersec extends Fragment {

	String lineaNombre;
	/**
	 * Numeric code of the line as a string; both background tasks parse it with Integer.valueOf,
	 * so a non-numeric value throws inside their try blocks.
	 */
	String linea;
	ListView list;
	JSONArray lineasArray = null;
	/**
	 * Rows backing the intersection list, each a map with keys "interseccion" (shown text) and
	 * "codigoInterseccion" (code as a string).
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	String nroParada;
	String calle;
	/**
	 * Set by the list click handler before obtenerParadas runs; its doInBackground reads this
	 * value.
	 */
	int interseccionCod;
	String interseccion;
	/**
	 * Labels for the stop chooser, cleared at the start of each obtenerParadas result so earlier
	 * runs do not pile up.
	 */
	ArrayList<String> arrayParadas = new ArrayList<String>();
	/**
	 * Kept so the lifecycle methods can cancel or restart the running tasks.
	 */
	private obtenerInterseccion obtenerInterseccionAsync = null;
	private obtenerParadas obtenerParadasAsync = null;
    private DataBase db;
	View view;
	String calleNombre;

	@Override
	public View onCreateView(LayoutInflater inflater_, ViewGroup container,
			Bundle savedInstanceState) {
	    // The view is kept in a field, so when the fragment returns from the back stack the same
	    // view is returned and none of the setup below, including the first fetch, runs again.
	    if(view == null){
			view = inflater_
					.inflate(R.layout.cuandollega_intersec, container, false);
			oslist = new ArrayList<HashMap<String, String>>();

			db = new DataBase(getActivity().getApplicationContext());

            ImageView imagenPorLinea = (ImageView)view.findViewById(R.id.ImgPorLinea);
            imagenPorLinea.setImageResource(R.drawable.porlinea1);

			// "calle" is the street code sent to the web service, while "calleNombre" is only
			// passed on to the result screen as the street label.
			linea = getArguments().getString("linea");
			calle = getArguments().getString("calle");
			calleNombre = getArguments().getString("calleNombre");
			lineaNombre = getArguments().getString("lineaNombre");

			// Any failure while starting the task is ignored, which leaves the list empty.
			try {
				obtenerInterseccionAsync = new obtenerInterseccion();
				obtenerInterseccionAsync.execute();
			} catch (Exception e) {
			}



		// The three image buttons share one pattern: tint on press, clear the tint on release or
		// when the finger leaves the bounds saved at press time, then switch screens.
		final ImageView favoritos = (ImageView) view.findViewById(R.id.favoritos);
	    favoritos.setOnTouchListener(new View.OnTouchListener() {
	        private Rect rect;
	        public boolean onTouch(View v, MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	        	// Alpha 80 of 255 gives a light dark-green overlay; the later argb(0, 0, 0, 0) is
	        	// fully transparent and removes it.
	        	favoritos.setColorFilter(Color.argb(80, 0, 50, 0));
	          // Sets the filter when pressed
	          rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	        }
	        if(event.getAction() == MotionEvent.ACTION_UP)
	        {
	        	favoritos.setColorFilter(Color.argb(0, 0, 0, 0));
	        }
	        if(event.getAction() == MotionEvent.ACTION_MOVE)
	        {
			    // The event coordinates are relative to the view, so the view's left and top are
			    // added to compare them with the rectangle saved in parent coordinates.
			    if (!rect.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY()))
			    {
			    	favoritos.setColorFilter(Color.argb(0, 0, 0, 0));
			    }
	        }

			// This transaction is built for each touch event the listener receives, not only for
			// ACTION_UP, and is added to the back stack so Back returns here.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			CuandoLlegaFavoritos nextFrag= new CuandoLlegaFavoritos();
			fragmentTransaction.replace(R.id.content_frame, nextFrag);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
	        // Returning false reports the event as not consumed.
	        return false;
	        }
	        });

	    final ImageView horarios = (ImageView) view.findViewById(R.id.horarios);
	    horarios.setOnTouchListener(new View.OnTouchListener() {
	        private Rect rect;
	        public boolean onTouch(View v, MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	        	horarios.setColorFilter(Color.argb(80, 0, 50, 0));
	          // Sets the filter when pressed
	          rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	        }
	        if(event.getAction() == MotionEvent.ACTION_UP)
	        {
	        	horarios.setColorFilter(Color.argb(0, 0, 0, 0));
	        }
	        if(event.getAction() == MotionEvent.ACTION_MOVE)
	        {
			    if (!rect.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY()))
			    {
			    	horarios.setColorFilter(Color.argb(0, 0, 0, 0));
			    }
	        }

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			CuandoLlegaHorarios nextFrag= new CuandoLlegaHorarios();
			fragmentTransaction.replace(R.id.content_frame, nextFrag);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
	        return false;
	        }
	        });

    final ImageView recientes = (ImageView) view.findViewById(R.id.recientes);
    recientes.setOnTouchListener(new View.OnTouchListener() {
        private Rect rect;
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	recientes.setColorFilter(Color.argb(80, 0, 50, 0));
                // Sets the filter when pressed
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
            	recientes.setColorFilter(Color.argb(0, 0, 0, 0));
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (!rect.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY()))
                {
                	recientes.setColorFilter(Color.argb(0, 0, 0, 0));
                }
            }

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			CuandoLlegaRecientes nextFrag= new CuandoLlegaRecientes();
			fragmentTransaction.replace(R.id.content_frame, nextFrag);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
            return false;
        }
    });

        try {
            // After 800 ms the root view announces focus to accessibility services, giving screen
            // readers a starting point once the screen is shown.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                    } catch (Exception e){}
                }
            }, 800);
        } catch (Exception e){}

        }
		return view;
	}
    public void onBackPressed() {
        // Not an override of a fragment callback; it only does something when called by other
        // code, and then cancels whichever task references exist.
        if (obtenerInterseccionAsync != null)
        {
            obtenerInterseccionAsync.cancel(true);
        }
        if (obtenerParadasAsync != null)
        {
            obtenerParadasAsync.cancel(true);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Restarts the intersection fetch only if onPause cancelled it before it finished; oslist
        // is replaced first so rows from the interrupted run are not shown twice.
        if (obtenerInterseccionAsync != null && obtenerInterseccionAsync.isCancelled())
        {
            oslist = new ArrayList<HashMap<String, String>>();
            obtenerInterseccionAsync = new obtenerInterseccion();
            obtenerInterseccionAsync.execute();
        }



    }

    @Override
    public void onPause() {
        super.onPause();

        // The intersection task is cancelled only while still pending or running, which is what
        // lets onResume tell an interrupted fetch apart from a finished one.
        if (obtenerInterseccionAsync != null
                && obtenerInterseccionAsync.getStatus() != AsyncTask.Status.FINISHED)
        {
            obtenerInterseccionAsync.cancel(true);
        }
        if (obtenerParadasAsync != null)
        {
            obtenerParadasAsync.cancel(true);
        }


    }

	/**
	 * Fetches the intersections for the current line and street, sorted by name, and fills the
	 * list; a row tap starts obtenerParadas.
	 */
	private class obtenerInterseccion extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		List<Interseccion> listaIntersecciones;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The modal dialog is created on the UI thread before the background work, and is
			// dismissed either in onPostExecute or in onCancelled.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(com.jalvitro.movirosario.R.drawable.icono1);
			dialog.setTitle("Cuando Llega");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// The city name is passed as a fixed value. If the call or the parsing throws, the
				// error is swallowed and listaIntersecciones stays null.
				listaIntersecciones = ServicioWeb
						.SWRecuperarInterseccionPorLineaYCalle(
								Integer.valueOf(linea),
								Integer.valueOf(calle), "ROSARIO");

				// Sorting uses String.compareTo, so the order is case-sensitive by character code;
				// for example "Zeballos" comes before "alem".
				Collections.sort(listaIntersecciones, new Comparator<Interseccion>() {
			        @Override
			        public int compare(final Interseccion object1, final Interseccion object2) {
			            return object1.getNombreInterseccion().compareTo(object2.getNombreInterseccion());
			        }
				} );

			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String file_url) {
			try {
				// A null list makes size() throw here, which falls into the catch below and shows
				// the retry toast instead of the list.
				for (int i = 0; i < listaIntersecciones.size(); i++) {
					int codigoInterseccion = listaIntersecciones.get(i).getCodigoInterseccion();
					String nombreInterseccion = listaIntersecciones.get(i)
							.getNombreInterseccion();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("interseccion", nombreInterseccion);
					map.put("codigoInterseccion", String.valueOf(codigoInterseccion));
					oslist.add(map);

					// The adapter and click listener are rebuilt on each pass over the same
					// oslist, so after the last pass the list shows every intersection.
					list = (ListView) getActivity()
							.findViewById(R.id.list);
					SimpleAdapter adapter = new SimpleAdapter(
							getActivity(),
							oslist,
							R.layout.custom_lineas_list,
							new String[] { "interseccion", },
							new int[] {  R.id.lblTxt });
					list.setAdapter(adapter);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							// The position indexes oslist directly because the adapter displays
							// oslist in the same order.
							interseccionCod = Integer.valueOf(oslist.get(position).get("codigoInterseccion"));
							interseccion = oslist.get(position).get("interseccion");
							try {
								obtenerParadasAsync = new obtenerParadas();
								obtenerParadasAsync.execute();
							} catch (Exception e) {}
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Se ha producido un error, reintentar",
						Toast.LENGTH_LONG).show();
			}
			// Runs after both the success and error paths so the dialog always closes.
			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}
	}

	/**
	 * Fetches the stops of the line on the chosen street and intersection, then navigates to the
	 * arrival result for one stop.
	 */
	private class obtenerParadas extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		List<Parada> listaParadas;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(com.jalvitro.movirosario.R.drawable.icono1);
			dialog.setTitle("Cuando Llega");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// Uses the interseccionCod stored by the row tap; on failure listaParadas stays
				// null and onPostExecute shows the retry toast.
				listaParadas = ServicioWeb
						.SWRecuperarParadasPorLineaCalleEInterseccion(
								Integer.valueOf(linea),
								Integer.valueOf(calle), interseccionCod);
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}

		@Override
		protected void onPostExecute(String file_url) {
			try {

				arrayParadas.clear();
				// One stop opens the result at once, more than one asks the user to choose, and an
				// empty list only closes the progress dialog.
				if (listaParadas.size() == 1) {

					nroParada = listaParadas.get(0).get_identificador();

					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();

					CuandoLlegaResultado nextFrag = new CuandoLlegaResultado();
					fragmentTransaction.replace(R.id.content_frame, nextFrag);

		            // The result screen receives the line code, stop number, street name,
		            // intersection name and line name, and the same five keys are built in all
		            // three navigation paths.
		            Bundle args = new Bundle();
		            args.putString("linea", linea);
		            args.putString("parada", nroParada);
		            args.putString("calle", calleNombre);
		            args.putString("interseccion", interseccion);
		            args.putString("lineaNombre", lineaNombre);
		            
		            nextFrag.setArguments(args);

		            fragmentTransaction.addToBackStack(null);
		            fragmentTransaction.commit();


				} else if (listaParadas.size() > 1) {
					// One label is built per stop, so arrayParadas and listaParadas stay the same
					// length and in the same order.
					for (int i = 0; i < listaParadas.size(); i++) {
						String identificador = listaParadas.get(i)
								.get_identificador();
						String calle1 =listaParadas.get(i).getAbreviaturaAmpliadaBandera();
						String calle2 =listaParadas.get(i).getAbreviaturaBandera();
						// These replace the literal two-character sequences backslash-r and
						// backslash-n, not real line breaks.
						calle1 = calle1.replace("\\r", " ");
						calle1 = calle1.replace("\\n", "");
						// Each row reads "identifier > line flag(expanded flag)". The stop number
						// is later taken from the matching entry of listaParadas.
						identificador = identificador + " > " + lineaNombre + " " + calle2 + "(" + calle1 + ")";
						
						arrayParadas.add(identificador);
					}

					// The array is sized from listaParadas, which matches arrayParadas because the
					// loop adds exactly one label per stop.
					CharSequence[] cs = arrayParadas
							.toArray(new CharSequence[listaParadas.size()]);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					builder.setTitle("Seleccionar parada");
					builder.setItems(cs, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// The stop number is taken from the stop at the same position as the
							// chosen row.
							nroParada = listaParadas.get(item).get_identificador();

							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager
									.beginTransaction();

							CuandoLlegaResultado nextFrag = new CuandoLlegaResultado();
							fragmentTransaction.replace(R.id.content_frame, nextFrag);

				            Bundle args = new Bundle();
		                    args.putString("linea", linea);
		                    args.putString("parada", nroParada);
		                    args.putString("calle", calleNombre);
		                    args.putString("interseccion", interseccion);
		                    args.putString("lineaNombre", lineaNombre);
				            
				            nextFrag.setArguments(args);

				            fragmentTransaction.addToBackStack(null);
				            fragmentTransaction.commit();

						}
					});
					// The chooser is built and shown before the duplicate check below, so in that
					// case it appears and is closed at once.
					AlertDialog dialogIntersecciones = builder.create();
					dialogIntersecciones.show();

					// Two entries for the same stop: skip the choice and open it directly
					if (arrayParadas.size() == 2
							&& listaParadas.get(0).get_identificador().equals(listaParadas.get(1).get_identificador())) {

						// For example, two rows that both carry identifier "1234" open stop 1234
						// without asking.
						nroParada = listaParadas.get(0).get_identificador();

						dialogIntersecciones.dismiss();

						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();

						CuandoLlegaResultado nextFrag = new CuandoLlegaResultado();
						fragmentTransaction.replace(R.id.content_frame, nextFrag);

			            Bundle args = new Bundle();
                        args.putString("linea", linea);
                        args.putString("parada", nroParada);
                        args.putString("calle", calleNombre);
                        args.putString("interseccion", interseccion);
                        args.putString("lineaNombre", lineaNombre);
			            
			            nextFrag.setArguments(args);

			            fragmentTransaction.addToBackStack(null);
			            fragmentTransaction.commit();

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Se ha producido un error, reintentar",
						Toast.LENGTH_LONG).show();
			}
			// Closes the progress dialog on every path; the chooser dialog stays open
			// independently.
			dialog.dismiss();
		}
	}

}
