// Stands in for the RSS feeds the topics (topic_menu.rssurl) point at.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

/**
 * GET /rss/<feed>: an RSS 2.0 document for that feed, its channel from stubs/data/rss/feeds.tsv and its
 * items (newest first, as listed) from stubs/data/rss/items.tsv; ?limit=N gives the first N. /rss/pages/…
 * are the items' pages (files).
 */
public final class RssFeeds {
    private RssFeeds() {}

    static void register() {
        StubServers.path("/rss/", RssFeeds::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/rss/pages/")) {
            StubServers.serveFile(exchange, path);
            return;
        }
        String feed = path.substring("/rss/".length()).replaceAll("\\.xml$|/$", "");
        String limit = StubServers.params(exchange).get("limit");
        String[] channel = null;
        for (String line : StubServers.lines("rss/feeds.tsv")) {
            if (line.startsWith(feed + "\t")) {
                channel = line.split("\t", -1);
            }
        }
        if (channel == null) {
            StubServers.send(exchange, 404, "text/plain", "no feed " + feed);
            return;
        }
        // The channel carries only a title and a link here, while RSS 2.0 counts description among
        // a channel's required elements.
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>")
                .append("<title>").append(escape(channel[1])).append("</title><link>").append(escape(channel[2])).append("</link>");
        int count = 0;
        List<String> items = StubServers.lines("rss/items.tsv");
        for (String line : items.subList(1, items.size())) {
            String[] item = line.split("\t", -1);
            if (item[0].equals(feed) && (limit == null || count < Integer.parseInt(limit))) {
                rss.append("<item><title>").append(escape(item[1])).append("</title><link>").append(escape(item[2]))
                        .append("</link><description>").append(escape(item[3])).append("</description><pubDate>")
                        .append(item[4]).append("</pubDate></item>");
                count++;
            }
        }
        StubServers.send(exchange, 200, "application/rss+xml; charset=utf-8", rss.append("</channel></rss>").toString());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
