/*
 * Shows a read-only bottom sheet listing references read from the Firebase Remote Config key
 * reference_value. It reuses the marker filter layout, hides its filter controls and shows the
 * items in a vertical list. onCreateView builds and caches the view once, and onStart and
 * setUserVisibleHint both rebuild the list through loadData. onCreateDialog stores the dialog in d
 * and sets up the sheet so that reaching STATE_HIDDEN calls handleUserExit and then dismisses the
 * fragment. The back card closes the sheet the same way, by hiding it through its behavior.
 */
package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.ReferenceArrayAdapter;
import com.zenterel.medilink.models.ReferenceItem;
import com.zenterel.medilink.util.ViewUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnerReferenceDialog extends BottomSheetDialogFragment {

    private static final String TAG = "InnerReferenceDialog";
    /**
     * Assigned in onCreateDialog; the back card's listener reads it, so it must be set before that
     * listener runs.
     */
    public Dialog d;
    private Button accsept_button;
    private MaterialButton all_button;
    private MaterialButton zero_button;
    private CardView filter_back;
    private RecyclerView mRecyclerView;

    private View view;

    /**
     * Backing list for the adapter; kept across loadData calls and cleared rather than replaced.
     */
    private ArrayList<ReferenceItem> mArray;

    private ReferenceArrayAdapter adapter;

    public static InnerReferenceDialog newInstance() {
        final InnerReferenceDialog dialog = new InnerReferenceDialog();
        //引数を利用するばあはBundleを生成
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and cached; on a later call the same view is returned with only the accept
        // listener set again.
        if (view == null) {
            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker, container, false);

            // Hides the filter-only controls of the shared layout and retitles it, leaving the
            // list and the back card.
            view.findViewById(R.id.button_layout).setVisibility(View.GONE);

            TextView title = view.findViewById(R.id.textView5);
            title.setText(getString(R.string.ref_title));

            all_button = view.findViewById(R.id.button_all);
            all_button.setVisibility(View.GONE);
            zero_button = view.findViewById(R.id.button_zero);
            zero_button.setVisibility(View.GONE);
            accsept_button = view.findViewById(R.id.accsept_button);
            accsept_button.setVisibility(View.GONE);

            mRecyclerView = view.findViewById(R.id.filter_marker_list);

            filter_back = view.findViewById(R.id.filter_back);
            // Closes by moving the sheet to STATE_HIDDEN; the callback set in onCreateDialog then
            // runs handleUserExit and dismiss.
            filter_back.setOnClickListener( dialogInterface -> {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) d).findViewById(com.zenterel.medilink.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            });

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
            // With clipToPadding off, the 100 dp bottom padding lets the last item scroll clear of
            // the sheet's bottom edge instead of being clipped.
            mRecyclerView.setClipToPadding(false);
            mRecyclerView.setPadding(0, 0, 0, (int) (ViewUtil.density(getContext()) * 100));
        }

        accsept_button.setOnClickListener(v -> {
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    private void loadData() {
        // Reusing and clearing the list keeps repeated loads from onStart and setUserVisibleHint
        // from piling up duplicate entries.
        if(mArray != null){
            mArray.clear();
        }else{
            mArray = new ArrayList<ReferenceItem>();
        }
        try{
            String ref_message;//参考文献のメッセージ
            String reference_messages = FirebaseRemoteConfig.getInstance().getString("reference_value");
            // Expects a JSON array of objects with a string message, a string title and an int
            // category. A parse or missing-key error is caught below and ends the loop. Items read
            // before the error are kept, and the adapter is still set, possibly with an empty
            // list.
            JSONArray refArray = new JSONArray(reference_messages);
            for(int i = 0;i < refArray.length();i++){
                JSONObject json = refArray.getJSONObject(i);
                ref_message = json.getString("message");
                // The regex matches a space, a backslash and the letter n as literal characters,
                // not a newline, and turns each match into <br>. The whole message is then wrapped
                // in <b>. Example: the text "A \nB", with \n as two characters, becomes
                // "<b>A<br>B</b>".
                ref_message = "<b>"+ref_message.replaceAll(" \\\\n", "<br>")+"</b>";
                Log.d(TAG,ref_message);
                //リスト型にデータを入れる
                mArray.add(new ReferenceItem(json.getString("title"),json.getInt("category"),ref_message));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter = new ReferenceArrayAdapter(mArray);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only once onCreateView has set mRecyclerView, since loadData attaches the new
        // adapter to it.
        if (isVisibleToUser && mRecyclerView != null) {
            loadData();
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        d = super.onCreateDialog(savedInstanceState);
        d.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(com.zenterel.medilink.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // Peek height is given in pixels, so it stays 1440 px whatever the screen density.
            behavior.setPeekHeight(1440);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int i) {
                    // Reached both through the back card and through a drag down to hidden; either
                    // path runs handleUserExit and then dismiss.
                    if (i == BottomSheetBehavior.STATE_HIDDEN) {
                        handleUserExit();
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                }
            });
        });
        return d;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Returns false from every touch and nested-scroll hook it overrides and consumes no
     * pre-scroll, so a sheet using this behavior does not react to drags or flings.
     */
    public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
            return false;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        }

        @Override
        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {

        }

        @Override
        public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
            return false;
        }
    }

    final void handleUserExit() {
    }
}
