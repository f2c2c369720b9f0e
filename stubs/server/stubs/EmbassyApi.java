// Stands in for the embassy API (https://embassy-api.example/api/embassy/v1.0/?cc=<country>&lang=<app language>).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Answers {"count":n,"embassies":[...]} with the offices in Japan of the country cc, from
 * stubs/data/embassy/embassies.json, names and addresses in Japanese for lang JP, else in English.
 * Without cc it answers 400 with an error.
 */
final class EmbassyApi {
    private EmbassyApi() {}

    static void register() {
        StubServers.host("embassy-api.example", EmbassyApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.params(exchange);
        String cc = query.get("cc");
        if (!exchange.getRequestURI().getPath().startsWith("/api/embassy/v1.0") || cc == null || cc.isEmpty()) {
            StubServers.send(exchange, 400, "application/json", "{\"error\":\"cc is required\"}");
            return;
        }
        String text = "JP".equals(query.get("lang")) ? "ja" : "en";
        JsonArray embassies = new JsonArray();
        JsonObject data = JsonParser.parseString(String.join("\n", StubServers.lines("embassy/embassies.json"))).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("embassies")) {
            JsonObject office = e.getAsJsonObject().deepCopy();
            if (office.remove("cc").getAsString().equalsIgnoreCase(cc)) {
                office.add("name", office.getAsJsonObject("name").get(text));
                office.add("address", office.getAsJsonObject("address").get(text));
                embassies.add(office);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", embassies.size());
        answer.add("embassies", embassies);
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }
}
