/*
 * Fetches the next arrivals for one line at one stop and turns them into short display strings.
 * run asks ServicioWeb for the arrival list and joins the entries as "line flag: arrival -". It
 * then strips markers and trailing text and shortens each flag word to one letter. parserResult
 * splits the result on '-' and expands that letter back into a flag name. The fields hold the last
 * request's strings between steps, and run returns a one-element connection-error list when
 * anything throws.
 */
package com.jalvitro.movirosario.widget;

import android.util.Log;

import com.jalvitro.movirosario.data.ServicioWeb;
import com.jalvitro.movirosario.model.ProximoArribo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class getTimeArrive {

    private Integer parada;
    private String linea;
    String cadenaArribos = "",respCuandoLlega="";
    List<ProximoArribo> listaCuandoLlega;

    public getTimeArrive(String linea, Integer parada){
         this.linea = linea;
        this.parada = parada;
    }

    /**
     * Example: "143R: 5 min. siguiente 12 min." has 'R' before ':', so it yields "ROJO: 5 min. "
     * and "ROJO: 12 min.".
     */
    public ArrayList<String> parserResult(String s){
        ArrayList<String> res = new ArrayList<String>();
        Log.d("getTimeArrive", s);
        s = s.replace(" (Adaptado)","");
        s = s.replace("Resultado: ","");
        try {
            String arreglo[] = s.split("-");
            String abrev = "";
            for(int i = 0; i < arreglo.length; i++){
                // Pieces of six characters or fewer are dropped.
                if(arreglo[i].length() > 6) {
                    // A colon at index 0 fails this test and the piece is kept whole.
                    if (arreglo[i].indexOf(":") > 0  ) {
                        // the letter before ':' is the abbreviated flag of the line
                        switch (arreglo[i].charAt(arreglo[i].indexOf(":") - 1)) {
                            case 'V':
                                abrev = "VERDE";
                                break;
                            case 'N':
                                abrev = "NEGRO";
                                break;
                            case 'R':
                                abrev = "ROJO";
                                break;
                            case 'A':
                                abrev = "AEROP";
                                break;
                            // Any other character takes this case, e.g. "143: ..." has '3' before
                            // ':' because run removed " UNICO" entirely.
                            default:
                                abrev = "UNICO";
                        }
                        String str = arreglo[i].substring(arreglo[i].indexOf(":")+1);
                        if(arreglo[i].contains("min.")){
                            String arr[] = str.split("siguiente");
                            for(int j = 0; j < arr.length; j++){
                                Log.d("TIME", ExpandAnimation.strToInteger(arr[j],Integer.valueOf( 1) )+"  "+ExpandAnimation.strToInteger(arr[j],Integer.valueOf( 2)) );
                                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                                Calendar now = Calendar.getInstance();
                                now.add(Calendar.MINUTE, ExpandAnimation.strToInteger(arr[j],  1));
                                if (abrev.length() > 2) {
                                    res.add(abrev + ":" + arr[j]);
                                } else {
                                    res.add(arr[j]);
                                }
                            }
                        }else{
                            // Pieces without "min." keep their text after the colon, prefixed with
                            // the flag name.
                            res.add(abrev + ":" + str);
                        }
                    }else{
                        if(arreglo[i].contains("No se encontraron servicios cerca de la parada")){
                            arreglo[i] = "Sin servicios cercanos";
                        }
                        res.add(arreglo[i]);
                    }
                }
            }
        }catch(Exception e){
        }
        // If an exception stops parsing, only what was collected so far is returned, possibly
        // nothing.
        return res;
    }

    public ArrayList<String> run(){
        try {
            respCuandoLlega = "";
            cadenaArribos = "";
            // A non-numeric line makes parseInt throw, and the catch returns the error list.
            listaCuandoLlega = ServicioWeb.SWRecuperarProximosArribosCompleto(parada.toString(), Integer.parseInt(linea), false);
            for (int i = 0; i < listaCuandoLlega.size(); i++) {
                // Adapted entries get an "(Adaptado)" marker after the colon.
                if (listaCuandoLlega.get(i).getEsAdaptado().equals("True")) {
                    respCuandoLlega += listaCuandoLlega.get(i).getLinea() + " " + listaCuandoLlega.get(i).getAbrevBandera() + ": (Adaptado) " + listaCuandoLlega.get(i).getArribo() + " -";
                    // Strips every "null" text from the whole string, e.g. a missing flag or
                    // arrival.
                    respCuandoLlega = respCuandoLlega.replace("null", "");
                } else {
                    respCuandoLlega += listaCuandoLlega.get(i).getLinea() + " " + listaCuandoLlega.get(i).getAbrevBandera() + ": " + listaCuandoLlega.get(i).getArribo() + " -";
                    respCuandoLlega = respCuandoLlega.replace("null", "");
                }

            }
            respCuandoLlega = respCuandoLlega.replace(": (Adaptado)", ":(Adaptado)");
            respCuandoLlega = respCuandoLlega.replace("Resultado: ","");
            respCuandoLlega = respCuandoLlega.replace("\t           \n\n                       ","");
            if(respCuandoLlega.contains("<br>")){
                // With "<br>", everything from one character before the first '<' is cut;
                // otherwise the trailing '-' is dropped. An empty list gives substring(0, -1),
                // which throws and produces the error list.
                respCuandoLlega = respCuandoLlega.substring(0, respCuandoLlega.indexOf("<") -1);
            }else {
                respCuandoLlega = respCuandoLlega.substring(0, respCuandoLlega.length()-1);
            }
            // A second clean-up pass that also removes "(Hora Programada)"; its final substring
            // drops the space left before the removed '-', e.g. "143 ROJO: X -" becomes "143 ROJO:
            // X".
            String arribos = respCuandoLlega.replace(" (Adaptado)","");
            arribos = arribos.replace("(Hora Programada)","");
            arribos = arribos.replace("Resultado: ","");
            arribos = arribos.replace("\t           \n\n                       ","");
            if(arribos.contains("<br>")){
                arribos = arribos.substring(0, arribos.indexOf("<") -1);
            }else {
                arribos = arribos.substring(0, arribos.length()-1);
            }
            // Flags are glued to the line as one letter, e.g. "143 ROJO:" becomes "143R:", which
            // is the form parserResult reads back.
            arribos = arribos.replace(" ROJO","R");
            arribos = arribos.replace(" ROJA","R");
            arribos = arribos.replace(" UNICO","");
            arribos = arribos.replace(" UNICA","");
            arribos = arribos.replace(" NEGRA","N");
            arribos = arribos.replace(" NEGRO","N");
            arribos = arribos.replace(" VERDE","V");
            arribos = arribos.replace(" AEROPUERTO","A");
            ArrayList<String> res = parserResult(arribos);

            return res;
        }catch (Exception e){
            e.printStackTrace();
            ArrayList<String> res = new ArrayList<String>();
            res.add("Error de conexi\u00f3n");
            return res;
        }
    }


    /**
     * Joins all lines with no separator between them, and returns "" if reading fails.
     */
    public static String InputStreamToString(InputStream inputStream) {
        try {
            BufferedReader bureader=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String linereultcal="";
            while( (line=bureader.readLine())!= null){
                linereultcal+=line;
            }
            return linereultcal;
        }
        catch(Exception ex){
        }
        return "";
    }
}
