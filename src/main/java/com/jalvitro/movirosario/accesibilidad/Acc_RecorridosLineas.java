/*
 * Downloads a JSON tree of public transport lines and lists the key of each line; tapping a row
 * opens Acc_RecorridosResultado with that key in the "linea" extra. onCreate sets the theme,
 * creates a DataBase and starts obtenerLineas, which shows a progress dialog, reads the response
 * on a worker thread with timeouts, and fills the list in onPostExecute on the UI thread. The
 * field errorConexion carries the download result from the worker to onPostExecute. onPause
 * cancels an unfinished run and onResume starts a replacement.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.DataBase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Acc_RecorridosLineas extends Activity{
	
	public static final String URL_LINEAS = "http://infomapa.rosario.gov.ar/emapa/tup/cargarParseosTransportePublico.htm";
		
	JSONArray lineasArray = null;
	/**
	 * Backing rows for the list, each a map with "key" and an empty "noData".
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	TextView lineas;
	ListView list;
	View view;
	private obtenerLineas obtenerLineasAsync = null;
	SharedPreferences prefs;
	
	private DataBase db;
	
	@Override
	public void onCreate(Bundle savedInstanceState){ 
		
		super.onCreate(savedInstanceState);
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean themeLight = prefs.getBoolean("useThemeLight", false);
        if(themeLight){
        	setTheme(android.R.style.Theme_Holo_Light);	
		}else{          
			setTheme(android.R.style.Theme_Holo);
		}
        				
		setContentView(R.layout.acc_cuandollegalinea);
			
		oslist = new ArrayList<HashMap<String, String>>();
		
		db = new DataBase(getApplicationContext());
		
		list = (ListView) findViewById(R.id.list);
			
		// Any exception thrown while starting the task is ignored, leaving the list empty.
		try{
			obtenerLineasAsync = new obtenerLineas();
			obtenerLineasAsync.execute();
		}catch (Exception e){}
			
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A run that finished or is still in progress is left alone; only a cancelled one is
		// replaced.
		if (obtenerLineasAsync != null && obtenerLineasAsync.isCancelled()) {
			obtenerLineasAsync = new obtenerLineas();
			obtenerLineasAsync.execute();
		}

	}
	
	@Override
	public void onPause(){
		super.onPause();
		// A task cancelled on pause is started again in onResume.
		if (obtenerLineasAsync != null && obtenerLineasAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerLineasAsync.cancel(true);
		}
	}
	
	/**
	 * Written by doInBackground on the worker thread and read afterwards in onPostExecute; 1 means
	 * the download failed.
	 */
	int errorConexion;
	int contador;
	
	// -------------------------- OBTENER LINEAS --------------------------------------   
	private class obtenerLineas extends AsyncTask<String, String, String> {
		
	    /**
	     * Each task run has its own dialog; onCancelled dismisses it because onPostExecute does
	     * not run after a cancel.
	     */
	    private ProgressDialog dialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
  	        dialog = new ProgressDialog(Acc_RecorridosLineas.this);
  		    dialog.setMessage("Espere por favor..");
  		    dialog.setCanceledOnTouchOutside(false);
  		    dialog.show();
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        dialog.dismiss();
	    }

	    @Override
	    protected String doInBackground(String... aurl) {
	    
	    	errorConexion = 0;
	    
	        HttpURLConnection urlConnection = null;
			
			StringBuilder sb = new StringBuilder();  
			
			try {
					
				URL url = new URL(URL_LINEAS);
				
	          
				urlConnection = (HttpURLConnection) url.openConnection() ;
				// Allows 8 s to connect and 5 s between reads; a timeout raises an IOException and
				// is handled like any other download failure.
				urlConnection.setConnectTimeout(8000);
				urlConnection.setReadTimeout(5000);
				
				
				InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
				
				int buffSize = 1024;
	            int read;
	            char[] buffer = new char[buffSize];
	            while((read = reader.read(buffer)) != -1){
	                sb.append(buffer, 0, read);
	            }
	            			    			
	        } catch (IOException e) {  
	        	errorConexion = 1;
	        	
	            
	        } finally {  
	        	if (urlConnection != null) {  
	        		urlConnection.disconnect();  
                }  
	        }  
	      
	        // After a failure this is partial or empty text, which onPostExecute ignores because
	        // errorConexion is 1.
	        return sb.toString();	       
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	dialog.dismiss();
	    	
	    	if(errorConexion == 0){
		    	try {   	
		    	    // Expects an array whose first object has a "children" field; that field's
		    	    // text is parsed again as an array of objects, each with a "key". An empty
		    	    // top-level array throws JSONException and leaves the list empty.
		    	    JSONArray jArray = new JSONArray(result);
		    	    
		    	    JSONObject json_data1 = jArray.getJSONObject(0);
		    	       
		    	    String linea = json_data1.getString("children");
		    	    
		    	    JSONArray array = new JSONArray(linea);
		    	    
		    	    		    	    
		      		// The adapter and click listener are rebuilt after every row, so the last ones
		      		// set cover all rows.
		      		for(int i=0;i< array.length();i++){
		      		  JSONObject json_data = array.getJSONObject(i);
		      		  String key = json_data.getString("key");
		      		  HashMap<String, String> map = new HashMap<String, String>();
	      		      
	      		      map.put("key", key );
	      		      map.put("noData", "");
	      		      
	      		      oslist.add(map);
	      		    
	      		      list=(ListView)findViewById(R.id.list);

	      		      SpecialAdapter adapter=new SpecialAdapter(Acc_RecorridosLineas.this, oslist, R.layout.acc_custom_cuandollega_list1,new String[] { "key", "noData" }, new int[] { R.id.linea, R.id.idLinea });
	      		      
	      		      list.setAdapter(adapter);
	      		      
	      		      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      		    	  @Override
	      		    	  public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
	      		      
	      		    	  	Intent vistaLinea = new Intent(Acc_RecorridosLineas.this, Acc_RecorridosResultado.class);
	    	      		      	
	    	      		    // The clicked position indexes oslist directly, since rows are shown
	    	      		    // in the same order they were added.
	    	      		    vistaLinea.putExtra("linea", oslist.get(position).get("key"));
	    	      		      		
	    	      		    startActivity(vistaLinea);

	      		    	  }
	      		      }); 
		      		}
		      		
		    	}catch (JSONException e){
		      		// On a parse error the rows added before it stay in the list.
		      		e.printStackTrace();   
		    	} 
		    	    	
	    	}else{
	    		// Shown only when the download failed; JSON errors produce no message.
	    		Toast.makeText(getApplicationContext(), "No se pudo contactar con el servidor. Verifique su conexión a internet", Toast.LENGTH_LONG).show();
	    	}
	    	
	    }
			
	}
	
}
