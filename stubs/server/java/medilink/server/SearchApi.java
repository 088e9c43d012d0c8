// Server stand-in (not part of the app): full-text search of the local test server (search/query, search/suggest),
// computed over the search_i rows of its titles.
package medilink.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchApi {

    private final ServerData data;

    SearchApi(ServerData data) {
        this.data = data;
    }

    /** NFKC and lower case, so full-width and half-width letters and digits match. */
    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    static List<String> terms(String q) {
        List<String> t = new ArrayList<>();
        for (String w : norm(q).trim().split("\\s+")) if (!w.isEmpty() && !t.contains(w)) t.add(w);
        return t;
    }

    void handle(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Http.json(ex, 405, Json.obj("error", "POST only"));
            return;
        }
        Map<String, Object> req;
        try {
            req = Json.parseObject(Http.body(ex));
        } catch (RuntimeException e) {
            Http.json(ex, 400, Json.obj("error", "JSON body expected: " + e.getMessage()));
            return;
        }
        switch (ex.getRequestURI().getPath()) {
            case "/search/query" -> Http.json(ex, 200, query(req));
            case "/search/suggest" -> Http.json(ex, 200, suggest(req));
            default -> Http.notFound(ex);
        }
    }

    private static String s(Map<String, Object> req, String key, String dflt) {
        Object v = req.get(key);
        return v == null ? dflt : v.toString();
    }

    private static int i(Map<String, Object> req, String key, int dflt) {
        try {
            return Integer.parseInt(s(req, key, String.valueOf(dflt)).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Rows of titles on sale now, narrowed to the user's bought titles when onlyPurchase is "true". */
    private List<ServerData.SearchRow> rows(ServerData.User u, boolean onlyPurchase, List<?> codes) {
        List<ServerData.Title> open = data.openTitles();
        List<ServerData.SearchRow> l = new ArrayList<>();
        for (ServerData.SearchRow r : data.searchRows) {
            if (!open.contains(r.book())) continue;
            if (onlyPurchase && !data.owns(u, r.book())) continue;
            if (codes != null && !codes.isEmpty() && !codes.contains("all") && !codes.contains(r.book().id())) continue;
            l.add(r);
        }
        return l;
    }

    /**
     * {q, userId, mode, from, size, op (AND|OR), onlyPurchase, contentsCodes[]} -> {hits[], total, similarWords[]}.
     * A hit is "index" when a word is found in the row's keyword or reading, else "split" (found in its text).
     */
    Map<String, Object> query(Map<String, Object> req) {
        // The request's mode is never read, so each mode searches alike; userId may be a login or
        // a sub, and when it matches no user, onlyPurchase set to true leaves no rows.
        List<String> terms = terms(s(req, "q", ""));
        boolean or = "OR".equalsIgnoreCase(s(req, "op", "AND"));
        ServerData.User u = data.userByLoginOrSub(s(req, "userId", null));
        boolean only = "true".equalsIgnoreCase(s(req, "onlyPurchase", "false"));
        Object codes = req.get("contentsCodes");
        List<Map<String, Object>> index = new ArrayList<>(), split = new ArrayList<>();
        if (!terms.isEmpty()) {
            for (ServerData.SearchRow r : rows(u, only, codes instanceof List ? (List<?>) codes : null)) {
                String head = norm(r.keyword()) + "\n" + norm(r.entry());
                String all = head + "\n" + norm(r.title()) + "\n" + norm(r.refbody());
                int found = 0;
                boolean inHead = false;
                for (String t : terms) {
                    if (all.contains(t)) found++;
                    if (head.contains(t)) inHead = true;
                }
                if (or ? found == 0 : found < terms.size()) continue;
                (inHead ? index : split).add(Json.obj("id", r.id(), "contents_code", r.book().id(),
                        "book_name", r.book().title(), "record", inHead ? "index" : "split", "level", r.level(),
                        "refid", r.refid(), "title", r.title(), "keyword", r.keyword(), "refbody", r.refbody(),
                        "highlit", Json.obj("refbody", List.of(mark(r.refbody(), terms)))));
            }
        }
        index.addAll(split);
        int from = Math.max(0, i(req, "from", 0));
        int size = Math.max(0, i(req, "size", 100));
        // Paging comes after ranking: with 120 hits, from 95 and size 100 give hits 95 to 119,
        // from 200 gives an empty page, and total stays 120 either way.
        List<Map<String, Object>> page = index.subList(Math.min(from, index.size()), Math.min(index.size(), from + size));
        return Json.obj("hits", new ArrayList<>(page), "total", index.size(),
                "similarWords", index.isEmpty() ? similar(terms, rows(u, only, null)) : List.of());
    }

    /** The text, HTML-escaped, with every match of a word wrapped in mark tags. */
    static String mark(String text, List<String> terms) {
        StringBuilder b = new StringBuilder();
        String n = norm(text);
        // Positions in the normalized text are used on the original, so highlighting happens only
        // when NFKC keeps the length; otherwise the whole text comes back escaped with no mark
        // tags.
        boolean same = n.length() == text.length();
        int k = 0;
        outer:
        while (k < text.length()) {
            if (same) {
                for (String t : terms) {
                    if (n.startsWith(t, k)) {
                        b.append("<mark>").append(Http.html(text.substring(k, k + t.length()))).append("</mark>");
                        k += t.length();
                        continue outer;
                    }
                }
            }
            b.append(Http.html(text.substring(k, k + 1)));
            k++;
        }
        return b.toString();
    }

    /** Keywords close to a word that found nothing: same beginning, or a small edit distance. */
    private List<Object> similar(List<String> terms, List<ServerData.SearchRow> rows) {
        List<Object> out = new ArrayList<>();
        for (String t : terms) {
            for (ServerData.SearchRow r : rows) {
                String k = norm(r.keyword());
                boolean near = k.length() > 1 && t.length() > 1 && k.substring(0, 2).equals(t.substring(0, 2))
                        || distance(k, t) <= Math.max(1, t.length() / 3);
                if (near && !out.contains(r.keyword()) && out.size() < 5) out.add(r.keyword());
            }
        }
        return out;
    }

    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int x = 1; x <= a.length(); x++) {
            cur[0] = x;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(x - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    /**
     * {q, userId, mode} -> {suggests: [{record, value, system, doc_count}]}: keywords whose text or reading starts
     * with q ("index", system true) and section titles that start with it ("title", system false); doc_count is
     * the number of rows carrying the word.
     */
    Map<String, Object> suggest(Map<String, Object> req) {
        // Suggestions ignore userId and mode: they draw on all titles on sale, bought or not.
        String q = norm(s(req, "q", "")).trim();
        Map<String, int[]> keywords = new LinkedHashMap<>(), titles = new LinkedHashMap<>();
        if (!q.isEmpty()) {
            for (ServerData.SearchRow r : rows(null, false, null)) {
                if (norm(r.keyword()).startsWith(q) || norm(r.entry()).startsWith(q)) {
                    keywords.computeIfAbsent(r.keyword(), k -> new int[1])[0]++;
                }
                if (norm(r.title()).startsWith(q)) titles.computeIfAbsent(r.title(), k -> new int[1])[0]++;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        keywords.forEach((k, n) -> out.add(Json.obj("record", "index", "value", k, "system", true, "doc_count", n[0])));
        titles.forEach((k, n) -> {
            if (!keywords.containsKey(k)) out.add(Json.obj("record", "title", "value", k, "system", false, "doc_count", n[0]));
        });
        // List.sort is stable, so among equal counts the keywords keep their place ahead of
        // section titles, each in first-seen order.
        out.sort((a, b) -> Integer.compare((Integer) b.get("doc_count"), (Integer) a.get("doc_count")));
        return Json.obj("suggests", out.size() > 10 ? out.subList(0, 10) : out);
    }
}
