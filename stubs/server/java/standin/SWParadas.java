// Stand-in for the arrivals SOAP service (clswrosario.smartmovepro.net/ModuloParadas/SWParadas.asmx, SOAP 1.1,
// namespace http://clsw.smartmovepro.net/): reads the method and parameters of the request (usuario and clave are
// accepted whatever they hold) and computes each reply, in the text format data/ServicioWeb parses, from the sample
// city (City). Arrivals follow a timetable made from the route: a bus leaves the first stop every HEADWAY minutes
// (counted from the epoch) and takes MIN_PER_STOP minutes from stop to stop along the ramal's stops by orden.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds SOAP 1.1 replies from the sample city, taking the method from the first element inside
 * whichever child of the envelope is named Body. Unlike what SOAP 1.1 requires, it checks neither
 * the envelope's namespace, which should give a VersionMismatch fault, nor header entries marked
 * mustUnderstand, which should give a MustUnderstand fault. Any Header element is simply skipped.
 */
public class SWParadas {

    static final String NS = "http://clsw.smartmovepro.net/";
    /** The arrivals service's code for Rosario (RecuperarLineaPorCuandoLlega). */
    static final int ROSARIO = 18;
    static final int MIN_PER_STOP = 2;
    /** Minutes between buses, by line; others every DEFAULT_HEADWAY. */
    static final Map<String, Integer> HEADWAY = Map.of("101", 12, "115", 15, "102 NEGRA", 40);
    static final int DEFAULT_HEADWAY = 20;

