package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My page on the main screen: the history and note cards with their buttons, and the settings button. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    @Test
    public void cardsAndTheirButtonsThenSettings() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        ((AHBottomNavigation) main.get().findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        RecyclerView list = main.get().getSupportFragmentManager().findFragmentByTag("MainMyPageStack").getView().findViewById(R.id.gridView);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the start left
        }

        // the history card, then the note card; each button's link (historylist, notelist) is taken and opens nothing
        for (RecyclerView.ViewHolder card : AppHost.bind(list)) {
            assertNotNull(card.itemView.findViewById(R.id.horizontal_recycler_view));
            card.itemView.findViewById(R.id.button3).performClick();
        }
        AppHost.waitFor(() -> true);
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // the settings button opens the settings screen
        shadowOf(main.get()).clickMenuItem(R.id.setting);
        Intent settings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(MLSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(false, settings.getBooleanExtra("is_information", true));
    }
}
