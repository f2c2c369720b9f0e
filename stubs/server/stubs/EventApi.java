// Stands in for the content server's event API (api/eventdata/v2.0/: target=eventlist, categorylist, event).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers from stubs/data/events/events.tsv, whose dates are days from today:
 * - eventlist: the events running on some day of datefr..dateto (yyyyMMdd, today when missing), of the
 *   category asked for (any when empty) and holding every word of keyword, nearest to lat/lng first,
 *   from offset, at most limit; count is the page's size, totalcount all matches;
 * - categorylist: the categories of the events running in datefr..dateto, with their counts;
 * - event: the event with that id, with all its days (an unknown id: empty contents).
 * A request without appkey gets 401, an unknown target 400.
 */
final class EventApi {
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private EventApi() {}

    static void register() {
        StubServers.path("/api/eventdata/v2.0/", EventApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        if (p.getOrDefault("appkey", "").isEmpty()) {
            StubServers.send(exchange, 401, "application/json", "{\"message\":\"appkey required\"}");
            return;
        }
        String target = p.getOrDefault("target", "");
        JsonObject answer;
        if (target.equals("eventlist")) {
            answer = list(p);
        } else if (target.equals("categorylist")) {
            answer = categories(p);
        } else if (target.equals("event")) {
            answer = detail(p.getOrDefault("id", ""));
        } else {
            StubServers.send(exchange, 400, "application/json", "{\"message\":\"unknown target\"}");
            return;
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    static JsonObject list(Map<String, String> p) throws IOException {
        LocalDate from = date(p.get("datefr"));
        LocalDate to = date(p.get("dateto"));
        String category = p.getOrDefault("category", "");
        String[] words = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        Double lat = BannerTabApi.number(p.get("lat"));
        Double lng = BannerTabApi.number(p.get("lng"));
        List<String[]> found = new ArrayList<>();
        for (String[] e : events()) {
            String text = (e[8] + " " + e[9] + " " + e[10]).toLowerCase(Locale.ROOT);
            boolean hasWords = true;
            for (String word : words) {
                hasWords &= text.contains(word);
            }
            if (runsIn(e, from, to) && (category.isEmpty() || category.equals(e[1])) && hasWords) {
                found.add(e);
            }
        }
        if (lat != null && lng != null) {
            found.sort(Comparator.comparingDouble(e -> BannerTabApi.km(lat, lng, Double.parseDouble(e[6]), Double.parseDouble(e[7]))));
        }
        int offset = (int) BannerTabApi.orZero(BannerTabApi.number(p.get("offset")));
        int limit = BannerTabApi.number(p.get("limit")) == null ? 20 : BannerTabApi.number(p.get("limit")).intValue();
        JsonArray contents = new JsonArray();
        for (int i = Math.max(offset, 0); i < found.size() && contents.size() < limit; i++) {
            String[] e = found.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("event_id", e[0]);
            item.addProperty("event_name", e[8]);
            item.addProperty("category_id", e[1]);
            item.addProperty("category_name", e[2]);
            item.addProperty("gps_latitude", Double.parseDouble(e[6]));
            item.addProperty("gps_longitude", Double.parseDouble(e[7]));
            item.addProperty("photo", e[17]);
            item.addProperty("explain", e[9]);
            JsonArray days = new JsonArray();
            for (LocalDate day : days(e)) {
                if (!day.isBefore(from) && !day.isAfter(to)) {
                    JsonObject d = new JsonObject();
                    d.addProperty("event_date", day.format(YMD));
                    days.add(d);
                }
            }
            item.add("date_info", days);
            contents.add(item);
        }
        return page(contents, found.size());
    }

    static JsonObject categories(Map<String, String> p) throws IOException {
        LocalDate from = date(p.get("datefr"));
        LocalDate to = date(p.get("dateto"));
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (String[] e : events()) {
            if (!runsIn(e, from, to)) {
                continue;
            }
            JsonObject c = byId.computeIfAbsent(e[1], id -> {
                JsonObject o = new JsonObject();
                o.addProperty("category_id", id);
                o.addProperty("category_name", e[2]);
                o.addProperty("count", 0);
                return o;
            });
            c.addProperty("count", c.get("count").getAsInt() + 1);
        }
        JsonArray contents = new JsonArray();
        byId.values().forEach(contents::add);
        return page(contents, contents.size());
    }

    static JsonObject detail(String id) throws IOException {
        JsonArray contents = new JsonArray();
        for (String[] e : events()) {
            if (!e[0].equals(id)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("event_id", e[0]);
            item.addProperty("event_name", e[8]);
            item.addProperty("category_id", e[1]);
            item.addProperty("category_name", e[2]);
            item.addProperty("gps_latitude", Double.parseDouble(e[6]));
            item.addProperty("gps_longitude", Double.parseDouble(e[7]));
            // Only photo1 carries a picture, and photo2 to photo5 are always empty in this stub;
            // photo_thumbnail repeats that same picture rather than giving a separate thumbnail.
            for (int i = 1; i <= 5; i++) {
                item.addProperty("photo" + i, i == 1 ? e[17] : "");
            }
            item.addProperty("photo_thumbnail", e[17]);
            // Every event gets the prefecture Okinawa here, whatever its address says, where the
            // real service gives each event's own prefecture.
            item.addProperty("prefecture", "Okinawa");
            item.addProperty("address", e[10]);
            item.addProperty("explain", e[9]);
            item.addProperty("price", e[11]);
            item.addProperty("route", e[12]);
            item.addProperty("parking", e[13]);
            JsonArray days = new JsonArray();
            for (LocalDate day : days(e)) {
                JsonObject d = new JsonObject();
                String week = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
                d.addProperty("event_date", day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " (" + week + ") " + e[5]);
                d.addProperty("date", day.format(YMD));
                d.addProperty("week", week);
                d.addProperty("time", e[5]);
                d.addProperty("remarks", "");
                days.add(d);
            }
            item.add("date_info", days);
            JsonObject contact = new JsonObject();
            contact.addProperty("contact_name", e[14]);
            contact.addProperty("contact_address", e[10]);
            contact.addProperty("contact_tel", e[15]);
            // Fax and mail are always empty here, and equipment_info below is always an empty
            // array, so a client never sees these filled in from this stub.
            contact.addProperty("contact_fax", "");
            contact.addProperty("contact_mail", "");
            contact.addProperty("contact_url", e.length > 16 ? e[16] : "");
            item.add("contact_info", contact);
            item.add("equipment_info", new JsonArray());
            contents.add(item);
        }
        return page(contents, contents.size());
    }

    static JsonObject page(JsonArray contents, int total) {
        JsonObject answer = new JsonObject();
        answer.add("contents", contents);
        answer.addProperty("count", contents.size());
        answer.addProperty("totalcount", total);
        return answer;
    }

    static List<String[]> events() throws IOException {
        List<String[]> events = new ArrayList<>();
        for (String line : StubServers.lines("events/events.tsv")) {
            if (!line.startsWith("#") && !line.isBlank()) {
                events.add(line.split("\t", -1));
            }
        }
        return events;
    }

    static List<LocalDate> days(String[] e) {
        List<LocalDate> days = new ArrayList<>();
        for (int d = Integer.parseInt(e[3]); d <= Integer.parseInt(e[4]); d++) {
            days.add(LocalDate.now().plusDays(d));
        }
        return days;
    }

    static boolean runsIn(String[] e, LocalDate from, LocalDate to) {
        return !LocalDate.now().plusDays(Integer.parseInt(e[3])).isAfter(to)
                && !LocalDate.now().plusDays(Integer.parseInt(e[4])).isBefore(from);
    }

    static LocalDate date(String ymd) {
        try {
            return LocalDate.parse(ymd, YMD);
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }
}
