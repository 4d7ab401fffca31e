/*
 * Works in one ListView whose adapter and click listener change between steps. mostrarLineas fills
 * it with the lines read from DataBase and saves their codes. A tap on a line stores its code and
 * name in fields and starts obtenerCalles. That task gets the line's streets from ServicioWeb,
 * sorts them, and puts them in the list. A tap on a street passes the line and the street to
 * CuandoLlegaPorLineaIntersec. The view is built once per fragment instance, so the lines are read
 * from the database only then.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.Calle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ¿Cuándo llega? por línea, steps 1 and 2: the lines of the route database, then the streets of
 * the chosen line; a street opens CuandoLlegaPorLineaIntersec. The codes of the lines are kept
 * in the preference lineasCuandoLlega, which CuandoLlegaResultadoMap reads.
 */
public class CuandoLlegaPorLinea extends Fragment {

	View view;
	ListView list;
	TextView texto;
	String linea, lineaNombre;
	/**
	 * One map per line, with the name shown as "linea" and the code used for the lookups as
	 * "codigo".
	 */
	ArrayList<HashMap<String, String>> lineas = new ArrayList<HashMap<String, String>>();
	/**
	 * Streets of the chosen line, cleared and reused on each fetch. Its indexes match the rows on
	 * screen.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	private DataBase db;
	private obtenerCalles obtenerCallesAsync = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept across the back stack, as in CuandoLlegaPorLineaIntersec, so going back from the
		// intersections shows the same streets.
		if (view == null) {
			view = inflater.inflate(R.layout.cuandollega_porlinea, container, false);
			texto = (TextView) view.findViewById(R.id.texto);
			list = (ListView) view.findViewById(R.id.list);
			db = new DataBase(getActivity().getApplicationContext());
			mostrarLineas();
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The cancelled task dismisses its own dialog in onCancelled, because onPostExecute does
		// not run.
		if (obtenerCallesAsync != null) {
			obtenerCallesAsync.cancel(true);
		}
	}

	private void mostrarLineas() {
		lineas.clear();
		JSONArray codigos = new JSONArray();
		try {
			JSONArray jsonArray = db.getLineas();
			for (int i = 0; i < jsonArray.length(); i++) {
				String nombre = jsonArray.getJSONObject(i).getString("linea");
				// The code is the "linea" value of the first row that getDescLinea returns for the
				// line's name.
				String codigo = db.getDescLinea(nombre).getJSONObject(0).getString("linea");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("linea", nombre);
				map.put("codigo", codigo);
				lineas.add(map);
				// Codes are saved in list order, one object per line. For example, two lines give
				// an array of two objects, each with a single "codigo" key.
				codigos.put(new JSONObject().put("codigo", codigo));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rewritten each time the lines are rebuilt. apply writes in the background without
		// blocking the UI.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString("lineasCuandoLlega", codigos.toString()).apply();

		texto.setText("Seleccionar línea");
		list.setAdapter(new SimpleAdapter(getActivity(), lineas, R.layout.custom_lineas_list,
				new String[] { "linea" }, new int[] { R.id.lblTxt }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The code is used for the service call and the next step. The name is used only
				// for display.
				linea = lineas.get(position).get("codigo");
				lineaNombre = lineas.get(position).get("linea");
				obtenerCallesAsync = new obtenerCalles();
				obtenerCallesAsync.execute();
			}
		});
	}

	/**
	 * Loads the streets of the chosen line, sorted by name, and lists them in place of the lines.
	 */
	private class obtenerCalles extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		List<Calle> listaCalles;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("Cuando Llega");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// Any exception before this assignment, including a non-numeric code in
				// Integer.valueOf, leaves listaCalles null, and onPostExecute reports that as an
				// error.
				listaCalles = ServicioWeb.SWRecuperarCallesPorLinea(Integer.valueOf(linea));
				Collections.sort(listaCalles, new Comparator<Calle>() {
					@Override
					public int compare(final Calle object1, final Calle object2) {
						// A plain String compareTo, so the order is case-sensitive, by character
						// code.
						return object1.getNombreCalle().compareTo(object2.getNombreCalle());
					}
				});
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dialog.dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Null only when the fetch failed. The line list stays on screen, so the user can tap
			// again.
			if (listaCalles == null) {
				Toast.makeText(getActivity().getApplicationContext(), "Se ha producido un error, reintentar", Toast.LENGTH_LONG).show();
				return;
			}
			oslist.clear();
			for (int i = 0; i < listaCalles.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("calle", listaCalles.get(i).getNombreCalle());
				map.put("codigoCalle", String.valueOf(listaCalles.get(i).getCodigoCalle()));
				oslist.add(map);
			}
			texto.setText("Línea " + lineaNombre + ": seleccionar calle");
			list.setAdapter(new SimpleAdapter(getActivity(), oslist, R.layout.custom_lineas_list,
					new String[] { "calle" }, new int[] { R.id.lblTxt }));
			// The listener is replaced along with the adapter, so a position now points into
			// oslist, not into lineas.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The activity's manager, so that from CuandoLlega's tabs too the next step
					// replaces the whole screen.
					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					CuandoLlegaPorLineaIntersec nextFrag = new CuandoLlegaPorLineaIntersec();
					Bundle args = new Bundle();
					args.putString("linea", linea);
					// The street's code travels as a string, as it was stored in oslist.
					args.putString("calle", oslist.get(position).get("codigoCalle"));
					args.putString("calleNombre", oslist.get(position).get("calle"));
					args.putString("lineaNombre", lineaNombre);
					nextFrag.setArguments(args);
					fragmentTransaction.replace(R.id.content_frame, nextFrag);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			});
		}
	}
}
