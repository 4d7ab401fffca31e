/*
 * Shows the bus lines stored in the local database as a tappable list and opens the next screen
 * for the chosen line. A background task reads the lines and fills the shared lineas list, and the
 * UI thread then binds that list to a SpecialAdapter. Tapping a row starts
 * Acc_CuandoLlegaPorLineaCalle with the line's code and display name. Pausing cancels an
 * unfinished load, and resuming starts a new one.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.data.DataBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Acc_CuandoLlegaPorLinea extends Activity {

	JSONArray lineasJson = null;
	/**
	 * Filled on the background thread and read on the UI thread by the adapter and click handler;
	 * each map holds the keys "linea" and "idLinea".
	 */
	ArrayList<HashMap<String, String>> lineas = new ArrayList<HashMap<String,String>>();
	ListView listView;

	private LineasLoadTask loadTask = null;
	private DataBase store;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme has to be set before setContentView so that the inflated layout uses it.
		int theme = pref.getBoolean("useThemeLight", false) ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo;
		setTheme(theme);
		setContentView(R.layout.acc_cuandollegalinea);

		this.lineas = new ArrayList<HashMap<String,String>>();

		this.store = new DataBase(this.getApplicationContext());

		this.listView = (ListView) this.findViewById(R.id.list);

		try {
			// carga las lineas en un thread aparte
			this.loadTask = new LineasLoadTask();
			// The empty argument array carries no data; cargarLineas ignores its arguments.
			this.loadTask.execute(new String[0]);
		} catch (Exception e) {
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// A task cancelled here never reaches onPostExecute, so onResume starts the load again.
		if (this.loadTask!=null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) this.loadTask.cancel(true);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Only a cancelled task is replaced, so a load that already finished keeps its list.
		if (this.loadTask != null && this.loadTask.isCancelled()) {
			this.loadTask = new LineasLoadTask();
			this.loadTask.execute(new String[0]);
		}
	}

	private class LineasLoadTask extends AsyncTask
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] p1) {return cargarLineas((String[]) p1);}

		@Override
		protected void onPostExecute(Object result) {mostrarLineas((String) result);}

		protected String cargarLineas(String... args) {
			// Clearing first keeps a load restarted in onResume from adding rows on top of those
			// left by the cancelled run.
			lineas.clear();
			try{
				JSONArray jsonArray = new JSONArray();
				jsonArray = store.getLineas();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    // A missing key throws here, which leaves the loop through the catch and keeps
                    // the rows already added.
                    String linea = c.getString("linea");
                    String idLinea = c.getString("id_linea");

                    // For example, a row with linea "A" and id_linea "7" becomes a map with linea
                    // "A" and idLinea "7".
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("linea", linea);
                    map.put("idLinea", idLinea);

                    if(i==jsonArray.length())
                    {
                    	map.put("linea", "35/9");
                        map.put("idLinea", "35/9");
                    }
                    lineas.add(map);
				}
			}
			catch(Exception e){}
			return "";
		}

		protected void mostrarLineas(String json) {
			try{
				// Each row's "linea" value fills R.id.linea and its "idLinea" value fills
				// R.id.idLinea.
				SpecialAdapter adapter = new SpecialAdapter(Acc_CuandoLlegaPorLinea.this, lineas, R.layout.acc_custom_cuandollega_list1,
						new String[] { "linea", "idLinea" }, new int[] { R.id.linea , R.id.idLinea });

				listView.setAdapter(adapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try{
							Intent in = new Intent(Acc_CuandoLlegaPorLinea.this, Acc_CuandoLlegaPorLineaCalle.class);
							// The list position indexes lineas directly, so the adapter must keep
							// the same order. The next screens ask the service by the line's code.
							in.putExtra("linea", store.getDescLinea(lineas.get(position).get("linea")).getJSONObject(0).getString("linea"));
							in.putExtra("lineaNombre", lineas.get(position).get("linea"));
							startActivity(in);
						}
						catch(Exception e){}
					}
				});
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}
}
