/*
 * Shows the franchise menu: a help icon and four buttons. Three buttons swap a detail fragment
 * into content_frame, each with its own "tipoFranquicia" code in the arguments. The fourth button
 * opens a web page in an external app. Each time the view is built, a background task records a
 * visit under statistic "14". onPause and onBackPressed cancel that task through the shared
 * guardarEstadisticaAsync field.
 */
package com.jalvitro.movirosario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.Utils;

import org.apache.http.client.HttpClient;

public class Franquicias extends Fragment {

	View view;
	ImageView ayuda;
	HttpClient httpclient;
	String respCuandoLlega;
	
    /**
     * Holds the statistic task so onPause and onBackPressed can cancel it; it stays null until
     * onCreateView runs, which is why both cancel paths check for null.
     */
    private guardarEstadistica guardarEstadisticaAsync = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 view = inflater.inflate(R.layout.franquicias, container, false);
		 ayuda = (ImageView) view.findViewById(R.id.ayuda);
		 
			Button btnEstudiantes = (Button) view.findViewById(R.id.btnEstudiantes);
			Button btnMayores = (Button) view.findViewById(R.id.btnMayores);
			Button btnUniversitaria = (Button) view.findViewById(R.id.btnUniversitaria);
			Button btnDis = (Button) view.findViewById(R.id.btnDis);
            // Runs on every onCreateView, so coming back from a detail screen through the back
            // stack asks again.
            Utils.getCameraStorePermission(getActivity(),getActivity());


			// Guardo cuantos ingresan a la seccion (estadistica 14)
			try {
				guardarEstadisticaAsync = new guardarEstadistica();
				guardarEstadisticaAsync.execute();
			} catch (Exception e) {

			}
			
			
			ayuda.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// replace plus addToBackStack means Back pops the help screen and rebuilds
					// this menu, which also records the statistic again.
					fragmentTransaction.replace(R.id.content_frame, new FranquiciasAyuda());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

				}

			});
			
			btnEstudiantes.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Each button pairs its own fragment class with its own code: student gets
					// "1", university "8" and disability "9". The receiving fragment reads that
					// code from its arguments under the key tipoFranquicia.
					Fragment fragmentNew = new FranquiciasDatos();
					fragmentTransaction.replace(R.id.content_frame, fragmentNew); 
					
					Bundle args = new Bundle();
					args.putString("tipoFranquicia", "1");  // Estudiante
					// Arguments are set before commit so they are in place when the new fragment
					// is attached.
					fragmentNew.setArguments(args);
					
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
			 }
		});
			
			
			
			btnMayores.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					 // Unlike the other buttons, this one leaves the app and hands the page to
					 // whichever app handles ACTION_VIEW.
					 Intent browserIntent =
			                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rosario.gob.ar/web/tramites/franquicia-de-transporte-para-mayores-de-69-anos-alta")
			          );
		            startActivity(browserIntent);  
				}
			});
			

			
			btnUniversitaria.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment fragmentNew = new FranquiciasDatosUniv();
					fragmentTransaction.replace(R.id.content_frame, fragmentNew); 
					
					Bundle args = new Bundle();
					args.putString("tipoFranquicia", "8");  // Universitaria
					fragmentNew.setArguments(args);
					
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
			 }
		});
			
			btnDis.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment fragmentNew = new FranquiciasDatosDis();
					fragmentTransaction.replace(R.id.content_frame, fragmentNew); 
					
					Bundle args = new Bundle();
					args.putString("tipoFranquicia", "9");  // Discapacidad
					fragmentNew.setArguments(args);
					
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
			 }
		});
			
		return view;
	}
	
    /**
     * Runs the statistic insert off the main thread. onPreExecute and onPostExecute do nothing,
     * and the result is always null.
     */
    private class guardarEstadistica extends AsyncTask<String, Void, String> {
  	  
		  protected void onPreExecute() {
			  
		  }

		  
		  protected String doInBackground(String... args) {
		  	    
			  GuardaEstadistica.insertarEstadistica("14");
			  
		    return null;
		  }
		  
		  protected void onCancelled() {
			  guardarEstadisticaAsync.cancel(true);
			  return;
		  }
		  
		  protected void onPostExecute(String file_url) {
			  
		  }
	  }
    
    /**
     * Fragment has no such callback, so this runs only if other code calls it directly.
     */
    public void onBackPressed() { 
    	if (guardarEstadisticaAsync != null) {
    		guardarEstadisticaAsync.cancel(true);
		} 
    }
    

	@Override
	public void onPause() {
	  super.onPause();
	  // cancel(true) interrupts the worker thread if the insert is still running. Once the task
	  // has finished, the call does nothing.
	  if (guardarEstadisticaAsync != null) {
		  guardarEstadisticaAsync.cancel(true);
		}
	  
	}

	/**
	 * Shows a DialogMessage with "titulo" and "mensaje" arguments on the activity's fragment
	 * manager under tag "TAG". Any exception is swallowed, for example when getActivity() is null
	 * after the fragment has been detached.
	 */
	private void Dialog(String titulo, String texto) {
		
		try {
			Bundle args = new Bundle ();
	        args.putString( "titulo", titulo);
	        args.putString( "mensaje", texto);

	        DialogFragment newFragment = new DialogMessage();
	        newFragment.setArguments(args);
	        newFragment.show(getActivity().getSupportFragmentManager(), "TAG"); 
			
		} catch (Exception e) {
		}
        

	}
	
	
}
