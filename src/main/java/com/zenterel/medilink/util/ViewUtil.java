package com.zenterel.medilink.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.TagItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import io.realm.Realm;

/**
 * Small static helpers shared by the screens: dp/px conversion, the automatic-time check, date and
 * version comparison, the app URL that opens a video, and the icon of a reference tag.
 */
public class ViewUtil {

    /** Contents id of the video service; the router opens the video screens for it. */
    private static final String VIDEO_CONTENTS_ID = "2G00000";
    /** Host that MLMainApplication.invokeNativeMethod routes. */
    private static final String APP_URL_CONTENTS = "http://portal.example/contents";

    private ViewUtil() {
    }

    /**
     * True when the text has the form of a mail address.
     */
    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the device takes its time from the network (Settings.Global.AUTO_TIME is 1). An
     * unreadable setting counts as automatic, so the blocking dialog is not shown by mistake.
     */
    public static boolean getAutoState(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    /**
     * Logical density of the screen: 1.0 at 160 dpi, 3.0 at 480 dpi.
     */
    public static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * dp to px by the logical density, e.g. 48dp is 144px at density 3.0.
     */
    public static float convertDp2Px(float dp, Context context) {
        return dp * density(context);
    }

    /**
     * dp to px by the screen's dpi against the 160 dpi baseline.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * dp to px for the given display metrics.
     */
    public static float autoDpiDP(float dp, DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Compares the calendar days of two times, ignoring the time of day: 0 on the same day, a
     * negative value when a is on an earlier day than b, a positive value when later.
     */
    public static int compareByDate(Calendar a, Calendar b) {
        int year = Integer.compare(a.get(Calendar.YEAR), b.get(Calendar.YEAR));
        if (year != 0) {
            return year;
        }
        return Integer.compare(a.get(Calendar.DAY_OF_YEAR), b.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Compares a server version with the installed one: 1 when the server's is newer, 0 when they
     * are equal, -1 when it is older. Dot-separated numeric fields are compared as numbers
     * ("1.10" is newer than "1.9", a missing field counts as 0); any other text is compared as a
     * string. A missing installed version makes any server version newer.
     */
    public static int isUpdate(String serverVersion, String installedVersion) {
        if (serverVersion == null) {
            return -1;
        }
        if (installedVersion == null || installedVersion.isEmpty()) {
            return serverVersion.isEmpty() ? 0 : 1;
        }
        String[] server = serverVersion.trim().split("\\.");
        String[] installed = installedVersion.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(server.length, installed.length); i++) {
                long s = i < server.length ? Long.parseLong(server[i]) : 0;
                long n = i < installed.length ? Long.parseLong(installed[i]) : 0;
                if (s != n) {
                    return s > n ? 1 : -1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return Integer.signum(serverVersion.compareTo(installedVersion));
        }
    }

    /**
     * The app URL that opens the video with this hash in the video screen, for
     * MLMainApplication.invokeNativeMethod: is_native for contents 2G00000 with video_hash and
     * start_hash set to the hash. When the video is stored (MovieVideoItem), its course_id and
     * chapter_id are added so the screen can show its course. Null for a null or empty hash (the
     * router ignores null).
     */
    public static String getVideoHash(String videoHash) {
        if (videoHash == null || videoHash.isEmpty()) {
            return null;
        }
        StringBuilder url = new StringBuilder(APP_URL_CONTENTS)
                .append("?contents_url=")
                .append("&is_native=true")
                .append("&contents_id=").append(VIDEO_CONTENTS_ID)
                .append("&video_hash=").append(encode(videoHash))
                .append("&start_hash=").append(encode(videoHash));
        try (Realm realm = Realm.getDefaultInstance()) {
            MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("video_hash", videoHash).findFirst();
            if (item != null) {
                if (item.getCourse_id() != null) {
                    url.append("&course_id=").append(encode(item.getCourse_id()));
                }
                if (item.getChapter_id() != null) {
                    url.append("&chapter_id=").append(encode(item.getChapter_id()));
                }
            }
        } catch (Exception e) {
            // Without the stored video the URL still opens it by hash.
            e.printStackTrace();
        }
        return url.toString();
    }

    /**
     * Icon of a reference tag by what a tap on it can do: open it (its tag is in a downloaded
     * book), download it first (an owned book's tag_prefix starts the id), or nothing (no owned
     * book holds it).
     */
    public static int getRefIcon(String refId) {
        if (refId == null) {
            return R.drawable.ic_baseline_highlight_off_24px;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm.where(TagItem.class).equalTo("id", refId).findFirst() != null) {
                return R.drawable.ic_round_open_in_browser_24px;
            }
            for (BookShelfItem book : realm.where(BookShelfItem.class)
                    .notEqualTo("tag_prefix", "OL_")
                    .equalTo("possession", 1)
                    .findAll()) {
                String prefix = book.getTag_prefix();
                if (prefix != null && !prefix.isEmpty() && refId.startsWith(prefix)) {
                    return R.drawable.ic_round_cloud_download_24px;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return R.drawable.ic_round_open_in_browser_24px;
        }
        return R.drawable.ic_baseline_highlight_off_24px;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
