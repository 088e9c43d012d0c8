package com.zenterel.medilink;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.material.tabs.TabLayout;
import com.zenterel.medilink.fragment.MLBookshelfFragment;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLMyPageInnerFragment;
import com.zenterel.medilink.fragment.MLNoteFragment;
import com.zenterel.medilink.models.IconItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * メイン画面（ランチャー）
 *
 * SplashedActivity's gates (forced update, Barista sign-in) run first. The bottom navigation has four
 * pages: 0 本棚 and 1 履歴 are the two pages of MLBookshelfFragment's pager (same numbers, the page is
 * kept in MLSessionActivity.getMainTabIndex), 2 ノート is MLNoteFragment and 3 マイページ is
 * MLMyPageInnerFragment. The three fragments share R.id.main_contents and are shown and hidden, the
 * last two added the first time their page is chosen. Each onResume runs the start sequence: with a
 * valid access token api/startup (startUp, at most once per 40 minutes) and then the bookshelf sync,
 * otherwise the token refresh, which goes on to the same calls.
 */
public class MLMainActivity extends SplashedActivity {

    public static final String TAG = "MLMainActivity";

    private static final int PAGE_BOOKSHELF = 0;
    private static final int PAGE_HISTORY = 1;
    private static final int PAGE_NOTE = 2;
    private static final int PAGE_MYPAGE = 3;

    /**
     * IconItem name behind each navigation position's badge (the names api/startup sends in "menus"):
     * the bookshelf page clears "bookshelf" and the history page "note" when shown; "setting" is
     * cleared from the my page's settings icon. The note page has none.
     */
    private static final String[] ICON_NAMES = {"bookshelf", "note", null, "setting"};

    private static final String STACK_BOOKSHELF = "MainBookshelfStack";
    private static final String STACK_NOTE = "MainNoteStack";
    private static final String STACK_MYPAGE = "MainMyPageStack";
    private static final String STATE_PAGE = "main_page";

    /**
     * Static, so these fields hold the most recently created main screen and its views. The URL
     * router starts screens from mMLMainActivity when it has no activity of its own.
     */
    public static MLMainActivity mMLMainActivity;

    public static TabLayout _tabLayout;

    /** Review-mode button, shown by the history pages while the write-history tab is current. */
    public static FloatingTextButton _action_button;

    /**
     * MLSearchInnerResultFragment reads this when its host is none of the viewer screens. This screen
     * has no library search toolbar, so nothing assigns it here.
     */
    public static SearchView searchView;

    /** Set by MLHistoryFragment itself in onCreateView and onResume. */
    public static MLHistoryFragment mMLHistoryFragment;

    private AHBottomNavigation bottomNavigation;

    private MLBookshelfFragment mBookshelfFragment;
    private MLNoteFragment mNoteFragment;
    private MLMyPageInnerFragment mMyPageFragment;

    private int current_page = PAGE_BOOKSHELF;
    private boolean is_page_changing = false;

    private boolean is_tutorial = false;
    private MLHistoryFragment mTutorialHistoryFragment;

    private ConnectionReceiver receiver = null;
    private MLDownloadActivity.UpdateReceiver mUpdateReceiver;
    private MLDownloadActivity.UpdateVideoReceiver mUpdateVideoReceiver;
    protected MLSessionActivity.LoginUpdateReceiver mLoginUpdateReceiver;

    /**
     * A tab tap (or the bookshelf pager moving the navigation) switches the page. MLBookshelfFragment
     * installs its own listener whenever its view is created; onCreate puts this one back after that.
     */
    private final AHBottomNavigation.OnTabSelectedListener mTabSelectedListener = (position, wasSelected) -> {
        if (!wasSelected) {
            dispPage(position);
        }
        return true;
    };

