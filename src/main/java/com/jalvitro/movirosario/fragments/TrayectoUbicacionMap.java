/*
 * Lets the user pick a point by tapping a map, looks up its street address with Geocoder, and
 * after confirmation opens TrayectoLineas. onCreateView resets the static latitud and longitud to
 * 0 and asks for the map asynchronously. onMapReady centers the camera and installs a tap listener
 * that stores the point in those static fields, draws one marker and starts obtenerUbicacion. That
 * task runs localizacion off the main thread, which sets nombreCalleGPS and the error flags;
 * onPostExecute then shows a confirmation dialog or a connection error toast. TrayectoLineas reads
 * the static coordinates when it builds its view.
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
import android.support.v4.app.FragmentTransaction;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TrayectoUbicacionMap extends Fragment implements OnMapReadyCallback{
	/**
	 * Static, so the view outlives a single fragment instance; it is detached from its old parent
	 * first, and if inflating throws InflateException the previous view is reused.
	 */
	private static View view;
	protected GoogleMap map;
	
	public static String  nombreCalleGPS;
	public static String  nombreCalleGPSDestino;
	private ProgressDialog dialog;
	int errorConexion;
	int errorLocalizacion;

	/**
	 * Shared with TrayectoLineas through static access; 0 means no point has been picked yet.
	 */
	public static double latitud;
	public static double longitud;
	
	public static String reqCalle;
	String reqIDCalle;
	public static String reqInterseccion;
	String reqIDInterseccion;
	public static String reqAltura;
	public static JSONObject origenObject;
	public static String coordenadasOrigen;
	int bitInterseccion;
		
	Projection projCoordenadas = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
	String tipo;
	
	String jsonOrigen;
	String jsonInterseccion;
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {				
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		try {
			view = inflater.inflate(R.layout.comollego_ubic_map, container, false);
		} catch (InflateException e) {
			
		}
		TextView texto= (TextView)  view.findViewById(R.id.texto);
		latitud=0;
		longitud=0;		
		texto.setText("Seleccione en mapa el destino");
		
		// The map fragment sits in the child fragment manager under txtPickerOutput; getMapAsync
		// calls onMapReady on the main thread once the map is ready.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.txtPickerOutput);
		mapFragment.getMapAsync(this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The map is only set in onMapReady, so it may still be null when pausing before the map
		// is ready.
		if (map != null) {
			// Clearing removes the marker, but latitud and longitud keep the last tapped point.
			map.clear();
		}
	}
	
	public void onProviderDisabled(String provider) {
		
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}	
	
	private void setUpMapIfNeeded() {
	    if (map == null) {
	    	map.getUiSettings().setRotateGesturesEnabled(false);
	        if (map != null) {
	        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12));
	        }
	    }
	}
	
	/**
	 * Reverse-geocodes the static latitud and longitud, asking for at most one address.
	 * nombreCalleGPS is overwritten only when an address comes back, so with no match it keeps the
	 * name from an earlier tap. An IOException is handled here by setting errorLocalizacion to 1.
	 */
	public void localizacion() throws IOException{	
		Geocoder geocoder;
    	List<Address> direccion;
    	
    	geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());				
    	try {
			direccion = geocoder.getFromLocation(latitud, longitud, 1);
			if (direccion != null && direccion.size() > 0) {
				nombreCalleGPS = direccion.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			errorLocalizacion=1;
		}
    		
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap){
		// The map is stored first so that onPause and the tap listener can use it.
		this.map = googleMap;
		
		this.map.getUiSettings().setRotateGesturesEnabled(false);
	    if (map != null) {
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12));
	    	
	        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

	        	//Listener ante click en el mapa
				@Override
				public void onMapClick(LatLng point) {
					MarkerOptions opt = new MarkerOptions();
					opt.position(point);

					// The coordinates are written before the task starts, so localizacion geocodes
					// this tap and not an earlier one.
					latitud=point.latitude;
					longitud=point.longitude;
					// Clearing before adding keeps a single marker on the map.
					map.clear();
					map.animateCamera(CameraUpdateFactory.newLatLng(point));
			        map.addMarker(opt);
			        // A fresh task per tap, since an AsyncTask instance can be executed only once.
			        new obtenerUbicacion().execute();
				}

			});
	    }
	}
	
	//Obtiene Origen
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {
		
		
		@Override
		protected void onPreExecute() {
			
			// Held in the outer field so onPostExecute can dismiss it.
			dialog= new ProgressDialog(getActivity());
	        dialog.setMessage("Espere por favor...");
	        dialog.setIcon(R.drawable.icono1);
	        dialog.setTitle("\u00BFC\u00F3mo llego?");
	        dialog.show();
		}


        //Obtiene la direccion del punto seleccionado
		protected String doInBackground(String... args) {
			// Both flags are reset for every lookup, so an earlier failure does not block
			// confirming a new point.
			errorConexion=0;
			errorLocalizacion=0;
			// permitAll lifts StrictMode checks for this worker thread, where the Geocoder network
			// call runs.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			try {			
				
				try {
					localizacion();
				} catch (IOException e) {
					errorLocalizacion=1;
				}
				
				
			} catch (Exception ex){
				// Any other exception from the lookup is reported as a connection error.
				errorConexion=1;
			}
			
			return "";
		}
				
		protected void onPostExecute(String file_url) {
			dialog.dismiss();
			// The dialog is dismissed before this check so it does not stay on screen when the
			// fragment is no longer attached.
			if (getActivity() == null) {
				return;
			}
			// Either flag set to 1 leads to the toast instead of the confirmation.
			if(errorConexion==0 && errorLocalizacion==0){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(R.drawable.icono1);
				builder.setTitle("Confirmar");
				
				// nombreCalleGPS stays null when no address was found for any tap; the point is
				// then confirmed without a name.
				builder.setMessage("UBICACION APROXIMADA: \n\n"
						+ (nombreCalleGPS==null?"":nombreCalleGPS.toUpperCase()) + " (aprox)");
				// SI removes the map fragment from the activity's manager if present, then shows
				// TrayectoLineas, which reads the static coordinates; the back stack lets Back
				// return here.
				builder.setPositiveButton("SI",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {					
						dialog.dismiss();
						if(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput)!=null){
							android.support.v4.app.FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
							ft.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
							ft.commit();
						}
						FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();						
						TrayectoLineas ld=new TrayectoLineas();
						fragmentTransaction.replace(R.id.content_frame, ld);
						fragmentTransaction.addToBackStack(null);			 
						fragmentTransaction.commit();
					}
				});
				// NO only closes the dialog; the tap listener stays, so another point can be
				// chosen.
				builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
			
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				// onPostExecute runs on the main thread, so the toast is shown directly.
				Toast.makeText(getActivity().getApplicationContext(), 
				"No se pudo conectar con el servidor, verifique su conexi\u00f3n a internet",Toast.LENGTH_LONG).show();
			}
		}
	}
}
