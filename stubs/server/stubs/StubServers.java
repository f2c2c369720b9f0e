package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the servers the app talks to, which can't be had here. Everything listens on this machine:
 * - 127.0.0.1:18080, the app's own content and resource servers (the server_*_url strings point here);
 *   handlers by path prefix, else the files under stubs/data;
 * - 127.0.0.1:80 and :443, the outside hosts named in the code, which stubs/hosts maps to 127.0.0.1
 *   (-Djdk.net.hosts.file); handlers by host name. The https certificate is made at start for those
 *   names and trusted through javax.net.ssl.trustStore.
 * Tests and the start command call start() first; it serves one JVM and stays up.
 */
public final class StubServers {
    public static final int PORT = 18080;
    static final Path DATA = Paths.get("stubs/data").toAbsolutePath();
    static final Map<String, HttpHandler> PATHS = new TreeMap<>((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
    static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();
    private static boolean started;

    private StubServers() {}

    /** The stand-ins: each registers its paths on the app's server or its outside host names. */
    static void routes() {
        EventApi.register();
        SeasonsApi.register();
        JalanApi.register();
        LocalSearchApi.register();
        GurunaviApi.register();
        BannerTabApi.register();
        WeatherApi.register();
        OptCheckApi.register();
        DownloadJ2G.register();
        RssFeeds.register();
        TwitterApi.register();
        StampRallyPrize.register();
        TinyUrl.register();
        ProviderCredits.register();
        DisasterApi.register();
        EmbassyApi.register();
        GuideSite.register();
        WifiServices.register();
        MascotResources.register();
        AppLogServer.register();
        IngressApi.register();
        RegalDocs.register();
    }

    /** A handler for requests to the app's server whose path starts with prefix. */
    public static void path(String prefix, HttpHandler handler) {
        PATHS.put(prefix, handler);
    }

    /** A handler for requests to an outside host (http on port 80, https on 443). */
    public static void host(String name, HttpHandler handler) {
        HOSTS.put(name, handler);
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        routes();
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        app.createContext("/", StubServers::servePath);
        app.start();

        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", StubServers::serveHost);
        plain.start();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        secure.createContext("/", StubServers::serveHost);
        secure.start();
    }

    /** A key pair for every name in stubs/hosts, made now with the JDK's keytool, and trusted. */
    static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("stub-tls", ".p12");
        store.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && !parts[0].startsWith("#")) {
                san.append(",dns:").append(parts[1]);
            }
        }
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stub", "-ext", san.toString(), "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "stubpass", "-keypass", "stubpass")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // From here on, the JVM's default SSL context trusts only this generated certificate, not
        // the platform's usual certificate authorities. Default https connections to a host that
        // stubs/hosts does not send here would therefore fail their handshake.
        SSLContext.setDefault(context);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    static void servePath(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, HttpHandler> route : PATHS.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(exchange);
                    return;
                }
            }
            serveFile(exchange, path);
        } finally {
            exchange.close();
        }
    }

    static void serveHost(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stand-in for " + host);
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** A file under stubs/data, as it is. */
    public static void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = DATA.resolve(path.replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    static String contentType(String name) {
        return name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".xml") ? "text/xml; charset=utf-8" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }

    /** The query string's and (for a form POST) the body's parameters. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static final Map<HttpExchange, byte[]> BODIES = new java.util.WeakHashMap<>();

    /** The request body (read once, kept for later calls). */
    public static synchronized byte[] body(HttpExchange exchange) throws IOException {
        byte[] body = BODIES.get(exchange);
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = out.toByteArray();
            BODIES.put(exchange, body);
        }
        return body;
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Lines of a data file under stubs/data. */
    public static List<String> lines(String name) throws IOException {
        return Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8);
    }
}
