package com.zenterel.medilink;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.zenterel.medilink.loader.VideoUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;

/** The user's way through the video screens in the tests: taps on what the screens show. */
final class VideoScreens {

    private VideoScreens() {
    }

    /**
     * Every test starts the app anew, but the test JVM keeps WorkManager's instance in its static fields, where
     * AppHost.startSignedIn would meet the last test's: forget it, as a new process would (before each test).
     */
    static void newProcess() throws Exception {
        AppHost.forgetWorkManager();
        // The same goes for the video downloads VideoUtil keeps (on the last test's files) and the services' managers.
        Field manager = VideoUtil.class.getDeclaredField("downloadManager");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            ((DownloadManager) manager.get(null)).release();
        }
        Field cache = VideoUtil.class.getDeclaredField("downloadCache");
        cache.setAccessible(true);
        if (cache.get(null) != null) {
            ((Cache) cache.get(null)).release();
        }
        for (Field field : VideoUtil.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
    }

    /** The first shown TextView (depth first) whose text contains the given text, or null. */
    static TextView text(View root, String text) {
        return BookshelfHost.findText(root, shown -> shown.toString().contains(text));
    }

    static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** Waits until the screen shows the text, scrolling its lists down (and back to the top) to find it. */
    static TextView waitForText(View root, String text) {
        AppHost.waitFor(() -> {
            if (text(root, text) != null) {
                return true;
            }
            scroll(root);
            return false;
        });
        return text(root, text);
    }

    private static void scroll(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            if (list.canScrollVertically(1)) {
                list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            } else {
                list.scrollToPosition(0);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static TextView waitForText(Activity activity, String text) {
        return waitForText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row (the nearest view with a click listener) that holds the view. */
    static void tap(View view) {
        View v = view;
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("nothing to tap around " + view, v);
        v.performClick();
        AppHost.waitFor(() -> true);
    }

    /** Taps the view with the id inside the row that shows the text. */
    static void tapIn(View row, int id) {
        View v = row;
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    /** The activity the screen started for a result, as Android would start it. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + from, started);
        Intent intent = started.intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** From the bookshelf: the video service's title opens the course list. */
    static ActivityController<MLVideoTopActivity> openVideoTop(ActivityController<MLMainActivity> main) {
        TextView service = waitForText(main.get(), "動画講座");
        // the shelf's answer (api/contents) asked for the video licences (api/courses), which the course list reads once
        BookshelfHost.waitForRequests();
        tap(service);
        ActivityController<MLVideoTopActivity> top = next(main.get(), MLVideoTopActivity.class);
        waitForText(top.get(), "消化器内科 実践講座");
        return top;
    }

    /** Signed in as the test user: the video service's title opens the course list. */
    static ActivityController<MLVideoTopActivity> openVideoTop() throws Exception {
        return openVideoTop(AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD));
    }

    /** On the course list: the course row opens its chapters, a chapter row opens the chapter screen. */
    static ActivityController<MLVideoChapterActivity> openChapter(ActivityController<MLVideoTopActivity> top,
                                                                  String course, String chapter) {
        if (text(top.get(), chapter) == null) {
            tap(waitForText(top.get(), course));
        }
        tap(waitForText(top.get(), chapter));
        ActivityController<MLVideoChapterActivity> screen = next(top.get(), MLVideoChapterActivity.class);
        waitForText(screen.get(), chapter);
        return screen;
    }

    /** On a chapter screen: the video's row opens the player. */
    static ActivityController<MLVideoActivity> openVideo(Activity chapter, String video) {
        tap(waitForText(chapter, video));
        return player(chapter);
    }

    /** The player the screen opened, once its playlist is loaded (or at once, for a video it does not play). */
    static ActivityController<MLVideoActivity> player(Activity from) {
        AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ActivityController<MLVideoActivity> player = next(from, MLVideoActivity.class);
        AppHost.waitFor(() -> player.get().player == null
                || player.get().player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
        return player;
    }

    /** Lets playback time pass (the player's clock follows the main looper's). */
    static void play(long seconds) {
        for (long s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AppHost.waitFor(() -> true);
    }
}
