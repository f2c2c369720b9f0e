// Stands in for the content server's stamp-rally prize-code check (api/stampRally/v1.0/checkDeletePass.php).
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * GET api/stampRally/v1.0/checkDeletePass.php?appversion=&sid=<course itemid>&delete_password=<code>, header
 * X-auth-api-key. Answers {"sid":sid,"status":true} when the code is the one stubs/data/stamprally/prize-codes.tsv
 * holds for that course, else status false; 401 without the key of stubs/data/stamprally/api-key.txt.
 */
final class StampRallyPrize {
    private StampRallyPrize() {}

    static void register() {
        StubServers.path("/api/stampRally/v1.0/checkDeletePass.php", StampRallyPrize::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String key = StubServers.lines("stamprally/api-key.txt").get(0).trim();
        if (!key.equals(exchange.getRequestHeaders().getFirst("X-auth-api-key"))) {
            StubServers.send(exchange, 401, "application/json", "{\"error\":\"bad api key\"}");
            return;
        }
        Map<String, String> query = StubServers.params(exchange);
        String sid = query.getOrDefault("sid", "");
        String code = query.getOrDefault("delete_password", "");
        boolean status = false;
        for (String line : StubServers.lines("stamprally/prize-codes.tsv")) {
            String[] cols = line.split("\t");
            if (!line.startsWith("#") && cols.length == 2 && cols[0].equals(sid) && cols[1].equals(code)) {
                status = true;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("sid", sid);
        answer.addProperty("status", status);
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }
}
