// Server stand-in (not part of the app): a small local replacement for the app's servers, on localhost, built on the
// JDK's com.sun.net.httpserver. It answers under one root (MLConst's medilink.server, default http://localhost:8089/):
// store/api/*, auth/*, movie/*, search/*, qb/, {hash}/cmaf/{hash}.mpd, plus contents/ (title zips) and thumb/ (pictures).
// Run standalone: java -cp <classes>:sqlite-jdbc.jar medilink.server.MedilinkServer [port]
package medilink.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MedilinkServer {

    /** One api/log entry: when, the signed-in user's sub ("" when unknown), logLevel, operation, logDetail. */
    public record LogEntry(String time, String user, String level, String operation, String detail) {}

    /** One registered device of a user, as api/devices lists it. */
    public record Device(String key, String name, String date) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final ServerData data;
    private final AuthService auth;
    final TitleFiles titles;

    private MedilinkServer(int port, Path dataDir) throws IOException {
        data = new ServerData(dataDir);
        auth = new AuthService(data);
        VideoApi videos = new VideoApi(this, data);
        titles = new TitleFiles(data, videos);
        StoreApi store = new StoreApi(this, data, auth);
        SearchApi search = new SearchApi(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/store/", guard(store::handle));
        http.createContext("/auth/", guard(auth::handle));
        http.createContext("/movie/", guard(videos::handle));
        http.createContext("/search/", guard(search::handle));
        http.createContext("/contents/", guard(titles::handleContents));
        http.createContext("/thumb/", guard(titles::handleThumb));
        http.createContext("/qb/", guard(titles::handleQb));
        http.createContext("/", guard(videos::manifest));
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "medilink-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on localhost; port 0 takes any free port. Data comes from stubs/server/data. */
    public static MedilinkServer start(int port) {
        return start(port, ServerData.defaultDataDir());
    }

    public static MedilinkServer start(int port, Path dataDir) {
        try {
            return new MedilinkServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpHandler guard(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    Http.text(ex, 500, "server error: " + e + "\n");
                } catch (IOException | RuntimeException ignored) {
                    ex.close();
                }
            }
        };
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://localhost:PORT/", the value for the medilink.server system property. */
    public String baseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every api/log entry received so far, oldest first. */
    public List<LogEntry> logEntries() {
        return data.log();
    }

    /** The devices registered for a login id now, in registration order. */
    public List<Device> devices(String login) {
        return data.devices(login);
    }

    /** Removes one of the user's devices, as the user can on the store's device page. */
    public boolean removeDevice(String login, String key) {
        ServerData.User u = data.users.get(login);
        return u != null && data.removeDevice(u, key);
    }

    /** Lifetime (and expires_in) of access tokens issued from now on, in seconds. */
    public void setExpiresIn(int seconds) {
        auth.setExpiresIn(seconds);
    }

    /** Makes every access token issued so far expired, so the store answers ME000_003. */
    public void expireAccessTokens() {
        auth.expireAll();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        MedilinkServer s = start(port);
        System.out.println("medilink stand-in server at " + s.baseUrl() + " (data " + s.data.dir + ")");
        Thread.currentThread().join();
    }
}
