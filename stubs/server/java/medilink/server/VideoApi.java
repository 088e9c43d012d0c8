// Server stand-in (not part of the app): the video catalogue of the local test server (movie/videos_top/top_all.json,
// movie/videos_course/{id}.json, movie/videos_chapter/{id}.json) and the DASH manifests {hash}/cmaf/{hash}.mpd at the root
// with the segments they name.
package medilink.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves the local video catalogue as JSON and DASH manifests, all built on each request from
 * data.courses, which nests courses, chapters, optional categories and videos. handle routes the
 * movie/ paths, and the JSON is built bottom-up: videoJson, then chapterJson, which sums its
 * videos' counts and seconds, then courseJson, which sums its chapters. A video is named
 * everywhere by hash(course, video), which is used in thumbnail URLs, video_hash and the manifest
 * and segment paths. open() is checked on every lookup, so a course outside its time window
 * answers 404 exactly like an unknown id.
 */
final class VideoApi {

    /** A video with the course and chapter (and category) it sits in. */
    record Video(Map<String, Object> course, Map<String, Object> chapter, Map<String, Object> category,
                 Map<String, Object> video) {}

    /**
     * Read only for baseUrl(), which handle passes to Http.base when building the base for
     * thumbnail links.
     */
    private final MedilinkServer server;
    private final ServerData data;

    VideoApi(MedilinkServer server, ServerData data) {
        this.server = server;
        this.data = data;
    }

    /**
     * The digest is SHA-256 of "course_id/video_id" in UTF-8. Only its first 16 of 32 bytes are
     * hex-formatted, giving 32 lowercase hex characters. The chapter and category play no part, so
     * one video id in one course always gets the same hash.
     */
    static String hash(Map<String, Object> course, Map<String, Object> video) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((course.get("course_id") + "/" + video.get("video_id")).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // The cast is unchecked, so elements of the wrong shape fail only where they are used. A
        // missing key gives an empty immutable list, which lets the loops below run zero times.
        return v == null ? List.of() : (List<Map<String, Object>>) (List<?>) v;
    }

    private static int num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // A missing key gives 0. A decimal is truncated by intValue, so 2.9 gives 2, and a
        // non-number throws ClassCastException.
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    /** Every video of the catalogue, in course, chapter, category and video order. */
    List<Video> videos() {
        // The list is rebuilt on every call and holds the very map instances of data.courses, so
        // callers match courses and videos with ==. Within a chapter, videos without a category
        // come first, with category null, then each category's videos.
        List<Video> all = new ArrayList<>();
        for (Map<String, Object> c : data.courses) {
            for (Map<String, Object> h : list(c, "chapters")) {
                for (Map<String, Object> v : list(h, "videos")) all.add(new Video(c, h, null, v));
                for (Map<String, Object> s : list(h, "category")) {
                    for (Map<String, Object> v : list(s, "videos")) all.add(new Video(c, h, s, v));
                }
            }
        }
        return all;
    }

    private static int seconds(Map<String, Object> v) {
        // For example, 3 min 25 s gives 205.
        return num(v, "play_time_min") * 60 + num(v, "play_time_sec");
    }

    /** Courses shown now: time_limit_from <= now and (no time_limit_to or now <= time_limit_to). */
    private boolean open(Map<String, Object> c) {
        // A new formatter is made per call; SimpleDateFormat is not thread-safe, and handlers run
        // on the server's thread pool. The bounds are compared as strings, which orders correctly
        // only for values in this same fixed-width UTC form. Both bounds are inclusive, and a
        // missing bound does not limit.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = f.format(new Date());
        Object from = c.get("time_limit_from"), to = c.get("time_limit_to");
        return (from == null || from.toString().compareTo(now) <= 0) && (to == null || now.compareTo(to.toString()) <= 0);
    }

    private Map<String, Object> course(String id) {
        // A course that exists but is not open gives null, so the caller answers 404.
        for (Map<String, Object> c : data.courses) if (c.get("course_id").equals(id) && open(c)) return c;
        return null;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = Http.base(ex, server.baseUrl());
        if (path.equals("/movie/videos_top/top_all.json")) {
            List<Object> top = new ArrayList<>();
            // This listing passes full=false, so its chapters carry only their totals, not videos
            // or pdf_files.
            for (Map<String, Object> c : data.courses) if (open(c)) top.add(courseJson(c, base, false));
            Http.json(ex, 200, top);
        } else if (path.startsWith("/movie/videos_course/") && path.endsWith(".json")) {
            // Strips the prefix and the 5 characters of ".json", so "/movie/videos_course/C1.json"
            // looks up "C1".
            Map<String, Object> c = course(path.substring("/movie/videos_course/".length(), path.length() - 5));
            if (c == null) Http.notFound(ex);
            else Http.json(ex, 200, courseJson(c, base, true));
        } else if (path.startsWith("/movie/videos_chapter/") && path.endsWith(".json")) {
            String id = path.substring("/movie/videos_chapter/".length(), path.length() - 5);
            // Only open courses are searched, and the first chapter whose chapter_id matches wins.
            for (Map<String, Object> c : data.courses) {
                if (!open(c)) continue;
                for (Map<String, Object> h : list(c, "chapters")) {
                    if (h.get("chapter_id").equals(id)) {
                        Http.json(ex, 200, chapterJson(c, h, base, true));
                        return;
                    }
                }
            }
            Http.notFound(ex);
        } else {
            Http.notFound(ex);
        }
    }

