/*
 * Lists plain text rows, one for each string in the given list, each inflated from the
 * section-cell layout with that string as its label. The holder's own click methods do nothing, so
 * rows only display text.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

import java.util.ArrayList;

public class SerachSingleViewAdapter extends RecyclerView.Adapter<SerachSingleViewAdapter.ViewHolder> {

    // エレメントの属性
    private Context mContext;
    private ArrayList<String> section_name;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // 各ビューを保持するためのプロパティ
        public LinearLayout section_layout;
        public TextView section_name;
        public String tag;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);

            // 各ビューの参照を取得
            section_layout = (LinearLayout) itemView.findViewById(R.id.section_layout);
            section_name = (TextView) itemView.findViewById(R.id.section_name);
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
    public SerachSingleViewAdapter(Context c, ArrayList<String> data) {
        this.mContext = c;
        this.section_name = data;
    }

    // ViewHolderを生成
    public SerachSingleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_section, parent, false);
        return new SerachSingleViewAdapter.ViewHolder(view);
    }

    // リストビューのアイテム数を返す
    @Override
    public int getItemCount() {
        // The count comes straight from the list passed in, so changes to that list appear only
        // after the caller notifies the adapter.
        return section_name.size();
    }

    // ViewHolderがリストビューに設定された時の処理
    @Override
    public void onBindViewHolder(SerachSingleViewAdapter.ViewHolder holder, int position) {

        // Any exception while reading or setting the label is swallowed, and the row keeps
        // whatever text the recycled view showed before.
        try {
            String name_text = section_name.get(position);
            holder.section_name.setText(name_text);
        } catch (Exception exception) {
        }
    }

}
