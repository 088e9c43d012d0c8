package com.zenterel.medilink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenterel.medilink.dialog.InnerReferenceDialog;
import com.zenterel.medilink.fragment.MLSearchInnerFragment;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.GlideApp;

import io.realm.Realm;

import java.util.Objects;

/**
 * Frame shared by the three video screens (MLVideoTopActivity, MLVideoChapterActivity and
 * MLVideoActivity): the toolbar with the contents' title, the search toolbar whose SearchView the
 * search fragments read back (searchView), the search overlay, the optional bottom navigation
 * (search and reference), the receivers every screen registers while started, and the relay of a
 * FROM_VIEWER 9001 result of request 1001 to this screen's own caller.
 */
public abstract class MLVideoBaseActivity extends SplashedActivity {
    /**
     * Tag and back stack name of every fragment in the search container, as in MLContentsActivity.
     */
    private static final String STACK_STACK = "SearchStack";

    public Toolbar toolbar, searchtollbar;
    public SearchView searchView;
    protected MenuItem item_search;
    protected LinearLayout serachLayout;
    protected BottomNavigationView mBottomNavigationView;
    protected TextView title_text;
    protected TextView subtitle_text;
    protected ImageView title_image;
    protected CardView title_cardview;
    /**
     * The router's contents_id ("2G00000" for every video screen). The search fragments use it.
     */
    protected String contents_id;
    /**
     * Result filter and tab kept while the suggestion list replaces the results, so the next
     * submit reopens the results as they were. Cleared when the search toolbar closes.
     */
    private String tmp_search_filter = "";
    private int tmp_position = 0;

