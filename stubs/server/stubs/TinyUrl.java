// Stands in for the short-link service TinyURL (https://tinyurl.com/api-create.php?url=<long URL>).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * api-create.php?url=<long URL> answers, as plain text, https://tinyurl.com/<code> for that URL (the same code
 * each time it is asked again); GET /<code> redirects (301) to the long URL, 404 for an unknown code.
 * 400 "Error" without a url. The links made live as long as the JVM.
 */
final class TinyUrl {
    private static final Map<String, String> LINKS = new LinkedHashMap<>();

    private TinyUrl() {}

    static void register() {
        StubServers.host("tinyurl.com", TinyUrl::handle);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api-create.php")) {
            String url = StubServers.params(exchange).get("url");
            if (url == null || url.isEmpty()) {
                StubServers.send(exchange, 400, "text/plain", "Error");
                return;
            }
            String code = null;
            for (Map.Entry<String, String> link : LINKS.entrySet()) {
                if (link.getValue().equals(url)) {
                    code = link.getKey();
                }
            }
            if (code == null) {
                code = "s" + Integer.toString(1296 + LINKS.size(), 36);
                LINKS.put(code, url);
            }
            StubServers.send(exchange, 200, "text/plain", "https://tinyurl.com/" + code);
            return;
        }
        String url = LINKS.get(path.substring(1));
        if (url == null) {
            StubServers.send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Location", url);
        StubServers.send(exchange, 301, "text/plain", "");
    }
}
