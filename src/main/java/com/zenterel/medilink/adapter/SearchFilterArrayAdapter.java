/*
 * Shows the editable search-filter switches. Each row's message key picks the setting it edits:
 * "search_filter_and_or" maps checked and unchecked to "AND" and "OR", and
 * "search_filter_contain_purchase" maps them to true and false. The constructor copies the
 * committed settings into MLSessionActivity's temporary slots, and every toggle writes only those
 * temporary values, so edits stay provisional until other code copies them back. Both a row tap
 * and a direct touch on the switch flip it, set label 0 when checked or label 1 when not, and
 * update the temporary value.
 */
package com.zenterel.medilink.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.SearchFilterItem;
import com.zenterel.medilink.util.ItemClickListener;

import java.util.ArrayList;

public class SearchFilterArrayAdapter extends RecyclerView.Adapter<SearchFilterArrayAdapter.ViewHolder> {

    private final static String TAG = "SearchFilterArray";

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public int category;
        /**
         * Records that the next checked change came from a finger on the switch. This separates it
         * from the setChecked calls made during binding and by row taps, which the checked-change
         * listener must ignore.
         */
        public Boolean isTouched = false;
        public TextView title, message;
        public Switch switchCompat2;

        private ItemClickListener clickListener;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            message = (TextView) v.findViewById(R.id.message);

            switchCompat2 = (Switch) v.findViewById(R.id.switch1);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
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
            return true;
        }
    }

    private ArrayList<SearchFilterItem> adapterData;

    public SearchFilterArrayAdapter(ArrayList<SearchFilterItem> adapterData) {
        // The temporary values start as the committed ones, so cancelling leaves the committed
        // settings unchanged.
        MLSessionActivity.setTmpSearchFilter(MLSessionActivity.getSearchFilter());
        MLSessionActivity.setTmpOnlineSearchPurchase(MLSessionActivity.getOnlineSearchPurchase());
        this.adapterData = adapterData;
    }

    @NonNull
    @Override
    public SearchFilterArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_filter, parent, false);
        return new SearchFilterArrayAdapter.ViewHolder(view);
    }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * onCreateViewHolder ignores the view type, so using the category here only keeps RecyclerView
     * from reusing a holder across categories.
     */
    @Override
    public int getItemViewType(int position) { return adapterData.get(position).getCategory(); }

    @Override
    public int getItemCount() { return adapterData.size(); }

    public ArrayList<SearchFilterItem> getAdapterData() {
        return adapterData;
    }

    @Override
    public void onBindViewHolder(SearchFilterArrayAdapter.ViewHolder holder, final int position) {
        final SearchFilterItem item = adapterData.get(position);
        try {
            holder.title.setText(item.getTitle());

            // A temporary filter other than "AND" or "OR" leaves the switch in whatever state the
            // recycled holder had.
            if (item.getMessage().equals("search_filter_and_or")) {
                String search_filter = MLSessionActivity.getTmpSearchFilter();
                if (search_filter.equals("AND")) {
                    holder.switchCompat2.setChecked(true);
                    holder.switchCompat2.setText(item.getLabel().getString(0));
                } else if (search_filter.equals("OR")) {
                    holder.switchCompat2.setChecked(false);
                    holder.switchCompat2.setText(item.getLabel().getString(1));
                }
            } else if (item.getMessage().equals("search_filter_contain_purchase")) {
                if (MLSessionActivity.getTmpOnlineSearchPurchase()) {
                    holder.switchCompat2.setChecked(true);
                    holder.switchCompat2.setText(item.getLabel().getString(0));
                } else {
                    holder.switchCompat2.setChecked(false);
                    holder.switchCompat2.setText(item.getLabel().getString(1));
                }
            }


            // A row tap flips the switch itself. The resulting checked-change callback finds
            // isTouched false and does nothing, so the temporary value is written only once, here.
            holder.setClickListener((view, pos, isLongClick) -> {

                try {
                    if (holder.switchCompat2.isChecked()) {
                        holder.switchCompat2.setChecked(false);
                        holder.switchCompat2.setText(item.getLabel().getString(1));
                        if (item.getMessage().equals("search_filter_and_or")) {
                            MLSessionActivity.setTmpSearchFilter("OR");
                        } else if (item.getMessage().equals("search_filter_contain_purchase")) {
                            MLSessionActivity.setTmpOnlineSearchPurchase(false);
                        }

                    } else {
                        holder.switchCompat2.setChecked(true);
                        holder.switchCompat2.setText(item.getLabel().getString(0));
                        if (item.getMessage().equals("search_filter_and_or")) {
                            MLSessionActivity.setTmpSearchFilter("AND");
                        } else if (item.getMessage().equals("search_filter_contain_purchase")) {
                            MLSessionActivity.setTmpOnlineSearchPurchase(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Returning false lets the Switch process the touch normally; the flag only marks
            // where the change came from.
            holder.switchCompat2.setOnTouchListener((v, event) -> {
                holder.isTouched = true;
                return false;
            });

            // Acts only on touch-driven changes and clears the flag first. Calling setChecked with
            // the value the switch already has fires no further callback.
            holder.switchCompat2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                Log.d(TAG, "isTouched = " + holder.isTouched);
                Log.d(TAG, "isChecked = " + isChecked);
                if (holder.isTouched){
                    holder.isTouched = false;
                    try {
                        if (item.getMessage().equals("search_filter_and_or")) {
                            if (isChecked) {
                                // AND
                                holder.switchCompat2.setChecked(true);
                                holder.switchCompat2.setText(item.getLabel().getString(0));
                                MLSessionActivity.setTmpSearchFilter("AND");
                            } else {
                                // OR
                                holder.switchCompat2.setChecked(false);
                                holder.switchCompat2.setText(item.getLabel().getString(1));
                                MLSessionActivity.setTmpSearchFilter("OR");
                            }
                        } else if (item.getMessage().equals("search_filter_contain_purchase")) {
                            if (isChecked) {
                                holder.switchCompat2.setChecked(true);
                                holder.switchCompat2.setText(item.getLabel().getString(0));
                                MLSessionActivity.setTmpOnlineSearchPurchase(true);
                            } else {
                                holder.switchCompat2.setChecked(false);
                                holder.switchCompat2.setText(item.getLabel().getString(1));
                                MLSessionActivity.setTmpOnlineSearchPurchase(false);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int indexOf(BookShelfItem item) {
        return adapterData.indexOf(item);
    }
}
