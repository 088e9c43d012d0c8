/*
 * Lists bookshelf entries in a mode taken from the "mode" argument: 0 shows files for deletion, 2
 * the edit list and 3 entries for bulk download, and only modes 0 and 3 get a toolbar action. The
 * static id list mBookshelfDelete is the shared selection. It is cleared when the view is first
 * built, handed to DeleteFileLorder when deletion is confirmed, and queried in Realm for bulk
 * download. Confirming a delete in the bottom sheet locks the orientation and the sheet until the
 * loader reports back, then the list is reloaded and the controls restored. Bulk download first
 * checks the summed file sizes against free inner storage.
 */
package com.zenterel.medilink.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLEditBookshelfActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FileDeleteTitleArrayAdapter;
import com.zenterel.medilink.loader.DeleteFileLorder;
import com.zenterel.medilink.models.BookShelfItem;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Objects;

public class MLBookshelfInnerFileDeleteFragment extends Fragment {
    private static final String TAG = "FileDeleteFragment";
    private View view;
    private SwipeRefreshLayout swipeContainer;
    private TextView txtNone1;
    private TextView txtNone2;
    /**
     * Public and static, so it outlives any one fragment and is the same list that the loader
     * callbacks and the Realm query read. It is cleared on first inflation and after each delete
     * run.
     */
    public static ArrayList<String> mBookshelfDelete = new ArrayList<>();
    private RecyclerView gridView;
    private ProgressBar progress;
    private ArrayList<BookShelfItem> mArray;
    private FileDeleteTitleArrayAdapter adapter;
    private ActionBar ab;
    /**
     * Read from the arguments on each onCreateView. It picks the data source in loadData and the
     * menu in onCreateOptionsMenu.
     */
    private int mode;
    private MLCustomBottomSheetDialog mBottomSheetDialog;
    private LinearLayout progressBar_background;
    private LinearLayout delete_do;
    private LinearLayout delete_cansel;
    /**
     * The same id serves every delete run, and the finished loader is destroyed so the next run
     * starts a new one.
     */
    private static final int LOADER_ID = 0;
    private Activity mActivity;

    /**
     * The mode is stored in the arguments so it survives when the system recreates the fragment.
     */
    public static MLBookshelfInnerFileDeleteFragment newInstance(int mode) {
        MLBookshelfInnerFileDeleteFragment fragment = new MLBookshelfInnerFileDeleteFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode );
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object and its cached view across configuration changes, which is why
        // onCreateView checks view before inflating.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = this.getArguments();
        // Throws if the fragment was built without arguments, that is, not through newInstance.
        mode = Objects.requireNonNull(b).getInt("mode");
        mActivity = getActivity();

        if (view == null) {
            view =  inflater.inflate(R.layout.fragment_editbookshelf_inner_view, container, false);

            ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();

            progress = (ProgressBar)view.findViewById(R.id.progress);

            swipeContainer = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
            swipeContainer.setOnRefreshListener(() -> { });
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
            swipeContainer.setEnabled(false);

            txtNone1 = (TextView)view.findViewById(R.id.txtNoneTitle);
            txtNone2 = (TextView)view.findViewById(R.id.txtNoneMsg);
            txtNone1.setVisibility(View.GONE);
            txtNone2.setVisibility(View.GONE);

            gridView = (RecyclerView)view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            gridView.setPadding(0,2,0,2);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gridView.setNestedScrollingEnabled(true);
            }

