/*
 * Plays course videos as background audio inside a media browser service. onStartCommand releases
 * any previous player and notification manager, builds a playlist of ExoPlayer media items from
 * the intent, finds the index of the requested video, and starts a new player whose notification
 * keeps the service in the foreground. PlayerEventListener saves the resume position on pause and
 * marks finished videos through VideoUtil. updateProgressBar runs on a Handler roughly once a
 * second while playing. Each run writes viewing date, position and duration into the Realm
 * MovieVideoItem, and on a change of video hash records history for the previous video and
 * refreshes the notification fields.
 */
package com.zenterel.medilink.loader

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.Util
import com.google.firebase.Timestamp
import com.zenterel.medilink.MLConst
import com.zenterel.medilink.MLMainApplication
import com.zenterel.medilink.MLSessionActivity
import com.zenterel.medilink.MLVideoActivity
import com.zenterel.medilink.R
import com.zenterel.medilink.models.HistoryItem
import com.zenterel.medilink.models.MovieCategoryItem
import com.zenterel.medilink.models.MovieChapterItem
import com.zenterel.medilink.models.MovieTopItem
import com.zenterel.medilink.models.MovieVideoItem
import com.zenterel.medilink.util.IntentUtil

import io.realm.Realm
import io.realm.Sort

import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.ExecutionException

/**
 * State lives across onStartCommand calls: each call replaces mPlayer and
 * playerNotificationManager, while the pre_video_* fields carry the last shown video between
 * progress updates.
 */
class AudioPlay : MediaBrowserServiceCompat() {

    private val mServiceMessenger: Void? = null
    /**
     * Created only in onStartCommand once a non-empty playlist exists; the listener,
     * updateProgressBar and onDestroy all read it afterwards.
     */
    private lateinit var mPlayer: SimpleExoPlayer
    private var notificationId = 123
    private var channelId = "medilink_movie"
    var media_url: String? = null
    /**
     * Kept in the same order as handed to the player, so player.currentPeriodIndex indexes
     * straight into it for the notification intent, currentVideoHash and updateProgressBar.
     */
    var mediaItems: List<com.google.android.exoplayer2.MediaItem>? = null
    private var lastSeenTrackGroupArray: TrackGroupArray? = null
    private lateinit var dataSourceFactory: DataSource.Factory
    /**
     * Window index where playback starts, found in onStartCommand by matching the requested hash's
     * manifest URL against each media id.
     */
    private var video_num: Int = 0
    /**
     * Starts empty rather than null, so the first progress update skips the null branch and goes
     * through the hash-changed branch, which fills the notification fields.
     */
    private var pre_video_hash: String? = ""
    /**
     * These three fields feed the notification adapter's title, text and large icon;
     * updateProgressBar sets them before calling invalidate().
     */
    var pre_video_title: String? = ""
    var pre_video_course_title: String? = ""
    var pre_video_thumb: String? = ""
    private val binder = ClientBinder()
    private lateinit var playerNotificationManager: PlayerNotificationManager
    val TAG: String = AudioPlay::class.java.simpleName
    /**
     * Formats the current time in updateProgressBar for comparison with the stored last view date.
     */
    private val format = SimpleDateFormat("yyyy年MM月dd日 HH:mm")

    /**
     * onBind returns this single instance to every client; it exposes just a counter, not the
     * player.
     */
    class ClientBinder : Binder() {
        var count = 0
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        TODO("Not yet implemented")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        TODO("Not yet implemented")
    }


    /** The hash of the playlist item playing now, the fourth part of its media id. */
    private fun currentVideoHash(): String = mediaItems!![mPlayer.currentPeriodIndex].mediaId.split(Regex(File.separator))[3]

