/*
 * Starts the launcher signed in through AppHost.startSignedIn, which builds MLMainActivity and
 * carries each BAuthActivity request through the login page by a real HTTP request, then checks
 * that a token was kept, waits for Realm bookshelf rows and a filled grid, and saves the window as
 * a PNG.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.models.BookShelfItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import io.realm.Realm;

/** Also README's start command: it leaves target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherSignsInAndShowsTheUsersBookshelf() throws Exception {
        ActivityController<MLMainActivity> main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);

        assertNotNull(UserStorageKt.getBaristaToken(main.get()));
        // AppHost.waitFor idles the main looper every 20 ms for up to 60 seconds, so the
        // background sync has time to write its rows.
        AppHost.waitFor(() -> Realm.getDefaultInstance().where(BookShelfItem.class).findAll().size() > 0);
        RecyclerView list = main.get().findViewById(R.id.gridView);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertTrue(list.getAdapter().getItemCount() > 0);
        // Drawing the decor view needs the NATIVE graphics mode set on the class; a non-empty file
        // means the PNG was written under target.
        assertTrue(AppHost.screenshot(main.get(), "main-screen.png").length() > 0);
    }
}
