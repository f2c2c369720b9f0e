// Stands in for the app's log servers: the behaviour log (R.string.log_send_url), the location-log upload ({base}uploadlog.php) and the error-log WebDAV store (https://logs.example/test_dav/).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * - GET /api/log/v1.0/send.php?FUNCTION_ID=..&SCREEN_ID=..&ACTION_ID=..&LOG_TYPE=..&DATA_TYPE=..&…: one
 *   behaviour log; 200 when the five required ids are numbers, else 400.
 * - POST /uploadlog.php (form udid, attribute, log): location logs, one CSV line a point; 200 when udid is
 *   given, attribute has its 11 fields and every log line its 11, else 400.
 * - PUT https://logs.example/test_dav/<name>.zip: an error-log zip; needs Basic auth with the user and
 *   password of stubs/data/logs/webdav-user.txt (else 401), a name error_<area>_android_… .zip (else 403) and a
 *   zip body with at least one entry (else 400); 201 when stored.
 * What was accepted is kept for the run: {@link #received()} lists "kind name-or-query" lines.
 */
public final class AppLogServer {
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    private AppLogServer() {}

    static void register() {
        StubServers.path("/api/log/v1.0/send.php", AppLogServer::behaviourLog);
        StubServers.path("/uploadlog.php", AppLogServer::locationLog);
        StubServers.host("logs.example", AppLogServer::errorLog);
    }

    /** What the servers accepted so far, oldest first. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    static void behaviourLog(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        for (String key : new String[]{"FUNCTION_ID", "SCREEN_ID", "ACTION_ID", "LOG_TYPE", "DATA_TYPE"}) {
            if (!p.getOrDefault(key, "").matches("\\d+")) {
                StubServers.send(exchange, 400, "text/plain", "missing " + key);
                return;
            }
        }
        RECEIVED.add("log " + exchange.getRequestURI().getRawQuery());
        StubServers.send(exchange, 200, "text/plain", "OK");
    }

    static void locationLog(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        String log = p.getOrDefault("log", "");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && !p.getOrDefault("udid", "").isEmpty()
                && p.getOrDefault("attribute", "").trim().split(",", -1).length == 11 && !log.isEmpty();
        for (String line : log.split("\n")) {
            ok &= line.isEmpty() || line.split(",", -1).length == 11;
        }
        if (!ok) {
            StubServers.send(exchange, 400, "text/plain", "bad location log");
            return;
        }
        RECEIVED.add("location " + p.get("udid") + " " + log.trim().split("\n").length);
        StubServers.send(exchange, 200, "text/plain", "OK");
    }

    static void errorLog(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String user = StubServers.lines("logs/webdav-user.txt").get(0).trim();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))) {
            StubServers.send(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        if (!"PUT".equals(exchange.getRequestMethod()) || !path.startsWith("/test_dav/") || !name.matches("error_\\d+_android_.*\\.zip")) {
            StubServers.send(exchange, 403, "text/plain", "forbidden");
            return;
        }
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(StubServers.body(exchange)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries++;
            }
        }
        if (entries == 0) {
            StubServers.send(exchange, 400, "text/plain", "not a zip");
            return;
        }
        RECEIVED.add("errorlog " + name);
        StubServers.send(exchange, 201, "text/plain", "Created");
    }
}