    /**
     * The old notification is detached and the old player released before anything else, so a
     * repeated start replaces playback instead of running two players. Every path returns
     * START_STICKY, including the failure paths.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (::playerNotificationManager.isInitialized) playerNotificationManager.setPlayer(null)
        if (::mPlayer.isInitialized) mPlayer.release()
        media_url = intent?.getStringExtra("video_hash")
        val play_list_mode = intent?.getBooleanExtra("play_list", false)
        // A null intent, as on a sticky restart, makes intent!! throw inside the try below, and
        // the service then stops itself.
        val init_position = intent?.getLongExtra("resume", 0)
        val chapter_id = intent?.getStringExtra("chapter_id")
        val course_id = intent?.getStringExtra("course_id")

        var trackSelectionParameters = DefaultTrackSelector.ParametersBuilder(this).build()

        // Arguments are the channel id, channel name and description resources, the notification
        // id, an adapter that supplies content and a listener that manages foreground state.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(this, channelId, R.string.exo_download_notification_channel_name, R.string.default_notification_channel_id, notificationId, object : PlayerNotificationManager.MediaDescriptionAdapter {
            // Maps the current period to its hash, then finds the video and its course in
            // MLSessionActivity.realm. A course with purchase_status 0 returns null, so tapping
            // the notification opens nothing. Otherwise it opens MLVideoActivity with hash,
            // course, chapter, current position, playlist mode and the full media item list, so
            // the activity continues at the same point.
            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                val mediaIntent = Intent(this@AudioPlay, MLVideoActivity::class.java)
                val mIndex: Int = player.currentPeriodIndex
                val video_hash = mediaItems!![mIndex].mediaId.split(Regex(File.separator))[3]
                val mMovieVideoItem: MovieVideoItem? = MLSessionActivity.realm.where(MovieVideoItem::class.java).equalTo("video_hash", video_hash).findFirst()
                // Of the course's top items, the one with the lowest display_order is taken.
                val mMovieTopItem: MovieTopItem? = MLSessionActivity.realm.where(MovieTopItem::class.java).equalTo("course_id", mMovieVideoItem!!.course_id).sort("display_order").findFirst()

                if (mMovieTopItem!!.purchase_status == 0) {
                    return null
                }

                mediaIntent.putExtra("video_hash", video_hash)
                mediaIntent.putExtra("course_id", mMovieVideoItem.course_id)
                mediaIntent.putExtra("chapter_id", mMovieVideoItem.chapter_id)
                mediaIntent.putExtra("resume", player.currentPosition)
                mediaIntent.putExtra("play_list", MLSessionActivity.getMoviePlayListMode())

                val playlistHolder: MLMainApplication.PlaylistHolder = MLMainApplication.PlaylistHolder("title", mediaItems!!)
                IntentUtil.addToIntent(playlistHolder.mediaItems, mediaIntent)
                // With request code 0 and FLAG_UPDATE_CURRENT, each new intent replaces the extras
                // of the pending intent already issued.
                return PendingIntent.getActivity(this@AudioPlay, 0, mediaIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            override fun getCurrentContentText(player: Player): String? {
                return pre_video_course_title
            }

            override fun getCurrentContentTitle(player: Player): String? {
                // String.valueOf yields the text "null" while no title has been set yet.
                return java.lang.String.valueOf(pre_video_title)
            }

            // Glide's submit().get() blocks, so the thumbnail loads on a new thread while null is
            // returned at once; callback.onBitmap supplies the image later. Load failures are only
            // printed and leave no large icon.
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            val imageURI = Uri.parse(pre_video_thumb)
                            val bitmap: Bitmap = Glide.with(this@AudioPlay)
                                .asBitmap()
                                .load(imageURI)
                                .submit()
                                .get()
                            callback.onBitmap(bitmap);
                        } catch (e: ExecutionException) {
                            e.printStackTrace()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }).start()
                return null
            }
        }, object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(notificationId: Int, notification: Notification, onGoing: Boolean) {
                // An ongoing notification keeps the service in the foreground. Otherwise the
                // service leaves the foreground, while stopForeground(false) keeps the
                // notification and its player on screen.
                if (onGoing) {
                    this@AudioPlay.startForeground(notificationId, notification);
                } else {
                    this@AudioPlay.stopForeground(false);
                }
            }

            // Dismissing the notification ends the service.
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                if (dismissedByUser) this@AudioPlay.stopSelf()
            }
        })

        // Shared by the player's DefaultMediaSourceFactory and by buildMediaSource, so it must be
        // set before either is used.
        dataSourceFactory = VideoUtil.getDataSourceFactory(this)

        try {
            // Any exception while building or validating items, including the null-intent case,
            // stops the service.
            mediaItems = createMediaItems(intent!!);
        } catch (e: Exception) {
            stopSelf()
            return Service.START_STICKY
        }

        // With an empty list no new player is built; the notification manager already has its
        // player cleared above.
        if (mediaItems!!.isEmpty()) {
            return Service.START_STICKY
        }

        video_num = 0
        if (media_url != null) {
            var mediaitem_seq: Int = 0
            // Builds the manifest URL the same way getListOfMediaSource does. For hash "abc" it is
            // the base URL plus "abc/cmaf/abc.mpd". If the third item matches, video_num becomes
            // 2.
            var url = MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", media_url, media_url)
            for (mediaitem in mediaItems!!) {
                if (mediaitem.mediaId.equals(url)) break
                mediaitem_seq = mediaitem_seq + 1
            }
            video_num = mediaitem_seq
        }

        // The prefer_extension_decoders extra decides whether extension decoders are preferred
        // when building renderers.
        val renderersFactory: RenderersFactory = VideoUtil.buildRenderersFactory(this, intent!!.getBooleanExtra("prefer_extension_decoders", false))
        val mediaSourceFactory: MediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        val trackSelector = DefaultTrackSelector(this)
        // These are the default parameters built above, so track choice stays at the selector's
        // defaults.
        trackSelector.parameters = trackSelectionParameters
        mPlayer = SimpleExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .build()


        playerNotificationManager.setSmallIcon(R.mipmap.ic_stat_notification_medilink)
        // Attaching the player lets the notification show its controls and post through the
        // listener, which starts the foreground state.
        playerNotificationManager.setPlayer(mPlayer)
        // Passing true makes the player handle audio focus itself.
        mPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true)

        mPlayer.setMediaItems(mediaItems!!, false)
        mPlayer.prepare()
        // The window seek must come first: seekTo(long) on the next line applies to the current
        // window, so the resume position lands inside the selected video.
        mPlayer.seekTo(video_num, C.TIME_UNSET)
        mPlayer.seekTo(init_position!!)
        // Pauses playback when audio output becomes noisy, such as headphones being unplugged.
        mPlayer.setHandleAudioBecomingNoisy(true)
        // This listener's onIsPlayingChanged makes the first call to updateProgressBar, which
        // starts the periodic update loop.
        mPlayer.addListener(PlayerEventListener())
        mPlayer.setPlayWhenReady(true)

        Log.d("Audio_service", "start_service")

        return Service.START_STICKY
    }


    /**
     * Accepts only the two VIEW actions; any other action yields an empty list. Each item must
     * allow its cleartext traffic, and a DRM item also needs API 18 or higher and a supported
     * crypto scheme. A single failing item empties the whole list rather than dropping that item.
     */
    private fun createMediaItems(intent: Intent): List<MediaItem> {
        val action = intent.action
        val actionTrusted = ("com.google.android.exoplayer.demo.action.VIEW_LIST" == action || "com.google.android.exoplayer.demo.action.VIEW" == action)
        if (!actionTrusted) {
            return emptyList()
        } else {
            val downloadTracker = VideoUtil.getDownloadTracker(getApplicationContext())
            val mediaItems = createMediaItems(intent, downloadTracker)
            val mediaIterator = mediaItems.iterator()
            while (mediaIterator.hasNext()) {
                val mediaItem = mediaIterator.next()
                if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
                    return emptyList()
                }

                // checkNotNull throws for an item without playback properties; onStartCommand
                // catches that and stops the service.
                val drmConfiguration: MediaItem.DrmConfiguration? = Assertions.checkNotNull(mediaItem.playbackProperties).drmConfiguration
                if (drmConfiguration != null) {
                    if (Util.SDK_INT < 18) {
                        return emptyList()
                    }

                    if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.uuid)) {
                        return emptyList()
                    }
                }
            }
            return mediaItems
        }
    }

    /**
     * Keeps the intent's order. When the download tracker has a request for an item's URI, the
     * item is rebuilt with the download's id, URI, cache key, MIME type, stream keys and key set
     * id so the downloaded copy plays. Its media id then becomes the request id, which is what
     * currentVideoHash later splits.
     */
    private fun createMediaItems(intent: Intent, downloadTracker: DownloadTracker): List<MediaItem> {
        val mediaItems = ArrayList<MediaItem>()
        for (item in IntentUtil.createMediaItemsFromIntent(intent)) {
            var mediaItem = item
            val uri = Assertions.checkNotNull(mediaItem.playbackProperties).uri

            val downloadRequest: DownloadRequest? = downloadTracker.getDownloadRequest(uri)
            if (downloadRequest != null) {
                val builder: MediaItem.Builder = mediaItem.buildUpon()
                builder
                    .setMediaId(downloadRequest.id)
                    .setUri(downloadRequest.uri)
                    .setCustomCacheKey(downloadRequest.customCacheKey)
                    .setMimeType(downloadRequest.mimeType)
                    .setStreamKeys(downloadRequest.streamKeys)
                    .setDrmKeySetId(downloadRequest.keySetId)
                mediaItem = builder.build()
                mediaItems.add(mediaItem)
            } else {
                mediaItems.add(mediaItem);
            }
        }
        return mediaItems
    }


    /**
     * Builds a concatenated DASH source. Outside playlist mode it holds just the one video. In
     * playlist mode it holds every video of the course in ascending display_order, and video_num
     * is set to the position of medila_url among them.
     */
    private fun getListOfMediaSource(
        medila_url: String,
        medila_play_list: Boolean,
        chapter_id: String?,
        course_id: String?,
        init_medilia_position: Long
    ): ConcatenatingMediaSource {

        var manifestMediaSources2: ArrayList<String> = ArrayList<String>()
        if (!medila_play_list) {
            var url = MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", medila_url, medila_url)
            manifestMediaSources2.add(url);
        } else {
            // Copying the results into an ArrayList gives a plain list to iterate over.
            var medilia = ArrayList(Realm.getDefaultInstance().where(MovieVideoItem::class.java)
                .equalTo("course_id", course_id).sort("display_order", Sort.ASCENDING).findAll())

            var j: Int = 0

            for (mm in medilia) {
                val media_position = mm.video_hash

                if (medila_url == media_position) {
                    video_num = j
                }

                var url = MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", media_position, media_position)
                manifestMediaSources2.add(url);

                j++
            }
        }

        val manifestMediaSources = ArrayList<MediaSource?>()
        for (manifestPath in manifestMediaSources2) {
            val mediaSource = buildMediaSource(
                manifestPath
            )
            if (mediaSource != null) {
                manifestMediaSources.add(mediaSource)
            }
        }

        val concatenatingManifestMediaSource = ConcatenatingMediaSource()
        for (mediaSoource in manifestMediaSources) {
            concatenatingManifestMediaSource.addMediaSource(mediaSoource!!)
        }

        return concatenatingManifestMediaSource
    }

    /**
     * Creates a DASH source from the manifest URL through dataSourceFactory, which onStartCommand
     * must have set first.
     */
    private fun buildMediaSource(videoUrl: String): DashMediaSource {
        val uri = Uri.parse(videoUrl)
        return DashMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uri)
    }

    /**
     * Declared inner so the callbacks can read mPlayer, mediaItems and the progress helpers of the
     * service.
     */
    inner class PlayerEventListener : Player.EventListener {


        override fun onMediaItemTransition(mediaItem: com.google.android.exoplayer2.MediaItem?, reason: Int) {
            Log.d("AudioPlay", "onMediaItemTransition reason" + reason)
            // Takes the last path segment of the media id and cuts it at its first dot. For
            // ".../abc.mpd" the segment is "abc.mpd" and asset becomes "abc".
            var str = mediaItem!!.mediaId.split(Regex(File.separator))[+mediaItem.mediaId.split(Regex(File.separator)).size - 1]
            val asset = str.substring(0, mediaItem.mediaId.split(Regex(File.separator)).get(mediaItem.mediaId.split(Regex(File.separator)).size - 1).indexOf("."))

        }

        /**
         * On pause or stop the position is stored under the current hash only when above 0, so a
         * player still at the start leaves the saved resume point unchanged. updateProgressBar
         * runs on both transitions and either schedules the next update or, once idle or ended,
         * stops rescheduling.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            Log.d(TAG, "onIsPlayingChanged " + isPlaying)
            if (!isPlaying) {
                val position: Long = mPlayer.currentPosition
                if (0 < position) {
                    VideoUtil.setResumeInfo(position, currentVideoHash())
                }
            }
            updateProgressBar();
        }

        /**
         * Only STATE_ENDED triggers work here; every other state is just logged.
         */
        override fun onPlaybackStateChanged(state: Int) {
            Log.d(TAG, "onPlaybackStateChanged")
            Log.d(TAG, "player state = " + state)
            Log.d(TAG, "getCurrentPosition = " + mPlayer.currentPosition)
            Log.d(TAG, "getCurrentTimeline = " + mPlayer.currentTimeline)

            // ---- State.STATE_ENDED ----
            if (state == Player.STATE_ENDED) {
                // The lookup uses the hash of the item that just ended. It is marked done only
                // outside playlist mode.
                var video_id_j = Realm.getDefaultInstance().where(MovieVideoItem::class.java).equalTo("video_hash", currentVideoHash()).findFirst()
                if (!MLSessionActivity.getMoviePlayListMode())
                    VideoUtil.setDone(MLVideoActivity.document_path_movie_done, video_id_j, true)
            }

        }

        override fun onPlayerError(e: ExoPlaybackException) {
            Log.d(TAG, "onPlayerError")
        }

        /**
         * Compares by reference, so only a new array object replaces the stored one.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            Log.d(TAG, "onTracksChanged")
            if (trackGroups !== lastSeenTrackGroupArray) {
                lastSeenTrackGroupArray = trackGroups
            }
        }
    }

    /**
     * The notification is detached from the player before release. The try catches a failing
     * release, including a player never created because the playlist was empty.
     */
    override fun onDestroy() {
        playerNotificationManager.setPlayer(null);
        try {
            mPlayer.release();
        } catch (e: Exception) {
            e.printStackTrace();
        }

        super.onDestroy()
    }

    /**
     * stopSelf leads to onDestroy, which releases the player and drops the notification.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        //         タスクキルされた場合も呼ばれる
        stopSelf()
    }

    /**
     * Handler() binds to the looper of the thread that constructs the service, so updates run on
     * the main thread with the player.
     */
    private val handler = Handler()
    private val updateProgressAction: Runnable = object : Runnable {
        override fun run() {
            updateProgressBar()
        }
    }

    /**
     * One pass per tick. It looks up the current video by hash and, in one Realm transaction,
     * updates the view date, saved position and duration fields. It then handles a change of
     * video, marks the video done near its end, and reschedules itself.
     */
    private fun updateProgressBar() {
        val meta_comp_time_msec = if (mPlayer == null) C.TIME_UNSET else mPlayer.duration
        val progress_msec = if (mPlayer == null) 0L else mPlayer.currentPosition
        val movie_num = if (mPlayer == null) 0 else mPlayer.currentPeriodIndex


        if (mPlayer != null) {
            // This Realm instance is private to the pass; any exception cancels an open
            // transaction, and finally always closes it.
            val realm = Realm.getDefaultInstance()
            try {
                val mm = mediaItems!!.get(movie_num)
                // The fourth separator-split segment of the media id is the hash, as in
                // currentVideoHash.
                var str = mm.mediaId.split(Regex(File.separator))[3]

                Log.d(TAG, " mm.mediaId = " + mm.mediaId);
                Log.d(TAG, " str = " + str);

                var str_date = java.util.Calendar.getInstance()
                var date = str_date.getTime()

                var video_id_j = realm.where(MovieVideoItem::class.java).equalTo("video_hash", str).findFirst()
                val msec_time = mPlayer.currentPosition

                val meta_comp_time_msec = mPlayer.duration
                val ts = Timestamp(date)

                realm.beginTransaction()
                var str_date2 = format.format(ts.toDate())

                // The view date and saved position are written only when the stored date's text
                // differs from the freshly formatted one.
                if (video_id_j!!.last_view_date == null || video_id_j.last_view_date!!.toString() != str_date2) {
                    video_id_j.last_view_date = ts.toDate()
                    if (video_id_j.user_play_time_sec != msec_time) {
                        video_id_j.user_play_time_sec = msec_time
                    }
                }

                if(meta_comp_time_msec > 0) {
                    // Splits the duration into a minute field and a second field of 0..59. For
                    // example, 754000 ms gives 754 s, so 754 % 60 = 34 seconds, and 754000 / 60000
                    // = 12 minutes.
                    val tmp_play_time_sec: Int = ((meta_comp_time_msec / 1000).toInt() % 60).toInt()
                    val tmp_play_time_min: Int = (meta_comp_time_msec / 60000).toInt()
                    Log.d("$TAG", "$tmp_play_time_min:$tmp_play_time_sec")

                    if (video_id_j!!.play_time_min != tmp_play_time_min) {
                        video_id_j!!.play_time_min = tmp_play_time_min
                    }

                    if (video_id_j!!.play_time_sec != tmp_play_time_sec) {
                        video_id_j.play_time_sec = tmp_play_time_sec
                    }
                }

                Log.d(TAG, "tmp_MovieVideoItem.getUser_play_time_sec()= " + video_id_j!!.user_play_time_sec)
                Log.d(TAG, "tmp_MovieVideoItem.getLast_view_date()= " + video_id_j.last_view_date)

                // The course, chapter and optional category lookups supply the notification text
                // below.
                val tmp_MovieTopItem = realm.where(MovieTopItem::class.java).equalTo("course_id", video_id_j!!.course_id).findFirst()
                val tmp_MovieChapterItem = realm.where(MovieChapterItem::class.java).equalTo("chapter_id", video_id_j!!.chapter_id).findFirst()
                var tmp_MovieCategoryItem: MovieCategoryItem? = null
                if (video_id_j!!.subcategory_id != null)
                    tmp_MovieCategoryItem = realm.where(MovieCategoryItem::class.java).equalTo("category_id", video_id_j!!.subcategory_id).findFirst()

                realm.commitTransaction()


                // Fills the notification fields for the first video and redraws the notification.
                if (pre_video_hash == null) {
                    pre_video_hash = str
                    pre_video_title = video_id_j.video_title
                    pre_video_course_title = tmp_MovieTopItem!!.course_title + " > " + tmp_MovieChapterItem!!.chapter_title
                    var subcomp_title = tmp_MovieCategoryItem?.category_title
                    pre_video_thumb = video_id_j.thumbnail_xl

                    playerNotificationManager.invalidate()
                    Log.d(TAG, " pre_video_hash = " + pre_video_hash + " str = " + str);
                }

                // On a change of video, a history entry is written for the previous one. Its JSON
                // holds the saved position, so 120000 gives {"play_msec":120000}, and its keys
                // join course, chapter, subcategory and video ids with underscores after a fixed
                // prefix. For course "C1" and chapter "H2", select_chapter is "2G00000_C1_H2".
                // Then the new video's title, "course > chapter" text and thumbnail are adopted,
                // and invalidate() makes the adapter reread them.
                if (pre_video_hash != null && pre_video_hash != str) {

                    Log.d(TAG, "upload pre_video_hash = " + pre_video_hash + " str = " + str);

                    val video_id_i = realm.where(MovieVideoItem::class.java).equalTo("video_hash", pre_video_hash).findFirst()
                    if (video_id_i != null) {

                        var select_course = "2G00000_" + video_id_i!!.course_id
                        var select_chapter = "2G00000_" + video_id_i!!.course_id + "_" + video_id_i!!.chapter_id
                        var select_component = "2G00000_" + video_id_i!!.course_id + "_" + video_id_i!!.chapter_id + "_" + video_id_i!!.subcategory_id + "_" + video_id_i!!.video_id

                        val item_json = """{"play_msec":""" + video_id_i!!.user_play_time_sec + "}"
                        val tmp_MovieHistoryItem = HistoryItem("2G00000", select_course!!, ts, item_json, select_chapter, video_id_i.video_hash, select_component)
                        VideoUtil.setResume(tmp_MovieHistoryItem, select_component)
                    }

                    pre_video_hash = str
                    pre_video_title = video_id_j.video_title
                    pre_video_course_title = tmp_MovieTopItem!!.course_title + " > " + tmp_MovieChapterItem!!.chapter_title
                    var subcomp_title = tmp_MovieCategoryItem?.category_title
                    pre_video_thumb = video_id_j.thumbnail_xl

                    playerNotificationManager.invalidate()

                }

                Log.d(TAG, "movie_num = " + movie_num + " progress = " + progress_msec)
                // Within 3000 ms of the end counts as watched. A 600000 ms video at 598500 ms
                // gives diff 1500, so setDone runs; an unknown duration (0 or less) never does.
                val diff_msec = meta_comp_time_msec - msec_time
                Log.d(TAG, "player.getDuration()= " + mPlayer.duration)

                Log.d(TAG, "meta_comp_time_msec = " + meta_comp_time_msec)
                Log.d(TAG, "msec_time = " + msec_time)
                Log.d(TAG, "diff_msec = " + diff_msec)

                if (meta_comp_time_msec > 0 && diff_msec < 3000)
                    VideoUtil.setDone(MLVideoActivity.document_path_movie_done, video_id_j, false)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                if (realm.isInTransaction) realm.cancelTransaction()
            } finally {
                realm.close()
            }
        }


        // Dropping any pending run first keeps at most one update queued, however often this is
        // called.
        handler.removeCallbacks(updateProgressAction)
        val playbackState = if (mPlayer == null) Player.STATE_IDLE else mPlayer.playbackState
        // Rescheduling stops once the player is idle or ended, which also ends the loop after
        // release.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            var delayMs: Long
            val DEFAULT_HIDE_TIMEOUT_MS: Long = 1000
            if (mPlayer.playWhenReady && playbackState == Player.STATE_READY) {
                // While playing, the next run lines up with the next whole second of position. At
                // 12300 ms the delay is 700 ms; at 12850 ms it would be 150, under 200, so it
                // becomes 1150. Paused or buffering players wait a flat 1000 ms.
                delayMs = DEFAULT_HIDE_TIMEOUT_MS - progress_msec % DEFAULT_HIDE_TIMEOUT_MS
                if (delayMs < 200) {
                    delayMs += DEFAULT_HIDE_TIMEOUT_MS
                }
            } else {
                delayMs = DEFAULT_HIDE_TIMEOUT_MS
            }

            handler.postDelayed(updateProgressAction, delayMs)
        }
    }
}
