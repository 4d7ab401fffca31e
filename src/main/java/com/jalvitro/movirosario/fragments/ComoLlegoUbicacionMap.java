/*
 * Picks an origin or destination by tapping a map, reverse-geocodes the point, and builds a
 * request object with the point as a projected GeoJSON point. After a tap, obtenerUbicacion runs
 * localizacion, projects the coordinates, and fills the static origenObject plus the origin or
 * destination coordinate field. Confirming an origin hands origenObject to ComoLlegoOrigen and
 * opens ComoLlegoDestino. Confirming a destination joins the stored origin object with this one
 * into ComoLlegoDestino.comoLlegoObject, then opens ComoLlegoLineas with both names. The "tipo"
 * argument picks the side, and any value other than "origen" counts as destination.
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
import android.support.v4.app.FragmentManager;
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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComoLlegoUbicacionMap extends Fragment implements OnMapReadyCallback{
	protected GoogleMap map;
	private ProgressDialog dialog;
	int errorConexion,errorLocalizacion;
	double latitud,longitud;
	String jsonOrigen,jsonInterseccion;
	/**
	 * Each branch that tests bitInterseccion puts JSONObject.NULL, so its value does not change
	 * the request object.
	 */
	int bitInterseccion;
	String reqIDCalle,reqIDInterseccion,tipo;
	public static String nombreCalleGPS,nombreCalleGPSDestino,coordenadasOrigen,reqInterseccion,reqCalle,reqAltura;
	private static View view;
	/**
	 * Built once per instance from a named PROJ.4 system; it maps longitude/latitude degrees to
	 * x/y in that system.
	 */
	Projection projCoordenadas=ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
	/**
	 * Static and rebuilt on every successful lookup, so it holds whichever side was picked last
	 * until the confirm handler passes it on.
	 */
	public static JSONObject origenObject;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
		SupportMapFragment mapFragment = (SupportMapFragment) (getChildFragmentManager()).findFragmentById(R.id.txtPickerOutput);
		mapFragment.getMapAsync(this);

		TextView texto = (TextView)view.findViewById(R.id.texto);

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

	public void localizacion()throws IOException{

		Geocoder geocoder;
		List<Address> addresses;
		geocoder = new Geocoder(this.getActivity().getApplicationContext(), Locale.getDefault());

		try {

			// An empty result sets no flag, so the task goes on with whatever name the static
			// field already holds.
			addresses = geocoder.getFromLocation(latitud, longitud, 1);
			if (addresses != null && addresses.size() > 0) {
				if(tipo.equals("origen")){
					nombreCalleGPS = addresses.get(0).getAddressLine(0);

					try{
						nombreCalleGPS=nombreCalleGPS.split(",")[0];
					}catch(Exception e){};

					// The origin name is also copied here, because the destination branch later
					// reads ComoLlegoOrigen.origen for the bundle.
					ComoLlegoOrigen.origen=nombreCalleGPS;
				}

				else{
					nombreCalleGPSDestino = addresses.get(0).getAddressLine(0);
					try{
						nombreCalleGPSDestino=nombreCalleGPSDestino.split(",")[0];
					}catch(Exception e){};
				}

			}

		} catch (IOException e) {errorLocalizacion=1;}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map=googleMap;

		UiSettings mapSettings;mapSettings = map.getUiSettings();
		mapSettings.setRotateGesturesEnabled(false);
		if (map!=null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948,-60.660215),12));
		}
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				MarkerOptions markerOpt=new MarkerOptions();
				markerOpt.position(arg0);
				latitud=arg0.latitude;
				longitud=arg0.longitude;
				map.clear();
				map.animateCamera(CameraUpdateFactory.newLatLng(arg0));
				map.addMarker(markerOpt);

				new obtenerUbicacion().execute();
			}
		});

	}

	private void setUpMapIfNeeded(){
	}


	/*Localizar ubicacion descripta*/
	private class obtenerUbicacion extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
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
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try{

				try{localizacion();}
				catch(IOException e){
					errorLocalizacion=1;
				}
				if(errorLocalizacion==0){

					// Point2D takes x first, so longitude goes before latitude.
					Point2D.Double coordinates=new Point2D.Double(longitud,latitud);
					coordinates=projCoordenadas.transform(coordinates,new Point2D.Double());
					JSONObject jsonArray=new JSONObject();

					jsonArray.put("type", "Point");
					jsonArray.put("coordinates", new JSONArray());

					// Serializes an empty coordinates array and swaps the text "[]" for the
					// projected numbers. For example, x=5438000.5 and y=6355000.2 give
					// "coordinates":[5438000.5,6355000.2] inside {"type":"Point",...}.
					String geoJsonCoords=jsonArray.toString().replace("[]", "["+coordinates.x+","+coordinates.y+"]");

					if(tipo.equals("origen")){
						ComoLlegoOrigen.coordenadasOrigen=geoJsonCoords;

					}
					else{
						ComoLlegoDestino.coordenadasDestino=geoJsonCoords;
					}

					// Only geoJson and an empty divsAdmins carry data; the street, number and code
					// fields are all null because the point comes from a tap.
					origenObject=new JSONObject();

					origenObject.put("calle",JSONObject.NULL);
					if(bitInterseccion==0){origenObject.put("altura", JSONObject.NULL);}
					else{origenObject.put("altura", JSONObject.NULL);}
					origenObject.put("bis", JSONObject.NULL);
					origenObject.put("letra", JSONObject.NULL);
					if(bitInterseccion==0){origenObject.put("interseccion", JSONObject.NULL);}
					else{origenObject.put("interseccion",JSONObject.NULL);}
					origenObject.put("geoJson",geoJsonCoords);
					origenObject.put("divsAdmins",new JSONArray());
					origenObject.put("codigoCalle",JSONObject.NULL);
					if(bitInterseccion==0){origenObject.put("codigoInterseccion",JSONObject.NULL);}
					else{origenObject.put("codigoInterseccion",JSONObject.NULL);}
				}

			}catch(JSONException ex){ errorConexion=1; }

			return "";
		}

		@Override
		protected void onPostExecute(String b) {

			dialog.dismiss();
			// The progress dialog is still dismissed, but nothing else is shown once the fragment
			// has left its activity.
			if (getActivity() == null) {
				return;
			}

			if(errorConexion==0 && errorLocalizacion==0 ){

				AlertDialog.Builder alerta=new AlertDialog.Builder(getActivity());
				alerta.setIcon(R.drawable.icono1);
				alerta.setTitle("Confirmar");

				if(tipo.equals("origen")){
					try{
						nombreCalleGPS=nombreCalleGPS.split(",")[0];
					}catch(Exception e){};
					// A null name is shown as an empty string rather than throwing.
					alerta.setMessage("UBICACION APROXIMADA: \n\n"+(nombreCalleGPS==null?"":nombreCalleGPS.toUpperCase())+" (aprox)");
				}
				else{
					try{
						nombreCalleGPSDestino=nombreCalleGPSDestino.split(",")[0];
					}catch(Exception e){};
					alerta.setMessage("UBICACION APROXIMADA: \n\n"+(nombreCalleGPSDestino==null?"":nombreCalleGPSDestino.toUpperCase())+" (aprox)");
				}

				alerta.setPositiveButton("SI", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if(tipo.equals("origen")){
							// Hands over the origin object before moving to the destination
							// screen; the back-stack entry lets Back return to this map.
							ComoLlegoOrigen.origenObject=origenObject;
							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction transaction = fragmentManager.beginTransaction();

							Fragment destino = new ComoLlegoDestino();
							transaction.replace(R.id.content_frame, destino);
							transaction.addToBackStack(null);
							transaction.commit();

						}

						else{
							try{
								// The combined request has the form {"origen": <origin object>,
								// "destino": <this object>}.
								ComoLlegoDestino.comoLlegoObject=new JSONObject();
								ComoLlegoDestino.comoLlegoObject.put("origen",ComoLlegoOrigen.origenObject);
								ComoLlegoDestino.comoLlegoObject.put("destino",origenObject);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}

							// These defaults cover null names before the bundle is built.
							// ComoLlegoOrigen.origen must still be non-null for the toUpperCase
							// call below.
							if(nombreCalleGPS==null){nombreCalleGPS=ComoLlegoOrigen.origen;}
							if(nombreCalleGPSDestino==null){nombreCalleGPSDestino="";}

							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction transaction = fragmentManager.beginTransaction();

							Fragment destino =  new ComoLlegoLineas();
							transaction.replace(R.id.content_frame, destino);
							Bundle bundle = new Bundle();
							bundle.putString("origen", ComoLlegoOrigen.origen.toUpperCase());
							bundle.putString("destino", nombreCalleGPSDestino.toUpperCase());

							destino.setArguments(bundle);
							transaction.addToBackStack(null);
							transaction.commit();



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
				// Shown when either flag is set, and the same message is used for a failed lookup
				// and a JSON error.
				@SuppressWarnings({  "deprecation" })
				Toast toast1=Toast.makeText(getActivity().getApplicationContext(),
				"No se pudo conectar con el servidor, verifique su conexión a internet",
				Toast.LENGTH_LONG);
				toast1.show();
			}

		}

	}



}
