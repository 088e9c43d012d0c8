/*
 * Shows an external web page inside the contents layout. The url extra is handed to an
 * MLViewerOnlineOther fragment, while the thumbnail card and the bottom navigation of that shared
 * layout are hidden. The toolbar's up arrow closes the screen, and the back key first walks the
 * fragment's WebView history before finishing.
 */
package com.zenterel.medilink;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenterel.medilink.fragment.MLViewerOnlineOther;

import java.util.Objects;

public class MLOtherSiteActivity extends SplashedActivity {

  // 下部ナビゲーション設定
  private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
    = item -> {
    // Only the dashboard item reports its selection as handled; any other item returns false and
    // is not shown as selected.
    boolean ret = false;
    switch (item.getItemId()) {
      case R.id.navigation_dashboard:
        ret = true;
        break;
    }
    return ret;
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_contents);

    Intent intent = getIntent();
    String url = intent.getStringExtra("url");

    // 下部ナビゲーションバーの設定
    BottomNavigationView navigation = (BottomNavigationView)findViewById(R.id.navigation);
    navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    // 非表示に変更
    navigation.setVisibility(View.GONE);
    // The bar is hidden but still gets BottomNavigationViewBehavior as its coordinator layout
    // behaviour.
    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)navigation.getLayoutParams();
    layoutParams.setBehavior(new BottomNavigationViewBehavior());

    // ToolbarをActivityのActionBarとして設定する
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Toolbarにnavigationマークや戻るボタンなどを表示する
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    // ToolBarの戻るボタン刷新
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_ios_24px);

    // サムネイル表示を非表示
    CardView cardView = (CardView)findViewById(R.id.thumb_view);
    cardView.setVisibility(View.GONE);
    FragmentManager fragmentManager = getSupportFragmentManager();
    // The fragment is looked up by tag first so that, when the activity is recreated and the
    // fragment manager restores it, a second viewer is not added on top.
    Fragment fragment = fragmentManager.findFragmentByTag("ContentsViewerBackStack");
    if (fragment == null) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      fragment = MLViewerOnlineOther.newInstance(url);
      transaction.replace(R.id.main_contents, fragment, "ContentsViewerBackStack");
      transaction.addToBackStack("ContentsViewerBackStack");
      transaction.commit();
    }
  }

  // メニュー（戻るボタン）
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow is reported as handled after finishing; other items go to the superclass.
    boolean ret = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  @Override
  public void onResume() {
    super.onResume();

    // getBaristaToken is called on every resume, including the first one after onCreate.
    getBaristaToken("", "");
  }

  // Backボタンの動作変更
  @Override
  public void onBackPressed() {
    // Back steps through the WebView history while there is any and finishes at the first page, so
    // the fragment's back-stack entry is not popped here.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
    if (fragment instanceof MLViewerOnlineOther) {
      MLViewerOnlineOther viewfrgment = (MLViewerOnlineOther)fragment;
      if (viewfrgment.mWebView.canGoBack()) {
        viewfrgment.mWebView.goBack();
      } else {
        finish();
      }
    } else {
      super.onBackPressed();
    }
  }
}
