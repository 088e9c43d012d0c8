package com.zenterel.medilink;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.zenterel.medilink.fragment.MLVideoInnerFragment;
import com.zenterel.medilink.loader.AudioPlay;
import com.zenterel.medilink.loader.DownloadTracker;
import com.zenterel.medilink.loader.VideoDownloadService;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.MovieCategoryItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.util.IntentUtil;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Video player. Plays the DASH playlist the intent carries (IntentUtil extras; in playlist mode,
 * or without a list, the course's videos or the one video_hash), from the download cache where a
 * download exists, and shows the playing video's details and its chapter's other videos
 * (MLVideoInnerFragment) under the player.
 *
 * Extras: video_hash (the video to start with), course_id, chapter_id, play_list (playlist mode
 * of the sender), resume (start position in ms, from AudioPlay), play_sec (start position in
 * seconds, from the router), from_download_service (opened for a finished download: the video is
 * shown paused), url and contents_id (from the router).
 *
 * Progress: a pause or a stop saves the position (VideoUtil.setResumeInfo, in ms); a video is
 * marked done (VideoUtil.setDone(document_path_movie_done, item, false)) once playback comes
 * within 3 s of its end. With the resume setting on, a video starts where it was left. With
 * background playback on, leaving the screen while playing hands the playlist and position to
 * AudioPlay, and coming back stops it. A video of a locked course (purchase status 0) is not
 * played.
 */
public class MLVideoActivity extends MLVideoBaseActivity implements DownloadTracker.Listener {
    private static final String TAG = "MLVideoActivity";

    /**
     * Firestore collection of the user's done videos (MovieItem records), as the chapter list
     * reads it: UsersMovieHistory/{uid}/movie_complate_datas. Set again in onCreate, when the
     * signed-in user is known.
     */
    public static String document_path_movie_done = getMovieDonePath();

    /**
     * The only actions AudioPlay accepts for a playlist.
     */
    private static final String ACTION_VIEW_LIST = "com.google.android.exoplayer.demo.action.VIEW_LIST";
    /**
     * A position this close to the end counts as the video watched to the end.
     */
    private static final long DONE_MARGIN_MS = 3000;
    private static final String INNER_TAG = "VideoInnerFragment";
    private static final String KEY_VIDEO_HASH = "video_hash";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";

    public SimpleExoPlayer player;
    public DownloadTracker downloadTracker;
    protected PlayerView playerView;
    private View appbar;
    private View mainContents;
    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    /**
     * The playlist as sent (no download details); kept in the intent too, so a recreated screen
     * and AudioPlay get the same list.
     */
    private List<MediaItem> mediaItems;
    private String video_hash;
    private boolean startAutoPlay;
    private long startPosition;
    /**
     * Position of the playing video at the last progress tick, saved for it when another video
     * takes its place.
     */
    private long last_position;
    private boolean is_background_audio;
    private boolean is_in_pip;
    /**
     * Videos already marked done while this screen was open, so the end margin writes once.
     */
    private final HashSet<String> done_hashes = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressAction = this::checkProgress;

    private static String getMovieDonePath() {
        String uid = MLSessionActivity.pref_login == null ? null : MLSessionActivity.getUserId_2();
        return "UsersMovieHistory" + File.separator + uid + File.separator + "movie_complate_datas";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        document_path_movie_done = getMovieDonePath();
        initVideoFrame();

        dataSourceFactory = VideoUtil.getDataSourceFactory(this);
        downloadTracker = VideoUtil.getDownloadTracker(this);
        appbar = findViewById(R.id.appbar);
        mainContents = findViewById(R.id.main_contents);
        playerView = findViewById(R.id.player_view);
        playerView.requestFocus();
        setPlayerFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        Intent intent = getIntent();
        if (savedInstanceState != null) {
            video_hash = savedInstanceState.getString(KEY_VIDEO_HASH);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
        } else {
            video_hash = intent.getStringExtra("video_hash");
            if (video_hash == null) {
                List<MediaItem> sent = IntentUtil.createMediaItemsFromIntent(intent);
                if (!sent.isEmpty()) {
                    video_hash = getVideoHashOf(sent.get(0));
                }
            }
            startAutoPlay = !intent.getBooleanExtra("from_download_service", false);
            startPosition = getStartPosition(intent);
        }
        if (video_hash != null) {
            showVideoInfo(video_hash);
        }
    }

    /**
     * AudioPlay's resume (ms) first, then the router's play_sec (s), then the stored position when
     * the resume setting is on.
     */
    private long getStartPosition(Intent intent) {
        long resume = intent.getLongExtra("resume", 0);
        if (resume > 0) {
            return resume;
        }
        String play_sec = intent.getStringExtra("play_sec");
        if (play_sec != null) {
            try {
                return Math.max(0, Long.parseLong(play_sec.trim()) * 1000L);
            } catch (NumberFormatException e) {
                Log.d(TAG, "play_sec is not a number: " + play_sec);
            }
        }
        return getResumePosition(video_hash);
    }

    /**
     * The stored position (ms) of a video when the resume setting is on; 0 when it is off, when
     * nothing is stored, or when the video was left at its end.
     */
    private long getResumePosition(String hash) {
        if (hash == null || !MLSessionActivity.getMovieResumeToggle()) {
            return 0;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("video_hash", hash).findFirst();
            if (item == null || item.getUser_play_time_sec() <= 0) {
                return 0;
            }
            long total = (item.getPlay_time_min() * 60L + item.getPlay_time_sec()) * 1000L;
            if (item.getPlay_time_min() >= 0 && item.getPlay_time_sec() >= 0 && item.getUser_play_time_sec() >= total - DONE_MARGIN_MS) {
                return 0;
            }
            return item.getUser_play_time_sec();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener(this);
        // Only one player plays: audio left playing in the background stops here. When it was
        // this screen's, its last stored position is taken over.
        stopService(new Intent(this, AudioPlay.class));
        if (is_background_audio) {
            is_background_audio = false;
            Realm realm = Realm.getDefaultInstance();
            MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("video_hash", video_hash).findFirst();
            if (item != null && item.getUser_play_time_sec() > startPosition) {
                startPosition = item.getUser_play_time_sec();
            }
            realm.close();
        }
        initializePlayer();
        playerView.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        if (player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED
                && MLSessionActivity.enableVideoPlayBackground()
                && !isFinishing() && !isChangingConfigurations() && !is_in_pip) {
            startBackgroundAudio();
        }
        playerView.onPause();
        releasePlayer();
        downloadTracker.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        updateStartPosition();
        outState.putString(KEY_VIDEO_HASH, video_hash);
        outState.putLong(KEY_POSITION, startPosition);
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.navigation_search, Menu.NONE, R.string.video_menu_search)
                .setIcon(R.drawable.abc_ic_search_api_material)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigation_search) {
            showSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPlayerFullScreen(is_in_pip || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        is_in_pip = isInPictureInPictureMode;
        playerView.setUseController(!isInPictureInPictureMode);
        setPlayerFullScreen(isInPictureInPictureMode || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Leaving picture-in-picture while stopped means its window was closed: the player closes.
        if (!isInPictureInPictureMode && getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            finish();
        }
    }

    /**
     * Full screen shows only the player (landscape, picture-in-picture); otherwise the toolbar,
     * a 16:9 player and the video's details.
     */
    private void setPlayerFullScreen(boolean full) {
        appbar.setVisibility(full ? View.GONE : View.VISIBLE);
        mainContents.setVisibility(full ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        params.height = full ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDisplayMetrics().widthPixels * 9 / 16;
        playerView.setLayoutParams(params);
    }

    // ---- playlist ----

    private static Uri getManifestUri(String hash) {
        return Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", hash, hash));
    }

    /**
     * The item of a video's DASH manifest; its media id is the manifest URL, as the download
     * request ids are.
     */
    private static MediaItem buildMediaItem(String hash) {
        Uri uri = getManifestUri(hash);
        return new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(uri.toString())
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle("title").build())
                .build();
    }

    /**
     * The hash in a manifest URL ".../{hash}/cmaf/{hash}.mpd": its last segment without the
     * extension.
     */
    private static String getVideoHashOf(MediaItem item) {
        if (item == null || item.playbackProperties == null) {
            return null;
        }
        String last = item.playbackProperties.uri.getLastPathSegment();
        if (last == null) {
            return null;
        }
        int dot = last.indexOf('.');
        return dot > 0 ? last.substring(0, dot) : last;
    }

    private static int indexOfHash(List<MediaItem> items, String hash) {
        if (items == null || hash == null) {
            return C.INDEX_UNSET;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hash.equals(getVideoHashOf(items.get(i)))) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * In playlist mode every video of the hash's course in display_order (as VideoDownloadService
     * builds it), otherwise the one video. A hash repeated in a course is listed once.
     */
    private List<MediaItem> buildPlayList(String hash, boolean play_list) {
        List<MediaItem> items = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem current = realm.where(MovieVideoItem.class).equalTo("video_hash", hash).findFirst();
        if (play_list && current != null) {
            for (MovieVideoItem video : realm.where(MovieVideoItem.class)
                    .equalTo("course_id", current.getCourse_id()).sort("display_order").findAll()) {
                MediaItem item = buildMediaItem(video.getVideo_hash());
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }
        realm.close();
        if (indexOfHash(items, hash) == C.INDEX_UNSET) {
            items.add(buildMediaItem(hash));
        }
        return items;
    }

    /**
     * The intent's list; a missing list, or a single video while the playlist mode is on, is
     * built from the video's course. The list is written back to the intent.
     */
    private List<MediaItem> createMediaItems() {
        Intent intent = getIntent();
        boolean play_list = intent.getBooleanExtra("play_list", MLSessionActivity.getMoviePlayListMode());
        List<MediaItem> items = IntentUtil.createMediaItemsFromIntent(intent);
        if (video_hash != null && (items.isEmpty() || (play_list && items.size() == 1) || indexOfHash(items, video_hash) == C.INDEX_UNSET)) {
            items = buildPlayList(video_hash, play_list);
            IntentUtil.addToIntent(items, intent);
        }
        return items;
    }

    /**
     * A downloaded (or downloading) item plays from the download cache: its request's id, URI,
     * cache key, MIME type and stream keys replace the item's.
     */
    private MediaItem withDownload(MediaItem item) {
        DownloadRequest request = downloadTracker.getDownloadRequest(item.playbackProperties.uri);
        if (request == null) {
            return item;
        }
        return item.buildUpon()
                .setMediaId(request.id)
                .setUri(request.uri)
                .setCustomCacheKey(request.customCacheKey)
                .setMimeType(request.mimeType)
                .setStreamKeys(request.streamKeys)
                .setDrmKeySetId(request.keySetId)
                .build();
    }

    private List<MediaSource> buildMediaSources(List<MediaItem> items) {
        DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(dataSourceFactory);
        DefaultMediaSourceFactory defaultFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        List<MediaSource> sources = new ArrayList<>();
        for (MediaItem item : items) {
            MediaItem playable = withDownload(item);
            String mimeType = playable.playbackProperties.mimeType;
            if (MimeTypes.APPLICATION_MPD.equals(mimeType) || Util.inferContentType(playable.playbackProperties.uri) == C.TYPE_DASH) {
                sources.add(dashFactory.createMediaSource(playable));
            } else {
                sources.add(defaultFactory.createMediaSource(playable));
            }
        }
        return sources;
    }

    // ---- player ----

    protected boolean initializePlayer() {
        if (player != null) {
            return true;
        }
        mediaItems = createMediaItems();
        if (mediaItems.isEmpty()) {
            return false;
        }
        int window = indexOfHash(mediaItems, video_hash);
        if (window == C.INDEX_UNSET) {
            window = 0;
            video_hash = getVideoHashOf(mediaItems.get(0));
            showVideoInfo(video_hash);
        }
        if (isLocked(video_hash)) {
            return false;
        }
        trackSelector = new DefaultTrackSelector(this);
        player = new SimpleExoPlayer.Builder(this, VideoUtil.buildRenderersFactory(this, false))
                .setTrackSelector(trackSelector)
                .build();
        player.addListener(new PlayerEventListener());
        player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
        player.setHandleAudioBecomingNoisy(true);
        player.setPlaybackParameters(new PlaybackParameters(MLSessionActivity.getMoviePlaySpeed()));
        player.setPlayWhenReady(startAutoPlay);
        playerView.setPlayer(player);
        player.setMediaSources(buildMediaSources(mediaItems), window, startPosition);
        player.prepare();
        last_position = startPosition;
        return true;
    }

    /**
     * A video of a course the user may not watch (purchase status 0: no licence) or of a course not
     * stored is not played; its details say it is for purchase.
     */
    private static boolean isLocked(String hash) {
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem video = realm.where(MovieVideoItem.class).equalTo("video_hash", hash).findFirst();
        MovieTopItem course = video == null ? null
                : realm.where(MovieTopItem.class).equalTo("course_id", video.getCourse_id()).sort("display_order").findFirst();
        return course == null || course.getPurchase_status() == 0;
    }

    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Saves the playing video's position (unless it is at its end) before the player goes.
     */
    protected void releasePlayer() {
        handler.removeCallbacks(progressAction);
        if (player != null) {
            updateStartPosition();
            if (video_hash != null && player.getPlaybackState() != Player.STATE_ENDED && startPosition > 0) {
                VideoUtil.setResumeInfo(startPosition, video_hash);
            }
            player.release();
            player = null;
            playerView.setPlayer(null);
            trackSelector = null;
        }
    }

    /**
     * Rebuilds the playlist for the current playlist setting and restarts the player at the same
     * video and position (called when the setting is switched).
     */
    public void outerInitPlayer() {
        if (player != null) {
            releasePlayer();
        }
        if (video_hash != null) {
            IntentUtil.addToIntent(buildPlayList(video_hash, MLSessionActivity.getMoviePlayListMode()), getIntent());
        }
        getIntent().putExtra("play_list", MLSessionActivity.getMoviePlayListMode());
        initializePlayer();
    }

    public void skipPlayList(String video_hash) {
        skipPlayList(this.video_hash, video_hash);
    }

    /**
     * Plays another video from its resume position. The playing video's position is kept for it.
     * A video of the playlist is sought to; any other starts a new playlist (its course in
     * playlist mode, else itself).
     */
    public void skipPlayList(String playing_video_hash, String video_hash) {
        if (video_hash == null || video_hash.equals(this.video_hash)) {
            return;
        }
        long position = getResumePosition(video_hash);
        if (player == null) {
            this.video_hash = video_hash;
            startPosition = position;
            showVideoInfo(video_hash);
            return;
        }
        last_position = player.getCurrentPosition();
        int index = indexOfHash(mediaItems, video_hash);
        if (index != C.INDEX_UNSET) {
            // onMediaItemTransition saves the playing video and shows the new one.
            player.seekTo(index, position);
        } else {
            String previous = playing_video_hash != null ? playing_video_hash : this.video_hash;
            if (previous != null && last_position > 0) {
                VideoUtil.setResumeInfo(last_position, previous);
            }
            mediaItems = buildPlayList(video_hash, MLSessionActivity.getMoviePlayListMode());
            IntentUtil.addToIntent(mediaItems, getIntent());
            this.video_hash = video_hash;
            last_position = position;
            player.setMediaSources(buildMediaSources(mediaItems), indexOfHash(mediaItems, video_hash), position);
            player.prepare();
            showVideoInfo(video_hash);
        }
        player.setPlayWhenReady(true);
    }

    /**
     * Once a second while playing: remembers the position and marks the video done when it comes
     * within DONE_MARGIN_MS of its end.
     */
    private void checkProgress() {
        handler.removeCallbacks(progressAction);
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        last_position = position;
        if (video_hash != null && duration != C.TIME_UNSET && duration > 0 && duration - position < DONE_MARGIN_MS) {
            markDone(video_hash);
        }
        int state = player.getPlaybackState();
        if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
            handler.postDelayed(progressAction, 1000);
        }
    }

    private void markDone(String hash) {
        if (hash == null || !done_hashes.add(hash)) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("video_hash", hash).findFirst();
        if (item != null) {
            VideoUtil.setDone(document_path_movie_done, item, false);
        }
        realm.close();
    }

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
                markDone(video_hash);
            }
            checkProgress();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // A pause (not a stall while buffering) or the end saves the position; the end saves 0
            // so the video starts over next time.
            if (!isPlaying && player != null && video_hash != null) {
                boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
                if (ended || !player.getPlayWhenReady()) {
                    long position = ended ? 0 : player.getCurrentPosition();
                    if (ended || position > 0) {
                        VideoUtil.setResumeInfo(position, video_hash);
                    }
                }
            }
            checkProgress();
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            String hash = getVideoHashOf(mediaItem);
            if (hash == null || hash.equals(video_hash)) {
                return;
            }
            String previous = video_hash;
            if (previous != null) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    markDone(previous);
                    VideoUtil.setResumeInfo(0, previous);
                } else if (last_position > 0) {
                    VideoUtil.setResumeInfo(last_position, previous);
                }
            }
            video_hash = hash;
            last_position = 0;
            showVideoInfo(hash);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "playback error", error);
            Snackbar.make(findViewById(android.R.id.content), R.string.video_play_error, Snackbar.LENGTH_LONG).show();
        }
    }

    // ---- video details ----

    /**
     * Shows a video's details under the player (MLVideoInnerFragment) and its title over
     * "course > chapter" in the toolbar. A video not stored in Realm shows nothing.
     */
    private void showVideoInfo(String hash) {
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem video = realm.where(MovieVideoItem.class).equalTo("video_hash", hash).findFirst();
        if (video == null) {
            realm.close();
            return;
        }
        MovieTopItem course = realm.where(MovieTopItem.class).equalTo("course_id", video.getCourse_id()).sort("display_order").findFirst();
        MovieChapterItem chapter = realm.where(MovieChapterItem.class).equalTo("chapter_id", video.getChapter_id()).findFirst();
        MovieCategoryItem category = video.getSubcategory_id() == null ? null
                : realm.where(MovieCategoryItem.class).equalTo("category_id", video.getSubcategory_id()).findFirst();

        // Breadcrumb: course, chapter and (when there is one) category.
        List<String> titles = new ArrayList<>();
        if (course != null && course.getCourse_title() != null) titles.add(course.getCourse_title());
        if (chapter != null && chapter.getChapter_title() != null) titles.add(chapter.getChapter_title());
        if (category != null && category.getCategory_title() != null && !category.getCategory_title().equals("")) {
            titles.add(category.getCategory_title());
        }

        // References: each non-empty link code is a tag id; its label is the link's text, or the
        // code itself when there is none.
        String[] codes = {video.getLink_code1(), video.getLink_code2(), video.getLink_code3()};
        String[] labels = {video.getLink_url1(), video.getLink_url2(), video.getLink_url3()};
        List<String> refKeys = new ArrayList<>();
        List<String> refIds = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != null && !codes[i].equals("")) {
                refIds.add(codes[i]);
                refKeys.add(labels[i] != null && !labels[i].equals("") ? labels[i] : codes[i]);
            }
        }
        String pdf = chapter != null && chapter.getPdf_files() != null && !chapter.getPdf_files().equals("") ? chapter.getPdf_files() : "[]";

        setToolbarContentsInfo(video.getVideo_title(), TextUtils.join(" > ", titles.subList(0, Math.min(2, titles.size()))));

        MLVideoInnerFragment fragment = MLVideoInnerFragment.newInstance(
                video.getVideo_title(),
                getManifestUri(hash).toString(),
                video.getFrequent_order(),
                video.isIs_cbt(),
                refKeys.toArray(new String[0]),
                refIds.toArray(new String[0]),
                pdf,
                hash,
                video.getCourse_id(),
                video.getChapter_id(),
                titles.toArray(new String[0]),
                video.getDetail() == null ? "" : video.getDetail(),
                course != null ? course.getPurchase_status() : 0);
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.main_contents, fragment, INNER_TAG)
                .commitAllowingStateLoss();
        realm.close();
    }

    /**
     * Downloads changed: the details redraw their download button.
     */
    @Override
    public void onDownloadsChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(INNER_TAG);
        if (fragment instanceof MLVideoInnerFragment && video_hash != null) {
            try {
                ((MLVideoInnerFragment) fragment).updateUi(video_hash, 0);
            } catch (Exception e) {
                // The list is not built before the fragment's first resume.
                e.printStackTrace();
            }
        }
    }

    // ---- picture-in-picture ----

    /**
     * Shrinks the player into picture-in-picture and leaves url for the screen below to open
     * (MLSessionActivity.onResume reads is_pip_mode and goto_url_from_pip). Without
     * picture-in-picture the url opens at once.
     */
    public void minimize(String url) {
        MLMainApplication.is_pip_mode = true;
        MLMainApplication.goto_url_from_pip = url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                if (enterPictureInPictureMode(buildPipParams())) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MLMainApplication.is_pip_mode = false;
        MLMainApplication.goto_url_from_pip = "";
        openUrl(url);
    }

    private PictureInPictureParams buildPipParams() {
        Rational ratio = new Rational(16, 9);
        Format format = player == null ? null : player.getVideoFormat();
        if (format != null && format.width > 0 && format.height > 0) {
            float value = (float) format.width / format.height;
            // The system accepts ratios between 1:2.39 and 2.39:1.
            if (value > 1f / 2.39f && value < 2.39f) {
                ratio = new Rational(format.width, format.height);
            }
        }
        return new PictureInPictureParams.Builder().setAspectRatio(ratio).build();
    }

    /**
     * Viewer and PDF links open in another app, any other link through the router (as
     * MLSessionActivity.onResume does for a link left by picture-in-picture).
     */
    private void openUrl(String url) {
        if (url == null || url.equals("")) {
            return;
        }
        if (url.contains("https://drive.google.com/viewerng/viewer?embedded=true&url=") || url.contains(".pdf")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MLMainApplication.invokeNativeMethod(this, url, null);
        }
    }

    // ---- background playback ----

    /**
     * Hands the playlist, the playing video and its position to AudioPlay, which goes on playing
     * the sound with a notification that leads back here.
     */
    private void startBackgroundAudio() {
        Intent intent = new Intent(this, AudioPlay.class);
        intent.setAction(ACTION_VIEW_LIST);
        intent.putExtra("video_hash", video_hash);
        intent.putExtra("play_list", getIntent().getBooleanExtra("play_list", MLSessionActivity.getMoviePlayListMode()));
        intent.putExtra("resume", player.getCurrentPosition());
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("video_hash", video_hash).findFirst();
        if (item != null) {
            intent.putExtra("course_id", item.getCourse_id());
            intent.putExtra("chapter_id", item.getChapter_id());
        }
        realm.close();
        IntentUtil.addToIntent(mediaItems, intent);
        try {
            startService(intent);
            is_background_audio = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- settings sheet ----

    /**
     * Picture quality: a dialog of the playing video's tracks.
     */
    public void selectTrakerDialog() {
        if (trackSelector == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return;
        }
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == C.TRACK_TYPE_VIDEO && info.getTrackGroups(i).length > 0) {
                new TrackSelectionDialogBuilder(this, getString(R.string.video_track_select_title), trackSelector, i)
                        .setShowDisableOption(false)
                        .setAllowAdaptiveSelections(true)
                        .build()
                        .show();
                return;
            }
        }
    }

    // ---- downloads ----

    /**
     * The playlist's item for a video (as sent, without download details), or a new one from its
     * manifest URL. Its URI is what the download index is keyed by.
     */
    public MediaItem getCurrentMediaItem(String video_hash) {
        int index = indexOfHash(mediaItems, video_hash);
        return index != C.INDEX_UNSET ? mediaItems.get(index) : buildMediaItem(video_hash);
    }

    /**
     * 0 when the video can be downloaded, otherwise the message saying why not.
     */
    public int getDownloadUnsupportedStringId(String video_hash) {
        return getDownloadUnsupportedStringId(getCurrentMediaItem(video_hash));
    }

    private int getDownloadUnsupportedStringId(MediaItem item) {
        if (item.playbackProperties == null) {
            return R.string.video_download_scheme_unsupported;
        }
        String scheme = item.playbackProperties.uri.getScheme();
        if (!("http".equals(scheme) || "https".equals(scheme))) {
            return R.string.video_download_scheme_unsupported;
        }
        return 0;
    }

    /**
     * Starts downloading the holder's one video through VideoDownloadService, with the tracks
     * DownloadHelper picks by default. The request id is the manifest URL.
     */
    public void onSampleDownloadButtonClicked(MLMainApplication.PlaylistHolder playlistHolder) {
        View view = findViewById(android.R.id.content);
        if (playlistHolder.mediaItems.size() > 1) {
            Snackbar.make(view, R.string.video_download_playlist_unsupported, Snackbar.LENGTH_LONG).show();
            return;
        }
        MediaItem item = playlistHolder.mediaItems.get(0);
        int unsupported = getDownloadUnsupportedStringId(item);
        if (unsupported != 0) {
            Snackbar.make(view, unsupported, Snackbar.LENGTH_LONG).show();
            return;
        }
        Uri uri = item.playbackProperties.uri;
        if (downloadTracker.getStatusDownloaded(uri) == Download.STATE_COMPLETED) {
            Snackbar.make(view, R.string.video_download_completed, Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (!MLSessionActivity.enableNetwork) {
            Snackbar.make(view, R.string.download_network_fail, Snackbar.LENGTH_SHORT).show();
            return;
        }
        String hash = getVideoHashOf(item);
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem video = realm.where(MovieVideoItem.class).equalTo("video_hash", hash).findFirst();
        String title = video != null ? video.getVideo_title() : hash;
        realm.close();
        DownloadHelper helper = DownloadHelper.forMediaItem(this, item,
                VideoUtil.buildRenderersFactory(this, false), VideoUtil.getHttpDataSourceFactory(this));
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                DownloadRequest request = helper.getDownloadRequest(uri.toString(), Util.getUtf8Bytes(title == null ? "" : title));
                DownloadService.sendAddDownload(MLVideoActivity.this, VideoDownloadService.class, request, false);
                helper.release();
                Snackbar.make(view, R.string.video_download_start, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                Log.e(TAG, "download prepare failed", e);
                helper.release();
                Snackbar.make(view, R.string.video_download_prepare_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes a video's download and its cached data (request id: the manifest URL).
     */
    public void deleteDownload(String video_hash) {
        Uri uri = getCurrentMediaItem(video_hash).playbackProperties.uri;
        if (downloadTracker.getStatusDownloaded(uri) == DownloadTracker.STATE_NONE) {
            return;
        }
        DownloadService.sendRemoveDownload(this, VideoDownloadService.class, uri.toString(), false);
        Snackbar.make(findViewById(android.R.id.content), R.string.video_download_deleted, Snackbar.LENGTH_SHORT).show();
    }
}
