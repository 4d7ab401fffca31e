// Stand-in for the app server's RegistroMovi.asmx/InsertEstadistica (203.0.113.10/registromovi), where
// utils.GuardaEstadistica sends the code of each feature used: keeps the codes it is sent, in order, and answers as an
// ASMX method does, with an XML string.
package standin;

import java.util.ArrayList;
import java.util.List;

public class EstadisticaHosts {

    static final List<String> codigos = new ArrayList<>();

    static void routes() {
        StandIn.on(StandIn.APP, "/registromovi/RegistroMovi.asmx/InsertEstadistica", q -> {
            synchronized (codigos) {
                codigos.add(q.params.get("codigo"));
            }
            q.type = "text/xml; charset=utf-8";
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">OK</string>";
        });
    }

    /** The codes received so far, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> codigos() throws Exception {
        if (EstadisticaHosts.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
            return (List<String>) StandIn.sys(EstadisticaHosts.class, "codigos", new Class<?>[0]);
        }
        synchronized (codigos) {
            return new ArrayList<>(codigos);
        }
    }
}
