/*
 * Binds rows through SimpleAdapter with alternating backgrounds and gives each row's imageView3 a
 * click handler that looks up upcoming arrivals for that row's line and stop. A tap normalizes the
 * line text, stores it and the stop in adapter fields and starts an AsyncTask. The task downloads
 * a JSON list mapping line names to ids, calls ServicioWeb with the matching id and builds one
 * text summary, which onPostExecute shows in an alert. Values pass between click, background
 * thread and UI thread through adapter fields, not task parameters.
 */
package com.jalvitro.movirosario.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialAdapterComoLlego extends SimpleAdapter 
{
	private int[] colors = new int[] { 0x30CCCCCC, 0x30D4D4D4};

    /**
     * Set true when a tap starts a lookup and false when its result is shown; being static, it is
     * shared by every instance of this adapter.
     */
    public static boolean flagCuandoLlega= false;

	List<ProximoArribo> listaCuandoLlega;
	public String nroLinea1;
	public String parada1;
	String cadenaArribos = "";
	private String desc;
	String respCuandoLlega;
	private ProgressDialog dialog;

    /**
     * Holds the row view from the latest getView call; the listener's field initializers read it
     * while that call is still running, so each listener captures its own row.
     */
    View view;
    
    private final Context context;
    
    public SpecialAdapterComoLlego(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) 
    {
        super(context, items, resource, from, to);
        this.context = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	try
    	{
        // If anything here throws, the catch below returns a freshly inflated custom_comollego_res
        // view instead of the bound row.
        view = super.getView(position, convertView, parent);
        if (view != null)
        {
            int colorPos = position % colors.length;
            view.setBackgroundColor(colors[colorPos]);


            ImageView btnAlerta = (ImageView) view.findViewById(R.id.imageView3);
            
            btnAlerta.setOnClickListener(new View.OnClickListener()
            {
                // These initializers run when the listener is created, so line and stop come from
                // the row's texts at bind time, not at tap time.
                String nroLinea = ((TextView) view.findViewById(R.id.linea)).getText().toString().toUpperCase();
                String parada = ((TextView) view.findViewById(R.id.idParada)).getText().toString();
                
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        desc = "";
                        parada1 = "";
                        // ROJO and NEGRO become ROJA and NEGRA anywhere in the text, then only the
                        // trimmed part before the first '>' is kept: "144 NEGRO > CENTRO" ends as
                        // "144 NEGRA".
                        nroLinea = nroLinea.replace("ROJO", "ROJA");
                        nroLinea = nroLinea.replace("NEGRO", "NEGRA");
                        flagCuandoLlega=true;

                        nroLinea1 = "";

                        if (nroLinea.contains(">"))
                        {
                            nroLinea = nroLinea.split(">")[0].trim();
                        }

                        nroLinea1 = nroLinea;

                        if(parada != null)
                        {
                            parada1 = parada;
                        }
                        else
                        {
                            parada1="";
                        }
                        // The task reads nroLinea1 and parada1 from the adapter, so they must be
                        // set before execute; an AsyncTask runs only once, hence a new one per
                        // tap.
                        obtenerCuandoLlegaParada tarea1 = new obtenerCuandoLlegaParada();
                        tarea1.execute();
                    }
                    catch(Exception ex)
                    {
                        
                    }

                }
           });
        }
    	}
    	catch (Exception e) 
    	{
			try 
			{
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view =  inflater.inflate(R.layout.custom_comollego_res, null);
			} 
			catch (Exception e2) 
			{
				
			}
		}
        
        return view;
    }
    //servicio cuando llega linea parada
    private class obtenerCuandoLlegaParada extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Consultando...");
            dialog.setIcon(R.drawable.icono1);
            dialog.setTitle("¿Cuándo llega?");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) 
        {
            HttpURLConnection c = null;
        	StringBuilder builder = new StringBuilder();

            try 
            {
            	String url = "http://203.0.113.10/movirosario/idlineas.json";

                URL u = new URL(url);
                c = (HttpURLConnection) u.openConnection();
                
                // The response is read in 1024-char chunks; a read failure is swallowed, and an
                // empty builder then makes the JSON parse fail, leaving desc empty.
                InputStreamReader in = new InputStreamReader(c.getInputStream());

                char arreglo[] = new char[1024];
                int leidos = 0;

                while ((leidos = in.read(arreglo)) != -1) 
                {
                    builder.append(arreglo, 0, leidos);
                }

            } 
            catch (IOException e) 
            {
            } 
            finally 
            {
                if (c != null) 
                {
                    c.disconnect();
                }
            }


            /*
             **********************OBTENGO LA DESCRIPCION DE LA LINEA*****************
             */

            JSONArray array;
            try 
            {
                array = new JSONArray(builder.toString());
                
                // The loop does not stop at a match, so if several entries match the line
                // case-insensitively, the last one's desc wins.
                for (int i = 0; i < array.length(); i++) 
                {
                    JSONObject obj = array.getJSONObject(i);
                    
                    if(obj.getString("linea").toUpperCase().equals(nroLinea1.toUpperCase()))
                    {
                        desc = obj.getString("desc");
                    }
                }
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }

            /*
            **********************OBTENGO INFORMACION DE CUANDO LLEGA CADENA COMPLETA******************
            */
            try
            {
                if(desc ==null)
                {
                    desc="";
                }

                // desc is parsed as the numeric line id; a parse failure lands in the catch below
                // and leaves respCuandoLlega unchanged.
                if(!desc.equals(""))
                {

                	respCuandoLlega = "";
                	cadenaArribos = "";
                	
                	listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada1, Integer.parseInt(desc),false);
                	
                	for (int i = 0; i < listaCuandoLlega.size(); i++) 
    				{
                		// Each arrival appends "line flag: time -", with "(Adaptado) " before the
                		// time when getEsAdaptado is exactly "True"; every "null" substring so far
                		// is then removed.
                		if(listaCuandoLlega.get(i).getEsAdaptado().equals("True"))
                		{
                			respCuandoLlega=respCuandoLlega+listaCuandoLlega.get(i).getLinea()+" "+listaCuandoLlega.get(i).getAbrevBandera()+": (Adaptado) "+listaCuandoLlega.get(i).getArribo()+" -";
                			respCuandoLlega = respCuandoLlega.replace("null", "");
                		}
                		else
                		{
                			respCuandoLlega=respCuandoLlega+listaCuandoLlega.get(i).getLinea()+" "+listaCuandoLlega.get(i).getAbrevBandera()+": "+listaCuandoLlega.get(i).getArribo()+" -";
                			respCuandoLlega = respCuandoLlega.replace("null", "");
                		}
    				}
    				
    				if(listaCuandoLlega.size() == 0)
    				{
    					respCuandoLlega= "No se encontraron servicios cerca de la parada ingresada";
    				}
    				else
    				{
    					// Drops the final '-' left by the last entry; the space before it stays.
    					if(respCuandoLlega.substring(respCuandoLlega.length()-1,respCuandoLlega.length()).equals("-"))
                		{
                			respCuandoLlega = respCuandoLlega.substring(0,(respCuandoLlega.length()-1));
                		}
                		
    					// A leading " :" appears when an entry's line and flag were both null:
    					// "null null: 5 min -" becomes " : 5 min -", then " : 5 min " above, and
    					// this cuts it to " 5 min ".
    					if(respCuandoLlega.substring(0,2).equals(" :"))
                		{
                			respCuandoLlega = respCuandoLlega.substring(2,respCuandoLlega.length());
                		}
    				}

                }
                else 
                {
                    respCuandoLlega = "No se encontraron datos";
                }
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            
            // The summary travels through respCuandoLlega, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String s) 
        {
        	// Runs on the UI thread after doInBackground, so the dialogs can be touched here.
        	flagCuandoLlega = false;
            dialog.dismiss();
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(context);
            AlertDialog alert = ad.create();
            alert.setTitle("¿Cuándo llega?");
            alert.setIcon(R.drawable.icono1);
            alert.setMessage(respCuandoLlega);
            // The listener is empty; pressing OK only closes the alert.
            alert.setButton("OK", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int id) 
                {
                	
                }
            });
            
            alert.show();
        }
    }
}
