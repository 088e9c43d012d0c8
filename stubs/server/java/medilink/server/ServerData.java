// Server stand-in (not part of the app): the local test server's data, read from stubs/server/data, and its live state.
package medilink.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** The plain files under the data folder, plus the devices and log entries that change while the server runs. */
final class ServerData {

    static final String DATE = "yyyy/MM/dd HH:mm:ss";

    record User(String login, String password, String sub, String name, String email, String memberId,
                int role, int deviceLimit) {}

    record Title(String id, String version, String title, String phonetic, String category, String tags,
                 String openDate, String closeDate, String headColor, boolean online, boolean nativeApp) {}

    record Holding(int possession, int activate, String resume) {}

    record News(String id, String date, String title, String message) {}

    record SearchRow(Title book, String id, String keyword, String entry, int level, String refid,
                     String title, String refbody) {}

    final Path dir;
    final Properties store = new Properties();
    final Map<String, String[]> clients = new HashMap<>();           // client_id -> {secret, redirect_uri}
    final Map<String, User> users = new LinkedHashMap<>();           // by login
    final List<Title> titles = new ArrayList<>();
    final Map<String, Map<String, Holding>> holdings = new HashMap<>(); // login -> title id -> holding
    final Map<String, Map<String, String>> licences = new HashMap<>();  // login -> course id -> period ("" = no end)
    final List<News> news = new ArrayList<>();
    final List<Map<String, String>> maintenance;
    final List<Map<String, String>> settings;
    final List<Map<String, Object>> courses = new ArrayList<>();
    final List<SearchRow> searchRows = new ArrayList<>();

