// Build step, run by Maven (antrun) before the compilers: the part of an Android build that Maven lacks.
// - unpacks each AAR dependency's classes.jar and libs/*.jar into target/classes (AARs still built on the old
//   support library are first jetified to androidx);
// - copies each AAR's res folder, rewritten where Debian's aapt (v1, framework-res API 29) rejects newer constructs;
// - runs aapt: R.java for the app, every library package and com.medic.media.medilink, and the resource apk;
// - writes com/android/tools/test_config.properties, which Robolectric reads to find the manifest and resources.
// Usage: java tools/AndroidPrepare.java <target dir>   (jetifier-processor on the class path)

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs as one pass in main: it reads the AAR list from aars.txt and, when the list differs from
 * the stamp written by the last full run, wipes classes and aar-res, loads the framework attribute
 * names, jetifies, unpacks each AAR into a numbered folder and then rewrites every resource tree.
 * aapt and the Robolectric properties run every time, even when unpacking is skipped. The
 * rewriting depends on two static sets of state: frameworkAttrs must be filled before rewriteTree,
 * and macros must be gathered from all XML files of a tree before any file in it is rewritten.
 */
public class AndroidPrepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String[] EXTRA_APP_PACKAGES = {"com.medic.media.medilink"};
    /**
     * Names without the android: prefix, from dump lines flagged 0x40000000; if this stays empty,
     * every android: attribute is stripped by the rewrites.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    /**
     * Macro name to text, never cleared, so a tree rewritten later also sees macros from earlier
     * AARs; a repeated name keeps its last value.
     */
    static Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // The project root is the parent of the target dir; src/main is found there.
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = target.getParent();
        Path classes = target.resolve("classes"), resRoot = target.resolve("aar-res");
        String list = Files.readString(target.resolve("aars.txt")).trim();
        // Pieces are split on the platform path separator and empty ones dropped, so an empty
        // aars.txt means no AARs.
        List<Path> aars = Arrays.stream(list.split(File.pathSeparator)).filter(s -> !s.isEmpty()).map(Paths::get).collect(Collectors.toList());
        Path stamp = resRoot.resolve("aars.txt");
        List<String> packages = new ArrayList<>();
        // The stamp is written last, so an interrupted run leaves no matching stamp and the next
        // run redoes everything.
        if (Files.exists(stamp) && Files.readString(stamp).equals(list) && Files.isDirectory(classes)) {
            packages.addAll(Files.readAllLines(resRoot.resolve("packages.txt")));
        } else {
            deleteTree(resRoot);
            deleteTree(classes); // classes of AARs no longer listed must not linger
            Files.createDirectories(classes);
            // Must come before rewriteTree, which filters attributes against this set.
            readFrameworkAttrs();
            int n = 0;
            List<Path> resDirs = new ArrayList<>();
            for (Path aar : aars) {
                if (mentionsSupportLibrary(aar)) aar = jetify(aar, target.resolve("jetified"));
                // Folders are numbered in AAR order, e.g. the third AAR goes to aar-res/002; the
                // sorted listing below passes -S in that same order.
                Path res = resRoot.resolve(String.format("%03d", n++));
                String pkg = unpack(aar, classes, res);
                // An AAR without a package, or with one already seen, adds nothing.
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
                if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
            }
            // Rewriting waits until all AARs are unpacked.
            for (Path r : resDirs) rewriteTree(r);
            Files.write(resRoot.resolve("packages.txt"), packages);
            Files.writeString(stamp, list);
        }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString()));
        // aapt takes the first -S where a resource is found, so the app's res, added first,
        // overrides AAR resources.
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        try (Stream<Path> s = Files.list(resRoot)) {
            // The stamp and packages.txt also sit in resRoot; the directory check skips them.
            for (Path d : s.sorted().collect(Collectors.toList()))
                if (Files.isDirectory(d.resolve("res"))) cmd.addAll(List.of("-S", d.resolve("res").toString()));
        }
        List<String> extra = new ArrayList<>(packages);
        extra.addAll(List.of(EXTRA_APP_PACKAGES));
        // aapt also writes an R class for each of these packages, joined by colons.
        cmd.addAll(List.of("--extra-packages", String.join(":", extra)));
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the Maven log; a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path cfg = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.zenterel.medilink\n");
    }

    static void readFrameworkAttrs() throws Exception {
        // stderr is merged so one reader drains all output and the process cannot block on a full
        // pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // A line "spec resource 0x… android:attr/layout_width: flags=0x40000000" adds
        // layout_width.
        Pattern attr = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = attr.matcher(l);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        // The exit status is not checked; a failed dump just leaves the set smaller.
        p.waitFor();
    }

    static boolean mentionsSupportLibrary(Path aar) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            // An AAR without classes.jar counts as not needing jetifying.
            ZipEntry e = z.getEntry("classes.jar");
            if (e == null) return false;
            try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                // Class bytes are read as Latin-1 so every byte maps to one char; a match
                // anywhere, such as the constant pool, returns true at the first hit.
                for (ZipEntry c; (c = in.getNextEntry()) != null; )
                    if (c.getName().endsWith(".class") && new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("android/support/"))
                        return true;
            }
        }
        return false;
    }

    static Path jetify(Path aar, Path dir) throws Exception {
        Files.createDirectories(dir);
        // The jetified copy keeps the AAR's file name and replaces it for unpacking.
        Path out = dir.resolve(aar.getFileName());
        Processor proc = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        proc.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    static String unpack(Path aar, Path classes, Path res) throws IOException {
        String pkg = null;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName();
                // All jars land in the one classes tree, so a later jar overwrites same-named
                // class files.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzip(z.getInputStream(e), classes);
                } else if (name.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package="…" in the raw manifest text.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.startsWith("res/") && !e.isDirectory() && keepFolder(name.split("/")[1])) {
                    Path f = res.resolve(name);
                    Files.createDirectories(f.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        return pkg;
    }

    /** Resource folders whose qualifiers aapt v1 / framework API 29 can't take (-v30 and up) are left out. */
    static boolean keepFolder(String folder) {
        // Only a trailing version qualifier counts: values-v28 and drawable are kept,
        // values-night-v31 is dropped.
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(folder);
        return !m.find() || Integer.parseInt(m.group(1)) < 30;
    }

    static void unzip(InputStream jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                // META-INF entries are skipped so the jars' manifests and signature files do not
                // overwrite one another.
                if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                Path f = into.resolve(c.getName());
                Files.createDirectories(f.getParent());
                // Copies only the current entry, since the stream ends at the entry's end.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void rewriteTree(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Every file is scanned for macros in a first pass so a use in one file can resolve a
        // macro defined in another.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Path f : files) {
            // The parent folder decides the rewrite: values-v21/x.xml goes to rewriteValues,
            // layout/x.xml to rewriteOther.
            String s = Files.readString(f), t = f.getParent().getFileName().toString().startsWith("values") ? rewriteValues(s) : rewriteOther(s);
            // A file is rewritten only when its text changed.
            if (!t.equals(s)) Files.writeString(f, t);
        }
    }

    static String replaceMacros(String s) {
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(b);
        return b.toString();
    }

    static String rewriteValues(String s) {
        // Definitions go once collected; uses are expanded next.
        s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>\\s*", "");
        s = replaceMacros(s);
        // The id elements become item type="id", the form aapt v1 accepts.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"([^\"]+)\">([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>");
        // <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
        // name="w">50%</item>.
        s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        // style items naming android attributes that framework-res doesn't know
        Matcher item = Pattern.compile("\\s*<item name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(s);
        StringBuilder b = new StringBuilder();
        while (item.find()) item.appendReplacement(b, frameworkAttrs.contains(item.group(1)) ? Matcher.quoteReplacement(item.group()) : "");
        item.appendTail(b);
        s = b.toString();
        // styleables: an android attribute is referenced without format, once; an unknown one becomes an app attribute
        Matcher st = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(s);
        b = new StringBuilder();
        while (st.find()) {
            StringBuilder body = new StringBuilder();
            Set<String> seen = new HashSet<>();
            // Matches both self-closing attrs and attrs with enum or flag bodies.
            Matcher a = Pattern.compile("\\s*<attr\\b([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL).matcher(st.group(2));
            int last = 0;
            while (a.find()) {
                // Text between attrs is kept as is.
                body.append(st.group(2), last, a.start());
                last = a.end();
                Matcher nm = Pattern.compile("name=\"([^\"]+)\"").matcher(a.group(1));
                String name = nm.find() ? nm.group(1) : "";
                // A repeated name is dropped entirely; attrs without a name share "" and only the
                // first is kept.
                if (!seen.add(name)) continue;
                if (name.startsWith("android:")) {
                    String attr = name.substring(8);
                    // A known android attribute is only referenced, so its format and body are
                    // dropped; <attr name="android:foo" format="dimension"/> for an unknown foo
                    // becomes <attr name="android_foo" format="dimension"/>.
                    if (frameworkAttrs.contains(attr)) body.append("\n        <attr name=\"").append(name).append("\"/>");
                    else body.append("\n        <attr name=\"android_").append(attr).append("\" format=\"")
                            .append(formatOf(a.group(1))).append("\"/>");
                } else body.append(a.group());
            }
            // Text after the last attr is kept.
            body.append(st.group(2).substring(last));
            st.appendReplacement(b, Matcher.quoteReplacement(st.group(1) + body + st.group(3)));
        }
        st.appendTail(b);
        return b.toString();
    }

    static String formatOf(String attrs) {
        Matcher m = Pattern.compile("format=\"([^\"]+)\"").matcher(attrs);
        // Without a format, the attribute is given the union of all these formats.
        return m.find() ? m.group(1) : "reference|string|boolean|integer|float|color|dimension|fraction";
    }

    /** Layouts, drawables, colours, xml: attributes that framework-res doesn't know are dropped. */
    static String rewriteOther(String s) {
        s = replaceMacros(s).replace("\"@id/", "\"@+id/"); // aapt v1 wants an id declared before its first use
        // Each unknown android:x="…" attribute is removed with the whitespace before it.
        Matcher m = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(b);
        return b.toString();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child before its parent, so directories are empty when
            // deleted; a missing path returns above.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
