// Stands in for the weather API (host weather-api.example: api/weather/v1.0/daily.php/ and weekly.php/).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

/**
 * Answers from stubs/data/weather/forecast.tsv for the area code p1: daily.php gives day 0 (today in
 * Japan), weekly.php days 0 to 6 (today first), dated from today. An unknown area code gives 404; a missing appkey,
 * or an X-auth-api-key header that differs from it, gives 401.
 */
final class WeatherApi {
    static final String[] HOURS = {"00-06", "06-12", "12-18", "18-24"};

    private WeatherApi() {}

    static void register() {
        StubServers.host("weather-api.example", WeatherApi::forecast);
    }

    static void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        String key = p.getOrDefault("appkey", "");
        if (key.isEmpty() || !key.equals(exchange.getRequestHeaders().getFirst("X-auth-api-key"))) {
            StubServers.send(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        boolean daily = path.startsWith("/api/weather/v1.0/daily.php");
        if (!daily && !path.startsWith("/api/weather/v1.0/weekly.php")) {
            StubServers.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String area = p.getOrDefault("p1", "");
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
        JsonObject answer = new JsonObject();
        answer.addProperty("areaCode", area);
        answer.addProperty("date", today.toString());
        answer.addProperty("time", "05:00");
        JsonArray week = new JsonArray();
        for (String line : StubServers.lines("weather/forecast.tsv")) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 7 || !f[0].equals(area)) {
                continue;
            }
            int day = Integer.parseInt(f[1]);
            String[] probs = f[6].split(",");
            if (daily && day == 0) {
                JsonObject d = new JsonObject();
                d.addProperty("dateName", "Today");
                d.addProperty("date", today.toString());
                d.addProperty("telop", f[2]);
                d.addProperty("wDescription", f[3]);
                d.addProperty("minTemp", f[4]);
                d.addProperty("maxTemp", f[5]);
                JsonArray precip = new JsonArray();
                for (int i = 0; i < probs.length && i < HOURS.length; i++) {
                    JsonObject slot = new JsonObject();
                    slot.addProperty("time", HOURS[i]);
                    slot.addProperty("code", String.valueOf(i));
                    slot.addProperty("prob", probs[i]);
                    precip.add(slot);
                }
                d.add("probPrecip", precip);
                answer.add("daily", d);
            } else if (!daily && day <= 6) {
                JsonObject w = new JsonObject();
                w.addProperty("date", today.plusDays(day).toString());
                w.addProperty("telop", f[2]);
                w.addProperty("wDescription", f[3]);
                w.addProperty("prob", probs[0]);
                w.addProperty("min", f[4]);
                w.addProperty("max", f[5]);
                week.add(w);
            }
        }
        if (!daily && week.size() > 0) {
            JsonObject weekly = new JsonObject();
            weekly.addProperty("fromDate", today.toString());
            weekly.addProperty("toDate", today.plusDays(week.size() - 1).toString());
            weekly.add("weather", week);
            answer.add("weekly", weekly);
        }
        if (!answer.has(daily ? "daily" : "weekly")) {
            StubServers.send(exchange, 404, "text/plain", "unknown area " + area);
            return;
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }
}
