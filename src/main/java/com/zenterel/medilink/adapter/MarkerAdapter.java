/*
 * Shows a row of color swatches, one per hex code in colors, and keeps in colorfilterData the
 * codes the user has selected, each marked by a check icon. The starting selection is parsed from
 * a JSON filter, or from MLSessionActivity.getColorFilter(true) when the filter is null or empty.
 * The filter's "colors" array either begins with "all" or lists codes. Tapping a swatch toggles
 * it; setAllButton and setAZeroButton select or clear every swatch and refresh the changed rows.
 * is_all tells whether every color is selected.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkerAdapter extends RecyclerView.Adapter<MarkerAdapter.ViewHolder> {
    private static final String TAG = "MarkerAdapter";
    /**
     * This is set by a tap, setAllButton, setAZeroButton and getFilterColors; it stays false if
     * the filter could not be parsed.
     */
    public boolean is_all;
    public ArrayList<String> colorfilterData;
    /**
     * Codes carry no leading '#', because onBindViewHolder adds one: "FF0000" is parsed as
     * "#FF0000".
     */
    private ArrayList<String> colors;
    private Context mContext;
    private boolean mVisible = true;
    public MarkerAdapter(Context context, ArrayList<String> colors, String filter) {
        this.mContext = context;
        this.colors = colors;
        colorfilterData = new ArrayList<>();
        getFilterColors(filter);
    }

    /**
     * is_on mirrors whether the swatch's color is selected and is reset on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView marker;
        public String color_code;
        public boolean is_on;
        private ItemClickListener clickListener;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            marker = (ImageView) itemView.findViewById(R.id.imageViewMarker);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true);
            return true;
        }
    }

    @NonNull
    @Override
    public MarkerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_marker, parent, false);
        return new MarkerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MarkerAdapter.ViewHolder holder, final int position) {
        final String color = colors.get(position);
        Log.d(TAG, "#"+color);
        // Color.parseColor throws IllegalArgumentException for a code it cannot parse, and nothing
        // here catches it.
        holder.marker.setBackgroundColor(Color.parseColor("#"+color));
        // Both branches set the image so a recycled holder never keeps another row's check.
        if (colorfilterData.contains(color)) {
            holder.is_on = true;
            holder.marker.setImageResource(R.drawable.ic_round_done_24px);
        } else {
            holder.is_on = false;
            holder.marker.setImageDrawable(null);
        }
        holder.setClickListener((view, position1, isLongClick) -> {
        // The toggle follows holder.is_on, and the contains checks keep the list free of
        // duplicates.
        if (!holder.is_on) {
            holder.is_on = true;
            holder.marker.setImageResource(R.drawable.ic_round_done_24px);
            if (!colorfilterData.contains(color))
                colorfilterData.add(color);
        } else {
            holder.is_on = false;
            holder.marker.setImageDrawable(null);
            if (colorfilterData.contains(color)) {
                colorfilterData.remove(color);
            }
        }
        // is_all compares counts: with 8 colors, 8 selected gives true and 7 gives false. This
        // holds only while the list has no duplicates and no codes outside colors.
        if (colorfilterData.size() == colors.size()) {
            is_all = true;
        } else {
            is_all = false;
        }
        });
    }
    /**
     * Returns -1 for a code that is not in colors.
     */
    public int indexOf(String color_code) {
        return colors.indexOf(color_code);
    }
    public void onItemChanged(String color_code) {
        notifyItemChanged(indexOf(color_code));
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Insert or remove notifications for position 0 are sent only when the flag actually changes;
     * repeated calls with the same value do nothing.
     */
    public void setVisible(boolean show) {
        if (mVisible != show) {
            mVisible = show;
            if (show)
                notifyItemInserted(0);
            else
                notifyItemRemoved(0);
        }
    }

    /**
     * Missing codes are added in colors order, and only rows that were unselected are refreshed.
     */
    public void setAllButton() {
        is_all = true;
           for(int i =0;i<colors.size();i++) {
               String color_code =colors.get(i);
               if (!colorfilterData.contains(color_code)) {
                   colorfilterData.add(color_code);
                   onItemChanged(colors.get(i));
               }
           }
    }
    public void setAZeroButton() {
        is_all = false;
        try {
                // A copy is needed because the rows to refresh must be known after the clear; null
                // entries are dropped.
                ArrayList<String> tempFilterData = new ArrayList<>();
                for (String s : colorfilterData) {
                    if (s != null) {
                        try {
                            tempFilterData.add(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                colorfilterData.clear();
            for (String color_code : tempFilterData) {
                onItemChanged(color_code);
            }
        } finally {
            // The finally block closes a handle from Realm.getDefaultInstance() even if a refresh
            // throws.
            Realm.getDefaultInstance().close();
        }
    }
    /**
     * The list is cleared first so repeated calls do not pile up entries. Any exception is
     * swallowed: a missing "colors" key or an empty array makes getJSONArray or get(0) throw,
     * which leaves the selection empty and is_all false.
     */
    private void getFilterColors(String filter) {
        try {
            colorfilterData.clear();
            JSONObject filters;
            if (filter == null || filter.equals(""))
                filters = new JSONObject(MLSessionActivity.getColorFilter(true));
            else
                filters = new JSONObject(filter);
            JSONArray ja = filters.getJSONArray("colors");
            if (ja == null) {
                is_all =  true;
                for(int i =0;i<colors.size();i++) {
                    String color_code = colors.get(i);
                    if (!colorfilterData.contains(color_code)) {
                        colorfilterData.add(color_code);
                    }
                }
                return;
            }
            // {"colors":["all"]} selects every code. {"colors":["FF0000","00FF00"]} selects just
            // those two, with is_all false even if they are every color.
            if (ja.get(0).equals("all")) {
                is_all =  true;
                for(int i =0;i<colors.size();i++) {
                    String color_code = colors.get(i);
                    if (!colorfilterData.contains(color_code)) {
                        colorfilterData.add(color_code);
                    }
                }
            } else {
                is_all =  false;
                for(int i =0;i<ja.length();i++) {
                    // Listed codes are added as they are, without checks against colors or for
                    // duplicates.
                    colorfilterData.add(ja.getString(i));
                }
            }
        } catch (Exception e) { }
    }
}
