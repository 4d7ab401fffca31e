// Stand-in data: the sample city of stubs/server/city.sql (lines, streets, stops) in a real SQLite file built at start
// (target/standin/tup.dbOLD, served to the app as its route database), with the queries the stand-in answers from.
package standin;

import com.google.gson.GsonBuilder;

import org.sqlite.JDBC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class City {

    static File file;
    static Connection db;

    /** Builds the SQLite file from the sample city's SQL and opens it. */
    static void open(File sql, File out) throws Exception {
        Files.deleteIfExists(out.toPath());
        db = new JDBC().connect("jdbc:sqlite:" + out.getPath(), new Properties());
        try (Statement s = db.createStatement()) {
            s.executeUpdate("BEGIN;\n" + new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8) + "\nCOMMIT;");
        }
        file = out;
    }

    /** The rows of a query, each a map of column label to value in select order. */
    static List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
        synchronized (City.class) {
            try (PreparedStatement p = db.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
                List<Map<String, Object>> r = new ArrayList<>();
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            m.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                        }
                        r.add(m);
                    }
                }
                return r;
            }
        }
    }

    static String json(Object o) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(o);
    }

    /** movirosario/idlineas.json: each line's name, first ramal and arrivals service code. */
    static String idLineas() throws Exception {
        return json(rows("SELECT linea, CAST(min(id_ramal) AS TEXT) AS codigo, desc_cuandollega AS desc FROM ramales"
                + " WHERE desc_cuandollega IS NOT NULL GROUP BY linea ORDER BY linea"));
    }

    /** movirosario/lineas.json: the lines for the timetables, by ramal. */
    static String lineas() throws Exception {
        return json(rows("SELECT CAST(id_ramal AS TEXT) AS id, linea AS name FROM ramales ORDER BY linea"));
    }
}
