/*
 * Holds the program's shared settings as static fields on one class: the local database file name,
 * a bare host name, endpoint URLs on that host for JSON, HTML and web-service calls, URLs of
 * outside transit, map and card services, and a table of one-character strings. There are no
 * methods and no instance state, so every value is read straight off the class. The non-final
 * fields (urlDB, three of the ADEC route URLs and arrayCadena) are process-wide shared state: a
 * write by any code changes what every later reader sees. Several URLs are templates or end in an
 * open query parameter, so the stored string is not yet a complete request.
 */
package com.jalvitro.movirosario.data;

/**
 * Only the implicit public constructor exists, and an instance carries nothing, because every
 * field is static.
 */
public class Variables {

    /**
     * A static final String set from a literal is a compile-time constant, so javac copies its
     * value into each class that reads it. After changing this or any other such constant,
     * recompile every class that uses it, or those classes keep the old text.
     */
    public final static String nombreDB = "tup.db";

    /**
     * Unlike the constants around it, this field is not final and is not inlined. Reads return
     * whatever was last assigned at run time, and this literal applies only until the first
     * assignment.
     */
    public static String urlDB = "http://203.0.113.10/movirosario/tup.dbOLD";

    public final static String URL_IMAGENINICIO = "http://203.0.113.10/movirosario/imageninicio.json";


    /**
     * This is one of two https endpoints on the same web-service host. Its path ends in two "all"
     * segments and no query part.
     */
    public final static String URL_COMOLLEGO_CALLES = "https://ws.rosario.gob.ar/ubicaciones/public/geojson/ubicaciones/all/all/";
    /**
     * The string ends in "?", so the parameters appended to it need no leading question mark and
     * start directly with name=value.
     */
    public final static String URL_MAXHORAPROGRAMADA = "http://203.0.113.10/registromovi/RegistroMovi.asmx/InsertHoraProgramada?";

    /**
     * This holds only a host, with no scheme or path. The many URLs below that use the same host
     * repeat it as their own literal text rather than being built from this field, so moving to
     * another host means editing each of those strings as well.
     */
    public final static String URL_SERVIDOR = "203.0.113.10";

    /**
     * URL_VERSIONAPP, URL_VERSION and URL_LINKDB point to separate JSON files on the same
     * directory of the app's host.
     */
    public final static String URL_VERSIONAPP = "http://203.0.113.10/movirosario/versionApp.json";
    public final static String URL_VERSION = "http://203.0.113.10/movirosario/versionBDA.json";
    public final static String URL_LINKDB = "http://203.0.113.10/movirosario/linkBD.json";
    public final static String URL_PARAMETROS = "http://203.0.113.10/movirosario/configuracion.json";
    public final static String URL_CICLOVIAS = "http://203.0.113.10/movirosario/ciclovias.json";
    /**
     * All five declarators share the "public final static String" modifiers. The last three hold
     * brace tokens such as {LINEA}, {DIA} and {DIRECCION} as literal text, so the string is not a
     * valid request until those tokens are replaced. The temporada value is fixed in the text, not
     * a token, so changing it means editing these constants.
     */
    public final static String URL_HORARIOS_LINEAS = "http://203.0.113.10/movirosario/lineas.json",
            URL_ID_LINEAS = "http://203.0.113.10/movirosario/idlineas.json",
            URL_HORARIOS_PUNTOS = "http://www.etr.gov.ar/includes/chtupV2/ajax/getPtosLinea.php?idlinea={LINEA}&temporada=INVIERNO+16&dia={DIA}&direccion={DIRECCION}",
            URL_HORARIOS_DESTINO = "http://www.etr.gov.ar/includes/chtupV2/ajax/getSentidoLinea.php?idlinea={LINEA}",
            URL_HORARIOS_CONTROL = "http://www.etr.gov.ar/includes/chtupV2/ajax/getHorariosNow.php?idlinea={LINEA}&tipo={DIA}&temporada=INVIERNO+16&sentido={DIRECCION}&punto={PUNTO}&txtpto={TXTPUNTO}";



    public final static String URL_MENSAJESDEAVISO = "http://203.0.113.10/movirosario/avisos.json";
    public final static String URL_PARQUIMETROS_PDV = "http://www.medidorosario.com.ar/puntos_venta";

