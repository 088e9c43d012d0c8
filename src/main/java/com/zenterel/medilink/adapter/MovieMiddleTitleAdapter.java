/*
 * Binds a list of video entries to RecyclerView rows and, on tap, asks the hosting video screen to
 * switch to the chosen video. At creation each row uses a horizontal or a vertical cell layout.
 * Binding fills the title, thumbnail, rating, label and viewing subtitle from the list item. It
 * then looks up the matching MovieVideoItem in the default Realm to get the duration, the watched
 * progress and the time label. When the download tracker reports the video's manifest as
 * downloaded, it shows a download deadline while today is not past the earlier of download date
 * plus 14 days and the course license end.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieVideoInnerItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.util.AnimatingProgressBar;
import com.zenterel.medilink.util.CircleView;
import com.zenterel.medilink.util.GlideApp;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MovieMiddleTitleAdapter extends RecyclerView.Adapter<MovieMiddleTitleAdapter.ChildVideoHolder>{

    private static final String TAG = MovieMiddleTitleAdapter.class.getSimpleName();
    /**
     * mContext is static, so every instance uses the context passed to the most recent
     * constructor. mActivity belongs to each instance.
     */
    private static  Context mContext;
    private  Activity mActivity;

    /**
     * Shared formatter for the deadline text; it uses the device default locale, while the
     * Locale.JAPAN formatter in onBindViewHolder only builds log lines.
     */
    private static   SimpleDateFormat format =new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    private final ArrayList<MovieVideoInnerItem> mListItems;
    /**
     * Hash of the video now playing; taps pass it to skipPlayList as the starting point when
     * playlist mode is on.
     */
    private String playing_video_hash;
    private boolean is_horizontal;

    /**
     * The list is kept by reference, not copied, so changes made to it by the caller show on
     * screen only after the adapter is notified.
     */
    public MovieMiddleTitleAdapter(  ArrayList<MovieVideoInnerItem> mListItems, Activity activity, RecyclerView recyclerView, String video_hash, boolean is_horizontal) {
        MovieMiddleTitleAdapter.mContext = activity.getApplicationContext();
        this.mActivity= activity;
        this.mListItems = mListItems;
        this.playing_video_hash = video_hash;
        this.is_horizontal = is_horizontal;
    }
    @Override
    public ChildVideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Chosen once per adapter, so every row of one adapter has the same orientation.
        if( is_horizontal){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_video_horizontal, parent, false);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_video, parent, false);
        }
        ChildVideoHolder holder = new ChildVideoHolder(view);
        return holder;

    }

    /**
     * Each bind opens the default Realm and expects a MovieVideoItem stored under every hash in
     * the list. Because holders are recycled, every branch below sets or resets the view it
     * touches.
     */
    @Override
    public void onBindViewHolder(   ChildVideoHolder holder, int position) {

        MovieVideoInnerItem currentItem = mListItems.get(position);


        // video_hash and inner_video_hash_id get the same value; the click handler reads
        // inner_video_hash_id.
        holder.video_hash = currentItem.getVideo_hash();

        holder.course_title.setText(currentItem.getVideo_title());
        holder.inner_chapter_id = currentItem.getChapter_id();
        holder.inner_video_hash_id = currentItem.getVideo_hash();

        // Glide is given the application context, so the image request is tied to the application
        // rather than to the activity.
        GlideApp.with(mContext)
                .load(currentItem.getThumbnail_xl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.thumb);
        // Sets the top of the rating range to 3; a frequent_order of 2 gives a rating of 2.
        holder.ratingBar.setMax(3);
        holder.ratingBar.setRating(currentItem.getFrequent_order());

        // INVISIBLE rather than GONE keeps the label's space, so rows with and without it line up.
        if (currentItem.isIs_cbt() ) {
            holder.label.setVisibility(View.VISIBLE);
        }else {
            holder.label.setVisibility(View.INVISIBLE);
        }
        holder.level = 1;
        // The else branch clears text that a recycled holder may still show from an earlier item.
        if (currentItem.getRead_time() != null) {

            holder.mSubtitle.setText(mActivity.getString(R.string.video_user_view_label) + currentItem.getRead_time());
        } else {
            holder.mSubtitle.setText("");
        }



        holder.video_num.setVisibility(View.GONE);


        // Paired with the close at the end of the method.
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem results =  realm.where(MovieVideoItem.class)
                .equalTo("video_hash", currentItem.getVideo_hash())
                .findFirst();
        // Duration in seconds: 3 min 25 sec gives 180 + 25 = 205.
        int duration = results.getPlay_time_min()*60;
        duration +=results.getPlay_time_sec();
        // The stored value is divided by 1000, so it is treated as milliseconds: 90000 gives 90
        // seconds of progress against a max of 205.
        int _user_read_time_sec = (int)results.getUser_play_time_sec() /1000;
        // Only some layouts contain the progress bar, so the lookup in the holder can be null.
        if( holder.progressBarMovieCount !=null){
            holder.progressBarMovieCount.setMax(duration);
            // The animated setProgress(int, boolean) exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.progressBarMovieCount.setProgress(_user_read_time_sec ,true);
            }else{
                holder.progressBarMovieCount.setProgress(_user_read_time_sec );
            }
        }


        // A value of 3 min 5 sec shows as "3:05"; a negative minute or second hides the label.
        if (results.getPlay_time_min() >= 0 &&
                results.getPlay_time_sec() >= 0) {
            holder.time_label.setVisibility(View.VISIBLE);
            holder.time_label.setText( results.getPlay_time_min() + ":"+ String.format("%02d", results.getPlay_time_sec() ));
        }else{
            holder.time_label.setVisibility(View.GONE);
        }

        /**
         * DownLoad判定
         */
        boolean is_downloaded = VideoUtil.getDownloadTracker(mActivity.getApplicationContext()).isDownloaded(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", currentItem.getVideo_hash(), currentItem.getVideo_hash())));

        // is_downloaded queried the tracker with the manifest URI built as base URL +
        // hash/cmaf/hash.mpd. The deadline view is null in layouts without it and is hidden first,
        // so it shows only when the checks below pass.
        if( holder.download_limit !=null) {

            holder.download_limit.setVisibility(View.GONE);
            if (is_downloaded  && results.getDownloaded_date() != null) {

                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                Calendar calendarDownloaded = Calendar.getInstance();
                Calendar lisenceLimitDate  = Calendar.getInstance();
                calendar.setTime(date); // 今日
                long diffdateTimeInMillis;
                // This second open is paired with the close just before the date comparison.
                realm = Realm.getDefaultInstance();
                MovieLisenceItem lisenceResults =  realm.where(MovieLisenceItem.class)
                        .equalTo("course_id", results.getCourse_id() )
                        .findFirst();
                calendarDownloaded .setTime(results.getDownloaded_date()); // ダウンロード日
                // Download date plus 14 days is the download's own expiry.
                calendarDownloaded.add(Calendar.DATE, 14);
                SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
                // Without a license row for the course or its end date, only the 14-day expiry
                // applies.
                if( lisenceResults != null  && lisenceResults.getUser_limit_to() !=null ) {
                    lisenceLimitDate.setTime(lisenceResults.getUser_limit_to() );
                    Log.d(TAG, "   results.getUser_limit_to " + lisenceResults.getUser_limit_to() );
                    Log.d(TAG, "   results.getUser_limit_to " + simpleDateFormat.format(lisenceResults.getUser_limit_to() ));
                    Log.d(TAG, "           lisenceLimitDate " + simpleDateFormat.format(lisenceLimitDate.getTime()) );

                    // The cutoff is the earlier of the two times: an expiry on day 14 and a
                    // license end on day 10 give a cutoff of day 10.
                    if( lisenceLimitDate.getTimeInMillis() >  calendarDownloaded.getTimeInMillis()){
                        diffdateTimeInMillis = calendarDownloaded.getTimeInMillis() ;
                        Log.d(TAG, "         lisenceLimitDate > calendarDownloaded = " + simpleDateFormat.format(lisenceLimitDate.getTime() ) + " > " +simpleDateFormat.format(calendarDownloaded.getTime()));
                        Log.d(TAG, "         set calendarDownloaded.getTimeInMillis() ");
                    }else{
                        diffdateTimeInMillis =  lisenceLimitDate.getTimeInMillis();
                        Log.d(TAG, "         lisenceLimitDate < calendarDownloaded = " + simpleDateFormat.format(lisenceLimitDate.getTime()) + " < " + simpleDateFormat.format(calendarDownloaded.getTime()));
                        Log.d(TAG, "         set lisenceLimitDate.getTimeInMillis() ");

                    }
                }else
                {
                    diffdateTimeInMillis = calendarDownloaded.getTimeInMillis() ;
                    Log.d(TAG, "         set calendarDownloaded.getTimeInMillis() ");
                    Log.d(TAG, "         calendarDownloaded" + simpleDateFormat.format(calendarDownloaded.getTime() ));


                }
                Log.d(TAG, "         diffdateTimeInMillis  = " +diffdateTimeInMillis );
                realm.close();
                // With a cutoff of day 10, the deadline shows on day 8 and stays hidden on day 12.
                if (calendar.getTimeInMillis() <=  diffdateTimeInMillis ) {
                    holder.download_limit.setVisibility(View.VISIBLE);


                    Date downloaded = calendarDownloaded.getTime();
                    // The text shows the download date plus 14 days, not the cutoff chosen above.
                    holder.download_limit.setText(mActivity.getString(R.string.video_download_label) + format.format(downloaded) );

                }
            }
        }
        realm.close();
    }
    @Override
    public int getItemCount() {
        return mListItems.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * An inner class, so the click handler can reach mActivity and playing_video_hash of its
     * adapter.
     */
    class ChildVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView course_title;
        private TextView label;
        private TextView mSubtitle;
        private TextView download_limit;
        private TextView video_num;
        private ImageView thumb;
        private TextView time_label;

        public RatingBar ratingBar;

        public  AnimatingProgressBar progressBarMovieCount ;

        public String inner_chapter_id;
        public String inner_video_hash_id;
        public String video_hash;
        public String chapter_id;
        public String tag;

        public View masking;
        public CircleView circle_view;



        public int level =0;

        /**
         * The progress bar and deadline view are looked up from whichever layout was inflated and
         * may be null.
         */
        ChildVideoHolder(View itemView) {
            super(itemView);
            course_title = (TextView) itemView.findViewById(R.id.bookTitle1);
            ratingBar   = (RatingBar) itemView.findViewById(R.id.ratingBar);
            label   = (TextView) itemView.findViewById(R.id.label);
            thumb    = (ImageView) itemView.findViewById(R.id.imgView);
            mSubtitle   = (TextView) itemView.findViewById(R.id.bookTitle2);
            progressBarMovieCount  = (AnimatingProgressBar)itemView.findViewById(R.id.progressBarMovieCount);
            time_label   = (TextView) itemView.findViewById(R.id.item_name);

            download_limit   = (TextView) itemView.findViewById(R.id.bookTitle3);
            video_num   = (TextView) itemView.findViewById(R.id.video_num_label);

            if(progressBarMovieCount !=null){
                progressBarMovieCount .setProgressTintList(ColorStateList.valueOf(Color.RED));
            }


            // The hosting activity must be an MLVideoActivity. Any exception from the first
            // skipPlayList call falls back to the single-hash call, and the outer catch rethrows
            // whatever escapes.
            itemView.setOnClickListener(view -> {
                try {

                    try {
                        if( MLSessionActivity.getMoviePlayListMode() ) {
                            ((MLVideoActivity) mActivity ).skipPlayList( MovieMiddleTitleAdapter.this.playing_video_hash, inner_video_hash_id );
                        }else{
                            ((MLVideoActivity) mActivity ).skipPlayList( inner_video_hash_id );

                        }
                    } catch (Exception e) {
                        ((MLVideoActivity) mActivity ).skipPlayList( inner_video_hash_id );
                        e.printStackTrace();
                    }


                } catch (Throwable e) {
                    throw e;
                }

            });
        }
        @Override
        public void onClick(View view) {
        }
        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    }
}
