// Stands in for Twitter's API (api.twitter.com) as twitter4j calls it: OAuth 1.0a tokens, search, statuses, favorites.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One registered app whose callback is http://twitter-client.local/callback. Request tokens, verifiers and
 * access tokens are made here and checked on each call (signatures are not checked). Tweets start from
 * stubs/data/twitter/tweets.tsv and live in memory: search/tweets.json finds those whose text holds every
 * word of q (any case), newest first, below max_id, count a page (5 when not given) with next_results while
 * more match; statuses/update.json adds one (403 when longer than 280 or a duplicate), statuses/retweet and
 * favorites/create count once per user (403 the second time). twitter.com/<user>/status/<id> is the tweet's page.
 */
public final class TwitterApi {
    static final Pattern OAUTH = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    static final Random RANDOM = new Random();
    static final Map<String, String> REQUEST_TOKENS = new HashMap<>(); // token -> verifier
    static final Map<String, String> ACCESS_TOKENS = new HashMap<>();  // token -> screen name
    static final Set<String> DONE = new HashSet<>();                   // "token retweet|favorite id"
    static List<Map<String, String>> tweets;

    private TwitterApi() {}

    static void register() {
        StubServers.host("api.twitter.com", TwitterApi::handle);
        StubServers.host("twitter.com", TwitterApi::page);
        StubServers.host("twitter-client.local", exchange -> StubServers.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>Signed in. You can go back to the app.</p></body></html>"));
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServers.params(exchange);
        Map<String, String> oauth = oauth(exchange);
        // Any non-empty oauth_consumer_key is accepted here, while Twitter rejects consumer keys
        // it has not issued.
        if (oauth.getOrDefault("oauth_consumer_key", "").isEmpty() && !path.equals("/oauth/authorize")) {
            error(exchange, 401, 32, "Could not authenticate you.");
        } else if (path.equals("/oauth/request_token")) {
            String token = "req" + Math.abs(RANDOM.nextLong());
            REQUEST_TOKENS.put(token, Integer.toString(1000000 + RANDOM.nextInt(9000000)));
            StubServers.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            String token = params.getOrDefault("oauth_token", "");
            String verifier = REQUEST_TOKENS.get(token);
            StubServers.send(exchange, verifier == null ? 404 : 200, "text/html; charset=utf-8", verifier == null
                    ? "<html><body><p>This page is no longer valid.</p></body></html>"
                    : "<html><body><h1>Authorize Okinawa2Go to use your account?</h1>"
                    + "<a id=\"allow\" href=\"http://twitter-client.local/callback?oauth_token=" + token + "&oauth_verifier=" + verifier + "\">Authorize app</a> "
                    + "<a id=\"deny\" href=\"http://twitter-client.local/callback?denied=" + token + "\">Cancel</a></body></html>");
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.getOrDefault("oauth_token", "");
            String verifier = oauth.getOrDefault("oauth_verifier", params.get("oauth_verifier"));
            if (verifier == null || !verifier.equals(REQUEST_TOKENS.get(token))) {
                error(exchange, 401, 32, "Invalid request token or verifier.");
                return;
            }
            REQUEST_TOKENS.remove(token);
            String access = "1-" + Math.abs(RANDOM.nextLong());
            // Every access token is bound to the same screen name, okinawa_visitor, with user_id
            // 1, whereas Twitter issues the token for the account that authorized it.
            ACCESS_TOKENS.put(access, "okinawa_visitor");
            StubServers.send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=s" + access
                    + "&user_id=1&screen_name=okinawa_visitor");
        } else if (!ACCESS_TOKENS.containsKey(oauth.get("oauth_token"))) {
            error(exchange, 401, 89, "Invalid or expired token.");
        } else if (path.equals("/1.1/search/tweets.json")) {
            search(exchange, params);
        } else if (path.equals("/1.1/statuses/update.json")) {
            update(exchange, params, ACCESS_TOKENS.get(oauth.get("oauth_token")));
        } else if (path.matches("/1\\.1/statuses/retweet/\\d+\\.json") || path.equals("/1.1/favorites/create.json")) {
            boolean retweet = path.contains("retweet");
            String id = retweet ? path.replaceAll("\\D+", " ").trim().split(" ")[1] : params.getOrDefault("id", "");
            Map<String, String> tweet = find(id);
            if (tweet == null) {
                error(exchange, 404, 144, "No status found with that ID.");
            } else if (!DONE.add(oauth.get("oauth_token") + (retweet ? " retweet " : " favorite ") + id)) {
                error(exchange, 403, retweet ? 327 : 139, retweet ? "You have already retweeted this Tweet." : "You have already favorited this status.");
            } else {
                String key = retweet ? "retweet_count" : "favorite_count";
                tweet.put(key, Integer.toString(Integer.parseInt(tweet.getOrDefault(key, "0")) + 1));
                StubServers.send(exchange, 200, "application/json; charset=utf-8", json(tweet));
            }
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    static void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String q = params.getOrDefault("q", "");
        long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
        // Twitter's standard search returns 15 per page when count is absent and caps count at
        // 100; this stub defaults to 5 and applies no cap.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 5;
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> tweet : tweets()) {
            boolean all = Long.parseLong(tweet.get("id")) <= maxId;
            for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= tweet.get("text").toLowerCase(Locale.ROOT).contains(word);
            }
            if (all) {
                found.add(tweet);
            }
        }
        StringBuilder body = new StringBuilder("{\"statuses\":[");
        for (int i = 0; i < Math.min(count, found.size()); i++) {
            body.append(i > 0 ? "," : "").append(json(found.get(i)));
        }
        String encoded = URLEncoder.encode(q, StandardCharsets.UTF_8);
        body.append("],\"search_metadata\":{\"completed_in\":0.01,\"count\":").append(count)
                .append(",\"max_id\":").append(found.isEmpty() ? 0 : found.get(0).get("id"))
                .append(",\"since_id\":0,\"query\":\"").append(encoded).append("\",\"refresh_url\":\"?q=").append(encoded).append('"');
        if (found.size() > count) {
            body.append(",\"next_results\":\"?max_id=").append(Long.parseLong(found.get(count - 1).get("id")) - 1)
                    .append("&q=").append(encoded).append("&count=").append(count).append("&include_entities=1\"");
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", body.append("}}").toString());
    }

    static void update(HttpExchange exchange, Map<String, String> params, String screenName) throws IOException {
        String text = params.getOrDefault("status", "");
        for (Map<String, String> tweet : tweets()) {
            if (tweet.get("text").equals(text) && tweet.get("screen_name").equals(screenName)) {
                error(exchange, 403, 187, "Status is a duplicate.");
                return;
            }
        }
        // The stub counts code points, but Twitter weighs characters: many CJK characters count as
        // two, and each link counts as 23.
        if (text.isBlank() || text.codePointCount(0, text.length()) > 280) {
            error(exchange, 403, 186, "Tweet needs to be a bit shorter.");
            return;
        }
        Map<String, String> tweet = new HashMap<>();
        // The new id is the newest tweet's id plus one, while Twitter assigns time-based snowflake
        // ids.
        tweet.put("id", Long.toString(Long.parseLong(tweets().get(0).get("id")) + 1));
        // created_at is formatted in the JVM's default time zone, whereas Twitter always reports
        // +0000.
        tweet.put("created_at", new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new java.util.Date()));
        tweet.put("screen_name", screenName);
        tweet.put("name", "Okinawa visitor");
        tweet.put("text", text);
        if (params.containsKey("in_reply_to_status_id")) {
            tweet.put("in_reply_to_status_id", params.get("in_reply_to_status_id"));
        }
        tweets().add(0, tweet);
        StubServers.send(exchange, 200, "application/json; charset=utf-8", json(tweet));
    }

    /** twitter.com/<user>/status/<id>: the tweet as a page. */
    static synchronized void page(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Map<String, String> tweet = parts.length == 4 ? find(parts[3]) : null;
        if (tweet == null || !tweet.get("screen_name").equals(parts[1])) {
            StubServers.send(exchange, 404, "text/html; charset=utf-8", "<html><body><p>This Tweet is unavailable.</p></body></html>");
        } else {
            StubServers.send(exchange, 200, "text/html; charset=utf-8", "<html><body><p><b>" + tweet.get("name") + "</b> @"
                    + tweet.get("screen_name") + "</p><p>" + tweet.get("text").replace("<", "&lt;") + "</p><p>" + tweet.get("created_at") + "</p></body></html>");
        }
    }

    static List<Map<String, String>> tweets() throws IOException {
        if (tweets == null) {
            tweets = new ArrayList<>();
            List<String> lines = StubServers.lines("twitter/tweets.tsv");
            String[] columns = lines.get(0).split("\t");
            for (String line : lines.subList(1, lines.size())) {
                Map<String, String> tweet = new HashMap<>();
                String[] values = line.split("\t");
                for (int i = 0; i < columns.length; i++) {
                    tweet.put(columns[i], values[i]);
                }
                tweets.add(tweet);
            }
        }
        return tweets;
    }

    static Map<String, String> find(String id) throws IOException {
        for (Map<String, String> tweet : tweets()) {
            if (tweet.get("id").equals(id)) {
                return tweet;
            }
        }
        return null;
    }

    static String json(Map<String, String> t) {
        // The lang field is always "en" and truncated is always false, while Twitter detects each
        // tweet's language; the user id is the absolute hash of the screen name, not a real
        // account id.
        return "{\"id\":" + t.get("id") + ",\"id_str\":\"" + t.get("id") + "\",\"created_at\":\"" + t.get("created_at")
                + "\",\"text\":" + quote(t.get("text")) + ",\"truncated\":false,\"in_reply_to_status_id\":"
                + t.getOrDefault("in_reply_to_status_id", "null") + ",\"retweet_count\":" + t.getOrDefault("retweet_count", "0")
                + ",\"favorite_count\":" + t.getOrDefault("favorite_count", "0") + ",\"lang\":\"en\",\"user\":{\"id\":"
                + Math.abs(t.get("screen_name").hashCode()) + ",\"name\":" + quote(t.get("name")) + ",\"screen_name\":\""
                + t.get("screen_name") + "\",\"profile_image_url\":\"http://127.0.0.1:18080/icons/topic.png\"}}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> oauth(HttpExchange exchange) {
        Map<String, String> oauth = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH.matcher(header);
            while (m.find()) {
                oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return oauth;
    }

    static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        StubServers.send(exchange, status, "application/json; charset=utf-8",
                "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }
}
