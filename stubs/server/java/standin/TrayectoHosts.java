// Stand-in answer for the guided trip's route call (infomapa's TransporteUrbano/buscarLinea.htm), computed from the
// sample city (City): a line's outbound and return path through its stops and the stops themselves, in EPSG:22185
// metres, as the geoJSON texts the app parses.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.util.Map;

public class TrayectoHosts {

    static final Projection EPSG_22185 = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");

    static void routes() {
        StandIn.on("infomapa.rosario.gov.ar", "/emapa/tup/TransporteUrbano/buscarLinea.htm", TrayectoHosts::buscarLinea);
    }

    static JsonArray punto(Map<String, Object> parada) {
        Point2D.Double p = EPSG_22185.transform(new Point2D.Double(((Number) parada.get("punto_y")).doubleValue(),
                ((Number) parada.get("punto_x")).doubleValue()), new Point2D.Double());
        JsonArray xy = new JsonArray();
        xy.add(p.x);
        xy.add(p.y);
        return xy;
    }

    /** {"geoJsonIda": text, "geoJsonVuelta": text, "paradas": [{"geoJson": text, "numero"}]} for a line by name. */
    static String buscarLinea(StandIn.Req q) throws Exception {
        String linea = JsonParser.parseString(q.body).getAsJsonObject().get("linea").getAsString();
        JsonObject r = new JsonObject();
        JsonArray paradas = new JsonArray();
        for (String sentido : new String[]{"Ida", "Vuelta"}) {
            JsonArray camino = new JsonArray();
            for (Map<String, Object> f : City.rows("SELECT p.cod_sms, p.punto_x, p.punto_y FROM paradas_ramales pr"
                    + " JOIN ramales r ON r.id_ramal = pr.ramal JOIN paradas p ON p.id_parada = pr.parada"
                    + " WHERE (r.desc_trayecto = ? OR r.linea = ?) AND pr.sentido = ? ORDER BY pr.orden",
                    linea, linea, sentido.substring(0, 1))) {
                camino.add(punto(f));
                JsonObject geo = new JsonObject(), parada = new JsonObject();
                geo.addProperty("type", "Point");
                geo.add("coordinates", punto(f));
                parada.addProperty("geoJson", geo.toString());
                parada.addProperty("numero", String.valueOf(f.get("cod_sms")));
                paradas.add(parada);
            }
            JsonObject geo = new JsonObject();
            JsonArray lineas = new JsonArray();
            lineas.add(camino);
            geo.addProperty("type", "MultiLineString");
            geo.add("coordinates", lineas);
            r.addProperty("geoJson" + sentido, geo.toString());
        }
        r.addProperty("paradas", paradas.toString());
        return r.toString();
    }
}
