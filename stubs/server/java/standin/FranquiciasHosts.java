// Stand-in for the fare-franchise services: the city's franchise check (https www.rosario.gob.ar
// franquiciamayores/json/franquiciaRest.htm), the app server's RegistroMovi.asmx calls for franchise requests
// (obtenerExistenciaTramite, InsertUsuarioFranquicia2, obtenerImagen, reemplazarImagen) and its FTP server (port 21,
// passive uploads into a folder of the run, target/standin/ftp). People come from stubs/server/franquicias.json; a
// request is one registered in this run or one the person's "tramite" names.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the city's franchise check, the request and image calls from the people file and the
 * run's uploads, and runs a loopback FTP server. That FTP server does less than the minimum
 * implementation RFC 959 asks for: PORT, RETR, NOOP, MODE and STRU get 502, only passive transfers
 * work, and each PASV data socket is closed after a single STOR.
 */
public class FranquiciasHosts {

    static final String SUBIR_FOTO = "Deberás subir una foto, con fondo blanco, mediante App MOVI y ";
    static final List<JsonObject> personas = new ArrayList<>();
    /** Franchise requests registered in this run, by document. */
    static final Map<String, Map<String, String>> tramites = new ConcurrentHashMap<>();
    static File ftp;

    static void routes(File json, File carpeta) throws Exception {
        for (JsonElement e : JsonParser.parseString(Files.readString(json.toPath())).getAsJsonArray()) {
            personas.add(e.getAsJsonObject());
        }
        ftp = carpeta;
        borrar(ftp);
        ftp.mkdirs();
        String asmx = "/registromovi/RegistroMovi.asmx/";
        StandIn.on("www.rosario.gob.ar", "/franquiciamayores/json/franquiciaRest.htm", FranquiciasHosts::franquicia);
        StandIn.on(StandIn.APP, asmx + "obtenerExistenciaTramite",
                q -> existe(q.params.get("ruta")) ? "\"EXISTE_FRANQUICIA\"" : "\"NO_EXISTE_FRANQUICIA\"");
        StandIn.on(StandIn.APP, asmx + "InsertUsuarioFranquicia2", FranquiciasHosts::registrar);
        StandIn.on(StandIn.APP, asmx + "obtenerImagen", q -> {
            File f = imagen(q.params.get("ruta"));
            return f == null ? "" : Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
        });
        StandIn.on(StandIn.APP, asmx + "reemplazarImagen", q -> {
            File f = imagen(q.params.get("ruta"));
            return f != null && f.delete() ? "OK" : "";
        });
        ServerSocket control = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StandIn.ports.put(21, control.getLocalPort());
        StandIn.pool.execute(() -> {
            while (true) {
                try {
                    Socket s = control.accept();
                    StandIn.pool.execute(() -> sesion(s));
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    static boolean existe(String documento) {
        if (tramites.containsKey(documento)) return true;
        for (JsonObject p : personas) {
            if (p.get("nroDoc").getAsString().equals(documento) && p.has("tramite")) return true;
        }
        return false;
    }

    /** The city's answer for a person and franchise type: [codigo, tipo, area, categoria, tipoCat, mensaje]. */
    static Object franquicia(StandIn.Req q) {
        String tipo = q.params.get("tipoFranquicia");
        for (JsonObject p : personas) {
            if (!p.get("tipoDoc").getAsString().equals(q.params.get("tipoDoc")) || !p.get("nroDoc").getAsString().equals(q.params.get("nroDoc"))
                    || !p.get("sexo").getAsString().equals(q.params.get("sexo"))) continue;
            String estudios = p.has("estudios") ? p.get("estudios").getAsString() : "";
            if (tipo.equals("2")) {
                int edad = Period.between(LocalDate.parse(p.get("nacimiento").getAsString()), LocalDate.now()).getYears();
                return edad >= 69 ? respuesta("80", tipo, "Mayores", SUBIR_FOTO + "retirar tu tarjeta en el Centro Municipal de Distrito.")
                        : respuesta("81", tipo, "Mayores", "La franquicia es para personas de 69 años o más.");
            }
            if (tipo.equals("1") && estudios.equals("secundario") || tipo.equals("8") && estudios.equals("universitario")) {
                String lugar = p.get("establecimiento").getAsString();
                return p.get("preinscripto").getAsBoolean()
                        ? respuesta("76", tipo, lugar, SUBIR_FOTO + "presentar tu documento en " + lugar + " para retirar tu tarjeta.")
                        : respuesta("77", tipo, lugar, "No registrás preinscripción para la franquicia en " + lugar + ".");
            }
            return respuesta("79", tipo, "", "No figurás como alumno regular de un establecimiento educativo.");
        }
        return "[\"0\",\"No se encontraron datos\"]";
    }

    static String respuesta(String codigo, String tipo, String area, String mensaje) {
        JsonArray a = new JsonArray();
        for (String s : new String[]{codigo, tipo, area, tipo.equals("2") ? "Mayores" : "Estudiantes", "Total", mensaje}) a.add(s);
        return a.toString();
    }

    /** Registers a request; a repeated one for the same document updates that person's request. */
    static Object registrar(StandIn.Req q) {
        Map<String, String> tramite = new ConcurrentHashMap<>(q.params);
        tramite.remove("clave");
        tramites.put(q.params.get("documento"), tramite);
        q.type = "text/xml; charset=utf-8";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">OK</string>";
    }

    /** An uploaded image by "documento/name" (or name alone), in any franchise folder. */
    static File imagen(String ruta) {
        String[] partes = ruta.split("/");
        String nombre = partes[partes.length - 1] + ".png";
        File[] carpetas = ftp.listFiles();
        for (File c : carpetas == null ? new File[0] : carpetas) {
            File f = partes.length > 1 ? new File(new File(c, partes[0]), nombre) : null;
            if (f != null && f.isFile()) return f;
            File[] docs = partes.length > 1 ? null : c.listFiles();
            for (File d : docs == null ? new File[0] : docs) {
                if (new File(d, nombre).isFile()) return new File(d, nombre);
            }
        }
        return null;
    }

    /** One FTP control connection: login, TYPE, CWD, MKD, PASV, STOR, QUIT. */
    static void sesion(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            File dir = ftp;
            ServerSocket datos = null;
            boolean usuario = false, sesion = false;
            responder(out, "220 Servidor FTP");
            for (String linea; (linea = in.readLine()) != null; ) {
                String cmd = linea.split(" ", 2)[0].toUpperCase(), arg = linea.contains(" ") ? linea.substring(linea.indexOf(' ') + 1) : "";
                if (cmd.equals("USER")) {
                    usuario = !arg.isEmpty();
                    responder(out, usuario ? "331 Contraseña requerida" : "501 Falta el usuario");
                } else if (cmd.equals("PASS")) {
                    sesion = usuario && !arg.isEmpty();
                    responder(out, sesion ? "230 Sesión iniciada" : "530 Sesión no iniciada");
                } else if (cmd.equals("QUIT")) {
                    responder(out, "221 Adiós");
                    return;
                } else if (!sesion) {
                    responder(out, "530 Sesión no iniciada");
                } else if (cmd.equals("TYPE")) {
                    responder(out, "200 Tipo " + arg);
                } else if (cmd.equals("CWD") || cmd.equals("MKD")) {
                    File f = ruta(dir, arg);
                    if (f == null) {
                        responder(out, "550 Ruta no permitida");
                    } else if (cmd.equals("CWD")) {
                        if (f.isDirectory()) dir = f;
                        responder(out, f.isDirectory() ? "250 Directorio actual " + arg : "550 No existe " + arg);
                    } else {
                        responder(out, !f.exists() && f.mkdirs() ? "257 \"" + arg + "\" creado" : "550 No se pudo crear " + arg);
                    }
                } else if (cmd.equals("PASV")) {
                    if (datos != null) datos.close();
                    datos = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    int p = datos.getLocalPort();
                    StandIn.ports.put(p, p);
                    responder(out, "227 Modo pasivo (" + StandIn.APP.replace('.', ',') + "," + p / 256 + "," + p % 256 + ")");
                } else if (cmd.equals("STOR")) {
                    File f = ruta(dir, arg);
                    if (datos == null || f == null) {
                        responder(out, datos == null ? "425 Use PASV primero" : "553 Nombre no permitido");
                        continue;
                    }
                    responder(out, "150 Recibiendo " + arg);
                    try (Socket d = datos.accept(); OutputStream archivo = new FileOutputStream(f)) {
                        d.getInputStream().transferTo(archivo);
                    } finally {
                        StandIn.ports.remove(datos.getLocalPort());
                        datos.close();
                        datos = null;
                    }
                    responder(out, "226 Transferencia completa");
                } else {
                    responder(out, "502 Comando no implementado");
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** A path of the FTP folder, absolute from its root or relative to dir; null outside it. */
    static File ruta(File dir, String arg) throws Exception {
        File f = (arg.startsWith("/") ? new File(ftp, arg) : new File(dir, arg)).getCanonicalFile();
        return f.getPath().startsWith(ftp.getCanonicalPath()) ? f : null;
    }

    static void responder(OutputStream out, String linea) throws Exception {
        out.write((linea + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static void borrar(File f) {
        File[] hijos = f.listFiles();
        for (File h : hijos == null ? new File[0] : hijos) borrar(h);
        f.delete();
    }
}
