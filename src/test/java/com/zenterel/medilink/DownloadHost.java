package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenterel.medilink.loader.DeleteFileLorder;
import com.zenterel.medilink.loader.ZIpUnpack;
import com.zenterel.medilink.models.BookShelfItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * The host's part of a title download. Android's DownloadManager is the host's: under Robolectric it
 * only records the app's request, so the test puts the file at the request's destination, marks it
 * successful and sends the completion broadcast; Android also starts the unpack service the app asks
 * for (ZIpUnpack), which Robolectric only records.
 */
public final class DownloadHost {

    private DownloadHost() {
    }

    /**
     * Taps the title on the bookshelf of the signed-in main screen (MLMainActivity), does the host's
     * part of the download it starts and runs the unpack service: returns once the title is at status 8
     * (downloaded and unpacked). The app then shows its download-complete sheet.
     */
    public static void downloadTitle(MLMainActivity activity, String titleId) throws Exception {
        deliverTitle(activity, titleId);
        runUnpack(activity);
        AppHost.waitFor(() -> status(titleId) == 8);
    }

    /** The download part of downloadTitle: once it returns, the app has asked for its unpack service. */
    public static void deliverTitle(MLMainActivity activity, String titleId) throws Exception {
        giveDataPartition();
        deleteEarlierDownload(activity, titleId);
        BookshelfHost.tapTitle(titleId);
        AppHost.waitFor(() -> shadowDownloads(activity).getRequest(row(titleId).getDownload_id()) != null);
        deliver(activity, row(titleId).getDownload_id(), null);
    }

    /**
     * The device's data partition (Environment.getDataDirectory(), whose free space the app checks
     * before a download): "/data" does not exist on the test machine, so it would report no space.
     * It is the folder that holds this test's app data.
     */
    public static void giveDataPartition() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA",
                RuntimeEnvironment.getApplication().getFilesDir().getParentFile());
    }

    /**
     * The title's row lives in the app's store, which is one per test JVM: a title an earlier test
     * downloaded is still at status 8. It is deleted through the app's own delete loader (the one the
     * bookshelf's delete runs); where that test's files are gone with it, only its status goes back.
     */
    public static void deleteEarlierDownload(Context context, String titleId) {
        BookShelfItem item = row(titleId);
        if (item == null || item.getStatus() == 0) {
            return;
        }
        if (item.getDir_path() != null && new File(item.getDir_path()).exists()) {
            new DeleteFileLorder(context, new ArrayList<>(List.of(titleId))).loadInBackground();
        } else {
            Realm.getDefaultInstance().executeTransaction(r -> item.setStatus(0));
        }
    }

    /**
     * DownloadManager's part for one request: the file at the request's URL (or the given body
     * instead) written to its destination, the request marked successful, and the completion broadcast.
     */
    public static void deliver(Context context, long downloadId, byte[] body) throws IOException {
        DownloadManager.Request request = shadowDownloads(context).getRequest(downloadId);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        File destination = new File(shadowRequest.getDestination().getPath());
        destination.getParentFile().mkdirs();
        if (body == null) {
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Files.write(destination.toPath(), body);
        }
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part for the services the app started: each ZIpUnpack start command is run. */
    public static void runUnpack(Context context) {
        Intent started;
        while ((started = nextUnpack(context)) != null) {
            Robolectric.buildService(ZIpUnpack.class, started).create().startCommand(0, 1);
        }
    }

    /** The next ZIpUnpack start command the app asked for (other services it started are passed over), or null. */
    public static Intent nextUnpack(Context context) {
        Application app = (Application) context.getApplicationContext();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && ZIpUnpack.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    public static ShadowDownloadManager shadowDownloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    public static BookShelfItem row(String titleId) {
        return Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", titleId).findFirst();
    }

    public static int status(String titleId) {
        BookShelfItem item = row(titleId);
        return item == null ? -1 : item.getStatus();
    }
}
