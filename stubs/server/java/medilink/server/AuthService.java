// Server stand-in (not part of the app): the sign-in service of the local test server (auth/authorize, auth/token,
// auth/userinfo, auth/logout) and the access tokens it issues.
package medilink.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an OAuth-style authorization-code sign-in for the local test server. authorize checks the
 * client and redirect URI, then signs the user in through the login form or the session cookie and
 * redirects back with a one-time code. token exchanges that code, after Basic client
 * authentication, for a bearer access token and a refresh token. Codes, tokens and sign-in
 * sessions live in in-memory maps guarded by this object's lock, so none of them outlast the
 * server process. check and userOf let other handlers validate bearer tokens, while expireAll and
 * setExpiresIn let callers force expiry or change the lifetime of tokens issued later.
 */
final class AuthService {

    /** How long a one-time authorization code may wait for its exchange. */
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;
    private static final String SESSION_COOKIE = "medilink_auth";

    private record Code(String sub, String clientId, String redirectUri, long expiresAt) {}

    private record Access(String sub, String clientId, long expiresAt) {}

    private final ServerData data;
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Access> access = new HashMap<>();
    private final Map<String, Access> refresh = new HashMap<>();   // refresh tokens do not expire
    private final Map<String, String> sessions = new HashMap<>();  // sign-in page session -> sub
    private volatile int expiresIn;

    AuthService(ServerData data) {
        this.data = data;
        this.expiresIn = Integer.parseInt(data.store.getProperty("access_token_lifetime", "3600"));
    }

    void setExpiresIn(int seconds) {
        expiresIn = seconds;
    }

    /** Makes every access token issued so far expired. */
    synchronized void expireAll() {
        long now = System.currentTimeMillis() - 1;
        access.replaceAll((k, a) -> new Access(a.sub(), a.clientId(), Math.min(a.expiresAt(), now)));
    }

    enum TokenState { VALID, EXPIRED, UNKNOWN }

    synchronized TokenState check(String token) {
        Access a = token == null ? null : access.get(token);
        if (a == null) return TokenState.UNKNOWN;
        return a.expiresAt() > System.currentTimeMillis() ? TokenState.VALID : TokenState.EXPIRED;
    }

