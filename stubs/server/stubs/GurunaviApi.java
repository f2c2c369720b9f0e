// Stands in for the restaurant search (https://api.gnavi.co.jp/ForeignRestSearchAPI/v3/ and master/CategoryLargeSearchAPI/v3/).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in the service's JSON from stubs/data/gnavi/restaurants.tsv:
 * - CategoryLargeSearchAPI: the large categories;
 * - ForeignRestSearchAPI: the restaurant id, or those within range (1: 300 m, 2: 500 m, 3: 1 km, 4: 2 km,
 *   5: 3 km) of latitude/longitude, of a category_l (comma-separated; any when empty) and holding every word
 *   of freeword, nearest first, page offset_page (1-based) of hit_per_page. Nothing found: 404 with an
 *   error, as the service does. No keyid: 401.
 */
final class GurunaviApi {
    static final double[] RANGE_M = {300, 300, 500, 1000, 2000, 3000};

    private GurunaviApi() {}

    static void register() {
        StubServers.host("api.gnavi.co.jp", GurunaviApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/api/")) {
            // the credit image and the service page that a restaurant's detail shows
            StubServers.serveFile(exchange, "gnavi" + exchange.getRequestURI().getPath());
            return;
        }
        Map<String, String> p = StubServers.params(exchange);
        if (p.getOrDefault("keyid", "").isEmpty()) {
            error(exchange, 401, "keyid is required");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("api_version", "v3");
        if (path.startsWith("/master/CategoryLargeSearchAPI/")) {
            JsonArray categories = new JsonArray();
            for (String[] r : SeasonsApi.rows("gnavi/restaurants.tsv")) {
                if (r[0].equals("category")) {
                    JsonObject c = new JsonObject();
                    c.addProperty("category_l_code", r[1]);
                    c.addProperty("category_l_name", r[2]);
                    categories.add(c);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("@attributes", attributes);
            answer.add("category_l", categories);
            StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
            return;
        }
        if (!path.startsWith("/ForeignRestSearchAPI/")) {
            error(exchange, 404, "no such API");
            return;
        }
        String id = p.getOrDefault("id", "");
        Double lat = BannerTabApi.number(p.get("latitude"));
        Double lng = BannerTabApi.number(p.get("longitude"));
        int range = BannerTabApi.number(p.get("range")) == null ? 2 : BannerTabApi.number(p.get("range")).intValue();
        double meters = RANGE_M[Math.max(0, Math.min(5, range))];
        List<String> categories = p.getOrDefault("category_l", "").isEmpty() ? List.of() : Arrays.asList(p.get("category_l").split(","));
        String[] words = p.getOrDefault("freeword", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        Map<String, String> names = new java.util.HashMap<>();
        List<String[]> found = new ArrayList<>();
        for (String[] r : SeasonsApi.rows("gnavi/restaurants.tsv")) {
            if (r[0].equals("category")) {
                names.put(r[1], r[2]);
                continue;
            }
            String text = (r[4] + " " + r[5] + " " + r[7] + " " + r[8]).toLowerCase(Locale.ROOT);
            boolean hasWords = true;
            for (String word : words) {
                hasWords &= text.contains(word);
            }
            boolean near = lat == null || lng == null || BannerTabApi.km(lat, lng, Double.parseDouble(r[2]), Double.parseDouble(r[3])) * 1000 <= meters;
            if (id.isEmpty() ? near && (categories.isEmpty() || categories.contains(r[1])) && hasWords : Arrays.asList(id.split(",")).contains(r[0])) {
                found.add(r);
            }
        }
        if (found.isEmpty()) {
            error(exchange, 404, "no shops found");
            return;
        }
        if (lat != null && lng != null) {
            found.sort(Comparator.comparingDouble(r -> BannerTabApi.km(lat, lng, Double.parseDouble(r[2]), Double.parseDouble(r[3]))));
        }
        int perPage = BannerTabApi.number(p.get("hit_per_page")) == null ? 10 : BannerTabApi.number(p.get("hit_per_page")).intValue();
        int page = BannerTabApi.number(p.get("offset_page")) == null ? 1 : Math.max(1, BannerTabApi.number(p.get("offset_page")).intValue());
        JsonArray rests = new JsonArray();
        for (int i = (page - 1) * perPage; i < found.size() && rests.size() < perPage; i++) {
            rests.add(rest(found.get(i), names, i + 1));
        }
        JsonObject answer = new JsonObject();
        answer.add("@attributes", attributes);
        answer.addProperty("total_hit_count", found.size());
        answer.addProperty("hit_per_page", perPage);
        answer.addProperty("page_offset", page);
        answer.add("rest", rests);
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    static JsonObject rest(String[] r, Map<String, String> names, int order) {
        JsonObject rest = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("order", order);
        rest.add("@attributes", attributes);
        rest.addProperty("id", r[0]);
        rest.addProperty("update_date", r[14]);
        JsonObject name = new JsonObject();
        name.addProperty("name", r[4]);
        // name_kana just repeats name here, where the real service gives the name's kana reading.
        name.addProperty("name_kana", r[4]);
        rest.add("name", name);
        rest.addProperty("business_hour", r[9]);
        rest.addProperty("holiday", r[10]);
        JsonObject contacts = new JsonObject();
        contacts.addProperty("address", r[5]);
        contacts.addProperty("tel", r[6]);
        contacts.addProperty("fax", "");
        rest.add("contacts", contacts);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", r[2]);
        location.addProperty("longitude", r[3]);
        location.addProperty("latitude_wgs84", r[2]);
        location.addProperty("longitude_wgs84", r[3]);
        JsonObject area = new JsonObject();
        // Every restaurant gets the same area, Naha in Okinawa, instead of the area of its own
        // address as the real service gives.
        area.addProperty("areaname_s", "Naha");
        area.addProperty("district", "Okinawa");
        area.addProperty("prefname", "Okinawa");
        location.add("area", area);
        rest.add("location", location);
        JsonObject categories = new JsonObject();
        categories.addProperty("category", names.getOrDefault(r[1], ""));
        JsonArray large = new JsonArray();
        large.add(names.getOrDefault(r[1], ""));
        categories.add("category_name_l", large);
        categories.add("category_name_s", new JsonArray());
        rest.add("categories", categories);
        rest.addProperty("url", "http://127.0.0.1:18080/restaurants/" + r[0] + ".html");
        rest.addProperty("url_mobile", "http://127.0.0.1:18080/restaurants/" + r[0] + ".html");
        JsonObject image = new JsonObject();
        image.addProperty("thumbnail", "http://127.0.0.1:18080/images/photo4.png");
        image.addProperty("qrcode", "");
        rest.add("image_url", image);
        rest.addProperty("access", r[11]);
        rest.addProperty("budget", Integer.parseInt(r[12]));
        rest.addProperty("credit_card", r[13]);
        JsonObject flags = new JsonObject();
        flags.addProperty("mobile_site", 1);
        flags.addProperty("mobile_coupon", 0);
        flags.addProperty("pc_coupon", 0);
        rest.add("flags", flags);
        JsonObject sales = new JsonObject();
        sales.addProperty("pr_short", r[7]);
        sales.addProperty("pr_long", r[8]);
        rest.add("sales_points", sales);
        return rest;
    }

    static void error(HttpExchange exchange, int status, String message) throws IOException {
        StubServers.send(exchange, status, "application/json; charset=utf-8",
                "{\"@attributes\":{\"api_version\":\"v3\"},\"error\":[{\"code\":" + status + ",\"message\":\"" + message + "\"}]}");
    }
}
