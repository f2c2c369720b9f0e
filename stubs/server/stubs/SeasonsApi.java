// Stands in for the seasons API (api/fourseasons/v1.1/: target=spotlist, masterdata, spot), on the content server and on seasons-api.example.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers from stubs/data/seasons (the service is in Japanese only: other languages get nothing):
 * - masterdata: the categories of lang, each parent with its children (ccategory);
 * - spotlist: the spots of lang in the category asked for (a parent id takes its children), holding every
 *   word of keyword, in season this month when onseason=1, within radius metres of lat/lng when given,
 *   sorted by sort (1/2 last modified, 3/4 name, 5/6 distance, up or down; 7 random), from offset, at most
 *   limit. "distance" is the cosine of the angle to lat/lng (1 = the same place), as the app reads it;
 *   -1 without a position;
 * - spot: the spot with that id, with its address and contacts.
 * A request without appkey gets 401, an unknown target 400.
 */
final class SeasonsApi {
    private SeasonsApi() {}

    static void register() {
        StubServers.path("/api/fourseasons/v1.1/", SeasonsApi::handle);
        StubServers.host("seasons-api.example", SeasonsApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        if (p.getOrDefault("appkey", "").isEmpty()) {
            StubServers.send(exchange, 401, "application/json", "{\"message\":\"appkey required\"}");
            return;
        }
        String target = p.getOrDefault("target", "");
        String lang = p.getOrDefault("lang", "");
        JsonObject answer;
        if (target.equals("masterdata")) {
            answer = categories(lang);
        } else if (target.equals("spotlist")) {
            answer = spots(p, lang);
        } else if (target.equals("spot")) {
            answer = new JsonObject();
            JsonArray contents = new JsonArray();
            for (String[] s : rows("seasons/spots.tsv")) {
                if (s[0].equals(p.getOrDefault("id", "")) && s[2].equals(lang)) {
                    contents.add(detail(s));
                }
            }
            answer.add("contents", contents);
            answer.addProperty("count", contents.size());
            answer.addProperty("totalcount", contents.size());
        } else {
            StubServers.send(exchange, 400, "application/json", "{\"message\":\"unknown target\"}");
            return;
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    static JsonObject categories(String lang) throws IOException {
        JsonArray parents = new JsonArray();
        List<String[]> all = rows("seasons/categories.tsv");
        for (String[] c : all) {
            if (!c[1].equals("0") || !c[2].equals(lang)) {
                continue;
            }
            JsonObject parent = category(c);
            parent.addProperty("language", lang);
            JsonArray children = new JsonArray();
            for (String[] child : all) {
                if (child[1].equals(c[0])) {
                    children.add(category(child));
                }
            }
            parent.add("ccategory", children);
            parents.add(parent);
        }
        JsonObject answer = new JsonObject();
        answer.add("category", parents);
        answer.add("tag", new JsonArray());
        return answer;
    }

    static JsonObject category(String[] c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(c[0]));
        o.addProperty("categoryname", c[3]);
        o.addProperty("icon", c[4]);
        return o;
    }

    static JsonObject spots(Map<String, String> p, String lang) throws IOException {
        String category = p.getOrDefault("category", "");
        String[] words = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        boolean onSeason = "1".equals(p.get("onseason"));
        Double lat = BannerTabApi.number(p.get("lat"));
        Double lng = BannerTabApi.number(p.get("lng"));
        Double radius = BannerTabApi.number(p.get("radius"));
        int month = LocalDate.now().getMonthValue();
        List<String[]> found = new ArrayList<>();
        for (String[] s : rows("seasons/spots.tsv")) {
            String text = (s[9] + " " + s[10] + " " + s[11]).toLowerCase(Locale.ROOT);
            boolean hasWords = true;
            for (String word : words) {
                hasWords &= text.contains(word);
            }
            String[] months = s[5].split("-");
            int first = Integer.parseInt(months[0]);
            int last = Integer.parseInt(months[1]);
            boolean inSeason = first <= last ? first <= month && month <= last : month >= first || month <= last;
            boolean near = lat == null || lng == null || radius == null
                    || BannerTabApi.km(lat, lng, Double.parseDouble(s[6]), Double.parseDouble(s[7])) * 1000 <= radius;
            if (s[2].equals(lang) && (category.isEmpty() || category.equals(s[3]) || category.equals(s[4]))
                    && hasWords && (!onSeason || inSeason) && near) {
                found.add(s);
            }
        }
        int sort = BannerTabApi.number(p.get("sort")) == null ? 5 : BannerTabApi.number(p.get("sort")).intValue();
        Comparator<String[]> order = sort <= 2 ? Comparator.comparing(s -> s[8]) : sort <= 4 ? Comparator.comparing(s -> s[9])
                : Comparator.comparingDouble(s -> lat == null || lng == null ? 0
                : BannerTabApi.km(lat, lng, Double.parseDouble(s[6]), Double.parseDouble(s[7])));
        if (sort == 7) {
            Collections.shuffle(found);
        } else {
            found.sort(sort % 2 == 0 ? order.reversed() : order);
        }
        int offset = (int) BannerTabApi.orZero(BannerTabApi.number(p.get("offset")));
        int limit = BannerTabApi.number(p.get("limit")) == null ? 20 : BannerTabApi.number(p.get("limit")).intValue();
        JsonArray contents = new JsonArray();
        for (int i = Math.max(offset, 0); i < found.size() && contents.size() < limit; i++) {
            String[] s = found.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", s[0]);
            item.addProperty("contentsid", Integer.parseInt(s[1]));
            item.addProperty("category1", Integer.parseInt(s[3]));
            item.addProperty("category2", Integer.parseInt(s[4]));
            item.addProperty("spotname", s[9]);
            item.addProperty("spotexplain", s[10]);
            item.addProperty("photo", "http://127.0.0.1:18080/images/photo" + (1 + i % 5) + ".png");
            item.addProperty("gps_latitude", s[6]);
            item.addProperty("gps_longitude", s[7]);
            item.addProperty("distance", lat == null || lng == null ? "-1" : String.valueOf(distcos(lat, lng, s)));
            item.addProperty("gpsmessage", "");
            item.addProperty("gpsnotice", 0);
            item.addProperty("language", s[2]);
            item.addProperty("lastmodified", s[8]);
            item.addProperty("tagid", s[15]);
            contents.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("contents", contents);
        answer.addProperty("count", contents.size());
        answer.addProperty("totalcount", found.size());
        return answer;
    }

    static JsonObject detail(String[] s) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("id", s[0]);
        item.addProperty("contentsid", Integer.parseInt(s[1]));
        item.addProperty("language", s[2]);
        item.addProperty("categoryid1", Integer.parseInt(s[3]));
        item.addProperty("categoryid2", Integer.parseInt(s[4]));
        for (String[] c : rows("seasons/categories.tsv")) {
            if (c[0].equals(s[3])) {
                item.addProperty("categoryname1", c[3]);
            } else if (c[0].equals(s[4])) {
                item.addProperty("categoryname2", c[3]);
            }
        }
        item.addProperty("spotname", s[9]);
        item.addProperty("spotexplain", s[10]);
        item.addProperty("gps_latitude", s[6]);
        item.addProperty("gps_longitude", s[7]);
        for (int i = 1; i <= 5; i++) {
            item.addProperty("photo" + i, i <= 2 ? "http://127.0.0.1:18080/images/photo" + i + ".png" : "");
        }
        String[] address = s[11].split(",\\s*");
        item.addProperty("CountryName", "Japan");
        item.addProperty("AdministrativeAreaName", "Okinawa");
        item.addProperty("SubAdministrativeAreaName", "");
        item.addProperty("LocalityName", address[address.length - 1]);
        item.addProperty("DependentLocalityName", address.length > 1 ? address[0] : "");
        item.addProperty("ThoroughfareName", "");
        item.addProperty("BuildingName", "");
        item.addProperty("postalcode", "");
        item.addProperty("business_hour", s[12]);
        item.addProperty("access", s[13]);
        item.addProperty("telno", s[14]);
        for (String field : new String[] {"cards", "parking", "note", "mailaddress", "label1", "label2", "label3", "site1",
                "site2", "site3", "searchkeyword", "servicemenu", "snsurl", "tel_reserve", "url_reserve", "videoname", "hashtag",
                "gpsmessage"}) {
            item.addProperty(field, "");
        }
        item.addProperty("gpsnotice", 0);
        item.addProperty("tagid", s[15]);
        item.addProperty("lastmodified", s[8]);
        return item;
    }

    /** The app's measure of nearness: the cosine of the angle between the two places. */
    static double distcos(double lat, double lng, String[] s) {
        double a = Math.toRadians(lat);
        double b = Math.toRadians(Double.parseDouble(s[6]));
        double dl = Math.toRadians(lng - Double.parseDouble(s[7]));
        return Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(dl);
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServers.lines(file)) {
            if (!line.startsWith("#") && !line.isBlank()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }
}
