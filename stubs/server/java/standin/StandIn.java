// Stand-in for the servers the app calls (its own server 203.0.113.10 and the public hosts), for tests and the start
// on this machine. The JVM reaches it through settings alone (pom.xml argLine): a SOCKS proxy on 127.0.0.1:PORT and a
// hosts file (stubs/server/hosts) that maps every host name the code names to 127.0.0.1. The SOCKS side takes
// SOCKS4/4a/5 CONNECT and relays the bytes to an internal HTTP server, or for port 443 to an internal HTTPS server
// with a certificate made at start for the names of the hosts file and made trusted by this JVM (or, for a port that
// ports names, such as FTP's, to the loopback port serving it). Requests are answered by Host header and path: a
// handler registered with on(host, path, handler) (a path ending in / takes what follows it), else a file under
// stubs/server/www for the app's own host, else 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    /** The SOCKS port that pom.xml's argLine names (a free one is taken when another run holds it). */
    public static final int PORT = Integer.getInteger("socksProxyPort", 1086);
    /** The app's own server. */
    public static final String APP = "203.0.113.10";

    /** One request as a handler sees it. */
    public static final class Req {
        public String method, host, path, query, body;
        /** Query string and form body parameters. */
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Status and content type of the reply; the type is guessed from the reply when left null. */
        public int status = 200;
        public String type;
    }

    /** Answers a request: a String, byte[] or File, or null for 404. */
    public interface Handler {
        Object answer(Req q) throws Exception;
    }

    static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Other ports a CONNECT may ask for, each to the loopback port that serves it (the FTP stand-in's). */
    static final Map<Integer, Integer> ports = new ConcurrentHashMap<>();
    static File dir, work;
    static ExecutorService pool;
    private static boolean started;

    /** Registers the answer for one host and path. */
    static void on(String host, String path, Handler h) {
        handlers.put(host + path, h);
    }

    static void routes() throws Exception {
        City.open(new File(dir, "city.sql"), new File(work, "tup.dbOLD"));
        on(APP, "/movirosario/tup.dbOLD", q -> City.file);
        on(APP, "/movirosario/idlineas.json", q -> City.idLineas());
        on(APP, "/movirosario/lineas.json", q -> City.lineas());
        on("clswrosario.smartmovepro.net", "/ModuloParadas/SWParadas.asmx", SWParadas::answer);
        MenuTwoHosts.routes();
        AccesibleHosts.routes();
        Tarjetas.routes(new File(dir, "tarjetas.json"));
        Horarios.routes();
        RegistroMovi.routes();
        EstadisticaHosts.routes();
        FranquiciasHosts.routes(new File(dir, "franquicias.json"), new File(work, "ftp"));
        ComoLlegoHosts.routes();
        RecorridosHosts.routes();
        TrayectoHosts.routes();
    }

    /**
     * Starts the stand-in once per JVM. Robolectric loads test classes in its own class loaders, so the work is
     * handed to the copy of this class in the system class loader.
     */
    public static void start() {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (StandIn.class.getClassLoader() != sys) {
            try {
                sys(StandIn.class, "start", new Class<?>[0]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        synchronized (StandIn.class) {
            if (started) return;
            try {
                dir = new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile();
                work = new File(dir, "../../target/standin").getCanonicalFile();
                work.mkdirs();
                pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin");
                    t.setDaemon(true);
                    t.setContextClassLoader(sys);
                    return t;
                });
                routes();
                InetAddress lo = InetAddress.getLoopbackAddress();
                HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
                http.createContext("/", StandIn::serve);
                http.setExecutor(pool);
                http.start();
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls()));
                https.createContext("/", StandIn::serve);
                https.setExecutor(pool);
                https.start();
                ServerSocket socks;
                try {
                    socks = new ServerSocket(PORT, 50, lo);
                } catch (BindException e) {
                    // Another test run holds the port: take a free one, and point this JVM's SOCKS setting at it.
                    socks = new ServerSocket(0, 50, lo);
                    System.setProperty("socksProxyPort", String.valueOf(socks.getLocalPort()));
                }
                ServerSocket proxy = socks;
                int httpPort = http.getAddress().getPort(), httpsPort = https.getAddress().getPort();
                pool.execute(() -> {
                    while (true) {
                        try {
                            Socket s = proxy.accept();
                            pool.execute(() -> socks(s, httpPort, httpsPort));
                        } catch (Exception e) {
                            return;
                        }
                    }
                });
                started = true;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers did not start (SOCKS port " + PORT + ")", e);
            }
        }
    }

    /** Makes a certificate for every name of the hosts file, and makes this JVM's https clients trust it. */
    static SSLContext tls() throws Exception {
        File ks = new File(work, "standin.p12"), ts = new File(work, "trust.p12");
        char[] pw = "standin".toCharArray();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String line : Files.readAllLines(new File(dir, "hosts").toPath())) {
            String[] w = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < w.length; i++) if (!w[i].equals("localhost")) san.append(",dns:").append(w[i]);
        }
        Files.deleteIfExists(ks.toPath());
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + log);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, pw);
        }
        Certificate cert = keys.getCertificate("standin");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, pw);
        trust.setCertificateEntry("standin", cert);
        try (OutputStream out = new FileOutputStream(ts)) {
            trust.store(out, pw);
        }
        // Each https client of this JVM builds its default trust managers from these properties (under Robolectric
        // the default SSL context is Conscrypt's, which takes them from the JDK's PKIX TrustManagerFactory).
        System.setProperty("javax.net.ssl.trustStore", ts.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        // With Conscrypt as the first provider (Robolectric's), the JDK's own TLS fails to start, so take Conscrypt's.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext server = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS reads its curves once, from the first provider: do it now, before Robolectric puts Conscrypt first.
        server.createSSLEngine();
        return server;
    }

    /** Calls a static method of the copy of class c that the system class loader holds (see start()). */
    static Object sys(Class<?> c, String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        return ClassLoader.getSystemClassLoader().loadClass(c.getName()).getMethod(name, types).invoke(null, args);
    }

    /** One SOCKS4/4a/5 CONNECT: answers success and relays to the internal server for the asked port. */
    static void socks(Socket s, int httpPort, int httpsPort) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            int port;
            // A first byte of 4 is taken as SOCKS4 or 4a; any other byte is treated as SOCKS5
            // without a version check.
            if (in.readUnsignedByte() == 4) {
                // The command byte is ignored, so a BIND request is granted as if it were a
                // CONNECT. A SOCKS4 server would reply 0x5b to a request it rejects.
                in.readUnsignedByte();
                port = in.readUnsignedShort();
                byte[] ip = new byte[4];
                in.readFully(ip);
                while (in.readByte() != 0) { }  // user id
                if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] != 0) while (in.readByte() != 0) { }  // 4a host
                // Every request is granted (0x5a), and the asked address is never used: only the
                // port picks the internal server. A SOCKS server would connect to the address the
                // client asked for.
                out.write(new byte[]{0, 0x5a, 0, 0, 0, 0, 0, 0});
            } else {
                in.readFully(new byte[in.readUnsignedByte()]);  // methods
                // Method 0 (no authentication) is chosen whatever methods the client listed. A
                // SOCKS5 server answers 0xFF when none of the offered methods is acceptable.
                out.write(new byte[]{5, 0});
                // The version, command and reserved bytes go unchecked, so BIND and UDP ASSOCIATE
                // are also answered as a successful CONNECT.
                in.readUnsignedByte();
                in.readUnsignedByte();
                in.readUnsignedByte();
                int atyp = in.readUnsignedByte();
                in.readFully(new byte[atyp == 1 ? 4 : atyp == 4 ? 16 : in.readUnsignedByte()]);
                port = in.readUnsignedShort();
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            }
            out.flush();
            try (Socket t = new Socket(Proxy.NO_PROXY)) {
                t.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), ports.getOrDefault(port, port == 443 ? httpsPort : httpPort)));
                pool.execute(() -> pump(c, t));
                pump(t, c);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception e) {
            // closed
        }
    }

    static void serve(HttpExchange x) {
        try (x) {
            Req q = new Req();
            q.method = x.getRequestMethod();
            q.host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            q.path = x.getRequestURI().getPath();
            q.query = x.getRequestURI().getRawQuery();
            q.body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            params(q.params, q.query);
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) params(q.params, q.body);
            Handler h = handlers.get(q.host + q.path);
            if (h == null) h = handlers.get(q.host + q.path.substring(0, q.path.lastIndexOf('/') + 1));
            Object r = null;
            try {
                if (h != null) r = h.answer(q);
                else if (q.host.equals(APP)) r = file(q.path);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (r == null) {
                send(x, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] b = r instanceof byte[] ? (byte[]) r : r instanceof File ? Files.readAllBytes(((File) r).toPath())
                    : r.toString().getBytes(StandardCharsets.UTF_8);
            String type = q.type;
            if (type == null) {
                String t = r instanceof String ? ((String) r).trim() : "";
                type = r instanceof String ? (t.startsWith("<") ? "text/xml" : t.startsWith("{") || t.startsWith("[")
                        ? "application/json" : "text/plain") + "; charset=utf-8" : "application/octet-stream";
                if (r instanceof File && ((File) r).getName().endsWith(".json")) type = "application/json; charset=utf-8";
                if (r instanceof File && ((File) r).getName().endsWith(".html")) type = "text/html; charset=utf-8";
            }
            send(x, q.status, type, b);
        } catch (Exception e) {
            // the client went away
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }

    /** A file of stubs/server/www by path, or null. */
    static File file(String path) throws Exception {
        File www = new File(dir, "www").getCanonicalFile(), f = new File(www, path).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(www.getPath() + File.separator) ? f : null;
    }

    static void params(Map<String, String> m, String s) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }
}
