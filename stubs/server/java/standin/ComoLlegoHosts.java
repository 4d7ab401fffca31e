// Stand-in for what the "¿Cómo llego?" screens call, computed from the sample city (City):
// - infomapa: street suggestions (autocomplete), a street's number range (rangoalturas: from 1000 at its first stop,
//   100 a block) and the point of a street with its number or intersection (origen.htm; "null" when there is none);
// - ws.rosario.gob.ar's places service (ubicaciones/all/all/<text>): a corner "A Y B", or the streets whose name holds
//   the text, each a GeoJSON Point in EPSG:22185. A corner is the stop there, else where a street of equal latitudes
//   crosses one of equal longitudes; a street is placed at its middle stop;
// - its trip planner (comollego): for each line, the stop to board near the origin and the later stop to leave it near
//   the destination with the least walking, within cantCuadras blocks each, as walk, bus and walk legs in WGS84,
//   quickest first; a line slower than walking all the way is left out.
package standin;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComoLlegoHosts {

    static final String HOST = "ws.rosario.gob.ar";
    static final String PATH = "/ubicaciones/public/geojson/";
    /** Metres of a block, walking speed and bus speed (m/s). */
    static final double CUADRA = 100, A_PIE = 1.2, COLECTIVO = 5;
    /** Metres of a block of house numbers. */
    static final double CUADRA_NUMERO = 130;

    static void routes() {
        StandIn.on(HOST, PATH + "ubicaciones/all/all/", q -> ubicaciones(q.path.substring(q.path.lastIndexOf('/') + 1)));
        StandIn.on("infomapa.rosario.gov.ar", "/emapa/direccion/autocomplete.htm", q -> autocomplete(q.params.get("term")));
        StandIn.on("infomapa.rosario.gov.ar", "/emapa/direccion/rangoalturas.htm", q -> rangos(q.params.get("id")));
        StandIn.on("infomapa.rosario.gov.ar", "/emapa/tup/comoLLego/origen.htm", ComoLlegoHosts::origen);
        StandIn.on(HOST, PATH + "comollego", q -> comoLlego(Double.parseDouble(q.params.get("yOrigen")),
                Double.parseDouble(q.params.get("xOrigen")), Double.parseDouble(q.params.get("yDestino")),
                Double.parseDouble(q.params.get("xDestino")), Integer.parseInt(q.params.get("cantCuadras"))));
    }

    /** The stops of a street: {lat, lon} each. */
    static List<double[]> puntos(String calle) throws Exception {
        List<double[]> r = new ArrayList<>();
        for (Map<String, Object> p : City.rows("SELECT punto_x, punto_y FROM paradas JOIN calles ON id_calle IN (calle_uno, calle_dos)"
                + " WHERE nombre = ? ORDER BY punto_y, punto_x", calle)) {
            r.add(new double[] { (Double) p.get("punto_x"), (Double) p.get("punto_y") });
        }
        return r;
    }

    static String ubicaciones(String texto) throws Exception {
        List<Object> features = new ArrayList<>();
        String[] calles = texto.toUpperCase().split(" Y ");
        if (calles.length == 2) {
            double[] p = esquina(calles[0].trim(), calles[1].trim());
            if (p != null) features.add(lugar(calles[0].trim() + " Y " + calles[1].trim(), p[0], p[1]));
        } else {
            for (Map<String, Object> c : City.rows("SELECT nombre FROM calles WHERE nombre LIKE ? ORDER BY nombre", "%" + texto.trim() + "%")) {
                List<double[]> p = puntos((String) c.get("nombre"));
                if (!p.isEmpty()) {
                    features.add(lugar((String) c.get("nombre"), p.get(p.size() / 2)[0], p.get(p.size() / 2)[1]));
                }
            }
        }
        return City.json(mapa("type", "FeatureCollection", "features", features));
    }

    /** {lat, lon} of the corner of two streets, or null. */
    static double[] esquina(String a, String b) throws Exception {
        List<Map<String, Object>> parada = City.rows("SELECT punto_x, punto_y FROM paradas WHERE calle_uno IN (SELECT id_calle FROM calles"
                + " WHERE nombre IN (?, ?)) AND calle_dos IN (SELECT id_calle FROM calles WHERE nombre IN (?, ?))", a, b, a, b);
        if (!parada.isEmpty()) return new double[] { (Double) parada.get(0).get("punto_x"), (Double) parada.get(0).get("punto_y") };
        List<double[]> pa = puntos(a), pb = puntos(b);
        if (pa.size() < 2 || pb.size() < 2) return null;
        boolean aHorizontal = pa.get(0)[0] == pa.get(pa.size() - 1)[0], bHorizontal = pb.get(0)[0] == pb.get(pb.size() - 1)[0];
        if (aHorizontal == bHorizontal) return null;
        return new double[] { (aHorizontal ? pa : pb).get(0)[0], (aHorizontal ? pb : pa).get(0)[1] };
    }

    /** infomapa's street suggestions: the streets whose name holds the text. */
    static String autocomplete(String texto) throws Exception {
        return City.json(City.rows("SELECT id_calle AS id, nombre, '' AS exCalleNombre FROM calles WHERE nombre LIKE ? ORDER BY nombre",
                "%" + texto.trim().toUpperCase() + "%"));
    }

    /**
     * A street's numbers: from 1000 at its first stop, 100 a block of CUADRA_NUMERO metres, to its last stop;
     * {desde, hasta} or null for a street with no stop.
     */
    static int[] rango(List<double[]> p) {
        if (p.isEmpty()) return null;
        double[] a = p.get(0), b = p.get(p.size() - 1);
        long cuadras = Math.round(metros(a[0], a[1], mapa("punto_x", b[0], "punto_y", b[1])) / CUADRA_NUMERO);
        return new int[] { 1000, (int) (1000 + 100 * cuadras + 99) };
    }

    static String rangos(String id) throws Exception {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> c : City.rows("SELECT nombre FROM calles WHERE CAST(id_calle AS TEXT) = ?", id)) {
            int[] rango = rango(puntos((String) c.get("nombre")));
            if (rango != null) r.add(mapa("alturaDesde", rango[0], "alturaHasta", rango[1], "bis", false, "letra", ""));
        }
        return City.json(r);
    }

    /** infomapa's address of a street with its number or its intersection, as a point in EPSG:22185. */
    static String origen(StandIn.Req q) throws Exception {
        String calle = q.params.get("nombreCalle"), interseccion = q.params.get("nombreInterseccion"), altura = q.params.get("altura");
        double[] punto = null;
        if (interseccion != null && !interseccion.isEmpty()) {
            punto = esquina(calle, interseccion);
        } else if (altura != null && altura.matches("\\d+")) {
            List<double[]> p = puntos(calle);
            int[] rango = rango(p);
            int n = Integer.parseInt(altura);
            if (rango != null && n >= rango[0] && n <= rango[1]) {
                double t = rango[1] - rango[0] < 100 ? 0 : Math.min(1, (n - rango[0]) / (double) (rango[1] - 99 - rango[0]));
                double[] a = p.get(0), b = p.get(p.size() - 1);
                punto = new double[] { a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]) };
            }
        }
        if (punto == null) return City.json(mapa("nombreCalle", "null", "nombreInterseccion", "null", "altura", altura));
        Map<String, Object> lugar = lugar(calle, punto[0], punto[1]);
        String codigoInterseccion = q.params.get("codigoInterseccion");
        return City.json(mapa("nombreCalle", calle, "nombreInterseccion", interseccion, "altura", altura,
                "geoJson", City.json(lugar.get("geometry")), "codigoCalle", Integer.parseInt(q.params.get("codigoCalle")),
                "codigoInterseccion", codigoInterseccion == null || codigoInterseccion.isEmpty() ? 0 : Integer.parseInt(codigoInterseccion),
                "divsAdmins", new ArrayList<>()));
    }

    static Map<String, Object> lugar(String nombre, double lat, double lon) {
        Projection proj = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22185");
        Point2D.Double xy = proj.transform(new Point2D.Double(lon, lat), new Point2D.Double());
        return mapa("type", "Feature", "properties", mapa("name", nombre),
                "geometry", mapa("type", "Point", "coordinates", new double[] { xy.x, xy.y }));
    }

    static String comoLlego(double latO, double lonO, double latD, double lonD, int cuadras) throws Exception {
        List<Map<String, Object>> rutas = new ArrayList<>();
        for (Map<String, Object> ramal : City.rows("SELECT id_ramal, linea FROM ramales ORDER BY id_ramal")) {
            List<Map<String, Object>> paradas = City.rows("SELECT cod_sms, punto_x, punto_y, (SELECT nombre FROM calles WHERE id_calle = calle_uno)"
                    + " || ' Y ' || (SELECT nombre FROM calles WHERE id_calle = calle_dos) AS nombre FROM paradas_ramales"
                    + " JOIN paradas ON id_parada = parada WHERE ramal = ? ORDER BY orden", ramal.get("id_ramal"));
            int sube = -1, baja = -1;
            double mejor = Double.MAX_VALUE;
            for (int i = 0; i < paradas.size(); i++) {
                double ida = metros(latO, lonO, paradas.get(i));
                for (int j = i + 1; j < paradas.size() && ida <= cuadras * CUADRA; j++) {
                    double vuelta = metros(latD, lonD, paradas.get(j));
                    if (vuelta <= cuadras * CUADRA && ida + vuelta < mejor) {
                        mejor = ida + vuelta;
                        sube = i;
                        baja = j;
                    }
                }
            }
            if (sube < 0) continue;
            String linea = (String) ramal.get("linea");
            Map<String, Object> origen = punto(latO, lonO, mapa("nombre", "Origen")), destino = punto(latD, lonD, mapa("nombre", "Destino"));
            Map<String, Object> desde = parada(paradas.get(sube)), hasta = parada(paradas.get(baja));
            List<double[]> recorrido = new ArrayList<>();
            double enColectivo = 0;
            for (int k = sube; k <= baja; k++) {
                recorrido.add(new double[] { (Double) paradas.get(k).get("punto_y"), (Double) paradas.get(k).get("punto_x") });
                if (k > sube) enColectivo += metros((Double) paradas.get(k - 1).get("punto_x"), (Double) paradas.get(k - 1).get("punto_y"), paradas.get(k));
            }
            List<Object> tramos = new ArrayList<>();
            tramos.add(tramo("Caminata", origen, desde, metros(latO, lonO, paradas.get(sube)), A_PIE, null, null));
            tramos.add(tramo("Colectivo", desde, hasta, enColectivo, COLECTIVO, recorrido, mapa("nombre", linea,
                    "color", linea.contains("NEGRA") ? "black" : linea.contains("ROJA") ? "red" : linea.contains("VERDE") ? "green" : "")));
            tramos.add(tramo("Caminata", hasta, destino, metros(latD, lonD, paradas.get(baja)), A_PIE, null, null));
            int duracion = 0;
            for (Object t : tramos) duracion += (Integer) ((Map<?, ?>) ((Map<?, ?>) t).get("properties")).get("duracion");
            if (duracion > metros(latO, lonO, mapa("punto_x", latD, "punto_y", lonD)) / A_PIE) continue;
            rutas.add(mapa("denominacion", linea, "duracion", duracion, "tramos", mapa("type", "FeatureCollection", "features", tramos)));
        }
        rutas.sort((a, b) -> (Integer) a.get("duracion") - (Integer) b.get("duracion"));
        return City.json(mapa("rutas", rutas));
    }

    static Map<String, Object> parada(Map<String, Object> p) {
        return punto((Double) p.get("punto_x"), (Double) p.get("punto_y"), mapa("nombre", p.get("nombre"), "parada", String.valueOf(p.get("cod_sms"))));
    }

    static Map<String, Object> punto(double lat, double lon, Map<String, Object> properties) {
        return mapa("type", "Point", "coordinates", new double[] { lon, lat }, "properties", properties);
    }

    static Map<String, Object> tramo(String modo, Map<String, Object> desde, Map<String, Object> hasta, double distancia,
                                     double velocidad, List<double[]> recorrido, Map<String, Object> linea) {
        if (recorrido == null) {
            recorrido = new ArrayList<>();
            recorrido.add((double[]) desde.get("coordinates"));
            recorrido.add((double[]) hasta.get("coordinates"));
        }
        String a = (String) ((Map<?, ?>) desde.get("properties")).get("nombre"), b = (String) ((Map<?, ?>) hasta.get("properties")).get("nombre");
        Map<String, Object> properties = mapa("modo_descripcion", modo, "duracion", (int) Math.round(distancia / velocidad),
                "distancia", Math.round(distancia), "guia", new String[] { linea == null ? "Caminar desde " + a + " hasta " + b
                        : "Tomar la línea " + linea.get("nombre") + " en " + a + " y bajar en " + b }, "desde", desde, "hasta", hasta);
        if (linea != null) properties.put("linea", linea);
        return mapa("type", "Feature", "geometry", mapa("type", "LineString", "coordinates", recorrido), "properties", properties);
    }

    /** Metres from a point to a stop (equirectangular: a few blocks only). */
    static double metros(double lat, double lon, Map<String, Object> p) {
        double dLat = Math.toRadians((Double) p.get("punto_x") - lat);
        double dLon = Math.toRadians((Double) p.get("punto_y") - lon) * Math.cos(Math.toRadians(lat));
        return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
