/*
 * Shows a list of search-history entries in a RecyclerView, one row per SearchIItemFirestore, with
 * the entry's keyword as the row text. Each row's delete icon passes that entry to the fragment's
 * deleteHistoryData. A tap or a long tap on the row passes the keyword to setmSearchViewText. The
 * adapter keeps the list reference it was given, so the item count and positions follow whatever
 * that list holds when RecyclerView asks.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLSearchInnerFragment;
import com.zenterel.medilink.models.SearchIItemFirestore;
import com.zenterel.medilink.util.ItemClickListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {

    private ArrayList<SearchIItemFirestore> adapterData;
    /**
     * These fields belong to this instance and hold the screen that created it.
     */
    private RecyclerView mRecyclerView;
    private Context context;
    private MLSearchInnerFragment mMLSearchInnerFragment;
    /**
     * Built once, when the class is first loaded, by joining three segments with the platform file
     * separator; the user ID in it is whatever getUserId_2 returned at that moment.
     */
    private static final String document_path2 = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "search_histories";
    private Activity mActivity;

    /**
     * Sends both taps and long taps on the whole row to one ItemClickListener, and the boolean
     * argument tells them apart; setClickListener must be called before the first tap reaches the
     * row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // 各ビューを保持するためのプロパティ

        public TextView title;
        public ImageView history_delete;
        public JSONObject option;
        public String url;
        public SearchIItemFirestore data;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);

            // 各ビューの参照を取得
            title = (TextView) itemView.findViewById(R.id.textView);
            history_delete = (ImageView) itemView.findViewById(R.id.history_delete);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's position in the current layout, which can differ
            // from the adapter position while updates are pending.
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true);
            // Returning true consumes the long press, so a plain click does not also fire after
            // it.
            return true;
        }
    }

    // 引数付きコンストラクタ
    public SearchHistoryAdapter(ArrayList<SearchIItemFirestore> data, Context context, Activity activity, RecyclerView recyclerView, MLSearchInnerFragment mMLSearchInnerFragment) {
        adapterData = data;
        this.context = context;
        this.mActivity = activity;
        this.mRecyclerView = recyclerView;
        this.mMLSearchInnerFragment = mMLSearchInnerFragment;
    }

    // ViewHolderを生成
    public SearchHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_suggestion_item, parent, false);
        return new SearchHistoryAdapter.ViewHolder(view);
    }

    // リストビューのアイテム数を返す
    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    // ViewHolderがリストビューに設定された時の処理
    @Override
    public void onBindViewHolder(SearchHistoryAdapter.ViewHolder holder,final int position) {

        // Captured as final so the delete lambda below removes this exact entry, even if the
        // holder is later rebound to another position.
        final SearchIItemFirestore data = adapterData.get(position);

        try {

            holder.title.setText(data.input_keyword);
            // Stored on the holder so the click listener reads the entry bound now, not one
            // captured by an earlier binding.
            holder.data = data;
            holder.history_delete.setOnClickListener(v -> {
                mMLSearchInnerFragment.deleteHistoryData(data);
            });

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // 通常タップでもロングタップでも検索欄にキーワードを設定する
        holder.setClickListener((itemView, position1, isLongClick) -> {
            mMLSearchInnerFragment.setmSearchViewText(holder.data.getInput_keyword());
        });

    }

    @Override
    public long getItemId(int position) {
        // The ID equals the position, so an item's ID changes whenever items before it are added
        // or removed.
        return position;
    }

}
