/*
 * Shows the user's owned, visible bookshelf items in one RecyclerView, built from a
 * MergeRecyclerAdapter that stacks item lists and, in category mode, a heading adapter before each
 * category's list. The saved sort_mode preference picks the layout: 0 orders by local_index, 1
 * groups by the category order read from Remote Config, and 2 orders by the Firestore resume
 * history with the remaining items after it. loadData runs on every resume and after a spinner
 * change, while setUpdateList rebuilds only when the caller asks for a refresh. Views sit in
 * static fields so the static disprefresh can redraw the list, and the options menu also drives
 * the news badge and hides the activity's tab layout and action button.
 */
package com.zenterel.medilink.fragment;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.TitleArrayAdapter;
import com.zenterel.medilink.adapter.TitleSingleViewAdapter;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.IconItem;
import com.zenterel.medilink.util.CountDrawable;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static view fields are overwritten by each onCreateView, so the static helpers always act on
 * the most recently created view.
 */
public class MLBookshelfInnerFragment extends Fragment {

    // params
    private static final boolean is_category_madeby_firebase = true;
    /**
     * Hidden by dismissProgress once the current item adapter has at least one row.
     */
    private static ProgressBar progress;

    private ActionBar actionBar;

    private View view;
    private static RecyclerView gridView;
    private static TextView txtNone1;
    private static TextView txtNone2;
    private Spinner spinner;

    private TitleArrayAdapter adapter;

    /**
     * Public and handed to the activity's loginApi on every loadData, together with the current
     * item adapter.
     */
    public SwipeRefreshLayout swipeContainer;

    /**
     * Set by newInstance only when empty and replaced in onResume, so it points at the fragment
     * that resumed last.
     */
    public static MLBookshelfInnerFragment instance1;


    /**
     * When an instance already exists it is returned as is, so a new segmentedIndex is ignored and
     * the first arguments stay.
     */
    static public MLBookshelfInnerFragment newInstance(int segmentedIndex){
        if(instance1 == null ){
            instance1 = new MLBookshelfInnerFragment();
            Bundle args = new Bundle();
            args.putInt("segmentedIndex", segmentedIndex);
            instance1.setArguments(args);
        }
        return instance1;
    }

    /**
     * Redraws the rows from the data the adapters already hold, without rebuilding them; it does
     * nothing before a view or an adapter exists.
     */
    static public void disprefresh(){
        if(gridView != null && gridView.getAdapter() != null){
            gridView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true); // 回転時にフラグメントを破棄しない

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_bookshelf_inner_view, container, false);

        // requireNonNull throws if the fragment is not attached, and the cast needs the host to be
        // an AppCompatActivity.
        actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();


        progress = view.findViewById(R.id .progress);

