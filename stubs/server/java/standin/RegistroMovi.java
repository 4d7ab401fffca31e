// Stand-in for the app server's RegistroMovi.asmx/InsertHoraProgramada (203.0.113.10/registromovi), where
// CuandoLlegaResultado reports the scheduled arrivals that ServicioWeb left out: keeps each record it is sent (linea,
// arribo, idCoche, parada, codLineaParada, ip) and answers as an ASMX method does, with an XML string.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistroMovi {

    /** The records received, in order. */
    static final List<Map<String, String>> horasProgramadas = new ArrayList<>();

    static void routes() {
        StandIn.on(StandIn.APP, "/registromovi/RegistroMovi.asmx/InsertHoraProgramada", q -> {
            Map<String, String> registro = new LinkedHashMap<>(q.params);
            registro.remove("clave");
            synchronized (horasProgramadas) {
                horasProgramadas.add(registro);
            }
            q.type = "text/xml; charset=utf-8";
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">OK</string>";
        });
    }
}
