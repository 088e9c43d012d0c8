package com.zenterel.medilink;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Server addresses and app-wide constants.
 *
 * Every address hangs off one server root, read from the system property "medilink.server" each
 * time an address is asked for (default "http://localhost:8089/"; a missing trailing "/" is
 * added). The layout under that root:
 * <pre>
 *   store/api/{auth,startup,contents,courses,news,log,devices,deldevice,settings}  store API (form POST)
 *   auth/authorize   login page: response_type=code, client_id, redirect_uri (BaristaAuth.REDIRECT_URI)
 *   auth/token       token endpoint (grant_type refresh_token or authorization_code), Basic client auth
 *   auth/userinfo    user info (Bearer access token; answers "sub")
 *   auth/logout      sign-out page
 *   movie/videos_top/top_all.json, movie/videos_course/{id}.json, movie/videos_chapter/{id}.json
 *   {hash}/cmaf/{hash}.mpd   video streams, at the root: the app reads the hash as the URL's 4th "/" part
 *   search/suggest   suggestions (JSON {q,userId,mode} -> suggests[])
 *   search/query     full-text search (-> hits[], similarWords)
 *   qb/              question bank web app (hash routes such as #/AppSearch?...)
 * </pre>
 * The sign-in client is "medilink-android" with secret "medilink-local-secret". The cookie domain is
 * the host name of the server root. The nested classes' fields are fixed when each nested class is
 * first used.
 */
public class MLConst {

    private static final String SERVER_PROPERTY = "medilink.server";
    private static final String DEFAULT_SERVER = "http://localhost:8089/";

    private static final String CLIENT_ID = "medilink-android";
    private static final String CLIENT_SECRET = "medilink-local-secret";

    /** 1 turns on the debug-only views and toasts; follows the build variant. */
    public static final int IS_DEBUG_MODE = BuildConfig.DEBUG_MODE_INFO;
    /** 2 hides the connectivity snackbar; follows the build variant. */
    public static final int CONNECT_MODE = BuildConfig.CONNECT_INFO;

    /** Marker colours: yellow, green, red, blue. A marker's colour digit 1 to 4 picks index 0 to 3. */
    public static final String[] colorcode = {"ffff00", "7fff00", "ff0000", "00bfff"};

    /** Seconds taken off expires_in, so an access token is renewed a little before it lapses. */
    private static final int ACCESS_TOKEN_MARGIN = 300;

    private static String getServer() {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return server.endsWith("/") ? server : server + "/";
    }

    public static String getStoreApi() {
        return getServer() + "store/";
    }

    public static String getCOOKIE_DOMAIN() {
        return URI.create(getServer()).getHost();
    }

    public static String baristaToken() {
        return getServer() + "auth/token";
    }

    public static String baristaUserInfo() {
        return getServer() + "auth/userinfo";
    }

    /**
     * The authorization-code login page. After sign-in the server redirects to
     * BaristaAuth.REDIRECT_URI with ?code=..., which is exchanged at baristaToken().
     */
    public static String baristaAuthLogin() {
        try {
            return getServer() + "auth/authorize?response_type=code&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(BaristaAuth.REDIRECT_URI, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HTTP Basic credentials of the app's sign-in client, for the token endpoint. */
    public static String getUser64() {
        byte[] pair = (CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8);
        return "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP);
    }

    public static int getAccessTokenMargin() {
        return ACCESS_TOKEN_MARGIN;
    }

    public static String getMovieUrl() {
        return getServer() + "movie/";
    }

    public static String getMovieHaishinUrl() {
        return getServer();
    }

    public static String getSuggestApi() {
        return getServer() + "search/suggest";
    }

    public static String getSearchApi() {
        return getServer() + "search/query";
    }

    public static String getQBUrl() {
        return getServer() + "qb/";
    }

    public static class BaristaAuth {
        /** Where the login page sends the authorization code; the token request repeats it. */
        public static final String REDIRECT_URI = BuildConfig.APPLICATION_ID + "://callback";
        public static final String BARISTA_LOGOUT = getServer() + "auth/logout";
    }

    public static class MLVideoCommon {
        /** Question bank page for one video; the caller appends the video id. */
        public static final String QB_MOVIE = getQBUrl() + "#/AppSearch?search_type=movie&video_id=";
        public static final SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.JAPAN);
    }
}
