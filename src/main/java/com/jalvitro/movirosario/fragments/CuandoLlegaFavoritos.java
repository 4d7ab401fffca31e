/*
 * Shows the user's saved favourite stops and leads from them to arrival results, schedules or
 * recent queries. onCreateView wires two image buttons that tint while pressed and open
 * CuandoLlegaHorarios or CuandoLlegaRecientes. It also starts an obtenerParadas task and schedules
 * an accessibility focus event. The task reads the favourites from the DataBase into oslist on a
 * worker thread, then binds the list on the main thread; a tap opens CuandoLlegaResultado with the
 * row's line, street and intersection, and a long press asks to delete the favourite and then
 * reloads. onPause cancels an unfinished load and onResume starts it again.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuandoLlegaFavoritos extends Fragment {

	View view;
	ListView list;
	TextView lineas;
	EditText buscar;
	String linea;
	String jsonResultado;
	JSONArray favoritos;
	int errorConexion;
	/**
	 * Row data for the adapter; each map holds the display text "street Y intersection (stop)"
	 * along with the line id, the line description, the street and the intersection.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	private DataBase db;
	private DataBase dbLocal;
	SimpleAdapter adapter;
	public static int estado;		
	private obtenerParadas obtenerParadasAsync = null;
	public static double latitudActual = 0;
	public static double longitudActual = 0;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.cuandollega_favoritos, container, false);

		oslist = new ArrayList<HashMap<String, String>>();
		// The two-argument DataBase is the instance through which every favourites read and delete
		// below goes.
		db = new DataBase(getActivity().getApplicationContext(), 1);
		dbLocal = new DataBase(getActivity().getApplicationContext());

		final ImageView horarios = (ImageView) view.findViewById(R.id.horarios);
		horarios.setOnTouchListener(new View.OnTouchListener() {
			
			private Rect rect;
			public boolean onTouch(View v, MotionEvent event) {
				// On press the image is tinted, and its bounds in the parent's coordinates are
				// kept for the move check.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					horarios.setColorFilter(Color.argb(80, 0, 50, 0));	
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					horarios.setColorFilter(Color.argb(0, 0, 0, 0));	
				}
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                // Touch coordinates are relative to the view, so adding getLeft and getTop
	                // moves them into the parent's frame used by rect; e.g. a view at left 100
	                // touched at x 30 tests x 130. Moving out of the bounds clears the tint.
	                if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
	                	horarios.setColorFilter(Color.argb(0, 0, 0, 0));	
	                }
	            }
				
				FragmentTransaction transaction = getFragmentManager()
      	             	     	.beginTransaction();

      			CuandoLlegaHorarios fragment1 = new CuandoLlegaHorarios();
      			transaction.replace(R.id.content_frame, fragment1);
  		         		    		        		  
		        // Pushed on the back stack so Back returns to the favourites.
		        transaction.addToBackStack(null);
     	        transaction.commit();
     			
				
				return false;
			}
		});

		final ImageView recientes = (ImageView) view.findViewById(R.id.recientes);
		recientes.setOnTouchListener(new View.OnTouchListener() {
			
			private Rect rect;
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					recientes.setColorFilter(Color.argb(80, 0, 50, 0));	
					// The same press feedback as the schedules button; the bounds are kept for the
					// ACTION_MOVE check below.
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					recientes.setColorFilter(Color.argb(0, 0, 0, 0));	
				}
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
		                recientes.setColorFilter(Color.argb(0, 0, 0, 0));	
	                }
	            }
				        		         		    
				FragmentTransaction transaction = getFragmentManager()
       	             	     	.beginTransaction();

       			CuandoLlegaRecientes fragment1 = new CuandoLlegaRecientes();
       			transaction.replace(R.id.content_frame, fragment1);
    		         		    		        		  
    	        transaction.addToBackStack(null);
      	        transaction.commit();
			
          	
				return false;
			}
		});
		
		
		// Starts the first load here. onResume starts another task only when this one has been
		// cancelled, so the first resume does not load twice.
		obtenerParadasAsync = new obtenerParadas();
		obtenerParadasAsync.execute(new String[0]);
	

		try {
			Handler mHandler = new Handler();
			// After 800 ms the root view sends a focus accessibility event on the main thread; any
			// failure is ignored.
			mHandler.postDelayed(new Runnable() {
    		      public void run() { 
    		    	  try {
    				        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); 
    				   } catch (Exception e) { }
    		      }
			 }, 800L);
		} catch (Exception e) { }

		
		return view;
	}

		
		public void onBackPressed() {
			if (obtenerParadasAsync != null) {
				obtenerParadasAsync.cancel(true);
			}
		}
	 
	 	public void onResume() {
	        
		    super.onResume();
		    // Pairs with onPause: a load cut off by a pause is started again here, and a finished
		    // load is not repeated. A new instance is needed because an AsyncTask can be executed
		    // only once.
		    if (obtenerParadasAsync != null && obtenerParadasAsync.isCancelled()) {
		    	obtenerParadasAsync = new obtenerParadas();
		    	obtenerParadasAsync.execute(new String[0]);
		    }

		}
	 
		public  void onPause() {

		    super.onPause();
		    // Only an unfinished task is cancelled, so a completed load never reports isCancelled
		    // and onResume leaves it alone.
		    if (obtenerParadasAsync != null && obtenerParadasAsync.getStatus() != AsyncTask.Status.FINISHED) {
		    	obtenerParadasAsync.cancel(true);
		    }
		}

	   private class obtenerParadas extends AsyncTask<String, String, String> {

		        private ProgressDialog pDialog;
		        
		        
				@Override
		        protected void onPreExecute() {
		            super.onPreExecute();

		            
		            pDialog = new ProgressDialog(getActivity());		            
		            pDialog.setMessage("Obteniendo favoritos...");
		            pDialog.setTitle("¿Cuándo llega?");
		            pDialog.setIcon(R.drawable.icono1);
		            // The user cannot dismiss it; it closes in onPostExecute, or in onCancelled
		            // when the task is cancelled.
		            pDialog.setCancelable(false);
		            pDialog.show();
		         
		        }

		        @Override
		        protected String doInBackground(String... strings) {
		        	// oslist is replaced with a new list, so the adapter can keep showing the old
		        	// one; reloading after a delete starts from this empty list to avoid
		        	// duplicate rows.
		        	oslist = new ArrayList<HashMap<String, String>>();
		            	
		        	favoritos = new JSONArray();
		        		
		        	// Runs on the worker thread; the rows reach onPostExecute through oslist, and
		        	// the return value is always null.
		        	favoritos = db.getFavoritos();	

		            try {

		                // A JSON error on any row ends the loop silently and keeps the rows built
		                // so far.
		                for(int j = 0; j < favoritos.length(); j++) {
       
		                   JSONObject jsonObject = favoritos.getJSONObject(j);

		                   String parada = jsonObject.getString("parada");
		                   String linea = jsonObject.getString("linea");
		                   // e.g. street "A", intersection "B" and stop 1234 give "A Y B (1234)"
		                   // under "parada", which both click handlers parse back into the stop
		                   // number.
		                   String ubicacion = jsonObject.getString("calle") + " Y " + jsonObject.getString("interseccion");
		                   String nombreAmable = jsonObject.getString("desclinea");

		                   HashMap<String, String> map = new HashMap<String, String>();
		                   map.put("parada", ubicacion + " (" + parada + ")");
		                   map.put("linea", linea);
		                   map.put("desclinea", nombreAmable);
		                   map.put("calle", jsonObject.getString("calle"));
		                   map.put("interseccion", jsonObject.getString("interseccion"));
		                   
		                   // Checked on every row so a cancel stops the loop early; the rows built
		                   // so far are never bound, since onPostExecute does not run after a
		                   // cancel.
		                   if (isCancelled()){
		                       return null;
		                    }

		                   oslist.add(map);
		                    

		               }
		                    

		               } catch (Exception e) {   }
		                       
		        	return null;

		            
		        }
		     
		        @Override
		        protected void onPostExecute(String res) {
		     	        
		        	
		        	// The progress dialog is closed before the list is bound.
		        	pDialog.dismiss();
		        	
    	           
    	           list = (ListView) getActivity().findViewById(R.id.list);
    	           
    	           // Keys map by index to view ids. No row has an entry under the empty key, so
    	           // R.id.fecha gets no row data; lineaid, calle and interseccion hold the values
    	           // the click handlers read back.
    	           ListAdapter adapter = new SimpleAdapter(getActivity(), oslist, R.layout.custom_cuandollega_list2, new String[] {"parada","desclinea", "", "linea", "calle", "interseccion"}, new int[] {R.id.parada, R.id.linea, R.id.fecha, R.id.lineaid, R.id.calle, R.id.interseccion});
    	           
    	           list.setAdapter(adapter); 
	    	           
    	           int itemCount = adapter.getCount();
    	           
    	           // When there are no favourites a centred toast says so, and the list is left
    	           // bound to the empty data.
    	           if (itemCount < 1) {
        	        	
        	        	Toast toast = Toast.makeText(getActivity(), "No hay favoritos agregados" , Toast.LENGTH_SHORT);  
	          	 		toast.setGravity(Gravity.CENTER, 0, 0);
	          	 		toast.show();

	          	 	  
        	        }
       	    	           

    	           list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    	            @Override
    	            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

    	            	// Values are read from the tapped row's views, which hold what the adapter
    	            	// bound for that row.
    	            	String lineaC = ((TextView) view.findViewById(R.id.lineaid)).getText().toString();
    	            	String calleC = ((TextView) view.findViewById(R.id.calle)).getText().toString();
    	            	String interseccionC = ((TextView) view.findViewById(R.id.interseccion)).getText().toString();
    	            	String lineaTxt = ((TextView) view.findViewById(R.id.linea)).getText().toString();
    	            	
    	            	String paradaT = ((TextView) view.findViewById(R.id.parada)).getText().toString();
    	            	// Takes the characters between the last opening parenthesis and the closing
    	            	// one, e.g. "... (1234)" gives "1234".
    	            	paradaT = paradaT.substring(paradaT.lastIndexOf("(") + 1, paradaT.length() - 1);

    	            	FragmentTransaction transaction = getFragmentManager()
    	             	        .beginTransaction();

    	             	 	CuandoLlegaResultado fragment = new CuandoLlegaResultado();
    	             	    transaction.replace(R.id.content_frame, fragment);
    	             	    
    	             	    Bundle args = new Bundle();
    	            	    args.putString("linea", lineaC);
    	            	    args.putString("parada", paradaT);
    	            	    // lineaNombre carries the line description shown in the row, which
    	            	    // came from "desclinea".
    	            	    args.putString("lineaNombre", lineaTxt);
    	            	    args.putString("calle", calleC);
    	            	    args.putString("interseccion", interseccionC);
    	            	    
    	             	    fragment.setArguments(args);

    	             	    transaction.addToBackStack(null);
    	             	    transaction.commit();
    	            	
    	               }
    	       
    	           });
    	           
    	           list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

    	            @Override
	    	           public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
    	            	
    	           		    	           		final String linea = ((TextView) view.findViewById(R.id.lineaid)).getText().toString();
    	           		    	           		
    	           		    	           		String paradaTxt = ((TextView) view.findViewById(R.id.parada)).getText().toString();
    	           		    	           		// The same extraction as in the tap handler: the
    	           		    	           		// stop number is the text inside the last
    	           		    	           		// parentheses.
    	           		    	           		final String parada = paradaTxt.substring(paradaTxt.lastIndexOf("(") + 1, paradaTxt.length() - 1);

		    	           		    	 		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	           		    	 	 	builder.setTitle("Confirmar");
		    	           		    	 	    builder.setMessage("Está seguro que quiere borrar el registro?");

		    	           		    	 	    builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
		    	           		    	 	        @Override
		    	           		    	 	               public void onClick(DialogInterface dialog, int which) {
		    	           		    	 	            		dialog.dismiss();
		    	           		    	 	            	   
		    	           		    	 	            		// Deletes by line and stop number on the main thread
		    	           		    	 	            		// and then reloads; the new task starts from a fresh
		    	           		    	 	            		// oslist, so the deleted row does not come back.
		    	           		    	 	            		db.removeFavorito(linea, parada);
		    	           		    	 	 	                  	    
		    	           		    	 	            		Toast.makeText(getActivity().getApplicationContext(), "Registro borrado correctamente" , Toast.LENGTH_LONG).show();

		    	           		    	 	            		obtenerParadasAsync = new obtenerParadas();
		    	           		    	 	            		obtenerParadasAsync.execute(new String[0]);		    	           		    	 	            		
			    	    	           		    	 	         		    	            		
		    	           		    	 	                }

		    	           		    	 	            		
		    	           		    	 	               });

		    	           		    	 	    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    	           		    	 	        public void onClick(DialogInterface dialog, int which) {
		    	           		    	 	            dialog.dismiss();
		    	           		    	 	            return;
		    	           		    	 	        }
		    	           		    	 	    });

		    	           		    	 	    builder.create().show();		                	            	
    	            	
    	               // Returning true consumes the long press, so the tap handler does not also
    	               // open the result.
    	               return true;
    	           }
    	       
    	           });
		        	
		        	
		    	
		}
		   
		 @Override
         protected void onCancelled() {
             super.onCancelled();
             // A cancelled task skips onPostExecute, so without this call the progress dialog,
             // which the user cannot dismiss, would stay on screen.
             pDialog.dismiss();
         }

	 
	   }
	   
	   
}
