/*
 * Lists registered devices by name and registration time in a RecyclerView shown inside a
 * DeviceDialog. Each bound row stores its device key in the ViewHolder and gets a listener that
 * asks MLSessionActivity to delete that device, passing the adapter's error_extra, and then closes
 * the dialog. The ViewHolder sends both taps and long taps to that one listener, with a flag for
 * which it was.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.dialog.DeviceDialog;
import com.zenterel.medilink.models.DeviceItem;
import com.zenterel.medilink.util.ItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceArrayAdapter extends RecyclerView.Adapter<DeviceArrayAdapter.ViewHolder> {

    //データを保持
    private ArrayList<DeviceItem> adapterData;
    /**
     * The context passed to this adapter.
     */
    private Context context;
    /**
     * Cast to MLSessionActivity when a row is tapped, so it must be that activity.
     */
    private Activity mActivity;
    private String error_extra;
    /**
     * Dismissed after a device deletion is requested from any row.
     */
    private DeviceDialog mDeviceDialog;

    /**
     * 行のViewをそのまま保持
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        /**
         * 行のViewのアクセスを早くするためのキャッシュの保持
         */
        public TextView deviceName;
        public TextView deviceDate;
        /**
         * Device key of the bound item, which the click listener reads when the row is tapped.
         */
        public String key;

        private ItemClickListener clickListener;


        //コンストラクタ引数にView（行のView ）
        public ViewHolder(View v) {
            super(v);
            //行のViewをキャッシュ
            deviceName = (TextView) v.findViewById(R.id.deviceName);
            deviceDate = (TextView) v.findViewById(R.id.deviceDate);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener ic) {
            this.clickListener = ic;
        }

        /**
         * clickListener is set only in onBindViewHolder, so a tap on a row that was never bound
         * would throw NullPointerException.
         */
        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), false);
        }

        /**
         * Returns true to consume the long press, so the view does not also fire a normal click.
         */
        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true);
            return true;
        }


    }

    // Constructor
    public DeviceArrayAdapter(ArrayList<DeviceItem> data, Context cnt, Activity mActivity, String error_extra, DeviceDialog mDeviceDialog) {
        this.adapterData = data;
        this.context = cnt;
        this.mActivity = mActivity;
        this.error_extra = error_extra;
        this.mDeviceDialog = mDeviceDialog;
    }





    @Override
    public DeviceArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //行のViewを作成
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_device, viewGroup, false);

        ViewHolder vh = new ViewHolder(v);

        //返す
        return vh;
    }


    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the positions, so they are not stable ids for a device once the list
        // changes.
        return position;
    }

    @Override
    public void onBindViewHolder(DeviceArrayAdapter.ViewHolder viewHolder, int position) {
        //該当(position)のデータを保持
        DeviceItem item = adapterData.get(position);

        // Any failure here is printed and swallowed, so the row may show only some of its fields.
        // The key is set first, so a tap always removes this row's device.
        try{
            viewHolder.key = item.getKey();
            viewHolder.deviceName.setText(item.getName());
            // Formats with Japanese year, month and day markers and a 24-hour HH:mm time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.JAPAN);
            viewHolder.deviceDate.setText(sdf.format(item.getDate()));
        }catch(Exception e){
            e.printStackTrace();
        }

        //タップで端末を削除してダイアログを閉じる
        viewHolder.setClickListener(new ItemClickListener() {
            // Long and short taps act the same, and the key comes from the holder field rather
            // than the position argument.
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                ((MLSessionActivity) mActivity).postDeldevice(viewHolder.key, error_extra, false);
                mDeviceDialog.dismiss();
            }
        });
    }

}
