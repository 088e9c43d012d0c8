package com.zenterel.medilink.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the state of every video download by stream URI. The map is filled from the download
 * index when the tracker is built and then kept up to date by a DownloadManager listener, so the
 * lists can ask about any video without a database read. Listeners hear of every change.
 * Downloads themselves are started and removed through VideoDownloadService.
 */
public class DownloadTracker {

    /** Told whenever a download is added, changes state or is removed. */
    public interface Listener {
        void onDownloadsChanged();
    }

    /** getStatusDownloaded's answer for a URI with no download. */
    public static final int STATE_NONE = -1;

    private static final String TAG = "DownloadTracker";

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final HashMap<Uri, Download> downloads = new HashMap<>();
    private final DownloadIndex downloadIndex;
    private final DownloadManager downloadManager;

    /**
     * The context and the HTTP factory are those of the download manager; the tracker only reads
     * its index and listens to it.
     */
    public DownloadTracker(Context context, HttpDataSource.Factory httpDataSourceFactory, DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        this.downloadIndex = downloadManager.getDownloadIndex();
        downloadManager.addListener(new DownloadManagerListener());
        loadDownloads();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * True when there is a download for the item's URI in any state (queued, running, done,
     * failed...); getStatusDownloaded tells which.
     */
    public boolean isDownloaded(MediaItem mediaItem) {
        return mediaItem != null && mediaItem.playbackProperties != null && isDownloaded(mediaItem.playbackProperties.uri);
    }

    public boolean isDownloaded(Uri uri) {
        return downloads.containsKey(uri);
    }

    /**
     * The download's state (Download.STATE_QUEUED 0, STOPPED 1, DOWNLOADING 2, COMPLETED 3,
     * FAILED 4, REMOVING 5, RESTARTING 7), or STATE_NONE when the URI has no download.
     */
    public int getStatusDownloaded(Uri uri) {
        Download download = downloads.get(uri);
        return download != null ? download.state : STATE_NONE;
    }

    /**
     * The request of the URI's download, used to play it from the download cache; null when there
     * is none or it failed.
     */
    @Nullable
    public DownloadRequest getDownloadRequest(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    /** Removes every download and its cached data. */
    public void removeDownloadAll() {
        downloadManager.removeAllDownloads();
    }

    private void loadDownloads() {
        try (DownloadCursor cursor = downloadIndex.getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to query downloads", e);
        }
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onDownloadsChanged();
        }
    }

    private class DownloadManagerListener implements DownloadManager.Listener {

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, @Nullable Exception finalException) {
            downloads.put(download.request.uri, download);
            notifyListeners();
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            downloads.remove(download.request.uri);
            notifyListeners();
        }
    }
}
