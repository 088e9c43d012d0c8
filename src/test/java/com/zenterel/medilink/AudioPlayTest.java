/*
 * Drives background audio from an open chapter screen: a router link with is_service=true goes
 * through MLMainApplication.invokeNativeMethod, the AudioPlay start intent the app issued is taken
 * (skipping the analytics library's own service), and Robolectric builds and starts that service,
 * which must then post a foreground notification. The first test reads the service's player by
 * reflection to check the playlist, lets it play, checks the notification's title, text and saved
 * position, pauses through the notification's action and checks where its tap leads. The second
 * checks that a locked course's notification has no tap target.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenterel.medilink.loader.AudioPlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

/** Background audio: the router's is_service link starts AudioPlay, which plays with its notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayTest {

    @Before
    public void newProcess() throws Exception {
        VideoScreens.newProcess();
    }

    private static String hash(String videoId) {
        // Maps a test video id such as V0102 to the video_hash the app uses in its links.
        return VideoPlayerTest.video(videoId).getVideo_hash();
    }

    /** The router's link for the videos (playlist) starting at the last one, and the service Android starts for it. */
    private static ServiceController<AudioPlay> startAudio(Activity from, String... videoIds) {
        StringBuilder list = new StringBuilder();
        // Joins the hashes with commas and no leading one: for V0101 and V0102 the list is their
        // two hashes separated by a single comma.
        for (String id : videoIds) {
            list.append(list.length() == 0 ? "" : ",").append(hash(id));
        }
        // start_hash is the last id's hash, so with two ids playback begins at index 1, as the
        // first test asserts.
        MLMainApplication.invokeNativeMethod(from, "http://portal.example/contents?contents_url=&is_native=true&contents_id=2G00000"
                + "&video_hash=" + list + "&start_hash=" + hash(videoIds[videoIds.length - 1]) + "&is_service=true", null);
        // Any service the app started other than AudioPlay fails the next assertion; none at all
        // gives null and a NullPointerException there.
        Intent start = AppHost.nextStartedService();
        assertEquals(AudioPlay.class.getName(), start.getComponent().getClassName());
        // Robolectric records the start intent but runs no service, so the test builds it and
        // delivers one start command (flags 0, start id 1).
        ServiceController<AudioPlay> audio = Robolectric.buildService(AudioPlay.class, start).create().startCommand(0, 1);
        AppHost.waitFor(() -> shadowOf(audio.get()).getLastForegroundNotification() != null);
        return audio;
    }

    private static SimpleExoPlayer player(AudioPlay audio) throws Exception {
        // The player is held in the private field mPlayer; renaming that field breaks this lookup.
        Field field = AudioPlay.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(audio);
    }

    @Test
    public void isServiceLinkPlaysThePlaylistWithItsNotificationAndKeepsThePosition() throws Exception {
        ActivityController<MLVideoChapterActivity> chapter = VideoScreens.openChapter(VideoScreens.openVideoTop(),
                "循環器内科 基礎講座", "第1章 心電図の基本");
        VideoScreens.waitForText(chapter.get(), "正常洞調律");

        ServiceController<AudioPlay> audio = startAudio(chapter.get(), "V0101", "V0102");
        SimpleExoPlayer player = player(audio.get());
        // Two hashes give two media items; the current index 1 is V0102, the start_hash item,
        // whose URI must be its manifest address.
        assertEquals(2, player.getMediaItemCount());
        assertEquals(1, player.getCurrentWindowIndex());
        assertEquals(VideoPlayerTest.manifest("V0102"), player.getCurrentMediaItem().playbackProperties.uri.toString());

        // the stream loads in real time while the looper's clock stands still: the clock moves on by small steps
        AppHost.waitFor(() -> {
            // Each poll moves the looper clock on by 10 ms while waitFor sleeps 20 ms of real
            // time, so the stream can load and the player's timers still fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return player.isPlaying();
        });
        VideoScreens.play(30);
        // The notification's title becomes the video's title once playback has reached it; its
        // text is course and chapter joined by " > ".
        AppHost.waitFor(() -> "正常洞調律".equals(String.valueOf(shadowOf(audio.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE))));
        Notification shown = shadowOf(audio.get()).getLastForegroundNotification();
        assertEquals("循環器内科 基礎講座 > 第1章 心電図の基本", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        long progress = VideoPlayerTest.video("V0102").getUser_play_time_sec();
        // The kept value is later compared with getCurrentPosition, so it is in that method's
        // milliseconds; the window of 20000 to 31000 lets the saved value trail the playback.
        assertTrue("progress " + progress, progress >= 20000 && progress <= 31000);

        // the notification's pause keeps the place; its tap opens the player there
        for (Notification.Action action : shown.actions) {
            // Only the action whose saved intent's action ends in ".pause" is sent; an action
            // intent with no action would throw here.
            if (action.actionIntent != null && shadowOf(action.actionIntent).getSavedIntent().getAction().endsWith(".pause")) {
                action.actionIntent.send();
            }
        }
        // getPlayWhenReady turns false once the service has handled the pause.
        AppHost.waitFor(() -> !player.getPlayWhenReady());
        String note = "2G00000_C001_C001H01__V0102";
        // The pause writes a resume document under the user's id whose contents_id is the note
        // string above; the test waits until it exists before reading the kept time.
        AppHost.waitFor(() -> VideoPlayerTest.doc("UsersDatas/" + MLSessionActivity.getUserId_2() + "/resume", "contents_id", note) != null);
        long kept = VideoPlayerTest.video("V0102").getUser_play_time_sec();
        // The kept time equals the player's position, so the pause saved the exact place and not
        // an earlier periodic value.
        assertEquals(player.getCurrentPosition(), kept);
        Intent open = shadowOf(shadowOf(audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MLVideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(hash("V0102"), open.getStringExtra("video_hash"));
        // The tap target opens MLVideoActivity at V0102 with the same kept position as its resume
        // extra.
        assertEquals(kept, open.getLongExtra("resume", 0));
        // paused, the service and its notification stay, so the notification can play on
        assertFalse(shadowOf(audio.get()).isStoppedBySelf());
        // Notification id 123 is still posted, so the paused service can be played on from it.
        assertNotNull(shadowOf(audio.get().getSystemService(NotificationManager.class)).getNotification(123));
        audio.destroy();
    }

    /** A course without a licence: the notification leads nowhere. */
    @Test
    public void lockedCourseNotificationOpensNothing() throws Exception {
        // The digestive course is one without a licence, so its chapter is opened the same way but
        // its notification gets no content intent.
        ActivityController<MLVideoChapterActivity> chapter = VideoScreens.openChapter(VideoScreens.openVideoTop(),
                "消化器内科 実践講座", "第1章 上部消化管");
        VideoScreens.waitForText(chapter.get(), "胃潰瘍");

        ServiceController<AudioPlay> audio = startAudio(chapter.get(), "V0401");
        VideoScreens.play(2);
        assertNull(shadowOf(audio.get()).getLastForegroundNotification().contentIntent);
        audio.destroy();
    }
}
