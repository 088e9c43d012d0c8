/*
 * Lists devices in a dialog, showing each device's name and date, and removes a device when its
 * row is tapped. Binding stores the device key on the holder. A tap, short or long, sends that key
 * with error_extra to MLSessionActivity.postDeldevice and dismisses the dialog, so the activity
 * passed in must be an MLSessionActivity.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.dialog.DeviceDialog;
import com.zenterel.medilink.models.DeviceItem;
import com.zenterel.medilink.util.ItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryFilterArrayAdapter extends RecyclerView.Adapter<HistoryFilterArrayAdapter.ViewHolder> {
    private ArrayList<DeviceItem> adapterData;
    private Context context;
    private Activity mActivity;
    /**
     * Passed unchanged to postDeldevice with each removal request.
     */
    private String error_extra;
    private DeviceDialog mDeviceDialog;

    public HistoryFilterArrayAdapter(ArrayList<DeviceItem> items, Context c, Activity a, String error_extra, DeviceDialog mDeviceDialog) {
        adapterData = items;
        context = c;
        mActivity = a;
        this.error_extra=error_extra;
        this.mDeviceDialog=mDeviceDialog;
    }

    @NonNull
    @Override
    public HistoryFilterArrayAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_device, parent, false);
        return new HistoryFilterArrayAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ItemClickListener clickListener;
        public TextView deviceName;
        public TextView deviceDate;
        public String key;

        public ViewHolder(@NonNull View v) {
            super(v);
            deviceName = v.findViewById(R.id.deviceName);
            deviceDate = v.findViewById(R.id.deviceDate);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // getPosition gives the holder's position. The listener set in onBindViewHolder
            // receives false here and true from onLongClick, which returns true to consume the
            // long press.
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getPosition(), true);
            return true;
        }
    }

    @Override
    public void onBindViewHolder(final HistoryFilterArrayAdapter.ViewHolder holder, int pos) {
        DeviceItem item = adapterData.get(pos);
        // If the name, key or date cannot be read, the rest of the row stays as the reused holder
        // last showed it, and the click listener below is still set.
        try {
            holder.deviceName.setText(item.getName());
            holder.key = item.getKey();
            // The pattern gives year, month and day, each followed by its Japanese unit character,
            // then hours and minutes on a 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.JAPAN);
            holder.deviceDate.setText(sdf.format(item.getDate()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // false is passed as the third argument on every tap, and the dialog closes right after
        // the request whatever the click type.
        holder.setClickListener((view, position, isLongClick) -> {
            ((MLSessionActivity) mActivity).postDeldevice(holder.key, error_extra, false);
            mDeviceDialog.dismiss();
        });
    }
}
