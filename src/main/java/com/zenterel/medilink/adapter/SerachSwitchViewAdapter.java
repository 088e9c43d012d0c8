/*
 * Renders search-option rows from SearchSettingModel items, and each item's mode picks the
 * control: modes 0 and 1 show a button, mode 2 shows a switch. Each control ends by calling
 * getSearchData on the result fragment with the search text given at construction and the
 * arguments 0 and true, so acting on a row reruns the search. Mode 1 first turns on online search
 * through MLSessionActivity, and mode 2 stores the switch state as the online-search purchase
 * flag. A static isTouched flag is set by touch events and read by the checked-change listener, so
 * only user toggles start a search.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;
import com.zenterel.medilink.models.SearchSettingModel;
import com.zenterel.medilink.util.ItemClickListener;

import java.util.ArrayList;

public class SerachSwitchViewAdapter extends RecyclerView.Adapter<SerachSwitchViewAdapter.ViewHolder> {

    // エレメントの属性
    private Context mContext;
    private ArrayList<SearchSettingModel> section_name;
    private MLSearchInnerResultFragment mMLSearchInnerResultFragment;
    private String search_text;
    /**
     * Static, so it is shared by every instance of this adapter and by every switch row; a touch
     * sets it and the next checked change that reads it clears it.
     */
    private static Boolean isTouched = false;
    private static final String TAG = "SerachSwitchViewAdapter";


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // 各ビューを保持するためのプロパティ
        public LinearLayout section_layout;
        public TextView section_name;
        private Switch switchCompat2;
        public MaterialButton mButton;
        public String tag;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);

            // 各ビューの参照を取得
            section_layout = (LinearLayout) itemView.findViewById(R.id.section_layout);
            section_name = (TextView) itemView.findViewById(R.id.section_name);
            mButton = itemView.findViewById(R.id.okButton);
            switchCompat2 = itemView.findViewById(R.id.okSwitch);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }

    // 引数付きコンストラクタ
    public SerachSwitchViewAdapter(Context c, ArrayList<SearchSettingModel> data, MLSearchInnerResultFragment mMLSearchInnerResultFragment, String search_text) {
        this.mContext = c;
        this.section_name = data;
        this.mMLSearchInnerResultFragment = mMLSearchInnerResultFragment;
        this.search_text = search_text;
    }

    // ViewHolderを生成
    public SerachSwitchViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_onoff_section, parent, false);
        return new SerachSwitchViewAdapter.ViewHolder(view);
    }

    // ViewHolderがリストビューに設定された時の処理
    @Override
    public void onBindViewHolder(SerachSwitchViewAdapter.ViewHolder holder, int position) {

        try {
            SearchSettingModel searchSettingModel = section_name.get(position);
            holder.section_name.setText(searchSettingModel.section_name_text);

            // A mode other than 0, 1 or 2 matches no case, so the row keeps the visibility and
            // listeners left by its previous binding.
            switch (searchSettingModel.mode) {

                case 0:

                    holder.mButton.setVisibility(View.VISIBLE);
                    holder.switchCompat2.setVisibility(View.GONE);
                    holder.mButton.setText(section_name.get(position).button_text);
                    // Reruns the search with the stored text and leaves the online-search setting
                    // as it is, unlike mode 1.
                    holder.mButton.setOnClickListener(view -> mMLSearchInnerResultFragment.getSearchData(search_text, 0, true));
                    break;

                case 1:

                    holder.mButton.setVisibility(View.VISIBLE);
                    holder.switchCompat2.setVisibility(View.GONE);
                    holder.mButton.setText(section_name.get(position).button_text);
                    holder.mButton.setOnClickListener(view -> {

                        // Set before the search call, so the rerun already sees online search
                        // enabled.
                        MLSessionActivity.setOnlineSearch(true);
                        mMLSearchInnerResultFragment.getSearchData(search_text, 0, true);

                    });
                    break;

                case 2:
                    holder.mButton.setVisibility(View.GONE);
                    holder.switchCompat2.setVisibility(View.VISIBLE);
                    // setChecked runs before the new listener below is attached, but a listener
                    // left from an earlier binding of this recycled holder can still receive this
                    // change; isTouched is normally false at this point, so that change starts no
                    // search.
                    holder.switchCompat2.setChecked(MLSessionActivity.getOnlineSearchPurchase());

                    Log.d(TAG, "getOnlineSearchPurchase() = " + MLSessionActivity.getOnlineSearchPurchase());

                    // ユーザー操作による切り替えかどうかを判定するため、タッチを記録する
                    holder.switchCompat2.setOnTouchListener((view, motionEvent) -> {

                        isTouched = true;
                        return false;
                    });

                    holder.switchCompat2.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        Log.d(TAG, "isTouched = " + isTouched);
                        Log.d(TAG, "isChecked = " + isChecked);

                        // A change made by code, such as setChecked during binding, arrives with
                        // isTouched false and is ignored; a user toggle clears the flag so the
                        // next programmatic change is ignored again.
                        if (isTouched) {
                            isTouched = false;
                            if (isChecked) {
                                MLSessionActivity.setOnlineSearchPurchase(true);
                                // setSelected only changes the view's selected state, which
                                // state-based drawables use; the checked state already equals
                                // isChecked.
                                holder.switchCompat2.setSelected(true);

                            } else {
                                MLSessionActivity.setOnlineSearchPurchase(false);
                                holder.switchCompat2.setSelected(false);

                            }
                            // Runs after the purchase flag is stored, so the search reads the new
                            // value.
                            mMLSearchInnerResultFragment.getSearchData(search_text, 0, true);
                        }
                    });

                    break;
            }

        } catch (Exception exception) {
            // A failure in any branch is printed, and the row keeps whatever it was showing.
            exception.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return section_name.size();
    }
}