    /** login -> device key -> device, in registration order. Guarded by itself. */
    private final Map<String, LinkedHashMap<String, MedilinkServer.Device>> devices = new HashMap<>();
    private final List<MedilinkServer.LogEntry> log = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    ServerData(Path dir) throws IOException {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(dir.resolve("store.properties"), StandardCharsets.UTF_8)) {
            store.load(r);
        }
        for (Map<String, String> c : tsv(dir.resolve("clients.tsv"))) {
            clients.put(c.get("client_id"), new String[]{c.get("secret"), c.get("redirect_uri")});
        }
        for (Map<String, String> u : tsv(dir.resolve("users.tsv"))) {
            users.put(u.get("login"), new User(u.get("login"), u.get("password"), u.get("sub"), u.get("name"),
                    u.get("email"), u.get("member_id"), Integer.parseInt(u.get("user_role")),
                    Integer.parseInt(u.get("device_limit"))));
        }
        for (Map<String, String> d : tsv(dir.resolve("devices.tsv"))) {
            devices.computeIfAbsent(d.get("login"), k -> new LinkedHashMap<>())
                    .put(d.get("key"), new MedilinkServer.Device(d.get("key"), d.get("name"), d.get("date")));
        }
        // The online column holds one code: "1" sets online, "2" sets nativeApp, anything else
        // neither; online titles get no search rows below.
        for (Map<String, String> t : tsv(dir.resolve("titles.tsv"))) {
            titles.add(new Title(t.get("id"), t.get("version"), t.get("title"), t.get("phonetic"), t.get("category"),
                    t.get("tags"), t.get("open_date"), t.get("close_date"), t.get("head_color"), "1".equals(t.get("online")),
                    "2".equals(t.get("online"))));
        }
        for (Map<String, String> h : tsv(dir.resolve("holdings.tsv"))) {
            holdings.computeIfAbsent(h.get("login"), k -> new HashMap<>()).put(h.get("title_id"),
                    new Holding(Integer.parseInt(h.get("possession")), Integer.parseInt(h.get("activate")), h.get("resume")));
        }
        for (Map<String, String> l : tsv(dir.resolve("licences.tsv"))) {
            licences.computeIfAbsent(l.get("login"), k -> new LinkedHashMap<>()).put(l.get("course_id"), l.get("period"));
        }
        for (Map<String, String> n : tsv(dir.resolve("news.tsv"))) {
            news.add(new News(n.get("id"), n.get("date"), n.get("title"), n.get("message")));
        }
        // Sorting by the date text puts the newest news first only while every date is written in
        // one zero-padded, year-first pattern.
        news.sort((a, b) -> b.date().compareTo(a.date()));
        maintenance = tsv(dir.resolve("maintenance.tsv"));
        settings = tsv(dir.resolve("settings.tsv"));
        Map<String, Object> c = Json.parseObject(readJson(dir.resolve("courses.json")));
        for (Object o : (List<Object>) c.get("courses")) courses.add((Map<String, Object>) o);
        for (Title t : titles) {
            Path rows = titleDir(t).resolve("search_i.tsv");
            if (t.online() || !Files.exists(rows)) continue;
            for (Map<String, String> s : tsv(rows)) {
                searchRows.add(new SearchRow(t, s.get("id"), s.get("keyword"), s.get("entry"),
                        Integer.parseInt(s.get("level")), s.get("refid"), s.get("title"), s.get("refbody")));
            }
        }
    }

    /** The data folder: system property medilink.server.data, else stubs/server/data above the working directory. */
    static Path defaultDataDir() {
        String p = System.getProperty("medilink.server.data");
        if (p != null && !p.isEmpty()) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/data");
            if (Files.isDirectory(c)) return c;
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dmedilink.server.data");
    }

    Path titleDir(Title t) {
        return dir.resolve("title-" + t.id());
    }

    /** Rows of a tab-separated file: '#' lines are notes, the first other line names the columns. */
    static List<Map<String, String>> tsv(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            // Rows shorter than the header are padded with empty strings and extra cells are
            // dropped; the -1 split limit keeps trailing empty cells.
            for (int k = 0; k < head.length; k++) row.put(head[k], k < cells.length ? cells[k] : "");
            rows.add(row);
        }
        return rows;
    }

    /** A JSON data file without its leading "//" note lines. */
    static String readJson(Path file) throws IOException {
        return stripNotes(Files.readString(file, StandardCharsets.UTF_8));
    }

    static String stripNotes(String text) {
        while (text.startsWith("//")) {
            int nl = text.indexOf('\n');
            text = nl < 0 ? "" : text.substring(nl + 1);
        }
        return text;
    }

    User userByLoginOrSub(String id) {
        if (id == null) return null;
        User u = users.get(id);
        if (u != null) return u;
        for (User v : users.values()) if (v.sub().equals(id)) return v;
        return null;
    }

    Holding holding(User u, Title t) {
        return u == null ? null : holdings.getOrDefault(u.login(), Map.of()).get(t.id());
    }

    boolean owns(User u, Title t) {
        Holding h = holding(u, t);
        return h != null && h.possession() == 1;
    }

    Title title(String id) {
        for (Title t : titles) if (t.id().equals(id)) return t;
        return null;
    }

    /** Titles on sale now: open_date <= now <= close_date. */
    List<Title> openTitles() {
        String now = now();
        List<Title> l = new ArrayList<>();
        for (Title t : titles) if (t.openDate().compareTo(now) <= 0 && now.compareTo(t.closeDate()) <= 0) l.add(t);
        return l;
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date d) {
        // A new SimpleDateFormat per call, since that class is not thread-safe and handlers run on
        // a pool of four threads.
        return new SimpleDateFormat(DATE, Locale.JAPAN).format(d);
    }

    static Date parse(String pattern, String value) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.JAPAN);
            f.setLenient(false);
            return f.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + value, e);
        }
    }

    // ---- devices ----

    enum Registration { KNOWN, ADDED, FULL }

    /** Registers (or refreshes) a device of the user unless the user's device list is full. */
    Registration registerDevice(User u, String key, String name) {
        synchronized (devices) {
            LinkedHashMap<String, MedilinkServer.Device> mine = devices.computeIfAbsent(u.login(), k -> new LinkedHashMap<>());
            MedilinkServer.Device d = new MedilinkServer.Device(key, name, now());
            if (mine.containsKey(key)) {
                mine.put(key, d);
                return Registration.KNOWN;
            }
            // A known key is refreshed even when the list is full; a device limit of 0 turns every
            // new key away with FULL.
            if (mine.size() >= u.deviceLimit()) return Registration.FULL;
            mine.put(key, d);
            return Registration.ADDED;
        }
    }

    boolean removeDevice(User u, String key) {
        synchronized (devices) {
            LinkedHashMap<String, MedilinkServer.Device> mine = devices.get(u.login());
            return mine != null && mine.remove(key) != null;
        }
    }

    List<MedilinkServer.Device> devices(String login) {
        synchronized (devices) {
            return new ArrayList<>(devices.getOrDefault(login, new LinkedHashMap<>()).values());
        }
    }

    // ---- usage log ----

    void addLog(MedilinkServer.LogEntry e) {
        log.add(e);
    }

    List<MedilinkServer.LogEntry> log() {
        // Iterating a synchronizedList needs its lock held, so the copy is made under it; callers
        // get a snapshot.
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }
}
