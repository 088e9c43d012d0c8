/*
 * Renders the playback settings list of a bottom sheet from one of two embedded JSON arrays, the
 * second adding a delete-download row. The Setting_type of each row decides whether it shows a
 * switch bound to a static MLSessionActivity setting (continuous play, resume, background play) or
 * a text row that acts on tap. Taps go from the holder to its ItemClickListener. Each
 * setClickListener call replaces the previous one, so the listener set last in onBindViewHolder
 * handles every tap: it opens the errata page or the contact form through
 * MLMainApplication.invokeNativeMethod, or deletes the download through the hosting
 * MLVideoActivity and dismisses the dialog.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieSettingAdapter extends RecyclerView.Adapter<MovieSettingAdapter.ViewHolder> {
    private   String video_hash;
    private   String video_code;
    private static final String TAG = MovieSettingAdapter.class.getSimpleName();
    /**
     * Rows are told apart only by Setting_type, a string that getInt parses in onBindViewHolder;
     * array order is display order.
     */
    private   static final String Setting_data =
            "[" +
                    "{\"Setting_title\":\"バックグラウンド再生\",\"Setting_key\": 292,\"Setting_type\":\"6\"}," +
                    "{\"Setting_title\":\"レジューム機能\",\"Setting_key\": 292,\"Setting_type\":\"3\"}," +
                    "{\"Setting_title\":\"連続再生\",\"Setting_key\": 292,\"Setting_type\":\"1\"}," +
                    "{\"Setting_title\":\"正誤表を確認する\",\"Setting_key\": 292,\"Setting_type\":\"5\"}," +
                    "{\"Setting_title\":\"この動画について報告する\",\"Setting_key\": 292,\"Setting_type\":\"2\"}" +
                    "]";


    /**
     * The same rows plus the type 4 delete row before the report row: six rows instead of five.
     */
    private   static final String Setting_data_delete =
            "[" +
                    "{\"Setting_title\":\"バックグラウンド再生\",\"Setting_key\": 292,\"Setting_type\":\"6\"}," +
                    "{\"Setting_title\":\"レジューム機能\",\"Setting_key\": 292,\"Setting_type\":\"3\"}," +
                    "{\"Setting_title\":\"連続再生\",\"Setting_key\": 292,\"Setting_type\":\"1\"}," +
                    "{\"Setting_title\":\"正誤表を確認する\",\"Setting_key\": 292,\"Setting_type\":\"5\"}," +
                    "{\"Setting_title\":\"ダウンロードファイルの削除\",\"Setting_key\": 292,\"Setting_type\":\"4\"}," +
                    "{\"Setting_title\":\"この動画について報告する\",\"Setting_key\": 292,\"Setting_type\":\"2\"}" +
                    "]";

    /**
     * Built once when the class loads; video_code is appended to the contact URL at tap time.
     */
    private   static final String toiawase_url =  ("https://accounts" + MLConst.getCOOKIE_DOMAIN()+"/front/contact?cid=10&q=");
    private   static final String seigohyou_url=  ("https://informa" + MLConst.getCOOKIE_DOMAIN()+"/medilinkmovie_seigo/");


    private JSONArray adapterData;
    /**
     * Static, so each new adapter replaces the context seen by all instances.
     */
    private static Context context;
    private Activity mActivity;
    private BottomSheetDialogFragment mDeviceDialog;

    /**
     * The local Setting_data shadows the static field, so the qualified names choose the array:
     * is_user_download true gives six rows, false gives five. The fields are assigned inside the
     * try, after the JSON has parsed.
     */
    public MovieSettingAdapter(String data, String video_code, Context context, Activity activity, String video_hash, BottomSheetDialogFragment deviceDialog, boolean is_user_download) {
        String Setting_data;
        if( is_user_download ){
            Setting_data = MovieSettingAdapter.Setting_data_delete;
        }else{
            Setting_data = MovieSettingAdapter.Setting_data;

        }
        try {
            adapterData = new JSONArray(Setting_data);
            MovieSettingAdapter.context  = context;
            this.mActivity =activity;
            this.mDeviceDialog = deviceDialog;
            this.video_hash = video_hash;
            this.video_code = video_code;


        } catch (Exception e) {
        }
    }
    /**
     * The holder registers itself for click and long click and forwards both, with the layout
     * position, to clickListener; onBindViewHolder sets that listener on each bind before any tap.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public Switch mSwitchCompat;
        public TextView deviceDate;
        public LinearLayout text_layout;
        public TextView prediction;
        private ItemClickListener clickListener;

        public String pdf_path;
        public ViewHolder(View itemView) {
            super(itemView);
             mSwitchCompat = (Switch) itemView.findViewById(R.id.switch3);
             deviceDate = (TextView) itemView.findViewById(R.id.deviceDate);
             text_layout = (LinearLayout) itemView.findViewById(R.id.titleLayout);
             prediction = (TextView) itemView.findViewById(R.id.deviceName);


            // Setting rows never show the date line.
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
            // A long press runs the same handler with isLongClick true and returns true, so the
            // press is consumed.
            clickListener.onClick(view, getLayoutPosition(), true);
            return true;
        }
    }
    @Override
    public MovieSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_setting, parent, false);
        return new MovieSettingAdapter.ViewHolder(itemView);
    }
    @Override
    public int getItemCount() {
        return adapterData.length();
    }

    @Override
    public void onBindViewHolder(MovieSettingAdapter.ViewHolder holder, int position) {
        try {
            JSONObject jsonval    = adapterData.getJSONObject(position); //json配列から一つを取り出す

            // JSONObject.getInt turns a numeric string such as "3" into 3.
            int ml_Setting_type = jsonval.getInt("Setting_type");
            switch (ml_Setting_type){
                case 0:{
                    holder.text_layout.setVisibility(View.VISIBLE);
                    holder.mSwitchCompat.setVisibility(View.GONE);
                    holder.prediction.setText(  jsonval.getString("Setting_title"));
                    // Type 0 appears in neither embedded array.
                    holder.setClickListener(( view, position1, isLongClick) -> { //動画一覧へ移行
                        ((MLVideoActivity) mActivity).skipPlayList ( video_hash);
                    });
                    break;

                }
                case 1:{

                    holder.text_layout.setVisibility(View.GONE);
                    holder.mSwitchCompat.setVisibility(View.VISIBLE);
                    holder.mSwitchCompat.setText(jsonval.getString("Setting_title"));

                    // The state is set before this bind's listener is attached, so setting it does
                    // not run that listener. Turning continuous play on or off also re-initialises
                    // the player through outerInitPlayer.
                    holder.mSwitchCompat.setChecked( MLSessionActivity.getMoviePlayListMode() );
                    holder.mSwitchCompat.setOnCheckedChangeListener((compoundButton, b)-> {
                        MLSessionActivity.setMoviePlayListMode( b );
                        ((MLVideoActivity) mActivity ).outerInitPlayer();

                    });
                    break;
                }
                // The report and errata rows share the plain text layout; what a tap does comes
                // from the last listener.
                case 2 :
                case 5  :
                {
                    holder.text_layout.setVisibility(View.VISIBLE);
                    holder.mSwitchCompat.setVisibility(View.GONE);
                    holder.prediction.setText(  jsonval.getString("Setting_title"));
                    holder.setClickListener(( view, position1, isLongClick) -> {
                        ((MLVideoActivity) mActivity ).selectTrakerDialog();

                    });

                    break;
                }
                case 3 :{
                    holder.text_layout.setVisibility(View.GONE);
                    holder.mSwitchCompat.setVisibility(View.VISIBLE);
                    holder.mSwitchCompat.setText(jsonval.getString("Setting_title"));

                    // Stores the new value in the static resume setting.
                    holder.mSwitchCompat.setChecked( MLSessionActivity.getMovieResumeToggle() );
                    holder.mSwitchCompat.setOnCheckedChangeListener((compoundButton, b)-> {
                        MLSessionActivity.setMovieResumeToggle( b );
                    });

                    break;
                }
                // The delete row gets no listener of its own; the last listener handles it.
                case 4:{
                    holder.text_layout.setVisibility(View.VISIBLE);
                    holder.mSwitchCompat.setVisibility(View.GONE);
                    holder.prediction.setText(  jsonval.getString("Setting_title"));

                    break;
                }
                case 6:{
                    holder.text_layout.setVisibility(View.GONE);
                    holder.mSwitchCompat.setVisibility(View.VISIBLE);
                    holder.mSwitchCompat.setText(jsonval.getString("Setting_title"));

                    // Stores the new value in the static background-play setting.
                    holder.mSwitchCompat.setChecked( MLSessionActivity.enableVideoPlayBackground() );
                    holder.mSwitchCompat.setOnCheckedChangeListener((compoundButton, b)-> {
                        MLSessionActivity.setEnableVideoPlayBackground( b );
                    });

                    break;
                }

            }

            //////////クリックリスナ
            holder.setClickListener(( view, position1, isLongClick) -> {
                ((MLVideoActivity) mActivity ).selectTrakerDialog();
            });

            // This listener replaces the generic one just set and any set in the switch, and it
            // reads the captured ml_Setting_type. Taps on switch rows (types 1, 3, 6) and on type
            // 0 do nothing here.
            holder.setClickListener(( view, position1, isLongClick) -> {
                switch (ml_Setting_type){
                    case 0: {
                        break;
                    }
                    case 5 : {
                        // The errata address goes into contents_url without URL encoding, unlike
                        // the contact case.
                        MLMainApplication.invokeNativeMethod(mActivity, ("http://portal.example/goto_other_site?contents_url=" + seigohyou_url ), null );
                        break;
                    }
                    case 2 : {
                        Log.d(TAG, "http://portal.example/other_site?contents_url=" + toiawase_url + video_code);
                        try {
                            // Encoding keeps the contact URL's own ? and & inside contents_url:
                            // with video_code V1, "...cid=10&q=V1" is sent with & as %26.
                            MLMainApplication.invokeNativeMethod(mActivity, ("http://portal.example/other_site?contents_url=" + URLEncoder.encode( toiawase_url + video_code, "UTF-8")), null );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    // The last case, so the missing break changes nothing.
                    case 4 : { // 消す イベント
                        ((MLVideoActivity) mActivity ).deleteDownload( video_hash  );
                        // Closes the sheet once the delete request has been passed to the
                        // activity.
                        mDeviceDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            // A JSON or cast failure is printed and leaves the row only partly bound.
            e.printStackTrace();
        }


    }

    @Override
    public long getItemId(int position) {
        // IDs are positions; the row set is fixed once the adapter is built.
        return position;
    }




}
