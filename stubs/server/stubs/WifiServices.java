// Stands in for the free Wi-Fi services: the Wi-Fi account API and registration page (https://wifi.example/) and a WISPr hotspot gateway (http://hotspot-check.example/, https://wispr-gateway.example/).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One state for the three services, seeded from stubs/data/wifi (the API keys with their platform, and
 * accounts already issued: mail, WifiID, WifiPassword, Expiration).
 * - Registration page (POST portal/register with APIKey, PlatformID, UUID, Locale): a form for the mail
 *   address. Submitting an address that already has an account hands it back at once
 *   (__j2g_wifi_account_info__ = {MailVerifyRequired:false, WifiAccountInfo:{SoftBank:{...}}}); a new address
 *   is registered for the device's UUID and gets a confirmation mail ({MailVerifyRequired:true}), read at
 *   mail/outbox?to=<address>; its link (portal/confirm?code=) confirms the address and issues an account
 *   valid for 14 days.
 * - Account API (POST api/v1/getAccountInfo with APIKey, PlatformID, UUID): the account of the UUID's
 *   address, or RS_NG_* (unknown key/platform, no registration, not confirmed yet, expired).
 * - WISPr gateway: the trial URL redirects a client not logged in to the gateway's page with the
 *   WISPAccessGatewayParam (LoginURL); the login (UserName, Password) answers ResponseCode 50 with a
 *   LogoffURL for a known, unexpired account and its password, else 100; once logged in the trial URL
 *   answers a plain page (no WISPr); the logoff answers 150.
 */
public final class WifiServices {
    static final String VENDOR = "SoftBank";
    static final long VALID_MILLIS = 14L * 24 * 60 * 60 * 1000;
    /** mail address → account (WifiID, WifiPassword, Expiration in ms; no WifiID while unconfirmed). */
    static final Map<String, Map<String, String>> ACCOUNTS = new ConcurrentHashMap<>();
    /** device UUID → mail address registered from it. */
    static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    /** mail address → mails sent to it. */
    static final Map<String, List<String>> OUTBOX = new ConcurrentHashMap<>();
    /** clients (by address) logged in at the gateway, with the WifiID used. */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** While above 0, the gateway is busy: its next trial-URL answers (counted down) come after the app's 15 s read timeout. */
    public static final AtomicInteger BUSY = new AtomicInteger();
    private static boolean seeded;

    private WifiServices() {}

    static void register() {
        StubServers.host("wifi.example", WifiServices::portal);
        StubServers.host("hotspot-check.example", WifiServices::trial);
        StubServers.host("wispr-gateway.example", WifiServices::gateway);
    }

