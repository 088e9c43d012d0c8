/*
 * Hosts either the settings screen or the information screen, chosen by the boolean extra
 * "is_information". It registers a connectivity broadcast receiver in onStart and removes it in
 * onStop, using the receiver field to avoid registering twice. doChangeSetting opens a bottom
 * sheet for one of four on/off preferences, selected by type 0 to 3, and writes the choice through
 * setters inherited from the base activity. The back button and the toolbar's up arrow finish the
 * activity differently depending on the mode.
 */
package com.zenterel.medilink;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.fragment.MLInfoInnerFragment;
import com.zenterel.medilink.fragment.MLSettingInnerFragment;

import java.util.Objects;

public class MLSettingActivity extends SplashedActivity
{
	/**
	 * Non-null exactly while a receiver is registered; onStart tests it before registering and
	 * onStop resets it after unregistering.
	 */
	private ConnectionReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mlsetting);

		// Status bar and navigation bar colours can only be set from API 21 onwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_background));
			getWindow().setNavigationBarColor(getResources().getColor(R.color.toolbar_background));
		}

        Bundle b = this.getIntent().getExtras();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// requireNonNull makes the activity fail at startup if it is launched with no extras at
		// all, so callers must pass a Bundle even for settings mode.
		if(Objects.requireNonNull(b).getBoolean("is_information",false)){
			toolbar.setTitle(getString(R.string.information_title));
		}else{
			toolbar.setTitle(getString(R.string.setting_title));
		}
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);


		FragmentManager fragmentManager = getSupportFragmentManager();
		try {
			// The pop is queued rather than run at once, and any exception from the fragment
			// manager is printed so onCreate still continues.
			fragmentManager.popBackStack("SettingBackStack", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (b.getBoolean("is_information",false)) {
			dispinfo();
		}else {

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			MLSettingInnerFragment innerFragment = MLSettingInnerFragment.newInstance();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Because the fragment is added to the back stack, the first back press in settings
			// mode pops it and leaves the container empty instead of finishing.
			transaction.replace(R.id.main_contents, innerFragment, "FugaBackStack");
			transaction.addToBackStack("FugaBackStack");

			transaction.commit();
		}


	}

	@Override
	public void onBackPressed() {

		Bundle b = this.getIntent().getExtras();

		// In information mode back finishes the activity directly, bypassing the back stack entry
		// that dispinfo added.
		if(Objects.requireNonNull(b).getBoolean("is_information",false)){
			this.finish();
		}else{
			super.onBackPressed();
		}
	}



	@Override
	public void onStart(){

		super.onStart();

		//条件（２）インテントフィルター
		if(receiver == null){

			this.initConnectCheck();

			final IntentFilter filter =
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// This local variable shadows the field; it is copied into the field before
			// registration so onStop can find it.
			final ConnectionReceiver receiver = new ConnectionReceiver(this);
			this.receiver = receiver;

			//条件（２）レシーバ登録
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// Runs on every resume, not only on first creation, always with two empty strings.
		this.getBaristaToken("","");

	}

	@Override
	public void onStop(){

		//条件（３）レシーバの開放
		if(this.receiver != null){
			try {
				// If unregistering throws, the field keeps its value, and the next onStart will
				// skip registration because the receiver is not null.
				unregisterReceiver(this.receiver);
				this.receiver = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow finishes in both modes, unlike back in settings mode, which pops the
			// fragment first.
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void dispinfo(){

		FragmentManager fragmentManager = this.getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		MLInfoInnerFragment innerFragment = MLInfoInnerFragment.newInstance();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Unlike the settings fragment, no tag is given, but it uses the same back stack name.
		transaction.replace(R.id.main_contents, innerFragment);
		transaction.addToBackStack("FugaBackStack");

		transaction.commit();
	}

	/**
	 * The type selects the preference: 0 online search, 1 resume, 2 Wi-Fi only, 3 pull to refresh.
	 * Any other value leaves the layout's default texts, and both rows then only dismiss the
	 * sheet.
	 */
	@Override
	public void doChangeSetting(int type){

		// ボトムシート
		mBottomSheetDialog = new MLCustomBottomSheetDialog(this);
		View sheetView = this.getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
		mBottomSheetDialog.setContentView(sheetView);

		// The sheet view gains its parent only after setContentView, and from needs that parent,
		// so the order of these calls matters.
		BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
		// The peek height is in pixels; for example, 1440 covers a full 1440-pixel-tall screen but
		// only part of a taller one.
		mBehavior.setPeekHeight(1440);

		progressBar_background = (LinearLayout) sheetView.findViewById(R.id.progressBar_background);
		progressBar_background.setVisibility(View.GONE);
		ImageView do_image = (ImageView) sheetView.findViewById(R.id.dialog_do_image);
		do_image.setVisibility(View.GONE);
		ImageView cansel_image = (ImageView) sheetView.findViewById(R.id.dialog_cansel_image);
		cansel_image.setVisibility(View.GONE);
		ImageView checkImg = (ImageView) sheetView.findViewById(R.id.check_image);
		ImageView checkImg2 = (ImageView) sheetView.findViewById(R.id.check_image2);

		TextView messageText = (TextView) sheetView.findViewById(R.id.dialog_message);
		TextView doMessageText = (TextView) sheetView.findViewById(R.id.dialog_do_message);
		TextView canselMessageText = (TextView) sheetView.findViewById(R.id.dialog_cansel_message);
		switch (type) {
			case 0:
				messageText.setText(getString(R.string.dialog_search_message));
				doMessageText.setText(getString(R.string.dialog_do_search));
				canselMessageText.setText(getString(R.string.dialog_cansel_search));
				// checkImg marks the "do" row as the current state when the preference is on;
				// checkImg2 marks the cancel row when it is off.
				if(this.getOnlineSearch()){
					checkImg.setVisibility(View.VISIBLE);
					checkImg2.setVisibility(View.GONE);
				}else{
					checkImg.setVisibility(View.GONE);
					checkImg2.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				messageText.setText(getString(R.string.dialog_resume_message));
				doMessageText.setText(getString(R.string.dialog_do_resume));
				canselMessageText.setText(getString(R.string.dialog_cansel_resume));
				if(this.getResumeToggle()){
					checkImg.setVisibility(View.VISIBLE);
					checkImg2.setVisibility(View.GONE);
				}else{
					checkImg.setVisibility(View.GONE);
					checkImg2.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				messageText.setText(getString(R.string.dialog_only_wifi_message));
				doMessageText.setText(getString(R.string.dialog_do_only_wifi));
				canselMessageText.setText(getString(R.string.dialog_cansel_only_wifi));
				if(this.getOnlyWifiToggle()){
					checkImg.setVisibility(View.VISIBLE);
					checkImg2.setVisibility(View.GONE);
				}else{
					checkImg.setVisibility(View.GONE);
					checkImg2.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				messageText.setText(getString(R.string.dialog_pulltorefresh_message));
				doMessageText.setText(getString(R.string.dialog_do_pulltorefresh));
				canselMessageText.setText(getString(R.string.dialog_cansel_pulltorefresh));
				if(this.getPullToRefreshToggle()){
					checkImg.setVisibility(View.VISIBLE);
					checkImg2.setVisibility(View.GONE);
				}else{
					checkImg.setVisibility(View.GONE);
					checkImg2.setVisibility(View.VISIBLE);
				}
				break;
		}

		delete_do = (LinearLayout) sheetView.findViewById(R.id.fragment_bottom_logout_do);
		delete_cansel = (LinearLayout) sheetView.findViewById(R.id.fragment_bottom_logout_cansel);

		// The lambda captures type, so each sheet writes only the preference it was opened for.
		delete_do.setOnClickListener(v -> {
			switch (type) {
				case 0:
					setOnlineSearch(true);
					break;
				case 1:
					setResumeToggle(true);
					break;
				case 2:
					setOnlyWifiToggle(true);
					// Changing the Wi-Fi-only preference also reapplies the download network so
					// the new rule takes effect immediately.
					this.setDwonloadNetWork();
					break;
				case 3:
					setPullToRefreshoggle(true);
					break;
			}
			mBottomSheetDialog.dismiss();
		});



		// The cancel row writes false rather than leaving the value unchanged, so tapping it
		// always turns the preference off.
		delete_cansel.setOnClickListener(v -> {

			switch (type) {
				case 0:
					setOnlineSearch(false);
					break;
				case 1:
					setResumeToggle(false);
					break;
				case 2:
					setOnlyWifiToggle(false);
					this.setDwonloadNetWork();
					break;
				case 3:
					setPullToRefreshoggle(false);
					break;
			}
			mBottomSheetDialog.dismiss();
		});

		// Each call creates a new dialog and overwrites the inherited field, so only the most
		// recent sheet is reachable through it.
		mBottomSheetDialog.show();


	}

	
}
