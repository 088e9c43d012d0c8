/*
 * Checks that tapping a search hit in a held title whose files were deleted shows an error with a
 * download button, and that the button queues a download. The contents screen and the hit tap come
 * from SearchHitTest's helpers.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a search hit in a title the user holds but has not downloaded: the download is offered and starts. */
@RunWith(RobolectricTestRunner.class)
public class SearchHitDownloadTest {

    @Test
    public void aHitInATitleNotDownloadedOffersTheDownload() throws Exception {
        MLMainActivity main = BookshelfHost.startSignedIn().get();
        DownloadHost.giveDataPartition();
        // Removes ML0001's downloaded files, so the title stays on the shelf but has nothing on
        // disk to open.
        DownloadHost.deleteEarlierDownload(main, "ML0001");
        MLContentsActivity contents = SearchHitTest.openSearch(main);

        SearchHitTest.tapHit(contents, "不整脈");
        View root = contents.getWindow().getDecorView();
        AppHost.waitFor(() -> BookshelfHost.findText(root, contents.getString(R.string.download_do_menu)) != null);
        // The error text must be shown beside the download button.
        assertNotNull(BookshelfHost.findText(root, contents.getString(R.string.app_inner_error_2)));
        BookshelfHost.findText(root, contents.getString(R.string.download_do_menu)).performClick();
        // The download is found through the download id kept in ML0001's row, in Robolectric's
        // DownloadManager shadow.
        AppHost.waitFor(() -> DownloadHost.shadowDownloads(contents).getRequest(DownloadHost.row("ML0001").getDownload_id()) != null);
    }
}