    private Map<String, Object> courseJson(Map<String, Object> c, String base, boolean full) {
        List<Object> chapters = new ArrayList<>();
        int count = 0, time = 0;
        String firstHash = "";
        for (Map<String, Object> h : list(c, "chapters")) {
            Map<String, Object> ch = chapterJson(c, h, base, full);
            // These casts hold because chapterJson stores both totals as boxed ints.
            count += (Integer) ch.get("video_number");
            time += (Integer) ch.get("video_time_sec");
            chapters.add(ch);
        }
        // Takes the first video of this course in videos() order; the course is compared by
        // identity. firstHash stays "" when the course has no videos.
        for (Video v : videos()) {
            if (v.course() == c) {
                firstHash = hash(c, v.video());
                break;
            }
        }
        String id = str(c, "course_id");
        return Json.obj("course_id", id, "course_title", str(c, "course_title"), "course_type", num(c, "course_type"),
                "detail", str(c, "detail"), "thumb", base + "thumb/course/" + id + ".png", "video_hash", firstHash,
                "thumbnail_xl", base + "thumb/course/" + id + ".png", "video_number", count, "play_time", time,
                "videog_id", num(c, "videog_id"), "time_limit_from", c.get("time_limit_from"),
                "time_limit_to", c.get("time_limit_to"), "display_order", num(c, "display_order"),
                "view_condition_id", str(c, "view_condition_id"), "conditions", c.get("conditions"),
                "chapters", chapters);
    }

    /** A chapter with its totals; with full, also pdf_files and its videos (video_ids or category[].video_ids). */
    private Map<String, Object> chapterJson(Map<String, Object> c, Map<String, Object> h, String base, boolean full) {
        // The output shape depends on this flag alone. When a chapter has categories, the full
        // form lists only category[].video_ids, so its uncategorised videos count in the totals
        // but are not listed.
        boolean hasCategory = !list(h, "category").isEmpty();
        List<Object> videos = new ArrayList<>();
        List<Object> categories = new ArrayList<>();
        int count = 0, time = 0;
        // Video JSON is built even when full is false; it is then used only for the totals.
        for (Map<String, Object> v : list(h, "videos")) {
            videos.add(videoJson(c, h, null, v, base));
            count++;
            time += seconds(v);
        }
        for (Map<String, Object> s : list(h, "category")) {
            List<Object> sv = new ArrayList<>();
            int st = 0;
            for (Map<String, Object> v : list(s, "videos")) {
                sv.add(videoJson(c, h, s, v, base));
                st += seconds(v);
            }
            count += sv.size();
            time += st;
            // Each category reports its own time and count; both are also added to the chapter's
            // totals above.
            categories.add(Json.obj("chapter_id", str(h, "chapter_id"), "category_id", str(s, "category_id"),
                    "subcategory_name", str(s, "subcategory_name"), "display_order", num(s, "display_order"),
                    "category_video_time", st, "category_video_count", sv.size(), "video_ids", sv));
        }
        Map<String, Object> j = Json.obj("chapter_id", str(h, "chapter_id"), "course_id", str(c, "course_id"),
                "chapters_title", str(h, "chapters_title"), "display_order", num(h, "display_order"),
                "has_category", hasCategory, "video_time_sec", time, "video_number", count);
        if (full) {
            // pdf_files is passed through as stored, or an empty list when absent.
            j.put("pdf_files", h.getOrDefault("pdf_files", List.of()));
            if (hasCategory) j.put("category", categories);
            else j.put("video_ids", videos);
        }
        return j;
    }

    /** A video's place in its course (1 for the first), counted over chapters, categories and videos in order. */
    private int order(Map<String, Object> course, Map<String, Object> video) {
        // For example, if chapter 1 holds 2 plain videos and a category of 3, then the first video
        // of chapter 2 gets 6. The result is 0 when the video is not in that course.
        int n = 0;
        for (Video v : videos()) {
            if (v.course() != course) continue;
            n++;
            if (v.video() == video) return n;
        }
        return 0;
    }

