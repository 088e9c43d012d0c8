/*
 * Lists a JSON array of plain strings, one per row, and passes the tapped row's text back to
 * SearchPredictionDialog. onBindViewHolder writes the string at the row's position into the name
 * view and attaches a listener. The holder sends both tap and long tap to that listener. The
 * listener reads the text the row currently shows and hands it to handleUserExit.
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

import com.zenterel.medilink.R;
import com.zenterel.medilink.dialog.SearchPredictionDialog;
import com.zenterel.medilink.util.ItemClickListener;

import org.json.JSONArray;

public class PredictionArrayAdapter extends RecyclerView.Adapter<PredictionArrayAdapter.ViewHolder> {

    private JSONArray adapterData;
    /**
     * Holds one row's views; tap and long tap both call the listener set by setClickListener, with
     * getLayoutPosition and a flag for the gesture.
     */
    public static class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView prediction;
        public TextView deviceDate;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {

            super(itemView);

            prediction = (TextView)itemView.findViewById(R.id.deviceName);
            deviceDate = (TextView)itemView.findViewById(R.id.deviceDate);

            // The date line is hidden, so each row shows only its prediction text.
            deviceDate.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    private Context context;
    private Activity mActivity;
    private String error_extra;

    /**
     * Receives the chosen text; handleUserExit is the only call this adapter makes on it.
     */
    private SearchPredictionDialog mDeviceDialog;

    public PredictionArrayAdapter(JSONArray data, Context contexts, Activity mAct, SearchPredictionDialog mDialog) {

        this.adapterData = data;
        context = contexts;
        mActivity = mAct;
        error_extra = error_extra;
        mDeviceDialog = mDialog;

    }

    @NonNull
    @Override
    public PredictionArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = null;

        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_device, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;

    }

    @Override
    public int getItemCount() {

        return adapterData.length();
    }

    @Override
    public void onBindViewHolder(@NonNull PredictionArrayAdapter.ViewHolder holder, int position) {

        try {

            // getString turns a non-string element into text; if it throws, the error is only
            // logged and a recycled view keeps the text of the row it showed before.
            String prediction = adapterData.getString(position);

            holder.prediction.setText(prediction);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // A listener is created on every bind and captures holder; its position and long-click
        // arguments are not used.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick){

                // The value sent is read back from the view rather than from adapterData, so it is
                // exactly what the user sees.
                String text = holder.prediction.getText().toString();
                mDeviceDialog.handleUserExit(text);

            }
        });

    }

    //Return item id as the item position
    @Override
    public long getItemId(int position) {

        // The position doubles as the item id.
        return position;
    }
}
