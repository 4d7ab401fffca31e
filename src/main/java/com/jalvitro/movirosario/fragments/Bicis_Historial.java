/*
 * Logs a user into a bike-share website by replaying its ASP.NET login form, then lists their trip
 * history and can show their account data. onCreateView hides the result views and opens a login
 * dialog, prefilled from shared preferences. Its login button starts obtenerHistorialUso, which
 * fetches the form's hidden fields, posts the credentials, fetches the history page with the
 * session cookies and leaves the table in the field table for onPostExecute to turn into list
 * rows. Tapping the data label runs obtenerDatos, which posts the username to another service and
 * shows the relabelled results in a DialogMessage. Both tasks share the progress dialog field.
 */
package com.jalvitro.movirosario.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter1;
import com.jalvitro.movirosario.utils.DialogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fragment whose views stay hidden until a history load succeeds; the credentials are read
 * straight from the login dialog's EditTexts by the background tasks.
 */
public class Bicis_Historial extends Fragment{
	View view;

	private TextView txtTitulo;
	private TextView txtDatos;
	ImageView imgUsuario;
	CheckBox checkRecordar;

	private LinearLayout cabecera;
	String versionTarifas;
	String textoTarifas;
	
	private TextView txtFranquicias;
	private TextView txtFranquiciasT;
	
	private TextView txtCarga;
	private TextView txtCargaT;
	
	private TextView txtTarifas;
	
