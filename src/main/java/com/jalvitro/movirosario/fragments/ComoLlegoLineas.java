/*
 * Shows the ways to travel between two points. onCreateView turns the "origen" and "destino"
 * arguments into a latitude and longitude each with punto, fills them into the results URL and
 * starts obtenerResultados, which reads that URL off the main thread. onPostExecute parses the
 * "rutas" array into oslist rows for SpecialAdapterComoLlego and keeps the raw answer in
 * jsonResultado. A tap on a row opens ComoLlegoMap with that row's "linea" and the whole answer,
 * so the click listener depends on oslist and jsonResultado both being filled by the same
 * onPostExecute.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapterComoLlego;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * "¿Cómo llego?" results: the ways to go from the origin to the destination, as the city's trip
 * planner computes them. Arguments "origen" and "destino" are either "NAME;lat;lon" (the streets
 * screen) or a plain label, whose point is then the GeoJSON of ComoLlegoDestino.comoLlegoObject.
 * A tap on a way opens it on the map with its steps.
 */
public class ComoLlegoLineas extends Fragment {

	public static boolean recorridoInvertido;

	private ProgressDialog dialog;
	int errorConexion;
	String jsonResultado;
	/**
	 * Holds one map per route, keyed "linea", "duracion" and "idParada". The adapter and the click
	 * listener both index it by list position, so its order must match the rows shown.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	ListView list;
	/**
	 * Only punto uses this projection, to turn planar GeoJSON coordinates back into longitude (x)
	 * and latitude (y).
	 */
	Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comollego_lineas, container, false);
		String origen = getArguments().getString("origen");
		String destino = getArguments().getString("destino");
		((TextView) view.findViewById(R.id.txtOrigen)).setText("Origen: " + origen.split(";")[0]);
		((TextView) view.findViewById(R.id.txtDestino)).setText("Destino: " + destino.split(";")[0]);

		list = (ListView) view.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("linea", oslist.get(position).get("linea"));
				bundle.putString("resultado", jsonResultado);
				ComoLlegoMap mapa = new ComoLlegoMap();
				mapa.setArguments(bundle);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, mapa);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		try {
			// Any failure in these two calls, such as a missing "geoJson" key, skips the request
			// and shows the dialog below instead.
			String[] puntoOrigen = punto(origen, "origen");
			String[] puntoDestino = punto(destino, "destino");
			// Each point is {lat, lon}, so index 1 fills the longitude placeholders and index 0
			// fills the latitude ones.
			new obtenerResultados().execute(Variables.URL_COMOLLEGO_RESULTADOS
					.replace("VAR_LONGITUD_ORIGEN", puntoOrigen[1]).replace("VAR_LATITUD_ORIGEN", puntoOrigen[0])
					.replace("VAR_LONGITUD_DESTINO", puntoDestino[1]).replace("VAR_LATITUD_DESTINO", puntoDestino[0])
					.replace("VAR_CANTIDAD_CUADRAS", "10").replace("VAR_INCLUIR_BICICLETAS", "false"));
		} catch (Exception e) {
			Dialog("¿Cómo llego?", "No se pudo obtener la ubicación, verifique los datos ingresados");
		}
		return view;
	}

	/** {lat, lon} of "NAME;lat;lon", or of the point of ComoLlegoDestino.comoLlegoObject under clave. */
	private String[] punto(String lugar, String clave) throws Exception {
		String[] partes = lugar.split(";");
		// Three parts are taken as they are, with no check that they are numbers.
		if (partes.length == 3) {
			return new String[] { partes[1], partes[2] };
		}
		JSONArray xy = new JSONObject(ComoLlegoDestino.comoLlegoObject.getJSONObject(clave).getString("geoJson"))
				.getJSONArray("coordinates");
		Point2D.Double c = projCoordenadas.inverseTransform(
				new Point2D.Double(xy.getDouble(0), xy.getDouble(1)), new Point2D.Double());
		// inverseTransform returns x as longitude and y as latitude, so they are swapped here to
		// keep the {lat, lon} order of the three-part case.
		return new String[] { String.valueOf(c.y), String.valueOf(c.x) };
	}

	private void Dialog(String titulo, String mensaje) {
		Bundle arguments = new Bundle();
		arguments.putString("titulo", titulo);
		arguments.putString("mensaje", mensaje);
		DialogFragment alert = new DialogMessage();
		alert.setArguments(arguments);
		alert.show(getActivity().getSupportFragmentManager(), "TAG");
	}

	private class obtenerResultados extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("¿Cómo llego?");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... url) {
			// This flag is reset on each run, written on the background thread and read in
			// onPostExecute to tell a failed read apart from an empty answer.
			errorConexion = 0;
			try {
				return Utils.leer(url[0], 8000, 6000);
			} catch (IOException e) {
				errorConexion = 1;
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before the activity check, so it does not stay up after the
			// fragment has gone.
			dialog.dismiss();
			// If the user leaves the screen before the answer arrives, getActivity() is null and
			// nothing is shown; ComoLlegoTest checks this case.
			if (getActivity() == null) {
				return;
			}
			if (errorConexion == 1) {
				Toast.makeText(getActivity().getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
				return;
			}
			// The list is cleared again in the catch, so a parse error part way through leaves no
			// half-filled list; an empty list then gets the "no routes" dialog.
			oslist.clear();
			try {
				JSONArray rutas = new JSONObject(result).getJSONArray("rutas");
				for (int i = 0; i < rutas.length(); i++) {
					JSONObject ruta = rutas.getJSONObject(i);
					HashMap<String, String> fila = new HashMap<String, String>();
					// The map screen turns " > " back into the "/" of "denominacion".
					fila.put("linea", ruta.getString("denominacion").replace("/", " > "));
					// "duracion" is in seconds and is rounded up to whole minutes: 216 s gives
					// 3.6, which is shown as "4 min".
					fila.put("duracion", (int) Math.ceil(ruta.getInt("duracion") / 60.0) + " min");
					// This stays empty when no leg is "Colectivo". Otherwise it becomes the stop
					// where the first bus leg starts, and optString gives "" if that stop has no
					// "parada".
					fila.put("idParada", "");
					JSONArray tramos = ruta.getJSONObject("tramos").getJSONArray("features");
					for (int j = 0; j < tramos.length(); j++) {
						JSONObject properties = tramos.getJSONObject(j).getJSONObject("properties");
						if (properties.getString("modo_descripcion").equals("Colectivo")) {
							fila.put("idParada", properties.getJSONObject("desde").getJSONObject("properties").optString("parada"));
							break;
						}
					}
					oslist.add(fila);
				}
			} catch (Exception e) {
				oslist.clear();
			}
			// The answer is kept even when it is unparsable, and the adapter is set after every
			// successful read, so an empty list still replaces an old one.
			jsonResultado = result;
			if (oslist.isEmpty()) {
				Dialog("¿Cómo llego?", "No se encontraron recorridos entre el origen y el destino ingresados");
			}
			list.setAdapter(new SpecialAdapterComoLlego(getActivity(), oslist, R.layout.custom_comollego_res,
					new String[] { "linea", "duracion", "idParada" },
					new int[] { R.id.linea, R.id.duracion, R.id.idParada }));
		}
	}
}
