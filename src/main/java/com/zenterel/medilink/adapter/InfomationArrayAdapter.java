/*
 * Fills RecyclerView rows from a list of InformationItem records with the title, the message
 * rendered from HTML, and a Japanese-style date, with unread items shown in bold. A tap or long
 * press on a row opens the item's url through MLMainApplication.invokeNativeMethod as a
 * contents_url query parameter. It then marks the item read in a Realm transaction on
 * MLSessionActivity.realm and logs a "news_opened" analytics event. The ViewHolder forwards both
 * kinds of press to a listener that the adapter sets on every bind.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.InformationItem;
import com.zenterel.medilink.util.ItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class InfomationArrayAdapter extends RecyclerView.Adapter<InfomationArrayAdapter.ViewHolder> {
    /**
     * The caller's list is kept as passed, so changes the caller makes to it show only after the
     * caller notifies the adapter.
     */
    private ArrayList<InformationItem> adapterData;
    /**
     * Each instance uses the activity and RecyclerView passed to its own constructor.
     */
    private Activity mActivity;
    private RecyclerView mRecyclerView;


    /**
     * The activity must be an MLSessionActivity, because the click handler casts it to read
     * analytics parameters.
     */
    public InfomationArrayAdapter(ArrayList<InformationItem> typeAListItems, @NonNull Context context, Activity activity, RecyclerView recyclerView) {
        this.adapterData = typeAListItems;
        mActivity = activity;
        mRecyclerView = recyclerView;
    }

    @NonNull
    @Override
    public InfomationArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_information, parent, false);
        return new InfomationArrayAdapter.ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public void onBindViewHolder(final InfomationArrayAdapter.ViewHolder holder, int position) {
        final InformationItem item = adapterData.get(position);
        // An exception from any step here, such as formatting a null date, is printed and the rest
        // of the steps are skipped, but the click listener below is still set.
        try {
            holder.title.setText(item.getTitle());
            // The flags overload of Html.fromHtml exists from API 24; older versions need the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24)
                holder.message.setText(Html.fromHtml(item.getMessage(), Html.FROM_HTML_MODE_LEGACY));
            else
                holder.message.setText(Html.fromHtml(item.getMessage()));
            holder.url = item.getUrl();
            // A new formatter is built on each bind, giving year, month and day joined by the
            // Japanese unit characters, then 24-hour time in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.JAPAN );
            holder.date.setText(dateFormat.format(item.getDate()));

            // Both branches set the typeface because a recycled holder would otherwise keep the
            // previous row's weight.
            if (item.isIs_readed()) {
                holder.title.setTypeface(Typeface.DEFAULT);
            } else {
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener is replaced on every bind, and it reads holder.url when pressed rather than
        // when bound.
        holder.setClickListener((view, position1, isLongClick) -> {
            // This unencoded form is used only as the analytics "url" parameter; the navigation
            // call encodes the url so characters such as & or ? stay inside contents_url.
            String uri_string = "http://app-client.study-portal.example/other_site?contents_url=" + holder.url;
            MLMainApplication.invokeNativeMethod(mActivity, "http://app-client.study-portal.example/other_site?contents_url=" + Uri.encode(holder.url), null);
            // copyToRealmOrUpdate writes the read flag inside the transaction, but the adapter
            // sends no change notice, so the bold title stays until the row is bound again.
            MLSessionActivity.realm.beginTransaction();
            item.setIs_readed(true);
            MLSessionActivity.realm.copyToRealmOrUpdate(item);
            MLSessionActivity.realm.commitTransaction();
            Bundle params = ((MLSessionActivity)mActivity).getAnalyticsParam();
            params.putString("url", uri_string);
            MLMainApplication.mFirebaseAnalytics.logEvent("news_opened", params);
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows move.
        return position;
    }

    /**
     * Both press kinds call the same listener, and the flag tells them apart; onLongClick returns
     * true so a long press is consumed and no plain click follows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView title;
        public TextView message;
        public TextView date;
        public String url;
        public JSONObject option;
        private ItemClickListener clickListener;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            message = (TextView) itemView.findViewById(R.id.message);
            date = (TextView) itemView.findViewById(R.id.info_date);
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
}
