/*
 * Shows a single settings row with the app's version name, plus a second label with a fixed string
 * that appears only when MLConst.IS_DEBUG_MODE is 1. setVisible hides or shows the row by
 * switching the item count between 1 and 0 and telling RecyclerView about the insert or the
 * removal.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

public class SettingAppVersionAdapter extends RecyclerView.Adapter<SettingAppVersionAdapter.ViewHolder> {

  // エレメントの属性
  private Context mContext;
  /**
   * Drives getItemCount: true gives one row and false gives none; change it only through
   * setVisible so RecyclerView is notified.
   */
  private boolean mVisible = true;

  // ローカル変数
  private static String app_version;

  public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    // 各ビューを保持するためのプロパティ
    public TextView app_version;
    public TextView app_debug_version;
    public String tag;
    private ItemClickListener clickListener;

    public ViewHolder(View itemView) {
      super(itemView);

      // 各ビューの参照を取得
      app_version = (TextView) itemView.findViewById(R.id.app_version);
      app_debug_version = (TextView) itemView.findViewById(R.id.app_debug_version);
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
  public SettingAppVersionAdapter(Context c) {
    // The version name read below goes into a static field, so all instances share the value set
    // by the most recent constructor call.
    this.mContext = c;

    // アプリのバージョン設定
    app_version = MLSessionActivity.getVersionName(mContext);
  }

  // ViewHolderを生成
  public SettingAppVersionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_app_version, parent, false);
    return new SettingAppVersionAdapter.ViewHolder(view);
  }

  // リストビューのアイテム数を返す
  @Override
  public int getItemCount() {
    return mVisible ? 1 : 0;
  }

  // ViewHolderがリストビューに設定された時の処理
  @Override
  public void onBindViewHolder(SettingAppVersionAdapter.ViewHolder holder, int position) {


    holder.app_version.setText(app_version);

    // Any IS_DEBUG_MODE value other than 1 hides the label with GONE, so it takes no space in the
    // row.
    if (MLConst.IS_DEBUG_MODE == 1) {
      holder.app_debug_version.setVisibility(View.VISIBLE);
      holder.app_debug_version.setText("20190415");

    } else {
      holder.app_debug_version.setVisibility(View.GONE);

    }
  }

  /**
   * リストに項目を表示しているかどうかを返す
   */
  public boolean isVisible() {
    return mVisible;
  }

  /**
   * リストに選択項目を表示するかどうかを設定する
   *
   * @param visible 表示する場合はtrue,非表示にする場合はfalse
   */
  public void setVisible(boolean visible) {
    // Calls with the current value do nothing, so an insert or remove is never reported for a row
    // that is already in that state.
    if (mVisible != visible) {
      mVisible = visible;
      if (visible) {
        // mVisible is already true here, so getItemCount() - 1 is 1 - 1 = 0 and the row is
        // inserted at position 0.
        notifyItemInserted(getItemCount() - 1);
      } else {
        // Position 0 is the only row this adapter can have.
        notifyItemRemoved(0);
      }
    }
  }
}
