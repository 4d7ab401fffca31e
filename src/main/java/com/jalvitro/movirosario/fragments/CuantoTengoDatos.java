/*
 * Shows a card's account movements from the JSON string passed as the "json" argument. The first
 * movement sets the balance header, and every movement becomes a row of a SpecialAdapter list.
 * When Acc_Menu.flagAudioCuantoTengo is set, the flag is cleared and two TextToSpeech engines
 * speak the balance and any owed Plus trips, and 12 seconds after the balance speech is queued,
 * Acc_Menu is started. An empty movement array shows a server-error dialog, and a JSONException
 * stops processing without a message.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.adapters.SpecialAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuantoTengoDatos extends Fragment {
	
	/**
	 * tipo holds the type of the movement being processed; tipo1 keeps the first movement's type
	 * for the asynchronous speech callback.
	 */
	String jsonOperaciones,tipo,tipo1;
	private TextView saldo;
	/**
	 * Static, and read inside the OnInit callbacks through these fields, so an engine created by a
	 * later instance replaces the reference.
	 */
	public static TextToSpeech tts,tts1;
	Button Btngetdata;
	ListView list;
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		view = inflater.inflate(com.jalvitro.movirosario.R.layout.cuantotengo_datos, container, false);
		
		saldo = (TextView)view.findViewById(com.jalvitro.movirosario.R.id.txtSaldo);
		
		oslist = new ArrayList<HashMap<String, String>>();
		// Requires arguments with a "json" key; obtenerMovimientos parses it synchronously before
		// the view is returned.
		jsonOperaciones = this.getArguments().getString("json");
		obtenerMovimientos();
		return view;
	}

	private void obtenerMovimientos(){
			try {
					JSONObject json = new JSONObject(jsonOperaciones);
					JSONArray movimientos = json.getJSONArray("movimientos");
					String linea,internoCoche,importe;
					// An empty array is treated as a failed server call and handled by the dialog
					// in the else branch.
					if(movimientos.length()>0){
						// Searches the raw JSON text, so "Pendiente" anywhere in it, not only in a
						// tipo, brings up the toast.
						if(jsonOperaciones.contains("Pendiente")){
							Toast.makeText(this.getActivity().getApplicationContext(), "Operación Pendiente: es alguna transacción (carga de saldo, viaje en Transporte Urbano, Mi bici tu bici, Taxi o pago en parquímetro) que aún no fue procesada por el sistema", Toast.LENGTH_LONG).show();
						}
						for(int i=0; i<movimientos.length(); i++){
							JSONObject obj = movimientos.getJSONObject(i);
							 final String fecha = obj.getString("fecha");
						     linea = obj.getString("linea");
							 linea = linea.trim();
							 tipo = obj.getString("tipo");
							 importe = obj.getString("importe");
							 final String saldo = obj.getString("saldo");
							 internoCoche = obj.getString("internoCoche");
							 internoCoche = internoCoche.trim();
							 // Only the first movement sets the header and may start speech.
							 if(i==0){
								 // Copied because tipo is overwritten on every later pass, while
								 // tts1's onInit may run only after those passes have changed it.
								 tipo1 = tipo;
							     TextView txtSaldo = (TextView)view.findViewById(R.id.txtSaldo);
							     txtSaldo.setText("Saldo al " + fecha + " hs : $ " + saldo);
							     // Cleared at once, so the balance is spoken only once each time
							     // the flag is set, even if this screen is built again.
							     if(Acc_Menu.flagAudioCuantoTengo){
								 Acc_Menu.flagAudioCuantoTengo = false;
								 tts = new TextToSpeech(CuantoTengoDatos.this.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
				
									@Override
									public void onInit(int status) {
							         
								      // Speech needs a started engine and Spanish (Spain) voice
								      // data; otherwise a toast asks the user to check the audio
								      // packages, and nothing is spoken or scheduled.
								      if (status != TextToSpeech.ERROR) {
								          Locale loc = new Locale("es", "ES");
								          int result = tts.setLanguage(loc);
								         
								          if (result == TextToSpeech.LANG_MISSING_DATA
								                  || result == TextToSpeech.LANG_NOT_SUPPORTED) {
								              Toast.makeText(CuantoTengoDatos.this.getActivity().getApplicationContext(),
								                      "Verifique la instalación de paquetes de audio", Toast.LENGTH_LONG).show();
								          } else {
								        	  // fecha ends in a five-character time such as
								        	  // "14:05", and hs is the text before it. Its last
								        	  // two characters, the year, are then widened, e.g.
								        	  // "24" becomes "2024". The replace chain acts only
								        	  // on that tail and maps only 16 to 25.
								        	  String hs = fecha.substring(0,fecha.length()-5);
								        	  hs = hs.trim();
								        	  hs = hs.substring(0, hs.length()-2)+hs.substring(hs.length()-2).replace("20", "2020").replace("25", "2025").replace("24", "2024").replace("23", "2023").replace("22", "2022").replace("21", "2021").replace("16", "2016").replace("17", "2017").replace("18", "2018").replace("19", "2019");
								        	  String hora = fecha.substring(fecha.length()-5, fecha.length());
								        	  // The balance is read aloud from its text: "150.00"
								        	  // gives "150 pesos", "150.05" gives "150 pesos con 5
								        	  // centavos" and "150.50" gives "150 pesos con 50
								        	  // centavos". A balance with no point is spoken as it
								        	  // stands.
								        	  if(saldo.contains(".")){
								        		  String saldoS[] = saldo.split("\\.");
								        		  if(saldoS[1].equals("00")){
								        			  tts.speak("Su saldo al " + hs + " a las " + hora + " horas es de  "+ saldoS[0] +" pesos ", TextToSpeech.QUEUE_ADD, null);
									        		  // After 12 seconds, enough for the sentence to be
									        		  // spoken, the app returns to Acc_Menu;
									        		  // exceptions are swallowed since the fragment may be
									        		  // gone by then.
									        		  new Handler().postDelayed(new Runnable(){
									        			    public void run() {
									        			    try{    
									        			    	Acc_Menu.flagAudioCuantoTengo = false;
									        			    	startActivity(new Intent(CuantoTengoDatos.this.getActivity(), Acc_Menu.class));
									        			  }catch (Exception e) {
									        		      }
									        			  }
									        			},12000);
								        		  }
								        		  else {
								        			  // A leading zero in the cents is dropped by speaking
								        			  // only the second digit.
								        			  if(saldoS[1].substring(0, 1).equals("0")){
								        				  tts.speak("Su saldo al " + hs + " a las " + hora + " horas es de  "+ saldoS[0] +" pesos con " + saldoS[1].substring(1, 2) + " centavos", TextToSpeech.QUEUE_ADD, null);
									        			  new Handler().postDelayed(new Runnable(){
									        				  public void run() {
									        				  try{
									        					  Acc_Menu.flagAudioCuantoTengo = false;
									        					  startActivity(new Intent(CuantoTengoDatos.this.getActivity(), Acc_Menu.class));
									        				  }catch (Exception e) {
									        			      }
									        				  }
									        				},12000);
								        			  }
								        			  else {
								        				  tts.speak("Su saldo al " + hs + " a las " + hora + " horas es de  "+ saldoS[0] +" pesos con " + saldoS[1] + " centavos", TextToSpeech.QUEUE_ADD, null);
									        			  new Handler().postDelayed(new Runnable(){
									        				  public void run() {
									        				  try{
									        					  Acc_Menu.flagAudioCuantoTengo = false;
									        					  startActivity(new Intent(CuantoTengoDatos.this.getActivity(), Acc_Menu.class));
									        				  }catch (Exception e) {
									        			      }
									        				  }
									        				},12000);
								        			  }
								        		  }
								        	  }
								        	  else{
								        		  tts.speak("Su saldo al " + hs + " a las " + hora + " horas es de  "+ saldo +" pesos", TextToSpeech.QUEUE_ADD, null);
								        		  new Handler().postDelayed(new Runnable(){
								        				  public void run() {
								        				  try{   
								        					  Acc_Menu.flagAudioCuantoTengo = false;
								        					  startActivity(new Intent(CuantoTengoDatos.this.getActivity(), Acc_Menu.class));
								        				  }catch (Exception e) {
								        			      }
								        				  }
								        				},12000);
								        	  }
								        	
								          }
								        
								      }
								
								    }
					
								});
							
								// The second engine speaks only the first movement's Plus debt;
								// types other than "Plus 1" and "Plus 2" produce no speech from
								// it.
								tts1 = new TextToSpeech(CuantoTengoDatos.this.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
							
								@Override
								public void onInit(int status) {
								         
								      if (status != TextToSpeech.ERROR) {
								          Locale loc = new Locale("es", "ES");
								          int result = tts1.setLanguage(loc);
								         
								          if (result == TextToSpeech.LANG_MISSING_DATA
								                  || result == TextToSpeech.LANG_NOT_SUPPORTED) {
								              Toast.makeText(CuantoTengoDatos.this.getActivity().getApplicationContext(),
								                      "Verifique la instalación de paquetes de audio", Toast.LENGTH_LONG).show();
								          } else {
								        	  if(tipo1.equals("Plus 1"))
								        		  tts1.speak("Debe un viaje plus", TextToSpeech.QUEUE_ADD, null);
								        	  if(tipo1.equals("Plus 2"))
								        		  tts1.speak("Debe dos viajes plus", TextToSpeech.QUEUE_ADD, null);
								        	        	
								          }
								      }
								   }
				
							   });
							 }
							 // Overrides the header set above to add the owed Plus trips; it uses
							 // tipo, which on this first pass equals tipo1.
							 if(tipo.equals("Plus 1"))
								 txtSaldo.setText("Saldo al " + fecha + " hs : $ " + saldo + " (Debe 1 viaje Plus)");
							 if(tipo.equals("Plus 2"))
								 txtSaldo.setText("Saldo al " + fecha + " hs : $ " + saldo + " (Debe 2 viajes Plus)");
						 }
						HashMap<String, String> map = new HashMap<String, String>();
						// fecha must have at least three space-separated parts, and the row shows
						// parts 0 and 2 on two lines. Fewer parts throw
						// ArrayIndexOutOfBoundsException, which the JSONException catch does not
						// handle.
						String fechaS[] = fecha.split(" ");
			            map.put("fecha", fechaS[0]+ "\n" +fechaS[2]);
			            // When internoCoche is the text "null", the row shows the line alone; any
			            // other value is added below it, e.g. "(Int. 12)".
			            if(internoCoche.equals("null"))
			            	map.put("linea", linea);
			            else
			            	map.put("linea", linea + "\n(Int. " +internoCoche+")");
			            map.put("tipo",tipo);
			            map.put("importe", importe);
			            map.put("saldo", saldo); 
			            oslist.add(map);
			            
			            // Runs on every pass and sets a new adapter over the growing oslist; the
			            // adapter set on the last pass shows all rows.
			            list=(ListView)view.findViewById(com.jalvitro.movirosario.R.id.lista);
			            
			            SpecialAdapter adapter = new SpecialAdapter(getActivity(), oslist,
			            		com.jalvitro.movirosario.R.layout.cuantotengo_list,
			                    new String[] { "fecha", "linea", "tipo", "importe","saldo"}, new int[] { com.jalvitro.movirosario.R.id.fecha, com.jalvitro.movirosario.R.id.txtLinea,com.jalvitro.movirosario.R.id.txtTipo,com.jalvitro.movirosario.R.id.importe,com.jalvitro.movirosario.R.id.saldo});
			            list.setAdapter(adapter);
					}
					}
					else{
						// The Aceptar button's handler is empty; the dialog is closed by the
						// dismissal that an AlertDialog button click performs by default.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
				 		alertDialogBuilder.setTitle("Cuánto Tengo");
				 		alertDialogBuilder.setIcon(R.drawable.icono1);
				 		alertDialogBuilder.setMessage("No se pudo conectar con el servidor, intente más tarde");
				 		alertDialogBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
	
				            @Override
				            public void onClick(DialogInterface arg0, int arg1) {
				            	}
				        });
				        final AlertDialog alertDialog = alertDialogBuilder.create();
				        alertDialog.show();
				}
					
				
			} catch (JSONException e) {
				
			}
	}
	
	private void delay(){
  	  new Handler().postDelayed(new Runnable(){
  	    public void run() {
  	        
  	    }
  	},8000);
    }
	
}
