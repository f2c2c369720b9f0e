// Stands in for the legal documents on the resource server (regaldocs/<area>/<version>/regal_<lang>.html, privacy_<lang>.html).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves stubs/data/regaldocs/<area>/<version>/<regal|privacy>.html for any of the app's language codes
 * (the documents are in English only); an unknown area, version or document gets 404.
 */
final class RegalDocs {
    private static final Pattern DOC = Pattern.compile("/regaldocs/(\\d+)/(\\d+)/(regal|privacy)_(JP|EN|KR|zh-TW|zh-CN)\\.html");

    private RegalDocs() {}

    static void register() {
        StubServers.path("/regaldocs/", RegalDocs::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Matcher m = DOC.matcher(exchange.getRequestURI().getPath());
        String file = m.matches() ? "regaldocs/" + m.group(1) + "/" + m.group(2) + "/" + m.group(3) + ".html" : null;
        if (file == null || !Files.isRegularFile(StubServers.DATA.resolve(file))) {
            StubServers.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StubServers.serveFile(exchange, "/" + file);
    }
}
