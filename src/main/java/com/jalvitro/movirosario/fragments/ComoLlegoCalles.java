/*
 * Accepting checks that both fields hold at least three characters, then calls continuar.
 * continuar runs a lookup for the first unresolved end. When a place is chosen, elegir stores it
 * and calls continuar again, so a single tap can resolve the origin, then the destination, and
 * then open ComoLlegoLineas. The static fields and origen/destino let the map picker read the
 * fields and write a resolved place. They are reset on each new view. A lookup that fails or finds
 * nothing leaves its end empty, so the next tap starts the same lookup again.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.Variables;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.Utils;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * "¿Cómo llego?" by streets: an origin and a destination, each typed (a street with its number or
 * an intersection, looked up in the city's places service) or picked on the map
 * (ComoLlegoCallesMap). A resolved end is kept as "NAME;lat;lon" in origen or destino, and an
 * empty value means that end is still to be looked up. Both resolved, the ways to go open.
 */
public class ComoLlegoCalles extends Fragment {

	public static AutoCompleteTextView acCalleOrigen, acCalleDestino;
	/**
	 * Static so the map picker can set them directly. Both are reset whenever this view is built.
	 */
	public static String origen = "", destino = "";

	private ProgressDialog dialog;
	int errorConexion;
	Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comollego_calles, container, false);
		// A new view starts with both ends unresolved, so values from an earlier visit are not
		// reused.
		origen = "";
		destino = "";
		acCalleOrigen = (AutoCompleteTextView) view.findViewById(R.id.calleOrigen);
		acCalleDestino = (AutoCompleteTextView) view.findViewById(R.id.calleDestino);
		for (final AutoCompleteTextView campo : new AutoCompleteTextView[] { acCalleOrigen, acCalleDestino }) {
			// Typed text becomes upper case, like the names the service returns, which are also
			// upper-cased below.
			campo.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
			// Any edit drops the resolved place; the map picker sets it again after its text.
			campo.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Compared by reference to tell which of the two fields this listener belongs
					// to.
					if (campo == acCalleOrigen) {
						origen = "";
					} else {
						destino = "";
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
		}
		view.findViewById(R.id.ubicacionOrigen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				abrirMapa("origen");
			}
		});
		view.findViewById(R.id.ubicacionDestino).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				abrirMapa("destino");
			}
		});
		view.findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed text shorter than three characters is rejected. For example, "AV" fails
				// and "SAN" passes, and the origin is checked first.
				if (acCalleOrigen.getText().toString().trim().length() < 3) {
					Dialog("¿Cómo llego?", "La calle de origen ingresada es inválida");
				} else if (acCalleDestino.getText().toString().trim().length() < 3) {
					Dialog("¿Cómo llego?", "La calle de destino ingresada es inválida");
				} else {
					continuar();
				}
			}
		});
		return view;
	}

	/** The map picker goes over this screen, which keeps its fields; going back shows them. */
	private void abrirMapa(String tipo) {
		ComoLlegoCallesMap mapa = new ComoLlegoCallesMap();
		Bundle arguments = new Bundle();
		arguments.putString("tipo", tipo);
		mapa.setArguments(arguments);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Added rather than replaced, so this fragment and its typed text stay alive under the
		// picker.
		transaction.add(R.id.content_frame, mapa);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/** Looks up the first end still unresolved, or with both resolved opens the ways to go. */
	private void continuar() {
		// The origin always resolves before the destination. Each branch returns right away, and
		// elegir re-enters this method once the user has a place.
		if (origen.equals("")) {
			new obtenerCalles().execute("origen", acCalleOrigen.getText().toString().trim());
		} else if (destino.equals("")) {
			new obtenerCalles().execute("destino", acCalleDestino.getText().toString().trim());
		} else {
			ComoLlegoLineas lineas = new ComoLlegoLineas();
			Bundle arguments = new Bundle();
			arguments.putString("origen", origen);
			arguments.putString("destino", destino);
			lineas.setArguments(arguments);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.content_frame, lineas);
			// Hidden so its view is not drawn under the routes screen. Popping the back stack
			// shows it again with its values.
			transaction.hide(this);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	private void Dialog(String titulo, String mensaje) {
		Bundle arguments = new Bundle();
		arguments.putString("titulo", titulo);
		arguments.putString("mensaje", mensaje);
		DialogFragment alert = new DialogMessage();
		alert.setArguments(arguments);
		alert.show(getActivity().getSupportFragmentManager(), "TAG");
	}

	/** "x;y" in EPSG:22185, as the places service gives it, to "lat;lon". */
	private String convertirCoordenadas(double x, double y) {
		// The inverse projection yields longitude in x and latitude in y, so the result is written
		// as latitude then longitude.
		Point2D.Double c = projCoordenadas.inverseTransform(new Point2D.Double(x, y), new Point2D.Double());
		return c.y + ";" + c.x;
	}

	/** Arguments: "origen" or "destino", and the text typed for it. */
	private class obtenerCalles extends AsyncTask<String, Void, String> {
		/**
		 * Kept for onPostExecute and the choice dialog, which run after doInBackground has
		 * returned.
		 */
		String tipo;

		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("¿Cómo llego?");
			// Not cancelable, so the user cannot tap again while a lookup is running.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... datos) {
			tipo = datos[0];
			errorConexion = 0;
			try {
				// The text goes into the URL path: accented capitals as plain letters, then percent-encoded (spaces as %20).
				return Utils.leer(Variables.URL_COMOLLEGO_CALLES + URLEncoder.encode(datos[1].replace("Á", "A").replace("É", "E")
						.replace("Í", "I").replace("Ó", "O").replace("Ú", "U"), "UTF-8").replace("+", "%20") + "?extendido=true", 6000, 4000);
			} catch (IOException e) {
				errorConexion = 1;
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// On a connection error neither end changes, so tapping Accept again retries the same
			// lookup.
			if (errorConexion == 1) {
				Toast.makeText(getActivity().getApplicationContext(), "No se pudo conectar con el servidor, verifique su conexión a internet", Toast.LENGTH_LONG).show();
				return;
			}
			final ArrayList<String> calles = new ArrayList<String>();
			final ArrayList<String> lugares = new ArrayList<String>();
			try {
				JSONArray features = new JSONObject(result).getJSONArray("features");
				// Only features with a Point geometry are kept. calles and lugares grow together,
				// so one index points to the same place in both.
				for (int i = 0; i < features.length(); i++) {
					JSONObject feature = features.getJSONObject(i);
					JSONObject geometry = feature.optJSONObject("geometry");
					if (geometry != null && geometry.getString("type").equals("Point")) {
						String nombre = feature.getJSONObject("properties").getString("name").trim().toUpperCase();
						JSONArray xy = geometry.getJSONArray("coordinates");
						calles.add(nombre);
						lugares.add(nombre + ";" + convertirCoordenadas(xy.getDouble(0), xy.getDouble(1)));
					}
				}
			} catch (Exception e) {
				// Any parse error discards the partial results, so the screen treats it the same
				// as finding nothing.
				calles.clear();
			}
			if (calles.size() == 0) {
				Dialog("¿Cómo llego?", "No se pudo obtener la ubicación de " + tipo + ", verifique los datos ingresados y reintente");
			} else if (calles.size() == 1) {
				elegir(tipo, lugares.get(0));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Seleccionar calle");
				builder.setItems(calles.toArray(new CharSequence[calles.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int item) {
						// The dialog's item index is valid in lugares because both lists were
						// filled in step.
						elegir(tipo, lugares.get(item));
					}
				});
				builder.create().show();
			}
		}
	}

	private void elegir(String tipo, String lugar) {
		// Any tipo other than "origen" sets the destination.
		if (tipo.equals("origen")) {
			origen = lugar;
		} else {
			destino = lugar;
		}
		// Re-enters the chain, which either looks up the other end or opens the routes.
		continuar();
	}
}
