// Stand-in for the timetable service of www.etr.gov.ar (includes/chtupV2/ajax: getSentidoLinea, getPtosLinea,
// getHorariosNow) that CuandoLlegaHorarios calls, computed from the sample city (City): a line is a ramal (the id of
// lineas.json), its directions are IDA and VUELTA, its control points are its stops in that direction. The timetable
// is the one SWParadas runs: a bus leaves the ramal's first stop every HEADWAY minutes (counted from the epoch) and
// takes MIN_PER_STOP minutes from stop to stop; on Saturdays (MEDIO+FESTIVO) buses run half as often and on Sundays
// and holidays (FESTIVO) a third as often. Times are shown in Rosario's time.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Horarios {

    static final String HOST = "www.etr.gov.ar";
    static final String PATH = "/includes/chtupV2/ajax/";
    /** How many times getHorariosNow lists. */
    static final int CANTIDAD = 6;

    static void routes() {
        StandIn.on(HOST, PATH + "getSentidoLinea.php", q -> sentidos(q.params.get("idlinea")));
        StandIn.on(HOST, PATH + "getPtosLinea.php", q -> puntos(q.params.get("idlinea"), q.params.get("direccion")));
        StandIn.on(HOST, PATH + "getHorariosNow.php", q -> {
            q.type = "text/html; charset=utf-8";
            return horariosNow(q.params.get("idlinea"), q.params.get("tipo"), q.params.get("sentido"), q.params.get("punto"),
                    System.currentTimeMillis());
        });
    }

    /** The directions of a ramal: IDA first, then VUELTA, each with its destination. */
    static String sentidos(String idLinea) throws Exception {
        List<Map<String, Object>> r = City.rows("SELECT fin_ida, fin_vuelta FROM ramales WHERE CAST(id_ramal AS TEXT) = ?", idLinea);
        List<Map<String, Object>> sentidos = new ArrayList<>();
        if (!r.isEmpty()) {
            sentidos.add(punto("IDA", "IDA - " + r.get(0).get("fin_ida")));
            sentidos.add(punto("VUELTA", "VUELTA - " + r.get(0).get("fin_vuelta")));
        }
        return City.json(sentidos);
    }

    /** The stops of a ramal in one direction, by orden, as an object keyed "0", "1", ... */
    static String puntos(String idLinea, String direccion) throws Exception {
        Map<String, Object> puntos = new LinkedHashMap<>();
        for (Map<String, Object> p : paradas(idLinea, direccion)) {
            puntos.put(String.valueOf(puntos.size()), punto(String.valueOf(p.get("cod_sms")), (String) p.get("descripcion")));
        }
        return City.json(puntos);
    }

    /**
     * The page of the next CANTIDAD times at a stop (cod_sms) of a ramal and direction for a day type, from the given
     * time: a title paragraph, then one paragraph per time (HH:mm). Public for the tests, which compare what the
     * screen shows with it.
     */
    public static String horariosNow(String idLinea, String tipo, String sentido, String punto, long now) throws Exception {
        if (Horarios.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
            return (String) StandIn.sys(Horarios.class, "horariosNow",
                    new Class<?>[]{String.class, String.class, String.class, String.class, long.class}, idLinea, tipo, sentido, punto, now);
        }
        int veces = "NORMAL".equals(tipo) ? 1 : "MEDIO FESTIVO".equals(tipo) ? 2 : "FESTIVO".equals(tipo) ? 3 : 0;
        List<Map<String, Object>> ramal = City.rows("SELECT linea FROM ramales WHERE CAST(id_ramal AS TEXT) = ?", idLinea);
        List<Map<String, Object>> route = City.rows("SELECT p.cod_sms FROM paradas_ramales pr JOIN paradas p ON p.id_parada = pr.parada"
                + " WHERE CAST(pr.ramal AS TEXT) = ? ORDER BY pr.orden", idLinea);
        StringBuilder html = new StringBuilder("<html><body>");
        int k = -1;
        for (Map<String, Object> p : paradas(idLinea, sentido)) {
            if (String.valueOf(p.get("cod_sms")).equals(punto)) {
                html.append("<p>Línea ").append(ramal.get(0).get("linea")).append(" - ").append(sentido).append(" - ")
                        .append(p.get("descripcion")).append("</p>");
                for (k = 0; !String.valueOf(route.get(k).get("cod_sms")).equals(punto); k++) { }
            }
        }
        if (k >= 0 && veces > 0) {
            int headway = veces * SWParadas.HEADWAY.getOrDefault((String) ramal.get(0).get("linea"), SWParadas.DEFAULT_HEADWAY);
            long minute = Math.floorDiv(now, 60000L);
            SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
            hora.setTimeZone(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
            long first = minute + Math.floorMod(SWParadas.MIN_PER_STOP * k - minute, headway);
            for (int i = 0; i < CANTIDAD; i++) {
                html.append("<p>").append(hora.format(new Date((first + (long) i * headway) * 60000L))).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /** The stops of a ramal in one direction (IDA or VUELTA), by orden, with "CALLE Y CALLE". */
    static List<Map<String, Object>> paradas(String idLinea, String direccion) throws Exception {
        return City.rows("SELECT p.cod_sms, c1.nombre || ' Y ' || c2.nombre AS descripcion FROM paradas_ramales pr"
                + " JOIN paradas p ON p.id_parada = pr.parada JOIN calles c1 ON c1.id_calle = p.calle_uno"
                + " JOIN calles c2 ON c2.id_calle = p.calle_dos WHERE CAST(pr.ramal AS TEXT) = ? AND pr.sentido = ?"
                + " ORDER BY pr.orden", idLinea, "IDA".equals(direccion) ? "I" : "V");
    }

    static Map<String, Object> punto(String idpto, String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("idpto", idpto);
        m.put("desc", desc);
        return m;
    }
}
