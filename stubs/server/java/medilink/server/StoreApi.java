// Server stand-in (not part of the app): the store API of the local test server (store/api/*, form POSTs answered
// with {"error":..., "common":..., "unique":...}) and the store's web pages (store/title/{id}, store/news/).
package medilink.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class StoreApi {

    private static final String SESSION_COOKIE = "medilink_session";

    /** An answer with error.code / error.message, as the app reads them (sent with HTTP 200). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final Map<String, Object> extra;

        ApiError(String code, String text) {
            this(code, text, null);
        }

        ApiError(String code, String text, Map<String, Object> extra) {
            super(text + "(" + code + ")");
            this.code = code;
            this.extra = extra;
        }
    }

    private final MedilinkServer server;
    private final ServerData data;
    private final AuthService auth;
    private final byte[] idTokenKey = Http.token(32).getBytes(StandardCharsets.US_ASCII);
    private final Map<String, String> storeRefresh = new HashMap<>();   // cognito-token-refresh -> sub
    private final Map<String, String> storeSessions = new HashMap<>();  // session cookie -> sub

    StoreApi(MedilinkServer server, ServerData data, AuthService auth) {
        this.server = server;
        this.data = data;
        this.auth = auth;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/store/api/")) {
            api(ex, path.substring("/store/api/".length()));
        } else if (path.startsWith("/store/title/")) {
            titlePage(ex, path.substring("/store/title/".length()));
        } else if (path.startsWith("/store/news/")) {
            newsPage(ex, path.substring("/store/news/".length()));
        } else if (path.startsWith("/store/page/")) {
            settingPage(ex, path.substring("/store/page/".length()));
        } else {
            Http.notFound(ex);
        }
    }

    private void api(HttpExchange ex, String name) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Http.json(ex, 405, Json.obj("error", Json.obj("code", "ME000_405", "message", "POST only", "error_extra", "")));
            return;
        }
        Map<String, String> form = Http.params(ex);
        String base = Http.base(ex, server.baseUrl());
        ServerData.User[] who = new ServerData.User[1];
        Map<String, Object> answer;
        try {
            answer = switch (name) {
                case "auth" -> auth(ex, form, who);
                case "startup" -> startup(ex, form, who);
                case "contents" -> contents(ex, form, base, who);
                case "courses" -> courses(ex, form, who);
                case "news" -> news(ex, form, base, who);
                case "settings" -> settings(ex, form, base, who);
                case "log" -> log(ex, form);
                case "devices" -> devices(ex, form, who);
                case "deldevice" -> delDevice(ex, form, who);
                default -> null;
            };
        } catch (ApiError e) {
            answer = Json.obj("error", Json.obj("code", e.code, "message", e.getMessage(), "error_extra", ""));
            if (e.extra != null) answer.put("error_extra", e.extra);
        }
        if (answer == null) {
            Http.notFound(ex);
            return;
        }
        ex.getResponseHeaders().add("Set-Cookie", session(ex, who[0]));
        Http.json(ex, 200, answer);
    }

    /** The store session cookie: the one the client sent when known, else a new one; tied to the caller once known. */
    private synchronized String session(HttpExchange ex, ServerData.User u) {
        String sid = Http.cookies(ex).get(SESSION_COOKIE);
        if (sid == null || !storeSessions.containsKey(sid)) sid = Http.token(24);
        if (u != null) storeSessions.put(sid, u.sub());
        return SESSION_COOKIE + "=" + sid + "; Path=/; HttpOnly";
    }

    private synchronized ServerData.User sessionUser(HttpExchange ex) {
        Map<String, String> c = Http.cookies(ex);
        ServerData.User u = data.userByLoginOrSub(storeSessions.get(c.get(SESSION_COOKIE)));
        return u != null ? u : data.userByLoginOrSub(c.get("cognito-jwt-sub"));
    }

    /**
     * The caller: a valid "Authorization: Bearer" access token from the sign-in service, else the
     * cognito-token-refresh form field issued by api/auth. Fails with ME000_003 for an expired access token
     * and with the API's own code (MEnnn_003) when no credential is given or it is not known.
     */
    private ServerData.User caller(HttpExchange ex, Map<String, String> form, String apiNo) {
        String bearer = Http.bearer(ex);
        String refresh = form.getOrDefault("cognito-token-refresh", "");
        ServerData.User byRefresh = null;
        if (!refresh.isEmpty()) {
            synchronized (this) {
                byRefresh = data.userByLoginOrSub(storeRefresh.get(refresh));
            }
            if (byRefresh == null) throw new ApiError("ME" + apiNo + "_003", "認証情報を確認できません");
        }
        if (bearer != null) {
            switch (auth.check(bearer)) {
                case VALID: return auth.userOf(bearer);
                case EXPIRED: throw new ApiError("ME000_003", "ログインの有効期限が切れました。再度ログインしてください");
                default: throw new ApiError("ME" + apiNo + "_003", "認証情報を確認できません");
            }
        }
        if (byRefresh != null) return byRefresh;
        throw new ApiError("ME" + apiNo + "_003", "認証情報を確認できません");
    }

    /** device_key and device_model of the device_information_json field, or null without a key. */
    private static String[] device(Map<String, String> form) {
        try {
            Map<String, Object> d = Json.parseObject(form.getOrDefault("device_information_json", ""));
            Object key = d.get("device_key");
            if (key == null || key.toString().isEmpty()) return null;
            Object model = d.get("device_model");
            return new String[]{key.toString(), model == null || model.toString().isEmpty() ? "Android" : model.toString()};
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- api/auth: id + password ----

    private Map<String, Object> auth(HttpExchange ex, Map<String, String> form, ServerData.User[] who) {
        ServerData.User u = data.users.get(form.getOrDefault("id", ""));
        if (u == null || !u.password().equals(form.getOrDefault("password", ""))) {
            throw new ApiError("ME001_003", "ログインIDまたはパスワードが正しくありません");
        }
        String[] device = device(form);
        if (device == null) throw new ApiError("ME001_004", "端末情報を確認できません");
        String refresh = Http.token(32);
        synchronized (this) {
            storeRefresh.put(refresh, u.sub());
        }
        if (data.registerDevice(u, device[0], device[1]) == ServerData.Registration.FULL) {
            // The refresh token lets the app list and remove devices (api/devices, api/deldevice) and sign in again.
            throw new ApiError("ME001_016", "ご利用端末数の上限に達しています", Json.obj("cognito-token-refresh", refresh));
        }
        who[0] = u;
        Map<String, Object> common = common(u, form);
        common.put("cognito-token-refresh", refresh);
        common.put("cognito-token-access", Http.token(32));
        return Json.obj("error", null, "common", common, "unique", Json.obj("cognito-token-id", idToken(ex, u)));
    }

    /** An HS256 JWT whose "sub" is the user's id (the app decodes it and reads the subject). */
    private String idToken(HttpExchange ex, ServerData.User u) {
        long now = System.currentTimeMillis() / 1000;
        long life = Long.parseLong(data.store.getProperty("id_token_lifetime", "3600"));
        // The token is signed with HS256 under a key drawn at random for each server instance, and
        // its iss is this server's store/ address with a fixed aud of "medilink-android". Cognito
        // ID tokens differ on each point. They are signed with RS256 under the user pool's
        // published keys. Their iss names the user pool at the Cognito identity provider. Their
        // aud is the app client id.
        String header = Json.write(Json.obj("alg", "HS256", "typ", "JWT"));
        String claims = Json.write(Json.obj("iss", Http.base(ex, server.baseUrl()) + "store/", "sub", u.sub(),
                "aud", "medilink-android", "iat", now, "exp", now + life, "email", u.email()));
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String signing = b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(idTokenKey, "HmacSHA256"));
            return signing + "." + b64.encodeToString(mac.doFinal(signing.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- api/startup ----

    private Map<String, Object> startup(HttpExchange ex, Map<String, String> form, ServerData.User[] who) {
        ServerData.User u = caller(ex, form, "002");
        who[0] = u;
        String[] device = device(form);
        if (device == null) throw new ApiError("ME002_004", "端末情報を確認できません");
        if (data.registerDevice(u, device[0], device[1]) == ServerData.Registration.FULL) {
            throw new ApiError("ME002_007", "ご利用端末数の上限に達しています");
        }
        return Json.obj("error", null, "common", common(u, form));
    }

    /** app_version, update_flg (1 when the caller's version is below min_app_version), menus, user_role. */
    private Map<String, Object> common(ServerData.User u, Map<String, String> form) {
        String mine = form.get("app_version");
        int update = mine != null && !mine.isEmpty()
                && compareVersions(mine, data.store.getProperty("min_app_version", "0")) < 0 ? 1 : 0;
        Map<String, Object> c = Json.obj("app_version", data.store.getProperty("app_version"), "update_flg", update,
                "menus", menus(u));
        if (u != null) c.put("user_role", u.role());
        return c;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int p = k < x.length ? leadingInt(x[k]) : 0, q = k < y.length ? leadingInt(y[k]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int leadingInt(String s) {
        int n = 0;
        for (char c : s.toCharArray()) {
            if (c < '0' || c > '9') break;
            n = n * 10 + (c - '0');
        }
        return n;
    }

    /** Badge dates of the app's menus: newest title on the shelf, newest news, newest labelled setting. */
    private List<Object> menus(ServerData.User u) {
        List<Object> menus = new ArrayList<>();
        String shelf = "";
        for (ServerData.Title t : data.openTitles()) {
            if ((u == null || data.owns(u, t)) && t.openDate().compareTo(shelf) > 0) shelf = t.openDate();
        }
        if (!shelf.isEmpty()) menus.add(Json.obj("name", "bookshelf", "date", shelf, "label", "本棚"));
        String now = ServerData.now();
        for (ServerData.News n : data.news) {
            if (n.date().compareTo(now) <= 0) {
                menus.add(Json.obj("name", "news", "date", n.date(), "label", "お知らせ"));
                break;
            }
        }
        String setting = "";
        for (Map<String, String> s : data.settings) {
            String d = s.get("label_date");
            if (d != null && d.compareTo(setting) > 0 && d.compareTo(now) <= 0) setting = d;
        }
        if (!setting.isEmpty()) menus.add(Json.obj("name", "setting", "date", setting, "label", "設定"));
        return menus;
    }

    // ---- api/contents ----

    private Map<String, Object> contents(HttpExchange ex, Map<String, String> form, String base, ServerData.User[] who) {
        ServerData.User u = caller(ex, form, "005");
        who[0] = u;
        List<Object> list = new ArrayList<>();
        for (ServerData.Title t : data.openTitles()) {
            ServerData.Holding h = data.holding(u, t);
            Map<String, Object> option;
            String path;
            if (t.online()) {
                path = base + "qb/";
                option = Json.obj("is_online", 1, "content_url", path, "tag_prefix", "OL_", "head_color", t.headColor());
            } else if (t.nativeApp()) {
                path = base + "movie/";
                // the app's own screens: not a zip, so is_online is there too, but not 1 (the row's menu and version check)
                option = Json.obj("is_native", 1, "is_online", 2, "tag_prefix", t.id(), "head_color", t.headColor());
            } else {
                path = base + "contents/" + t.id() + "/" + t.version() + "/" + t.id() + ".zip";
                option = Json.obj("path", t.id(), "json", "contents.json", "tag_prefix", t.id(), "head_color", t.headColor());
            }
            list.add(Json.obj("id", t.id(), "version", t.version(), "title", t.title(),
                    "thumbnail_url", base + "thumb/title/" + t.id() + ".png",
                    "file_size", String.valueOf(server.titles.sizeMb(t)),
                    "store_url", base + "store/title/" + t.id(),
                    "option", option,
                    "possession", h == null ? 0 : h.possession(),
                    "activate", h == null ? 0 : h.activate(),
                    "path", path, "open_date", t.openDate(), "close_date", t.closeDate(),
                    "resume", h == null ? "" : h.resume(), "phonetic", t.phonetic(),
                    "category", t.category(), "tags", t.tags()));
        }
        Map<String, Object> common = common(u, form);
        common.put("news", latestNews(base));
        common.put("maintenance", activeMaintenance());
        return Json.obj("error", null, "common", common, "unique", Json.obj("contents", list));
    }

    private Map<String, Object> latestNews(String base) {
        String now = ServerData.now();
        for (ServerData.News n : data.news) {
            if (n.date().compareTo(now) <= 0) {
                return Json.obj("date", n.date(), "title", n.title(), "message", n.message(),
                        "url", base + "store/news/" + n.id());
            }
        }
        return Json.obj("date", "1900/01/01 00:00:00", "title", "", "message", "", "url", "");
    }

    private Map<String, Object> activeMaintenance() {
        String now = ServerData.now();
        for (Map<String, String> m : data.maintenance) {
            if (m.get("start").compareTo(now) <= 0 && now.compareTo(m.get("end")) <= 0) {
                return Json.obj("name", m.get("name"), "text", m.get("text"));
            }
        }
        return Json.obj("name", "", "text", "");
    }

    // ---- api/courses ----

    private Map<String, Object> courses(HttpExchange ex, Map<String, String> form, ServerData.User[] who) {
        ServerData.User u = caller(ex, form, "010");
        who[0] = u;
        List<Object> list = new ArrayList<>();
        Date today = ServerData.parse("yyyy/MM/dd", ServerData.now().substring(0, 10));
        for (Map.Entry<String, String> l : data.licences.getOrDefault(u.login(), Map.of()).entrySet()) {
            String period = l.getValue();
            boolean available = period.isEmpty() || !ServerData.parse("yyyy/MM/dd", period).before(today);
            list.add(Json.obj("id", l.getKey(), "available", available, "period", period.isEmpty() ? null : period));
        }
        return Json.obj("error", null, "common", common(u, form), "unique", Json.obj("courses", list));
    }

    // ---- api/news, api/settings (no sign-in needed) ----

    private ServerData.User optionalCaller(HttpExchange ex, Map<String, String> form) {
        try {
            return caller(ex, form, "000");
        } catch (ApiError e) {
            return sessionUser(ex);
        }
    }

    private Map<String, Object> news(HttpExchange ex, Map<String, String> form, String base, ServerData.User[] who) {
        ServerData.User u = optionalCaller(ex, form);
        who[0] = u;
        String now = ServerData.now();
        List<Object> list = new ArrayList<>();
        for (ServerData.News n : data.news) {
            if (n.date().compareTo(now) > 0) continue;
            list.add(Json.obj("title", n.title(), "date", n.date(), "option", "{}", "message", n.message(),
                    "url", base + "store/news/" + n.id()));
        }
        return Json.obj("error", null, "common", common(u, form), "unique", Json.obj("news", list));
    }

    private Map<String, Object> settings(HttpExchange ex, Map<String, String> form, String base, ServerData.User[] who) {
        ServerData.User u = optionalCaller(ex, form);
        who[0] = u;
        List<Object> list = new ArrayList<>();
        for (Map<String, String> s : data.settings) {
            Map<String, Object> option = Json.obj("sort", Integer.parseInt(s.get("sort")),
                    "category", Integer.parseInt(s.get("category")));
            if (!s.get("url").isEmpty()) option.put("url", s.get("url").contains("://") ? s.get("url") : base + s.get("url"));
            List<Object> labels = new ArrayList<>();
            if (!s.get("label").isEmpty()) labels.add(Json.obj("label", s.get("label"), "date", s.get("label_date")));
            list.add(Json.obj("name", s.get("name"), "key", s.get("key"), "type", Integer.parseInt(s.get("type")),
                    "description", s.get("description"), "option", Json.write(option), "labels", labels));
        }
        return Json.obj("error", null, "common", common(u, form), "unique", Json.obj("settings", list));
    }

    // ---- api/log ----

    private Map<String, Object> log(HttpExchange ex, Map<String, String> form) {
        ServerData.User u = sessionUser(ex);
        data.addLog(new MedilinkServer.LogEntry(ServerData.now(), u == null ? "" : u.sub(),
                form.getOrDefault("logLevel", ""), form.getOrDefault("operation", ""), form.getOrDefault("logDetail", "")));
        return Json.obj("error", null);
    }

    // ---- api/devices, api/deldevice ----

    private Map<String, Object> devices(HttpExchange ex, Map<String, String> form, ServerData.User[] who) {
        ServerData.User u = caller(ex, form, "003");
        who[0] = u;
        return Json.obj("error", null, "common", common(u, form), "unique", Json.obj("devices", deviceList(u)));
    }

    private List<Object> deviceList(ServerData.User u) {
        List<Object> list = new ArrayList<>();
        for (MedilinkServer.Device d : data.devices(u.login())) {
            list.add(Json.obj("name", d.name(), "date", d.date(), "key", d.key()));
        }
        return list;
    }

    private Map<String, Object> delDevice(HttpExchange ex, Map<String, String> form, ServerData.User[] who) {
        ServerData.User u = caller(ex, form, "004");
        who[0] = u;
        String key;
        try {
            Object id = Json.parseObject(form.getOrDefault("device", "")).get("id");
            key = id == null ? "" : id.toString();
        } catch (RuntimeException e) {
            key = "";
        }
        if (!data.removeDevice(u, key)) throw new ApiError("ME004_002", "指定された端末は登録されていません");
        return Json.obj("error", null, "common", common(u, form), "unique", Json.obj("devices", deviceList(u)));
    }

    // ---- web pages ----

    private void titlePage(HttpExchange ex, String id) throws IOException {
        ServerData.Title t = data.title(id);
        if (t == null || !data.openTitles().contains(t)) {
            Http.notFound(ex);
            return;
        }
        Http.page(ex, 200, t.title(), "<h1>" + Http.html(t.title()) + "</h1>\n<dl>"
                + "<dt>分類</dt><dd>" + Http.html(t.category()) + "</dd>"
                + "<dt>タグ</dt><dd>" + Http.html(t.tags()) + "</dd>"
                + "<dt>版</dt><dd>" + Http.html(t.version()) + "</dd>"
                + "<dt>形式</dt><dd>" + (t.online() ? "オンライン閲覧" : "ダウンロード（" + server.titles.sizeMb(t) + " MB）")
                + "</dd></dl>\n<p>購入済みのタイトルはアプリの本棚に表示されます。</p>");
    }

    /** The web page a setting row links to: its name and description. */
    private void settingPage(HttpExchange ex, String key) throws IOException {
        for (Map<String, String> s : data.settings) {
            if (s.get("key").equals(key) && s.get("url").equals("store/page/" + key)) {
                Http.page(ex, 200, s.get("name"), "<h1>" + Http.html(s.get("name")) + "</h1>\n<p>" + Http.html(s.get("description")) + "</p>");
                return;
            }
        }
        Http.notFound(ex);
    }

    private void newsPage(HttpExchange ex, String id) throws IOException {
        String now = ServerData.now();
        StringBuilder b = new StringBuilder();
        for (ServerData.News n : data.news) {
            if (n.date().compareTo(now) > 0) continue;
            if (id.isEmpty()) {
                b.append("<li><a href=\"/store/news/").append(Http.enc(n.id())).append("\">")
                        .append(Http.html(n.date().substring(0, 10))).append(" ").append(Http.html(n.title())).append("</a></li>\n");
            } else if (n.id().equals(id)) {
                Http.page(ex, 200, n.title(), "<h1>" + Http.html(n.title()) + "</h1>\n<p>" + Http.html(n.date())
                        + "</p>\n<p>" + Http.html(n.message()) + "</p>");
                return;
            }
        }
        if (!id.isEmpty()) {
            Http.notFound(ex);
            return;
        }
        Http.page(ex, 200, "お知らせ", "<h1>お知らせ</h1>\n<ul>\n" + b + "</ul>");
    }
}
