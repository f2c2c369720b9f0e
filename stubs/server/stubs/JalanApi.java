// Stands in for the hotel search (http://jws.jalan.net/APIAdvance/HotelSearch/V1/).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in the service's XML from stubs/data/jalan/hotels.tsv: the hotel h_id, or the hotels within range
 * km of y/x (milliseconds of arc), of type h_type (0: any) whose name holds h_name, nearest first, from start
 * (1-based), at most count. X/Y are given in the Tokyo Datum, as the service does. No key: an Error answer.
 */
final class JalanApi {
    private JalanApi() {}

    static void register() {
        StubServers.host("jws.jalan.net", JalanApi::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange);
        // Any non-empty key is accepted in this stub, while the real service checks the key
        // against the ones it has issued.
        if (p.getOrDefault("key", "").isEmpty()) {
            StubServers.send(exchange, 200, "text/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Results><Error><Message>key is required</Message></Error></Results>");
            return;
        }
        String id = p.getOrDefault("h_id", "");
        Double y = BannerTabApi.number(p.get("y"));
        Double x = BannerTabApi.number(p.get("x"));
        double range = p.containsKey("range") ? BannerTabApi.orZero(BannerTabApi.number(p.get("range"))) : 1;
        String type = p.getOrDefault("h_type", "0");
        String name = p.getOrDefault("h_name", "").toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] h : SeasonsApi.rows("jalan/hotels.tsv")) {
            double km = y == null || x == null ? 0 : BannerTabApi.km(y / 3600000, x / 3600000, Double.parseDouble(h[6]), Double.parseDouble(h[7]));
            if (id.isEmpty() ? km <= range && (type.equals("0") || type.equals(h[1])) && h[3].toLowerCase(Locale.ROOT).contains(name)
                    : id.equals(h[0])) {
                found.add(h);
            }
        }
        if (y != null && x != null) {
            found.sort(Comparator.comparingDouble(h -> BannerTabApi.km(y / 3600000, x / 3600000, Double.parseDouble(h[6]), Double.parseDouble(h[7]))));
        }
        int start = Math.max(1, (int) BannerTabApi.orZero(BannerTabApi.number(p.getOrDefault("start", "1"))));
        int count = BannerTabApi.number(p.get("count")) == null ? 10 : BannerTabApi.number(p.get("count")).intValue();
        int picts = BannerTabApi.number(p.get("picts")) == null ? 1 : BannerTabApi.number(p.get("picts")).intValue();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Results>\n");
        xml.append("<NumberOfResults>").append(found.size()).append("</NumberOfResults>\n");
        xml.append("<DisplayPerPage>").append(count).append("</DisplayPerPage>\n");
        xml.append("<DisplayFrom>").append(start).append("</DisplayFrom>\n<APIVersion>1.1</APIVersion>\n");
        for (int i = start - 1; i < found.size() && i < start - 1 + count; i++) {
            String[] h = found.get(i);
            double lat = Double.parseDouble(h[6]);
            double lng = Double.parseDouble(h[7]);
            // WGS84 to the Tokyo Datum (the usual linear approximation), in milliseconds of arc
            long tokyoY = Math.round((lat + 0.00010696 * lat - 0.000017467 * lng - 0.0046020) * 3600000);
            long tokyoX = Math.round((lng + 0.000046047 * lat + 0.000083049 * lng - 0.010041) * 3600000);
            String[] day = h[14].split("-");
            xml.append("<Hotel>\n");
            tag(xml, "HotelID", h[0]);
            tag(xml, "HotelName", h[3]);
            tag(xml, "PostCode", h[4]);
            tag(xml, "HotelAddress", h[5]);
            tag(xml, "HotelType", h[2]);
            // In this stub, detail pages and pictures point at a fixed local address rather than
            // at the service's own pages and images.
            tag(xml, "HotelDetailURL", "http://127.0.0.1:18080/hotels/" + h[0] + ".html");
            tag(xml, "HotelCatchCopy", h[8]);
            tag(xml, "HotelCaption", h[9]);
            for (int n = 1; n <= Math.min(picts, 2); n++) {
                tag(xml, "PictureURL", "http://127.0.0.1:18080/images/photo" + n + ".png");
                tag(xml, "PictureCaption", h[3]);
            }
            tag(xml, "X", String.valueOf(tokyoX));
            tag(xml, "Y", String.valueOf(tokyoY));
            xml.append("<LastUpdate day=\"").append(day[2]).append("\" month=\"").append(day[1]).append("\" year=\"").append(day[0]).append("\"/>\n");
            tag(xml, "CheckInTime", h[10]);
            tag(xml, "CheckOutTime", h[11]);
            xml.append("<AccessInformation name=\"Access\">").append(escape(h[12])).append("</AccessInformation>\n");
            if (!h[13].isEmpty()) {
                tag(xml, "OnsenName", h[13]);
            }
            xml.append("</Hotel>\n");
        }
        xml.append("</Results>\n");
        StubServers.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    static void tag(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