    static synchronized void seed() throws IOException {
        if (seeded) {
            return;
        }
        seeded = true;
        List<String> rows = StubServers.lines("wifi/accounts.tsv");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split("\t");
            Map<String, String> account = new ConcurrentHashMap<>();
            account.put("WifiID", f[1]);
            account.put("WifiPassword", f[2]);
            try {
                account.put("Expiration", String.valueOf(format.parse(f[3]).getTime()));
            } catch (java.text.ParseException e) {
                throw new IOException(e);
            }
            ACCOUNTS.put(f[0], account);
        }
    }

    /** null when the key and platform are registered, else the RS_NG_ result. */
    static String keyError(Map<String, String> p) throws IOException {
        if (!p.containsKey("APIKey") || !p.containsKey("PlatformID") || !p.containsKey("UUID")) {
            return "RS_NG_MISSING_REQUIRED_PARAM";
        }
        boolean keyKnown = false;
        for (String row : StubServers.lines("wifi/apikeys.tsv")) {
            String[] f = row.split("\t");
            if (f[0].equals(p.get("APIKey"))) {
                keyKnown = true;
                if (f[1].equals(p.get("PlatformID"))) {
                    return null;
                }
            }
        }
        return keyKnown ? "RS_NG_INVALID_PLATFORM" : "RS_NG_INVALID_APIKEY";
    }

    static String accountJson(Map<String, String> a) {
        return "{\"" + VENDOR + "\":{\"WifiID\":\"" + a.get("WifiID") + "\",\"WifiPassword\":\"" + a.get("WifiPassword")
                + "\",\"Expiration\":\"" + a.get("Expiration") + "\",\"WifiVendor\":\"" + VENDOR + "\"}}";
    }

    static void html(HttpExchange exchange, String title, String body) throws IOException {
        StubServers.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static void portal(HttpExchange exchange) throws IOException {
        seed();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = StubServers.params(exchange);
        if (path.equals("/api/v1/getAccountInfo")) {
            String result = keyError(p);
            String mail = DEVICES.get(p.getOrDefault("UUID", ""));
            Map<String, String> account = mail == null ? null : ACCOUNTS.get(mail);
            if (result == null) {
                result = account == null ? "RS_NG_MAIL_ADDR_NOT_EXISTS" : !account.containsKey("WifiID") ? "RS_NG_MAIL_ADDR_NOT_ACTIVATED"
                        : Long.parseLong(account.get("Expiration")) < System.currentTimeMillis() ? "RS_NG_MAIL_ADDR_EXPIRED" : "RS_OK_SUCCEEDED";
            }
            String json = result.equals("RS_OK_SUCCEEDED") ? "{\"Result\":\"" + result + "\",\"WifiAccountInfo\":" + accountJson(account) + "}"
                    : "{\"Result\":\"" + result + "\",\"ErrDescr\":\"" + result.substring(6).toLowerCase().replace('_', ' ') + "\"}";
            StubServers.send(exchange, 200, "application/json; charset=utf-8", json);
        } else if (path.equals("/portal/register")) {
            String error = keyError(p);
            if (error != null) {
                StubServers.send(exchange, 403, "text/html", "<html><body>" + error + "</body></html>");
                return;
            }
            form(exchange, p.get("UUID"), "");
        } else if (path.equals("/portal/register/submit")) {
            String mail = p.getOrDefault("mail", "").trim().toLowerCase();
            String uuid = p.getOrDefault("uuid", "");
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || uuid.isEmpty()) {
                form(exchange, uuid, "<p class=\"error\">Enter a valid e-mail address.</p>");
                return;
            }
            DEVICES.put(uuid, mail);
            Map<String, String> account = ACCOUNTS.get(mail);
            if (account != null && account.containsKey("WifiID")) {
                html(exchange, "Registration complete", "<p>Your Wi-Fi account is ready.</p><script>var __j2g_wifi_account_info__ = "
                        + "{\"MailVerifyRequired\":false,\"WifiAccountInfo\":" + accountJson(account) + "};</script>");
                return;
            }
            String code = Integer.toHexString((mail + uuid).hashCode());
            ACCOUNTS.put(mail, new ConcurrentHashMap<>(Map.of("code", code)));
            OUTBOX.computeIfAbsent(mail, m -> new ArrayList<>()).add("Confirm your address for the free Wi-Fi: https://wifi.example/portal/confirm?code=" + code);
            html(exchange, "Check your e-mail", "<p>We have sent a confirmation link to " + mail + ".</p>"
                    + "<script>var __j2g_wifi_account_info__ = {\"MailVerifyRequired\":true};</script>");
        } else if (path.equals("/portal/confirm")) {
            for (Map<String, String> account : ACCOUNTS.values()) {
                if (account.get("code") != null && account.get("code").equals(p.get("code"))) {
                    account.remove("code");
                    account.put("WifiID", "o2g-" + (1000 + ACCOUNTS.size()));
                    account.put("WifiPassword", Long.toString(Math.abs((long) p.get("code").hashCode()), 36) + "-wifi");
                    account.put("Expiration", String.valueOf(System.currentTimeMillis() + VALID_MILLIS));
                    html(exchange, "Address confirmed", "<p>Your address is confirmed. Go back to the app.</p>");
                    return;
                }
            }
            StubServers.send(exchange, 404, "text/html", "<html><body>This link is not valid.</body></html>");
        } else if (path.equals("/mail/outbox")) {
            List<String> mails = OUTBOX.getOrDefault(p.getOrDefault("to", "").toLowerCase(), new ArrayList<>());
            StubServers.send(exchange, 200, "text/plain; charset=utf-8", String.join("\n", mails));
        } else {
            StubServers.send(exchange, 404, "text/plain", "not found");
        }
    }

    static void form(HttpExchange exchange, String uuid, String error) throws IOException {
        html(exchange, "Free Wi-Fi registration", error
                + "<form method=\"post\" action=\"https://wifi.example/portal/register/submit\">"
                + "<input type=\"hidden\" name=\"uuid\" value=\"" + uuid + "\">"
                + "<label>E-mail address <input type=\"email\" name=\"mail\"></label>"
                + "<p>Read the <a href=\"terms-of-use:wifi\">Terms of Use</a>.</p>"
                + "<button type=\"submit\">Register</button></form>"
                + "<a href=\"https://wifi.example/portal/__RegisterCanceled__\">Cancel</a>");
    }

    static String client(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    static void trial(HttpExchange exchange) throws IOException {
        if (BUSY.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            try {
                Thread.sleep(15_500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (SESSIONS.containsKey(client(exchange))) {
            StubServers.send(exchange, 200, "text/html", "<html><body>Success</body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", "https://wispr-gateway.example/portal");
            StubServers.send(exchange, 302, "text/html", "");
        }
    }

    static String wispr(String inner) {
        return "<html><body><!--\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam>\n" + inner
                + "\n</WISPAccessGatewayParam>\n--></body></html>";
    }

    static void gateway(HttpExchange exchange) throws IOException {
        seed();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/portal")) {
            StubServers.send(exchange, 200, "text/html", wispr("<Redirect>\n<AccessProcedure>1.0</AccessProcedure>\n"
                    + "<AccessLocation>Okinawa</AccessLocation>\n<LocationName>Okinawa_Free_Wi-Fi</LocationName>\n"
                    + "<LoginURL>https://wispr-gateway.example/login</LoginURL>\n<MessageType>100</MessageType>\n"
                    + "<ResponseCode>0</ResponseCode>\n</Redirect>"));
        } else if (path.equals("/login")) {
            Map<String, String> p = StubServers.params(exchange);
            Map<String, String> found = null;
            for (Map<String, String> account : ACCOUNTS.values()) {
                if (p.getOrDefault("UserName", "").equals(account.get("WifiID"))) {
                    found = account;
                }
            }
            boolean ok = found != null && p.getOrDefault("Password", "").equals(found.get("WifiPassword"))
                    && Long.parseLong(found.get("Expiration")) >= System.currentTimeMillis();
            if (ok) {
                SESSIONS.put(client(exchange), found.get("WifiID"));
            }
            StubServers.send(exchange, 200, "text/html", wispr("<AuthenticationReply>\n<MessageType>120</MessageType>\n<ResponseCode>"
                    + (ok ? "50" : "100") + "</ResponseCode>\n" + (ok ? "<LogoffURL>https://wispr-gateway.example/logoff</LogoffURL>\n" : "")
                    + "</AuthenticationReply>"));
        } else if (path.equals("/logoff")) {
            SESSIONS.remove(client(exchange));
            StubServers.send(exchange, 200, "text/html", wispr("<LogoffReply>\n<MessageType>130</MessageType>\n<ResponseCode>150</ResponseCode>\n</LogoffReply>"));
        } else {
            StubServers.send(exchange, 404, "text/plain", "not found");
        }
    }
}
