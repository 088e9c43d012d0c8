/*
 * Edit screen whose layout, bar colours, title and fragments all depend on the integer file_mode
 * extra, which defaults to 0 when absent. Modes 0 to 3 share one layout, while mode 4 uses a
 * second layout and also recolours its toolbar. Modes 0 and 3 additionally place a graph fragment,
 * which updateGraph later asks to refresh its progress. Every resume calls getBaristaToken and
 * runs a video check.
 */
package com.zenterel.medilink;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zenterel.medilink.fragment.MLBookshelfInnerEditFragment;
import com.zenterel.medilink.fragment.MLBookshelfInnerFileDeleteFragment;
import com.zenterel.medilink.fragment.MLGraphFragment;
import com.zenterel.medilink.fragment.MLVideoTopInnerFragment;
import com.zenterel.medilink.loader.VideoUtil;

/**
 * 本棚編集機能(UI)
 */

public class MLEditBookshelfActivity extends SplashedActivity {

    /**
     * STACK tags the main fragment and names its back-stack entry; STACK_GRAPH tags the graph
     * fragment so that updateGraph can look it up.
     */
    private static final String STACK = "FugaBackStack";
    private static final String STACK_GRAPH = "GraphBackStack";

    private static final String TAG = "MLEditBookshelfActivity";

    /**
     * Read once in onCreate; only the values 0 to 4 get a layout, colours, title and fragment.
     */
    private int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        Bundle bundle = data.getExtras();

        mode = getIntent().getIntExtra("file_mode", 0);
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                setContentView(R.layout.activity_mleditbookshelf);
                break;
            case 4:
                setContentView(R.layout.activity_mleditvideo);
                break;
        }

        // ツールバー
        Toolbar toolbar = findViewById(R.id.toolbar);

        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                // setStatusBarColor and setNavigationBarColor exist from API 21, hence the version
                // check; modes 0 to 3 paint both bars in the toolbar colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_background));
                    this.getWindow().setNavigationBarColor(getResources().getColor(R.color.toolbar_background));
                }
                break;
            case 4:
                // Only mode 4 recolours the toolbar itself, and it also uses a different pair of
                // bar colours.
                toolbar.setBackgroundColor(getResources().getColor(R.color.normal_mode_ui_color));
                toolbar.setTitleTextColor(getResources().getColor(R.color.background_black));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.getWindow().setStatusBarColor(getResources().getColor(R.color.normal_mode_ui_color));
                    this.getWindow().setNavigationBarColor(getResources().getColor(R.color.normal_mode_ui_color_bottom));
                }
                break;
        }

        switch (mode) {
            case 0:
                toolbar.setTitle(getString(R.string.edit_bookshelf_delete_files));
                break;
            case 1:
                toolbar.setTitle(getString(R.string.edit_bookshelf_sort));
                break;
            case 2:
                toolbar.setTitle(getString(R.string.edit_bookshelf_disp));
                break;
            case 3:
                toolbar.setTitle(getString(R.string.edit_bookshelf_alldownload));
                break;
            case 4:
                toolbar.setTitle(getString(R.string.edit_movie_alldownload));
                break;
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A transaction is begun for every mode, but only modes 0 and 3 commit this one; modes 1,
        // 2 and 4 begin a new transaction and leave this one uncommitted.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        switch (mode) {
            case 0:
                // The graph and main fragments are replaced in one transaction, so they appear
                // together and the STACK entry records both. The graph argument is 0 here and 1 in
                // mode 3.
                ft.replace(R.id.graph, MLGraphFragment.newInstance(0), STACK_GRAPH);
                ft.replace(R.id.main_contents, MLBookshelfInnerFileDeleteFragment.newInstance(mode), STACK);
                ft.addToBackStack(STACK);
                ft.commit();
                break;
            case 1:
                ft = getSupportFragmentManager().beginTransaction();
                MLBookshelfInnerEditFragment fragment = MLBookshelfInnerEditFragment.newInstance();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.main_contents, fragment, STACK);
                ft.addToBackStack(STACK);
                ft.commit();
                break;
            case 2:
                ft = getSupportFragmentManager().beginTransaction();
                MLBookshelfInnerFileDeleteFragment fragment2 = MLBookshelfInnerFileDeleteFragment.newInstance(mode);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.main_contents, fragment2, STACK);
                ft.addToBackStack(STACK);
                ft.commit();
                break;
            case 3:
                ft.replace(R.id.graph, MLGraphFragment.newInstance(1), STACK_GRAPH);
                ft.replace(R.id.main_contents, MLBookshelfInnerFileDeleteFragment.newInstance(mode), STACK);
                ft.addToBackStack(STACK);
                ft.commit();
                break;
            case 4:
                ft = getSupportFragmentManager().beginTransaction();
                MLVideoTopInnerFragment fragment3 = MLVideoTopInnerFragment.newInstance(0, "", 0);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.main_contents, fragment3, STACK);
                ft.addToBackStack(STACK);
                ft.commit();
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The up arrow closes the screen directly rather than popping the STACK entry first.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public void onResume() {
        super.onResume();
        getBaristaToken("","");
        try {
            // Any exception from the video check is printed and ignored, so resuming goes on.
            VideoUtil.checkVideo(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void updateGraph() {

        // In modes 1, 2 and 4 no fragment carries STACK_GRAPH, so the lookup returns null and the
        // empty catch absorbs the resulting NullPointerException; the call then has no effect.
        MLGraphFragment currentGraph = (MLGraphFragment) getSupportFragmentManager().findFragmentByTag(STACK_GRAPH);

        try {
            currentGraph.setProgress();
        } catch (Exception e) {}

    }

}
