/*
 * Client for a remote SOAP service that returns lines, streets, intersections, stops, route points
 * and upcoming arrivals, and turns each reply into model objects. Every method builds a request
 * that carries the static usuario and clave fields, sends it through the ksoap2 transport, and
 * reads the reply as one string. The first three methods pick values out of that string by
 * splitting on a marker word, braces, commas and colons and reading fixed positions; the last four
 * hand it to Gson as a PrincipalJson. Every method catches any exception and returns null instead
 * of throwing. The arrivals call also writes side output to the shared arribosLimiteTiempo field.
 */
package com.jalvitro.movirosario.data;

import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.model.Calle;
import com.jalvitro.movirosario.model.CallesJson;
import com.jalvitro.movirosario.model.Interseccion;
import com.jalvitro.movirosario.model.JsonLineas;
import com.jalvitro.movirosario.model.Linea;
import com.jalvitro.movirosario.model.ObjetoRecorrido;
import com.jalvitro.movirosario.model.Parada;
import com.jalvitro.movirosario.model.ParadaJson;
import com.jalvitro.movirosario.model.PrincipalJson;
import com.jalvitro.movirosario.model.ProximoArribo;
import com.jalvitro.movirosario.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServicioWeb {

    /**
     * Every method posts to this one endpoint; only the namespace, operation name and SOAP action
     * change per call.
     */
    public static final String URL = "http://clswrosario.smartmovepro.net/ModuloParadas/SWParadas.asmx";

    // Service credentials are assembled from entries of the shared string table
    static int desplazamiento=5;
static String prefijo1="C";
    static String prefijo2="L";
    static String sufijo="99";
  /**
   * Static fields initialize in declaration order, so desplazamiento and the prefix fields must
   * stay declared above this line. Whatever Variables.arrayCadena holds when the class loads is
   * fixed here for the life of the class.
   */
  static String usuarioTemporal=Variables.arrayCadena[176]+Variables.arrayCadena[177]+Variables.arrayCadena[423]+"?"+Variables.arrayCadena[446]+Variables.arrayCadena[474]+Variables.arrayCadena[572]+Variables.arrayCadena[1079]+Variables.arrayCadena[3]+Variables.arrayCadena[194+desplazamiento]+Variables.arrayCadena[197-desplazamiento]+prefijo1+prefijo2+sufijo;
    /**
     * The concatenated text goes through Utils.reemplazarCaracteres, and every request sends this
     * result rather than usuarioTemporal.
     */
    static String usuario=Utils.reemplazarCaracteres(usuarioTemporal);

  static String claveTemporal=Variables.arrayCadena[358]+Variables.arrayCadena[395-desplazamiento]+Variables.arrayCadena[446]+":"+prefijo1+prefijo2+sufijo+":"+Variables.arrayCadena[441+desplazamiento]+Variables.arrayCadena[474]+Variables.arrayCadena[572]+Variables.arrayCadena[1079]+Variables.arrayCadena[3]+Variables.arrayCadena[199]+Variables.arrayCadena[192]+prefijo1+prefijo2;

     /**
      * Uses reemplazarCaracteresVar, a different helper from the one usuario goes through; every
      * request sends this result as the clave property.
      */
     static String clave=Utils.reemplazarCaracteresVar(claveTemporal);


    /**
     * Shared static output of the arrivals call, holding one record per arrival dropped for being
     * too far ahead. Each record is five values joined by ';' and ends in '@'. It is reset at the
     * start of every call, so it only reflects the latest call.
     */
    public static String arribosLimiteTiempo="";

    /**
     * Returns null when the call or parsing throws. It returns an empty list when the reply lacks
     * "ok" for any other reason, and otherwise returns one ProximoArribo per object in the reply,
     * minus the dropped ones.
     */
    public static List<ProximoArribo> SWRecuperarProximosArribosCompleto(String parada,int cdlc,boolean esAdaptado) {
arribosLimiteTiempo="";
        String[] respuesta_separada;
        List<ProximoArribo> retorno = new ArrayList<ProximoArribo>();
        SoapObject request = new SoapObject("http://clsw.smartmovepro.net/", "RecuperarProximosArribos");
        request.addProperty("usuario", usuario);
        request.addProperty("clave", clave);
        request.addProperty("identificadorParada", parada);
        request.addProperty("codigoLineaParada", cdlc);
        request.addProperty("localidad", "ROSARIO");
        request.addProperty("codigoAplicacion", 24);
        request.addProperty("isSublinea", false);
        request.addProperty("isSoloAdaptados", esAdaptado);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(URL);
        try {
            ht.call("http://clsw.smartmovepro.net/RecuperarProximosArribos", envelope);
            String respuesta = "";
            // The reply arrives as one primitive string; if the response is not a SoapPrimitive,
            // the cast throws and the method returns null.
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            respuesta = resultsRequestSOAP.toString();
            // Text before the first "arribos" is the status part, and the text after it holds the
            // arrival objects. Only index 1 is read, so any content past a second "arribos" is
            // ignored.
            respuesta_separada = respuesta.split("arribos");
            if (respuesta_separada[0].contains("ok")) {
                String[] jason;
                // Splitting on '{' leaves the text before the first object at index 0, which is
                // why the loop skips i == 0.
                jason = respuesta_separada[1].split("\\{");
                for (int i = 0; i < jason.length; i++) {
                    if (i != 0) {
                        String[] jason2;
                        // Fields are read by position, not by key: each comma piece is
                        // "key":value, and split(":")[1] with quotes stripped gives the value. The
                        // parse depends on the server keeping this field order, and a value that
                        // itself holds a comma or colon shifts or truncates what is read.
                        jason2 = jason[i].toString().split(",");

                        ProximoArribo pa=new ProximoArribo(jason2[0].toString().split(":")[1].trim().replace("\"", ""), jason2[7].toString().split(":")[1].trim().replace("\"", ""), jason2[1].toString().split(":")[1].trim().replace("\"", ""), jason2[2].toString().split(":")[1].trim().replace("\"", ""), jason2[9].toString().split(":")[1].trim().replace("\"", ""), jason2[3].toString().split(":")[1].trim().replace("\"", ""), jason2[4].toString().split(":")[1].trim().replace("\"", ""),"","",jason2[10].toString().split(":")[1].trim().replace("\"", ""));
                        retorno.add(pa);

                        try{
                            // For a "Hora Prog" entry, replaceAll keeps every digit, so a value
                            // with digits 1 then 2 scattered through it becomes 12, which is
                            // compared with MainActivity.maxHoraProgramada. If the digits overflow
                            // an int or there are none, the exception is swallowed and the entry
                            // stays in the list.
                            if (jason2[2].toString().split(":")[1].trim().replace("\"", "").contains("Hora Prog") && Integer.valueOf(jason2[2].toString().split(":")[1].trim().replace("\"", "").replaceAll("\\D+", "")) > MainActivity.maxHoraProgramada) {
                                // The entry was added just above, so removing the last element
                                // undoes exactly that add.
                                retorno.remove(retorno.size() - 1);
                                // The right side is built before the assignment, so if field 15 is
                                // missing the entry stays removed but no record is appended. The
                                // closing brace and bracket are stripped because field 15 can be
                                // the last one in the object.
                                arribosLimiteTiempo=arribosLimiteTiempo+jason2[8].toString().split(":")[1].trim().replace("\"", "")+";"+jason2[2].toString().split(":")[1].trim().replace("\"", "")+";"+jason2[10].toString().split(":")[1].trim().replace("\"", "")+";"+parada+";"+jason2[15].toString().split(":")[1].trim().replace("\"", "").replace("}","").replace("]","")+"@";
                            }
                        }catch(Exception e){}
                    }
                }

            } else {
                // These two server messages become a single placeholder whose fourth argument
                // carries the text. Any other non-ok reply gives an empty list.
                if  ((respuesta.contains("Parada inexistente")) || (respuesta.contains("La parada no corresponde a la linea"))){
                      retorno.add(new ProximoArribo("", "", "", "Parada inexistente",""));
                }

            }
            return retorno;
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must handle three outcomes: null for a failed call, an empty list, or a
            // filled one.
            return null;
        }
    }
 /**
  * Returns a raw list of strings, the second field of each object after "lines" in the reply. An
  * empty list means a non-ok reply, and null means an exception. esCuandoLlega is sent as the
  * isInteligente flag.
  */
 public static ArrayList SWRecuperarParadasPorLinea(int cdpr,boolean esCuandoLlega) {
     String[] respuesta_separada;
        String[] jason2;
        String respuesta="";
     ArrayList retorno=new ArrayList();
     SoapObject request=new SoapObject("http://clsw.smartmovepro.net/", "RecuperarParadasPorLineaParaCuandoLlega");
      request.addProperty("usuario", usuario );
     request.addProperty("clave", clave);
     request.addProperty("codigoLineaParada",cdpr);
     request.addProperty("isSublinea",false);
     request.addProperty("isInteligente",esCuandoLlega);
     SoapSerializationEnvelope envelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
     envelope.dotNet=true;
     envelope.setOutputSoapObject(request);
     HttpTransportSE ht = new HttpTransportSE(URL);
     try{
        ht.call("http://clsw.smartmovepro.net/RecuperarParadasPorLineaParaCuandoLlega",envelope);
         SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
         respuesta=resultsRequestSOAP.toString();
         respuesta_separada=respuesta.split("lineas");
         if (respuesta_separada[0].contains("ok")){
             String[] jason;
             jason=respuesta_separada[1].split("\\{");
             for (int i=0;i < jason.length;i++ ){
                 if (i!=0){
                    // Same positional parse as the arrivals call; only field 1's value is kept.
                    jason2=jason[i].toString().split(",");
                     retorno.add(jason2[1].toString().split(":")[1].trim().replace("\"",""));
                 }

             }
         }
         return retorno;
     }
     catch(Exception e){
         e.printStackTrace();
         return null;
     }



    }
    /**
     * Builds route points from the objects after "puntos". Fields 4 and 5 are parsed as doubles,
     * and a single bad number makes the whole call return null rather than skipping that point.
     */
    public static List<ObjetoRecorrido> SWRecuperarRecorridosBanderaAmpliada(int cdlc) {
        String[] jason2;
        List<ObjetoRecorrido> objetos = new ArrayList<ObjetoRecorrido>();
        String respuesta = "";
        String[] jason;
        String[] respuesta_separada;
        SoapObject request = new SoapObject("http://clsw.smartmovepro.net/", "RecuperarRecorridoParaMapaAbrevYAmpliPorEntidadYLinea");
        request.addProperty("usuario", usuario);
        request.addProperty("clave", clave);
        request.addProperty("codigoLineaParada", cdlc);
        request.addProperty("isSublinea", false);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(URL);
        try {
            ht.call("http://clsw.smartmovepro.net/RecuperarRecorridoParaMapaAbrevYAmpliPorEntidadYLinea", envelope);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            respuesta = resultsRequestSOAP.toString();
            respuesta_separada = respuesta.split("puntos");
            if (respuesta_separada[0].contains("ok")) {
                jason = respuesta_separada[1].split("\\{");
                for (int i = 0; i < jason.length; i++) {
                    if (i != 0) {
                        // Closing braces and brackets are removed before splitting so that the
                        // last fields parse cleanly.
                        jason2 = jason[i].toString().replace("}","").replace("]","").split(",");
                        // Field 0 is passed whole, key and quotes included, not reduced to its
                        // value like the coordinates.
                        objetos.add(new ObjetoRecorrido(jason2[0].toString(), Double.parseDouble(jason2[4].toString().split(":")[1].trim().replace("\"", "")), Double.parseDouble(jason2[5].toString().split(":")[1].trim().replace("\"", ""))));
                    }
                }
            }
            return objetos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Unlike the split-based calls, this one gives the transport a 30000 ms timeout and does not
     * print the exception. A reply without a lineas array fails on .length and also returns null.
     */
    public static List<Linea> SWRecuperarLineasPorLocalidad() {
        List<Linea> lineas = new ArrayList<Linea>();
        String respuesta = "";
        final String NAMESPACE = "http://clsw.smartmovepro.net/";
        SoapObject request = new SoapObject(NAMESPACE, "RecuperarLineaPorCuandoLlega");
        request.addProperty("usuario", usuario);
        request.addProperty("clave", clave);
        request.addProperty("codigoCuandoLlega", 18);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        try {
            HttpTransportSE ht = new HttpTransportSE(URL,30000);
            ht.call(NAMESPACE+"RecuperarLineaPorCuandoLlega", envelope);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            respuesta = new String(resultsRequestSOAP.toString());
            Gson gson = new Gson();
            PrincipalJson principalJson = gson.fromJson(respuesta, PrincipalJson.class);
            JsonLineas[] jsonLinea = principalJson.getLineas();
            for (int i = 0; i < jsonLinea.length; i++) {
                // A non-numeric code throws and discards the whole list; the empty string and 0
                // are filler values for Linea's remaining arguments.
                lineas.add(new Linea(Integer.parseInt(jsonLinea[i].getCodigoLineaParada()), jsonLinea[i].getDescripcion(), "", 0));
            }
        } catch (Exception e) {
            return null;
        }
        return lineas;
    }

    public static List<Calle> SWRecuperarCallesPorLinea(int cdlc) {
        List<Calle> calles = new ArrayList<Calle>();
        String respuesta = "";
        final String NAMESPACE = "http://clsw.smartmovepro.net/";
        SoapObject request = new SoapObject(NAMESPACE, "RecuperarCallesPrincipalPorLinea");
        request.addProperty("codigoLineaParada", cdlc);
        request.addProperty("usuario", usuario);
        request.addProperty("clave", clave);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        try {
            ArrayList headerPropertyArrayList = new ArrayList();
            // Asks the server to close the connection after the reply; this is the only call that
            // sends an extra HTTP header.
            headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));
            HttpTransportSE ht = new HttpTransportSE(URL,30000);
            ht.call(NAMESPACE+"RecuperarCallesPrincipalPorLinea", envelope,headerPropertyArrayList);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            respuesta = new String(resultsRequestSOAP.toString());
            Gson gson = new Gson();
            PrincipalJson principalJson = gson.fromJson(respuesta, PrincipalJson.class);
            CallesJson[] callesJsons = principalJson.getCalles();
            for (int i = 0; i < callesJsons.length; i++) {
                // Order matters: "(VILLA GOBERNADOR GALVEZ) " first becomes "(VGG) ", and the
                // third replace then removes it entirely, while a bare "VILLA GOBERNADOR GALVEZ"
                // stays as "VGG".
                calles.add(new Calle(Integer.parseInt(callesJsons[i].getCodigo()), callesJsons[i].getDescripcion().replace("VILLA GOBERNADOR GALVEZ","VGG").replace("(Ibarlucea) ","").replace("(VGG) ",""), "", ""));
            }
        } catch (Exception e) {
            return null;
        }
        return calles;
    }

    /**
     * The reply is read from the same calles array that the street call uses, and the names are
     * shortened the same way.
     */
    public static List<Interseccion> SWRecuperarInterseccionPorLineaYCalle(int cdlc, int cdlle, String descCalle) {
        List<Interseccion> intersecciones = new ArrayList<Interseccion>();
        String respuesta = "";
        final String NAMESPACE = "http://clsw.smartmovepro.net/";
        SoapObject request = new SoapObject(NAMESPACE, "RecuperarInterseccionPorLineaYCalle");
        request.addProperty("codigoLineaParada", cdlc);
        request.addProperty("codigoCalle", cdlle);
        request.addProperty("usuario", usuario );
        request.addProperty("clave", clave);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        try {
            HttpTransportSE ht = new HttpTransportSE(URL,30000);
            ht.call(NAMESPACE+"RecuperarInterseccionPorLineaYCalle", envelope);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            respuesta = new String(resultsRequestSOAP.toString());
            Gson gson = new Gson();
            PrincipalJson principalJson = gson.fromJson(respuesta, PrincipalJson.class);
            CallesJson[] callesJsons = principalJson.getCalles();
            for (int i = 0; i < callesJsons.length; i++) {
                intersecciones.add(new Interseccion(Integer.parseInt(callesJsons[i].getCodigo()), callesJsons[i].getDescripcion().replace("VILLA GOBERNADOR GALVEZ","VGG").replace("(Ibarlucea) ","").replace("(VGG) ",""), ""));
            }
        } catch (Exception e) {
            return null;
        }

        return intersecciones;
    }

    /**
     * Each ParadaJson is copied field for field into a Parada, with no renaming; any failure,
     * including a missing parada array, returns null.
     */
    public static List<Parada> SWRecuperarParadasPorLineaCalleEInterseccion(int cdlc, int cdcll, int cdint) {
        List<Parada> paradas = new ArrayList<Parada>();
        String respuesta = "";
        final String NAMESPACE = "http://clsw.smartmovepro.net/";
        SoapObject request = new SoapObject(NAMESPACE, "RecuperarParadasConBanderaPorLineaCalleEInterseccion");
        request.addProperty("codigoLineaParada", cdlc);
        request.addProperty("codigoCalle", cdcll);
        request.addProperty("codigoInterseccion", cdint);
        request.addProperty("usuario", usuario );
        request.addProperty("clave", clave);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        try {
            HttpTransportSE ht = new HttpTransportSE(URL,30000);
            ht.call(NAMESPACE+"RecuperarParadasConBanderaPorLineaCalleEInterseccion", envelope);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            respuesta = new String(resultsRequestSOAP.toString());
            Gson gson = new Gson();
            PrincipalJson principalJson = gson.fromJson(respuesta, PrincipalJson.class);
            ParadaJson[] paradaJsons = principalJson.getParada();
            for (int i = 0; i < paradaJsons.length; i++) {
                paradas.add(new Parada(paradaJsons[i].getCodigo(), paradaJsons[i].getIdentificador(), paradaJsons[i].getDescripcion(), paradaJsons[i].getAbreviaturaBandera(), paradaJsons[i].getAbreviaturaAmpliadaBandera()));
            }
        } catch (Exception e) {
            return null;
        }

        return paradas;
    }
}
