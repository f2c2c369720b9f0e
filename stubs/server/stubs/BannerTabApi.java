// Stands in for the app server's banner and tab API (BannerTabService: api/banner/v1.0/all.php, area.php, api/tab/v1.0/).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Answers from stubs/data/banner/banners.tsv and stubs/data/tab/tabs.tsv:
 * - all.php: the country banners ("all" rows) newer than lastmodified, by language; nothing newer: 204;
 * - area.php: the region banners whose circle holds latitude/longitude;
 * - tab: the tabs of the app named by appids, newer than lastmodified; nothing newer: 204.
 * A missing appkey (banners) or appids gives 400.
 */
final class BannerTabApi {
    static final String[] LANGS = {"JP", "EN", "KR", "zhTW", "zhCN", "TH"};

    private BannerTabApi() {}

    static void register() {
        StubServers.path("/api/banner/v1.0/", BannerTabApi::banners);
        StubServers.path("/api/tab/v1.0/", BannerTabApi::tabs);
    }

    static void banners(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        boolean area = exchange.getRequestURI().getPath().endsWith("/area.php");
        if (p.getOrDefault("appkey", "").isEmpty() || p.getOrDefault("appids", "").isEmpty()
                || (area && (number(p.get("latitude")) == null || number(p.get("longitude")) == null))) {
            StubServers.send(exchange, 400, "text/plain", "bad request");
            return;
        }
        long since = area ? -1 : (long) (double) orZero(number(p.get("lastmodified")));
        long newest = 0;
        JsonObject answer = new JsonObject();
        for (String lang : LANGS) {
            JsonObject set = new JsonObject();
            set.add("bannerinfo", new JsonArray());
            answer.add(lang, set);
        }
        for (String line : StubServers.lines("banner/banners.tsv")) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 11 || !f[0].equals(area ? "area" : "all")) {
                continue;
            }
            if (area && km(Double.parseDouble(f[1]), Double.parseDouble(f[2]), number(p.get("latitude")), number(p.get("longitude")))
                    > Double.parseDouble(f[3])) {
                continue;
            }
            newest = Math.max(newest, Long.parseLong(f[4]));
            JsonObject banner = new JsonObject();
            banner.addProperty("priority", Integer.parseInt(f[5]));
            banner.addProperty("url", f[6]);
            banner.addProperty("imageurl", f[7]);
            banner.addProperty("fromdate", f[8]);
            banner.addProperty("todate", f[9]);
            for (String lang : LANGS) {
                if (f[10].equals("*") || List.of(f[10].split(",")).contains(lang)) {
                    answer.getAsJsonObject(lang).getAsJsonArray("bannerinfo").add(banner);
                }
            }
        }
        if (newest <= since) {
            StubServers.send(exchange, 204, "application/json", "");
            return;
        }
        answer.addProperty("lastmodified", newest);
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    static void tabs(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        String app = p.getOrDefault("appids", "");
        if (app.isEmpty()) {
            StubServers.send(exchange, 400, "text/plain", "bad request");
            return;
        }
        long since = (long) (double) orZero(number(p.get("lastmodified")));
        long newest = 0;
        JsonObject answer = new JsonObject();
        for (String lang : LANGS) {
            JsonObject set = new JsonObject();
            set.add("tabinfo", new JsonArray());
            answer.add(lang, set);
        }
        for (String line : StubServers.lines("tab/tabs.tsv")) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 6 || !f[0].equals(app)) {
                continue;
            }
            newest = Math.max(newest, Long.parseLong(f[1]));
            JsonObject tab = new JsonObject();
            tab.addProperty("index", f[3]);
            tab.addProperty("url", f[4]);
            tab.addProperty("name", f[5]);
            answer.getAsJsonObject(f[2]).getAsJsonArray("tabinfo").add(tab);
        }
        if (newest <= since) {
            StubServers.send(exchange, 204, "application/json", "");
            return;
        }
        answer.addProperty("lastmodified", String.valueOf(newest));
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    static Double number(String value) {
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double orZero(Double value) {
        return value == null ? 0 : value;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
