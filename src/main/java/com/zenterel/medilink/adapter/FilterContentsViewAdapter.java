/*
 * Shows a row of circular thumbnails for filter chips. Each string in thumbs picks one of three
 * looks. An empty string gives a blank icon tinted with one of two theme colours. When is_contents
 * is true, the string is loaded as an image source with no tint. Otherwise the string is a hex
 * colour used to tint the blank icon. Binding errors are caught and only logged.
 */
package com.zenterel.medilink.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.GlideApp;

import java.util.ArrayList;

public class FilterContentsViewAdapter extends RecyclerView.Adapter<FilterContentsViewAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<String> thumbs;
    private boolean is_contents;

    /**
     * Selects the theme colour used to tint empty entries: background_login when true,
     * normal_mode_ui_color otherwise.
     */
    private boolean is_blue;
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumb;

        public ViewHolder(final View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.imgView);

        }

        @Override
        public void onClick(View v) {
            
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }

    }

    public FilterContentsViewAdapter(Context context, ArrayList<String> thumbs, boolean is_contents, boolean is_blue){
        mContext = context;
        this.thumbs = thumbs;
        this.is_contents = is_contents;
        this.is_blue = is_blue;
    }
    @Override
    public FilterContentsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cell_thumb_filter, parent, false);
        final ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FilterContentsViewAdapter.ViewHolder holder, int position) {
        String thumb = thumbs.get(position);
        try {
            // Empty strings are checked before is_contents, so they always get the tinted blank
            // icon, whatever mode the adapter is in.
            if (thumb.equals("")) {
                holder.thumb.setVisibility(View.VISIBLE);

                GlideApp.with(mContext).load(R.drawable.icon_contents_blank).circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade()).into(holder.thumb);
                if(is_blue) {
                    holder.thumb.setColorFilter(mContext.getResources().getColor(R.color.background_login));
                }else{
                    holder.thumb.setColorFilter(mContext.getResources().getColor(R.color.normal_mode_ui_color));
                }

            }else if (is_contents) {
                holder.thumb.setVisibility(View.VISIBLE);
                // The tint is cleared because a recycled holder may still carry a colour filter
                // from an earlier binding.
                holder.thumb.clearColorFilter();
               GlideApp.with(mContext).load(thumb).circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade()).into(holder.thumb);
            }else {

                GlideApp.with(mContext).load(R.drawable.icon_contents_blank).circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade()).into(holder.thumb);
                // The string is a hex colour without a leading '#'; for example "FF0000" becomes
                // "#FF0000" and tints the icon red. If parseColor rejects the string, the
                // exception skips the next line, so the view keeps its previous visibility.
                holder.thumb.setColorFilter(Color.parseColor("#"+thumb));
                holder.thumb.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return thumbs.size();
    }
}
