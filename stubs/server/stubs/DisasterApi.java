// Stands in for the disaster information API (https://bosai-cloud.com/api/v1/...): earthquakes, eruptions, weather warnings, push settings.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers from stubs/data/disaster: the earthquake list (intensity class from..to, newest first, at most
 * limit), one earthquake or volcano by its code, the volcano list, the warnings in force for a
 * municipality (full or short code, or the one nearest to lat_lon) of at least the asked type, and
 * push settings kept per destination. Texts come in the languages asked for (lang), others empty.
 * A request without the registered x-api-key gets 403.
 */
final class DisasterApi {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] LANGS = {"ja", "en", "ko", "zhs", "zht"};
    static final Map<String, JsonObject> SETTINGS = new ConcurrentHashMap<>();

    private DisasterApi() {}

    static void register() {
        StubServers.host("bosai-cloud.com", DisasterApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String key = StubServers.lines("disaster/api-key.txt").get(0).trim();
        if (!key.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            StubServers.send(exchange, 403, "application/json", "{\"message\":\"Forbidden\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StubServers.params(exchange);
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? JsonParser.parseString(new String(StubServers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        String lang = query.containsKey("lang") ? query.get("lang") : body.has("lang") ? body.get("lang").getAsString() : "ja,en,ko,zhs,zht";
        Set<String> langs = new HashSet<>(Arrays.asList(lang.split(",")));
        JsonObject answer;
        if (path.equals("/api/v1/earthquake/list")) {
            answer = earthquakes(query, langs);
        } else if (path.startsWith("/api/v1/earthquake/detail/")) {
            answer = earthquake(path.substring("/api/v1/earthquake/detail/".length()), langs);
        } else if (path.equals("/api/v1/eruption/list")) {
            answer = eruptions(langs);
        } else if (path.startsWith("/api/v1/eruption/detail/")) {
            answer = eruption(path.substring("/api/v1/eruption/detail/".length()), langs);
        } else if (path.equals("/api/v1/warning") && body.size() > 0) {
            answer = warnings(body, langs);
        } else if (path.equals("/api/v1/settings") && body.size() > 0) {
            answer = settings(body);
        } else {
            answer = null;
        }
        if (answer == null) {
            StubServers.send(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
        } else {
            StubServers.send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer));
        }
    }

    static JsonObject data(String name) throws IOException {
        return JsonParser.parseString(String.join("\n", StubServers.lines("disaster/" + name))).getAsJsonObject();
    }

    /** Puts each text {ja,en,...} of from under name_ja, name_en, ... ("" for a language not asked for). */
    static void texts(JsonObject to, String name, JsonElement from, Set<String> langs) {
        for (String l : LANGS) {
            to.add(name + "_" + l, from == null || from.isJsonNull() ? from
                    : GSON.toJsonTree(langs.contains(l) ? from.getAsJsonObject().get(l).getAsString() : ""));
        }
    }

    static JsonObject earthquakes(Map<String, String> query, Set<String> langs) throws IOException {
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        int from = Integer.parseInt(query.getOrDefault("from", "1"));
        int to = Integer.parseInt(query.getOrDefault("to", "9"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data("earthquakes.json").getAsJsonArray("earthquakes")) {
            JsonObject q = e.getAsJsonObject();
            int intensity = q.get("intensity").getAsInt();
            if (intensity >= from && intensity <= to) {
                found.add(q);
            }
        }
        found.sort((a, b) -> b.get("occurred_value").getAsString().compareTo(a.get("occurred_value").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject q : found.subList(0, Math.min(limit, found.size()))) {
            JsonObject item = new JsonObject();
            item.add("code", q.get("code"));
            item.add("occurred_value", q.get("occurred_value"));
            texts(item, "epicenter", q.get("epicenter"), langs);
            texts(item, "max", q.get("max"), langs);
            boolean tsunami = q.getAsJsonArray("major_warnings").size() + q.getAsJsonArray("warnings").size()
                    + q.getAsJsonArray("advisories").size() > 0;
            item.addProperty("with_tsunami", tsunami ? 1 : 0);
            // In this stub every listed earthquake is marked as not cancelled and gets empty
            // cancel texts, whereas the real API uses these fields to flag reports that were
            // cancelled.
            item.addProperty("is_cancel", 0);
            texts(item, "cancel", blank(), langs);
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("earthquakes", list);
        return answer;
    }

    static JsonObject blank() {
        JsonObject none = new JsonObject();
        for (String l : LANGS) {
            none.addProperty(l, "");
        }
        return none;
    }

    static JsonObject earthquake(String code, Set<String> langs) throws IOException {
        JsonObject data = data("earthquakes.json");
        for (JsonElement e : data.getAsJsonArray("earthquakes")) {
            JsonObject q = e.getAsJsonObject();
            if (!q.get("code").getAsString().equals(code)) {
                continue;
            }
            JsonObject detail = new JsonObject();
            detail.add("code", q.get("code"));
            for (Map.Entry<String, JsonElement> title : data.getAsJsonObject("titles").entrySet()) {
                texts(detail, title.getKey(), title.getValue(), langs);
            }
            detail.add("occurred_value", q.get("occurred_value"));
            detail.add("magnitude_value", q.get("magnitude_value"));
            texts(detail, "epicenter_value", q.get("epicenter"), langs);
            texts(detail, "depth_value", q.get("depth"), langs);
            texts(detail, "max_value", q.get("max"), langs);
            texts(detail, "tsunami_message", q.get("tsunami_message"), langs);
            for (String list : new String[] {"major_warnings", "warnings", "advisories"}) {
                JsonArray areas = new JsonArray();
                for (JsonElement area : q.getAsJsonArray(list)) {
                    JsonObject named = new JsonObject();
                    texts(named, "name", area.getAsJsonObject().get("name"), langs);
                    areas.add(named);
                }
                detail.add(list, areas);
            }
            detail.addProperty("is_cancel", 0);
            texts(detail, "cancel", blank(), langs);
            JsonObject answer = new JsonObject();
            answer.add("earthquake_detail", detail);
            return answer;
        }
        return null;
    }

    static JsonObject eruptions(Set<String> langs) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : data("eruptions.json").getAsJsonArray("volcanoes")) {
            JsonObject v = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("volcano_code", v.get("volcano_code"));
            item.add("occurred_value", v.get("occurred_value"));
            texts(item, "volcano_name", v.get("volcano_name"), langs);
            texts(item, "type", v.get("type"), langs);
            texts(item, "level", v.get("level"), langs);
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("eruptions", list);
        return answer;
    }

    static JsonObject eruption(String code, Set<String> langs) throws IOException {
        JsonObject data = data("eruptions.json");
        for (JsonElement e : data.getAsJsonArray("volcanoes")) {
            JsonObject v = e.getAsJsonObject();
            if (!v.get("volcano_code").getAsString().equals(code)) {
                continue;
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("volcano_code", code);
            for (Map.Entry<String, JsonElement> title : data.getAsJsonObject("titles").entrySet()) {
                texts(detail, title.getKey(), title.getValue(), langs);
            }
            detail.add("occurred_value", v.get("occurred_value"));
            texts(detail, "volcano_name_value", v.get("volcano_name"), langs);
            texts(detail, "type_value", v.get("type"), langs);
            detail.add("level_value", v.get("level_value"));
            texts(detail, "level_text", v.get("level_text"), langs);
            detail.add("volcano_latitude", v.get("volcano_latitude"));
            detail.add("volcano_longitude", v.get("volcano_longitude"));
            JsonObject answer = new JsonObject();
            answer.add("eruption_detail", detail);
            return answer;
        }
        return null;
    }

    /** The municipality the request names by its codes (a short one has no village_code), or nearest to lat_lon. */
    static JsonObject municipality(JsonObject request) throws IOException {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : data("municipalities.json").getAsJsonArray("municipalities")) {
            JsonObject m = e.getAsJsonObject();
            if (request.has("municipality") && !request.get("municipality").isJsonNull()) {
                JsonObject code = request.getAsJsonObject("municipality");
                boolean same = true;
                for (String part : new String[] {"region_code", "prefecture_code", "city_code", "village_code"}) {
                    same &= !code.has(part) || code.get(part).getAsInt() == m.get(part).getAsInt();
                }
                if (same) {
                    return m;
                }
            } else if (request.has("lat_lon") && !request.get("lat_lon").isJsonNull()) {
                JsonObject at = request.getAsJsonObject("lat_lon");
                double distance = Math.hypot(at.get("lat").getAsDouble() - m.get("lat").getAsDouble(),
                        at.get("lon").getAsDouble() - m.get("lon").getAsDouble());
                if (distance < bestDistance) {
                    best = m;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    static JsonObject warnings(JsonObject request, Set<String> langs) throws IOException {
        JsonObject m = municipality(request);
        if (m == null) {
            return null;
        }
        int type = request.has("type") ? request.get("type").getAsInt() : 1;
        JsonArray list = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("warnings")) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("type").getAsInt() >= type) {
                JsonObject item = new JsonObject();
                item.add("type", w.get("type"));
                texts(item, "warning_name", w.get("name"), langs);
                texts(item, "municipality_name", m.get("name"), langs);
                list.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("warnings", list);
        return answer;
    }

    static JsonObject settings(JsonObject request) throws IOException {
        boolean byPosition = request.getAsJsonObject("municipality").get("city_code").getAsString().isEmpty();
        JsonObject m = municipality(byPosition ? without(request, "municipality") : request);
        if (m == null) {
            return null;
        }
        // In this stub, push settings are only kept in memory under the new destination, replacing
        // the old destination's entry, and no push message is ever sent, unlike the real service,
        // which delivers notifications to registered destinations.
        SETTINGS.remove(request.get("old_destination").getAsString());
        SETTINGS.put(request.get("new_destination").getAsString(), request);
        JsonObject municipality = new JsonObject();
        for (String part : new String[] {"region_code", "prefecture_code", "city_code", "village_code"}) {
            municipality.add(part, m.get(part));
        }
        texts(municipality, "name", m.get("name"), new HashSet<>(Arrays.asList(LANGS)));
        JsonObject answer = new JsonObject();
        answer.add("municipality", municipality);
        return answer;
    }

    static JsonObject without(JsonObject request, String name) {
        JsonObject copy = request.deepCopy();
        copy.remove(name);
        return copy;
    }
}
