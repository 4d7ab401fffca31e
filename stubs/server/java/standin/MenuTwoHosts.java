// Stand-in for the outside pages of the second menu page: the mobility incidents service (street closures, from
// stubs/server/cortes.csv), the bus and taxi fare pages of the transport agency (stubs/server/tarifas/*.html; their
// fallbacks and version files are static files of the app's own server under www/movirosario/web/), and the
// ETR news site (list pages and news items, from stubs/server/noticias.csv).
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MenuTwoHosts {

    /** News per list page. */
    static final int POR_PAGINA = 3;

    static void routes() {
        for (String host : new String[]{"www.mobility.example", "www.movilidadrosario.gob.ar", "www.transit.example"}) {
            StandIn.on(host, "/ajax/incidencias.php", MenuTwoHosts::incidencias);
        }
        // The fare pages, under each host name the code gives them.
        for (String host : new String[]{"www.pagos.example", "www.agency-old.example", "www.transit-agency.example"}) {
            StandIn.on(host, "/sistema_pago.php", q -> new File(StandIn.dir, "tarifas/sistema_pago.html"));
        }
        for (String host : new String[]{"www.transporte.example", "www.agency-old.example", "www.transit-agency.example"}) {
            StandIn.on(host, "/sistema_pagotyr.php", q -> new File(StandIn.dir, "tarifas/sistema_pagotyr.html"));
        }
        StandIn.on("www.etr.gov.ar", "/ajax/getMasNovedades.php", MenuTwoHosts::novedades);
        StandIn.on("www.etr.gov.ar", "/noticia.php", MenuTwoHosts::noticia);
    }

    /**
     * For tests: answers host and path with the given text instead of the stand-in's own answer (a static file of
     * the app's server, e.g. a version file), until called again with null.
     */
    public static void sirve(String host, String path, String texto) throws ReflectiveOperationException {
        if (MenuTwoHosts.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
            StandIn.sys(MenuTwoHosts.class, "sirve", new Class<?>[]{String.class, String.class, String.class}, host, path, texto);
        } else if (texto == null) {
            StandIn.handlers.remove(host + path);
        } else {
            StandIn.on(host, path, q -> texto);
        }
    }

    /** Lines of a data file of stubs/server, split at ';', without blank and '#' lines. */
    static List<String[]> datos(String nombre) throws Exception {
        List<String[]> filas = new ArrayList<>();
        for (String linea : Files.readAllLines(new File(StandIn.dir, nombre).toPath(), StandardCharsets.UTF_8)) {
            if (!linea.isBlank() && !linea.startsWith("#")) filas.add(linea.split(";"));
        }
        return filas;
    }

    /**
     * POST nuevo, tipo, session_id: a JSON array whose first element describes the answer, then the incidents of
     * that type, each with "coordenadas" a JSON string of {"point": JSON string of {"lat","lng"}}.
     */
    static Object incidencias(StandIn.Req q) throws Exception {
        StringBuilder json = new StringBuilder();
        int cantidad = 0;
        for (String[] c : datos("cortes.csv")) {  // id;tipo;id_subtipo;titulo;descripcion;lat;lng
            if (!c[1].equals(q.params.get("tipo"))) continue;
            String punto = "{\"lat\":\"" + c[5] + "\",\"lng\":\"" + c[6] + "\"}";
            String coordenadas = "{\"point\":" + cadena(punto) + "}";
            json.append(",{\"id\":").append(cadena(c[0])).append(",\"id_subtipo\":").append(cadena(c[2]))
                    .append(",\"titulo\":").append(cadena(c[3])).append(",\"descripcion\":").append(cadena(c[4]))
                    .append(",\"coordenadas\":").append(cadena(coordenadas)).append('}');
            cantidad++;
        }
        return "[{\"session_id\":" + cadena(String.valueOf(q.params.get("session_id"))) + ",\"cantidad\":" + cantidad
                + "}" + json + "]";
    }

    /** The news older than id_inicio_info (all when empty), newest first, one page, each in a figcaption. */
    static Object novedades(StandIn.Req q) throws Exception {
        String desde = q.params.getOrDefault("id_inicio_info", "");
        StringBuilder html = new StringBuilder("<div class=\"novedades\">\n");
        int n = 0;
        List<String[]> noticias = datos("noticias.csv");  // id;titulo;parrafo|parrafo...
        noticias.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        for (String[] c : noticias) {
            if (n == POR_PAGINA || !desde.isEmpty() && Integer.parseInt(c[0]) >= Integer.parseInt(desde)) continue;
            html.append("<figure><img src=\"img/").append(c[0]).append(".jpg\"><figcaption><a href=\"noticia.php?id_info=")
                    .append(c[0]).append("\">").append(html(c[1])).append("</a></figcaption></figure>\n");
            n++;
        }
        q.type = "text/html; charset=utf-8";
        return html.append("</div>\n").toString();
    }

    /** The page of the news item id_info, or 404. */
    static Object noticia(StandIn.Req q) throws Exception {
        for (String[] c : datos("noticias.csv")) {
            if (!c[0].equals(q.params.get("id_info"))) continue;
            StringBuilder html = new StringBuilder("<html><head><title>").append(html(c[1]))
                    .append("</title></head><body><article><h1>").append(html(c[1])).append("</h1>");
            for (String parrafo : c[2].split("\\|")) html.append("<p>").append(html(parrafo)).append("</p>");
            q.type = "text/html; charset=utf-8";
            return html.append("</article></body></html>").toString();
        }
        return null;
    }

    static String cadena(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
