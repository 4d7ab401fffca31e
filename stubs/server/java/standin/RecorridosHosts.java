// Stand-in for what the Recorridos and parking-meter screens call, computed from the sample city (City):
// - ws.rosario.gob.ar's lines service: the list of lines (one per ramal: its line name and ramal id), and a line's
//   route (its stops in order each way, as GeoJSON lines of [lon, lat]) with its stops (cod_sms and position);
// - plataformamovilidad's ramales of a bus company (ramales.empresa): each ramal's route text, the streets it runs
//   along each way, as HTML;
// - the parking-meter operator's sale points page (stubs/server/parquimetros/puntos_venta.html).
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecorridosHosts {

    static final String HOST = "ws.rosario.gob.ar", PATH = "/ubicaciones/public/";

    static void routes() throws Exception {
        StandIn.on(HOST, PATH + "lineas", q -> City.json(City.rows(
                "SELECT linea AS nombre, CAST(id_ramal AS TEXT) AS id FROM ramales ORDER BY linea")));
        for (Map<String, Object> r : City.rows("SELECT id_ramal FROM ramales")) {
            int ramal = ((Number) r.get("id_ramal")).intValue();
            StandIn.on(HOST, PATH + "linea/1/" + ramal, q -> linea(ramal));
        }
        StandIn.on("plataformamovilidad.gob.ar", "/webservice/ramales", RecorridosHosts::ramales);
        StandIn.on("www.medidorosario.com.ar", "/puntos_venta", q -> new File(StandIn.dir, "parquimetros/puntos_venta.html"));
    }

    static List<Map<String, Object>> paradas(int ramal, String sentido) throws Exception {
        return City.rows("SELECT p.cod_sms, p.punto_x, p.punto_y, c.nombre FROM paradas_ramales pr"
                + " JOIN paradas p ON p.id_parada = pr.parada JOIN calles c ON c.id_calle = p.calle_uno"
                + " WHERE pr.ramal = ? AND pr.sentido = ? ORDER BY pr.orden", ramal, sentido);
    }

    /** {"geojsonIda": {"coordinates": [[[lon, lat], …]]}, "geojsonVuelta": …, "paradas": [{id, latitud, longitud}]}. */
    static String linea(int ramal) throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, Map<String, Object>> todas = new LinkedHashMap<>();
        for (String sentido : new String[]{"I", "V"}) {
            List<double[]> linea = new ArrayList<>();
            for (Map<String, Object> p : paradas(ramal, sentido)) {
                linea.add(new double[]{(Double) p.get("punto_y"), (Double) p.get("punto_x")});
                Map<String, Object> parada = new LinkedHashMap<>();
                parada.put("id", p.get("cod_sms"));
                parada.put("latitud", p.get("punto_x"));
                parada.put("longitud", p.get("punto_y"));
                todas.put(String.valueOf(p.get("cod_sms")), parada);
            }
            Map<String, Object> geojson = new LinkedHashMap<>();
            geojson.put("type", "MultiLineString");
            geojson.put("coordinates", List.of(linea));
            r.put(sentido.equals("I") ? "geojsonIda" : "geojsonVuelta", geojson);
        }
        r.put("paradas", todas.values());
        return City.json(r);
    }

    /** [{"Id_ramal", "Text_recorrido"}] of the ramales of company codigoEmpresa. */
    static String ramales(StandIn.Req q) throws Exception {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> f : City.rows("SELECT id_ramal FROM ramales WHERE empresa = ?",
                Integer.parseInt(q.params.get("codigoEmpresa")))) {
            int ramal = ((Number) f.get("id_ramal")).intValue();
            StringBuilder texto = new StringBuilder();
            for (String sentido : new String[]{"I", "V"}) {
                List<String> calles = new ArrayList<>();
                for (Map<String, Object> p : paradas(ramal, sentido)) {
                    String calle = (String) p.get("nombre");
                    if (calles.isEmpty() || !calles.get(calles.size() - 1).equals(calle)) calles.add(calle);
                }
                texto.append(sentido.equals("I") ? "<b>Ida:</b> " : "<br><b>Vuelta:</b> ").append(String.join(", ", calles));
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("Id_ramal", ramal);
            o.put("Text_recorrido", texto.toString());
            r.add(o);
        }
        return City.json(r);
    }
}