    /**
     * The pages for tariffs and taxis each have a counterpart of the same name with a _BACK
     * suffix, plus a _VERSION JSON file, all three kept as independent literals.
     */
    public final static String URL_TARIFAS = "http://www.agency-old.example/sistema_pago.php";
    public final static String URL_TAXIS = "http://www.agency-old.example/sistema_pagotyr.php";

    public final static String URL_TARIFAS_BACK = "http://203.0.113.10/movirosario/web/tarifas.html";
    public final static String URL_TAXIS_BACK = "http://203.0.113.10/movirosario/web/taxis.html";

    public final static String URL_TARIFAS_VERSION = "http://203.0.113.10/movirosario/web/versiontarifas.json";
    public final static String URL_TAXIS_VERSION = "http://203.0.113.10/movirosario/web/versiontaxis.json";

    /**
     * URL_COMOLLEGO_AUTOCOMP and URL_COMOLLEGO_RANGOS end with an open "term=" or "id=", so text
     * appended right after becomes that parameter's value. Any characters that are reserved in a
     * query string need URL-encoding before they are appended.
     */
    public final static String URL_COMOLLEGO_AUTOCOMP = "http://infomapa.rosario.gov.ar/emapa/direccion/autocomplete.htm?term=";
    public final static String URL_COMOLLEGO_UBICACION = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego.htm";
    public final static String URL_COMOLLEGO_RANGOS = "http://infomapa.rosario.gov.ar/emapa/direccion/rangoalturas.htm?id=";

    /**
     * These two comoLLego paths, like URL_COMOLLEGO_UBICACION above, carry no query string, so any
     * parameters for them are not part of these constants.
     */
    public final static String URL_COMOLLEGO_ORIGEN = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/origen.htm";
    public final static String URL_COMOLLEGO_BUSCARTUP = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/buscarTup.htm";
    /**
     * The VAR_ tokens are plain uppercase words, not braces. The x parameters take the longitude
     * tokens and the y parameters take the latitude tokens, while usarCoordenadasWGS84=true is
     * fixed. For example, an origin at latitude -32.95 and longitude -60.65 puts -60.65 in xOrigen
     * and -32.95 in yOrigen.
     */
    public final static String URL_COMOLLEGO_RESULTADOS = "https://ws.rosario.gob.ar/ubicaciones/public/geojson/comollego?xOrigen=VAR_LONGITUD_ORIGEN&yOrigen=VAR_LATITUD_ORIGEN&xDestino=VAR_LONGITUD_DESTINO&yDestino=VAR_LATITUD_DESTINO&cantCuadras=VAR_CANTIDAD_CUADRAS&incluirBicicletasRentadas=VAR_INCLUIR_BICICLETAS&usarCoordenadasWGS84=true";

    public final static String URL_CORTES = "http://www.mobility.example/ajax/incidencias.php";
    public final static String URL_RECORRIDOS_LINEAS = "http://infomapa.rosario.gov.ar/emapa/tup/cargarParseosTransportePublico.htm";

    /**
     * The "inicio=NaN" parameter is fixed literal text. Only id_inicio_info, left open at the end,
     * is meant to take an appended value.
     */
    public final static String URL_NOTICIAS = "http://www.etr.gov.ar/ajax/getMasNovedades.php?inicio=NaN&id_inicio_info=";
    public final static String URL_RECORRIDOS_BUSCALINEAS = "http://infomapa.rosario.gov.ar/emapa/tup/TransporteUrbano/buscarLinea.htm";
    public final static String URL_RECORRIDOS_DETALLE = "http://infomapa.rosario.gov.ar/emapa/tup/comoLLego/traerRecorrido.htm";

    /**
     * The card number or user data is appended directly after the trailing "dataUser=" or
     * "tarjeta=", so the value must already be in query-safe form.
     */
    public final static String URL_CUANTOTENGO = "http://203.0.113.10/operacionestsc/ServiceTSC.asmx/ObtenerOperaciones?dataUser=";
    public final static String URL_CUANTOTENGO_EXPRESS = "http://203.0.113.10/operacionestsc/ServiceTSC.asmx/ObtenerSaldo?tarjeta=";


    //---PANTALLAS---

    public final static String URL_PANTALLAS = "http://www.agency.example/pantallas/validadoras/getDisplayResponse.php?parada=";