            // The options menu and the selection reset happen only on the first inflation, so
            // later calls keep the current selection.
            setHasOptionsMenu(true);
            mBookshelfDelete.clear();
        }
        if (ab != null && !ab.isShowing())
            ab.show();


        loadData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hands orientation control back to the system once a delete run ends.
     */
    private void setScreenUnFix(){
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Pins the activity to whichever of landscape or portrait it is in now. An undefined
     * orientation leaves the request unchanged.
     */
    private void setScreenFix(){
        int nowOrientation = getResources().getConfiguration().orientation;
        if (nowOrientation == Configuration.ORIENTATION_LANDSCAPE){
            Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (nowOrientation == Configuration.ORIENTATION_PORTRAIT){
            Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private class StringResourceLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
        /**
         * This is the same list object as the outer static field, so clearing it here empties the
         * shared selection.
         */
        private ArrayList<String> mBookshelfDelete;
        public StringResourceLoaderCallbacks(ArrayList<String> bookshelfDelete) {
            mBookshelfDelete = bookshelfDelete;
        }

        @Override
        public Loader<String> onCreateLoader(int i, Bundle bundle) {
            return new DeleteFileLorder(getActivity(), mBookshelfDelete);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String hoge) {
            // Destroying the loader lets the next initLoader with LOADER_ID create a new
            // DeleteFileLorder instead of returning this finished one.
            LoaderManager.getInstance(MLBookshelfInnerFileDeleteFragment.this).destroyLoader(loader.getId());
            // The list is reloaded before the controls are restored, so the refreshed rows are in
            // place when the sheet closes.
            loadData();
            // Any failure while restoring, such as a view field still null, is printed, and the
            // steps after it are skipped.
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(View.GONE);
                mBookshelfDelete.clear();
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                Objects.requireNonNull(gridView.getAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            // Performs the same restore as after a finished load, but without reloading the list.
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(View.GONE);
                mBookshelfDelete.clear();
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                Objects.requireNonNull(gridView.getAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void doDeleteFiles(){
        // A new sheet is built on each request, and the fields below point at its views so the
        // loader callbacks can restore them.
        mBottomSheetDialog = new MLCustomBottomSheetDialog(mActivity);
        View sheetView = mActivity.getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
        mBottomSheetDialog.setContentView(sheetView);
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        // The peek height is given in pixels.
        mBehavior.setPeekHeight(1440);

        progressBar_background = (LinearLayout)sheetView.findViewById(R.id.progressBar_background);
        progressBar_background.setVisibility(View.GONE);

        ImageView do_image = (ImageView)sheetView.findViewById(R.id.dialog_do_image);
        ImageView cansel_image= (ImageView)sheetView.findViewById(R.id.dialog_cansel_image);
        // The logout sheet layout is reused here, so its icons are hidden and its three texts
        // replaced with the delete wording.
        do_image.setVisibility(View.GONE);
        cansel_image.setVisibility(View.GONE);

        TextView dialogText = (TextView)sheetView.findViewById(R.id.dialog_message);
        dialogText.setText(getString(R.string.dialog_delete_file_message));
        TextView dialogText_do = (TextView)sheetView.findViewById(R.id.dialog_do_message);
        dialogText_do.setText(getString(R.string.dialog_delete_file_do_message));
        TextView dialogText_cansel = (TextView)sheetView.findViewById(R.id.dialog_cansel_message);
        dialogText_cansel.setText(getString(R.string.dialog_delete_file_cansel_message));


        delete_do = (LinearLayout)sheetView.findViewById(R.id.fragment_bottom_logout_do);
        delete_cansel = (LinearLayout)sheetView.findViewById(R.id.fragment_bottom_logout_cansel);

        delete_do.setOnClickListener(view -> {
            // Order matters: the orientation is pinned, the sheet made non-cancelable and both
            // buttons disabled before the loader starts. The run then cannot be started twice or
            // cut short by a rotation until the callbacks undo all of it.
            setScreenFix();
            progressBar_background.setVisibility(View.VISIBLE);
            mBottomSheetDialog.setCancelable(false);

            delete_do.setEnabled(false);
            delete_cansel.setEnabled(false);

            Bundle queryBundle = new Bundle();
            queryBundle.putString("hoge", "hoge");
            // initLoader starts a loader only when none exists under LOADER_ID, and the callbacks
            // receive the shared selection list.
            LoaderManager.getInstance(MLBookshelfInnerFileDeleteFragment.this).initLoader(LOADER_ID, null, new StringResourceLoaderCallbacks(mBookshelfDelete));
        });

        // Cancelling only closes the sheet and leaves the selection as it is.
        delete_cansel.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();
    }

    /**
     * Only the progress bar is handled here, and the empty-list messages stay hidden.
     */
    private void dismissProgress(){
        if (adapter != null && progress != null)
            progress.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                doDeleteFiles();
                return true;
            case R.id.all_download:
                // Null comes back when nothing is selected, the sizes sum to zero, the storage
                // size is unknown or space is short, and in those cases the activity stays open.
                ArrayList<BookShelfItem> allDowonloadArray = is_alldownloadEnable();
                if (allDowonloadArray != null){
                    ((MLDownloadActivity)Objects.requireNonNull(getActivity())).startAllDownload(allDowonloadArray);
                    getActivity().finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inside, call inflater.inflate to inflate our menu.
        switch (mode){
            case 0:
                inflater.inflate(R.menu.toolber_menu_file_delete, menu);
                break;
            case 3:
                inflater.inflate(R.menu.toolber_menu_file_all_download, menu);
                break;
            default:
                break;
        }
    }

    private ArrayList<BookShelfItem> is_alldownloadEnable() {
        RealmResults<BookShelfItem> mShelf;
        ArrayList<BookShelfItem> allDownloadArray;
        Realm realm = Realm.getDefaultInstance();
        try {
            // Only items whose id is in the selection are fetched. copyFromRealm detaches them so
            // they stay usable after the realm is closed below.
            mShelf = realm.where(BookShelfItem.class).in("id", mBookshelfDelete.toArray(new String[0])).findAll();
            allDownloadArray = new ArrayList<>(realm.copyFromRealm(mShelf));
        } finally {
            realm.close();
        }
        // Sizes are parsed as whole numbers that the logs treat as MB, and a size string that is
        // not an integer throws NumberFormatException.
        int file_size = 0;
        int free_size = 0;
        for (int i = 0; i < allDownloadArray.size(); i++) {
            file_size += Integer.parseInt(allDownloadArray.get(i).getFile_size());
        }
        // With nothing selected, or all sizes zero, no storage check runs and null is returned
        // without any message.
        if (file_size > 0){
            MLDownloadActivity.getExtraStorageSize();
            String totalBites = MLDownloadActivity.getInnerStporageSize();
            if (totalBites != null) {
                // The storage string is split on ':', and its second field, scaled by 1000, is the
                // free size compared below.
                String[] StorageSize = totalBites.split(":");
                Log.d(TAG, "free size = " + (float) (Float.parseFloat(StorageSize[1]) * 1000) + " MB");
                Log.d(TAG, "file_size = " + file_size + " MB");
                free_size = (int) (Float.parseFloat(StorageSize[1]) * 1000);
                // A margin of 400 is added, and free space must be strictly larger. Example: sizes
                // 120 and 300 give 420, so more than 820 is needed. A second field of 1.5 gives
                // 1500 and passes, while 0.5 gives 500 and shows the error snackbar.
                file_size += 400;
                if(free_size > file_size)
                    return allDownloadArray;
                else {
                    Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content),
                            getActivity().getString(R.string.app_inner_error_6),
                            Snackbar.LENGTH_SHORT).show();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Modes 0 and 3 also ask the host MLEditBookshelfActivity to refresh its graph. A mode other
     * than 0, 2 or 3 keeps the previous adapter, which is null on the first load.
     */
    private void loadData(){
        switch (mode) {
            case 0:
                mArray = MLSessionActivity.getFileDeleteArray();
                adapter = new FileDeleteTitleArrayAdapter(mArray, getContext(), getActivity(), gridView, 0);
                ((MLEditBookshelfActivity) mActivity).updateGraph();
                break;
            case 2:
                mArray = MLSessionActivity.makeEditArrayData();
                adapter = new FileDeleteTitleArrayAdapter(mArray, getContext(), getActivity(), gridView, 2);
                break;
            case 3:
                mArray = MLSessionActivity.getAllDownloadArray();
                adapter = new FileDeleteTitleArrayAdapter(mArray, getContext(), getActivity(), gridView, 3);
                ((MLEditBookshelfActivity) mActivity).updateGraph();
                break;
        }
        // dismissProgress runs after the adapter is set, so the progress bar stays visible only
        // when no adapter was built.
        gridView.setAdapter(adapter);
        dismissProgress();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
}
