// Stand-in for the outside pages of the second menu page that AccesibleHosts does not answer: the transport agency's
// bus and taxi fare pages (stubs/server/tarifas/*.html; their fallbacks and version files are static files of the
// app's own server under www/movirosario/web/) and the ETR site's news items (from stubs/server/accesible/noticias.json,
// the news that AccesibleHosts lists).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

public class MenuTwoHosts {

    static void routes() {
        // The fare pages, under each host name the code gives them.
        for (String host : new String[]{"www.pagos.example", "www.agency-old.example"}) {
            StandIn.on(host, "/sistema_pago.php", q -> new File(StandIn.dir, "tarifas/sistema_pago.html"));
        }
        StandIn.on("www.transporte.example", "/sistema_pagotyr.php", q -> new File(StandIn.dir, "tarifas/sistema_pagotyr.html"));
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

    /** The page of the news item "info" (the link of its caption in the news list): title and paragraphs, or 404. */
    static Object noticia(StandIn.Req q) throws Exception {
        for (JsonElement e : AccesibleHosts.datos("noticias.json")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("id").getAsString().equals(q.params.get("info"))) continue;
            StringBuilder html = new StringBuilder("<html><head><title>").append(html(o.get("texto").getAsString()))
                    .append("</title></head><body><article><h1>").append(html(o.get("texto").getAsString())).append("</h1>");
            for (JsonElement parrafo : o.getAsJsonArray("cuerpo")) html.append("<p>").append(html(parrafo.getAsString())).append("</p>");
            q.type = "text/html; charset=utf-8";
            return html.append("</article></body></html>").toString();
        }
        return null;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
