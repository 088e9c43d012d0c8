/*
 * Shows one settings row with the account name passed in, the ID from
 * MLSessionActivity.getMedilinkId and a logout button. The button calls doLogout on the activity,
 * which therefore must be an MLSessionActivity. A quick tap on the account name copies that name
 * to the clipboard and shows a short toast. setVisible switches the row count between 1 and 0 and
 * notifies RecyclerView.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

public class SettingLogoutAdapter extends RecyclerView.Adapter<SettingLogoutAdapter.ViewHolder> {

  // エレメントの属性
  private Context mContext;
  /**
   * Used for the clipboard service, the toast and the logout call; the cast in buttonClick throws
   * ClassCastException unless this is an MLSessionActivity.
   */
  private Activity mActivity;
  private String account_name;
  private boolean mVisible = true;
  private int mViewResId;

  // ダミーオブジェクト
  private Object mDummy = new Object();

  // ローカル変数
  private LinearLayout logout_cansel;
  private LinearLayout logout_do;
  private LinearLayout progressBar_background;

  //Long押し検知用
  private long mLastActionDownTime = -1;//ロングクリック判断用

  public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    // 各ビューを保持するためのプロパティ
    public TextView account_name;
    public TextView account_name_label;
    public TextView medilink_id;
    public TextView medilink_id_label;
    public Button logout_button;
    public String tag;
    private ItemClickListener clickListener;

    public ViewHolder(View itemView) {
      super(itemView);

      // 各ビューの参照を取得
      account_name = (TextView) itemView.findViewById(R.id.account_name);
      account_name_label = (TextView) itemView.findViewById(R.id.account_name_label);
      medilink_id = (TextView) itemView.findViewById(R.id.medilink_id);
      medilink_id_label = (TextView) itemView.findViewById(R.id.medilink_id_label);

      logout_button = (Button) itemView.findViewById(R.id.button);


      // These three views are made visible once for each created holder, here in the constructor,
      // not on each bind.
      account_name_label.setVisibility(View.VISIBLE);
      medilink_id.setVisibility(View.VISIBLE);
      medilink_id_label.setVisibility(View.VISIBLE);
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
  public SettingLogoutAdapter(Context c, String account_name, Activity ac) {
    this.mContext = c;
    this.account_name = account_name;
    this.mActivity = ac;
  }

  // ViewHolderを生成
  public SettingLogoutAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_logout, parent, false);
    return new SettingLogoutAdapter.ViewHolder(view);
  }

  // リストビューのアイテム数を返す
  @Override
  public int getItemCount() {
    return mVisible ? 1 : 0;
  }

  // ViewHolderがリストビューに設定された時の処理
  @Override
  public void onBindViewHolder(SettingLogoutAdapter.ViewHolder holder, int position) {

    holder.account_name.setText(account_name);

    // One shared listener object serves every bound holder and picks its action by view ID.
    holder.logout_button.setOnClickListener(buttonClick);
    holder.medilink_id.setText(MLSessionActivity.getMedilinkId());

    // The listener returns true for every event, so the account name view consumes all of its own
    // touches.
    holder.account_name.setOnTouchListener((v, event) -> {

      //押した時間判断
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          //ボタンを押した時間を保存
          mLastActionDownTime = System.currentTimeMillis();
          break;
        case MotionEvent.ACTION_UP:
          // A press counts as a tap when the time since ACTION_DOWN is at most the system
          // long-press timeout; for example, with a 500 ms timeout a release after 300 ms copies
          // the name and a release after 800 ms does nothing.
          if (System.currentTimeMillis() - mLastActionDownTime <= ViewConfiguration.getLongPressTimeout()) {


            // クリップボードに値をコピー
            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the text the account name view shows now, which is the account_name bound
            // above.
            ClipData clipData = ClipData.newPlainText("text", holder.account_name.getText());
            clipboardManager.setPrimaryClip(clipData);
            mActivity.registerForContextMenu(holder.medilink_id);
            Toast.makeText(mActivity, "コピーしました", Toast.LENGTH_SHORT).show();
            return true;
          }
          break;
        default:
          break;
      }
      return true;
    });

  }

  /**
   * ボタンクリック処理
   *
   */
  private View.OnClickListener buttonClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Only R.id.button is handled; clicks from any other view are ignored.
      switch (v.getId()) {
        case R.id.button:
              MLSessionActivity mLSessionActivity = (MLSessionActivity) mActivity;
              mLSessionActivity.doLogout();
          break;
      }
    }
  };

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
    // Skips the notice when the state does not change, so the row count and RecyclerView's record
    // of it stay in step.
    if (mVisible != visible) {
      mVisible = visible;
      if (visible) {
        // Once the flag is set, getItemCount() is 1, so this inserts at position 0.
        notifyItemInserted(getItemCount() - 1);
      } else {
        notifyItemRemoved(0);
      }
    }
  }
}