    private Map<String, Object> videoJson(Map<String, Object> c, Map<String, Object> h, Map<String, Object> s,
                                          Map<String, Object> v, String base) {
        String hash = hash(c, v);
        Map<String, Object> j = Json.obj("video_id", str(v, "video_id"), "course_id", str(c, "course_id"),
                "chapter_id", str(h, "chapter_id"), "subcategory_id", s == null ? "" : str(s, "category_id"),
                "display_order", order(c, v),
                "video_title", str(v, "video_title"), "detail", str(v, "detail"));
        List<Map<String, Object>> links = list(v, "links");
        // Up to three links fill link_code1..3 and link_url1..3. Missing slots get "", and links
        // past the third are dropped.
        for (int k = 0; k < 3; k++) j.put("link_code" + (k + 1), k < links.size() ? str(links.get(k), "code") : "");
        for (int k = 0; k < 3; k++) j.put("link_url" + (k + 1), k < links.size() ? str(links.get(k), "url") : "");
        j.put("video_code", str(v, "video_code"));
        j.put("lecturer", str(v, "lecturer"));
        j.put("play_time_min", num(v, "play_time_min"));
        j.put("play_time_sec", num(v, "play_time_sec"));
        j.put("is_cbt", num(v, "is_cbt"));
        j.put("frequent_order", num(v, "frequent_order"));
        // Here videog_id is a string, while courseJson sends it as a number.
        j.put("videog_id", String.valueOf(num(c, "videog_id")));
        j.put("title", str(c, "course_title"));
        j.put("thumbnail_xl", base + "thumb/video/" + hash + ".png");
        j.put("video_hash", hash);
        // For example, course "C1" and video "V7" give "C1_V7".
        j.put("course_video_id", str(c, "course_id") + "_" + str(v, "video_id"));
        return j;
    }

    /**
     * {hash}/cmaf/{hash}.mpd: a static DASH manifest whose duration is the video's play time; and the segments it
     * names, {hash}/cmaf/{v0|a0}/init.mp4 and {v0|a0}/{n}.m4s (n from 1 to the play time in 4 s steps, rounded up),
     * whose bytes only name the video, stream and segment (no media is served).
     */
    void manifest(HttpExchange ex) throws IOException {
        // The "/x" prefix shifts the indices. A manifest path splits into 5 parts and a segment
        // path into 6: "", "x", hash, "cmaf", stream, file.
        String[] p = ("/x" + ex.getRequestURI().getPath()).split("/");   // "", "x", hash, "cmaf", hash.mpd
        // A v0 or a0 segment path goes to segment, which checks the hash and the file.
        if (p.length == 6 && p[3].equals("cmaf") && (p[4].equals("v0") || p[4].equals("a0"))) {
            segment(ex, p[2], p[4], p[5]);
            return;
        }
        // The manifest name must repeat the folder's hash, as in "abc/cmaf/abc.mpd".
        if (p.length != 5 || !p[3].equals("cmaf") || !p[4].equals(p[2] + ".mpd")) {
            Http.notFound(ex);
            return;
        }
        for (Video v : videos()) {
            if (!hash(v.course(), v.video()).equals(p[2]) || !open(v.course())) continue;
            int sec = seconds(v.video());
            // The duration comes from the play time, so 205 s gives "PT3M25S". Video ids and
            // titles are escaped with Http.html before they go into the XML.
            String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!-- Server stand-in (not part of the app): manifest of " + Http.html(str(v.video(), "video_id"))
                    + "; its segments hold no media. -->\n"
                    + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                    + " type=\"static\" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT" + sec / 60 + "M" + sec % 60 + "S\">\n"
                    + "  <ProgramInformation><Title>" + Http.html(str(v.video(), "video_title")) + "</Title></ProgramInformation>\n"
                    + "  <Period id=\"0\" start=\"PT0S\">\n"
                    + "    <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
                    + "      <Representation id=\"v0\" codecs=\"avc1.4d401f\" bandwidth=\"800000\" width=\"640\" height=\"360\" frameRate=\"30\">\n"
                    + "        <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"v0/init.mp4\" media=\"v0/$Number$.m4s\"/>\n"
                    + "      </Representation>\n    </AdaptationSet>\n"
                    + "    <AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"ja\" segmentAlignment=\"true\">\n"
                    + "      <Representation id=\"a0\" codecs=\"mp4a.40.2\" bandwidth=\"96000\" audioSamplingRate=\"44100\">\n"
                    + "        <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"a0/init.mp4\" media=\"a0/$Number$.m4s\"/>\n"
                    + "      </Representation>\n    </AdaptationSet>\n  </Period>\n</MPD>\n";
            Http.send(ex, 200, "application/dash+xml", mpd.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Http.notFound(ex);
    }

    private void segment(HttpExchange ex, String hash, String stream, String file) throws IOException {
        for (Video v : videos()) {
            if (!hash(v.course(), v.video()).equals(hash) || !open(v.course())) continue;
            // This is the number of 4-second segments, rounded up: 205 s gives 52, so 52.m4s is
            // served and 53.m4s is not. At 0 s, only init.mp4 is served.
            int count = (seconds(v.video()) + 3) / 4;
            String name = null;
            if (file.equals("init.mp4")) {
                name = "init";
            } else if (file.matches("[1-9][0-9]*\\.m4s") && Integer.parseInt(file.substring(0, file.length() - 4)) <= count) {
                name = file.substring(0, file.length() - 4);
            }
            if (name != null) {
                // The body is one line of text, such as "V7 v0 12", not media; the content type
                // follows the stream.
                String body = str(v.video(), "video_id") + " " + stream + " " + name + "\n";
                Http.send(ex, 200, stream.equals("v0") ? "video/mp4" : "audio/mp4", body.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        // This is reached when no open video has the hash, or when the file name is not accepted
        // for the one that does.
        Http.notFound(ex);
    }
}
