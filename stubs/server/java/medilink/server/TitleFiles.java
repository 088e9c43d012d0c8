// Server stand-in (not part of the app): the downloadable title zips of the local test server, built at start from
// stubs/server/data/title-<id>/ (pages, contents.json, menu.json, and SQLite files made from the TSV rows), plus the
// generated thumbnails and the question bank page.
package medilink.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class TitleFiles {

    private final ServerData data;
    private final VideoApi videos;
    private final Map<String, byte[]> zips = new HashMap<>();   // title id -> zip

    TitleFiles(ServerData data, VideoApi videos) throws IOException {
        this.data = data;
        this.videos = videos;
        for (ServerData.Title t : data.titles) {
            if (!t.online() && Files.isDirectory(data.titleDir(t))) zips.put(t.id(), buildZip(t));
        }
    }

    /** The zip's size in whole megabytes, rounded up (api/contents file_size). */
    long sizeMb(ServerData.Title t) {
        byte[] z = zips.get(t.id());
        return z == null ? 0 : (z.length + (1 << 20) - 1) >> 20;
    }

    byte[] zip(String id) {
        return zips.get(id);
    }

    /**
     * The zip as ZIpUnpack reads it: everything under "<id>/" (option.path = id, option.json = contents.json), with
     * menu.json beside contents.json and the two SQLite files named by its "idlst" (tag_tbl) and "search" (search_i)
     * keys in the same folder. The .tsv row files become those databases and are not zipped themselves.
     */
    private byte[] buildZip(ServerData.Title t) throws IOException {
        Path dir = data.titleDir(t);
        Map<String, Object> index = Json.parseObject(ServerData.readJson(dir.resolve("contents.json")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = new ArrayList<>(s.filter(Files::isRegularFile).sorted().toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                String rel = dir.relativize(f).toString().replace('\\', '/');
                if (rel.endsWith(".tsv")) continue;
                byte[] body = Files.readAllBytes(f);
                if (rel.endsWith(".json")) {
                    body = ServerData.stripNotes(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                add(zip, t.id() + "/" + rel, body);
            }
            add(zip, t.id() + "/" + index.get("idlst"), database(dir.resolve("tag_tbl.tsv"), true));
            add(zip, t.id() + "/" + index.get("search"), database(dir.resolve("search_i.tsv"), false));
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] body) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(body);
        zip.closeEntry();
    }

    /** A SQLite file holding tag_tbl(id, file) or search_i(id, keyword, entry, level, refid, title, refbody). */
    private static byte[] database(Path rows, boolean tags) throws IOException {
        Path tmp = Files.createTempFile("medilink-title", ".db");
        try {
            Files.delete(tmp);
            // the driver itself, not DriverManager: each Robolectric sandbox loads its own driver class
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + tmp, new java.util.Properties())) {
                try (Statement s = c.createStatement()) {
                    s.execute("CREATE TABLE android_metadata (locale TEXT)");
                    s.execute("INSERT INTO android_metadata VALUES ('ja_JP')");
                    s.execute(tags ? "CREATE TABLE tag_tbl (id TEXT PRIMARY KEY, file TEXT)"
                            : "CREATE TABLE search_i (id TEXT PRIMARY KEY, keyword TEXT, entry TEXT, level INTEGER,"
                            + " refid TEXT, title TEXT, refbody TEXT)");
                }
                String sql = tags ? "INSERT INTO tag_tbl (id, file) VALUES (?, ?)"
                        : "INSERT INTO search_i (id, keyword, entry, level, refid, title, refbody) VALUES (?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement p = c.prepareStatement(sql)) {
                    for (Map<String, String> r : ServerData.tsv(rows)) {
                        p.setString(1, r.get("id"));
                        if (tags) {
                            p.setString(2, r.get("file"));
                        } else {
                            p.setString(2, r.get("keyword"));
                            p.setString(3, r.get("entry"));
                            p.setInt(4, Integer.parseInt(r.get("level")));
                            p.setString(5, r.get("refid"));
                            p.setString(6, r.get("title"));
                            p.setString(7, r.get("refbody"));
                        }
                        p.executeUpdate();
                    }
                }
            }
            return Files.readAllBytes(tmp);
        } catch (SQLException e) {
            throw new IOException("cannot build " + rows, e);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** contents/{id}/{version}/{id}.zip: only the title's current version is there. */
    void handleContents(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");   // "", "contents", id, version, file
        ServerData.Title t = p.length == 5 ? data.title(p[2]) : null;
        if (t == null || !t.version().equals(p[3]) || !p[4].equals(t.id() + ".zip") || zips.get(t.id()) == null
                || !data.openTitles().contains(t)) {
            Http.notFound(ex);
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + p[4] + "\"");
        Http.send(ex, 200, "application/zip", zips.get(t.id()));
    }

    /** thumb/{title|course|video}/{id or hash}.png: a plain picture coloured from the id, for known ids only. */
    void handleThumb(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");   // "", "thumb", kind, name.png
        if (p.length != 4 || !p[3].endsWith(".png")) {
            Http.notFound(ex);
            return;
        }
        String id = p[3].substring(0, p[3].length() - 4);
        Color color = null;
        int w = 320, h = 180;
        switch (p[2]) {
            case "title" -> {
                ServerData.Title t = data.title(id);
                if (t != null) color = Color.decode(t.headColor());
                w = 150;
                h = 210;
            }
            case "course" -> {
                for (Map<String, Object> c : data.courses) if (id.equals(c.get("course_id"))) color = tint(id);
            }
            case "video" -> {
                for (VideoApi.Video v : videos.videos()) if (VideoApi.hash(v.course(), v.video()).equals(id)) color = tint(id);
            }
            default -> { }
        }
        if (color == null) {
            Http.notFound(ex);
            return;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, y < h * 3 / 4 ? color.getRGB() : color.brighter().getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Http.send(ex, 200, "image/png", out.toByteArray());
    }

    private static Color tint(String id) {
        return Color.getHSBColor((id.hashCode() & 0xffff) / 65535f, 0.55f, 0.75f);
    }

    /** qb/: the question bank web app; it reads its route (#/AppSearch?search_type=..&video_id=..) in the page. */
    void handleQb(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/qb/")) {
            Http.notFound(ex);
            return;
        }
        Http.page(ex, 200, "問題集", "<h1>問題集</h1>\n<p id=\"route\"></p>\n<script>\n"
                + "function show(){var h=location.hash.replace(/^#\\//,'');var q=h.indexOf('?');"
                + "var name=q<0?h:h.substring(0,q);var p=new URLSearchParams(q<0?'':h.substring(q+1));"
                + "var t=name===''?'トップ':name;if(p.get('video_id'))t+='（動画 '+p.get('video_id')+' の問題）';"
                + "document.getElementById('route').textContent=t;}\n"
                + "window.addEventListener('hashchange',show);show();\n</script>");
    }
}
