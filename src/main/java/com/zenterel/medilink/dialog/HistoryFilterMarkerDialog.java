/*
 * A bottom sheet dialog fragment that shows the history filter layout. It hides the marker card
 * and the bookmark and memo switches for write history, and shows them for read history. It is not
 * cancelable, and its sheet is forced back to expanded whenever it is dragged or collapsed. It
 * closes through the back card, the cancel button, or the sheet reaching the hidden state. The
 * activity passed to newInstance is kept in a static field that onDestroy clears; the arguments
 * carry only a flag for whether one was given, and that flag chooses the cancel button's label.
 */
package com.zenterel.medilink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenterel.medilink.R;

/**
 *ドキュメント履歴用フィルター
 */

public class HistoryFilterMarkerDialog extends BottomSheetDialogFragment {

    /**
     * This field is static, so the activity passed to the latest newInstance call is shared by
     * every instance. When no activity was passed, the cancel button shows the alternative label.
     */
    private static Activity mActivity;
    /**
     * Read from the arguments in onCreateView to decide which controls are visible.
     */
    private boolean is_write_history;

    public static HistoryFilterMarkerDialog newInstance(Activity activity, boolean is_write_history) {
        HistoryFilterMarkerDialog f = new HistoryFilterMarkerDialog();

        Bundle args = new Bundle();
        args.putBoolean("is_write_history", is_write_history);
        // Only whether an activity was given is stored in the arguments; the activity itself goes
        // to the static field.
        args.putBoolean("has_activity", activity != null);
        f.setArguments(args);

        mActivity = activity ;

        return f;
    }

    /**
     * フラグメントが作成されたとき
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the field is shared, destroying any instance clears the activity reference for
        // all of them.
        mActivity = null;
    }

    /**
     * フラグメントの作成
     * @param inflater  インフレーター
     * @param container 親画面
     * @param savedInstanceState 保存されたインスタンス
     * @return　view 画面のView
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        is_write_history = getArguments().getBoolean("is_write_history");
        View view = inflater.inflate(R.layout.bottomsheet_history_filter, container, false);

        CardView mFilter_back = (CardView) view.findViewById(R.id.filter_back);

        CardView button_card = (CardView) view.findViewById(R.id.card_fiter_marker);
        Switch button_switch_bookmark = (Switch) view.findViewById(R.id.switch_fiter_bookmark);
        Switch button_switch_memo = (Switch) view.findViewById(R.id.switch_fiter_memo);

        // Write history hides the marker card and both switches; read history shows all three.
        if(is_write_history){
            button_card.setVisibility(View.GONE);
            button_switch_bookmark.setVisibility(View.GONE);
            button_switch_memo.setVisibility(View.GONE);
        } else {
            button_card.setVisibility(View.VISIBLE);
            button_switch_bookmark.setVisibility(View.VISIBLE);
            button_switch_memo.setVisibility(View.VISIBLE);
        }


        // The back card and the cancel button both dismiss the dialog first and then call
        // handleUserExit.
        mFilter_back.setOnClickListener( v -> {
            getDialog().dismiss();
            handleUserExit();
        });

        Button button1 = (Button)view.findViewById(R.id.cansel_button);
        // This default label is replaced just below when has_activity is false.
        button1.setText(R.string.dialog_terms_of_service_ng);
        button1.setOnClickListener( v -> {
            getDialog().dismiss();
            handleUserExit();

            Log.d("debug", "button1, Perform action on click");

        });

        if(!getArguments().getBoolean("has_activity")){
            button1.setText(R.string.dialog_terms_of_service_cansel);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // With cancelable off, the back key and taps outside the sheet do not close the dialog.
        setCancelable(false);

        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            // The sheet is looked up by the material design_bottom_sheet id; the cast and
            // BottomSheetBehavior.from assume it is present once the dialog shows.
            FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(com.zenterel.medilink.R.id.design_bottom_sheet);
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);


            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Reaching the hidden state runs handleUserExit before dismissing, the same
                    // order the buttons use.
                    if(newState == BottomSheetBehavior.STATE_HIDDEN){
                        handleUserExit();
                        dismiss();
                    }
                    // ドラッグや折りたたみでは閉じず、常に展開状態に戻す
                    if(newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_COLLAPSED){
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        });

        return dialog;
    }

    /**
     * Returns false from the touch handlers and from the start of nested scrolling, and does
     * nothing on pre-scroll and stop. A sheet using it therefore neither intercepts nor handles
     * touches or nested scrolls.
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

    final void handleUserExit(){
    }

}