	ListView listview;
	String url = "http://www.transit-agency.example/sistema_pago.php";
	ProgressDialog mProgressDialog;
	String urlBack="http://203.0.113.10/movirosario/web/tarifas.html";
	String URL_VERSION_TARIFAS="http://203.0.113.10/movirosario/web/versiontarifas.json";
	EditText txtUsername;
	EditText txtPassword;
	/**
	 * Shared by both tasks: each onPreExecute replaces it, so only the most recently started
	 * task's progress dialog is referenced here.
	 */
	private ProgressDialog dialog;
	int errorConexion;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.bicis_historial, container, false);
		

		listview = (ListView) view.findViewById(R.id.listview);
		txtTitulo = (TextView) view.findViewById(R.id.TextView01);
		txtDatos = (TextView) view.findViewById(R.id.misDatos);
		imgUsuario=(ImageView) view.findViewById(R.id.imageView1);
		// The title is wrapped in u tags so Html.fromHtml renders it underlined.
		txtTitulo.setText(Html.fromHtml("<u>" + "MI BICI TU BICI" + "</u>"));

		// These four views stay GONE until obtenerHistorialUso.onPostExecute gets a non-empty
		// result and makes them visible.
		txtTitulo.setVisibility(View.GONE);
		txtDatos.setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
		imgUsuario.setVisibility(View.GONE);
		// Dialog personalizado
		final Dialog login = new Dialog(getActivity());
		login.setContentView(R.layout.login_dialog);
		login.setTitle("Login Mi bici Tu bici");

		Button buttonLogin = (Button) login.findViewById(R.id.btnLogin);
		Button buttonCancel = (Button) login.findViewById(R.id.btnCancel);
		txtUsername = (EditText) login.findViewById(R.id.txtUsername);

		txtPassword = (EditText) login.findViewById(R.id.txtPassword);

		checkRecordar = (CheckBox)login.findViewById(R.id.saveLoginCheckBox);
		
		
		// Both stored values default to the empty string, so on a first run the length check below
		// fails and the form stays empty.
		SharedPreferences prefs = getActivity().getSharedPreferences("prefHistorialBici", Context.MODE_PRIVATE);
		getActivity().getSharedPreferences("prefHistorialBici", Context.MODE_PRIVATE);
		String usuario = prefs.getString("usuarioHistorialBici", "");
		String pass = prefs.getString("passHistorialBici", "");
	
		// Prefills only when both stored values are longer than three characters, for example a
		// five-character user and a four-character password; shorter stored values are ignored and
		// the box stays unchecked.
		if (usuario.length()>3 && pass.length()>3){
			checkRecordar.setChecked(true);
			txtUsername.setText(usuario);
			txtPassword.setText(pass);
		}

	
		buttonLogin.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				// Both trimmed fields must be non-empty; otherwise a toast is shown and the dialog
				// stays open for another try.
				if (txtUsername.getText().toString().trim().length()>0 && txtPassword.getText().toString().trim().length()>0){
					//save login checked
					
					if (checkRecordar.isChecked())
					{
						
						getActivity().getSharedPreferences("prefHistorialBici", Context.MODE_PRIVATE);
						// The untrimmed text is saved so the next onCreateView can prefill it; the
						// task is started afterwards and trims the values itself when it builds
						// the POST.
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefHistorialBici", Context.MODE_PRIVATE).edit();
						editor.putString("usuarioHistorialBici", txtUsername.getText().toString());
						editor.putString("passHistorialBici", txtPassword.getText().toString());
						editor.commit();
						obtenerHistorialUsoAsync = new obtenerHistorialUso();
						obtenerHistorialUsoAsync.execute();
					}
					else
					{
						// With the box unchecked, the saved pair is removed, so the next time the
						// view is created the form is empty.
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefHistorialBici", Context.MODE_PRIVATE).edit();
						editor.remove("usuarioHistorialBici");
						editor.remove("passHistorialBici");
						editor.commit();
						obtenerHistorialUsoAsync = new obtenerHistorialUso();
						obtenerHistorialUsoAsync.execute();
					}
					// Dismissing is safe for the running task because it keeps reading txtUsername
					// and txtPassword as view objects, not from the dialog's window.
					login.dismiss();
				}
				else
				{
					Toast.makeText(getActivity(), "Ingrese su usuario y contraseña del sistema Mi bici Tu bici", Toast.LENGTH_LONG).show();
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				login.dismiss();
			}
		});

		txtDatos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new task is created per tap, since an AsyncTask can run only once; it sends
				// the username currently in the login field.
				new obtenerDatos().execute();
			}
		});
		
		// The login dialog is shown each time the view is created, so returning to this fragment
		// asks again.
		login.show();
		
		return view;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// A cancelled task skips onPostExecute and runs onCancelled, which dismisses the progress
		// dialog.
		if (obtenerHistorialUsoAsync != null){
			obtenerHistorialUsoAsync.cancel(true);
		}
		if (obtenerHistorialUsoAsync != null){
			obtenerHistorialUsoAsync.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts only a task that was cancelled; onPostExecute sets the field to null, so a
		// finished load is not repeated on resume.
		if (obtenerHistorialUsoAsync != null && obtenerHistorialUsoAsync.isCancelled()){
			obtenerHistorialUsoAsync = new obtenerHistorialUso();
			obtenerHistorialUsoAsync.execute();
		}
	}
	
	/**
	 * Fragment has no such callback, so this runs only if the host calls it explicitly.
	 */
	public void onBackPressed() {
		if (obtenerHistorialUsoAsync != null){
			obtenerHistorialUsoAsync.cancel(true);
		}
		if (obtenerHistorialUsoAsync != null){
			obtenerHistorialUsoAsync.cancel(true);
		}
	}
	ArrayList<HashMap<String, String>> arraylist;
	ArrayList<HashMap<String, String>> arraylist1;
	/**
	 * Null when idle or after a completed load; non-null while a load runs or after it was
	 * cancelled.
	 */
	private obtenerHistorialUso obtenerHistorialUsoAsync = null;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the main thread;
	 * the returned string only signals success.
	 */
	Element table=null;
	/**
	 * Performs the login and history scrape off the main thread, showing a progress dialog
	 * meanwhile.
	 */
	private class obtenerHistorialUso extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {	
			//Display progress dialog
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("Historial Mi bici Tu bici");
			dialog.setIcon(R.drawable.icono1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}



		@Override
		protected String doInBackground(String... arg0) {



			// An empty string is the failure signal checked in onPostExecute.
			String htmlDevuelto = "";
			try
			{

				// The first GET fetches the login page only to read the hidden __VIEWSTATE,
				// __VIEWSTATEGENERATOR and __EVENTVALIDATION values the form post must echo back;
				// timeout(0) means jsoup waits without limit.
				Document document = Jsoup.connect("http://www.mibicitubici.gob.ar/login.aspx")
						.method(Connection.Method.GET)
						.userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.130 Safari/537.36")
						.timeout(0)
						.execute()
						.parse();

				// ignoreHttpErrors makes error statuses return a response instead of throwing, and
				// followRedirects(false) keeps the redirect itself so its Location header can be
				// tested below.
				Connection.Response loginResponse = Jsoup.connect("http://www.mibicitubici.gob.ar/login.aspx")
						.ignoreHttpErrors(true)
						.data("__EVENTTARGET", "")
						.data("__EVENTARGUMENT","")

						.data("__VIEWSTATE", document.getElementById("__VIEWSTATE").val())

						.data("__VIEWSTATEGENERATOR", document.getElementById("__VIEWSTATEGENERATOR").val())

						.data("__EVENTVALIDATION", document.getElementById("__EVENTVALIDATION").val())

						.data("ctl00$MainContent$txtEmailRecuperar", "")
						.data("ctl00$MainContent$txtNumeroDocumento",txtUsername.getText().toString().trim())  // Set login

						.data("ctl00$MainContent$txtSenha",txtPassword.getText().toString().trim())  // Set password
										//The submit value
						.data("ctl00$MainContent$btnEntrar", "Ingresar")
						.header("Content-Type","application/x-www-form-urlencoded")
						.userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.130 Safari/537.36")
						.followRedirects(false)
						.method(Connection.Method.POST)
						.timeout(0)
						.execute();
				// A redirect after the login POST means the credentials were accepted
				boolean Correcto=loginResponse.hasHeader("Location");

				if (Correcto){
					try {
						// Only the cookies set by the login response are carried to the history
						// request.
						Map<String, String> loginCookies = loginResponse.cookies();
						Document documento = Jsoup.connect("http://www.mibicitubici.gob.ar/historicouso.aspx")
								.timeout(0)
								.cookies(loginCookies)
								.referrer("http://www.google.com")
								.followRedirects(true)
								.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
								.get();


						
						// Matches the class attribute exactly as "table hist"; if no such table
						// exists, first() returns null, toString throws, the inner catch swallows
						// it and the empty result is returned.
						table = documento.select("table[class=table hist]").first();
						htmlDevuelto = table.toString();
					}catch(Exception e){}
				}
			}
			catch (IOException e) {
				// Any IOException from the GET or POST also ends with the empty result.
				e.printStackTrace();
			}
			return htmlDevuelto;
		}

		@Override
		protected void onCancelled() {
			// Guards against the dialog already being gone before it is dismissed.
			if (dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Remember to remove your dialog here 
		    dialog.dismiss();
			  arraylist = new ArrayList<HashMap<String, String>>();
			  // Clearing the field stops onResume from restarting a load that has already
			  // finished.
			  obtenerHistorialUsoAsync = null;
			  // Empty covers a refused login, a network error and a missing history table alike.
			  if (result.equals("")) {
				  Dialog("Historial","Error al acceder, verifique su conexión a internet y que su usuario y contraseña sean correctos");
			  }
			  else{
				  try{
					  txtTitulo.setVisibility(View.VISIBLE);
						txtDatos.setVisibility(View.VISIBLE);
						imgUsuario.setVisibility(View.VISIBLE);
						listview.setVisibility(View.VISIBLE);
			       
			        // Rows come from the table field, not from the returned HTML string.
			        for (Element row : table.select("tr")) {

			
			            // A row with fewer than five td cells, such as a header row of th cells,
			            // throws on tds.get and is skipped; for example a row with 0 cells fails
			            // at tds.get(0).
			            try {
			            	Elements tds = row.select("td");
			            	
			            	HashMap<String, String> map1 = new HashMap<String, String>();
			   
			            	map1.put("fecha", "Fecha de retiro:  " + tds.get(0).text());
			            	map1.put("horaRetiro", "Hora de retiro:  " + tds.get(1).text());
			            	map1.put("estacionRetiro", "Estación de retiro:  " + tds.get(2).text());
			            	map1.put("horaDevolucion", "Hora de devolución:  " + tds.get(3).text());
			            	map1.put("estacionDevolucion", "Est. de devolución:  " + tds.get(4).text());
			                arraylist.add(map1);
			            }catch(Exception ex){
			            	continue;
			            }
			        }
			        
			        // The key array and view-id array pair up by position: "fecha" goes to
			        // R.id.linea, and so on through "estacionDevolucion" to R.id.estacionDestino.
			        SpecialAdapter1 adapter = new SpecialAdapter1(getActivity(), arraylist, R.layout.bicis_historial_list, 
				             new String[] { "fecha","horaRetiro","estacionRetiro", "horaDevolucion", "estacionDevolucion" }, new int[] { R.id.linea, R.id.callesParada,R.id.paradaDestino,
				             R.id.siguiente,R.id.estacionDestino});
				     listview.setAdapter(adapter);
				  }
				  catch(Exception e){}
			  }
		}
	}
	
	/**
	 * Shows a DialogMessage whose arguments carry the title under "titulo" and the body under
	 * "mensaje".
	 */
	private void Dialog(String Title, String cuerpo){
		
		Bundle args = new Bundle();
		args.putString("titulo", Title);
		args.putString("mensaje", cuerpo);
		
		DialogFragment newFragment = new DialogMessage();
		newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
	
	
	/**
	 * Posts the entered username to a data service and shows the list items it returns as a
	 * message dialog.
	 */
	private class obtenerDatos extends AsyncTask<String, String, String> {
		String respuesta;

		@Override
		protected void onPreExecute() {
			//Display progress dialog
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Espere por favor...");
			dialog.setTitle("Mi bici Tu bici");
			dialog.setIcon(R.drawable.icono1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.transit-agency.example/wsmibicitubici/index.php");    
			try {
			    // The capacity of 1 is only an initial size; the list grows to hold both fields.
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			    nameValuePairs.add(new BasicNameValuePair("userDni",txtUsername.getText().toString().trim()));
			    nameValuePairs.add(new BasicNameValuePair("enviar","Mostrar datos"));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    
			    HttpResponse response = client.execute(httppost);
			    respuesta=EntityUtils.toString(response.getEntity());
			} catch (IOException e) {
			}
			// If the request throws an IOException, respuesta stays null and null is returned.
			return respuesta;
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Any exception here, including the one a null result raises in Jsoup.parse, falls
			// through to the error dialog below.
			try{
				Document doc = Jsoup.parse(result);

				// Only li elements with class "first" are read; with none, the dialog body is
				// empty.
				Elements tags = doc.select("li.first");

				List<String> datos = new ArrayList<String>();
				String cadena="";
				for(Element elemento : tags) {
				  datos.add(elemento.text());
				  // Each item's text becomes one line of the message.
				  cadena=cadena.concat(elemento.text()+"\n");

				}

				
				// Labels are shortened in place, e.g. "Nombre y Apellido: Ana" becomes "Usuario:
				// Ana".
				cadena=cadena.replace("Nombre y Apellido:", "Usuario:");
				cadena=cadena.replace("Tipo de Documento:", "Tipo Documento:");
				cadena=cadena.replace("Nº:", "Nro. Documento:");
				cadena=cadena.replace("Id de Movi:", "Id Movi:");
				cadena=cadena.replace("Email:", "Mail:");
				// The search text includes the trailing space, so "Inicio de abono: 01/03/2016"
				// becomes "Inicio abono:01/03/16" after the year replacement below.
				cadena=cadena.replace("Inicio de abono: ", "Inicio abono:");
				cadena=cadena.replace("Fin de Abono: ", "Fin abono:");
				cadena=cadena.replace("PM", "pm");
				cadena=cadena.replace("AM", "am");
				// Four-digit years 2014 to 2022 are cut to two digits wherever they occur, e.g.
				// "2016" to "16".
				cadena=cadena.replace("2014", "14");
				cadena=cadena.replace("2015", "15");
				cadena=cadena.replace("2016", "16");
				cadena=cadena.replace("2017", "17");
				cadena=cadena.replace("2018", "18");
				cadena=cadena.replace("2019", "19");
				cadena=cadena.replace("2020", "20");
				cadena=cadena.replace("2021", "21");
				cadena=cadena.replace("2022", "22");
				Dialog("Datos de usuario",cadena);

			}
			catch(Exception e){
				Dialog("Datos de usuario","Error al consultar los datos, intente nuevamente más tarde");
			}
		}

	}
	
	
	
}
