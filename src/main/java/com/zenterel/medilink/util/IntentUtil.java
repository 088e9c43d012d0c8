package com.zenterel.medilink.util;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a playlist of MediaItems in an Intent as indexed extras (uri_0, mime_type_0, title_0,
 * uri_1, ...), so the video screen and the audio service can rebuild the same list. Only the
 * URI, MIME type and title of each item travel; download details are looked up again by the
 * receiver.
 */
public class IntentUtil {

    private static final String URI_EXTRA = "uri_";
    private static final String MIME_TYPE_EXTRA = "mime_type_";
    private static final String TITLE_EXTRA = "title_";

    private IntentUtil() {
    }

    /**
     * Puts the items into the intent in list order. Items without a URI are skipped, so the
     * indexes stay contiguous. Entries left from an earlier, longer list are removed.
     */
    public static void addToIntent(List<MediaItem> mediaItems, Intent intent) {
        int index = 0;
        for (MediaItem item : mediaItems) {
            MediaItem.PlaybackProperties properties = item.playbackProperties;
            if (properties == null) {
                continue;
            }
            intent.putExtra(URI_EXTRA + index, properties.uri.toString());
            putOrRemove(intent, MIME_TYPE_EXTRA + index, properties.mimeType);
            CharSequence title = item.mediaMetadata.title;
            putOrRemove(intent, TITLE_EXTRA + index, title == null ? null : title.toString());
            index++;
        }
        while (intent.hasExtra(URI_EXTRA + index)) {
            intent.removeExtra(URI_EXTRA + index);
            intent.removeExtra(MIME_TYPE_EXTRA + index);
            intent.removeExtra(TITLE_EXTRA + index);
            index++;
        }
    }

    /**
     * Rebuilds the items put by addToIntent, in order; an empty list when the intent holds none.
     */
    public static List<MediaItem> createMediaItemsFromIntent(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        for (int index = 0; intent.hasExtra(URI_EXTRA + index); index++) {
            String uri = intent.getStringExtra(URI_EXTRA + index);
            // AudioPlay finds the item to start from by its media id, the stream URL
            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(Uri.parse(uri))
                    .setMediaId(uri)
                    .setMimeType(intent.getStringExtra(MIME_TYPE_EXTRA + index));
            String title = intent.getStringExtra(TITLE_EXTRA + index);
            if (title != null) {
                builder.setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
            }
            mediaItems.add(builder.build());
        }
        return mediaItems;
    }

    private static void putOrRemove(Intent intent, String key, String value) {
        if (value == null) {
            intent.removeExtra(key);
        } else {
            intent.putExtra(key, value);
        }
    }
}