    protected ConnectionReceiver receiver;
    protected MLDownloadActivity.UpdateReceiver mUpdateReceiver;
    protected MLDownloadActivity.UpdateVideoReceiver mUpdateVideoReceiver;
    protected MLSessionActivity.LoginUpdateReceiver mLoginUpdateReceiver;

    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_search:
                showSearch();
                return true;
            case R.string.title_activity_ref:
            case R.id.navigation_reference:
                // A "modal" entry left on the back stack is popped first, so taps do not stack
                // several reference sheets.
                getSupportFragmentManager().popBackStack("modal", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                InnerReferenceDialog.newInstance().show(getSupportFragmentManager(), "modal");
                return true;
        }
        return false;
    };

    /**
     * Finds the shared views of the layout just set and sets up the toolbar, the title from the
     * contents' bookshelf item, the thumbnail, the bottom navigation (when the layout has one)
     * and the search toolbar. Called from the subclass's onCreate after setContentView.
     */
    protected void initVideoFrame() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.normal_mode_ui_color));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.normal_mode_ui_color_bottom));

        Intent intent = getIntent();
        contents_id = intent.getStringExtra("contents_id");
        if (contents_id == null) {
            contents_id = "2G00000";
        }

        toolbar = findViewById(R.id.toolbar);
        title_text = toolbar.findViewById(R.id.toolbar_title);
        subtitle_text = toolbar.findViewById(R.id.toolbar_sub_title);
        title_image = findViewById(R.id.toolbar_image);
        title_cardview = findViewById(R.id.thumb_view);
        serachLayout = findViewById(R.id.linearLayout2);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_ios_24px);

        String shelfTitle = null;
        String shelfThumbnail = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            BookShelfItem mBookShelfItem = realm.where(BookShelfItem.class).equalTo("id", contents_id).findFirst();
            if (mBookShelfItem != null) {
                shelfTitle = mBookShelfItem.getTitle();
                shelfThumbnail = mBookShelfItem.getThumbnail_url();
            }
        } finally {
            realm.close();
        }
        setToolbarContentsInfo(shelfTitle, "");
        String thumbnail = intent.getStringExtra("contents_thumbnail");
        if (thumbnail == null) {
            thumbnail = shelfThumbnail;
        }
        setImageforToolbar(thumbnail);

        mBottomNavigationView = findViewById(R.id.navigation);
        if (mBottomNavigationView != null) {
            mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mBottomNavigationView.getLayoutParams();
            layoutParams.setBehavior(new BottomNavigationViewBehavior());
        }
        setSearchtollbar();
    }

    /**
     * false leaves the video screens' bar: search and reference (the table of contents, marker and
     * history items of the contents viewer's menu are removed). true puts the full menu back.
     * Does nothing on a screen without a bottom navigation.
     */
    public void controllNavigationMenu(boolean flg) {
        if (mBottomNavigationView == null) return;
        Menu menu = mBottomNavigationView.getMenu();
        if (!flg) {
            menu.removeItem(R.id.navigation_dashboard);
            menu.removeItem(R.id.navigation_marker);
            menu.removeItem(R.id.navigation_note);
        } else {
            menu.clear();
            mBottomNavigationView.inflateMenu(R.menu.navigation_contents);
        }
    }

    /**
     * A null title hides the title view; the subtitle is shown as given.
     */
    public void setToolbarContentsInfo(String title, String sub_title) {
        if (title != null) {
            title_text.setVisibility(View.VISIBLE);
            title_text.setText(title);
        } else {
            title_text.setVisibility(View.GONE);
        }
        subtitle_text.setText(sub_title);
    }

    /**
     * Loads the thumbnail through the application context; a null url hides the thumbnail card.
     */
    public void setImageforToolbar(String url) {
        if (url == null || url.equals("")) {
            title_cardview.setVisibility(View.GONE);
            return;
        }
        title_cardview.setVisibility(View.VISIBLE);
        GlideApp.with(getApplicationContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        startPostponedEnterTransition();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        startPostponedEnterTransition();
                        return false;
                    }
                })
                .into(title_image);
    }

    public void setSearchtollbar() {
        searchtollbar = findViewById(R.id.searchtoolbar);
        searchtollbar.inflateMenu(R.menu.menu_search);
        searchtollbar.setNavigationOnClickListener(v -> item_search.collapseActionView());
        item_search = searchtollbar.getMenu().findItem(R.id.action_filter_search);
        item_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideSearch();
                return true;
            }
        });
        initSearchView();
    }

    /**
     * Submitting swaps the suggestion list for the results; typing swaps the results back for the
     * suggestions, remembering their filter and tab (as in MLContentsActivity).
     */
    public void initSearchView() {
        searchView = (SearchView) item_search.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                FragmentManager mFragmentManager = getSupportFragmentManager();
                if (!(mFragmentManager.findFragmentByTag(STACK_STACK) instanceof MLSearchInnerResultFragment)) {
                    try {
                        mFragmentManager.popBackStack(STACK_STACK, 0);
                        Fragment result = tmp_search_filter.equals("")
                                ? MLSearchInnerResultFragment.newInstance(searchView, contents_id)
                                : MLSearchInnerResultFragment.newInstance(searchView, contents_id, "", tmp_search_filter, tmp_position);
                        mFragmentManager.beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.search_contents, result, STACK_STACK)
                                .addToBackStack(STACK_STACK)
                                .commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (MLSearchInnerResultFragment.is_reset) {
                    return true;
                }
                FragmentManager mFragmentManager = getSupportFragmentManager();
                Fragment mFragment = mFragmentManager.findFragmentByTag(STACK_STACK);
                if (mFragment instanceof MLSearchInnerFragment) {
                    ((MLSearchInnerFragment) mFragment).getSuggest(newText);
                } else {
                    try {
                        if (mFragment instanceof MLSearchInnerResultFragment) {
                            tmp_search_filter = ((MLSearchInnerResultFragment) mFragment).getContentsFilter(true);
                            tmp_position = ((MLSearchInnerResultFragment) mFragment).getCurrentTabPosition();
                        }
                        mFragmentManager.popBackStack(STACK_STACK, 0);
                        MLSearchInnerFragment inner_fragment = MLSearchInnerFragment.newInstance(searchView, contents_id);
                        mFragmentManager.beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.search_contents, inner_fragment, STACK_STACK)
                                .addToBackStack(STACK_STACK)
                                .commit();
                        inner_fragment.getSuggest(newText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_baseline_highlight_off_24px_black);
        EditText mEditText = searchView.findViewById(R.id.search_src_text);
        mEditText.setHint(getString(R.string.contents_menu_search_hint));
        mEditText.setHintTextColor(Color.LTGRAY);
        mEditText.setTextColor(getResources().getColor(R.color.sub_text_color));
    }

    /**
     * Puts a fresh suggestion list in the search container (the SearchStack entry itself stays,
     * as in MLContentsActivity.setSearch).
     */
    public void setSearch() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        try {
            mFragmentManager.popBackStack(STACK_STACK, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFragmentManager.beginTransaction()
                .replace(R.id.search_contents, MLSearchInnerFragment.newInstance(searchView, contents_id), STACK_STACK)
                .addToBackStack(STACK_STACK)
                .commit();
    }

    /**
     * Opens the search: suggestion list, search toolbar revealed over the toolbar, SearchView
     * expanded, bottom navigation hidden.
     */
    public void showSearch() {
        setSearch();
        circleReveal(true);
        item_search.expandActionView();
        serachLayout.setVisibility(View.VISIBLE);
        if (mBottomNavigationView != null) {
            mBottomNavigationView.setVisibility(View.GONE);
        }
    }

    public void hideSearch() {
        if (searchtollbar.getVisibility() == View.VISIBLE) {
            circleReveal(false);
        }
    }

    public boolean isSearchShown() {
        return searchtollbar != null && searchtollbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Reveals (or hides) the search toolbar in a circle centred on the first action slot from the
     * right. Hiding restores what the search covered when the animation ends.
     */
    private void circleReveal(final boolean isShow) {
        final View myView = searchtollbar;
        int action_width = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
        int cx = myView.getWidth() - action_width / 2;
        int cy = myView.getHeight() / 2;
        Animator anim = null;
        if (myView.isAttachedToWindow() && cx > 0) {
            anim = isShow
                    ? ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, cx)
                    : ViewAnimationUtils.createCircularReveal(myView, cx, cy, cx, 0);
            anim.setDuration(220);
        }
        if (isShow) {
            myView.setVisibility(View.VISIBLE);
            if (anim != null) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchView.setFocusable(true);
                        searchView.setIconified(false);
                        searchView.requestFocusFromTouch();
                    }
                });
                anim.start();
            }
        } else if (anim != null) {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onSearchHidden();
                }
            });
            anim.start();
        } else {
            onSearchHidden();
        }
    }

    private void onSearchHidden() {
        searchtollbar.setVisibility(View.INVISIBLE);
        serachLayout.setVisibility(View.GONE);
        searchView.setFocusable(false);
        if (mBottomNavigationView != null) {
            mBottomNavigationView.setVisibility(View.VISIBLE);
        }
        tmp_search_filter = "";
        tmp_position = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each receiver is registered only while its field is null and unregistered in onStop.
        if (receiver == null) {
            initConnectCheck();
            receiver = new ConnectionReceiver(this);
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (mUpdateReceiver == null) {
            mUpdateReceiver = new MLDownloadActivity.UpdateReceiver();
            registerReceiver(mUpdateReceiver, new IntentFilter("DO_ACTION"));
        }
        if (mUpdateVideoReceiver == null) {
            mUpdateVideoReceiver = new MLDownloadActivity.UpdateVideoReceiver();
            registerReceiver(mUpdateVideoReceiver, new IntentFilter("DO_ACTION_MOVIE"));
        }
        if (mLoginUpdateReceiver == null) {
            mLoginUpdateReceiver = new MLSessionActivity.LoginUpdateReceiver();
            registerReceiver(mLoginUpdateReceiver, new IntentFilter("AUTO_LOGIN_ACTION"));
        }
    }

    @Override
    public void onStop() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mUpdateReceiver != null) {
            try {
                unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mUpdateVideoReceiver != null) {
            try {
                unregisterReceiver(mUpdateVideoReceiver);
                mUpdateVideoReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mLoginUpdateReceiver != null) {
            try {
                unregisterReceiver(mLoginUpdateReceiver);
                mLoginUpdateReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaristaToken("", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the search first; otherwise the screen closes (its fragments are not on the back
     * stack, so popping would only leave an empty container).
     */
    @Override
    public void onBackPressed() {
        if (isSearchShown()) {
            if (!item_search.collapseActionView()) {
                hideSearch();
            }
        } else {
            finish();
        }
    }

    /**
     * A screen started with request 1001 that answers FROM_VIEWER 9001 (go home) passes 9001 on to
     * this screen's caller and this screen closes too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null
                && data.getIntExtra("FROM_VIEWER", -1) == 9001) {
            Intent mIntent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putInt("FROM_VIEWER", 9001);
            mIntent.putExtras(mBundle);
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }
}
