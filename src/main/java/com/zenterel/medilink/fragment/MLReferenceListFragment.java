/*
 * Lists the level-1 entries stored in the default Realm as a table of contents in a fast-scrolled
 * vertical list. The view is inflated once per instance, and the list is rebuilt by loadData on
 * every onStart and whenever the page becomes visible after its view exists. Each load opens a
 * Realm instance and keeps it in mRealm, closing the one from the previous load, and onDestroy
 * closes the last.
 */
package com.zenterel.medilink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.ReferenceTocArrayAdapter;
import com.zenterel.medilink.dialog.HistoryFilterDialog;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.util.RecyclerFastScroller;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MLReferenceListFragment extends Fragment
{
	private static final String TAG = "FilterContents";
	private static final int SERACH_CONTENTS = 0;
	private static final int SERACH_ALL = 1;
	/**
	 * Parallel to sort_order: level descending, then title and refbody ascending. Since the query
	 * keeps only level 1, the first key never separates rows and the order is by title, then
	 * refbody.
	 */
	private static final String[] sort_key= {
			"level",
			"title",
			"refbody" };
	private static final Sort[] sort_order= { Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, };
	private View view;
	private ArrayList<SearchIItem> mArray;
	private ReferenceTocArrayAdapter adapter;
	private RecyclerView mRecyclerView;
	private HistoryFilterDialog mHistoryFilterDialog;
	private String contents_id;
	private boolean is_write_history;
	private Realm mRealm;

	public static MLReferenceListFragment newInstance(String contents_Id)
	{
		MLReferenceListFragment fragment = new MLReferenceListFragment();
		Bundle args = new Bundle();
		args.putString("contents_id",contents_Id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// newInstance stores no such key, and Bundle.getBoolean returns false for a missing one.
		is_write_history =getArguments().getBoolean("is_write_history");
		contents_id = getArguments().getString("contents_id");
		if(view==null)
		{
			view = inflater.inflate(R.layout.reference_list, container ,false);
			this.mRecyclerView = view.findViewById(R.id.filter_marker_list);
			RecyclerFastScroller fastScroller = (RecyclerFastScroller) view.findViewById(R.id.fast_scroller);
			fastScroller.setRecyclerView(mRecyclerView);
			//Layout Manager
			LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getContext());
			mRecyclerView.setLayoutManager(linearLayoutManager1);
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
			mRecyclerView.setClipToPadding(false);
			// Adds 100dp of bottom padding, and clipping is off so the
			// last rows can scroll clear of it.
			mRecyclerView.setPadding(0,0,0, (int)(ViewUtil.density(getContext())* 100));
			mRecyclerView.setHasFixedSize(true);
		}

		return view;
	}

	
	@Override
	public void onStart()
	{
		super.onStart();
		loadData();
	}
	private void loadData(){
		if(mArray != null){
			mArray.clear();
		}  else{
			mArray = new ArrayList<>();
		}
		Realm realm = Realm.getDefaultInstance();
		// The ArrayList copies references to managed Realm objects, which can only be read while
		// their Realm is open; that is why realm is kept below instead of being closed here.
		mArray = new ArrayList<>(realm.where(SearchIItem.class)
				.equalTo("level",1)
				.sort(sort_key, sort_order)
				.findAll());
		adapter = new ReferenceTocArrayAdapter(mArray,getContext(), getActivity(), mRecyclerView);
		mRecyclerView.setAdapter(adapter);
		// The previous instance is closed only after the recycler has been given the adapter over
		// the new list.
		if (mRealm != null) {
			mRealm.close();
		}
		mRealm = realm;
		dismissProgress();
	}

	@Override
	public void onDestroy()
	{
		if (mRealm != null) {
			mRealm.close();
			mRealm = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the sort_category array from the remote config string, or null when the string is
	 * not valid JSON or lacks that key, since the exception is swallowed.
	 */
	private JSONArray makeCategoryFromFirebase(){
		FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		String scamBookSortSource = mFirebaseRemoteConfig.getString("bookshelf_category_sort");
		JSONObject obj= null;
		JSONArray jsonArray = null;
		try {
			obj = new JSONObject(scamBookSortSource);
			jsonArray = obj.getJSONArray("sort_category");
		} catch (Exception e) {
		}
		return  jsonArray;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (mHistoryFilterDialog!=null) {
				// Acts only on a dialog already set; its pager height is reset to wrap its
				// content.
				ViewGroup.LayoutParams params = mHistoryFilterDialog._viewPager.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mHistoryFilterDialog._viewPager.setLayoutParams(params);
			}
			// mRecyclerView is set only in onCreateView, and loadData sets an adapter on it, so a
			// hint that arrives earlier skips the load.
			if (mRecyclerView != null) {
				loadData();
			}
		}
	}
	
	
	private void dismissProgress()
	{
	}
	
	private void handleUserExit()
	{
	}
}
