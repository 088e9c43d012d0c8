/*
 * Binds bookshelf items to list rows and drives each row's download, unpack, read, dismiss and
 * delete actions. onBindViewHolder reads an item's status and its option JSON, sets the row's
 * progress bar, icons, badge and masking, and wires both the row click and the popup menu to
 * shared helpers such as startDownLoad, getReadItem and onItemChanged. While a download is live,
 * each ViewHolder polls DownloadManager every three seconds on its own Timer and posts view
 * changes back to the UI thread. When a state settles, onItemChanged rebinds the row, which is how
 * status stored in Realm flows back into the views. Deletion runs through a loader whose callbacks
 * reset the item's status to 0 and rebind it.
 */
package com.zenterel.medilink.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLFireBaseActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.loader.DeleteFileLorder;
import com.zenterel.medilink.loader.ZIpUnpack;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.util.CircleView;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView adapter over a caller-owned list of BookShelfItem rows. Rows are removed from and
 * re-inserted into that list directly when an item is dismissed or the dismissal is undone, so the
 * caller sees those changes.
 */
public class TitleArrayAdapter extends RecyclerView.Adapter<TitleArrayAdapter.ViewHolder> {

    private static final String TAG = "TitleArrayAdapter";
    private RecyclerView mRecyclerView;
    /**
     * This is the context passed to this adapter. It is cast to MLDownloadActivity in
     * startDownLoad and used for popups and menu titles.
     */
    private Context context;
    /**
     * Backing list shared with the caller. The dismiss action removes from it and its undo
     * re-inserts at the old index, and indexOf and onItemChanged look up rows in it by equals.
     */
    public ArrayList<BookShelfItem> adapterData;

    /**
     * Host activity. Snackbars, resources, Glide and the native-method calls all go through it,
     * and it is cast to MLFireBaseActivity, MLSessionActivity or MLDownloadActivity depending on
     * the action.
     */
    private Activity mActivity;
    /**
     * Confirmation sheet for deletion. It is replaced each time the delete menu item is chosen,
     * and the loader callbacks unlock and dismiss whichever sheet is current.
     */
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Overlay inside the delete sheet. It becomes visible while the delete loader runs and is
     * hidden again by the loader callbacks.
     */
    private LinearLayout progressBar_background;
    /**
     * Static list, shared by every adapter instance, holding the ids queued for deletion. The
     * delete menu clears it and adds a single id, and the loader callbacks read index 0 and clear
     * it again when they finish.
     */
    static private ArrayList<String> mBookshelfDelete = new ArrayList<>();
    /**
     * Confirm and cancel buttons of the delete sheet. Both are disabled while the loader runs so
     * that a second delete cannot start on the same sheet.
     */
    private LinearLayout delete_do;
    private LinearLayout delete_cansel;

    /**
     * Opaque black is used for titles of ready or online rows. COLOR_GRAY is the same black with
     * alpha 0x55 and marks rows that are not yet readable.
     */
    private static final String COLOR_BLACK = "#ff000000";
    private static final String COLOR_GRAY = "#55000000";

    /**
     * Fragment that owns the list. It supplies the LoaderManager for deletion and searchInCategory
     * for reloading a category after a dismissal.
     */
    private MLBookshelfInnerFragment mMLBookshelfInnerFragment;

    /**
     * Stores the references only. The data list is kept as given, not copied, so later changes
     * made by either side are visible to the other.
     */
    public TitleArrayAdapter(ArrayList<BookShelfItem> data, Context ct, Activity ac, RecyclerView recyclerView, MLBookshelfInnerFragment fg) {
        adapterData = data;
        context = ct;
        mActivity = ac;
        mRecyclerView = recyclerView;
        mMLBookshelfInnerFragment = fg;
    }

    /**
     * Row holder that keeps the row's views, the bound item's id, option JSON, status snapshot and
     * download id, plus a per-row Timer that polls DownloadManager. Taps and long presses are both
     * forwarded to clickListener, with the long-press flag telling them apart.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /*
         *   表示内容
         */
        public ImageView imgThumbnail;
        public TextView tvSpecies;
        public TextView rankLabel;
        public TextView bookTitle2;
        public ImageView downloadImage;
        public ImageView menuImage;
        public ProgressBar mProgressBar;
        public View masking;
        public View border;
        public ImageView progressImage;
        public View view_sub;
        public CircleView circleView;
        public PopupMenu popupMenu;
        /**
         * Parsed option JSON of the bound item. The has() checks on is_online, is_native and
         * is_other_browser against this object decide whether a row is treated as online content
         * or as downloadable content.
         */
        public JSONObject option;
        public String contents_id;
        /**
         * Item status copied at bind time. The polling task compares this snapshot with 8 and does
         * not reread the live item, so the value is only refreshed when the row is rebound.
         */
        public int downmload_status;
        /**
         * DownloadManager id of the item, copied at bind. Every query, and every startDownLoad
         * call made from this row, uses this value.
         */
        public long downmload_id;
        public int update_status;
        public BookShelfItem mBookShelfItem;
        /**
         * Non-null exactly while polling is active. startDownloadProgress creates the timer only
         * when this is null, and cancelTimer resets it to null.
         */
        Timer myTimer;
        private boolean run = true;
        private ItemClickListener clickListener;