        /** make Pull to refresh **/
        swipeContainer = view.findViewById(R.id.swiperefresh);
        // With the network on, the refresh is handed to the activity's token request tagged
        // handle_get_contents; without it the spinner is stopped at once so it does not keep
        // turning.
        swipeContainer.setOnRefreshListener(() -> {
            if (MLSessionActivity.enableNetwork) {
                ((MLMainActivity) getActivity()).getBaristaToken(null, "handle_get_contents");
            } else swipeContainer.setRefreshing(false);
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        txtNone1 = view.findViewById(R.id .txtNoneTitle);
        txtNone2 = view.findViewById(R.id .txtNoneMsg);

        // Both empty-state texts start hidden.
        txtNone1.setVisibility(View.GONE);
        txtNone2.setVisibility(View.GONE);

        gridView = view.findViewById(R.id .gridView);
    // Tells the RecyclerView that item changes never change its own size, so it can skip relayout
    // of itself.
    gridView.setHasFixedSize(true);
    gridView.setLayoutManager(new LinearLayoutManager(getContext()));
    gridView.setClipToPadding(false);
    // Bottom padding is 100 times the density, truncated to int. For example, density 2.625
    // gives 262 px. With clipToPadding off, the last rows can scroll up out of that space.
    gridView.setPadding(0,2,0,(int)(100* ViewUtil.density(getContext())));

    MergeRecyclerAdapter viewAdapter = new MergeRecyclerAdapter(getContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        gridView.setNestedScrollingEnabled(true);

        // ActionBar表示設定
        if (actionBar != null && ! actionBar.isShowing())
            actionBar.show();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // loadData runs before instance1 is reassigned, so the list is rebuilt on every return to
        // this fragment.
        loadData();

        // assignment now resumed inner fragment instance
        MLBookshelfInnerFragment.instance1 = MLBookshelfInnerFragment.this;
    }

    /**
     * Nothing is rebuilt unless isRefresh is true. Modes 0 and 1 fill the merged adapter before it
     * is installed; mode 2 installs the still-empty merged adapter at once and fills it later in
     * the Firestore callback. When isTutorial is true and the fragment is attached, the activity
     * is asked to start its tutorial with the history fragment.
     */
    public void setUpdateList(boolean isRefresh, boolean isTutorial) {

        if (isRefresh) {
            // A missing preference falls back to 1, the category view.
            int sort_mode = MLSessionActivity.pref_login.getInt("sort_mode", 1);

            MergeRecyclerAdapter viewAdapter = new MergeRecyclerAdapter(getContext());

            // sort_mode: 0 ユーザ並び順, 1 カテゴリ別, 2 最近閲覧した順
            switch (sort_mode) {
                case 0:
                    ArrayList<BookShelfItem> items = makeArrayData(null);
                    adapter = new TitleArrayAdapter(items, getContext(), getActivity(), gridView, this);
                    viewAdapter.addAdapter(adapter);
                    break;
                case 1:

                    if (is_category_madeby_firebase) {

                        // A null result means the Remote Config value did not parse, and then no
                        // category sections are added.
                        JSONArray JSONlist = makeCategoryFromFirebase();
                        if (JSONlist != null) {
                            for (int i = 0; i < JSONlist.length(); i++) {
                                try{
                                    String category = JSONlist.getString(i);
                                    // A detached fragment makes requireNonNull throw; the catch
                                    // below logs it and moves on to the next category.
                                    TitleSingleViewAdapter adt = new TitleSingleViewAdapter(Objects.requireNonNull(getContext()), category);

                                    ArrayList<BookShelfItem> list = makeArrayData(category);

                                    // Categories with no owned items get neither a heading nor a
                                    // list. For example, with categories ["A","B"] and nothing
                                    // owned in B, the merged adapter holds only A's heading and
                                    // A's list.
                                    if(list.size() > 0) {
                                        // The adapter field ends up as the last non-empty
                                        // category's list, and that is the one dismissProgress
                                        // checks.
                                        adapter = new TitleArrayAdapter(list, getContext(), getActivity(), gridView, this);

                                        viewAdapter.addAdapter(adt);
                                        viewAdapter.addAdapter(adapter);
                                    }

                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else {
                        // get category list
                        ArrayList<BookShelfItem> categories = makeCategory();

                        // foreach category
                        for (int i = 0; i < categories.size(); i++) {
                            // make title and category name-view
                            String category_name = categories.get(i).getCategory();
                            TitleSingleViewAdapter adt = new TitleSingleViewAdapter(getContext(), category_name);

                            // make Item-cell of each category
                            ArrayList<BookShelfItem> items1 = makeArrayData(category_name);

                            // assign title + item to gridView
                            adapter = new TitleArrayAdapter(items1, getContext(), getActivity(), gridView, this);

                            viewAdapter.addAdapter(adt);
                            viewAdapter.addAdapter(adapter);
                        }
                    }

                    break;
                case 2:

                    // Builds the collection path UsersDatas/<user id>/resume.
                    String docPath1 = "UsersDatas" + File.separator +
                            MLSessionActivity.getUserId_2() + File.separator +
                            "resume";

                    final ArrayList<BookShelfItem> _items1 = new ArrayList<>();

                    // The history comes back newest first by updated_date, which sets the order of
                    // the front of the list.
                    FirebaseFirestore.getInstance()
                            .collection(docPath1)
                            .orderBy("updated_date", Query.Direction.DESCENDING)
                            .get()
                            .addOnCompleteListener((result) -> {
                                // Starts from all owned, visible items in id order; matched ones
                                // are moved out, the rest stay in id order.
                                ArrayList<BookShelfItem> b_items = new ArrayList<>(
                                        MLSessionActivity.realm.where(BookShelfItem.class)
                                                .equalTo("is_undisplay", false)
                                                .equalTo("possession", 1)
                                                .sort("id")
                                                .findAll());


                                // A failed lookup leaves the owned items in id order.
                                List<DocumentSnapshot> documents = result.isSuccessful() ? Objects.requireNonNull(result.getResult()).getDocuments() : new ArrayList<>();
                                // Each history document moves its matching item into _items1 in
                                // history order. For example, owned ids [1,2,3] and history [3,1]
                                // give [3,1], leaving [2] to be appended.
                                for (DocumentSnapshot document : documents) {

                                    HistoryItem old = document.toObject(HistoryItem.class);

                                    for (int i = 0; i < b_items.size(); i++) {
                                        BookShelfItem item = b_items.get(i);
                                        if (item.getId().equals(old.getContents_id())) {
                                            _items1.add(item);
                                            b_items.remove(i);
                                        }
                                    }
                                }
                                // Items never opened are added after the history-ordered ones.
                                for (int i = 0; i < b_items.size(); i++)
                                    _items1.add(b_items.get(i));


                                adapter = new TitleArrayAdapter(_items1, getContext(), getActivity(), gridView, this);
                                viewAdapter.addAdapter(adapter);
                                // The callback runs after the synchronous setAdapter below, so the
                                // list first shows empty and then this filled adapter replaces it.
                                gridView.setAdapter(viewAdapter);



                                dismissProgress();
                                viewAdapter.notifyDataSetChanged();
                            });
                    break;
            }

            // In mode 2 this installs the merged adapter before the Firestore callback has added
            // anything to it.
            gridView.setAdapter(viewAdapter);
            viewAdapter.notifyDataSetChanged();
            dismissProgress();
        }

        if (isTutorial) {
            if (getActivity() != null)
                ((MLMainActivity)getActivity()).setTutorial_1(MLMainActivity.mMLHistoryFragment);
        }
    }

    // 初回に オプションメニューを表示
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The options menu is turned on only once the fragment becomes visible.
        if (isVisibleToUser) {
            setHasOptionsMenu(true);
        }
    }

    // オプションメニューをインフレート 新たに呼ばれる時
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        // Mode 0 uses the user-order menu resource; modes 1 and 2 share the regular one.
        int sort_mode = MLSessionActivity.pref_login.getInt("sort_mode", 1);

        switch (sort_mode) {
            case 0:
                inflater.inflate(R.menu.toolber_menu_bookshelf_sort_usermode, menu);
                break;
            case 1:
            case 2:
                inflater.inflate(R.menu.toolber_menu_bookshelf, menu);
                break;
        }

        // MenuItem(ユーザモード)からSpinnerをキャストする　R.id.spinnerはXMLで記述しているidです
        spinner = (Spinner) menu.findItem(R.id.spinner).getActionView();

        // アダプタにデータを設定する
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                Objects.requireNonNull(getContext()), R.array.bookshelf_sort, R.layout.simple_spinner_item);
        // アイテムを表示する際のレイアウトを設定する
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // SpinnerにAdapterを設定する
        spinner.setAdapter(adapter);

        // ソートモード番号をSpinnerに設定
        spinner.setSelection(MLSessionActivity.pref_login.getInt("sort_mode", 1));

        // アイテムが選択された時のリスナをセット
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A call while the spinner is not focusable only makes it focusable, so a
                // selection fired as the spinner is set up does not reload the list.
                if (!spinner.isFocusable()) {
                    spinner.setFocusable(true);
                } else {
                    // The -1 default makes any position count as a change when nothing is stored.
                    // A real change saves the mode, rebuilds the list, and invalidates the menu so
                    // onCreateOptionsMenu runs again and inflates the menu for the new mode.
                    if (MLSessionActivity.pref_login.getInt("sort_mode", -1) != position) {
                        MLSessionActivity.pref_login.edit().putInt("sort_mode", position).apply();
                        loadData();
                        Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // TabLayout 非表示
        TransitionManager.beginDelayedTransition(MLMainActivity._tabLayout);
        // Each visibility change is animated through the delayed transition started just before
        // it.
        MLMainActivity._tabLayout.setVisibility(View.GONE);

        // Action Button 非表示
        TransitionManager.beginDelayedTransition(MLMainActivity._action_button);
        MLMainActivity._action_button.setVisibility(View.INVISIBLE);


        /****************************** お知らせバッジ ******************************/
        // MenuItem(お知らせ)からLayerDrawableをキャストする
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.infomation).getIcon();

        // Any failure in this block, such as a missing news row or an unparsable date, is
        // swallowed and the badge is left as it was.
        final Realm realm = MLSessionActivity.realm;
        {
            try {
                //　お知らせが未読があるとき
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
                Calendar cal_server = Calendar.getInstance();
                Calendar cal_now = Calendar.getInstance();

                // Reads the stored news entry; if there is none, the next line throws and the
                // catch ends the badge update.
                IconItem bagiicon_date = realm.where(IconItem.class).equalTo("name","news").findFirst();

                // The stored date string must match yyyy/MM/dd HH:mm:ss, otherwise parse throws
                // and the badge is not touched.
                Date _date = format.parse(bagiicon_date.getDate());

                cal_server.setTime(_date);


                CountDrawable bagCount = null;
                // LayerDrawable から、配置済みのバッジ用 Drawable を取得する
                Drawable ld = icon.findDrawableByLayerId(R.id.ic_group_count);
                // バッジ用 CountDrawable のインスタンスが作成済みの場合は再作成しない
                if (ld != null && ld instanceof CountDrawable) bagCount = (CountDrawable) ld;
                else bagCount = new CountDrawable(getContext());

                // The badge shows when the display date is empty or the stored news date is later
                // than the current time; otherwise it is hidden.
                if (bagiicon_date.getDisp_date().equals("") || cal_server.after(cal_now)) {
                    bagCount.setVisible(true, true);
                    // The count is set to a single space rather than a number.
                    bagCount.setCount(" ");

                    // mutate gives this icon its own drawable state, so replacing the layer does
                    // not change other icons that share the same resource.
                    icon.mutate();
                    icon.setDrawableByLayerId(R.id.ic_group_count, bagCount);

                } else {

                    bagCount.setVisible(false, false);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Mode 0 returns every owned, visible item by local_index and ignores category; mode 1 returns
     * that category's owned, visible items by id; any other mode returns null. It opens the
     * default Realm instance and closes it before returning.
     */
    private ArrayList<BookShelfItem> makeArrayData(String category) {

        ArrayList<BookShelfItem> list;
        int sort_mode = MLSessionActivity.pref_login.getInt("sort_mode", 1);
        Realm realm = Realm.getDefaultInstance();

        switch (sort_mode) {
            case 0:
                list = new ArrayList<>(
                        realm.where(BookShelfItem.class)
                                .equalTo("is_undisplay", false)
                                .equalTo("possession", 1)
                                .sort("local_index")
                                .findAll());
                break;
            case 1:
                list = new ArrayList<>(
                        realm.where(BookShelfItem.class)
                                .equalTo("is_undisplay", false)
                                .equalTo("category", category)
                                .equalTo("possession", 1)
                                .sort("id")
                                .findAll());
                break;
            default:
                list = null;
                break;
            }

        realm.close();
        return list;
    }

    /**
     * The cast needs a MergeRecyclerAdapter to be installed already; the current rows are redrawn,
     * then loadData rebuilds the whole list.
     */
    public void searchInCategory(String product) {
        ((MergeRecyclerAdapter) gridView.getAdapter()).notifyDataSetChanged();
        loadData();
    }

    /**
     * Gives one item for each distinct category among visible items, in id order; ownership is not
     * filtered here.
     */
    private ArrayList<BookShelfItem> makeCategory() {

        ArrayList<BookShelfItem> list =
                new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class)
                        .equalTo("is_undisplay", false)
                        .distinct("category")
                        .sort("id")
                        .findAll());
        return list;
    }

    /**
     * Expects the Remote Config string bookshelf_category_sort to look like
     * {"sort_category":["A","B"]}; the array order becomes the section order.
     */
    private JSONArray makeCategoryFromFirebase() {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String sort_category = remoteConfig.getString("bookshelf_category_sort");
        JSONArray JSONlist = null;
        try{
            JSONObject jsonobj = new JSONObject(sort_category);
            JSONlist = jsonobj.getJSONArray("sort_category");

        } catch(Exception e) {
            // カテゴリ設定が読めない場合は null を返す
        }

        return JSONlist;
    }
    /**
     * The progress bar stays up while the last assigned item adapter is empty or has not been
     * created yet.
     */
    private void dismissProgress() {
        if (adapter != null && progress != null && adapter.getItemCount() > 0)
            progress.setVisibility(View.GONE);
    }

    /**
     * loginApi is called every time; on the first call after the app sets is_init_flg, the flag is
     * cleared and the list is not built here.
     */
    private void loadData() {

        ((MLMainActivity) getActivity()).loginApi(swipeContainer, adapter, MLBookshelfInnerFragment.this);

        if (MLMainApplication.is_init_flg) {
            MLMainApplication.is_init_flg = false;
            return;
        }

        /****************************** get from localDB and Firestore ******************************/
        int sort_mode = MLSessionActivity.pref_login.getInt("sort_mode", 1);

        MergeRecyclerAdapter viewAdapter = new MergeRecyclerAdapter(getContext());
        // Stable ids let the RecyclerView keep track of each row across the notifyDataSetChanged
        // calls below.
        viewAdapter.setHasStableIds(true);

        TitleSingleViewAdapter adt;
        ArrayList<BookShelfItem> list;
        ArrayList<BookShelfItem> items1;
        switch (sort_mode) {
            // 0 ユーザ並び順
            // 1 カテゴリ別
            // 2 最近閲覧した順
            case 0:
                items1 = makeArrayData(null);
                adapter = new TitleArrayAdapter(items1, getContext(), getActivity(), gridView, this);
                viewAdapter.addAdapter(adapter);

                gridView.setAdapter(viewAdapter);
                dismissProgress();
                viewAdapter.notifyDataSetChanged();
                break;
            case 1:
                // If the category list is missing or every category is empty, an empty merged
                // adapter is still installed, which clears the earlier rows.
                JSONArray JSONlist = makeCategoryFromFirebase();

                //if categories exist
                if (JSONlist != null) {
                    for (int i = 0; i < JSONlist.length(); i++) {
                        try {
                            String category = JSONlist.getString(i);

                            adt = new TitleSingleViewAdapter(Objects.requireNonNull(getContext()), category);
                            list = makeArrayData(category);

                            if (list.size() > 0) {
                                adapter = new TitleArrayAdapter(list, getContext(), getActivity(), gridView, this);

                                viewAdapter.addAdapter(adt);
                                viewAdapter.addAdapter(adapter);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                gridView.setAdapter(viewAdapter);
                dismissProgress();
                viewAdapter.notifyDataSetChanged();
                break;
            case 2:
                String _docPath1 = "UsersDatas" + File.separator +
                        MLSessionActivity.getUserId_2() + File.separator +
                        "resume";

                final ArrayList<BookShelfItem> _items1 = new ArrayList<>();

                // Unlike setUpdateList, nothing is installed until the query completes, so the
                // earlier adapter stays on screen until then.
                FirebaseFirestore.getInstance()
                        .collection(_docPath1)
                        .orderBy("updated_date", Query.Direction.DESCENDING)
                        .get()
                        .addOnCompleteListener((result) -> {
                            ArrayList<BookShelfItem> b_items = new ArrayList<>(
                                    MLSessionActivity.realm.where(BookShelfItem.class)
                                            .equalTo("is_undisplay", false)
                                            .equalTo("possession", 1)
                                            .sort("id")
                                            .findAll());

                            // A failed lookup leaves the owned items in id order.
                            List<DocumentSnapshot> documents = result.isSuccessful() ? Objects.requireNonNull(result.getResult()).getDocuments() : new ArrayList<>();

                            for (DocumentSnapshot document : documents) {

                                HistoryItem old = document.toObject(HistoryItem.class);

                                for (int i = 0; i < b_items.size(); i++) {
                                    BookShelfItem item = b_items.get(i);
                                    if (item.getId().equals(old.getContents_id())) {
                                        _items1.add(item);
                                        b_items.remove(i);
                                    }
                                }
                            }
                            // Items with no history entry follow the history-ordered ones, still
                            // in id order.
                            _items1.addAll(b_items);

                            adapter = new TitleArrayAdapter(_items1, getContext(), getActivity(), gridView, this);
                            viewAdapter.addAdapter(adapter);
                            gridView.setAdapter(viewAdapter);

                            dismissProgress();
                            viewAdapter.notifyDataSetChanged();
                        });
                break;
        }
        Log.d("test", "atess");
    }


}
