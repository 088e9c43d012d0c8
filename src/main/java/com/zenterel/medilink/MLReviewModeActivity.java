/*
 * Runs a review-mode content viewer: it reads a "review_query" extra, hosts an
 * MLReviewViewerFragment under the tag "FugaBackStack", and swaps the usual bottom navigation for
 * a review bar whose left and right circle buttons step backward and forward through that
 * fragment. Page stepping looks up the neighbouring ReadItemContents row in Realm by contents id
 * and index and hands a new MLViewerOffline fragment to the root fragment. Tag jumps replace the
 * main content with an MLViewerOffline under "ContentsViewerBackStack", the tag that history
 * recording and back handling look up later. History entries go to a per-user Firestore
 * collection, and deleteHistory runs once each write completes. Broadcast receivers are registered
 * in onStart and released in onStop, paired through null checks on their fields.
 */
package com.zenterel.medilink;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.fragment.MLReviewViewerFragment;
import com.zenterel.medilink.fragment.MLViewerOffline;
import com.zenterel.medilink.fragment.MLViewerOnline;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.CircleView;


import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class MLReviewModeActivity
	extends MLContentsActivity
{

	private static final String	TAG			= MLReviewModeActivity.class.getSimpleName();
	public FrameLayout	circle_view_left_layout;
	public FrameLayout	circle_view_right_layout;
	private CircleView	left_button;
	/**
	 * Assigned nowhere in this class.
	 */
	private long		page_all_count;

	/**
	 * Query text taken from the launching intent and passed unchanged to
	 * MLReviewViewerFragment.newInstance.
	 */
	private String		review_query;
	private CircleView	right_button;

	/**
	 * Pixel height given to the review bar's layout params, both in onCreate and again in
	 * hideToolbr.
	 */
	private static final int BOTTOM_HEIGHT = 500;
	/**
	 * These fields belong to this instance of the activity. onCreate
	 * assigns them each time.
	 */
	private FrameLayout mReviewLayout;
	/**
	 * Page number text view found inside the layout that changeBottomLayout inflates into the
	 * review bar.
	 */
	private AppCompatTextView page_counter;
	/**
	 * Fragment that owns review navigation; the arrow buttons and both index-based overrides
	 * forward to it.
	 */
	private MLReviewViewerFragment rootfragment;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviewmode);
		review_query = getIntent().getStringExtra("review_query");
		// A missing or empty query closes the activity, since the review fragment is built from
		// this value.
		if((review_query==null)||(review_query.equals(""))) {
			finish();
		}

		// Status and navigation bar colours can only be set from API 21 upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.review_mode_ui_color_main)); // 変更先の色
			getWindow().setNavigationBarColor(getResources().getColor(R.color.review_mode_ui_color_main)); // 変更先の色
		}

		CoordinatorLayout content = findViewById(R.id.viewer_coordinatorLayout);

		mConstraintLayout = findViewById(R.id.toolbar_inner_layout);
		mToolbarTitleLayout = findViewById(R.id.toolbar_title_field);
		title_image = findViewById(R.id.toolbar_image);
		title_cardview = findViewById(R.id.thumb_view);

		mBottomNavigationView = findViewById(R.id.navigation);
		mReviewLayout = findViewById(R.id.review_navigation);
		// changeBottomLayout clears and fills mReviewLayout, so mReviewLayout must be assigned
		// before this call.
		page_counter = changeBottomLayout()
				.findViewById(R.id.page_count);


		// Fixes the review bar height and attaches a fresh BottomNavigationViewBehavior, laying it
		// out once at once with layout direction 0; hideToolbr repeats these same steps.
		CoordinatorLayout.LayoutParams reviewlayoutParams = (CoordinatorLayout.LayoutParams) mReviewLayout.getLayoutParams();
		BottomNavigationViewBehavior reviewbehavior = new BottomNavigationViewBehavior();
		reviewlayoutParams.height = BOTTOM_HEIGHT;
		mReviewLayout.requestLayout();
		reviewbehavior.onLayoutChild(content, mReviewLayout, 0);
		reviewlayoutParams.setBehavior(reviewbehavior);


		circle_view_right_layout = findViewById(R.id.circle_view_right_layout);
		circle_view_left_layout = findViewById(R.id.circle_view_left_layout);

		right_button = findViewById(R.id.circle_view_right);
		right_button.setColor(R.color.review_mode_ui_color);

		left_button = findViewById(R.id.circle_view_left);
		left_button.setColor(R.color.review_mode_ui_color);

		serachLayout = findViewById(R.id.linearLayout2);
		toolbar = findViewById(R.id.toolbar);
		title_text = toolbar.findViewById(R.id.toolbar_title);
		subtitle_text = toolbar.findViewById(R.id.toolbar_sub_title);
		setSupportActionBar(toolbar);


		// The right button steps forward and the left button steps backward, both through
		// rootfragment.
		right_button.setOnClickListener(view -> {
			setNextContentsfromIndex();

		});

		left_button.setOnClickListener(view -> {
			setbeforeContentsfromIndex();
		});


		Log.d(TAG, "read contents review viewer mode.");

		// Review mode shows its own bar in place of the regular bottom navigation.
		mReviewLayout.setVisibility(View.VISIBLE);
		mBottomNavigationView.setVisibility(View.GONE);

		Objects.requireNonNull(Objects.requireNonNull(getSupportActionBar())).setDisplayHomeAsUpEnabled(true);
		// The up indicator is a close icon; onOptionsItemSelected finishes the activity when it is
		// tapped.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_round_close_24px);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// After recreation the fragment manager still holds the fragment under this tag. It is
		// reused rather than built again, and rootfragment is pointed back at it.
		if(fragmentManager.findFragmentByTag("FugaBackStack") == null) {
			// The fragment is tagged and its back-stack entry named "FugaBackStack", so the same
			// tag finds it again after recreation.
			rootfragment = MLReviewViewerFragment.newInstance(review_query, this);
			fragmentTransaction.replace(R.id.main_contents, rootfragment, "FugaBackStack");
			fragmentTransaction.addToBackStack("FugaBackStack");
			fragmentTransaction.commit();
		}else {
			rootfragment = (MLReviewViewerFragment) fragmentManager.findFragmentByTag("FugaBackStack");
			Objects.requireNonNull(rootfragment);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the field after unregistering, so a start/stop cycle registers each receiver once.
		if(receiver == null) {
			// initConnectCheck runs before the connectivity receiver is registered.
			initConnectCheck();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new ConnectionReceiver(this);
			registerReceiver(receiver, filter);
		}
		if(mUpdateVideoReceiver == null) {
			// The receiver classes are nested in other activities and are reused here for the same
			// broadcast actions.
			mUpdateVideoReceiver = new MLDownloadActivity.UpdateVideoReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("DO_ACTION_MOVIE");// action(name)を設定する
			registerReceiver(mUpdateVideoReceiver, filter);
		}
		if(mUpdateReceiver == null) {
			mUpdateReceiver = new MLDownloadActivity.UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("DO_ACTION");// action(name)を設定する
			registerReceiver(mUpdateReceiver, filter);
		}
		if(mLoginUpdateReceiver == null) {
			mLoginUpdateReceiver = new MLSessionActivity.LoginUpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("AUTO_LOGIN_ACTION");// action(name)を設定する
			registerReceiver(mLoginUpdateReceiver, filter);
		}

	}

	@Override
	public void onStop()
	{
		// Each unregister sits in its own try so one failure does not skip the rest; the field is
		// cleared only on success, so a receiver that failed to unregister stays set and onStart
		// will not register it again.
		if(receiver != null){
			try{
				unregisterReceiver(receiver);
				receiver = null;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		if(mUpdateVideoReceiver != null){
			try{
				unregisterReceiver(mUpdateVideoReceiver);
				mUpdateVideoReceiver = null;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		if(mUpdateReceiver != null){
			try{
				unregisterReceiver(mUpdateReceiver);
				mUpdateReceiver = null;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		if(mLoginUpdateReceiver != null){
			try{
				unregisterReceiver(mLoginUpdateReceiver);
				mLoginUpdateReceiver = null;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// The superclass stop runs after every receiver has been released.
		super.onStop();
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data)
	{
		Log.d(TAG, "requestCode = " + requestCode + " resultCode = "
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A child started with request 1001 that returns OK with FROM_VIEWER 9001 makes this
		// activity pass the same marker to its own caller and close, so the close request travels
		// up the chain of viewers.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				if (data.getIntExtra("FROM_VIEWER", -1) == 9001) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("FROM_VIEWER", 9001);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/**
	 * Unlike the forward step, a null rootfragment is looked up again by tag before delegating.
	 */
	public void setbeforeContentsfromIndex() {
		if (rootfragment != null) {
			rootfragment.setbeforeContentsfromIndex();
		}else {
			// A null reference is recovered from the fragment manager by tag.
			// requireNonNull throws if no fragment is registered under it.
			FragmentManager fragmentManager = getSupportFragmentManager();
			rootfragment = (MLReviewViewerFragment) fragmentManager.findFragmentByTag("FugaBackStack");
			Objects.requireNonNull(rootfragment);
			rootfragment.setbeforeContentsfromIndex();
		}
	}

	/**
	 * Does nothing when rootfragment is null; there is no lookup by tag here.
	 */
	public void setNextContentsfromIndex() {
		if (rootfragment != null) {
			rootfragment.setNextContentsfromInde();
		}
	}

	/**
	 * Finds the row for the same contents id at index currentIndex+1, so at index 4 it loads index
	 * 5; with no such row, the last page, nothing happens.
	 */
	@Override
	public void setNextContentsfromIndex(String currentContentsId, int currentIndex) {
		ReadItemContents readItemContents = realm.where(ReadItemContents.class).equalTo("contents_id",
				currentContentsId).equalTo("index", currentIndex+1).findFirst();
		String contentsPath;
		if (readItemContents != null) {
			// Local file URL built from the stored directory path and file name joined directly.
			contentsPath = "file://" + readItemContents.getPath() + readItemContents.getFilename();
			MLViewerOffline mMLContentsViewerFragment1  = MLViewerOffline.newInstance(
					contentsPath, readItemContents.getContents_id(), Integer.toString(readItemContents.getIndex()), "", false, "");
			// The current time in milliseconds is appended to the path, so repeated steps to the
			// same page produce distinct keys.
			rootfragment.setNextContentsfromIndex(contentsPath + System.currentTimeMillis(), mMLContentsViewerFragment1);
		}
	}

	@Override
	public void setbeforeContentsfromIndex(String currentContentsId, int currentIndex) {
		// Mirror of the forward step: queries index currentIndex-1, so index 0 finds no row unless
		// one is stored at -1.
		ReadItemContents readItemContents = realm.where(ReadItemContents.class).equalTo("contents_id",
				currentContentsId).equalTo("index", currentIndex-1).findFirst();
		String contentsPath;
		if (readItemContents != null) {
			contentsPath = "file://" + readItemContents.getPath() + readItemContents.getFilename();
			// Passes "#end" where the forward step passes an empty string, so a page reached
			// backward gets a different anchor.
			MLViewerOffline mMLContentsViewerFragment1  = MLViewerOffline.newInstance(
					contentsPath, readItemContents.getContents_id(), Integer.toString(readItemContents.getIndex()), "#end", false, "");
			rootfragment.setbeforeContentsfromIndex(contentsPath+System.currentTimeMillis(), mMLContentsViewerFragment1);

		}
	}

	/**
	 * Shows the page number as plain text, for example 12 as "12"; a null counter is skipped, and
	 * any exception replaces the text with "--".
	 */
	public void setPage(int count) {
		try {
			if(page_counter != null) {
				String count_string = Integer.toString(count);
				page_counter.setText(count_string);
			}
		}catch (Exception businessException){
			page_counter.setText("--");
		}
	}

	public void setContentsfromTag(String anchorTag_id) {
		// An empty tag id returns before any lookup; a null id would throw on equals.
		if (anchorTag_id.equals("")) return;
		TagItem mTagItem = (TagItem) realm.where(TagItem.class).equalTo("id", anchorTag_id).findFirst();
		if (mTagItem == null) return;
		// The content row is matched on the tag's file name and not on a contents id.
		ReadItemContents readItemContents_file = realm.where(ReadItemContents.class).equalTo("filename",
				mTagItem.getFilename()).findFirst();
		MLViewerOffline mMLContentsViewerFragment1 = null;
		if (readItemContents_file != null) {
			String url = "";
			// Always true at this point, since empty ids returned above; a tag id "abc" becomes
			// the anchor "#abc".
			if (anchorTag_id != null && !anchorTag_id.equals("")) {
				url = "#" + anchorTag_id;
			}
			String mContentsPath = "file://" + readItemContents_file.getPath()
					+ readItemContents_file.getFilename();
			mMLContentsViewerFragment1  = MLViewerOffline.newInstance(
					mContentsPath, readItemContents_file.getContents_id(), Integer.toString(readItemContents_file.getIndex()),
					url, false, "");
			// The fade replace is not added to the back stack, and its tag
			// "ContentsViewerBackStack" is the one that addHistoryData and onBackPressed look up.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.main_contents, mMLContentsViewerFragment1,
					"ContentsViewerBackStack");
			transaction.commit();
		}
		// Runs even when no content row was found; dispToc does nothing in this class.
		dispToc(false);
	}

	@Override
	public void addHistoryData(String contents_id, String user_id) {
		// History is recorded only while the fragment under the content tag has a non-empty
		// segmentedIndex.
		MLViewerOffline mv =(MLViewerOffline)getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
		if (mv != null && mv.segmentedIndex != null) {
			if (!mv.segmentedIndex.equals("")) {
				String[] geturl = mv.segmentedIndex.split(File.separator);
				String kURL = geturl[geturl.length - 1];
				BookShelfItem item_table;
				String mContentsTitle = "";
				if (contents_id != null && !contents_id.equals("")) {
					item_table = realm.where(BookShelfItem.class).equalTo("id", contents_id).findFirst();
					if (item_table != null) {
						mContentsTitle = item_table.getTitle();
					}
				}
				String document_id ="";
				// Only local contents carry a tag id
				if (!mv.segmentedIndex.startsWith("https://") && !mv.segmentedIndex.startsWith("http://")) {
					// Document id is the id of the TagItem whose filename equals that segment;
					// failing that, the text after the last "#", so "ch1.html#sec2" gives "sec2".
					// Remote http and https URLs keep an empty id.
					TagItem tmpItem = realm.where(TagItem.class).equalTo("filename", kURL).findFirst();
					if (tmpItem != null) {
						document_id = tmpItem.getId();
					}else if (kURL.contains("#")) {
						String[] document_us_id = kURL.split("#");
						document_id = document_us_id[document_us_id.length - 1];
					}
				}

				// Firestore path "UsersHistory/<user id>/browsing_histories"; File.separator is
				// "/" on Android, which matches Firestore's path separator.
				String mDeviceDBName = "UsersHistory"+ File.separator + MLSessionActivity.getUserId_2() + File.separator+"browsing_histories";
				try {
					Date nowTime = Calendar.getInstance().getTime();
					HistoryItem hitem = new HistoryItem(mContentsTitle, user_id, new Timestamp(nowTime), "{}",
							document_id, mv.segmentedIndex, contents_id);
					// Each call adds a new document with a generated id; deleteHistory runs on
					// completion whether the write succeeded or failed.
					FirebaseFirestore.getInstance().collection(mDeviceDBName)
							.document().set(hitem)
							.addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
							.addOnFailureListener(e -> Log.w("", "Error adding document", e))
							.addOnCompleteListener(task -> {
								deleteHistory();
							});

					// setResume runs at once and does not wait for the Firestore write.
					setResume(hitem, contents_id);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void addHistoryDataOnline(String contents_id, String user_id) {
		// Online variant: same id and title derivation, but without the "#" fallback for the
		// document id.
		MLViewerOnline mv =(MLViewerOnline)getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
		if (mv != null && mv.segmentedIndex != null) {
			if (!mv.segmentedIndex.equals("")) {
				String[] geturl = mv.segmentedIndex.split(File.separator);
				String kURL = geturl[geturl.length - 1];
				BookShelfItem item_table;
				String mContentsTitle = "";
				if (contents_id != null && !contents_id.equals("")) {
					item_table = realm.where(BookShelfItem.class).equalTo("id", contents_id).findFirst();
					if (item_table != null) {
						mContentsTitle = item_table.getTitle();
					}
				}
				String document_id ="";
				// Only local contents carry a tag id
				if (!mv.segmentedIndex.startsWith("https://") && !mv.segmentedIndex.startsWith("http://")) {
					TagItem tmpItem = realm.where(TagItem.class).equalTo("filename", kURL).findFirst();
					if (tmpItem != null) {
						document_id = tmpItem.getId();
					}
				}

				String mDeviceDBName = "UsersHistory"+ File.separator + MLSessionActivity.getUserId_2() + File.separator+"browsing_histories";
				try {
					Date nowTime = Calendar.getInstance().getTime();
					HistoryItem hitem = new HistoryItem(mContentsTitle, user_id, new Timestamp(nowTime), "{}",
							document_id, mv.segmentedIndex, contents_id);
					// Add a new entry, or touch the existing one for the same url
					FirebaseFirestore.getInstance().collection(mDeviceDBName)
							.whereEqualTo("url", mv.segmentedIndex).get()
							.addOnCompleteListener(task1 -> {
								if (task1.isSuccessful()) {
									if (Objects.requireNonNull(task1.getResult()).size() < 1) {
										FirebaseFirestore.getInstance().collection(mDeviceDBName)
												.document().set(hitem)
												.addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
												.addOnFailureListener(e -> Log.w("", "Error adding document", e))
												.addOnCompleteListener(task -> {
													deleteHistory();
												});
									} else {
										// With duplicates, only the first returned document is
										// updated.
										DocumentReference documentReference = task1.getResult().getDocuments().get(0).getReference();
										documentReference.update("updated_date", new Date());
										deleteHistory();
									}
								} else {
									// A failed lookup falls back to adding a new entry, so a query
									// error can still create a duplicate url.
									FirebaseFirestore.getInstance().collection(mDeviceDBName)
											.document().set(hitem)
											.addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
											.addOnFailureListener(e -> Log.w("", "Error adding document", e))
											.addOnCompleteListener(task -> {
												deleteHistory();
											});
								}
							});
					// As in the offline variant, setResume runs before the asynchronous query
					// returns.
					setResume(hitem, contents_id);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Table-of-contents and navigation-menu hooks from the base class are left empty in review
	 * mode.
	 */
	@Override
	public void dispToc(boolean isContents) {

	}

	@Override
    public void dispTocfromtTag(boolean isContents) {}

	@Override
	public void dispTocfromtTag(String mid, boolean isContents) {}

	@Override
    public void controllNavigationMenu(boolean isReview) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requested again on every resume, including the first one after onCreate.
		getBaristaToken("", "");
	}


	/**
	 * Back is handled in priority order: close an open search toolbar, then leave the search
	 * layout, then go back in the viewer's web history or finish. The superclass handler runs only
	 * when no viewer fragment is present, hence the lint suppression.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
		if (searchtollbar != null && searchtollbar.isShown()) {
			circleReveal(R.id.searchtoolbar, 1, true, false, false);
		} else if (serachLayout != null && serachLayout.getVisibility() == View.VISIBLE) {
			toolbarDispCHange(true);
		} else if (fragment instanceof MLViewerOnline) {
			MLViewerOnline mWebviewOnlineFragment =
					((MLViewerOnline)fragment);
			if (mWebviewOnlineFragment.mWebView.canGoBack()) {
				((MLViewerOnline) fragment).mWebView.goBack();
			} else {
				finish();
			}
		} else if (fragment instanceof MLViewerOffline) {
			MLViewerOffline mWebviewOfflineFragment =
					((MLViewerOffline)fragment);
			if (mWebviewOfflineFragment.mWebView.canGoBack()) {
				((MLViewerOffline) fragment).mWebView.goBack();
			} else {
				finish();
			}
		}else {
			super.onBackPressed();
		}
	}

	@Override
	public void hideToolbr(boolean isHide) {
		TransitionManager.beginDelayedTransition(mBottomNavigationView);
		TransitionManager.beginDelayedTransition(toolbar);
		// The toolbar is hidden when the argument is false and shown when it is true.
		if(!isHide){
			toolbar.setVisibility(View.GONE);
		}else{
			toolbar.setVisibility(View.VISIBLE);
		}
		// Re-applies the review bar height and behavior after the toolbar change, the same steps
		// as in onCreate.
		CoordinatorLayout content = findViewById(R.id.viewer_coordinatorLayout);
		CoordinatorLayout.LayoutParams reviewlayoutParams = (CoordinatorLayout.LayoutParams) mReviewLayout.getLayoutParams();
		BottomNavigationViewBehavior reviewbehavior = new BottomNavigationViewBehavior();
		reviewlayoutParams.height = BOTTOM_HEIGHT;
		mReviewLayout.requestLayout();
		reviewbehavior.onLayoutChild(content, mReviewLayout, 0);
		reviewlayoutParams.setBehavior(reviewbehavior);
	}

	/**
	 * true restores the title and bottom navigation and sets sub_disp_kind to 0; false shows the
	 * search layout and sets it to 2, the value that onRestoreInstanceState reopens.
	 */
	private void toolbarDispCHange(boolean isToolbar)  {
		if (isToolbar) {
			mToolbarTitleLayout = findViewById(R.id.toolbar_title_field);
			mToolbarTitleLayout.setVisibility(View.VISIBLE);
			if (mMLNoteFragment != null) mMLNoteFragment.setHasOptionsMenu(false);
			serachLayout.setVisibility(View.GONE);
			mBottomNavigationView.setVisibility(View.VISIBLE);
			sub_disp_kind = 0;
		}else {
			mToolbarTitleLayout = findViewById(R.id.toolbar_title_field);
			mToolbarTitleLayout.setVisibility(View.GONE);
			if (mMLNoteFragment != null) mMLNoteFragment.setHasOptionsMenu(true);
			serachLayout.setVisibility(View.VISIBLE);
			mBottomNavigationView.setVisibility(View.GONE);
			sub_disp_kind = 2;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean baseResult = true;

		switch (item.getItemId()) {
			// The home button shows the close icon set in onCreate, so it ends the activity
			// instead of navigating up.
			case android.R.id.home:
				finish();
				break;
			default:
				baseResult = super.onOptionsItemSelected(item);
				break;
		}
		return baseResult;
	}

	@Override
	public void setSearchtollbar() {
		searchtollbar = findViewById(R.id.searchtoolbar);
		if (searchtollbar != null) {
			searchtollbar.inflateMenu(R.menu.menu_search);
			search_menu = searchtollbar.getMenu();

			// The navigation icon closes the search toolbar with circleReveal mode 3 on API 21 and
			// above, and simply hides it on older versions.
			searchtollbar.setNavigationOnClickListener(view1 -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					circleReveal(R.id.searchtoolbar, 3, true, false, false);
				}else {
					searchtollbar.setVisibility(View.GONE);
				}
			});

			item_search = search_menu.findItem(R.id.action_filter_search);

			MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing the search item closes the toolbar with mode 1, the same call
					// onBackPressed makes.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						circleReveal(R.id.searchtoolbar, 1, true, false, false);
					}else {
						searchtollbar.setVisibility(View.GONE);
					}
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
			});
			// The search view is set up only after the menu and its search item exist.
			initSearchView();
		}else {
			Log.d("toolbar", "setSearchtollbar: NULL");
		}
	}


	@SuppressLint("InflateParams")
	private View changeBottomLayout() {
		mReviewLayout.removeAllViews();
		View mainView = null;
		// getReviewModeMenuLayou picks one of three button arrangements; any other value leaves
		// the bar empty and returns null.
		switch (getReviewModeMenuLayou()){
			case 0:
				// Inflating with a non-null root attaches the layout and returns that root, so
				// mainView is mReviewLayout itself and page_count is searched inside it.
				mainView = getLayoutInflater().inflate(R.layout.included_button_lrm_layout, mReviewLayout);
				break;
			case 1:
				mainView = getLayoutInflater().inflate(R.layout.included_button_lmr_layout, mReviewLayout);
				break;
			case 2:
				mainView = getLayoutInflater().inflate(R.layout.included_button_mlr_layout, mReviewLayout);
				break;
			default:
				break;
		}

		mReviewLayout.setVisibility(View.VISIBLE);
		return mainView;
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the toolbar texts, thumbnail URL and page counter text so onRestoreInstanceState
		// can put them back after recreation.
		super.onSaveInstanceState(savedInstanceState);

		// StringやBooleanなど色々格納できるのでActivityでの変数退避に便利
		savedInstanceState.putString("title_text", title_text.getText().toString());
		savedInstanceState.putString("subtitle_text", subtitle_text.getText().toString());
		savedInstanceState.putString("thumb_url", thumb_url);
		savedInstanceState.putString("page_count", page_counter.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// page_counter and the toolbar views are already rebuilt by onCreate when this runs.
		if (savedInstanceState != null) {
			setImageforToolbar(savedInstanceState.getString("thumb_url"));
			if (savedInstanceState.getString("page_count") != null) {
				page_counter.setText(savedInstanceState.getString("page_count"));
			}
			if (savedInstanceState.getString("subtitle_text") != null) {
				subtitle_text.setText(savedInstanceState.getString("subtitle_text"));
			}
			if (savedInstanceState.getString("title_text") != null) {
				title_text.setVisibility(View.VISIBLE);
				title_text.setText(savedInstanceState.getString("title_text"));
			}
			// sub_disp_kind is read from the bundle; the superclass is expected to have stored it,
			// since this class does not.
			switch (savedInstanceState.getInt("sub_disp_kind")){
				case 1:
					// Search is reopened only if it was showing, with the saved query both typed
					// back in and run again.
					if (savedInstanceState.getBoolean("searchViewIsDisplay")) {
						setSearch();
						searchView.setQuery(savedInstanceState.getString("searchViewText"), false);
						searchtollbar.setVisibility(View.VISIBLE);
						item_search.expandActionView();
						serachLayout.setVisibility(View.VISIBLE);
						mMLSearchInnerFragment.doSearch(savedInstanceState.getString("searchViewText"));
						mBottomNavigationView.setVisibility(View.GONE);
						sub_disp_kind = 1;
					}
					break;
				case 2:
					// Case 2 reopens the search layout through toolbarDispCHange(false), which
					// also resets sub_disp_kind to 2.
					serachLayout.setVisibility(View.VISIBLE);
					mBottomNavigationView.setVisibility(View.GONE);
					toolbarDispCHange(false);
					sub_disp_kind = 2;
					break;
				default:
					break;
			}
		}

	}


}