        /**
         * Looks up the row's views once. The badge starts hidden and the row itself becomes the
         * click and long-click target, so taps are routed through onClick and onLongClick.
         */
        public ViewHolder(View convertView) {
            super(convertView);
            imgThumbnail = convertView.findViewById(R.id.imgView);
            tvSpecies = convertView.findViewById(R.id.bookTitle1);
            bookTitle2 = convertView.findViewById(R.id.bookTitle2);
            downloadImage = convertView.findViewById(R.id.downloadImage);
            menuImage = convertView.findViewById(R.id.menuImage);
            mProgressBar = convertView.findViewById(R.id.progressBar);
            masking = convertView.findViewById(R.id.masking);
            border = convertView.findViewById(R.id.view2);
            progressImage = convertView.findViewById(R.id.progressImage);
            view_sub = convertView.findViewById(R.id.view_sub);
            circleView = convertView.findViewById(R.id.circle_view);
            // setColor receives the resource id itself, not a resolved color. What CircleView does
            // with that int is up to its own code.
            circleView.setColor(R.color.badge_background_color);
            circleView.setVisibility(View.GONE);

            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);

        }


        /**
         * Animates the bar from its current value to the given percent over 500 ms with
         * deceleration. When the animation ends with the bar at its maximum, the row switches to
         * an indeterminate spinner and is rebound, which hands the row over to the status-driven
         * layout in onBindViewHolder.
         */
        public void setProgressAnimate(final ProgressBar mProgressBar, int progress) {

            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", mProgressBar.getProgress(), progress);
            progressAnimator.setDuration(500);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only reaching the maximum triggers the switch. An animation that stops
                    // short, for example at 60 of 100, leaves the row in determinate mode until a
                    // later poll.
                    if (mProgressBar.getMax() == mProgressBar.getProgress()) {
                        ViewHolder.this.mProgressBar.setVisibility(View.VISIBLE);
                        menuImage.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.GONE);
                        circleView.setVisibility(View.GONE);
                        ViewHolder.this.mProgressBar.setIndeterminate(true);
                        onItemChanged(mBookShelfItem);
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }


        /**
         * Starts polling this row's download every 3000 ms, beginning immediately, on the Timer's
         * background thread. Each tick reads DownloadManager and schedules all view changes
         * through runOnUiThread. The method does nothing when a timer already exists, so the
         * repeated calls from onBindViewHolder and from inside the tick start at most one poller
         * per holder.
         */
        public void startDownloadProgress(Activity ac) {
            if (myTimer == null) {
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        DownloadManager.Query downloadQuery = new DownloadManager.Query();
                        downloadQuery.setFilterById(downmload_id);
                        // Queries the shared DownloadManager owned by MLDownloadActivity by this
                        // row's id. The cursor then has at most the one matching row.
                        Cursor cursor = MLDownloadActivity.downloadManager.query(downloadQuery);
                        cursor.moveToFirst();
                        // An empty cursor means DownloadManager no longer knows this id. The row
                        // falls back to the download button and grey title, hides the badge when
                        // the item has no minor update path (otherwise leaving it as it was), and
                        // polling stops.
                        if (cursor.getCount() == 0) {
                            ac.runOnUiThread(() -> {
                                mProgressBar.setVisibility(View.GONE);
                                menuImage.setVisibility(View.VISIBLE);
                                downloadImage.setVisibility(View.VISIBLE);
                                progressImage.setVisibility(View.GONE);
                                tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                if (mBookShelfItem.getMinor_update_path().equals("") == false) {
                                } else {
                                    circleView.setVisibility(View.GONE);
                                }
                            });
                            cursor.close();
                            cancelTimer();
                            return;
                        }
                        // Any exception in this block, such as a missing column or a total size of
                        // zero making the long division throw ArithmeticException, ends up in the
                        // catch at the bottom, which stops polling.
                        try {
                            // All values are read before the cursor is closed, because the UI
                            // lambdas run later on another thread and use only the copied locals.
                            long download_byte_size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long download_total_byte_size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int download_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            int cnt = cursor.getCount();
                            cursor.close();
                            // Whole-number percent of bytes received. For example, 31457280 of
                            // 125829120 bytes gives 100 * 31457280 / 125829120 = 25. Multiplying
                            // before dividing keeps precision, and the long math avoids int
                            // overflow for large files.
                            int size = (int) (100 * download_byte_size / download_total_byte_size);
                            Log.d(TAG, "downmload_statu = " + downmload_status);
                            Log.d(TAG, "download_status = " + download_status);
                            Log.d(TAG, "size = " + size + " " + download_byte_size + "/" + download_total_byte_size + "  id=" + downmload_id);
                            // While DownloadManager still reports the download as active, the row
                            // shows a determinate bar animated to the new percent, and the tick
                            // returns without touching Realm.
                            if (download_status == DownloadManager.STATUS_PAUSED || download_status == DownloadManager.STATUS_RUNNING || download_status == DownloadManager.STATUS_PENDING) {
                                ac.runOnUiThread(() -> {
                                    mProgressBar.setIndeterminate(false);
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    progressImage.setVisibility(View.GONE);
                                    menuImage.setVisibility(View.GONE);
                                    downloadImage.setVisibility(View.GONE);
                                    circleView.setVisibility(View.GONE);
                                    setProgressAnimate(mProgressBar, size);
                                    // The small progress image is shown on top of the bar only for
                                    // paused or pending downloads, not for running ones.
                                    if (download_status == DownloadManager.STATUS_PAUSED || download_status == DownloadManager.STATUS_PENDING) {
                                        progressImage.setVisibility(View.VISIBLE);
                                    }
                                });
                                return;
                            } else {
                                Log.d(TAG, "setNet obj downmload_status = " + downmload_status);
                                // The download is no longer active. A status snapshot of 8 from
                                // the last bind ends polling, restores the menu button and rebinds
                                // the row.
                                if (downmload_status == 8) {
                                    cancelTimer();
                                    ac.runOnUiThread(() -> {
                                        mProgressBar.setVisibility(View.GONE);
                                        menuImage.setVisibility(View.VISIBLE);
                                        downloadImage.setVisibility(View.GONE);
                                        progressImage.setVisibility(View.GONE);
                                        onItemChanged(mBookShelfItem);
                                    });
                                } else {
                                    // First inactive tick: the bar is still determinate. It is
                                    // driven to its maximum and then switched to an indeterminate
                                    // spinner, and the row is rebound.
                                    if (mProgressBar.isIndeterminate() == false) {
                                        ac.runOnUiThread(() -> {
                                            // Rechecked on the UI thread, because an earlier
                                            // posted block or an animation end may already have
                                            // flipped the bar to indeterminate between the
                                            // background read and this run.
                                            if (mProgressBar.isIndeterminate() == true) return;
                                            // Already full: switch straight to the spinner.
                                            // Otherwise animate the rest of the way first and make
                                            // the same switch when that animation ends.
                                            if (mProgressBar.getMax() == mProgressBar.getProgress()) {
                                                mProgressBar.setVisibility(View.VISIBLE);
                                                menuImage.setVisibility(View.GONE);
                                                progressImage.setVisibility(View.GONE);
                                                downloadImage.setVisibility(View.GONE);
                                                circleView.setVisibility(View.GONE);
                                                mProgressBar.setIndeterminate(true);
                                                onItemChanged(mBookShelfItem);
                                            } else {

                                                // Finishes the bar from its current value up to its
                                                // maximum over the same 500 ms deceleration as
                                                // setProgressAnimate.
                                                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", mProgressBar.getProgress(), mProgressBar.getMax());
                                                progressAnimator.setDuration(500);
                                                progressAnimator.setInterpolator(new DecelerateInterpolator());
                                                progressAnimator.start();
                                                progressAnimator.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        mProgressBar.setVisibility(View.VISIBLE);
                                                        menuImage.setVisibility(View.GONE);
                                                        progressImage.setVisibility(View.GONE);
                                                        downloadImage.setVisibility(View.GONE);
                                                        circleView.setVisibility(View.GONE);
                                                        mProgressBar.setIndeterminate(true);
                                                        onItemChanged(mBookShelfItem);
                                                    }

                                                    @Override
                                                    public void onAnimationStart(Animator animator) {
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animator) {
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animator) {
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Later inactive ticks, once the bar is indeterminate,
                                        // stop trusting the snapshot. They reread the stored
                                        // status from Realm and restyle the row from that status.
                                        ac.runOnUiThread(() -> {
                                            Realm realm = Realm.getDefaultInstance();
                                            // Looks the item up again by id, so status changes
                                            // written elsewhere, for example by the unpack
                                            // service, become visible here. A missing row makes
                                            // mItem null and the getStatus call throws.
                                            BookShelfItem mItem = realm.where(BookShelfItem.class).equalTo("id", mBookShelfItem.getId()).findFirst();
                                            Log.d(TAG, "mBookShelfItem1 size = " + mItem.getStatus());
                                            // Stored status 8 ends polling the same way the
                                            // snapshot check above does: menu button shown,
                                            // download button and bars hidden, row rebound.
                                            if (mItem.getStatus() == 8) {
                                                cancelTimer();
                                                progressImage.setVisibility(View.GONE);
                                                mProgressBar.setVisibility(View.GONE);
                                                menuImage.setVisibility(View.VISIBLE);
                                                downloadImage.setVisibility(View.GONE);
                                                onItemChanged(mBookShelfItem);
                                            } else {
                                                Log.d(TAG, " download contents");
                                                // Mirrors the status layouts of onBindViewHolder for
                                                // the live status. Status 0 is the only other case
                                                // that cancels the timer, so all other statuses keep
                                                // the three-second polling going.
                                                switch (mItem.getStatus()) {
                                                    case 0:
                                                        mProgressBar.setVisibility(View.GONE);
                                                        menuImage.setVisibility(View.VISIBLE);
                                                        downloadImage.setVisibility(View.VISIBLE);
                                                        progressImage.setVisibility(View.GONE);
                                                        tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                        if (mItem.getMinor_update_path().equals("") == false) {
                                                            circleView.setVisibility(View.VISIBLE);
                                                        } else {
                                                            circleView.setVisibility(View.GONE);
                                                        }
                                                        cancelTimer();
                                                        break;
                                                    // These statuses keep an indeterminate spinner with
                                                    // grey title and no badge or masking, and polling
                                                    // continues.
                                                    case 1:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        mProgressBar.setVisibility(View.VISIBLE);
                                                        mProgressBar.setIndeterminate(true);
                                                        menuImage.setVisibility(View.GONE);
                                                        downloadImage.setVisibility(View.GONE);
                                                        tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                        masking.setVisibility(View.GONE);
                                                        progressImage.setVisibility(View.GONE);
                                                        circleView.setVisibility(View.GONE);
                                                        break;
                                                    // Determinate bar without animation. The masking
                                                    // overlay follows the global network flag, so
                                                    // offline rows are covered.
                                                    case 2:
                                                        mProgressBar.setVisibility(View.VISIBLE);
                                                        mProgressBar.setIndeterminate(false);
                                                        menuImage.setVisibility(View.GONE);
                                                        downloadImage.setVisibility(View.GONE);
                                                        tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                        circleView.setVisibility(View.GONE);
                                                        progressImage.setVisibility(View.GONE);
                                                        if (MLSessionActivity.enableNetwork == true) {
                                                            masking.setVisibility(View.GONE);
                                                        } else {
                                                            masking.setVisibility(View.VISIBLE);
                                                        }
                                                        break;
                                                    // The cnt and download_status values come from this
                                                    // tick's cursor. Active states restart polling,
                                                    // which is a no-op while this timer exists. Success
                                                    // shows the spinner. Any other state, or an empty
                                                    // cursor, falls back to the download button.
                                                    case 100:
                                                    case 101:
                                                    case 102:
                                                        try {
                                                            // cnt is always above zero here, because an empty
                                                            // cursor returned at the top of run; the else branch
                                                            // below only differs in how it treats the badge.
                                                            if (cnt > 0) {
                                                                if (download_status == DownloadManager.STATUS_PAUSED || download_status == DownloadManager.STATUS_RUNNING || download_status == DownloadManager.STATUS_PENDING) {
                                                                    mProgressBar.setVisibility(View.VISIBLE);
                                                                    mProgressBar.setIndeterminate(false);
                                                                    menuImage.setVisibility(View.GONE);
                                                                    downloadImage.setVisibility(View.GONE);
                                                                    circleView.setVisibility(View.GONE);
                                                                    startDownloadProgress(ac);
                                                                    progressImage.setVisibility(View.GONE);
                                                                } else {
                                                                    if (download_status == DownloadManager.STATUS_SUCCESSFUL) {
                                                                        mProgressBar.setVisibility(View.VISIBLE);
                                                                        mProgressBar.setIndeterminate(true);
                                                                        menuImage.setVisibility(View.GONE);
                                                                        downloadImage.setVisibility(View.GONE);
                                                                        tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                                        masking.setVisibility(View.GONE);
                                                                        circleView.setVisibility(View.GONE);
                                                                        progressImage.setVisibility(View.GONE);
                                                                    } else {
                                                                        mProgressBar.setVisibility(View.GONE);
                                                                        menuImage.setVisibility(View.VISIBLE);
                                                                        downloadImage.setVisibility(View.VISIBLE);
                                                                        progressImage.setVisibility(View.GONE);
                                                                        tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                                        if (mItem.getMinor_update_path().equals("") == false) {
                                                                            circleView.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            circleView.setVisibility(View.GONE);
                                                                        }
                                                                    }
                                                                }

                                                            } else {
                                                                mProgressBar.setVisibility(View.GONE);
                                                                menuImage.setVisibility(View.VISIBLE);
                                                                downloadImage.setVisibility(View.VISIBLE);
                                                                progressImage.setVisibility(View.GONE);
                                                                tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                                if (mItem.getMinor_update_path().equals("") == false) {
                                                                } else {
                                                                    circleView.setVisibility(View.GONE);
                                                                }
                                                            }
                                                            // After either branch, masking is set from the
                                                            // global network flag so an offline row is covered.
                                                            if (MLSessionActivity.enableNetwork == true) {
                                                                masking.setVisibility(View.GONE);
                                                            } else {
                                                                masking.setVisibility(View.VISIBLE);
                                                            }
                                                        } catch (Exception e) {
                                                            // On failure the row falls back to the download
                                                            // button and grey title, with the same badge and
                                                            // masking rules as above.
                                                            e.printStackTrace();
                                                            mProgressBar.setVisibility(View.GONE);
                                                            menuImage.setVisibility(View.VISIBLE);
                                                            downloadImage.setVisibility(View.VISIBLE);
                                                            progressImage.setVisibility(View.GONE);
                                                            tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                                            if (mItem.getMinor_update_path().equals("") == false) {
                                                            } else {
                                                                circleView.setVisibility(View.GONE);
                                                            }
                                                            if (MLSessionActivity.enableNetwork == true) {
                                                                masking.setVisibility(View.GONE);
                                                            } else {
                                                                masking.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                        break;
                                                    // Same layout as the bind-time case for status 8:
                                                    // black title, menu button, and the badge exactly
                                                    // when a minor update path is set.
                                                    case 8:
                                                        mProgressBar.setVisibility(View.GONE);
                                                        menuImage.setVisibility(View.VISIBLE);
                                                        downloadImage.setVisibility(View.GONE);
                                                        tvSpecies.setTextColor(Color.parseColor(COLOR_BLACK));
                                                        masking.setVisibility(View.GONE);
                                                        progressImage.setVisibility(View.GONE);
                                                        if (mItem.getMinor_update_path().equals("") == false) {
                                                            circleView.setVisibility(View.VISIBLE);
                                                        } else {
                                                            circleView.setVisibility(View.GONE);
                                                        }
                                                        break;
                                                }
                                            }
                                            // Closes only the instance opened for this tick. The
                                            // other Realm instances used in this class are not
                                            // closed by the code here.
                                            realm.close();
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure inside the tick stops polling for good. A later bind or
                            // download start is needed to restart it.
                            e.printStackTrace();
                            cancelTimer();
                        }
                    }
                }, 0, 3000);
            }
        }


        /**
         * Nulls the field before cancelling, so a startDownloadProgress call made right after,
         * even from inside a tick, sees no timer and can create a new one. purge drops the
         * cancelled task from the old timer's queue.
         */
        private void cancelTimer() {
            Timer timer = myTimer;
            myTimer = null;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }

        /**
         * False hides the bar but keeps its space in the layout (INVISIBLE rather than GONE).
         */
        public void setProgress(boolean value) {
            if (value == false) mProgressBar.setVisibility(View.INVISIBLE);
            else mProgressBar.setVisibility(View.VISIBLE);

        }

        /**
         * Must be set before the row receives a tap. onClick and onLongClick call clickListener
         * without a null check, and onBindViewHolder sets it on each bind.
         */
        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;

        }

        /**
         * A tap passes false as the long-press flag. The listener set in onBindViewHolder ignores
         * the position argument and uses the item captured at bind time.
         */
        @Override
        public void onClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        /**
         * A long press passes true and returns true, which consumes the event so no tap follows
         * it.
         */
        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true);
            return true;
        }

    }

    /**
     * Row count is the current size of the shared list, so the dismiss action calls
     * notifyDataSetChanged after each change to it.
     */
    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    /**
     * Uses the position as the id, so a row's id changes whenever rows before it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates the row layout without attaching it, because RecyclerView attaches the view itself.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_not_top_title, parent, false);

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    /**
     * Stops the row's poller so a recycled holder does not keep querying and updating views for
     * its previous item. It also cancels any pending Glide load into the thumbnail, with failures
     * only logged.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        holder.cancelTimer();
        try {
            GlideApp.with(mActivity.getApplicationContext()).clear(holder.imgThumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the whole row for its item on every bind, including after onItemChanged. The first
     * try block fills the identity fields, option and thumbnail. The second wires the popup menu
     * and row click and then lays the row out by online or native option, or by download status.
     * Exceptions in either block are only logged, so a row can be left partly configured.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {


        // Taken outside the try blocks, so a bad position throws out of the bind instead of being
        // logged.
        BookShelfItem tmp = adapterData.get(position);
        try {
            tmp.getId();
            holder.tvSpecies.setText(tmp.getTitle());
            holder.contents_id = tmp.getId();
            holder.mBookShelfItem = tmp;
            holder.mProgressBar.setVisibility(View.GONE);
            holder.downmload_status = tmp.getStatus();
            // The fields after this line are set only when the option parses. On a JSONException
            // the holder has an empty option and keeps its thumbnail and divider from its previous
            // binding.
            holder.option = new JSONObject();
            holder.option = new JSONObject(tmp.getOption());
            // Loads the thumbnail URL with a cross-fade, using the application context so the
            // request is not tied to the activity lifecycle.
            GlideApp.
                    with(mActivity.getApplicationContext())
                    .load(tmp.getThumbnail_url())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgThumbnail);
            // The bottom divider is hidden only for the last row. With 5 rows, position 4 hides it
            // and positions 0 to 3 show it.
            if (position == (adapterData.size() - 1)) {
                holder.border.setVisibility(View.GONE);
            } else {
                holder.border.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // A new PopupMenu anchored on view_sub is built on every bind. Its items are filled only
        // when the menu button is tapped.
        try {

            holder.popupMenu = new PopupMenu(context, holder.view_sub);
            // The download id captured here is the one every startDownLoad call from this bind
            // uses, including the calls made from menu and click lambdas.
            holder.downmload_id = tmp.getDownload_id();

            //メニューがクリックされた時に動く
            holder.popupMenu.setOnMenuItemClickListener(item -> {
                // Menu items are matched by their title text against string resources, not by item
                // id, so the labels used when building the menu must stay identical to these.
                try {
                    boolean chk_enable = false;
                    // The download and update-download items share one path: remove any old
                    // DownloadManager entry for the stored id, reset the stored status to 0,
                    // rebind, then start a new download. startDownLoad chooses between the minor
                    // update path and the full path.
                    if (item.getTitle().equals(context.getString(R.string.popup_menu_download)) || item.getTitle().equals(context.getString(R.string.popup_menu_update_download))) {

                        //ダウンロード処理を実行
                        if (MLSessionActivity.enableNetwork == false) {
                            Snackbar.make(mActivity.findViewById(android.R.id.content), mActivity.getString(R.string.download_network_fail),
                                    Snackbar.LENGTH_LONG).show();
                            return true;
                        }
                        // Removing the previous entry first means a stale or failed download with
                        // the same id cannot be picked up by the poller.
                        DownloadManager.Query clearQuery = new DownloadManager.Query();
                        clearQuery.setFilterById(tmp.getDownload_id());
                        Cursor clearCursor = MLDownloadActivity.downloadManager.query(clearQuery);
                        clearCursor.moveToFirst();
                        if (clearCursor.getCount() > 0) {
                            MLDownloadActivity.downloadManager.remove(tmp.getDownload_id());
                        }
                        clearCursor.close();

                        // The status is reset on a freshly queried copy of the item, and
                        // onItemChanged then finds it in the list through BookShelfItem's equals.
                        BookShelfItem mItem = Realm.getDefaultInstance().where(BookShelfItem.class)
                                .equalTo("id", tmp.getId()).findFirst();
                        if (mItem != null) {
                            Realm.getDefaultInstance().beginTransaction();
                            mItem.setStatus(0);
                            Realm.getDefaultInstance().commitTransaction();
                            onItemChanged(mItem);
                        }
                        // startDownLoad throws on a non-numeric file size or other failures. The
                        // error is only logged, and the row stays as the rebind left it.
                        try {
                            startDownLoad(holder, tmp, holder.downmload_id);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else if (item.getTitle().equals(context.getString(R.string.popup_menu_read))) {

                        //読む処理を実行
                        if (tmp.getStatus() == 8) {
                            // Opens the first stored contents entry of the ReadItem for this id.
                            // The reader URI carries the file path plus filename, contents id,
                            // index and the URL-encoded thumbnail, and the row's thumbnail view is
                            // passed along as the shared element.
                            ReadItem mitem = getReadItem(holder.contents_id);
                            ReadItemContents mReadItemContents = (ReadItemContents) mitem.getContents().get(0);
                            MLMainApplication.invokeNativeMethod(mActivity, "http://portal.example/contents?contents_url=file://" + mReadItemContents.getPath() + mReadItemContents.getFilename() + "&contents_id=" + mReadItemContents.getContents_id() + "&contents_index=" + mReadItemContents.getIndex() + "&thumbnail=" + java.net.URLEncoder.encode(String.valueOf(tmp.getThumbnail_url()), "UTF-8"), holder.imgThumbnail);
                        }
                    } else if (item.getTitle().equals(context.getString(R.string.popup_menu_online_has_native))) {

                        // The native-online item opens the option's content_url in an external
                        // site. A history item with the current time is then handed to the
                        // activity's setResume.
                        String url = holder.option.getString("content_url");
                        MLMainApplication.invokeNativeMethod(mActivity, "http://portal.example/goto_other_site?contents_url=" + url, null);
                        HistoryItem newItem = new HistoryItem(tmp.getTitle(), url, new com.google.firebase.Timestamp(new Date()), "{}", "", url, tmp.getId());
                        ((MLFireBaseActivity) mActivity).setResume(newItem, tmp.getId());
                    } else if (item.getTitle().equals(context.getString(R.string.popup_menu_dismiss))) {
                        // Dismissing flags the item through setIs_display(true) on the session
                        // Realm and then removes the row locally.
                        MLSessionActivity.realm.beginTransaction();
                        tmp.setIs_display(true);
                        MLSessionActivity.realm.commitTransaction();
                        // With the default sort mode 1, the code checks whether any displayed,
                        // possessed book is left in the item's category. An empty result sets
                        // chk_enable, which makes the fragment rerun its category search instead
                        // of relying on the local list alone.
                        int sort_id = MLSessionActivity.pref_login.getInt("sort_mode", 1);
                        if (sort_id == 1) {
                            BookShelfItem mmItem = tmp;
                            // Matches on is_undisplay false, category equal to the dismissed
                            // item's, and possession 1, sorted by id. Only whether the result is
                            // empty is used.
                            List<BookShelfItem> books = Realm.getDefaultInstance().where(BookShelfItem.class).
                                    equalTo("is_undisplay", false).equalTo("category", mmItem.getCategory())
                                    .equalTo("possession", 1).sort("id").findAll();
                            ArrayList<BookShelfItem> tmpBooks = new ArrayList<BookShelfItem>(books);
                            if (tmpBooks.size() == 0) {
                                chk_enable = true;
                            }
                        }
                        if (chk_enable == true) {
                            mMLBookshelfInnerFragment.searchInCategory(tmp.getCategory());
                        }
                        // Copied into an effectively final local so the undo lambda can read it.
                        final boolean researched = chk_enable;
                        // The position is taken before removal so undo can re-insert the item at
                        // the same index. If the item is not in the list, pos is -1.
                        int pos = indexOf(tmp);
                        adapterData.remove(tmp);
                        notifyDataSetChanged();
                        // The undo action clears the flag through setIs_display(false). If the
                        // category was re-searched, it searches again; otherwise it puts the item
                        // back at its old position and refreshes the list.
                        Snackbar.make(mActivity.findViewById(android.R.id.content), mActivity.getString(R.string.bookshelf_dissmiss_comp), Snackbar.LENGTH_LONG).setAction(mActivity.getString(R.string.bookshelf_dissmiss_back), view -> {
                            MLSessionActivity.realm.beginTransaction();
                            tmp.setIs_display(false);
                            MLSessionActivity.realm.commitTransaction();
                            if (sort_id == 1 && researched == true) {
                                mMLBookshelfInnerFragment.searchInCategory(tmp.getCategory());
                            } else {
                                adapterData.add(pos, tmp);
                                notifyDataSetChanged();
                            }
                        }).setActionTextColor(mActivity.getResources().getColor(R.color.ad_text_color)).show();

                    } else if (item.getTitle().equals(context.getString(R.string.popup_menu_delete))) {
                        //削除処理を実行
                        mBookshelfDelete.clear();
                        // Exactly one id is queued for deletion at a time, replacing anything left
                        // from an earlier deletion.
                        mBookshelfDelete.add(tmp.getId());
                        mBottomSheetDialog = new MLCustomBottomSheetDialog(mActivity);
                        // The peek height of 1440 px lets the sheet open to its full content
                        // height in one step on most screens.
                        int SHEIGHT = 1440;
                        final View view = mActivity.getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
                        mBottomSheetDialog.setContentView(view);
                        BottomSheetBehavior mPanelBehavior = BottomSheetBehavior.from((View) view.getParent());
                        mPanelBehavior.setPeekHeight(SHEIGHT);
                        progressBar_background = view.findViewById(R.id.progressBar_background);
                        progressBar_background.setVisibility(View.GONE);
                        ((ImageView) view.findViewById(R.id.dialog_do_image)).setVisibility(View.GONE);
                        ((ImageView) view.findViewById(R.id.dialog_cansel_image)).setVisibility(View.GONE);
                        TextView messageView3 = view.findViewById(R.id.dialog_message);
                        messageView3.setText(mActivity.getString(R.string.dialog_delete_file_message));

                        TextView messageDoView3 = view.findViewById(R.id.dialog_do_message);
                        messageDoView3.setText(mActivity.getString(R.string.dialog_delete_file_do_message));

                        TextView messageCanselView3 = view.findViewById(R.id.dialog_cansel_message);
                        messageCanselView3.setText(mActivity.getString(R.string.dialog_delete_file_cansel_message));

                        delete_do = view.findViewById(R.id.fragment_bottom_logout_do);
                        delete_cansel = view.findViewById(R.id.fragment_bottom_logout_cansel);
                        // Confirming locks the orientation, shows the overlay, makes the sheet
                        // non-cancelable and disables both buttons, then starts the delete loader.
                        // All of this is undone in the loader callbacks.
                        delete_do.setOnClickListener(view1 -> {
                            setScreenFix();
                            progressBar_background.setVisibility(View.VISIBLE);
                            mBottomSheetDialog.setCancelable(false);
                            delete_do.setEnabled(false);
                            delete_cansel.setEnabled(false);
                            Bundle queryBundle = new Bundle();
                            queryBundle.putString("hoge", "hoge");

                            // The loader id comes from a shared counter that is incremented on
                            // each use. initLoader would reuse an existing loader with the same id
                            // instead of starting a new delete, so each confirm gets a fresh id.
                            mMLBookshelfInnerFragment.getLoaderManager().initLoader(MLMainApplication.delete_file_from_popup++, null, new StringResourceLoaderCallbacks(mBookshelfDelete));
                        });
                        // Cancelling only dismisses the sheet. The queued id stays in
                        // mBookshelfDelete until the next delete clears it.
                        delete_cansel.setOnClickListener(view12 -> mBottomSheetDialog.dismiss());
                        mBottomSheetDialog.show();
                    } else if (item.getTitle().equals(context.getString(R.string.popup_menu_online))) {
                        // Unlike the download item, this offline case returns false instead of
                        // true. Both only show the snackbar.
                        if (MLSessionActivity.enableNetwork == false) {
                            Snackbar.make(mActivity.findViewById(android.R.id.content), mActivity.getString(R.string.download_network_fail),
                                    Snackbar.LENGTH_LONG).show();
                            return false;
                        }
                        // Without is_other_browser, the content opens in the in-app reader with
                        // the content_url and thumbnail URL-encoded. With it, the raw content_url
                        // goes to the external-site route, and a history entry is saved.
                        if (holder.option.has("is_other_browser") == false) {
                            String uri = "http://portal.example/contents?contents_url=" + java.net.URLEncoder.encode(holder.option.getString("content_url"), "UTF-8") + "&contents_id=" + tmp.getId() + "&thumbnail=" + java.net.URLEncoder.encode(String.valueOf(tmp.getThumbnail_url()), "UTF-8");
                            MLMainApplication.invokeNativeMethod(mActivity, uri, holder.imgThumbnail);
                        } else {
                            String url = holder.option.getString("content_url");
                            MLMainApplication.invokeNativeMethod(mActivity, "http://portal.example/goto_other_site?contents_url=" + url, null);
                            HistoryItem newItem = new HistoryItem(tmp.getTitle(), url, new com.google.firebase.Timestamp(new Date()), "{}", "", url, tmp.getId());
                            ((MLFireBaseActivity) mActivity).setResume(newItem, tmp.getId());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Every path except the offline download case ends here and reports the click as
                // not handled.
                return false;
            });
            // Row click handler built per bind. It captures tmp and holder and ignores the
            // position argument, so it acts on the item that was bound when the handler was set.
            holder.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {
                    // Rows with is_native open a native-contents URI built from the item's path
                    // and id, whatever the network state.
                    if (holder.option.has("is_native") == true) {
                        MLMainApplication.invokeNativeMethod(mActivity, "http://portal.example/contents?contents_url=?contents_url=" + tmp.getPath() + "&is_native=true&contents_id=" + tmp.getId(), null);
                    } else if (holder.option.has("is_online") == true) {
                        // Online rows need the network. They open either in-app or through the
                        // external-site route, as in the popup's online item, and mark the row
                        // view with the user_icon transition name for the in-app case.
                        try {
                            if (MLSessionActivity.enableNetwork == false) {
                                Snackbar.make(mActivity.findViewById(android.R.id.content), mActivity.getString(R.string.download_network_fail),
                                        Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            if (holder.option.has("is_other_browser") == false) {
                                ViewCompat.setTransitionName(view, "user_icon");
                                String uri = "http://portal.example/contents?contents_url=" + java.net.URLEncoder.encode(holder.option.getString("content_url"), "UTF-8") + "&contents_id=" + tmp.getId() + "&thumbnail=" + java.net.URLEncoder.encode(String.valueOf(tmp.getThumbnail_url()), "UTF-8");
                                MLMainApplication.invokeNativeMethod(mActivity, uri, holder.imgThumbnail);
                            } else {
                                String url = holder.option.getString("content_url");
                                MLMainApplication.invokeNativeMethod(mActivity, "http://portal.example/goto_other_site?contents_url=" + url, null);
                                HistoryItem newItem = new HistoryItem(tmp.getTitle(), url, new com.google.firebase.Timestamp(new Date()), "{}", "", url, tmp.getId());
                                ((MLFireBaseActivity) mActivity).setResume(newItem, tmp.getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // For rows that are neither native nor online, a long press on a row whose
                        // status is not 8 resets the status to 0 and starts a download. Both
                        // happen inside one session Realm transaction, and a row with status 8
                        // ignores the long press.
                        if (isLongClick == true) {
                            //ダウンロード処理を実行!
                            if (tmp.getStatus() == 8) {
                            } else {
                                // executeTransaction runs the block synchronously and commits it,
                                // so the status write is saved before this handler returns.
                                // startDownLoad also runs inside that transaction.
                                MLSessionActivity.realm.executeTransaction((realm) -> {
                                    tmp.setStatus(0);

                                    try {
                                        startDownLoad(holder, tmp, holder.downmload_id);

                                    } catch (Exception e1) {
                                        e1.printStackTrace();

                                    }
                                });
                            }
                        } else {
                            // A tap on a row with status 8 opens its stored contents. When the
                            // resume toggle is off it goes straight to the reader with
                            // start_init=1; otherwise both URIs go to the activity's compDownload.
                            if (tmp.getStatus() == 8) {
                                //読む処理を実行
                                ReadItem mitem = getReadItem(holder.contents_id);
                                ReadItemContents mReadItemContents = (ReadItemContents) mitem.getContents().get(0);
                                String uri = "http://portal.example/contents?contents_url=file://" + mReadItemContents.getPath() + mReadItemContents.getFilename() + "&contents_id=" + mReadItemContents.getContents_id() + "&contents_index=" + mReadItemContents.getIndex() + "&thumbnail=" + Uri.encode(tmp.getThumbnail_url());
                                if (MLSessionActivity.getResumeToggle() == false)
                                    MLMainApplication.invokeNativeMethod(mActivity, uri + "&start_init=1", null);
                                else {
                                    ((MLDownloadActivity) mActivity).compDownload(uri, uri + "&start_init=1");
                                }
                            } else {
                                // When chkNetworkStatus returns 1 and the only-Wi-Fi setting is
                                // on, the download is not started. The snackbar's action turns the
                                // setting off and then starts it.
                                if (((MLSessionActivity) mActivity).chkNetworkStatus() == 1 && MLSessionActivity.getOnlyWifiToggle() == true) {
                                    Snackbar.make(mActivity.findViewById(android.R.id.content), mActivity.getString(R.string.download_network_wifi_fail),
                                            Snackbar.LENGTH_LONG).setAction(mActivity.getString(R.string.download_network_wifi_fail_menu), view1 -> {
                                        try {
                                            MLSessionActivity.setOnlyWifiToggle(false);
                                            startDownLoad(holder, tmp, holder.downmload_id);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }).show();
                                    return;
                                }
                                //ダウンロード処理を実行
                                try {

                                    // Taps on other statuses start or restart the download.
                                    // startDownLoad itself checks network and free space and shows
                                    // its own snackbars.
                                    startDownLoad(holder, tmp, holder.downmload_id);

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        }
                    }

                }

            });
            // The menu is cleared and rebuilt on each tap, so its items reflect the item's status
            // and option at the moment of the tap rather than at bind.
            holder.menuImage.setOnClickListener(view -> {
                try {
                    holder.popupMenu.getMenu().clear();
                    // Only is_online equal to 1 gives the online menu. getInt throws JSONException
                    // when the value is not an int, and that is caught below, so no menu is shown
                    // in that case.
                    if (holder.option.has("is_online") == true && holder.option.getInt("is_online") == 1) {
                        //オンライン
                        holder.popupMenu.getMenu().add(1, 1, 1, context.getString(R.string.popup_menu_online));
                        holder.popupMenu.getMenu().add(1, 4, 4, context.getString(R.string.popup_menu_dismiss));
                    } else if (holder.option.has("is_native") == true) {
                        //オフライン
                        holder.popupMenu.getMenu().add(1, 1, 1, context.getString(R.string.popup_menu_online_has_native));
                        holder.popupMenu.getMenu().add(1, 4, 4, context.getString(R.string.popup_menu_dismiss));

                    } else {
                        // The menu items are grouped by status, with order values 1 to 5 fixing
                        // their order on screen. Statuses not listed here (1 to 6) leave the menu
                        // empty, but show() is still called.
                        switch (tmp.getStatus()) {
                            case 100:
                            case 101:
                            case 102:
                                holder.popupMenu.getMenu().add(1, 1, 1, context.getString(R.string.popup_menu_download));
                                holder.popupMenu.getMenu().add(1, 4, 4, context.getString(R.string.popup_menu_dismiss));
                                break;
                            case 8:
                                holder.popupMenu.getMenu().add(1, 1, 1, context.getString(R.string.popup_menu_read));
                                // The update-download item appears only when a minor update path
                                // is set, the same condition that shows the badge.
                                if (tmp.getMinor_update_path().equals("") == false) {
                                    holder.popupMenu.getMenu().add(1, 2, 2, context.getString(R.string.popup_menu_update_download));
                                }
                                holder.popupMenu.getMenu().add(1, 3, 3, context.getString(R.string.popup_menu_delete));
                                holder.popupMenu.getMenu().add(1, 4, 4, context.getString(R.string.popup_menu_dismiss));
                                holder.popupMenu.getMenu().add(1, 5, 5, context.getString(R.string.search_button_do));

                                break;
                            case 0:
                                holder.popupMenu.getMenu().add(1, 1, 1, context.getString(R.string.popup_menu_download));
                                holder.popupMenu.getMenu().add(1, 4, 4, context.getString(R.string.popup_menu_dismiss));
                                break;
                        }
                    }
                    // show() is reached for every status, even when no item was added.
                    holder.popupMenu.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            // Lays out the row's controls. Online and native rows ignore download status. All
            // other rows switch on the stored status, and statuses 2 and 0/100–102 also consult
            // DownloadManager.
            try {
                Log.d(TAG, "----- contents row create -----");
                // Online or native rows hide all download controls, use a black title, and show
                // the open-in-browser icon in downloadImage when is_other_browser is present. They
                // are masked only when offline and not native.
                if (holder.option.has("is_online") == true || holder.option.has("is_native") == true) {
                    Log.d(TAG, " online contents");
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.downloadImage.setVisibility(View.GONE);
                    holder.progressImage.setVisibility(View.GONE);
                    holder.circleView.setVisibility(View.GONE);
                    if (holder.option.has("is_other_browser") == true) {
                        holder.downloadImage.setVisibility(View.VISIBLE);
                        GlideApp.with(mActivity.getApplicationContext()).load(R.drawable.ic_round_open_in_browser_24px).transition(DrawableTransitionOptions.withCrossFade()).into(holder.downloadImage);
                    }
                    holder.tvSpecies.setTextColor(Color.parseColor(COLOR_BLACK));
                    if (MLSessionActivity.enableNetwork == true || holder.option.has("is_native") == true) {
                        holder.masking.setVisibility(View.GONE);
                    } else {
                        holder.masking.setVisibility(View.VISIBLE);
                    }
                } else {
                    //ダウンロード処理を実行
                    Log.d(TAG, " download contents");
                    Log.d("progress", "title = " + tmp.getTitle() + " status = " + tmp.getStatus());
                    // Statuses that match no case here leave the views as they were apart from the
                    // progress bar, which was already hidden at the top of the bind.
                    switch (tmp.getStatus()) {
                        // These statuses show an indeterminate spinner with grey title and no
                        // menu, download, badge or masking. No polling is started.
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            holder.mProgressBar.setIndeterminate(true);
                            holder.menuImage.setVisibility(View.GONE);
                            holder.downloadImage.setVisibility(View.GONE);
                            holder.tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                            holder.masking.setVisibility(View.GONE);
                            holder.progressImage.setVisibility(View.GONE);
                            holder.circleView.setVisibility(View.GONE);
                            break;
                        // When DownloadManager still has an entry for the id, polling starts; the
                        // status value read here is only logged. The row shows a determinate bar
                        // either way, and masking follows the network flag.
                        case 2: {
                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            downloadQuery.setFilterById(holder.downmload_id);
                            Cursor cursor = MLDownloadActivity.downloadManager.query(downloadQuery);
                            cursor.moveToFirst();
                            if (cursor.getCount() > 0) {
                                int download_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                Log.d("progress", "status = " + download_status);
                                holder.startDownloadProgress(mActivity);
                            }
                            cursor.close();
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            holder.mProgressBar.setIndeterminate(false);
                            holder.menuImage.setVisibility(View.GONE);
                            holder.downloadImage.setVisibility(View.GONE);
                            holder.tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                            holder.circleView.setVisibility(View.GONE);
                            holder.progressImage.setVisibility(View.GONE);
                            if (MLSessionActivity.enableNetwork == true) {
                                holder.masking.setVisibility(View.GONE);
                            } else {
                                holder.masking.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // For these statuses the row is laid out by DownloadManager's own state
                        // for the stored id. It can be active, successful, some other state, or
                        // absent.
                        case 0:
                        case 100:
                        case 101:
                        case 102:
                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            downloadQuery.setFilterById(holder.downmload_id);
                            Cursor cursor = MLDownloadActivity.downloadManager.query(downloadQuery);
                            cursor.moveToFirst();
                            // The cursor stays open until the switch ends, because the success
                            // branch below still reads the local URI from it inside its
                            // transaction.
                            if (cursor.getCount() > 0) {
                                int download_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.d("progress", "title = " + tmp.getTitle() + " download status = " + download_status);
                                // For an active download, polling starts and then the network
                                // state decides what follows: -1 keeps polling, 0 shows the
                                // progress image and restarts the download, and 1 does the same
                                // unless the only-Wi-Fi setting is on, in which case it keeps
                                // polling.
                                if (download_status == DownloadManager.STATUS_PENDING || download_status == DownloadManager.STATUS_RUNNING || download_status == DownloadManager.STATUS_PAUSED) {
                                    holder.mProgressBar.setVisibility(View.VISIBLE);
                                    holder.mProgressBar.setIndeterminate(false);
                                    holder.menuImage.setVisibility(View.GONE);
                                    holder.downloadImage.setVisibility(View.GONE);
                                    holder.circleView.setVisibility(View.GONE);
                                    holder.startDownloadProgress(mActivity);
                                    holder.progressImage.setVisibility(View.GONE);
                                    holder.tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                    // The repeated startDownloadProgress calls in these cases are
                                    // harmless, because a holder keeps at most one timer.
                                    switch (((MLSessionActivity) mActivity).chkNetworkStatus()) {
                                        case -1:
                                            holder.startDownloadProgress(mActivity);
                                            break;
                                        case 0:
                                            holder.progressImage.setVisibility(View.VISIBLE);
                                            startDownLoad(holder, tmp, holder.downmload_id);
                                            break;
                                        case 1:
                                            holder.progressImage.setVisibility(View.VISIBLE);
                                            if (MLSessionActivity.getOnlyWifiToggle() == true) {
                                                holder.startDownloadProgress(mActivity);
                                            } else {
                                                startDownLoad(holder, tmp, holder.downmload_id);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                } else {
                                    // When DownloadManager reports success, the row shows the
                                    // spinner and the stored status is set to 1. The unpack
                                    // service is then started with the file's local URI, and
                                    // polling begins.
                                    if (download_status == DownloadManager.STATUS_SUCCESSFUL) {
                                        holder.mProgressBar.setVisibility(View.VISIBLE);
                                        holder.mProgressBar.setIndeterminate(true);
                                        holder.menuImage.setVisibility(View.GONE);
                                        holder.downloadImage.setVisibility(View.GONE);
                                        holder.tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                        holder.masking.setVisibility(View.GONE);
                                        holder.circleView.setVisibility(View.GONE);
                                        holder.progressImage.setVisibility(View.GONE);
                                        // The transaction runs synchronously, so the cursor read
                                        // inside it happens before cursor.close below.
                                        MLSessionActivity.realm.executeTransaction((rm) -> {
                                            tmp.setStatus(1);
                                            Log.d(TAG, " - delete db TocFirstItem");
                                            // Bundle passed to ZIpUnpack: contents id, version,
                                            // the downloaded file's local URI, the contents_files
                                            // directory under the app's files dir, and the
                                            // download id.
                                            String downloadFileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                            Bundle bundle = new Bundle();
                                            bundle.putString("contents_id", tmp.getId());
                                            bundle.putString("version", tmp.getVersion());
                                            bundle.putString("downloadFileLocalUri", downloadFileLocalUri);
                                            bundle.putString("contents_dir_path",
                                                    mActivity.getFilesDir().getAbsolutePath() + File.separator + "contents_files");
                                            bundle.putLong("download_id", tmp.getDownload_id());
                                            Intent intent = new Intent(mActivity.getApplicationContext(), ZIpUnpack.class);
                                            intent.putExtras(bundle);
                                            mActivity.startService(intent);
                                            // Polling started here later sees an inactive download
                                            // and, once the bar is indeterminate, reads the status
                                            // that the service writes to Realm.
                                            holder.startDownloadProgress(mActivity);

                                        });
                                    } else {
                                        // Any other final state, such as a failed download, falls
                                        // back to the download button with grey title and no
                                        // badge.
                                        holder.mProgressBar.setVisibility(View.GONE);
                                        holder.menuImage.setVisibility(View.VISIBLE);
                                        holder.downloadImage.setVisibility(View.VISIBLE);
                                        holder.progressImage.setVisibility(View.GONE);
                                        holder.tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                        holder.circleView.setVisibility(View.GONE);
                                    }
                                }

                            } else {
                                // No DownloadManager entry for the id: same fallback to the
                                // download button, with no badge.
                                holder.mProgressBar.setVisibility(View.GONE);
                                holder.menuImage.setVisibility(View.VISIBLE);
                                holder.downloadImage.setVisibility(View.VISIBLE);
                                holder.progressImage.setVisibility(View.GONE);
                                holder.tvSpecies.setTextColor(Color.parseColor(COLOR_GRAY));
                                holder.circleView.setVisibility(View.GONE);
                            }
                            // Closed only after every branch has finished reading, and masking is
                            // then set from the network flag.
                            cursor.close();
                            if (MLSessionActivity.enableNetwork == true) {
                                holder.masking.setVisibility(View.GONE);
                            } else {
                                holder.masking.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Status 8 rows get a black title, the menu button and no masking. The
                        // badge is shown exactly when a minor update path is set.
                        case 8:
                            holder.mProgressBar.setVisibility(View.GONE);
                            holder.menuImage.setVisibility(View.VISIBLE);
                            holder.downloadImage.setVisibility(View.GONE);
                            holder.tvSpecies.setTextColor(Color.parseColor(COLOR_BLACK));
                            holder.masking.setVisibility(View.GONE);
                            holder.progressImage.setVisibility(View.GONE);
                            if (tmp.getMinor_update_path().equals("") == false) {
                                holder.circleView.setVisibility(View.VISIBLE);
                            } else {
                                holder.circleView.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the network and free space, then asks the MLDownloadActivity held in context to start
     * the download and begins polling this row. It throws when the file size string is not a
     * number. A minor update path, when set, is downloaded in place of the full path.
     */
    private void startDownLoad(ViewHolder holder, BookShelfItem tmp, long downloadId) throws Exception {
        String url = holder.mBookShelfItem.getPath();

        String version = tmp.getVersion();
        // The last path segment becomes part of the local file name. For path ".../books/abc.zip"
        // and version "2" the target name is "2_abc.zip".
        String file_name[] = url.split(File.separator);
        String size = holder.mBookShelfItem.getFile_size();
        // A missing or empty size counts as 0, so the free-space check then always passes.
        if (size == null || size.equals("") == true) size = "0";
        View snackbarView = mActivity.findViewById(android.R.id.content);
        // The free-space check requires twice the size, taken as megabytes, in free bytes on the
        // data partition. For example, size "50" needs 50 * 1024 * 1024 * 2 = 104857600 bytes. If
        // there is too little, the snackbar's action opens the delete list instead of downloading.
        if (MLSessionActivity.enableNetwork == false) {
            Snackbar.make(snackbarView, mActivity.getString(R.string.download_network_fail),
                    Snackbar.LENGTH_LONG).show();
        } else if ((long) Long.parseLong(size) * 1024 * 1024 * 2 > Environment.getDataDirectory().getFreeSpace()) {
            Snackbar.make(snackbarView, mActivity.getString(R.string.download_size_fail),
                    Snackbar.LENGTH_LONG).
                    setAction(mActivity.getString(R.string.download_size_fail_menu), view1 -> {
                        String uri = "http://portal.example/deletelist";
                        MLMainApplication.invokeNativeMethod(mActivity, uri, null);
                    }).show();
        } else {
            // The minor update download is named with the minor update version and passes that
            // version on. Otherwise the item's path and version are used. Both save into the app's
            // files directory and pass this holder so the activity can reach the row.
            if (tmp.getMinor_update_path().equals("") == false) {
                ((MLDownloadActivity) context).startDownload(Uri.parse(tmp.getMinor_update_path()), context.getFilesDir().getAbsolutePath(), tmp.getMinor_update_version() + "_" + file_name[file_name.length - 1], tmp.getTitle(), tmp.getMinor_update_version(), tmp.getId(), downloadId, holder);
            } else {
                ((MLDownloadActivity) context).startDownload(Uri.parse(url), context.getFilesDir().getAbsolutePath(), version + "_" + file_name[file_name.length - 1], tmp.getTitle(), tmp.getVersion(), tmp.getId(), downloadId, holder);

            }
            // Polling starts right after the request. startDownloadProgress keeps a single timer
            // per holder, so calling it again while one runs does nothing.
            holder.startDownloadProgress(mActivity);

        }

    }

    /**
     * Looks up the ReadItem whose content_id equals the given id and closes the Realm instance in
     * finally before the caller uses the result, ignoring any error from close. A missing item
     * gives null, and callers then fail when they dereference it.
     */
    private ReadItem getReadItem(String item_id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(ReadItem.class).equalTo("content_id", item_id).findFirst();
        } finally {
            try {
                realm.close();
            } catch (Exception e) {

            }
        }

    }


    /**
     * Finds the item by equals in the backing list and returns -1 when it is absent.
     */
    public int indexOf(BookShelfItem item) {
        return adapterData.indexOf(item);
    }


    /**
     * Sets the status on the list's own copy of the item. It does not redraw the row;
     * onItemChanged does that. An item not in the list makes get(-1) throw.
     */
    public void onItemChangedItem(BookShelfItem item, int status) {
        int int_position = indexOf(item);
        adapterData.get(int_position).setStatus(status);
    }


    /**
     * Rebinds the item's row, so onBindViewHolder lays it out again from its current status. An
     * item not in the list passes -1 to notifyItemChanged.
     */
    public void onItemChanged(BookShelfItem item) {
        int int_position = indexOf(item);
        notifyItemChanged(int_position);
    }

    /**
     * Releases the orientation lock set by setScreenFix and lets the system choose again.
     */
    private void setScreenUnFix() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Locks the current landscape or portrait orientation while a deletion runs, until
     * setScreenUnFix releases it. Any other reported orientation leaves the request unchanged.
     */
    private void setScreenFix() {
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Resets the stored status of the item with this id to 0 and rebinds its row. A missing item
     * throws on setStatus, and the exception is only logged.
     */
    public void setNotDownload(String content_id) {
        try {
            BookShelfItem mItem = Realm.getDefaultInstance().where(BookShelfItem.class)
                    .equalTo("id", content_id).findFirst();
            Realm.getDefaultInstance().beginTransaction();
            mItem.setStatus(0);
            Realm.getDefaultInstance().commitTransaction();
            onItemChanged(mItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loader callbacks for one delete. They create the delete loader over the queued ids, and when
     * it finishes or is reset they restore the dialog and orientation, set the first id's status
     * to 0, rebind its row and empty the queue.
     */
    private class StringResourceLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {

        /**
         * Holds the same list object as the static queue, not a copy. Clearing it here also clears
         * the adapter's queue.
         */
        private ArrayList<String> mBookshelfDelete;

        public StringResourceLoaderCallbacks(ArrayList<String> bookshelf_delete) {
            mBookshelfDelete = bookshelf_delete;
        }

        /**
         * Builds the delete loader over the queued ids. The loader id and the bundle are not used.
         */
        @NonNull
        @Override
        public Loader<String> onCreateLoader(int i, @Nullable Bundle bundle) {
            return new DeleteFileLorder(mActivity, mBookshelfDelete);
        }

        /**
         * Destroys the loader first so its id is not kept, then unlocks orientation and the sheet,
         * dismisses it, and marks the deleted item's status as 0 before rebinding it.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<String> loader, String s) {
            mMLBookshelfInnerFragment.getLoaderManager().destroyLoader(loader.getId());

            try {
                setScreenUnFix();
                progressBar_background.setVisibility(View.GONE);
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                // Reads index 0 of the queue, which holds the single id added by the delete menu.
                // An empty queue throws here, and the exception is only logged.
                BookShelfItem mItem = Realm.getDefaultInstance().where(BookShelfItem.class)
                        .equalTo("id", mBookshelfDelete.get(0).toString()).findFirst();
                Realm.getDefaultInstance().beginTransaction();
                mItem.setStatus(0);
                Realm.getDefaultInstance().commitTransaction();
                onItemChanged(mItem);
                // Emptied only after the status update, so the id is still available to the lookup
                // above.
                mBookshelfDelete.clear();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Applies the same restore-and-reset steps as onLoadFinished when the loader is reset, but
         * does not destroy the loader.
         */
        @Override
        public void onLoaderReset(@NonNull Loader<String> loader) {
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(View.GONE);
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                setScreenUnFix();

                BookShelfItem mItem = Realm.getDefaultInstance().where(BookShelfItem.class)
                        .equalTo("id", mBookshelfDelete.get(0).toString()).findFirst();
                Realm.getDefaultInstance().beginTransaction();
                mItem.setStatus(0);
                Realm.getDefaultInstance().commitTransaction();
                onItemChanged(mItem);
                mBookshelfDelete.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