    /** The user of a valid access token, else null. */
    synchronized ServerData.User userOf(String token) {
        if (check(token) != TokenState.VALID) return null;
        return data.userByLoginOrSub(access.get(token).sub());
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/auth/authorize" -> authorize(ex);
            case "/auth/token" -> token(ex);
            case "/auth/userinfo" -> userinfo(ex);
            case "/auth/logout" -> logout(ex);
            default -> Http.notFound(ex);
        }
    }

    // ---- login page ----

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> p = Http.params(ex);
        String clientId = p.getOrDefault("client_id", "");
        String redirectUri = p.getOrDefault("redirect_uri", "");
        String[] client = data.clients.get(clientId);
        if (client == null || !client[1].equals(redirectUri)) {
            Http.page(ex, 400, "エラー", "<p>クライアントまたはリダイレクト先が正しくありません。</p>");
            return;
        }
        if (!"code".equals(p.get("response_type"))) {
            Http.redirect(ex, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=unsupported_response_type");
            return;
        }
        String state = p.get("state");
        String login = p.get("login");
        if (login != null) {
            ServerData.User u = data.users.get(login);
            if (u == null || !u.password().equals(p.getOrDefault("password", ""))) {
                loginForm(ex, 401, p, "ログインIDまたはパスワードが正しくありません。");
                return;
            }
            String sid = Http.token(24);
            synchronized (this) {
                sessions.put(sid, u.sub());
            }
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/auth/; HttpOnly");
            redirectWithCode(ex, u.sub(), clientId, redirectUri, state);
            return;
        }
        String sub;
        synchronized (this) {
            sub = sessions.get(Http.cookies(ex).get(SESSION_COOKIE));
        }
        if (sub != null) {
            redirectWithCode(ex, sub, clientId, redirectUri, state);
        } else {
            loginForm(ex, 200, p, null);
        }
    }

    private void redirectWithCode(HttpExchange ex, String sub, String clientId, String redirectUri, String state)
            throws IOException {
        String code = Http.token(24);
        synchronized (this) {
            codes.put(code, new Code(sub, clientId, redirectUri, System.currentTimeMillis() + CODE_LIFETIME_MS));
        }
        String to = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + Http.enc(code)
                + (state == null ? "" : "&state=" + Http.enc(state));
        Http.redirect(ex, to);
    }

    private void loginForm(HttpExchange ex, int status, Map<String, String> p, String error) throws IOException {
        StringBuilder b = new StringBuilder("<h1>メディリンク ログイン</h1>\n");
        if (error != null) b.append("<p class=\"error\">").append(Http.html(error)).append("</p>\n");
        b.append("<form method=\"post\" action=\"/auth/authorize\">\n");
        for (String k : new String[]{"response_type", "client_id", "redirect_uri", "state"}) {
            if (p.containsKey(k)) {
                b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                        .append(Http.html(p.get(k))).append("\">\n");
            }
        }
        b.append("<label>ログインID <input type=\"text\" name=\"login\" value=\"")
                .append(Http.html(p.getOrDefault("login", ""))).append("\"></label><br>\n")
                .append("<label>パスワード <input type=\"password\" name=\"password\"></label><br>\n")
                .append("<button type=\"submit\">ログイン</button>\n</form>");
        Http.page(ex, status, "ログイン", b.toString());
    }

    // ---- token endpoint ----

    private void token(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Http.json(ex, 405, Json.obj("error", "invalid_request", "error_description", "POST only"));
            return;
        }
        String clientId = basicClient(ex);
        if (clientId == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"medilink\"");
            Http.json(ex, 401, Json.obj("error", "invalid_client", "error_description", "client authentication failed"));
            return;
        }
        Map<String, String> p = Http.params(ex);
        String grant = p.getOrDefault("grant_type", "");
        String sub;
        synchronized (this) {
            if (grant.equals("authorization_code")) {
                Code c = codes.remove(p.getOrDefault("code", ""));
                if (c == null || c.expiresAt() < System.currentTimeMillis() || !c.clientId().equals(clientId)
                        || !c.redirectUri().equals(p.getOrDefault("redirect_uri", ""))) {
                    sub = null;
                } else {
                    sub = c.sub();
                }
            } else if (grant.equals("refresh_token")) {
                Access r = refresh.get(p.getOrDefault("refresh_token", ""));
                sub = r == null || !r.clientId().equals(clientId) ? null : r.sub();
            } else {
                Http.json(ex, 400, Json.obj("error", "unsupported_grant_type"));
                return;
            }
        }
        if (sub == null || data.userByLoginOrSub(sub) == null) {
            Http.json(ex, 400, Json.obj("error", "invalid_grant", "error_description", "code or refresh token is not valid"));
            return;
        }
        int life = expiresIn;
        String at = Http.token(32);
        // A refresh grant keeps its refresh token (it stays usable); a code grant gets a new one.
        String rt = grant.equals("refresh_token") ? p.get("refresh_token") : Http.token(32);
        synchronized (this) {
            access.put(at, new Access(sub, clientId, System.currentTimeMillis() + life * 1000L));
            refresh.put(rt, new Access(sub, clientId, Long.MAX_VALUE));
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        Http.json(ex, 200, Json.obj("access_token", at, "token_type", "Bearer", "expires_in", life,
                "refresh_token", rt, "scope", "openid"));
    }

    /** The client id of a valid "Authorization: Basic" header, else null. */
    private String basicClient(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        String id = pair.substring(0, colon);
        String[] client = data.clients.get(id);
        return client != null && client[0].equals(pair.substring(colon + 1)) ? id : null;
    }

    // ---- user info and sign-out ----

    private void userinfo(HttpExchange ex) throws IOException {
        ServerData.User u = userOf(Http.bearer(ex));
        if (u == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            Http.json(ex, 401, Json.obj("error", "invalid_token", "error_description", "access token is not valid"));
            return;
        }
        Http.json(ex, 200, Json.obj("sub", u.sub(), "given_name", u.name(), "nickname", u.name(),
                "email", u.email(), "member_id", u.memberId()));
    }

    private void logout(HttpExchange ex) throws IOException {
        String sid = Http.cookies(ex).get(SESSION_COOKIE);
        synchronized (this) {
            if (sid != null) sessions.remove(sid);
        }
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/auth/; Max-Age=0");
        Http.page(ex, 200, "ログアウト", "<h1>ログアウトしました</h1>\n<p>アプリに戻ってください。</p>");
    }
}
