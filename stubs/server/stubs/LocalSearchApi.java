// Stands in for the local search used for free Wi-Fi spots (map.yahooapis.jp/search/local/V1/localSearch, search.olp.yahooapis.jp/OpenLocalPlatform/V1/localSearch).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in the service's JSON (ResultInfo, Feature) from stubs/data/localsearch/spots.tsv: the spots of
 * the cassette cid, the one uid when given, else those within dist km of lat/lon (when given), of industry
 * code gc (a prefix of the spot's genre) and holding every word of query, nearest first (sort=dist), from
 * start (1-based), at most results (10 when missing, as the service does). No appid: 403 with an Error.
 */
final class LocalSearchApi {
    private LocalSearchApi() {}

    static void register() {
        StubServers.host("map.yahooapis.jp", LocalSearchApi::handle);
        StubServers.host("search.olp.yahooapis.jp", LocalSearchApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        if (p.getOrDefault("appid", "").isEmpty()) {
            StubServers.send(exchange, 403, "application/json", "{\"Error\":{\"Message\":\"appid is required\"}}");
            return;
        }
        String cid = p.getOrDefault("cid", "");
        String uid = p.getOrDefault("uid", "");
        String gc = p.getOrDefault("gc", "");
        String[] words = p.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        Double lat = BannerTabApi.number(p.get("lat"));
        Double lon = BannerTabApi.number(p.get("lon"));
        double dist = p.containsKey("dist") ? BannerTabApi.orZero(BannerTabApi.number(p.get("dist"))) : 20;
        List<String[]> found = new ArrayList<>();
        for (String[] s : SeasonsApi.rows("localsearch/spots.tsv")) {
            String text = (s[2] + " " + s[6] + " " + s[7] + " " + s[9]).toLowerCase(Locale.ROOT);
            boolean hasWords = true;
            for (String word : words) {
                hasWords &= text.contains(word);
            }
            boolean near = lat == null || lon == null
                    || BannerTabApi.km(lat, lon, Double.parseDouble(s[3]), Double.parseDouble(s[4])) <= dist;
            if (s[0].equals(cid) && (uid.isEmpty() ? near && s[5].startsWith(gc) && hasWords : uid.equals(s[1]))) {
                found.add(s);
            }
        }
        if (lat != null && lon != null && "dist".equals(p.get("sort"))) {
            found.sort(Comparator.comparingDouble(s -> BannerTabApi.km(lat, lon, Double.parseDouble(s[3]), Double.parseDouble(s[4]))));
        }
        Double startValue = BannerTabApi.number(p.get("start"));
        int start = startValue == null ? 1 : Math.max(1, startValue.intValue());
        int results = BannerTabApi.number(p.get("results")) == null ? 10 : BannerTabApi.number(p.get("results")).intValue();
        JsonArray features = new JsonArray();
        for (int i = start - 1; i < found.size() && features.size() < results; i++) {
            features.add(feature(found.get(i)));
        }
        JsonObject info = new JsonObject();
        info.addProperty("Count", String.valueOf(features.size()));
        info.addProperty("Total", String.valueOf(found.size()));
        info.addProperty("Start", String.valueOf(start));
        info.addProperty("Status", "200");
        info.addProperty("Description", "local search");
        info.addProperty("Copyright", "stub");
        info.addProperty("Latency", "0.001");
        JsonObject answer = new JsonObject();
        answer.add("ResultInfo", info);
        if (features.size() > 0) {
            answer.add("Feature", features);
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    static JsonObject feature(String[] s) {
        JsonObject f = new JsonObject();
        f.addProperty("Id", s[1]);
        f.addProperty("Gid", "g" + s[1]);
        f.addProperty("Name", s[2]);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("Type", "point");
        geometry.addProperty("Coordinates", s[4] + "," + s[3]);
        f.add("Geometry", geometry);
        JsonArray category = new JsonArray();
        category.add(s[6]);
        f.add("Category", category);
        f.addProperty("Description", s[9]);
        f.add("Style", new JsonArray());
        JsonObject property = new JsonObject();
        property.addProperty("Uid", s[1]);
        property.addProperty("CassetteId", s[0]);
        // Yomi repeats the name in this stub, whereas the service gives the reading of the name.
        property.addProperty("Yomi", s[2]);
        JsonObject country = new JsonObject();
        country.addProperty("Code", "JP");
        country.addProperty("Name", "Japan");
        property.add("Country", country);
        property.addProperty("Address", s[7]);
        // GovernmentCode is one fixed code for every spot, whatever its address, where the service
        // gives the code of each spot's own municipality.
        property.addProperty("GovernmentCode", "47201");
        property.addProperty("AddressMatchingLevel", "3");
        property.addProperty("Tel1", s[8]);
        JsonArray genres = new JsonArray();
        JsonObject genre = new JsonObject();
        genre.addProperty("Code", s[5]);
        genre.addProperty("Name", s[6]);
        genres.add(genre);
        property.add("Genre", genres);
        property.add("Area", new JsonArray());
        JsonArray stations = new JsonArray();
        if (s.length > 12 && !s[10].isEmpty()) {
            JsonObject station = new JsonObject();
            station.addProperty("Id", "st" + s[1]);
            station.addProperty("SubId", "");
            station.addProperty("Name", s[10]);
            station.addProperty("Railway", s[11]);
            station.addProperty("Exit", "");
            station.addProperty("ExitId", "");
            // Distance is worked out from the Time column rather than measured: Time times 80, so
            // a Time of 5 gives Distance "400".
            station.addProperty("Distance", String.valueOf(Integer.parseInt(s[12]) * 80));
            station.addProperty("Time", s[12]);
            JsonObject at = new JsonObject();
            at.addProperty("Type", "point");
            at.addProperty("Coordinates", s[4] + "," + s[3]);
            station.add("Geometry", at);
            stations.add(station);
        }
        property.add("Station", stations);
        property.addProperty("SmartPhoneCouponFlag", "false");
        property.addProperty("CatchCopy", s[9]);
        JsonObject detail = new JsonObject();
        detail.addProperty("Image1", "http://127.0.0.1:18080/images/photo3.png");
        property.add("Detail", detail);
        property.addProperty("LeadImage", "http://127.0.0.1:18080/images/photo3.png");
        f.add("Property", property);
        return f;
    }
}
