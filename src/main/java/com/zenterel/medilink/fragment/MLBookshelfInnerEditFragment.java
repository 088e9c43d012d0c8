/*
 * Shows the entries from MLSessionActivity.makeEditArrayData in a vertical list whose rows can be
 * dragged and swiped through an ItemTouchHelper. The view is inflated and wired once and kept in a
 * field. Each onCreateView shows the action bar if it is hidden and rebuilds the list. After that
 * the progress bar is hidden, and the empty messages are shown when there are no rows.
 */
package com.zenterel.medilink.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.EditTitleArrayAdapter;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.SwipeAndDragHelper;

import java.util.ArrayList;
import java.util.Objects;

public class MLBookshelfInnerEditFragment extends Fragment {
    private static final String TAG = "MLBookshelfInnerEditFragment";
    private View view;
    private SwipeRefreshLayout swipeContainer;
    private TextView txtNone1;
    private TextView txtNone2;
    private RecyclerView gridView;
    private ProgressBar progress;
    private ArrayList<BookShelfItem> mArray;
    private EditTitleArrayAdapter adapter;
    private ActionBar ab;

    /**
     * Each call gives a new fragment with an empty argument bundle, and nothing is read back from
     * it.
     */
    public static MLBookshelfInnerEditFragment newInstance() {
        MLBookshelfInnerEditFragment fragment = new MLBookshelfInnerEditFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A cached view is reused on later calls, so the widget lookups and setup below run only
        // once per fragment object.
        if (view == null) {
            view =  inflater.inflate(R.layout.fragment_editbookshelf_inner_view, container, false);

            ab = ((AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar();

            progress = (ProgressBar)view.findViewById(R.id.progress);

            swipeContainer = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
            // Pull-to-refresh is disabled two lines below, so this empty listener receives no
            // gesture.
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

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                gridView.setNestedScrollingEnabled(true);

        }
        // Runs on every onCreateView, also when the view was cached, so the action bar comes back
        // if something hid it.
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
     * Does nothing until both the adapter and the progress bar exist; loadData ensures this by
     * running after the view setup.
     */
    private void dismissProgress(){
        if(adapter != null && progress != null) {
            // The progress bar is hidden once rows are built; an empty list shows the empty messages.
            progress.setVisibility(View.GONE);
            int noneVisibility = adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE;
            txtNone1.setVisibility(noneVisibility);
            txtNone2.setVisibility(noneVisibility);
        }
    }

    private void loadData(){
        // A fresh array is fetched on each call, and the previous adapter and touch helper are
        // replaced, so the list reflects the current session data whenever the view is created.
        mArray = MLSessionActivity.makeEditArrayData();
        adapter = new EditTitleArrayAdapter(mArray, getContext(), getActivity(), gridView);
        // The swipe/drag callback wraps the adapter, and the adapter is handed the resulting
        // ItemTouchHelper back, so the two are linked both ways before the helper is attached to
        // the list.
        SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        adapter.setTouchHelper(touchHelper);
        gridView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(gridView);
        dismissProgress();
        Log.d("test", "atess");

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
}