    /**
     * Opens the main screen from outside an activity (a notification): an existing main screen is
     * brought to the front instead of being created again.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MLMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMLMainActivity = this;

        // ツールバー
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        _tabLayout = findViewById(R.id.tabs);

        // 復習モードボタン: the write-history query of the history page currently shown
        _action_button = findViewById(R.id.action_button);
        _action_button.setTitle(getString(R.string.main_review_mode));
        _action_button.setOnClickListener(view -> {
            try {
                MLMainApplication.invokeNativeMethod(this, "http://app-client.example/contents?contents_url=&review_mode=true&review_query=" + mMLHistoryFragment.write_query, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // ボトムナビゲーション（位置 0〜3 = PAGE_*）
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.main_nav_bookshelf), R.drawable.ic_main_nav_bookshelf));
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.main_nav_history), R.drawable.ic_main_nav_history));
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.main_nav_note), R.drawable.ic_main_nav_note));
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.main_nav_mypage), R.drawable.ic_main_nav_mypage));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(this, R.color.background_chipI_off));
        bottomNavigation.setNotificationBackgroundColor(ContextCompat.getColor(this, R.color.badge_background_color));
        bottomNavigation.setOnTabSelectedListener(mTabSelectedListener);

        if (savedInstanceState != null) {
            current_page = savedInstanceState.getInt(STATE_PAGE, MLSessionActivity.getMainTabIndex());
        } else {
            current_page = MLSessionActivity.getMainTabIndex();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The bookshelf pager sets the navigation to its own page while its view is created; the page
        // chosen here and this screen's listener are put back right after.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                if (f instanceof MLBookshelfFragment) {
                    bottomNavigation.setOnTabSelectedListener(mTabSelectedListener);
                    bottomNavigation.setCurrentItem(current_page, false);
                }
            }
        }, false);

        // フラグメント: fragments already restored by the fragment manager are reused (they are
        // retained instances). newInstance is called in any case, as it hands over the navigation.
        mNoteFragment = (MLNoteFragment) fragmentManager.findFragmentByTag(STACK_NOTE);
        mMyPageFragment = (MLMyPageInnerFragment) fragmentManager.findFragmentByTag(STACK_MYPAGE);
        MLBookshelfFragment restored = (MLBookshelfFragment) fragmentManager.findFragmentByTag(STACK_BOOKSHELF);
        mBookshelfFragment = MLBookshelfFragment.newInstance(bottomNavigation);
        if (restored != null) {
            mBookshelfFragment = restored;
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.main_contents, mBookshelfFragment, STACK_BOOKSHELF);
            ft.commit();
        }
        bottomNavigation.setCurrentItem(current_page, false);
        // A restored note or my page gets its options menu back.
        if (current_page == PAGE_NOTE && mNoteFragment != null) {
            mNoteFragment.setUserVisibleHint(true);
        } else if (current_page == PAGE_MYPAGE && mMyPageFragment != null) {
            mMyPageFragment.setUserVisibleHint(true);
        }
        applyPageChrome();

        // 初回の説明シート (shown once, when signed in)
        if (UserStorageKt.getBaristaToken(this) != null && fragmentManager.findFragmentByTag("tutorial") == null) {
            dispTutorial(false);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, current_page);
    }

    /**
     * Shows the page for a navigation position and hides the others. Pages 0 and 1 also move the
     * bookshelf pager (whose page listener moves the navigation back to the same position, which is
     * ignored here).
     */
    private void dispPage(int position) {
        if (is_page_changing) {
            return;
        }
        is_page_changing = true;
        try {
            int before = current_page;
            current_page = position;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment shown;
            switch (position) {
                case PAGE_NOTE:
                    if (mNoteFragment == null) {
                        mNoteFragment = MLNoteFragment.newInstance();
                        ft.add(R.id.main_contents, mNoteFragment, STACK_NOTE);
                    }
                    mNoteFragment.setUserVisibleHint(true);
                    shown = mNoteFragment;
                    break;
                case PAGE_MYPAGE:
                    if (mMyPageFragment == null) {
                        mMyPageFragment = MLMyPageInnerFragment.newInstance();
                        ft.add(R.id.main_contents, mMyPageFragment, STACK_MYPAGE);
                    }
                    mMyPageFragment.setUserVisibleHint(true);
                    shown = mMyPageFragment;
                    break;
                default:
                    shown = mBookshelfFragment;
                    break;
            }
            // Leaving the note page closes its search toolbar.
            if (before == PAGE_NOTE && position != PAGE_NOTE && mNoteFragment != null) {
                mNoteFragment.setUserVisibleHint(false);
            }
            for (Fragment f : new Fragment[]{mBookshelfFragment, mNoteFragment, mMyPageFragment}) {
                if (f == null) {
                    continue;
                }
                if (f == shown) {
                    ft.show(f);
                } else {
                    ft.hide(f);
                }
            }
            // At once, as a pager adapter adds its pages: a page created here (MLNoteFragment.newInstance)
            // has already asked for its data and must be attached before the answer comes.
            ft.commitNow();

            if (position == PAGE_BOOKSHELF || position == PAGE_HISTORY) {
                if (mBookshelfFragment._viewPager != null) {
                    mBookshelfFragment._viewPager.setCurrentItem(position);
                } else {
                    MLSessionActivity.setMainTabIndex(position);
                }
                // The page has been seen: its badge goes.
                updateIconNotification(ICON_NAMES[position]);
                bottomNavigation.setNotification("", position);
            }
            applyPageChrome();
            invalidateOptionsMenu();
        } finally {
            is_page_changing = false;
        }
    }

