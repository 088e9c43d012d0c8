/*
 * Runs ExoPlayer downloads as a foreground service whose download manager, notification helper and
 * scheduler come from the shared objects built in VideoUtil. When a download reaches the completed
 * state, a listener stamps the matching MovieVideoItem in Realm with the current date. If the
 * course is purchased, it then builds a player intent holding either that one video or every video
 * of its course as DASH media items. Last, it broadcasts the video hash with action
 * DO_ACTION_MOVIE. The video hash is taken from the download request id, which must split on the
 * file separator into at least four segments.
 */
package com.zenterel.medilink.loader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.Util;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.util.IntentUtil;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Foreground download service; DownloadService calls the three overrides below to obtain its
 * manager, its optional scheduler and the progress notification.
 */
public class VideoDownloadService extends DownloadService {

    private static final int JOB_ID = 1;
    /**
     * Id of the ongoing progress notification; the completion listener is given this id plus one
     * as its first id, so the two ids never coincide.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * The trailing 0 is the channel description resource, meaning the channel is created with only
     * a name.
     */
    public VideoDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                VideoUtil.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                R.string.exo_download_notification_channel_name, 0);
    }

    /**
     * VideoUtil returns one process-wide manager, so each call adds another completion listener to
     * that same instance.
     */
    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = VideoUtil.getDownloadManager(/* context= */ this);
        DownloadNotificationHelper downloadNotificationHelper =
                VideoUtil.getDownloadNotificationHelper(/* context= */ this);
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // PlatformScheduler relies on JobScheduler, available from API 21, and is given job id 1;
        // below 21 no scheduler is returned, so downloads only progress while the service is
        // running.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        // Rebuilds the progress notification from the current download list with the app's small
        // icon, no content intent and no message text.
        return VideoUtil.getDownloadNotificationHelper(this)
                .buildProgressNotification(this, R.mipmap.ic_stat_notification_medilink, null, null, downloads);
    }

    /**
     * Reacts to download state changes reported by the manager and turns a completed download into
     * a stored date, a player intent and a broadcast.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        private int nextNotificationId;

        public TerminalStateNotificationHelper(Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            // The application context is kept, so this listener, which lives as long as the shared
            // manager, does not hold on to the service instance.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {
            // Only a completed download triggers any work; the failed branch below does nothing.
            if (download.state == Download.STATE_COMPLETED) {
                // Index 3 of the split request id is used as the video hash; an id with fewer than
                // four segments throws ArrayIndexOutOfBoundsException here.
                MovieVideoItem tmp_MovieVideoItem = Realm.getDefaultInstance().where(MovieVideoItem.class)
                        .equalTo("video_hash", download.request.id.split(File.separator)[3]).findFirst();
                // Realm objects may only be changed inside a write transaction, so the download
                // date is set between begin and commit.
                Realm.getDefaultInstance().beginTransaction();
                tmp_MovieVideoItem.setDownloaded_date(new Date());
                Realm.getDefaultInstance().commitTransaction();

                Intent playerActivityIntent = new Intent(context, MLVideoActivity.class);
                // The first MovieTopItem of the course, by display_order, decides whether the
                // course counts as purchased.
                MovieTopItem tmp_MovieTopItem = Realm.getDefaultInstance().where(MovieTopItem.class)
                        .equalTo("course_id", tmp_MovieVideoItem.getCourse_id()).sort("display_order").findFirst();

                // A purchase status of 0 stops here: the download date is already stored, but no
                // intent is built and no broadcast is sent.
                if (tmp_MovieTopItem.getPurchase_status() == 0) {
                    return;
                } else {
                    playerActivityIntent.putExtra("video_hash", tmp_MovieVideoItem.getVideo_hash());
                    playerActivityIntent.putExtra("course_id", tmp_MovieVideoItem.getCourse_id());
                    playerActivityIntent.putExtra("chapter_id", tmp_MovieVideoItem.getChapter_id());
                    playerActivityIntent.putExtra("from_download_service", true);
                    playerActivityIntent.putExtra("play_list", MLSessionActivity.getMoviePlayListMode());

                    ArrayList<MovieVideoItem> tmp_MovieVideoItems = new ArrayList<>();
                    // In playlist mode every video of the course is queued in display order;
                    // otherwise the list holds only the video that just finished.
                    if (MLSessionActivity.getMoviePlayListMode()) {
                        tmp_MovieVideoItems = new ArrayList<>(Realm.getDefaultInstance().where(MovieVideoItem.class)
                                .equalTo("course_id", tmp_MovieVideoItem.getCourse_id()).sort("display_order").findAll());
                    } else {
                        tmp_MovieVideoItems.add(tmp_MovieVideoItem);
                    }
                    List<MediaItem> mediaItems = new ArrayList<>();
                    for (int i = 0; i < tmp_MovieVideoItems.size(); i++) {
                        // The URI ends in .mpd, so inferContentType yields the DASH type, and the
                        // adaptive MIME type for it is the DASH manifest type.
                        String mimeType = Util.getAdaptiveMimeTypeForContentType(
                                Util.inferContentType(
                                        Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd",
                                                tmp_MovieVideoItems.get(i).getVideo_hash(),
                                                tmp_MovieVideoItems.get(i).getVideo_hash()))
                                        , null));
                        MediaItem.Builder builder = new MediaItem.Builder();
                        builder
                                .setUri(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd",
                                        tmp_MovieVideoItems.get(i).getVideo_hash(), tmp_MovieVideoItems.get(i).getVideo_hash())))
                                .setMediaMetadata(new MediaMetadata.Builder().setTitle("title").build())
                                .setMimeType(mimeType);
                        // contains relies on MediaItem equality, so a video whose URI already
                        // appears in the list is not added twice.
                        if (!mediaItems.contains(builder.build())) {
                            mediaItems.add(builder.build());
                        }
                    }

                    MLMainApplication.PlaylistHolder tmp_PlaylistHolde = new MLMainApplication.PlaylistHolder("title", mediaItems);
                    playerActivityIntent.putExtra("video_hash", tmp_MovieVideoItem.getVideo_hash());
                    // IntentUtil writes the media items into the intent extras that the player
                    // activity reads.
                    IntentUtil.addToIntent(tmp_PlaylistHolde.mediaItems, playerActivityIntent);

                    PendingIntent.getActivity(context, 0, playerActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Implicit broadcast with no component set; any receiver registered for
                    // DO_ACTION_MOVIE gets the finished video's hash under "message".
                    Intent intent = new Intent();
                    intent.putExtra("message", tmp_MovieVideoItem.getVideo_hash());
                    intent.setAction("DO_ACTION_MOVIE");
                    context.sendBroadcast(intent);
                }
            } else if (download.state == Download.STATE_FAILED) {
            }
        }
    }
}
