// Stands in for the hotel provider's credit image and service page (www.jalan.net), shown by the detail screen of a hotel.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Serves the files under stubs/data/credits/jalan/ by path (the credit GIF; the .do service page as HTML); else 404. */
final class ProviderCredits {
    private ProviderCredits() {}

    static void register() {
        StubServers.host("www.jalan.net", ProviderCredits::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path page = StubServers.DATA.resolve("credits/jalan" + path).normalize();
        if (path.endsWith(".do") && page.startsWith(StubServers.DATA) && Files.isRegularFile(page)) {
            StubServers.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
            return;
        }
        StubServers.serveFile(exchange, "credits/jalan" + path);
    }
}
