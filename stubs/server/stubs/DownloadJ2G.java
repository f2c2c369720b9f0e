// Stands in for the content server's api/downloadJ2G/<version>/ (notices, topics and the data-update tables).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * GET api/downloadJ2G/v1.x/?app=&lang=&table=<t>[&id=|&lastmodified=&limit=]: the rows of
 * stubs/data/downloadJ2G/<t>.tsv (first line: the column names, which are the XML tag names) that fit the
 * request's app (column appid), lang (column language), id and lastmodified (later than it), the first
 * limit of them, as {@code <items><totalnum>N</totalnum><item><col>value</col>…</item>…</items>}.
 */
public final class DownloadJ2G {
    private DownloadJ2G() {}

    static void register() {
        StubServers.path("/api/downloadJ2G/", DownloadJ2G::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServers.params(exchange);
        String table = params.getOrDefault("table", "");
        if (!table.matches("[A-Za-z_]+") || !Files.isRegularFile(StubServers.DATA.resolve("downloadJ2G/" + table + ".tsv"))) {
            StubServers.send(exchange, 404, "text/plain", "no table " + table);
            return;
        }
        List<String> lines = StubServers.lines("downloadJ2G/" + table + ".tsv");
        String[] columns = lines.get(0).split("\t", -1);
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            if (line.isEmpty() || count >= limit
                    || !fits(columns, values, "appid", params.get("app"))
                    || !fits(columns, values, "language", params.get("lang"))
                    || !fits(columns, values, "id", params.get("id"))
                    || params.containsKey("lastmodified") && value(columns, values, "lastmodified").compareTo(params.get("lastmodified")) <= 0) {
                continue;
            }
            items.append("<item>");
            for (int i = 0; i < columns.length; i++) {
                items.append('<').append(columns[i]).append('>').append(escape(i < values.length ? values[i] : ""))
                        .append("</").append(columns[i]).append('>');
            }
            items.append("</item>");
            count++;
        }
        StubServers.send(exchange, 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><items><totalnum>" + count + "</totalnum>" + items + "</items>");
    }

    /** A row fits a parameter when the parameter is absent, the table has no such column, or the values are equal. */
    static boolean fits(String[] columns, String[] values, String column, String wanted) {
        return wanted == null || List.of(columns).indexOf(column) < 0 || wanted.equals(value(columns, values, column));
    }

    static String value(String[] columns, String[] values, String column) {
        int i = List.of(columns).indexOf(column);
        return i < 0 || i >= values.length ? "" : values[i];
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
