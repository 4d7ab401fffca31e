// Stand-in for the card services of the app's own server: ServiceTSC.asmx ObtenerSaldo (balance by card number) and
// ObtenerOperaciones (movements of a personalised card, dataUser = "<card number>-<DNI>"), and RegistroMovi.asmx
// InsertRegistroTarjeta (registers a card for a DNI and mails a 4-digit code) and VerificarDatos (checks that code
// and personalises the card). Cards and their movements come from stubs/server/tarjetas.json; each balance is the
// running sum of the card's amounts. Replies are ASMX strings. Mails are kept by address (correo) for tests to read.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tarjetas {

    /** Cards by their first 16 digits. */
    static final Map<String, JsonObject> cards = new LinkedHashMap<>();
    /** Codes not yet verified, by card: {dni, code}. */
    static final Map<String, String[]> pending = new ConcurrentHashMap<>();
    /** The last mail sent to each address. */
    static final Map<String, String> mails = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    static void routes(File json) throws Exception {
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            cards.put(e.getAsJsonObject().get("tarjeta").getAsString(), e.getAsJsonObject());
        }
        StandIn.on(StandIn.APP, "/operacionestsc/ServiceTSC.asmx/ObtenerSaldo", Tarjetas::saldo);
        StandIn.on(StandIn.APP, "/operacionestsc/ServiceTSC.asmx/ObtenerOperaciones", Tarjetas::operaciones);
        StandIn.on(StandIn.APP, "/registromovi/RegistroMovi.asmx/InsertRegistroTarjeta", Tarjetas::registro);
        StandIn.on(StandIn.APP, "/registromovi/RegistroMovi.asmx/VerificarDatos", Tarjetas::verificar);
    }

    /** The last mail the stand-in sent to this address, or null (from any class loader). */
    public static String correo(String mail) {
        if (Tarjetas.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
            try {
                return (String) StandIn.sys(Tarjetas.class, "correo", new Class<?>[]{String.class}, mail);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return mails.get(mail);
    }

    static String asmx(String s) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + s + "</string>";
    }

    /** The card's movements, newest first, each with the balance after it. */
    static synchronized JsonArray movimientos(JsonObject card) {
        JsonArray out = new JsonArray();
        BigDecimal saldo = BigDecimal.ZERO;
        for (JsonElement e : card.getAsJsonArray("movimientos")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            saldo = saldo.add(new BigDecimal(m.get("importe").getAsString()));
            m.addProperty("saldo", saldo.setScale(2).toPlainString());
            out.add(m);
        }
        JsonArray newest = new JsonArray();
        for (int i = out.size() - 1; i >= 0; i--) newest.add(out.get(i));
        return newest;
    }

    static JsonObject estado(int estado, String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("estado", estado);
        r.addProperty("mensaje", mensaje);
        return r;
    }

    static Object saldo(StandIn.Req q) {
        JsonObject card = cards.get(q.params.getOrDefault("tarjeta", ""));
        if (card == null) return asmx(estado(1, "El número de tarjeta ingresado no existe").toString());
        JsonArray movs = movimientos(card);
        if (movs.size() == 0) return asmx(estado(4, "La tarjeta no registra movimientos").toString());
        JsonObject r = estado(0, ""), ultimo = new JsonObject(), m = movs.get(0).getAsJsonObject();
        ultimo.addProperty("fecha", m.get("fecha").getAsString());
        ultimo.addProperty("saldo", "$ " + m.get("saldo").getAsString());
        r.add("ultimoSaldo", ultimo);
        return asmx(r.toString());
    }

    static Object operaciones(StandIn.Req q) {
        String[] user = q.params.getOrDefault("dataUser", "").split("-", 2);
        JsonObject card = user.length == 2 && user[0].length() >= 16 ? cards.get(user[0].substring(0, 16)) : null;
        JsonObject r;
        synchronized (Tarjetas.class) {
            if (card == null || card.get("dni").getAsString().isEmpty() || !card.get("dni").getAsString().equals(user[1])) {
                r = estado(1, "Los datos ingresados no corresponden a una tarjeta personalizada");
                r.add("movimientos", new JsonArray());
            } else {
                r = estado(0, "");
                r.add("movimientos", movimientos(card));
            }
        }
        return asmx(r.toString());
    }

    static Object registro(StandIn.Req q) {
        String tarjeta = q.params.getOrDefault("tarjeta", ""), dni = q.params.getOrDefault("dni", ""), mail = q.params.getOrDefault("mail", "");
        if (!cards.containsKey(tarjeta) || dni.isEmpty() || !mail.contains("@")) return asmx("INVALIDO");
        String code = String.format("%04d", random.nextInt(10000));
        pending.put(tarjeta, new String[]{dni, code});
        mails.put(mail, "Su código de verificación es " + code);
        return asmx("OK");
    }

    static Object verificar(StandIn.Req q) {
        String tarjeta = q.params.getOrDefault("tarjeta", "");
        String[] p = pending.get(tarjeta);
        if (p == null || !p[0].equals(q.params.get("dni")) || !p[1].equals(q.params.get("verificacion"))) return asmx("INVALIDO");
        pending.remove(tarjeta);
        synchronized (Tarjetas.class) {
            cards.get(tarjeta).addProperty("dni", p[0]);
        }
        return asmx("OK");
    }
}
