/*
 * Runs a title's download from the bookshelf end to end, with DownloadHost acting as
 * DownloadManager and as the unpack service host. start waits for ML0001 on the shelf, points the
 * data partition at this test's app folder and resets any earlier download of the title, because
 * the store outlives a single test. One test follows the success path: delivery, unpacking to
 * status 8, the stored read, tag, search and table-of-contents rows, the completion sheet and the
 * open button. The other shows that wifi-only mode on mobile data and too little free space refuse
 * a request, and that a download which is not a zip ends back at status 0.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zenterel.medilink.loader.ZIpUnpack;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.models.TocFirstItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class DownloadTitleTest {

    private static final String TITLE = "ML0001";

    private static ActivityController<MLMainActivity> start() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        AppHost.waitFor(() -> BookshelfHost.shelf().contains(TITLE));
        DownloadHost.giveDataPartition();
        // Without this reset, an ML0001 left at status 8 by another test would open instead of
        // downloading.
        DownloadHost.deleteEarlierDownload(main.get(), TITLE);
        return main;
    }

    @Test
    public void aTappedTitleIsDownloadedUnpackedAndThenOpens() throws Exception {
        ActivityController<MLMainActivity> main = start();

        DownloadHost.deliverTitle(main.get(), TITLE);
        // the unpack service has had a command for a download that no title on the shelf has: it still takes this one
        Intent unpack = DownloadHost.nextUnpack(main.get());
        // A first command carries download_id 9999, which no shelf title has. withIntent then
        // reuses the same service instance with the real intent and start id 2, showing the stale
        // command does not stop the service from unpacking this title.
        ServiceController<ZIpUnpack> service = Robolectric.buildService(ZIpUnpack.class,
                new Intent(unpack).putExtra("download_id", 9999L)).create().startCommand(0, 1);
        service.withIntent(unpack).startCommand(0, 2);
        AppHost.waitFor(() -> DownloadHost.status(TITLE) == 8);

        Realm realm = Realm.getDefaultInstance();
        BookShelfItem item = DownloadHost.row(TITLE);
        assertEquals(8, item.getStatus());
        assertTrue(new File(item.getDir_path()).isDirectory());
        ReadItem read = realm.where(ReadItem.class).equalTo("content_id", TITLE).findFirst();
        ReadItemContents first = read.getContents().get(0);
        // The first content entry's path and file name together name the page file, which must
        // exist after unpacking.
        assertTrue(new File(first.getPath() + first.getFilename()).isFile());
        assertTrue(realm.where(TagItem.class).equalTo("contents_id", TITLE).findAll().size() > 0);
        assertTrue(realm.where(SearchIItem.class).equalTo("contents_id", TITLE).findAll().size() > 0);
        assertTrue(realm.where(TocFirstItem.class).equalTo("contents_id", TITLE).findAll().size() > 0);
        // DO_ACTION: the download-complete sheet names the title (it can come after the start's tutorial sheet is up)
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView3) != null);
        assertEquals(item.getTitle(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView3)).getText().toString());
        // button5 dismisses the completion sheet before the title is tapped again.
        ShadowDialog.getLatestDialog().findViewById(R.id.button5).performClick();

        // a tap on the downloaded title offers it again; its open button opens the first page
        BookshelfHost.tapTitle(TITLE);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button6).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MLContentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("file://" + first.getPath() + first.getFilename(), open.getStringExtra("url"));
        assertEquals(TITLE, open.getStringExtra("contents_id"));
    }

    @Test
    public void wifiOnlyOnMobileDataAndTooLittleSpaceRefuseItAndABrokenZipIsNotKept() throws Exception {
        ActivityController<MLMainActivity> main = start();
        View screen = main.get().getWindow().getDecorView();

        // wifi-only downloads while on mobile data: a snackbar, no request
        MLSessionActivity.setOnlyWifiToggle(true);
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is disconnected while mobile data is connected, which is the case wifi-only mode
        // refuses.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        BookshelfHost.tapTitle(TITLE);
        assertNotNull(BookshelfHost.findText(screen, main.get().getString(R.string.download_network_wifi_fail)));
        assertEquals(0, DownloadHost.shadowDownloads(main.get()).getRequestCount());
        MLSessionActivity.setOnlyWifiToggle(false);

        // a title larger than half the free space: a snackbar whose action opens the file list to delete
        Realm realm = Realm.getDefaultInstance();
        // The real size is saved so the finally block can restore it even if the tap throws.
        String size = DownloadHost.row(TITLE).getFile_size();
        // Free space in megabytes, measured on the data directory that giveDataPartition pointed
        // at the test's app folder.
        long freeMb = Environment.getDataDirectory().getFreeSpace() / 1024 / 1024;
        // A size equal to all the free space is more than half of it, which triggers the refusal.
        realm.executeTransaction(r -> DownloadHost.row(TITLE).setFile_size(String.valueOf(freeMb)));
        try {
            BookshelfHost.tapTitle(TITLE);
        } finally {
            realm.executeTransaction(r -> DownloadHost.row(TITLE).setFile_size(size));
        }
        assertNotNull(BookshelfHost.findText(screen, main.get().getString(R.string.download_size_fail)));
        assertEquals(0, DownloadHost.shadowDownloads(main.get()).getRequestCount());
        // The snackbar's action opens the bookshelf editor in file mode 0 so the user can delete
        // files.
        BookshelfHost.findText(screen, main.get().getString(R.string.download_size_fail_menu)).performClick();
        Intent deleteList = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MLEditBookshelfActivity.class.getName(), deleteList.getComponent().getClassName());
        assertEquals(0, deleteList.getIntExtra("file_mode", -1));

        // a download that is no zip: unpacking fails and the title is not downloaded
        BookshelfHost.tapTitle(TITLE);
        long id = DownloadHost.row(TITLE).getDownload_id();
        // The delivered body is plain bytes rather than a zip archive.
        DownloadHost.deliver(main.get(), id, "not a zip".getBytes());
        // Status 1 holds after delivery while the title waits for unpacking.
        assertEquals(1, DownloadHost.status(TITLE));
        DownloadHost.runUnpack(main.get());
        // Unpacking the broken file fails, and the title's status falls back to 0, not downloaded.
        AppHost.waitFor(() -> DownloadHost.status(TITLE) == 0);
    }
}
