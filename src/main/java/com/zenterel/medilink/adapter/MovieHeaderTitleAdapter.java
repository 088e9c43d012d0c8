/*
 * Binds a single header row for a video screen: its title, rating, description, reference and info
 * chips, and action buttons, most of which appear only when user_purchase is non-zero. On bind it
 * finds the video's MovieVideoItem in Realm by video_hash and builds a composite note id from its
 * course, chapter, subcategory and video ids. It then queries two Firestore collections with that
 * id to set the bookmark and done icons. Buttons write bookmark and done state back, open
 * bottom-sheet dialogs, pass a built content URL to the host activity, or queue a download through
 * MLVideoActivity. The nested FlexboxListAdapter lays out the chips, and tapping a reference chip
 * calls refContents, which opens the matching local content or offers to download the book that
 * owns it. Several paths cast the stored activity to MLSessionActivity, MLVideoActivity or
 * MLDownloadActivity, so each path works only when the host activity is of that type.
 */
package com.zenterel.medilink.adapter;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.util.Util;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.dialog.InnerReferenceDialog;
import com.zenterel.medilink.dialog.MovieSettingDialog;
import com.zenterel.medilink.dialog.PdfSelectionDialog;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ViewUtil;
import com.zenterel.medilink.util.expandablecardview.ExpandableCardView;

import io.realm.Realm;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds everything one header row needs in fields set by the constructor, so the nested ViewHolder
 * and FlexboxListAdapter, being inner classes, read the same arrays, strings and activity
 * directly.
 */
public class MovieHeaderTitleAdapter extends RecyclerView.Adapter<MovieHeaderTitleAdapter.ViewHolder> {
    /**
     * Built when each adapter instance is constructed, so it uses the session user at that time.
     */
    private final String document_path = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
    private static final String SHARP = "#";
    /**
     * Appended to a book's tag_prefix in refContents to form a regular expression, so a reference
     * id matches when it starts with that prefix.
     */
    private static final String string_option = ".*";
    /**
     * Each adapter instance keeps its own activity. The ViewHolder and FlexboxListAdapter read
     * mActivity through this field.
     */
    private Context context;
    private Activity mActivity;
    /**
     * Shown on a rating bar whose maximum is set to 3 during bind.
     */
    private int rating;
    private String url;
    private boolean is_cbt;
    private String title;
    private FragmentManager fm;
    private Fragment mMLHistoryFragment;
    private String[] ref_keys;
    private String[] ref_ids;
    private String pdf_;
    private String video_hash;
    private boolean is_delete_enable = false;
    private String[] titles;
    private String discription;
    /**
     * Zero hides the description, print, reference, bookmark, done, settings, download and chip
     * views and shows the not-purchased text instead; any other value shows them.
     */
    private int user_purchase;

    /**
     * Stores the arguments as given. The activity must be non-null because its application context
     * is taken here, and discription, pdf_, ref_keys, ref_ids and titles must be non-null because
     * bind and ViewHolder creation call methods on them.
     */
    public MovieHeaderTitleAdapter(String title, boolean is_cbt, int rating, String url, Activity activity, Fragment mMLHistoryFragment, String[] ref_keys, String[] ref_ids, String pdf_, String video_hash, String[] titles, String discription, int user_purchase) {
        super();
        this.context = activity.getApplicationContext();
        this.mActivity = activity;
        this.url = url;
        this.rating = rating;
        this.is_cbt = is_cbt;
        this.title = title;
        this.mMLHistoryFragment = mMLHistoryFragment;
        this.ref_keys = ref_keys;
        this.ref_ids = ref_ids;
        this.pdf_ = pdf_;
        this.video_hash = video_hash;
        this.titles = titles;
        this.discription = discription;
        this.user_purchase = user_purchase;
    }

    @Override
    public long getItemId(int position) {
        // Positions are stable because the adapter always has exactly one row, so the position
        // serves as the id.
        return position;
    }