    static Object answer(StandIn.Req q) throws Exception {
        Element body = null;
        for (Node n = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(q.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getFirstChild();
             n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) body = (Element) n;
        }
        Element call = first(body);
        String method = call == null ? "" : call.getLocalName();
        Map<String, String> p = new HashMap<>();
        for (Element e = first(call); e != null; e = next(e)) p.put(e.getLocalName(), e.getTextContent().trim());
        String r;
        switch (method) {
            case "RecuperarProximosArribos":
                r = proximosArribos(p.get("identificadorParada"), num(p, "codigoLineaParada"),
                        Boolean.parseBoolean(p.get("isSoloAdaptados")), System.currentTimeMillis());
                break;
            case "RecuperarParadasPorLineaParaCuandoLlega":
                r = ok("lineas", City.rows("SELECT r.desc_cuandollega AS CodigoLineaParada, CAST(p.cod_sms AS TEXT) AS Identificador,"
                        + " c1.nombre || ' Y ' || c2.nombre AS Descripcion FROM paradas_ramales pr JOIN ramales r ON r.id_ramal = pr.ramal"
                        + " JOIN paradas p ON p.id_parada = pr.parada JOIN calles c1 ON c1.id_calle = p.calle_uno"
                        + " JOIN calles c2 ON c2.id_calle = p.calle_dos WHERE r.desc_cuandollega = ? ORDER BY pr.orden", str(p, "codigoLineaParada")));
                break;
            case "RecuperarRecorridoParaMapaAbrevYAmpliPorEntidadYLinea":
                List<Map<String, Object>> puntos = City.rows("SELECT CASE pr.sentido WHEN 'I' THEN r.fin_ida ELSE r.fin_vuelta END AS AbreviaturaBandera,"
                        + " r.linea || ' ' || CASE pr.sentido WHEN 'I' THEN r.fin_ida ELSE r.fin_vuelta END AS AbreviaturaAmpliadaBandera,"
                        + " CASE pr.sentido WHEN 'I' THEN 'IDA' ELSE 'VUELTA' END AS Sentido, CAST(pr.orden AS TEXT) AS Orden,"
                        + " p.punto_x AS Latitud, p.punto_y AS Longitud FROM paradas_ramales pr JOIN ramales r ON r.id_ramal = pr.ramal"
                        + " JOIN paradas p ON p.id_parada = pr.parada WHERE r.desc_cuandollega = ? ORDER BY pr.orden", str(p, "codigoLineaParada"));
                for (Map<String, Object> m : puntos) {
                    m.put("Latitud", fmt((Double) m.get("Latitud")));
                    m.put("Longitud", fmt((Double) m.get("Longitud")));
                }
                r = ok("puntos", puntos);
                break;
            case "RecuperarLineaPorCuandoLlega":
                r = ok("lineas", City.rows("SELECT desc_cuandollega AS CodigoLineaParada, linea AS Descripcion, ? AS CodigoEntidad,"
                        + " CAST(min(empresa) AS TEXT) AS CodigoEmpresa FROM ramales WHERE desc_cuandollega IS NOT NULL AND ? = ?"
                        + " GROUP BY linea ORDER BY linea", String.valueOf(ROSARIO), num(p, "codigoCuandoLlega"), ROSARIO));
                break;
            case "RecuperarCallesPrincipalPorLinea":
                r = ok("calles", City.rows("SELECT CAST(c.id_calle AS TEXT) AS Codigo, c.nombre AS Descripcion FROM paradas_ramales pr"
                        + " JOIN ramales r ON r.id_ramal = pr.ramal JOIN paradas p ON p.id_parada = pr.parada"
                        + " JOIN calles c ON c.id_calle = p.calle_uno WHERE r.desc_cuandollega = ? GROUP BY c.id_calle ORDER BY c.nombre",
                        str(p, "codigoLineaParada")));
                break;
            case "RecuperarInterseccionPorLineaYCalle":
                r = ok("calles", City.rows("SELECT CAST(c.id_calle AS TEXT) AS Codigo, c.nombre AS Descripcion FROM paradas_ramales pr"
                        + " JOIN ramales r ON r.id_ramal = pr.ramal JOIN paradas p ON p.id_parada = pr.parada"
                        + " JOIN calles c ON c.id_calle = p.calle_dos WHERE r.desc_cuandollega = ? AND p.calle_uno = ?"
                        + " GROUP BY c.id_calle ORDER BY c.nombre", str(p, "codigoLineaParada"), num(p, "codigoCalle")));
                break;
            case "RecuperarParadasConBanderaPorLineaCalleEInterseccion":
                r = ok("paradas", City.rows("SELECT p.id_parada AS Codigo, CAST(p.cod_sms AS TEXT) AS Identificador,"
                        + " c1.nombre || ' Y ' || c2.nombre AS Descripcion,"
                        + " CASE pr.sentido WHEN 'I' THEN r.fin_ida ELSE r.fin_vuelta END AS AbreviaturaBandera,"
                        + " r.linea || ' ' || CASE pr.sentido WHEN 'I' THEN r.fin_ida ELSE r.fin_vuelta END AS AbreviaturaAmpliadaBandera,"
                        + " c2.nombre AS CalleInterseccion, c1.nombre AS CallePrincipal FROM paradas_ramales pr"
                        + " JOIN ramales r ON r.id_ramal = pr.ramal JOIN paradas p ON p.id_parada = pr.parada"
                        + " JOIN calles c1 ON c1.id_calle = p.calle_uno JOIN calles c2 ON c2.id_calle = p.calle_dos"
                        + " WHERE r.desc_cuandollega = ? AND p.calle_uno = ? AND p.calle_dos = ? ORDER BY pr.orden",
                        str(p, "codigoLineaParada"), num(p, "codigoCalle"), num(p, "codigoInterseccion")));
                break;
            default:
                q.status = 500;
                q.type = "text/xml; charset=utf-8";
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>Server did not recognize the method "
                        + escape(method) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        }
        q.type = "text/xml; charset=utf-8";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + escape(r) + "</" + method + "Result></"
                + method + "Response></soap:Body></soap:Envelope>";
    }

