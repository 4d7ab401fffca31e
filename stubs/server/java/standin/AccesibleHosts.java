// Stand-in answers for what the accessible mode's screens call, computed from the sample data of stubs/server
// (accesible/*.json, www/movirosario/web/taxis.html) and the sample city (City): bike stations, street incidents,
// card top-up points near a position, the bus lines and their routes, the taxi fares page, the news pages and a
// personalised card's movements, each in the format the app parses.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccesibleHosts {

    static void routes() {
        on("web.mibicitubici.gob.ar", "/v1/stations", q -> estaciones());
        on("www.movilidadrosario.gob.ar", "/ajax/incidencias.php", q -> incidencias());
        on("www.mobility.example", "/ajax/incidencias.php", q -> incidencias());
        on(StandIn.APP, "/PuntosCercanos/PuntosRecargaCercanos.asmx/GetPuntosRecargaCercanos", AccesibleHosts::puntosRecarga);
        on("infomapa.rosario.gov.ar", "/emapa/tup/cargarParseosTransportePublico.htm", q -> lineas());
        on("infomapa.rosario.gov.ar", "/emapa/tup/comoLLego/traerRecorrido.htm", AccesibleHosts::recorrido);
        on("www.transit-agency.example", "/sistema_pagotyr.php", AccesibleHosts::taxis);
        on("www.agency-old.example", "/sistema_pagotyr.php", AccesibleHosts::taxis);
        on("www.etr.gov.ar", "/ajax/getMasNovedades.php", AccesibleHosts::noticias);
    }

    static void on(String host, String path, StandIn.Handler h) {
        StandIn.on(host, path, h);
    }

    static JsonArray datos(String nombre) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(StandIn.dir, "accesible/" + nombre).toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** mibicitubici: {"data":{"stations":[…]}}, coordinates as text. */
    static String estaciones() throws Exception {
        JsonArray estaciones = new JsonArray();
        for (JsonElement e : datos("estaciones.json")) {
            JsonObject s = e.getAsJsonObject().deepCopy(), location = new JsonObject();
            location.addProperty("latitude", s.remove("lat").getAsString());
            location.addProperty("longitude", s.remove("lng").getAsString());
            s.add("location", location);
            estaciones.add(s);
        }
        JsonObject data = new JsonObject(), r = new JsonObject();
        data.add("stations", estaciones);
        r.add("data", data);
        return r.toString();
    }

    /** The incidents feed: a count first, then each incident with its point as nested JSON text. */
    static String incidencias() throws Exception {
        JsonArray r = new JsonArray(), datos = datos("incidencias.json");
        JsonObject total = new JsonObject();
        total.addProperty("total", datos.size());
        r.add(total);
        for (JsonElement e : datos) {
            JsonObject i = e.getAsJsonObject().deepCopy(), point = new JsonObject(), coordenadas = new JsonObject();
            point.add("lat", i.remove("lat"));
            point.add("lng", i.remove("lng"));
            coordenadas.addProperty("point", point.toString());
            i.addProperty("coordenadas", coordenadas.toString());
            r.add(i);
        }
        return r.toString();
    }

    /** The top-up points within distancia km of latitud/longitud, nearest first, with their distance in metres. */
    static String puntosRecarga(StandIn.Req q) throws Exception {
        double lat = Double.parseDouble(q.params.get("latitud")), lng = Double.parseDouble(q.params.get("longitud"));
        double distancia = Double.parseDouble(q.params.get("distancia"));
        List<JsonObject> cerca = new ArrayList<>();
        for (JsonElement e : datos("puntosrecarga.json")) {
            JsonObject p = e.getAsJsonObject();
            if (km(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()) <= distancia) cerca.add(p);
        }
        cerca.sort((a, b) -> Double.compare(km(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble()),
                km(lat, lng, b.get("lat").getAsDouble(), b.get("lng").getAsDouble())));
        JsonArray r = new JsonArray();
        for (JsonObject p : cerca) {
            JsonObject o = p.deepCopy();
            o.add("Latitud", o.remove("lat"));
            o.add("Longitud", o.remove("lng"));
            o.addProperty("DistanciaMts", Math.round(1000 * km(lat, lng, o.get("Latitud").getAsDouble(), o.get("Longitud").getAsDouble())));
            r.add(o);
        }
        return r.toString();
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The city's lines: [{"children": JSON text of [{"key": line}]}]. */
    static String lineas() throws Exception {
        JsonArray hijos = new JsonArray();
        for (Map<String, Object> f : City.rows("SELECT DISTINCT linea FROM ramales ORDER BY linea")) {
            JsonObject h = new JsonObject();
            h.addProperty("key", (String) f.get("linea"));
            hijos.add(h);
        }
        JsonObject raiz = new JsonObject();
        raiz.addProperty("children", hijos.toString());
        JsonArray r = new JsonArray();
        r.add(raiz);
        return r.toString();
    }

    /** A line's route: [ida, vuelta], each the streets it runs along, in stop order. */
    static String recorrido(StandIn.Req q) throws Exception {
        String linea = JsonParser.parseString(q.body).getAsJsonObject().get("linea").getAsString();
        JsonArray r = new JsonArray();
        for (String sentido : new String[]{"I", "V"}) {
            List<String> calles = new ArrayList<>();
            for (Map<String, Object> f : City.rows("SELECT c.nombre FROM paradas_ramales pr JOIN ramales r ON r.id_ramal = pr.ramal"
                    + " JOIN paradas p ON p.id_parada = pr.parada JOIN calles c ON c.id_calle = p.calle_uno"
                    + " WHERE r.linea = ? AND pr.sentido = ? ORDER BY pr.ramal, pr.orden", linea, sentido)) {
                String calle = (String) f.get("nombre");
                if (calles.isEmpty() || !calles.get(calles.size() - 1).equals(calle)) calles.add(calle);
            }
            r.add(String.join(", ", calles));
        }
        return r.toString();
    }

    /** The taxi fares page (the same page the app's own server keeps as its back-up). */
    static Object taxis(StandIn.Req q) throws Exception {
        q.type = "text/html; charset=utf-8";
        return StandIn.file("/movirosario/web/taxis.html");
    }

    /** A news page: up to three captions older than id_inicio_info (all when empty), newest first. */
    static String noticias(StandIn.Req q) throws Exception {
        String desde = q.params.getOrDefault("id_inicio_info", "");
        StringBuilder html = new StringBuilder("<html><body>");
        int n = 0;
        for (JsonElement e : datos("noticias.json")) {
            JsonObject o = e.getAsJsonObject();
            if (n < 3 && (desde.isEmpty() || o.get("id").getAsInt() < Integer.parseInt(desde))) {
                html.append("<figure><figcaption><a href=\"noticia.php?info=").append(o.get("id").getAsInt()).append("\">")
                        .append(o.get("texto").getAsString()).append("</a></figcaption></figure>");
                n++;
            }
        }
        q.type = "text/html; charset=utf-8";
        return html.append("</body></html>").toString();
    }
}
