/*
 * A card verification screen: the user enters a DNI, card number and verification code, and
 * tapping the accept button runs a background task that checks the field lengths, calls the
 * verification web service with a GET query and reads the whole reply as text. Back on the UI
 * thread, the task picks a message from the reply or from the errorConexion flag. All messages go
 * through the Dialog helper. The task and the fragment share the progress dialog and that flag.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CuantoTengoVerificar extends Fragment {

	private EditText txtDNI,txtTarjeta,txtVerificacion;
	private Button btnEnviar;
	private ProgressDialog dialog ;
	/**
	 * Static, so it keeps the last reply text across fragment instances; it is empty after a
	 * validation failure.
	 */
	public static String jsonResultado;
	/**
	 * Set in doInBackground before onPostExecute reads it: 0 when a request is attempted, 1 after
	 * an IOException.
	 */
	int errorConexion; 
	public static String URL_VERIFICACION = "http://203.0.113.10/registromovi/RegistroMovi.asmx/VerificarDatos?";
	View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 view = inflater.inflate(R.layout.cuantotengo_verificar, container, false);
		 txtDNI = (EditText) view.findViewById(R.id.txtDNI);
		 txtTarjeta = (EditText) view.findViewById(R.id.txtTarjeta);
		 txtVerificacion = (EditText) view.findViewById(R.id.txtVerificacion);
		 // Shown each time the view is created, before the user can fill anything in.
		 Dialog("Verificación de datos","Una vez que realices la personalización de la tarjeta, se te enviará por mail un código de verificación el cual deberás ingresar junto a tu DNI y número de tarjeta para completar la personalización");
		 btnEnviar = (Button)view.findViewById(R.id.btnAceptar);
	        btnEnviar.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
			   		new VerificarRegistro().execute("") ;					 
		        }
			});
		return view;
	}
	
	private class VerificarRegistro extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Created here on the UI thread and dismissed on every path through onPostExecute.
			dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Espere por favor...");
            dialog.setTitle("Verificando datos");
            dialog.setIcon(R.drawable.icono1);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			//aqui hago el web service de la verificacion
			HttpURLConnection conn = null;
			final StringBuilder json = new StringBuilder();
			try {				
				// The DNI must be longer than 5 characters, the card exactly 17 and the code
				// exactly 4, so a DNI of "12345" fails.
				if(txtDNI.getText().length() >5 && txtTarjeta.getText().length() == 17 && txtVerificacion.getText().length()==4){
					errorConexion = 0; 
			     	// Only the first 16 card characters are sent, so a 17-digit number loses its
			     	// last digit. The DNI and code are trimmed, but the card number is not.
			     	String urlbuscar = URL_VERIFICACION+"dni="+URLEncoder.encode(txtDNI.getText().toString().trim(), "UTF-8")+"&tarjeta="+URLEncoder.encode(txtTarjeta.getText().toString().substring(0, 16), "UTF-8")+"&verificacion="+URLEncoder.encode(txtVerificacion.getText().toString().trim(), "UTF-8")+"&clave=YOUR_API_KEY";
	   			  	conn = (HttpURLConnection) new URL(urlbuscar).openConnection();
					InputStreamReader in = new InputStreamReader(conn.getInputStream());
					// Leo lo que me devuelve en el json
		   			int read;
		   			final char[] buff = new char[1024];
		   			// Reads in 1024-char chunks until read returns -1 at the end of the stream.
		   			while ((read = in.read(buff)) != -1) {
		   				json.append(buff, 0, read);
		   			}
				}else{
					// Aviso que no complete algun dato 
					if(txtDNI.getText().length() <= 5){
						//Ingrese DNI valido
						getActivity().runOnUiThread(new Runnable() {
						    public void run() {
						    	// Posted to the UI thread because doInBackground runs off it and
						    	// Dialog shows a fragment.
						    	Dialog("Registro tarjeta","Ingrese un DNI válido");
						    }
						});					
					}else{
						// Checked only once the DNI passed, so one tap reports just the first bad
						// field, in DNI, card, code order.
						if(txtTarjeta.getText().length() != 17){
							//Numero de tarjeta invalido
							getActivity().runOnUiThread(new Runnable() {
							    public void run() {
							    	Dialog("Registro tarjeta","Número de tarjeta inválido, ingrese los 17 dígitos del dorso de su tarjeta");
							    }
							});
						}else{
							if(txtVerificacion.getText().length() != 4){
								//Codigo invalido  (4 digitos)
								getActivity().runOnUiThread(new Runnable() {
								    public void run() {
								    	Dialog("Registro tarjeta","Código de verificación inválido");
								    }
								});								
							}
						}
					}
				}
  			} catch(IOException ex) { 
  				// Covers both connect and read failures; json may keep a partial reply.
  				errorConexion = 1;
  			} finally {
  				// Cierro la conexion
  				if (conn != null)
  					conn.disconnect();
  			}
			jsonResultado = json.toString();
			return json.toString();
		}
		
		@Override
		protected void onPostExecute(final String result) {			
			// With the fragment detached there is no activity to show a dialog from, so it only
			// dismisses.
			if (getActivity() == null) {
				dialog.dismiss();
				return;
			}
			if(errorConexion==0){
	  			// An empty reply shows nothing more. "OK" is tested before "INVALIDO", and a reply
	  			// with neither shows no message.
	  			if(result.length()>1){
	  				if(result.contains("OK")){
	  					Dialog("Personalización de tarjeta","Su tarjeta ha sido personalizada correctamente");
	  				}else{
	  					if(result.contains("INVALIDO")){
	  						Dialog("Personalización de tarjeta","El código de validación ingresado o alguno de los datos es incorrecto");
	  					}
	  				}
	  			}
	  			dialog.dismiss();
    	}else{
    		dialog.dismiss();
			Dialog("Registro tarjeta","No se pudo contactar con el servidor. Verifique su conexión a internet");
    	}
		}
	}
	
	/**
	 * Passes the title and text as "titulo" and "mensaje" arguments to a DialogMessage shown
	 * through the activity's fragment manager.
	 */
	private void Dialog(String titulo, String texto) {

		Bundle args = new Bundle ();
        args.putString( "titulo", titulo);
        args.putString( "mensaje", texto);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG"); 

	}
	
}