    /**
     * The RecuperarProximosArribos reply for a stop (cod_sms) and line code (0: every line at the stop) at the given
     * time: the next two buses of each ramal and direction that serves the stop.
     */
    public static String proximosArribos(String parada, int linea, boolean soloAdaptados, long now) throws Exception {
        if (SWParadas.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
            return (String) StandIn.sys(SWParadas.class, "proximosArribos",
                    new Class<?>[]{String.class, int.class, boolean.class, long.class}, parada, linea, soloAdaptados, now);
        }
        List<Map<String, Object>> stop = City.rows("SELECT id_parada FROM paradas WHERE CAST(cod_sms AS TEXT) = ?", parada);
        if (stop.isEmpty()) return error("Parada inexistente");
        List<Map<String, Object>> served = City.rows("SELECT r.id_ramal, r.empresa, r.linea, r.fin_ida, r.fin_vuelta, r.desc_cuandollega,"
                + " pr.sentido, pr.orden FROM paradas_ramales pr JOIN ramales r ON r.id_ramal = pr.ramal"
                + " WHERE pr.parada = ? AND (? = 0 OR r.desc_cuandollega = ?) ORDER BY r.linea, pr.orden",
                stop.get(0).get("id_parada"), linea, String.valueOf(linea));
        if (served.isEmpty()) return error("La parada no corresponde a la linea");
        long minute = Math.floorDiv(now, 60000L);
        List<Map<String, Object>> arribos = new ArrayList<>();
        List<Long> waits = new ArrayList<>();
        for (Map<String, Object> s : served) {
            List<Map<String, Object>> route = City.rows("SELECT pr.orden, p.punto_x, p.punto_y FROM paradas_ramales pr"
                    + " JOIN paradas p ON p.id_parada = pr.parada WHERE pr.ramal = ? ORDER BY pr.orden", s.get("id_ramal"));
            int k = 0;
            while (!route.get(k).get("orden").equals(s.get("orden"))) k++;
            String name = (String) s.get("linea");
            boolean ida = "I".equals(s.get("sentido"));
            String fin = (String) (ida ? s.get("fin_ida") : s.get("fin_vuelta"));
            int headway = HEADWAY.getOrDefault(name, DEFAULT_HEADWAY);
            long first = Math.floorMod(MIN_PER_STOP * k - minute, headway);
            for (long wait = first; wait < first + 2 * headway; wait += headway) {
                long travelled = MIN_PER_STOP * k - wait;  // minutes since the bus left the first stop
                long bus = Math.floorDiv(minute + wait - MIN_PER_STOP * k, headway);
                boolean adaptado = Math.floorMod(bus, 2) == 0;
                if (soloAdaptados && !adaptado) continue;
                int at = travelled < 0 ? 0 : (int) (travelled / MIN_PER_STOP);
                double f = travelled < 0 ? 0 : (travelled % MIN_PER_STOP) / (double) MIN_PER_STOP;
                Map<String, Object> a = route.get(at), b = route.get(Math.min(at + 1, route.size() - 1));
                double lat = (Double) a.get("punto_x") + f * ((Double) b.get("punto_x") - (Double) a.get("punto_x"));
                double lon = (Double) a.get("punto_y") + f * ((Double) b.get("punto_y") - (Double) a.get("punto_y"));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("DescripcionLinea", name);
                m.put("DescripcionBandera", name + " " + fin + (ida ? " (IDA)" : " (VUELTA)"));
                m.put("Arribo", travelled < 0 ? wait + " min. (Hora Programada)" : wait == 0 ? "Llegando" : wait + " min.");
                m.put("Latitud", fmt(lat));
                m.put("Longitud", fmt(lon));
                m.put("Orden", travelled < 0 ? "0" : String.valueOf(route.get(at).get("orden")));
                m.put("Sentido", ida ? "IDA" : "VUELTA");
                m.put("DescripcionCortaBandera", fin);
                m.put("DescripcionLineaBandera", name);
                m.put("EsAdaptado", adaptado ? "True" : "False");
                m.put("IdentificadorCoche", String.valueOf(1000 * ((Number) s.get("id_ramal")).intValue() + Math.floorMod(bus, 20) + 1));
                m.put("CodigoEmpresa", String.valueOf(s.get("empresa")));
                m.put("IdentificadorParada", parada);
                m.put("Minutos", String.valueOf(wait));
                m.put("EsHoraProgramada", travelled < 0 ? "True" : "False");
                m.put("CodigoLineaParada", s.get("desc_cuandollega"));
                int i = 0;
                while (i < waits.size() && waits.get(i) <= wait) i++;
                waits.add(i, wait);
                arribos.add(i, m);
            }
        }
        return ok("arribos", arribos);
    }

    static String ok(String key, Object list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CodigoEstado", 0);
        m.put("MensajeEstado", "ok");
        m.put(key, list);
        return City.json(m);
    }

    static String error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CodigoEstado", 1);
        m.put("MensajeEstado", message);
        return City.json(m);
    }

    static String fmt(double d) {
        return String.format(Locale.ROOT, "%.6f", d);
    }

    static String str(Map<String, String> p, String key) {
        return String.valueOf(num(p, key));
    }

    static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Element first(Node n) {
        Node c = n == null ? null : n.getFirstChild();
        while (c != null && !(c instanceof Element)) c = c.getNextSibling();
        return (Element) c;
    }

    static Element next(Element e) {
        Node c = e.getNextSibling();
        while (c != null && !(c instanceof Element)) c = c.getNextSibling();
        return (Element) c;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
