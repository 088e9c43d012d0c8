/*
 * Shows a JSON array of PDF entries as a list of file names inside a bottom sheet dialog, and
 * opens the entry that is tapped. onBindViewHolder copies each row's display name and stored file
 * name from the JSONObject at its position into the holder, then gives the holder a click
 * listener. The holder sends both tap and long tap to that listener, which handles them the same
 * way. The listener joins the stored file name to PDF_FILE. It passes the result to
 * MLVideoActivity.minimize while that activity's player is set to play, and otherwise opens it
 * with an ACTION_VIEW intent, then dismisses the dialog.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenterel.medilink.MLVideoActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfArrayAdapter extends RecyclerView.Adapter<PdfArrayAdapter.ViewHolder> {

    private JSONArray adapterData;
    /**
     * Base URL that each row's save_file_name is appended to with no separator added, so the
     * stored name must already be relative to it.
     */
    private static final String  PDF_FILE =  "https://pdf-storage.example/pdf/";
    /**
     * Caches one row's views and its PDF path; tap and long tap both go to the listener from
     * setClickListener, with getLayoutPosition and a flag that tells which gesture it was.
     */
    public static class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView prediction;
        public TextView deviceDate;
        public WebView mWebView;
        /**
         * Stored file name of the bound row, or null when the row's JSON lacked it; the click
         * listener reads it at tap time, so it reflects the latest bind.
         */
        public String pdf_path;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {

            super(itemView);

            prediction = (TextView)itemView.findViewById(R.id.deviceName);
            deviceDate = (TextView)itemView.findViewById(R.id.deviceDate);
            mWebView = (WebView)itemView.findViewById(R.id.webview_layout);

            // The date line is hidden for every row, so only the file name shows.
            deviceDate.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Relies on onBindViewHolder having set clickListener before any tap reaches this
            // holder.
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
     * Dialog that hosts this list; it is dismissed once a row has been handled.
     */
    private BottomSheetDialogFragment mDeviceDialog;

    public PdfArrayAdapter(JSONArray data, Context contexts, Activity mAct, BottomSheetDialogFragment mDialog) {

        this.adapterData = data;
        context = contexts;
        mActivity = mAct;
        error_extra = error_extra;
        mDeviceDialog = mDialog;

    }

    @NonNull
    @Override
    public PdfArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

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
    public void onBindViewHolder(@NonNull PdfArrayAdapter.ViewHolder holder, int position) {

        // A missing key is only logged; the holder is cleared first so it keeps no text or
        // pdf_path from whatever row it showed before.
        holder.prediction.setText("");
        holder.pdf_path = null;
        try {

            JSONObject object = adapterData.getJSONObject(position);

            // getString throws when a key is absent, and the catch only logs it; e.g. with
            // file_name present but save_file_name missing, the name shows and pdf_path stays
            // null.
            holder.prediction.setText(object.getString("file_name"));
            holder.pdf_path = object.getString("save_file_name");

        } catch (Exception e) {

            e.printStackTrace();

        }

        // A fresh listener is made on each bind; it captures holder, not position, and ignores
        // both the position and the long-click flag it is given.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick){

                // A row whose save_file_name could not be read only closes the dialog.
                if (holder.pdf_path == null) {
                    mDeviceDialog.dismiss();
                    return;
                }

                // From Android O the host is cast to MLVideoActivity; while its player reports
                // playWhenReady, the full URL goes to minimize instead of an external viewer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    try {

                        if (((MLVideoActivity) mActivity).player.getPlayWhenReady()) {
                            ((MLVideoActivity) mActivity).minimize(PDF_FILE + holder.pdf_path);

                        } else {

                            Uri uri = Uri.parse(PDF_FILE + holder.pdf_path);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);

                        }
                    } catch (Exception e) {

                        // Reached when the cast, the player lookup or minimize throws; the URL is
                        // then opened externally just as in the not-playing case.
                        Uri uri = Uri.parse(PDF_FILE + holder.pdf_path);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);


                    }
                } else {
                    // Support 旧バージョン
                    Uri uri = Uri.parse(PDF_FILE + holder.pdf_path);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(intent);

                }
                // Reached after either route has been started.
                mDeviceDialog.dismiss();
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
