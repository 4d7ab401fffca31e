/*
 * Lists the user's recent stop queries from the local DataBase and lets a tap on one reopen its
 * arrival result. onCreateView prunes recents older than the configured number of days, then
 * starts the obtenerParadas AsyncTask. Its doInBackground fills oslist from db.getRecientes(), and
 * its onPostExecute binds oslist to the activity's ListView and installs a click handler. That
 * handler passes the row's line, stop, street and intersection to CuandoLlegaResultado. onPause
 * cancels an unfinished task, and onResume starts a fresh one only when the previous one was
 * cancelled.
 */
package com.jalvitro.movirosario.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CuandoLlegaRecientes extends Fragment{

	
	
	ListView list;
	JSONArray recientes;
	/**
	 * Store used here to prune and read recents; it is built with the extra int argument, unlike
	 * db1.
	 */
	private DataBase db;
	private DataBase db1;
	/**
	 * Rows for the list, one map per recent query; the task clears and fills it on its background
	 * thread, and the adapter gets it only in onPostExecute, once filling is done.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	SimpleAdapter adapter;
	TextView lineas;
	String jsonResultado;
	String linea;
	EditText buscar;
	public static int estado;
	public static double latitudActual;
	public static double longitudActual;
	int errorConexion;
	/**
	 * The running loader, kept so the lifecycle methods can cancel or replace it; an AsyncTask
	 * runs only once, so every restart needs a new instance.
	 */
	private obtenerParadas obtenerParadasAsync = null;
	View view;


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.cuandollega_recientes,container, false);
		oslist = new ArrayList<HashMap<String, String>>();
	     db = new DataBase(this.getActivity().getApplicationContext(),1);
	     db1 = new DataBase(this.getActivity().getApplicationContext());
	     TextView texto = (TextView)view.findViewById(R.id.texto);
	     texto.setText("Recientes");
	     final ImageView favoritos = (ImageView)view.findViewById(R.id.favoritos);
	     // Tints the icon while it is pressed and clears the tint if the finger moves outside the
	     // bounds saved on ACTION_DOWN.
	     favoritos.setOnTouchListener(new View.OnTouchListener() {

				private Rect rect;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
	    				favoritos.setColorFilter(Color.argb(80, 80, 50, 90));
	   				rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				    }
				   if(event.getAction()==MotionEvent.ACTION_UP){
					   favoritos.setColorFilter(Color.argb(250, 260, 10, 50));
				   }
				   if(event.getAction() == MotionEvent.ACTION_MOVE){
					   if(!rect.contains(v.getLeft() + (int)event.getX(), 
							   v.getTop() + (int)event.getY())){
						   favoritos.setColorFilter(Color.argb(0, 0, 0, 0));
						}
					}
					// Whatever the action, each event that reaches this listener then replaces
					// content_frame with CuandoLlegaFavoritos on the back stack; returning false
					// leaves the event unconsumed.
					FragmentManager fm = getFragmentManager();
					FragmentTransaction fragmentTransaction = fm.beginTransaction();
					CuandoLlegaFavoritos fragment = new CuandoLlegaFavoritos();
					fragmentTransaction.replace(R.id.content_frame,fragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					return false;
				}
			});
	     
	     final ImageView horarios = (ImageView)view.findViewById(R.id.horarios);
	     // Same press feedback as the favorites icon, leading to CuandoLlegaHorarios.
	     horarios.setOnTouchListener(new View.OnTouchListener() {

			private Rect rect;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
    				horarios.setColorFilter(Color.argb(80, 0, 50, 0));
   				rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			    }
			   if(event.getAction()==MotionEvent.ACTION_UP){
				   horarios.setColorFilter(Color.argb(0, 0, 0, 0));
			   }
			   if(event.getAction() == MotionEvent.ACTION_MOVE){
				   if(!rect.contains(v.getLeft() + (int)event.getX(), 
						   v.getTop() + (int)event.getY())){
					   horarios.setColorFilter(Color.argb(0, 0, 0, 0));
					}
				}
				
				// As with the favorites icon, the replace below runs for every event this listener
				// gets, not only on release.
				FragmentManager fm = getFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				CuandoLlegaHorarios fragment = new CuandoLlegaHorarios();
				fragmentTransaction.replace(R.id.content_frame,fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				return false;
			}
		});
	        
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // The preference holds text such as "6 días"; both suffixes are stripped so
	    // Integer.valueOf gets a bare number. " días" is removed first, so the singular replace
	    // cannot leave a trailing letter behind.
	    String opt = prefs.getString("prefConsultasRecientes", "6");
        
        opt = opt.replace(" días", "");
        opt = opt.replace(" día", "");
        // For "6 días" this passes 6; text in any other form makes Integer.valueOf throw
        // NumberFormatException, which is not caught here. Pruning runs before the loader starts,
        // so the list never shows the removed entries.
        db.removeReciente(Integer.valueOf(opt)); 
        
		obtenerParadasAsync = new obtenerParadas();
		obtenerParadasAsync.execute();
		try{
		// After 800 ms the fragment's root view sends a focus accessibility event; both try blocks
		// ignore any failure.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
		    public void run() {
		    try{       
		    	view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		  }catch(Exception e){}
		    }
		  }, 800);
		}catch(Exception e){}
		return view;
	}
 
	public void onBackPressed(){
		// Cancels the loader if one was created; cancel(true) also interrupts its background
		// thread, and the task's onCancelled then closes the progress dialog.
		if(obtenerParadasAsync != null){
			obtenerParadasAsync.cancel(true);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause: a load cancelled by leaving the screen is restarted with a new task
		// on return. A finished task is left alone, so returning after a completed load does not
		// reread the database, and the first onResume after onCreateView does not start a second
		// load.
		if(obtenerParadasAsync != null && obtenerParadasAsync.isCancelled()){
			obtenerParadasAsync = new obtenerParadas();
			obtenerParadasAsync.execute();
		}
	}

	
	
	@Override
	public void onPause() {
		super.onPause();
		// Only an unfinished task is cancelled, because cancel on a finished task would still mark
		// it cancelled and make onResume reload the list.
		if(obtenerParadasAsync != null && obtenerParadasAsync.getStatus() != AsyncTask.Status.FINISHED){
			obtenerParadasAsync.cancel(true);
		}
	}

	
	/**
	 * Loads and formats recents off the UI thread while a non-cancelable progress dialog is shown;
	 * rows go into the fragment's oslist, and the String parameters and the result are not used.
	 */
	private class obtenerParadas extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(CuandoLlegaRecientes.this.getActivity());
			pDialog.setMessage("Obteniendo consultas recientes...");
			pDialog.setTitle("¿Cuándo llega?");
			pDialog.setIcon(R.drawable.icono1);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		protected String doInBackground(String... strings) {
			
			
			// Clearing first keeps a restarted task from appending duplicates to rows that a
			// cancelled run left behind.
			oslist.clear();
			recientes = new JSONArray();
			recientes = db.getRecientes();
			// Any exception, such as a missing key or an unparsable fecha, ends the loop silently
			// and keeps the rows already added.
			try{
				for (int x = 0; x < recientes.length(); x++) {
				    JSONObject obj = recientes.getJSONObject(x);
				    // The airport screen saves its recents with no street: they are not this list's.
				    if (!obj.has("calle"))
				    	continue;
					String parada = obj.getString("parada");
					String linea = obj.getString("linea");
					String fecha = obj.getString("fecha");
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        Date date = format.parse(fecha);
			        // getDay() is the day of the week (0 to 6), so a query from exactly one week
			        // earlier gives diasDiferencia 0 and shows only its time, e.g. "14:05", instead of
			        // a date such as "03-Mar".
			        int diasDiferencia, today = Calendar.getInstance().getTime().getDay();
					diasDiferencia = (today-date.getDay());
					String fechaFinal = "";
					// The else-if condition is always true here, so every other weekday
					// difference, including negative ones such as 1 - 5 = -4, gets the dd-MMM form
					// with the month abbreviated in the default locale.
					if(diasDiferencia==0){
						fechaFinal = new SimpleDateFormat("HH:mm").format(date);
					}
					else if(diasDiferencia!=0){
						fechaFinal =  new SimpleDateFormat("dd-MMM").format(date);
					}
					String calleinterseccion = obj.getString("calle")+" Y "+obj.getString("interseccion");
					String desclinea = obj.getString("desclinea");
					HashMap<String, String> map = new HashMap<>();
		            // The shown text looks like "A Y B (123)"; the click handler cuts the stop
		            // number back out of the parentheses.
		            map.put("parada", calleinterseccion+" ("+parada+")");
		            map.put("linea", linea);
		            map.put("fecha",fechaFinal);
		            map.put("desclinea", desclinea);
		            // Street and intersection are also kept as separate keys, so their own row
		            // views can hand them to the result screen unchanged.
		            map.put("calle", obj.getString("calle"));
		            map.put("interseccion", obj.getString("interseccion"));
		            // Checked before each add, so a cancelled run stops early; AsyncTask then
		            // calls onCancelled instead of onPostExecute.
		            if(isCancelled())
		            	return null;
		            oslist.add(map);
				}
			}catch(Exception e){}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			pDialog.dismiss();
	        // The list is looked up in the activity's view hierarchy rather than in this
	        // fragment's view.
	        list=(ListView)getActivity().findViewById(R.id.list);
	        // In this pairing "desclinea" fills R.id.linea and "linea" fills R.id.lineaid; the
	        // click handler reads lineaid as the line id and linea as the line's name.
	        ListAdapter adapter=new SimpleAdapter(getActivity(), oslist,
	        		R.layout.custom_cuandollega_list2,
                    new String[] { "parada", "desclinea", "fecha","linea", "calle", "interseccion"}, new int[] { R.id.parada, R.id.linea,R.id.fecha,R.id.lineaid,R.id.calle,R.id.interseccion});
	        list.setAdapter(adapter);
	        if(adapter.getCount()<1){
				Toast toast = Toast.makeText(CuandoLlegaRecientes.this.getActivity(), "No hay consultas recientes", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	  	      }
	        
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            // Values are read from the tapped row's views, not from oslist, so they arrive
		            // exactly as the adapter displayed them.
		            String linea = ((TextView) view.findViewById(R.id.lineaid))
				                .getText().toString();	
            		String calle = ((TextView) view.findViewById(R.id.calle))
				                .getText().toString();
            		String interseccion = ((TextView) view.findViewById(R.id.interseccion))
			                .getText().toString();
            		String lineaNombre = ((TextView) view.findViewById(R.id.linea))
			                .getText().toString();
		            // For "A Y B (123)" the substring below runs from after the last "(" to before
		            // the final character, which yields "123".
		            String parada = ((TextView) view.findViewById(R.id.parada))
			                .getText().toString();
		            // el número de parada va entre paréntesis al final del texto
		            parada = parada.substring(parada.lastIndexOf("(") + 1, parada.length() - 1);
        		    
        		    FragmentManager fm = getFragmentManager();
				    FragmentTransaction fragmentTransaction = fm.beginTransaction();
				    // Replaces this screen with the result fragment and passes the five values
				    // through its arguments Bundle; the back stack entry lets Back return to this
				    // screen.
				    CuandoLlegaResultado fragment = new CuandoLlegaResultado();
				    fragmentTransaction.replace(R.id.content_frame, fragment);
				    Bundle bundle = new Bundle();
					bundle.putString("linea", linea); 
					bundle.putString("parada", parada);
					bundle.putString("lineaNombre", lineaNombre);
					bundle.putString("calle", calle);
					bundle.putString("interseccion", interseccion);
				    fragment.setArguments(bundle);
				    fragmentTransaction.addToBackStack(null);
    				fragmentTransaction.commit();
		            }
		        });
		}

		protected void onCancelled() {
			super.onCancelled();
			
			// Needed because onPostExecute, which normally dismisses the dialog, never runs after
			// a cancel, and the dialog itself is not cancelable.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}
	
}
