// Server stand-in (not part of the app): request and response helpers of the local test server.
package medilink.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Http() {}

    /** A URL-safe random token of the given number of random bytes. */
    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange ex) {
        return decodeForm(ex.getRequestURI().getRawQuery());
    }

    /** Query parameters, overlaid by the urlencoded form body of a POST. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex);
        // Reading the body here consumes the request stream, so a handler that calls params cannot
        // read the body again with body; a form field with the same name as a query parameter
        // replaces it.
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) p.putAll(decodeForm(body(ex)));
        return p;
    }

    static Map<String, String> decodeForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Cookies of the request ("cookie" headers, "a=1; b=2"). */
    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : h.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return m;
    }

    /** The token of an "Authorization: Bearer x" header, or null when there is none or it is empty. */
    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = h.substring(7).trim();
        return t.isEmpty() || t.equals("null") ? null : t;
    }

    /** The server root as the client addressed it ("http://host:port/"). */
    static String base(HttpExchange ex, String fallback) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? fallback : "http://" + host + "/";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        // HttpExchange takes -1 as no body and 0 as a body of unknown length sent in chunks, so
        // empty bodies and HEAD replies pass -1 and nothing is written.
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        ex.close();
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void page(HttpExchange ex, int status, String title, String bodyHtml) throws IOException {
        String doc = "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + html(title)
                + "</title></head>\n<body>\n" + bodyHtml + "\n</body></html>\n";
        send(ex, status, "text/html; charset=UTF-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, new byte[0]);
    }

    static void notFound(HttpExchange ex) throws IOException {
        text(ex, 404, "not found: " + ex.getRequestURI().getPath() + "\n");
    }
}
