// Stands in for the resource server's mascot folder (resources/<area>/doc/mascot/): mascot.json, ar_stamprally_mascot.json and their pictures, behind the mascot basic-auth login.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Files of stubs/data/mascot/&lt;area&gt;/ for a request with the login of stubs/data/mascot/login.txt; 401 otherwise. */
final class MascotResources {
    private static final String PREFIX = "/resources/1/doc/mascot/";

    private MascotResources() {}

    static void register() {
        StubServers.path(PREFIX, MascotResources::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String login = "Basic " + Base64.getEncoder().encodeToString(StubServers.lines("mascot/login.txt").get(0).trim().getBytes(StandardCharsets.UTF_8));
        if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mascot\"");
            StubServers.send(exchange, 401, "text/plain", "login required");
            return;
        }
        StubServers.serveFile(exchange, "mascot/1/" + exchange.getRequestURI().getPath().substring(PREFIX.length()));
    }
}