    //----CUANDO LLEGA---
    public final static String URL_CUANDOLLEGA = "http://agency.example/ajax/cuandollega/getSmsResponseEfisat.php";
    /**
     * This shares its host and directory with URL_CUANDOLLEGA and differs only in the last path
     * segment. Neither of the two has a query part.
     */
    public final static String URL_CUANDOLLEGA1 = "http://agency.example/ajax/cuandollega/getSmsResponseMobile.php";


    //----MI BICI TU BICI-----
    public static final String URL_MIBICITUBICI = "https://web.mibicitubici.gob.ar/v1/stations";


    //--- CUANDO LE DA ---
    public static final String URL_RB = "http://www.cuandollegabus.com";


    //--- Franquicias ---
    public static final String URL_AYUDA_FRANQUICIAS = "http://203.0.113.10/movirosario/ayuda_franquicias.json";

    //--- Recorrido del Servicio (ADEC) ---
    public static final String URL_RECORRIDOS_ADEC = "http://plataformamovilidad.gob.ar/webservice/ramales?codigoEmpresa=";
    /**
     * This field and the two after it are not final, so the run-time value can differ from the
     * literal shown here.
     */
    public static String URL_RECORRIDOS_LINEAS_ADEC = "https://ws.rosario.gob.ar/ubicaciones/public/lineas?nombre=all";
    /**
     * The {linea} token is lowercase, while the ETR templates use {LINEA}. A replacement keyed on
     * one spelling does not match the other.
     */
    public static String URL_RECORRIDOS_MAPA_ADEC = "https://ws.rosario.gob.ar/ubicaciones/public/linea/1/{linea}?conGeometria=true&usarCoordenadasWGS84=true&conParadas=true";
    /**
     * This points straight at a PDF file, not at a JSON or HTML endpoint like most entries.
     */
    public static String URL_RECORRIDOS_PDF_ADEC = "https://dl.dropboxusercontent.com/s/7vsqwfmrboqlsdk/recorridos.pdf";


    //--- Parquimetros ----
    public static final String URL_PARQUIMETROS = "http://203.0.113.10/movirosario/parquimetros.json";

    /**
     * This is the last JSON resource on the app's host in the list, read the same way as the other
     * static constants.
     */
    public static final String URL_PERSONALIZACION = "http://203.0.113.10/movirosario/personalizacion.json";

    /**
     * URL_FRANQUICIA_ESTUDIANTES_FORMULARIO and URL_FRANQUICIA_MAYORES are https web pages with no
     * query part or tokens, so they work as complete addresses as they stand.
     */
    public static final String URL_FRANQUICIA_ESTUDIANTES_FORMULARIO = "https://www.rosario.gob.ar/inicio/solicitar-medio-boleto-escolar";
    public static final String URL_FRANQUICIA_MAYORES = "https://www.rosario.gob.ar/web/tramites/franquicia-de-transporte-para-mayores-de-69-anos-alta";

