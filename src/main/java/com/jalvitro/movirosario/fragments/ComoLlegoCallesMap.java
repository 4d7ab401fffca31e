/*
 * Lets the user pick an origin or a destination by tapping a map, and reverse-geocodes the tapped
 * point into a street name. A tap stores latitud/longitud, leaves a single marker and starts an
 * obtenerUbicacion task; the task runs localizacion off the UI thread, then shows a confirmation
 * dialog or an error toast. Accepting writes the name, and "NAME;lat;lng", into the
 * ComoLlegoCalles fields for the chosen side, then goes back. The "tipo" argument picks the side:
 * "origen" means origin, and any other value means destination. The click listener, localizacion
 * and the task all share the coordinates and error flags.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ComoLlegoCallesMap extends Fragment implements OnMapReadyCallback{
	protected GoogleMap map;
	private ProgressDialog dialog;
	int errorConexion,errorLocalizacion;
	double latitud,longitud;
	public static String nombreCalleGPS,coordenadasOrigen;
	/**
	 * Kept static across instances, so a layout that holds a nested map fragment is inflated again
	 * only when inflation succeeds; otherwise the previous view is returned.
	 */
	private static View view;
	String tipo;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused view must be detached from its old
		// container before it is returned again.
		if (view != null) {
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null)
		        parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.comollego_ubic_map, container, false);
		} catch (InflateException e) {
		    /* map is already there, just return view as it is */
		}
		// The map arrives later through onMapReady, so map stays null until then.
		SupportMapFragment mapFragment = (SupportMapFragment) (getChildFragmentManager()).findFragmentById(R.id.txtPickerOutput);
		mapFragment.getMapAsync(this);

		TextView texto = (TextView)view.findViewById(R.id.texto);

		// The fragment must be created with arguments that hold "tipo"; without them, this line
		// throws a NullPointerException.
		tipo=this.getArguments().getString("tipo");

		if(tipo.equals("origen")){
			texto.setText("Seleccione en mapa el origen");
		}
		else{
			texto.setText("Seleccione en mapa el destino");
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The map is only cleared once onMapReady has delivered it.
		if (map != null) {
			map.clear();
		}
	}


	public void onProviderDisabled(String arg0) {

	}

	public void onProviderEnabled(String arg0) {

	}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	/**
	 * Reverse-geocodes the clicked point into nombreCalleGPS, keeping only the text before the
	 * first comma, upper-cased. No address found counts as a failed lookup.
	 */
	public void localizacion()throws IOException{

		Geocoder geocoder;
		List<Address> addresses;
		geocoder = new Geocoder(this.getActivity().getApplicationContext(), Locale.getDefault());

		try {

			// Asks for at most one match. For example, the line "Main St 100, Town, Country"
			// becomes "MAIN ST 100". An IOException is caught here, so callers never see it
			// thrown.
			addresses = geocoder.getFromLocation(latitud, longitud, 1);
			if (addresses != null && addresses.size() > 0) {

				nombreCalleGPS = addresses.get(0).getAddressLine(0);

				try{
					// A null address line throws here, and the empty catch leaves nombreCalleGPS
					// null.
					nombreCalleGPS=nombreCalleGPS.split(",")[0].toUpperCase();
				}catch(Exception e){};


			}
			else{errorLocalizacion=1;}

		} catch (IOException e) {errorLocalizacion=1;}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map=googleMap;
		UiSettings mapSettings;mapSettings = map.getUiSettings();
		mapSettings.setRotateGesturesEnabled(false);
		if (map!=null) {
			// Starts the camera at a fixed point at zoom level 12 before any tap.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948,-60.660215),12));
		}

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				MarkerOptions markerOpt=new MarkerOptions();
				markerOpt.position(arg0);
				latitud=arg0.latitude;
				longitud=arg0.longitude;
				// Clearing first leaves at most one marker, the latest tap, on the map.
				map.clear();
				map.animateCamera(CameraUpdateFactory.newLatLng(arg0));
				map.addMarker(markerOpt);

				// A fresh task is needed for each tap, because an AsyncTask instance can be
				// executed only once.
				new obtenerUbicacion().execute();

			}
		});

	}

	private void setUpMapIfNeeded(){
	}


	/*Localizar ubicacion descripta*/
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			// The dialog is stored in the fragment field so that onPostExecute can dismiss it.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setIcon(R.drawable.icono1);
			dialog.setTitle("¿Cómo llego?");
			dialog.show();

		}
		@Override
		protected String doInBackground(String... params) {
			errorConexion=0;
			errorLocalizacion=0;
			// Allows all operations on the worker thread, so the Geocoder network call is not
			// flagged by StrictMode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try{

				// localizacion handles IOException itself, so errorConexion is set only by other
				// exceptions, such as a runtime error from getActivity().
				try{localizacion();}
				catch(IOException e){errorLocalizacion=1;}

			}catch(Exception ex){ errorConexion=1; }

			return "";
		}

		@Override
		protected void onPostExecute(String b) {

			dialog.dismiss();

			// Both flags are reset at the start of doInBackground, so only the latest lookup
			// decides which branch runs.
			if(errorConexion==0 && errorLocalizacion==0 ){

				AlertDialog.Builder alerta=new AlertDialog.Builder(getActivity());
				alerta.setIcon(R.drawable.icono1);
				alerta.setTitle("Confirmar");

				try{
					// The same trim can run twice safely, because a name with no comma comes
					// through unchanged.
					nombreCalleGPS=nombreCalleGPS.split(",")[0].toUpperCase();
				}catch(Exception e){}

				alerta.setMessage("UBICACION APROXIMADA: \n\n"+nombreCalleGPS.toUpperCase()+" (aprox)");
				alerta.setPositiveButton("SI", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if(tipo.equals("origen")){
							ComoLlegoCalles.acCalleOrigen.setText(nombreCalleGPS);
							// Stored as name, latitude and longitude joined by semicolons, e.g.
							// "MAIN ST 100;-32.95;-60.66".
							ComoLlegoCalles.origen=nombreCalleGPS.toUpperCase()+";"+latitud+";"+longitud;

							// The previous screen is shown again once its field has been filled.
							getActivity().onBackPressed();

						}
						else{
							ComoLlegoCalles.acCalleDestino.setText(nombreCalleGPS);
							ComoLlegoCalles.destino=nombreCalleGPS.toUpperCase()+";"+latitud+";"+longitud;

							getActivity().onBackPressed();
						}
		            }
		        });

				alerta.setNegativeButton("NO", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
		            }
		        });

				AlertDialog alert = alerta.create();	alert.show();



			}
			else{
				// onPostExecute runs on the UI thread, so the toast is shown directly.
				@SuppressWarnings({  "deprecation" })
				Toast toast1=Toast.makeText(getActivity().getApplicationContext(),
				"No se pudo conectar con el servidor, verifique su conexión a internet",
				Toast.LENGTH_LONG);
				toast1.show();
			}

		}

	}


}
