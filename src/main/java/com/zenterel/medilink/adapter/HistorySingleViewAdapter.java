/*
 * Shows a single section title row whose text is fixed at construction, and can hide or show that
 * row. getItemCount reports one row while visible and none while hidden. setVisible tells the
 * RecyclerView that the row at position 0 was inserted or removed, so only that row changes
 * instead of the whole list being rebound.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

public class HistorySingleViewAdapter extends RecyclerView.Adapter<HistorySingleViewAdapter.ViewHolder> {
    private String section_name;
    private Context mContext;
    private boolean mVisible = true;
    private int mViewResId;
    private Object mDummy = new Object();

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView section_name;
        public String tag;
        private ItemClickListener clickListener;

        public ViewHolder(@NonNull View v) {
            super(v);
            section_name = v.findViewById(R.id.section_name);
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

    public HistorySingleViewAdapter(Context context, String section_name) {
        mContext = context;
        this.section_name = section_name;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistorySingleViewAdapter.ViewHolder holder, int pos) {
        // Every bind shows the same title, since this adapter only ever has position 0.
        holder.section_name.setText(section_name);
    }

    @Override
    public int getItemCount() {
        // Zero while hidden, so the RecyclerView draws nothing for this adapter.
        return mVisible ? 1 : 0;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        // Notifies only on a real change, so repeated calls with the same value don't send a
        // second insert or remove for position 0.
        if (mVisible != visible) {
            mVisible = visible;
            if (visible) {
                notifyItemInserted(0);
            } else {
                notifyItemRemoved(0);
            }
        }
    }
}
