// Stands in for the opt-in server (server_optin_check: GET api/vcrm/optCheck/{serviceName} with a JWT in header "token").
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the token (HS256 with the app's key, claims sub and iat), then answers
 * {"maasAppId":{"optType":n}} from stubs/data/optin/optin.tsv by service and the token's sub (a row
 * for the sub wins over "*"). A missing or badly signed token gives 401, an unknown service 404.
 */
final class OptCheckApi {
    static final String SECRET = "YOUR_API_KEY";

    private OptCheckApi() {}

    static void register() {
        StubServers.path("/api/vcrm/optCheck/", OptCheckApi::check);
    }

    static void check(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/api/vcrm/optCheck/".length());
        String sub = subject(exchange.getRequestHeaders().getFirst("token"));
        if (sub == null) {
            StubServers.send(exchange, 401, "text/plain", "bad token");
            return;
        }
        Integer optType = null;
        for (String line : StubServers.lines("optin/optin.tsv")) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 3 || !f[0].equals(service)) {
                continue;
            }
            if (f[1].equals(sub) || (f[1].equals("*") && optType == null)) {
                optType = Integer.valueOf(f[2]);
            }
        }
        if (optType == null) {
            StubServers.send(exchange, 404, "text/plain", "unknown service " + service);
            return;
        }
        JsonObject state = new JsonObject();
        state.addProperty("optType", optType);
        JsonObject answer = new JsonObject();
        answer.add("maasAppId", state);
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    /** The token's sub when its HS256 signature is right and it has sub and iat; else null. */
    static String subject(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.has("sub") && claims.has("iat") ? claims.get("sub").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