    /**
     * Title, tabs and review button for the current page. The tab strip is shared: the history pages
     * and the note pages each bind it to their own pager.
     */
    private void applyPageChrome() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(bottomNavigation.getItem(current_page).getTitle(this));
        }
        switch (current_page) {
            case PAGE_HISTORY:
                if (MLHistoryFragment._viewPager != null) {
                    _tabLayout.setupWithViewPager(MLHistoryFragment._viewPager);
                    _action_button.setVisibility(MLHistoryFragment._viewPager.getCurrentItem() == 1 ? View.VISIBLE : View.INVISIBLE);
                }
                _tabLayout.setVisibility(View.VISIBLE);
                break;
            case PAGE_NOTE:
                // loadData binds the tabs to the note pager again once its view exists; before that
                // the fragment's onCreateView does it.
                if (mNoteFragment != null && mNoteFragment.getView() != null) {
                    mNoteFragment.loadData();
                }
                _tabLayout.setVisibility(View.VISIBLE);
                _action_button.setVisibility(View.INVISIBLE);
                break;
            default:
                _tabLayout.setVisibility(View.GONE);
                _action_button.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Badges on the navigation from the IconItem rows that api/startup keeps (setIconNotification): a
     * page is marked while its row has no display date yet or is dated later than now, the rule the
     * menu badges use. The page being shown is never marked.
     */
    public void setBadge() {
        if (bottomNavigation == null || MLSessionActivity.realm == null) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < ICON_NAMES.length; i++) {
            if (ICON_NAMES[i] == null) {
                continue;
            }
            boolean disp = false;
            try {
                IconItem item = MLSessionActivity.realm.where(IconItem.class).equalTo("name", ICON_NAMES[i]).findFirst();
                if (item != null && i != current_page) {
                    Calendar date = Calendar.getInstance();
                    date.setTime(sdf.parse(item.getDate()));
                    disp = item.getDisp_date().equals("") || date.after(now);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bottomNavigation.setNotification(disp ? " " : "", i);
        }
    }

    /*
     * チュートリアル
     *
     * Runs while MLSessionActivity.getTutorialOfService() is true: MLBookshelfInnerFragment starts it
     * after the bookshelf list is built. Steps 1 to 5 are here, 6 and 7 on the history page
     * (MLHistoryFragment), 8 here again; the last step clears the flag. A prompt moves on when its
     * target or the outside is tapped.
     */

    public void setTutorial_1(MLHistoryFragment historyFragment) {
        // Once per screen; while the explanation sheet is up it waits for the next list update.
        if (is_tutorial) {
            return;
        }
        Fragment sheet = getSupportFragmentManager().findFragmentByTag("tutorial");
        if (sheet != null && sheet.isAdded()) {
            return;
        }
        is_tutorial = true;
        mTutorialHistoryFragment = historyFragment;
        showTutorial(bottomNavigation.getViewAtPosition(PAGE_BOOKSHELF), false,
                "購入したコンテンツは 本棚に並びます。", this::setTutorial_2);
    }

    private void setTutorial_2() {
        showTutorial(bottomNavigation.getViewAtPosition(PAGE_NOTE), false,
                "マーカー・メモ・ブックマークは ノートにまとめて見返せます。", this::setTutorial_3);
    }

    private void setTutorial_3() {
        showTutorial(bottomNavigation.getViewAtPosition(PAGE_MYPAGE), false,
                "最近読んだコンテンツや設定は マイページから確認できます。", this::setTutorial_4);
    }

    private void setTutorial_4() {
        showTutorial(bottomNavigation.getViewAtPosition(PAGE_HISTORY), false,
                "閲覧した履歴と書き込んだ履歴は ここから確認できます。", () -> {
                    // Opens the history page, then waits for the pager to settle.
                    bottomNavigation.setCurrentItem(PAGE_HISTORY);
                    new Handler(Looper.getMainLooper()).postDelayed(this::setTutorial_5, 500);
                });
    }

    private void setTutorial_5() {
        if (isFinishing()) {
            return;
        }
        showTutorial(_tabLayout, true, "閲覧履歴と書き込み履歴は タブで切り替えられます。", () -> {
            MLHistoryFragment history = mMLHistoryFragment != null ? mMLHistoryFragment : mTutorialHistoryFragment;
            if (history != null && history.isAdded()) {
                history.setTutorial_6(this);
            } else {
                setTutorial_8();
            }
        });
    }

    public void setTutorial_8() {
        showTutorial(bottomNavigation.getViewAtPosition(PAGE_BOOKSHELF), false,
                "チュートリアルは以上です。 本棚から読みたいコンテンツを開いてみましょう。", () -> {
                    MLSessionActivity.setTutorialOfService(false);
                    is_tutorial = false;
                    bottomNavigation.setCurrentItem(PAGE_BOOKSHELF);
                });
    }

    /**
     * One prompt. next runs on a tap on the target or outside it (states 3 and 8, as on the history
     * page); a missing target skips to next.
     */
    private void showTutorial(View target, boolean rectangle, String text, Runnable next) {
        if (isFinishing()) {
            return;
        }
        if (target == null) {
            next.run();
            return;
        }
        MaterialTapTargetPrompt.Builder builder = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(target)
                .setFocalColour(getResources().getColor(R.color.tutorial_forcus_color))
                .setPrimaryText(text)
                .setCaptureTouchEventOnFocal(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
                        next.run();
                    }
                });
        if (rectangle) {
            builder.setPromptFocal(new RectanglePromptFocal());
        }
        builder.show();
    }

    /**
     * Connectivity changes redraw the bookshelf list (its download state depends on the network).
     */
    @Override
    public void onConnect() {
        super.onConnect();
        try {
            MLBookshelfInnerFragment.disprefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        try {
            MLBookshelfInnerFragment.disprefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        super.onStart();

        // Registered here and released in onStop, as on the other screens.
        if (receiver == null) {
            initConnectCheck();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new ConnectionReceiver(this);
            registerReceiver(receiver, filter);
        }

        if (mUpdateReceiver == null) {
            mUpdateReceiver = new MLDownloadActivity.UpdateReceiver();
            IntentFilter filter_update = new IntentFilter();
            filter_update.addAction("DO_ACTION");
            registerReceiver(mUpdateReceiver, filter_update);
        }
        if (mUpdateVideoReceiver == null) {
            mUpdateVideoReceiver = new MLDownloadActivity.UpdateVideoReceiver();
            IntentFilter filter_update = new IntentFilter();
            filter_update.addAction("DO_ACTION_MOVIE");
            registerReceiver(mUpdateVideoReceiver, filter_update);
        }
        if (mLoginUpdateReceiver == null) {
            mLoginUpdateReceiver = new MLSessionActivity.LoginUpdateReceiver();
            IntentFilter filter_update = new IntentFilter();
            filter_update.addAction("AUTO_LOGIN_ACTION");
            registerReceiver(mLoginUpdateReceiver, filter_update);
        }
    }

    /*
     * 起動処理: token refresh → api/startup → api/contents (bookshelf sync)
     */
    @Override
    public void onResume() {
        super.onResume();
        mMLMainActivity = this;
        setBadge();
        if (isAccessTokenEnabled()) {
            // api/startup at most once per 40 minutes; its success goes on to getContents.
            if (!isStartUPEnabled()) {
                startUp(this, "handle_get_contents");
            }
        } else {
            // Refresh with the refresh token; success goes on to startUp and getContents. Without a
            // valid refresh token nothing is sent (the sign-in gate has started BAuthActivity).
            getBaristaToken("", "handle_get_contents");
        }
    }

    /**
     * Hidden pages are resumed too and may show the tabs or the review button; the current page's
     * state is put back after them.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        applyPageChrome();
    }

    public void onStop() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                receiver = null;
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
        if (mUpdateReceiver != null) {
            try {
                unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.infomation:
                // お知らせ (the bookshelf menus' news icon): the information list; its badge goes.
                MLMainApplication.invokeNativeMethod(this, "http://app-client.example/settings?mode=informations", null);
                updateIconNotification("news");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The reading screens (started for 1001) answer FROM_VIEWER 9001 when their home button is
     * used, directly or relayed by the screens in between: the main screen goes back to the
     * bookshelf page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            if (data.getIntExtra("FROM_VIEWER", -1) == 9001) {
                bottomNavigation.setCurrentItem(PAGE_BOOKSHELF);
            }
        }
    }
}
