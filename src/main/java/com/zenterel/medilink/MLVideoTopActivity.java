package com.zenterel.medilink;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenterel.medilink.fragment.MLVideoTopInnerFragment;

/**
 * Video top screen: the course list (MLVideoTopInnerFragment) for the router's contents
 * 2G00000 without a video_hash or chapter_id. The fragment trims the bottom navigation to search
 * and reference through controllNavigationMenu(false) when it resumes.
 */
public class MLVideoTopActivity extends MLVideoBaseActivity {
    /**
     * Fragment tag of the course list.
     */
    private static final String STACK_NAME = "VideoTopBackStack";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        initVideoFrame();

        // After recreation the FragmentManager restores the list itself.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(STACK_NAME) == null) {
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.main_contents, MLVideoTopInnerFragment.newInstance(0, "", 0), STACK_NAME)
                    .commit();
        }
    }

    /**
     * Connectivity changes redraw the list (the fragment reloads from Realm when offline).
     */
    @Override
    public void onConnect() {
        super.onConnect();
        refreshList();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        refreshList();
    }

    private void refreshList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(STACK_NAME);
        if (fragment instanceof MLVideoTopInnerFragment) {
            ((MLVideoTopInnerFragment) fragment).disprefresh();
        }
    }
}