    /**
     * The array is public, static and not final. Both the reference and each element can be
     * replaced by any code, and every reader then sees the change. Each element is a one-character
     * String, not a char.
     */
    public static String[] arrayCadena = {"O", "X", "k", "j", "f", "U", "w", "a", "B", "F", "w", "i", "b", "z", "V", "i", "B", "Q", "B", "O", "D", "C", "e", "v", "e", "C", "Y", "v", "s", "G", "t", "b", "z", "f", "i", "F", "3", "Y", "k", "m", "M", "z", "K", "k", "u", "j", "w", "g", "e", "a", "Q", "F", "Y", "q", "j", "Z", "d", "y", "e", "x", "i", "p", "u", "r", "t", "S", "X", "f", "A", "4", "Y", "s", "r", "H", "B", "y", "1", "m", "B", "b", "x", "Q", "v", "d", "7", "G", "S", "I", "y", "q", "d", "h", "h", "m", "g", "T", "G", "g", "8", "l", "f", "q", "r", "p", "A", "U", "v", "G", "A", "Q", "e", "a", "b", "w", "G", "m", "M", "b", "e", "p", "P", "m", "D", "F", "n", "I", "m", "c", "l", "a", "Q", "U", "Z", "L", "c", "B", "X", "H", "P", "P", "G", "Y", "C", "C", "m", "U", "j", "g", "9", "h", "f", "X", "H", "y", "Q", "g", "W", "U", "A", "p", "A", "Z", "T", "U", "I", "v", "B", "O", "V", "q", "s", "Q", "o", "a", "n", "T", "s", "E", "L", "k", "s", "v", "l", "E", "a", "m", "p", "q", "k", "l", "f", "e", "O", "m", "V", "1", "D", "Z", "I", "w", "K", "G", "J", "H", "s", "B", "v", "d", "l", "q", "v", "V", "e", "k", "Z", "U", "D", "i", "X", "s", "X", "E", "U", "z", "b", "H", "t", "H", "I", "l", "N", "O", "q", "q", "3", "O", "y", "U", "f", "K", "Z", "E", "t", "H", "x", "z", "J", "w", "J", "C", "U", "X", "Z", "E", "A", "o", "Y", "b", "p", "y", "L", "6", "Y", "v", "u", "Q", "A", "U", "R", "M", "i", "a", "c", "W", "w", "m", "x", "q", "R", "6", "l", "o", "D", "G", "k", "u", "j", "F", "x", "z", "A", "L", "j", "n", "L", "D", "Q", "T", "s", "x", "A", "n", "g", "v", "7", "o", "j", "C", "z", "T", "l", "p", "Q", "V", "J", "I", "E", "C", "C", "g", "w", "X", "J", "7", "J", "L", "j", "T", "h", "V", "i", "W", "q", "m", "j", "r", "X", "8", "n", "c", "i", "j", "T", "8", "k", "I", "w", "N", "j", "e", "B", "7", "n", "W", "x", "B", "H", "U", "P", "A", "v", "k", "G", "B", "v", "e", "p", "W", "S", "H", "b", "k", "n", "l", "V", "A", "e", "c", "J", "M", "D", "p", "D", "k", "l", "Y", "d", "h", "W", "s", "k", "u", "u", "l", "p", "C", "G", "H", "r", "I", "I", "J", "P", "Y", "y", "C", "P", "u", "p", "P", "p", "Y", "S", "t", "X", "q", "P", "Q", "D", "A", "u", "A", "W", "i", "J", "x", "B", "h", "A", "c", "i", "I", "q", "n", "i", "j", "g", "k", "i", "t", "K", "m", "i", "c", "D", "O", "R", "A", "I", "R", "G", "C", "e", "T", "i", "N", "L", "s", "K", "c", "n", "Q", "d", "Y", "F", "T", "X", "A", "D", "Z", "Y", "d", "q", "B", "f", "c", "O", "F", "w", "U", "n", "s", "u", "U", "C", "j", "B", "U", "l", "V", "L", "R", "i", "b", "j", "s", "R", "O", "I", "C", "B", "x", "v", "q", "a", "z", "C", "f", "K", "h", "H", "j", "d", "g", "y", "W", "B", "F", "A", "A", "k", "j", "Y", "g", "D", "D", "c", "p", "P", "R", "Y", "U", "c", "e", "P", "n", "V", "R", "U", "F", "L", "W", "B", "z", "T", "L", "H", "e", "A", "k", "E", "D", "N", "W", "F", "e", "N", "e", "R", "e", "s", "s", "C", "q", "W", "j", "N", "u", "I", "j", "d", "T", "S", "F", "D", "X", "H", "L", "Q", "L", "y", "z", "p", "E", "O", "e", "U", "J", "D", "p", "d", "M", "N", "h", "f", "u", "q", "G", "P", "t", "h", "A", "A", "x", "r", "C", "E", "q", "V", "D", "U", "d", "f", "f", "E", "R", "R", "o", "Q", "q", "g", "G", "k", "z", "T", "o", "A", "b", "d", "Q", "L", "m", "s", "X", "T", "P", "g", "w", "O", "d", "J", "m", "i", "k", "o", "X", "X", "a", "v", "W", "a", "o", "g", "g", "D", "L", "s", "j", "R", "h", "R", "h", "o", "a", "R", "s", "h", "X", "K", "L", "l", "f", "X", "T", "m", "V", "w", "Z", "U", "i", "O", "C", "s", "B", "S", "w", "Z", "I", "X", "n", "e", "y", "a", "Y", "N", "j", "f", "m", "e", "G", "Q", "7", "G", "G", "d", "z", "q", "A", "R", "K", "F", "C", "P", "h", "m", "Z", "w", "j", "s", "w", "D", "w", "f", "N", "t", "T", "F", "M", "h", "o", "o", "J", "e", "P", "a", "C", "q", "R", "O", "y", "G", "O", "w", "Q", "u", "I", "Z", "i", "y", "Y", "Q", "S", "g", "W", "x", "P", "D", "Y", "J", "q", "a", "C", "u", "J", "S", "N", "i", "c", "X", "B", "b", "N", "D", "X", "r", "g", "Q", "E", "j", "B", "O", "X", "p", "E", "d", "P", "I", "Z", "K", "s", "G", "n", "I", "H", "w", "W", "Y", "m", "h", "M", "Q", "t", "g", "K", "c", "r", "z", "O", "X", "f", "v", "t", "n", "g", "B", "S", "B", "v", "e", "L", "d", "V", "l", "I", "J", "B", "P", "h", "i", "I", "N", "X", "E", "z", "B", "m", "K", "X", "h", "H", "k", "W", "M", "m", "S", "K", "P", "m", "S", "s", "p", "g", "S", "6", "p", "v", "A", "S", "S", "m", "2", "Z", "n", "a", "s", "L", "p", "B", "u", "j", "H", "z", "T", "V", "z", "V", "N", "f", "I", "l", "e", "Z", "V", "G", "i", "K", "H", "D", "y", "s", "u", "j", "s", "s", "H", "u", "V", "c", "P", "e", "R", "h", "H", "b", "v", "x", "x", "W", "B", "N", "M", "P", "u", "J", "E", "K", "N", "b", "E", "q", "s", "a", "c", "n", "S", "C", "q", "n", "T", "c", "a", "d", "G", "L", "u", "L", "v", "i", "o", "r", "E", "E", "O", "n", "F", "o", "Q", "Q", "o", "f", "w", "P", "Z", "E", "I", "y", "f", "z", "n", "z", "E", "m", "Z", "l", "v", "b", "Q", "A", "q", "K", "D", "W", "I", "g", "u", "r", "R", "h", "s", "j", "Z", "O", "i", "l", "Z", "K", "O", "l", "H", "m", "N", "c", "G", "O", "r", "j", "N", "Z", "o", "x", "j", "f", "Y", "z", "x", "M", "Q", "b", "j", "S", "L", "j", "H", "k", "c", "w", "v", "c", "J", "s", "s", "W", "H", "F", "v", "F", "U", "r", "J", "Q", "B", "z", "R", "w", "f", "D", "n", "q", "i", "p", "c", "p", "P", "p", "B", "T", "h", "W", "u", "S", "S", "w", "u", "f", "N", "w", "V", "f", "E", "j", "O", "X", "X", "i", "q", "y", "m", "x", "j", "r", "n", "i", "b", "a", "d", "T", "R", "z", "v", "A", "H", "h", "w", "e", "B", "Z", "X", "v", "P", "d", "F", "l", "v", "S", "P", "C", "c", "O", "g", "U", "i", "s", "L", "A", "L", "d", "j", "o", "W", "C", "8", "U", "s", "k", "I", "J", "h", "E", "p", "j", "U", "t", "T", "y", "P", "v", "r", "x", "T", "r", "x", "i", "H", "t", "g", "b", "J", "W", "m", "g", "T", "G", "X", "d", "z", "e", "B", "x", "n", "L", "x", "b", "z", "l", "Y", "b", "v", "J", "A", "t", "p", "T", "b", "Y", "u", "T", "g", "m", "m", "T", "r", "A", "X", "U", "p", "d", "S", "H", "s", "N", "m", "c", "l", "Y", "R", "O", "C", "I", "F", "r", "D", "p", "x", "G", "c", "o", "M", "O", "U", "K", "t", "L", "X", "Z", "R", "D", "l", "K", "q", "j", "l", "D", "s", "h", "c", "X", "j", "m", "X", "G", "M", "x", "M", "a", "t", "A", "j", "a", "f", "e", "I", "n", "h", "A", "D", "H", "H", "H", "N", "Q", "L", "m", "n", "B", "b", "s", "r", "g", "w", "V", "K", "k", "L", "j", "o", "Y", "Q", "t", "W", "F", "p", "Z", "b", "r", "l", "u", "i", "o", "k", "L", "x", "t", "J", "b", "Z", "o", "D", "O", "k", "r", "o", "V", "s", "i", "e", "m", "D", "m", "d", "M", "C", "q", "g", "z", "j", "q", "N", "l", "G", "o", "M", "u", "U", "v", "L", "p", "K", "q", "o", "U", "v", "n", "h", "r", "q", "R"};

}