    @Override
    public int getItemCount() {
        // One header row only; onBindViewHolder is written for that single cell and keeps its
        // state in fields shared by the whole adapter.
        return 1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_title, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.movieTitle.setText(title);
        // Sets the maximum before the rating so the rating value is read against a three-step
        // scale.
        holder.ratingBar.setMax(3);
        holder.ratingBar.setRating(rating);
        // Kept disabled until the bookmark query below succeeds and sets is_bookmark, so a tap
        // cannot toggle an unknown state. If the query fails, the button stays disabled.
        holder.imgView_bookmark.setEnabled(false);

        Log.d(MovieHeaderTitleAdapter.class.getSimpleName(), discription);
        // The description card needs both a non-empty text and a purchase; equals is called on
        // discription, so a null value would throw here.
        if (!discription.equals("") && user_purchase != 0) {
            holder.mExpandableCardView.setVisibility(View.VISIBLE);
            // Windows line breaks become plain newlines, so "a\r\nb" is shown as two lines without
            // stray carriage returns. The normalized text is written back to the field.
            discription = discription.replaceAll("\r\n", "\n");
            holder.mExpandableCardTitle.setText("");
            holder.movie_discription.setText(discription);

            // Gives the expandable card the text view whose content it expands and collapses.
            holder.mExpandableCardView.inner_height = holder.movie_discription;
        } else {
            holder.mExpandableCardView.setVisibility(View.GONE);
        }

        // The print button is hidden when pdf_ is exactly the string "[]" or the user has not
        // purchased; any other string, including an empty one, shows it.
        if (!pdf_.equals("[]") && user_purchase != 0) {
            holder.imgView_print.setVisibility(View.VISIBLE);
        } else {
            holder.imgView_print.setVisibility(View.GONE);
        }

        if (ref_keys.length != 0 && user_purchase != 0) {
            holder.ref_border.setVisibility(View.VISIBLE);
        } else {
            holder.ref_border.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the label's space in the layout, so the row does not
        // shift when the flag changes.
        if (is_cbt) {
            holder.label.setVisibility(View.VISIBLE);
        } else {
            holder.label.setVisibility(View.INVISIBLE);
        }

        if (user_purchase == 0) {
            holder.imgView_bookmark.setVisibility(View.GONE);
            holder.imgView_displayed.setVisibility(View.GONE);
            holder.imgView_other.setVisibility(View.GONE);

            holder.recycler_view.setVisibility(View.GONE);
            holder.movie_not_purchase.setVisibility(View.VISIBLE);
            holder.qb_go_layout.setVisibility(View.GONE);
            holder.imgView_kijun.setVisibility(View.GONE);
        } else {
            holder.imgView_bookmark.setVisibility(View.VISIBLE);
            holder.imgView_displayed.setVisibility(View.VISIBLE);
            holder.imgView_other.setVisibility(View.VISIBLE);

            holder.recycler_view.setVisibility(View.VISIBLE);
            holder.movie_not_purchase.setVisibility(View.GONE);
            holder.qb_go_layout.setVisibility(View.VISIBLE);
            holder.imgView_kijun.setVisibility(View.VISIBLE);

            // Values other than 1, 0 and -1 leave the download button's enabled state unchanged.
            // The enabled state set here can be overridden by the download-status switch further
            // down.
            int network_status = ((MLSessionActivity) mActivity).chkNetworkStatus();
            // status 1 honours the Wi-Fi-only setting, -1 disables the download button
            switch (network_status) {
                case 1:
                    if (MLSessionActivity.getOnlyWifiToggle()) {
                        holder.imgView_download.setEnabled(false);
                    } else {
                        holder.imgView_download.setEnabled(true);
                    }
                    break;
                case 0:
                    holder.imgView_download.setEnabled(true);
                    break;
                case -1:
                    holder.imgView_download.setEnabled(false);
                    break;
            }
        }

        // This Realm instance is closed at the end of bind, after all listeners below have been
        // attached.
        Realm realm = Realm.getDefaultInstance();
        MovieVideoItem mst_item = realm.where(MovieVideoItem.class).equalTo("video_hash", video_hash).findFirst();
        // Builds the key used as note_data_id in both Firestore collections and in bookmark notes.
        // For example, course 1, chapter 2, subcategory 3 and video 4 give "2G00000_1_2_3_4".
        String video = "2G00000"
                + "_"
                + mst_item.getCourse_id()
                + "_"
                + mst_item.getChapter_id()
                + "_"
                + mst_item.getSubcategory_id()
                + "_"
                + mst_item.getVideo_id();
        // Looks for an undeleted mode-1 note with this key in the user's write history. One match
        // is enough, so the query is limited to a single document.
        FirebaseFirestore.getInstance().collection(document_path)
                .whereEqualTo("delete_flg", false)
                .whereEqualTo("note_data_id", video)
                .whereEqualTo("mode", 1)
                .limit(1)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // No matching document means not bookmarked: plain icon and is_bookmark
                        // false; otherwise the blue-green icon and true.
                        if (task.getResult().size() < 1) {
                            holder.is_bookmark = false;
                            GlideApp.with(mActivity.getApplicationContext())
                                    .load(R.drawable.ic_baseline_bookmark_24px)
                                    .transition(withCrossFade()).into(holder.inner_imgView_bookmark);
                        } else {
                            holder.is_bookmark = true;
                            GlideApp.with(mActivity.getApplicationContext())
                                    .load(R.drawable.ic_bookmark_bluegreen)
                                    .transition(withCrossFade()).into(holder.inner_imgView_bookmark);
                        }
                        // Enabled only inside the success branch, so a failed query leaves the
                        // bookmark button disabled.
                        holder.imgView_bookmark.setEnabled(true);
                    }
                });
        // Looks for an undeleted record with the same key in the done collection.
        FirebaseFirestore.getInstance().collection(MLVideoActivity.document_path_movie_done)
                .whereEqualTo("delete_flg", false)
                .whereEqualTo("note_data_id", video)
                .limit(1)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // With no matching record is_done is set true and the plain done icon is
                        // loaded; with a record, is_done is false and the green icon is loaded.
                        if (task.getResult().size() < 1) {
                            holder.is_done = true;
                            GlideApp.with(mActivity.getApplicationContext())
                                    .load(R.drawable.ic_round_done_24px)
                                    .transition(withCrossFade()).into(holder.inner_imgView_done);
                        } else {
                            holder.is_done = false;
                            GlideApp.with(mActivity.getApplicationContext())
                                    .load(R.drawable.ic_round_done_green_24px)
                                    .transition(withCrossFade()).into(holder.inner_imgView_done);
                        }
                        // Enabled only after a successful query; a failed query leaves the
                        // button's enabled state as it was.
                        holder.imgView_displayed.setEnabled(true);
                    }
                });

        // Disables the card while it flips is_done and its icon, then passes the new flag to
        // VideoUtil.setDone. The icon is swapped before the write, so the screen does not wait for
        // the result.
        holder.imgView_displayed.setOnClickListener(item -> {
            ((CardView) item).setEnabled(false);
            if (!holder.is_done) {
                holder.is_done = true;
                GlideApp.with(mActivity.getApplicationContext())
                        .load(R.drawable.ic_round_done_24px)
                        .transition(withCrossFade()).into(holder.inner_imgView_done);
            } else {
                holder.is_done = false;
                GlideApp.with(mActivity.getApplicationContext())
                        .load(R.drawable.ic_round_done_green_24px)
                        .transition(withCrossFade()).into(holder.inner_imgView_done);
            }
            // Uses mst_item captured from bind, so the write goes to the video this row was bound
            // for.
            VideoUtil.setDone(MLVideoActivity.document_path_movie_done, mst_item, holder.is_done);
            ((CardView) item).setEnabled(true);
        });

        holder.mMaterialButton.setOnClickListener(button -> {
            // The thumbnail parameter is added only when the "2B00000" shelf item exists. The
            // contents_url and thumbnail values are URL-encoded.
            Realm tapRealm = Realm.getDefaultInstance();
            // The shelf item is optional and only contributes the thumbnail. Its lookup uses a
            // separate Realm that is closed at the end of the tap.
            BookShelfItem mst_item_tmp = tapRealm.where(BookShelfItem.class).equalTo("id", "2B00000").findFirst();
            // Local variable that shadows the url field; the download button further down reads
            // the field, not this value.
            String url;
            try {
                if (mst_item_tmp != null) {
                    url = "http://contents.example/contents?contents_url=" +
                            URLEncoder.encode(MLConst.MLVideoCommon.QB_MOVIE + mst_item.getVideo_id(), "utf-8") +
                            "&thumbnail=" + URLEncoder.encode(String.valueOf(mst_item_tmp.getThumbnail_url()), "utf-8");
                } else {
                    url = "http://contents.example/contents?contents_url=" +
                            URLEncoder.encode(MLConst.MLVideoCommon.QB_MOVIE + mst_item.getVideo_id(), "utf-8");
                }
                // On API 26 and above, playback in progress is minimized with the URL instead of
                // calling invokeNativeMethod directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // Any exception here, such as the activity not being an MLVideoActivity or
                        // its player not being set, falls back to invokeNativeMethod with the same
                        // URL.
                        if (((MLVideoActivity) mActivity).player.getPlayWhenReady()) {
                            ((MLVideoActivity) mActivity).minimize(url);
                        } else {
                            MLMainApplication.invokeNativeMethod(mActivity, url, null);
                        }
                    } catch (Exception err) {
                        MLMainApplication.invokeNativeMethod(mActivity, url, null);
                    }
                } else {
                    MLMainApplication.invokeNativeMethod(mActivity, url, null);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Runs after the URL has been handed off; all Realm values used in the URL have
            // already been read into strings.
            tapRealm.close();
        });

        // Pops any back-stack entry named "modal", including it, and then shows a new
        // InnerReferenceDialog under the same tag.
        holder.imgView_kijun.setOnClickListener(item -> {
            ((MLVideoActivity) mActivity).getSupportFragmentManager().popBackStack("modal"
                    , FragmentManager.POP_BACK_STACK_INCLUSIVE);
            InnerReferenceDialog modalBottomSheet = InnerReferenceDialog.newInstance();
            modalBottomSheet.show(((MLVideoActivity) mActivity).getSupportFragmentManager(), "modal");
        });

        // Flips the flag and icon at once, then reconciles with Firestore; the button stays
        // disabled until the lookup completes, so taps cannot overlap.
        holder.imgView_bookmark.setOnClickListener(item -> {
            holder.imgView_bookmark.setEnabled(false);
            if (holder.is_bookmark) {
                holder.is_bookmark = false;
                GlideApp.with(mActivity.getApplicationContext())
                        .load(R.drawable.ic_baseline_bookmark_24px)
                        .transition(withCrossFade()).into(holder.inner_imgView_bookmark);
            } else {
                holder.is_bookmark = true;
                GlideApp.with(mActivity.getApplicationContext())
                        .load(R.drawable.ic_bookmark_bluegreen)
                        .transition(withCrossFade()).into(holder.inner_imgView_bookmark);
            }
            // All Realm reads for the note happen before tapRealm is closed below, so the async
            // callback only uses the plain NoteItem and the captured key.
            Realm tapRealm = Realm.getDefaultInstance();
            // The shelf item and course are dereferenced for title, title_kana and course title,
            // so both must exist in Realm for this tap to build its note.
            BookShelfItem mst_item_tmp = tapRealm.where(BookShelfItem.class).equalTo("id", "2G00000").findFirst();
            MovieTopItem course = tapRealm.where(MovieTopItem.class).equalTo("course_id", mst_item.getCourse_id()).findFirst();
            ArrayList<DocumentReference> tagList = new ArrayList<>();
            tagList.add(FirebaseFirestore.getInstance()
                    .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                    .document("bookmark"));
            // Mode 1 matches the bookmark query in bind. The note is stamped now for both of its
            // timestamps, carries the user's default note tab from login preferences, and is
            // tagged with the user's "bookmark" tag document.
            NoteItem item_tmp = new NoteItem(
                    1,
                    title,
                    new Timestamp(new Date()),
                    new JSONObject().toString(),
                    false,
                    mst_item_tmp.getTitle(),
                    course.getCourse_title(),
                    MLSessionActivity.pref_login.getString("inner_note_default", "first_note_tab"),
                    video,
                    null,
                    mst_item.getVideo_hash(),
                    new Timestamp(new Date()),
                    tagList,
                    "",
                    mst_item_tmp.getTitle_kana()
            );

            // Unlike the query in bind, this one does not filter on delete_flg, so it also finds a
            // previously removed bookmark and revives it instead of creating a duplicate.
            FirebaseFirestore.getInstance().collection(document_path)
                    .whereEqualTo("note_data_id", video)
                    .whereEqualTo("mode", 1)
                    .limit(1)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (task.getResult().size() < 1) {
                                // With no existing document a new one is written. Its delete_flg
                                // is false, which matches the toggle: with no live bookmark, the
                                // flag above has just turned true.
                                FirebaseFirestore.getInstance().collection(document_path)
                                        .document()
                                        .set(item_tmp)
                                        .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                                        .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                        .addOnCompleteListener(aVoid -> {
                                        });
                            } else {
                                // Inverts the stored flag; for example, a document with delete_flg
                                // true becomes false, so the bookmark is live again. Title fields
                                // are refreshed at the same time.
                                item_tmp.setDelete_flg(!task.getResult().getDocuments().get(0).getBoolean("delete_flg"));
                                task.getResult().getDocuments()
                                        .get(0)
                                        .getReference()
                                        .update(
                                                "delete_flg",
                                                item_tmp.isDelete_flg(),
                                                "updated_date",
                                                new Date(),
                                                "title_kana",
                                                item_tmp.getTitle_kana(),
                                                "title",
                                                item_tmp.getTitle());
                            }
                        } else {
                            // A failed lookup writes a new document only when adding a bookmark,
                            // so a transient query error can still leave two bookmark documents
                            // for one note_data_id.
                            if (holder.is_bookmark) {
                                FirebaseFirestore.getInstance().collection(document_path)
                                        .document()
                                        .set(item_tmp)
                                        .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                                        .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                        .addOnCompleteListener(aVoid -> {
                                        });
                            }
                        }
                        // Re-enabled after success and after failure alike, unlike the initial
                        // query in bind.
                        holder.imgView_bookmark.setEnabled(true);
                    });
            // Closes the tap's Realm right after the query is issued; the callback above runs
            // later without touching it.
            tapRealm.close();
        });

        if (user_purchase != 0) {
            // Hidden first; the status switch below decides whether it reappears, and a status not
            // listed there leaves it hidden.
            holder.imgView_download.setVisibility(View.GONE);
            boolean isDownloaded = false;
            // Download state is checked only when this call returns 0 for the video. Otherwise
            // isDownloaded stays false and the button is simply shown.
            if (((MLVideoActivity) mActivity).getDownloadUnsupportedStringId(video_hash) == 0) {
                isDownloaded = ((MLVideoActivity) mActivity).downloadTracker.isDownloaded(((MLVideoActivity) mActivity).getCurrentMediaItem(video_hash));
            }

            if (isDownloaded) {
                // download state reported by the tracker for the current media
                switch (((MLVideoActivity) mActivity).downloadTracker.getStatusDownloaded(((MLVideoActivity) mActivity).getCurrentMediaItem(video_hash).playbackProperties.uri)) {
                    // Each listed status sets visibility and enabled state together. The enabled
                    // state overrides the one chosen from the network status above.
                    case 3:
                        holder.imgView_download.setVisibility(View.GONE);
                        holder.imgView_download.setEnabled(true);
                        break;
                    case 5:
                    case 1:
                        holder.imgView_download.setVisibility(View.VISIBLE);
                        holder.imgView_download.setEnabled(false);
                        break;
                    case 4:
                        holder.imgView_download.setVisibility(View.VISIBLE);
                        holder.imgView_download.setEnabled(true);
                        break;
                    case 2:
                    case 0:
                    case 7:
                        holder.imgView_download.setVisibility(View.VISIBLE);
                        holder.imgView_download.setEnabled(false);
                        break;
                }
            } else {
                // Not downloaded: shown, keeping whatever enabled state the network check set.
                holder.imgView_download.setVisibility(View.VISIBLE);
            }

            // Builds the media item from the url field given to the constructor, not from the
            // content URL built for the other button.
            holder.imgView_download.setOnClickListener(button -> {
                if (mActivity instanceof MLVideoActivity) {
                    // The content type is inferred from the URL path, and the matching adaptive
                    // MIME type is set on the item so the download helper knows the stream format.
                    String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(Uri.parse(url), null));
                    MediaItem.Builder builder = new MediaItem.Builder();
                    builder.setUri(Uri.parse(url))
                            .setMediaMetadata(
                                    new MediaMetadata.Builder()
                                            .setTitle(title)
                                            .build())
                            .setMimeType(mimeType);
                    // Wraps the single item with the row title and hands it to the activity, which
                    // runs the download flow.
                    MLMainApplication.PlaylistHolder playlistHolder = new MLMainApplication.PlaylistHolder(title, Collections.singletonList(builder.build()));
                    ((MLVideoActivity) mActivity).onSampleDownloadButtonClicked(playlistHolder);
                }
            });

            // Effectively final copy of isDownloaded, which is reassigned above and so cannot be
            // captured by a lambda. The settings dialog below receives it.
            boolean finalIsDownloaded = isDownloaded;
            holder.imgView_print.setOnClickListener(item -> {
                try {
                    // Both the print and settings dialogs use the tag "modal_pdf", and each pops
                    // that name before showing. Failures, including a cast failure, are only
                    // logged.
                    FragmentManager fragmentManager = ((MLVideoActivity) mActivity).getSupportFragmentManager();
                    fragmentManager.popBackStack("modal_pdf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    PdfSelectionDialog modalBottomSheet = PdfSelectionDialog.newInstance(pdf_);
                    modalBottomSheet.show(fragmentManager, "modal_pdf");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            holder.imgView_other.setOnClickListener(item -> {
                try {
                    FragmentManager fragmentManager = ((MLVideoActivity) mActivity).getSupportFragmentManager();
                    fragmentManager.popBackStack("modal_pdf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // Passes the video's course, chapter and course video ids, its hash and the
                    // download flag, with an empty first argument and the fixed key prefix.
                    MovieSettingDialog modalBottomSheet = MovieSettingDialog.newInstance("", mst_item.getCourse_id(), mst_item.getChapter_id(), mst_item.getCourse_video_id(), "2G00000", mst_item.getVideo_hash(), finalIsDownloaded);
                    modalBottomSheet.show(fragmentManager, "modal_pdf");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            holder.imgView_download.setVisibility(View.GONE);
        }
        // Closes the bind-time Realm after every listener has been set up.
        realm.close();
    }

    /**
     * Inner class, so it reads ref_keys, ref_ids, titles and mActivity from the adapter when
     * created. Each array is copied into a new ArrayList, so later changes to the lists do not
     * touch the arrays.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RatingBar ratingBar;
        public TextView movieTitle, label, movie_not_purchase;
        public CardView imgView_displayed, imgView_bookmark, imgView_download, card_layout, imgView_print, imgView_other, imgView_kijun;
        public RecyclerView recycler_view, movie_recycler_view;
        public FlexboxLayoutManager flexboxLayoutManager, movieFlexboxLayoutManager;
        public MaterialButton mMaterialButton;
        public View ref_border;
        public ImageView inner_imgView_bookmark, inner_imgView_done;
        public boolean is_bookmark;
        public boolean is_done;
        public ExpandableCardView mExpandableCardView;
        public LinearLayout qb_go_layout;
        public TextView mExpandableCardTitle;
        public TextView movie_discription;

        public ViewHolder(View item) {
            super(item);
            ratingBar = item.findViewById(R.id.ratingBar);
            movieTitle = item.findViewById(R.id.movieTitle);
            label = item.findViewById(R.id.label);
            imgView_displayed = item.findViewById(R.id.imgView_displayed);
            imgView_bookmark = item.findViewById(R.id.imgView_bookmark);
            imgView_download = item.findViewById(R.id.imgView_download);
            imgView_print = item.findViewById(R.id.imgView_print);
            imgView_other = item.findViewById(R.id.imgView_other);
            imgView_kijun = item.findViewById(R.id.imgView_kijun);
            recycler_view = item.findViewById(R.id.recycler_view);
            movie_recycler_view = item.findViewById(R.id.recycler_movie_view);
            mMaterialButton = item.findViewById(R.id.qb_go);
            ref_border = item.findViewById(R.id.ref_border);
            inner_imgView_bookmark = item.findViewById(R.id.inner_imgView_bookmark);
            inner_imgView_done = item.findViewById(R.id.inner_imgView_done);

            mExpandableCardView = (ExpandableCardView) item.findViewById(R.id.profile);
            movie_not_purchase = item.findViewById(R.id.not_purchase_text);
            mExpandableCardTitle = item.findViewById(com.medic.media.medilink.R.id.card_title);
            qb_go_layout = item.findViewById(R.id.qb_go_layout);
            movie_discription = item.findViewById(R.id.deviceName);
            // A very large line limit lets the full description show once the card is expanded.
            movie_discription.setMaxLines(10000);
            movie_discription.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // Row direction with wrapping and start alignment lets chips flow left to right and
            // onto new lines as needed. Each RecyclerView gets its own layout manager, because a
            // layout manager cannot be attached to two views.
            flexboxLayoutManager = new FlexboxLayoutManager(mActivity.getApplicationContext());
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            flexboxLayoutManager.setAlignItems(AlignItems.STRETCH);

            recycler_view.setLayoutManager(flexboxLayoutManager);

            // The declared type is List, but the object is a new ArrayList, so the casts to
            // ArrayList below succeed.
            List<String> ref_list = new ArrayList<>(Arrays.asList(ref_keys));
            List<String> ref_id_list = new ArrayList<>(Arrays.asList(ref_ids));
            // Reference chips get their ids alongside, in the same order as the keys, so each
            // chip's id is read at the same index as its text.
            recycler_view.setAdapter(new FlexboxListAdapter((ArrayList<String>) ref_list, (ArrayList<String>) ref_id_list, true));

            movieFlexboxLayoutManager = new FlexboxLayoutManager(mActivity.getApplicationContext());
            movieFlexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            movieFlexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
            movieFlexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            movieFlexboxLayoutManager.setAlignItems(AlignItems.STRETCH);

            movie_recycler_view.setLayoutManager(movieFlexboxLayoutManager);

            List<String> titles_list = new ArrayList<>(Arrays.asList(titles));
            // Title chips pass null ids; in non-reference mode the adapter never reads ids.
            movie_recycler_view.setAdapter(new FlexboxListAdapter((ArrayList<String>) titles_list, null, false));
        }
    }

    /**
     * Opens the content a reference id points to, or shows a snackbar explaining why it cannot.
     * Every path returns true, and any exception is printed and swallowed.
     */
    private boolean refContents(String opt) {
        try (Realm database = Realm.getDefaultInstance()) {
            BookShelfItem target = null;
            TagItem tagItem = database.where(TagItem.class).equalTo("id", opt).findFirst();

            // No tag record means the referenced content is not on the device; the code then looks
            // for the owned book whose tag prefix covers the id.
            if (tagItem == null) {
                View view = ((Activity) mActivity).findViewById(android.R.id.content);
                // Only owned books whose prefix is not "OL_" are considered, in local_index order,
                // so the first match in that order wins.
                ArrayList<BookShelfItem> list = new ArrayList<>(database.where(BookShelfItem.class)
                        .notEqualTo("tag_prefix", "OL_")
                        .equalTo("possession", 1)
                        .sort("local_index")
                        .findAll());
                if (list.size() == 0) {
                    Snackbar.make(view, mActivity.getString(R.string.app_inner_error_3), Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    for (BookShelfItem item : list) {
                        // The prefix is used as a regular expression followed by ".*", so a prefix
                        // "AB" matches an id "AB12". A prefix containing regex characters is read
                        // as a pattern, not as text.
                        if (opt.matches(item.getTag_prefix() + string_option)) {
                            // Copied out of Realm so the snackbar action can still read the book
                            // after this try-with-resources block closes the database.
                            target = database.copyFromRealm(item);
                            break;
                        }
                    }
                    if (target != null) {
                        // Offline: a short message and no download action. Online: the same
                        // message stays longer and offers a download button.
                        if (!MLSessionActivity.enableNetwork) {
                            Snackbar.make(view, mActivity.getString(R.string.app_inner_error_2), Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            BookShelfItem finalTarget = target;
                            Snackbar.make(view, mActivity.getString(R.string.app_inner_error_2), Snackbar.LENGTH_LONG)
                                    .setAction(mActivity.getString(R.string.download_do_menu), button -> {
                                        String path = finalTarget.getPath();
                                        // The last path segment becomes the file name, prefixed
                                        // with the version. For example, path "a/b/book.zip" with
                                        // version "3" gives "3_book.zip". The action casts
                                        // mActivity to MLDownloadActivity, so it needs that
                                        // activity type.
                                        String[] urls = path.split(File.separator);
                                        ((MLDownloadActivity) mActivity).startDownload(
                                                Uri.parse(path),
                                                mActivity.getFilesDir().getAbsolutePath(),
                                                finalTarget.getVersion() + "_" + urls[urls.length - 1],
                                                finalTarget.getTitle(),
                                                finalTarget.getVersion(),
                                                finalTarget.getId(),
                                                finalTarget.getDownload_id(),
                                                null
                                        );
                                    })
                                    .setActionTextColor(mActivity.getResources().getColor(R.color.ad_text_color))
                                    .show();
                        }
                    } else {
                        Snackbar.make(view, mActivity.getString(R.string.app_inner_error_3), Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }
                // The no-tag path ends here; the steps below run only when a tag record exists.
                return true;
            }

            // The tag's filename finds the stored content record; without one, the method returns
            // without opening anything.
            ReadItemContents contents = database.where(ReadItemContents.class).equalTo("filename", tagItem.getFilename()).findFirst();
            if (contents == null) return true;
            BookShelfItem book = database.where(BookShelfItem.class).equalTo("id", contents.getContents_id()).findFirst();
            // The file URL and thumbnail are encoded. The contents_id, index and opt values are
            // appended as they are.
            String url = "http://contents.example/contents?contents_url=" +
                    URLEncoder.encode("file://" + contents.getPath() + contents.getFilename(), "utf-8");
            // The book supplies the thumbnail when present; contents_id and contents_index are
            // added in both cases.
            if (book != null) {
                url += "&thumbnail=" + URLEncoder.encode(String.valueOf(book.getThumbnail_url()), "utf-8") +
                        "&contents_id=" + contents.getContents_id() +
                        "&contents_index=" + contents.getIndex();
            } else {
                url += "&contents_id=" + contents.getContents_id() +
                        "&contents_index=" + contents.getIndex();
            }
            // The reference id is appended as the opt parameter unless it is null or empty.
            if (opt != null && !opt.equals("")) {
                url += "&opt=" + opt;
            }
            // Same hand-off as the QB button: minimize when playing on API 26 and above,
            // otherwise, or on any exception, call invokeNativeMethod.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    if (((MLVideoActivity) mActivity).player.getPlayWhenReady()) {
                        ((MLVideoActivity) mActivity).minimize(url);
                    } else {
                        MLMainApplication.invokeNativeMethod(mActivity, url, null);
                    }
                } catch (Exception err) {
                    MLMainApplication.invokeNativeMethod(mActivity, url, null);
                }
            } else {
                MLMainApplication.invokeNativeMethod(mActivity, url, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Serves both chip lists: reference tags with icons that open content when tapped, and title
     * chips joined by separator images. is_ref chooses the layout, the binding and the click
     * handling.
     */
    class FlexboxListAdapter extends RecyclerView.Adapter<FlexboxListAdapter.FlexboxListViewHolder> {
        public ArrayList<String> tags;
        public ArrayList<String> ids;
        public boolean is_ref;

        public FlexboxListAdapter(ArrayList<String> tags, ArrayList<String> ids, boolean is_ref) {
            this.tags = tags;
            this.ids = ids;
            this.is_ref = is_ref;
        }

        @NonNull
        @Override
        public FlexboxListAdapter.FlexboxListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view;
            // The two modes inflate different cell layouts, and the view holder looks up different
            // image views for each.
            if (is_ref) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_tag_item, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_movie_info_item, viewGroup, false);
            }
            return new FlexboxListAdapter.FlexboxListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FlexboxListViewHolder flexboxListViewHolder, int i) {
            flexboxListViewHolder.tag_item.setText(tags.get(i));
            if (is_ref) {
                // Stores the id on the holder so the click listener set in the constructor opens
                // the id of whatever item was bound most recently. ids must hold at least as many
                // entries as tags.
                flexboxListViewHolder.ref_id = ids.get(i);
                GlideApp.with(mActivity)
                        .load(ViewUtil.getRefIcon(ids.get(i)))
                        .transition(withCrossFade()).into(flexboxListViewHolder.arrow_image);
            } else {
                // The separator is hidden only after the last chip. For example, with three titles
                // it shows after items 0 and 1 and is hidden after item 2.
                if (i == tags.size() - 1) {
                    flexboxListViewHolder.arrow_image.setVisibility(View.GONE);
                } else {
                    flexboxListViewHolder.arrow_image.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        /**
         * Reads is_ref from the enclosing adapter to decide which image view to use and whether to
         * attach a click listener.
         */
        class FlexboxListViewHolder extends RecyclerView.ViewHolder {
            public String ref_id;
            public ImageView arrow_image;
            public TextView tag_item;

            public FlexboxListViewHolder(@NonNull View itemView) {
                super(itemView);
                tag_item = itemView.findViewById(R.id.item_name);
                if (is_ref) {
                    arrow_image = itemView.findViewById(R.id.imageView2);
                    // The listener reads ref_id when tapped, not when attached, so recycled
                    // holders open their current item.
                    itemView.setOnClickListener(view -> {
                        refContents(ref_id);
                    });
                } else {
                    // In title mode this view is the separator that onBindViewHolder hides after
                    // the last chip.
                    arrow_image = itemView.findViewById(R.id.item_name_margin);
                }
            }
        }
    }
}
