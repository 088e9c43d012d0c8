/*
 * Shows the history fragment for one content id taken from the launching intent, with two tabs and
 * a floating action button. onCreate sets up the toolbar, tabs and button and adds the fragment
 * once, and onResume then replaces the fragment on every resume while carrying over its query
 * strings. onStart and onStop register and unregister one connectivity receiver and three update
 * receivers. A connectivity change triggers a static refresh on the fragment class, and a 9001
 * result from request 1001 is passed back to the caller before the activity finishes.
 */
package com.zenterel.medilink;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;

import java.util.Objects;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

/**
 * フィルターされたコンテンツの閲覧履歴表示
 * contents_idからの起動のみ
 */

public class MLContentsFilterActivity extends SplashedActivity {
    /**
     * Serves both as the fragment tag and as the back-stack entry name, which lets onResume find
     * the current fragment and pop its entry by name.
     */
    private static final String STACK_NAME = "FugaBackStack";

    public static final String TAG = "MLContentsFilterActivity";

    /**
     * These static fields hold the tab bar and button of the most recently created instance of
     * this screen and are replaced on every onCreate.
     */
    public static TabLayout _tabLayout;

    public static FloatingTextButton _action_button;

    public String filter_contents;

    /**
     * Newest fragment built here; the action button reads its write_query when tapped.
     */
    private MLHistoryfromcontentsFragment fragment;

    /**
     * Null means not registered: onStart registers a receiver only when its field is null, and
     * onStop sets the field to null after unregistering it.
     */
    private ConnectionReceiver receiver = null;
    private MLDownloadActivity.UpdateReceiver mUpdateReceiver;
    private MLDownloadActivity.UpdateVideoReceiver mUpdateVideoReceiver;
    protected MLSessionActivity.LoginUpdateReceiver mLoginUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mlfilterviewer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.normal_mode_ui_color));
            this.getWindow().setNavigationBarColor(getResources().getColor(R.color.normal_mode_ui_color_bottom));
        }

        Intent intent = getIntent();
        // Extras must be present or requireNonNull throws during onCreate; a missing contents_id
        // key only leaves filter_contents null.
        Objects.requireNonNull(intent.getExtras());
        filter_contents = intent.getExtras().getString("contents_id");

        // ツールバー
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        _tabLayout = findViewById(R.id.tabs);
        _tabLayout.addTab(_tabLayout.newTab().setText("　閲覧履歴　"));
        _tabLayout.addTab(_tabLayout.newTab().setText("書き込み履歴"));

        _action_button = findViewById(R.id.action_button);
        _action_button.setOnClickListener(view -> {
                    try {
                        // The fragment field is set by the time a tap can happen, because onResume
                        // assigns it even when onCreate skipped creation. Any exception from the
                        // call is printed, and the tap has no further effect.
                        MLMainApplication.invokeNativeMethod(this, "http://app-client.example/contents?contents_url=&review_mode=true&review_query=" + fragment.write_query, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        );

        // フラグメント
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when none carries the tag yet. When a restored fragment
        // already exists, the fragment field stays null here until onResume assigns it.
        if (fragmentManager.findFragmentByTag(STACK_NAME) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment = MLHistoryfromcontentsFragment.newInstance(filter_contents, this);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.main_contents, fragment, STACK_NAME);
            ft.addToBackStack(STACK_NAME);
            ft.commit();
        }
    }

    @Override
    public void onConnect() {
        super.onConnect();
        try {
            // Runs after the superclass handler; any exception is printed and ignored, and
            // onDisconnect does the same refresh.
            MLHistoryfromcontentsFragment.disprefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        try {
            MLHistoryfromcontentsFragment.disprefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        super.onStart();

        if (receiver == null) {
            initConnectCheck();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The activity is itself the observer, so each connectivity broadcast lands in the
            // onConnect or onDisconnect overrides above.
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

    public void onStop() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                // The field is cleared only after a successful unregister. If unregistering fails,
                // the field stays set and the next onStart does not register that receiver again.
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
    public void onBackPressed() {

        Intent data = getIntent();
        Bundle bundle = data.getExtras();

            super.onBackPressed();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1001 whose FROM_VIEWER extra is 9001 is forwarded. For
        // example, -1 (extra absent) or any other code leaves this screen open.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            int mResultType = data.getIntExtra("FROM_VIEWER", -1);
            if (mResultType == 9001) {
                // Builds a new result carrying the same 9001 code for this activity's own caller,
                // then closes the screen.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FROM_VIEWER", 9001);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getBaristaToken("","");
        // Runs on every resume, including right after onCreate, so the fragment on screen is
        // always an instance built here.
        FragmentManager fragmentManager = getSupportFragmentManager();
        MLHistoryfromcontentsFragment currentFragment;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // When a fragment is found under the tag, its write_query and read_query go into the
        // replacement, so the queries survive each resume. Without one, the new fragment is built
        // from filter_contents alone.
        currentFragment = (MLHistoryfromcontentsFragment) fragmentManager.findFragmentByTag(STACK_NAME);
        if (currentFragment != null) {
            try {
                // The inclusive flag pops the named entry as well, so the replace below leaves a
                // single entry under that name.
                fragmentManager.popBackStack(STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fragment = MLHistoryfromcontentsFragment.newInstance(filter_contents, currentFragment.write_query, currentFragment.read_query, this);

        } else {
            try {
                fragmentManager.popBackStack(STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fragment = MLHistoryfromcontentsFragment.newInstance(filter_contents, this);

        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.main_contents, fragment, STACK_NAME);
        ft.addToBackStack(STACK_NAME);
        ft.commit();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The up arrow finishes the activity directly instead of popping the fragment back
            // stack; other items go to the superclass.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
