/*
 * Displays one section label in a single row, using the section-cell layout and the string given
 * at construction. setVisible hides or restores that row by moving the item count between 1 and 0
 * and notifying RecyclerView, so a caller can toggle the section without rebuilding the adapter.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

public class SettingSingleViewAdapter extends RecyclerView.Adapter<SettingSingleViewAdapter.ViewHolder> {

	// エレメントの属性
	private Context mContext;
	private String section_name;
	/**
	 * Read by getItemCount; only setVisible changes it, which keeps the count and RecyclerView's
	 * notices in agreement.
	 */
	private boolean mVisible = true;

	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		// 各ビューを保持するためのプロパティ
		public TextView section_name;
		public String tag;
		private ItemClickListener clickListener;

		public ViewHolder(View itemView) {
			super(itemView);

			// 各ビューの参照を取得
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
	public SettingSingleViewAdapter(Context c, String data) {
		this.mContext = c;
		this.section_name = data;
	}

	// ViewHolderを生成
	public SettingSingleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_section, parent, false);
		return new SettingSingleViewAdapter.ViewHolder(view);
	}

	// リストビューのアイテム数を返す
	@Override
	public int getItemCount() {
		return mVisible ? 1 : 0;
	}

	// ViewHolderがリストビューに設定された時の処理
	@Override
	public void onBindViewHolder(SettingSingleViewAdapter.ViewHolder holder, int position) {
		// Each position shows the same string, because the adapter never has more than one row.
		holder.section_name.setText(section_name);
	}


	/**
	 * リストに項目を表示しているかどうかを返す
	 */
	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * リストに選択項目を表示するかどうかを設定する
	 * @param visible 表示する場合はtrue,非表示にする場合はfalse
	 */
	public void setVisible(boolean visible) {
		// Calls with the current value return without a notice; otherwise RecyclerView would get
		// an insert for a row it already has.
		if (mVisible != visible) {
			mVisible = visible;
			if (visible) {
				// With mVisible just set to true, getItemCount() - 1 is 0, the row's only
				// position.
				notifyItemInserted(getItemCount() - 1);
			} else {
				notifyItemRemoved(0);
			}
		}
	}
}
