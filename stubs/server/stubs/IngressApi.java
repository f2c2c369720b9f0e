// Stands in for the entry-restriction API (https://api.example/api/function/ingress/v1.0/<app>.json).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Answers the restriction rules of the app named in the path from stubs/data/ingress/<app>.json; an app with
 * no rules gets 404 with {"error":…}.
 */
final class IngressApi {
    private IngressApi() {}

    static void register() {
        StubServers.host("api.example", IngressApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/function/ingress/v1.0/";
        String app = path.startsWith(prefix) && path.endsWith(".json") ? path.substring(prefix.length(), path.length() - 5) : "";
        if (!app.matches("[A-Za-z0-9_]+") || !Files.isRegularFile(StubServers.DATA.resolve("ingress/" + app + ".json"))) {
            StubServers.send(exchange, 404, "application/json", "{\"error\":\"unknown app\"}");
            return;
        }
        StubServers.serveFile(exchange, "/ingress/" + app + ".json");
    }
}
