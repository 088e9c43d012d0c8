package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.zenterel.medilink.adapter.SettingArrayAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The host's and the user's part on the settings screen: opening it, its rows as bound, taps on rows and sheets. */
final class SettingsHost {

    private SettingsHost() {
    }

    /** The user leaves: the screens close (the later one first) and WorkManager is gone with the process. */
    static void leave(ActivityController<?>... screens) throws Exception {
        for (ActivityController<?> screen : screens) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
        AppHost.forgetWorkManager();
    }

    /** My page's settings button, then the settings screen the router starts, as the host starts it. */
    static ActivityController<MLSettingActivity> openSettings(ActivityController<MLMainActivity> main) {
        ((AHBottomNavigation) main.get().findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        AppHost.waitFor(() -> true);
        shadowOf(main.get()).clickMenuItem(R.id.setting);
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(MLSettingActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MLSettingActivity> settings = Robolectric.buildActivity(MLSettingActivity.class, started).setup();
        AppHost.waitFor(() -> keys(settings).size() > 0);
        return settings;
    }

    /** The rows as the list binds them: a setting row's key, or "#" for the other rows (titles, logout, version). */
    static List<String> keys(ActivityController<MLSettingActivity> settings) {
        List<String> keys = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : bind(settings)) {
            keys.add(holder instanceof SettingArrayAdapter.ViewHolder ? ((SettingArrayAdapter.ViewHolder) holder).key : "#");
        }
        return keys;
    }

    static List<RecyclerView.ViewHolder> bind(ActivityController<MLSettingActivity> settings) {
        return AppHost.bind(settings.get().findViewById(R.id.gridView));
    }

    /** Taps the row with this key. */
    static void tap(ActivityController<MLSettingActivity> settings, String key) {
        for (RecyclerView.ViewHolder holder : bind(settings)) {
            if (holder instanceof SettingArrayAdapter.ViewHolder && key.equals(((SettingArrayAdapter.ViewHolder) holder).key)) {
                holder.itemView.performClick();
                AppHost.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The open sheet (the latest dialog showing) that holds this view. */
    static Dialog sheetWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        throw new AssertionError("no sheet shows " + id);
    }

    static View inSheet(int id) {
        return sheetWith(id).findViewById(id);
    }

    static void tapInSheet(int id) {
        Dialog dialog = sheetWith(id);
        dialog.findViewById(id).performClick();
        AppHost.waitFor(() -> !dialog.isShowing());
    }

}
