/*
 * Scrapes a web page with jsoup and lists its table rows in a ListView. Each row's cells are
 * mapped to the keys importe, adicional, acreditado and tarjeta. onCreateView picks one of two
 * layouts by screen size, hides the header views and starts obtenerParquimetros. That task parses
 * the page in the background, then on success shows the headers and binds a SpecialAdapter whose
 * row layout matches the same size test. onPause cancels an unfinished load and closes its
 * progress dialog, and onResume starts a new task if the previous one was cancelled.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParquimetrosPuntosVenta extends Fragment {
	
	int errorConexion;
	ListView listview;
	View view;
	private obtenerParquimetros obtenerParquimetrosAsync = null;
	String textoTarifas,url="http://www.medidorosario.com.ar/puntos_venta";
	private TextView txtTarifasT,txtTarifas,txtFranquiciasT, txtFranquicias, txtCargaT, txtCarga,puntosVenta,
    				 textView1;
	ProgressDialog mProgressDialog;
	/**
	 * arraylist holds every parsed row; arraylist1 holds the rows handed to the adapter.
	 */
	ArrayList<HashMap<String, String>> arraylist,arraylist1;
	private LinearLayout cabecera;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Both dimensions must pass: a 720x1280 screen gets the larger layout, while 480x800 or
		// 1080x900 gets the smaller one. onPostExecute repeats this test so the row layout
		// matches.
		if (width > 550 && height > 990) {
			view = inflater.inflate(R.layout.parquimetros_puntosventa, container, false);
		} else {
			view = inflater.inflate(R.layout.parquimetros_puntosventa1, container, false);

		}

		listview = (ListView) view.findViewById(R.id.listview);
		cabecera = (LinearLayout)view.findViewById(R.id.layoutColumnas);
		// The header views stay hidden until a load succeeds, so a failed load shows no empty
		// headings.
		cabecera.setVisibility(View.GONE);
		
		puntosVenta = (TextView)view.findViewById(R.id.txtTarifasDiurna);
		puntosVenta.setVisibility(View.GONE);
		
		textView1 =(TextView)view.findViewById(R.id.textView1);
		textView1.setVisibility(View.GONE);		

		obtenerParquimetrosAsync = new obtenerParquimetros();
		obtenerParquimetrosAsync.execute();
		
		return view;

	}
	
	/**
	 * Cancels the load if one was ever started; it does not dismiss the progress dialog.
	 */
	public void onBackPressed() {

		if (obtenerParquimetrosAsync != null) {
			obtenerParquimetrosAsync.cancel(true);
		}
	}
	
	public void onPause() {
		super.onPause();

		if (obtenerParquimetrosAsync != null && obtenerParquimetrosAsync.getStatus() != AsyncTask.Status.FINISHED) {
			obtenerParquimetrosAsync.cancel(true);
			// A cancelled task never reaches onPostExecute, so the dialog is closed here. It
			// exists because execute() ran onPreExecute synchronously.
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (obtenerParquimetrosAsync != null && obtenerParquimetrosAsync.isCancelled()) {
			obtenerParquimetrosAsync = new obtenerParquimetros();
			obtenerParquimetrosAsync.execute();
		}
	}
	
	private void Dialog(String titulo, String mensaje) {

		Bundle bundle = new Bundle();
		bundle.putString("titulo", titulo);
		bundle.putString("mensaje", mensaje);
		android.support.v4.app.DialogFragment fragment = new DialogMessage();
		fragment.setArguments(bundle);
		fragment.show(getActivity().getSupportFragmentManager(), "TAG");

	}
	
	/**
	 * Loads and parses the page in the background, then fills the list or shows the connection
	 * error on the UI thread.
	 */
	private class obtenerParquimetros extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(getActivity());
			// Set progressdialog title
			mProgressDialog.setTitle("Estacionamiento medido");
			mProgressDialog.setIcon(R.drawable.icono1);
			// Set progressdialog message
			mProgressDialog.setMessage("Cargando información...");
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Show progressdialog
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			errorConexion = 0;
			// Fresh lists on every run, so a task restarted from onResume does not append to rows
			// from an earlier run.
			arraylist = new ArrayList<HashMap<String, String>>();
			arraylist1 = new ArrayList<HashMap<String, String>>();
			Document document;
			try {
				// Conectando la url, traer el html...
				document = Jsoup.connect(url).get();
				// Obtiene cada fila de las tablas dentro del div con id main
				Elements news = document.select("div[id=main]").select("table").select("tr");
				// Takes every tr with at least five cells from all tables inside div#main. Cells 1
				// to 4 of each row are read, and cell 0 is never used.
				for (Element noticias : news) {
					Elements elementos = noticias.select("td");
					// A header row made only of th cells has no td elements and is dropped here.
					if (elementos.size() < 5) {
						continue;
					}
					HashMap<String, String> map = new HashMap<String, String>();
					
					map.put("importe", elementos.get(1).text());
					map.put("adicional", elementos.get(2).text());
					map.put("acreditado", elementos.get(3).text());
					map.put("tarjeta", elementos.get(4).text());
					arraylist.add(map);
				}
			} catch (IOException e1) {
				// Any IOException from connect or get, network or HTTP, is reported as the
				// connection error in onPostExecute.
				errorConexion = 1;
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (errorConexion == 0) {
				try {
					puntosVenta.setVisibility(View.VISIBLE);
					cabecera.setVisibility(View.VISIBLE);
					textView1.setVisibility(View.VISIBLE);
				}catch (Exception e) {
					
				}
				
				HashMap<String, String> resultp = new HashMap<String, String>();
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				
				// Starts at index 1, so the first collected row is never shown: five parsed rows
				// give four list items.
				for (int i = 1; i < arraylist.size(); i++) {
					resultp=arraylist.get(i);
					arraylist1.add(resultp);
					
				}
				

				if (width > 550 && height > 990) {
					// The four keys map in order to the four view ids in the chosen row layout.
					SpecialAdapter adapter = new SpecialAdapter(
							getActivity(), arraylist1,
							R.layout.parquimetros_list,new String[] {
									"importe", "adicional", "acreditado", "tarjeta"}, new int[] {
									R.id.importe, R.id.adicional,R.id.acreditado, R.id.tarjeta });
					listview.setAdapter(adapter);
				} else {
					SpecialAdapter adapter = new SpecialAdapter(
							getActivity(), arraylist1,
							R.layout.parquimetros_list1,new String[] {
									"importe", "adicional", "acreditado", "tarjeta"}, new int[] {
									R.id.importe, R.id.adicional,R.id.acreditado, R.id.tarjeta });
					listview.setAdapter(adapter);

				}

				mProgressDialog.dismiss();
			} else {
				// The progress dialog is dismissed before the error dialog is shown.
				mProgressDialog.dismiss();
				Dialog("Estacionamiento medido",
						"No se pudo contactar con el servidor. Verifique su conexión a internet");
			}
		}
	}

}
