/*
 * Shows a multi-level, expandable list of video courses: course rows, a play or resume row,
 * chapter rows, category rows and single-video rows. getItemViewType maps each list element's
 * class, and for chapter rows the hosting activity, to a view-type number, and onCreateViewHolder
 * inflates the matching holder. onBindViewHolder fills that holder from the model, from local
 * Realm records and from Firestore queries under the signed-in user's history path. Holders handle
 * taps: expandable rows toggle their children through the MultiLevelRecyclerView and record the
 * row in open_row, which onItemChanged saves to SharedPreferences. Play and video rows start
 * playback through MLMainApplication. Firestore answers arrive asynchronously and write into
 * holders that may already show another row.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoChapterActivity;
import com.zenterel.medilink.MLVideoTopActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.dialog.PdfSelectionDialog;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.MovieCategoryInnerItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieChild1Item;
import com.zenterel.medilink.models.MovieChild2Item;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieStarItem;
import com.zenterel.medilink.models.MovieTopInnerItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoInnerItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.multilevelview.MultiLevelAdapter;
import com.zenterel.medilink.multilevelview.MultiLevelRecyclerView;
import com.zenterel.medilink.util.AnimatingProgressBar;
import com.zenterel.medilink.util.CircleView;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Adapter whose rows are typed by model class, not by a separate type field. Adding a new row
 * model needs matching branches in getItemViewType, onCreateViewHolder and onBindViewHolder, or
 * the casts in onBindViewHolder will not line up with the created holders.
 */
public class MovieTitleArrayAdapter extends MultiLevelAdapter {
    /**
     * Besides logging, TAG is part of the SharedPreferences key that onItemChanged writes on the
     * top screen. Renaming the class therefore changes that key, and positions saved under the old
     * key are no longer found.
     */
    private static final String TAG = MovieTitleArrayAdapter.class.getSimpleName();
    /**
     * Shared static formatter for last-view dates and the download-limit label. It prints year,
     * month and day with Japanese unit characters, followed by hours and minutes.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    /**
     * Set to the same list reference that is passed to the super constructor. Every method here
     * indexes it by adapter position and branches on the element's class.
     */
    public ArrayList<?> mListItems = new ArrayList<>();
    /**
     * Used by the expandable holders to toggle the children below the tapped position.
     */
    private MultiLevelRecyclerView mMultiLevelRecyclerView;
    private ArrayList<HistoryItem> mhistorys;
    private Context mContext;
    /**
     * Kept as an Activity for three uses: the instanceof checks that pick layouts and behavior,
     * string and color lookups, and the casts to MLSessionActivity or MLVideoChapterActivity
     * inside click handlers.
     */
    private Activity mMLContentsActivity;
    /**
     * Adapter positions of rows the user has toggled open. A tap adds the position when it is
     * absent and removes it when present, and onItemChanged serializes the list after each tap.
     */
    private ArrayList<Integer> open_row = new ArrayList<>();

    /**
     * Glide loads use the application context taken from the activity, while resource lookups and
     * navigation use the activity itself. The list and history collection are stored as given.
     */
    public MovieTitleArrayAdapter(Activity activity, ArrayList listItems,
                                  MultiLevelRecyclerView multiLevelRecyclerView, ArrayList<HistoryItem> historys) {
        super(listItems);
        this.mListItems = listItems;
        mContext = activity.getApplicationContext();
        mMLContentsActivity = activity;
        mMultiLevelRecyclerView = multiLevelRecyclerView;
        mhistorys = historys;
    }

    /**
     * Both states use the same up-arrow drawable and differ only in rotation: 0 degrees when
     * expanded and -180 when collapsed. Holder's click animation targets the same two angles, so a
     * rebind and a tap agree on the icon's direction.
     */
    private void setExpandButton(ImageView view, boolean isExpanded) {
        view.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        if (isExpanded) {
            view.setRotation(0f);
        } else {
            view.setRotation(-180f);
        }
    }

    /**
     * Mapping by class: course item is 1, play/resume item is 2, category item is 4 and video item
     * is 5. A chapter item is 6 inside MLVideoChapterActivity and 3 elsewhere, and any other class
     * is 6.
     */
    @Override
    public int getItemViewType(int position) {
        if (mListItems.get(position) instanceof MovieTopInnerItem) {
            return 1;
        } else if (mListItems.get(position) instanceof MovieChild1Item) {
            return 2;
        } else if (mListItems.get(position) instanceof MovieChild2Item) {
            // This activity check must match the one in onBindViewHolder, because that method
            // casts the holder to Chapter2Holder or Child2Holder under the same condition.
            return (mMLContentsActivity instanceof MLVideoChapterActivity) ? 6 : 3;
        } else if (mListItems.get(position) instanceof MovieCategoryInnerItem) {
            return 4;
        } else if (mListItems.get(position) instanceof MovieVideoInnerItem) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * Types 1 to 4 and 6 each inflate their own layout. Type 5, and any number not listed, falls
     * to the default, which builds a ChildVideoHolder for video rows.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        switch (viewtype) {
            case 1:
                return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_title, parent, false));
            case 2:
                return new Child1Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_child_1, parent, false));
            case 3:
                return new Child2Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_child_3, parent, false));
            case 4:
                return new Holder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_chapter, parent, false));
            case 6:
                return new Chapter2Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_child_2, parent, false));
            default:
                return new ChildVideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_movie_array_video, parent, false));
        }
    }

    /**
     * Dispatches again on the element's class instead of on holder.getItemViewType(). Each cast is
     * valid only because getItemViewType produced the matching type for the same element.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mListItems.get(position) instanceof MovieTopInnerItem) {
            final Holder itemHolder = (Holder) holder;
            final MovieTopInnerItem innerItem = (MovieTopInnerItem) mListItems.get(position);
            // Captured as a final local so the asynchronous callbacks below compare against the
            // course this bind started with. The holder's own course_id can change if the holder
            // is rebound before the answer arrives.
            final String course_id = innerItem.getCourse_id();

            itemHolder.course_title.setText(innerItem.getCourse_title());
            // The subtitle fills a resource format string with the course's video count and play
            // time.
            itemHolder.mSubtitle.setText(String.format(mMLContentsActivity.getString(R.string.movie_top_sub_label), innerItem.getVideo_number(), innerItem.getPlay_time()));
            itemHolder.course_id = innerItem.getCourse_id();

            GlideApp.with(mContext)
                    .load(innerItem.getThumb())
                    .transition(withCrossFade())
                    .into(itemHolder.thumb);

            // Will show expand button only if this node has children node
            if (innerItem.hasChildren() && innerItem.getChildren().size() > 0) {
                setExpandButton(itemHolder.mExpandIcon, innerItem.isExpanded());
                itemHolder.mExpandButton.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mExpandButton.setVisibility(View.GONE);
            }

            // Looks up at most one non-deleted star document for this course. The collection path
            // is built with File.separator, which is "/" on Android, so it names a subcollection
            // under the user's id.
            FirebaseFirestore.getInstance()
                    .collection("UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_stars_datas")
                    .whereEqualTo("course_id", course_id)
                    .whereEqualTo("delete_flg", false)
                    .limit(1)
                    .get()
                    .addOnCompleteListener(task -> {
                        // The course_id comparison drops answers that arrive after this holder was
                        // recycled for another course. Without it, one course's star state would
                        // be painted on a different row. A failed query leaves the icon unchanged.
                        if (task.isSuccessful() && Objects.equals(course_id, itemHolder.course_id)) {
                            List<DocumentSnapshot> datas = Objects.requireNonNull(task.getResult()).getDocuments();
                            // No matching document means the course is not starred, so the outline
                            // star is shown and is_star becomes true. Here is_star = true means
                            // "not starred", the same meaning delete_flg carries in Firestore.
                            if (datas.size() == 0) {
                                GlideApp.with(mContext)
                                        .load(R.drawable.ic_star_border_black_18dp)
                                        .transition(withCrossFade())
                                        .into(itemHolder.menuImageStar);
                                itemHolder.is_star = true;
                            } else {
                                GlideApp.with(mContext)
                                        .load(R.drawable.ic_star_black_18dp)
                                        .transition(withCrossFade())
                                        .into(itemHolder.menuImageStar);
                                itemHolder.is_star = false;
                            }
                        }
                    });

            // The icon and is_star flip at once on tap, before any network call, so the row reacts
            // without waiting for Firestore. is_star then holds the value to be written as
            // delete_flg.
            itemHolder.menuImageStar.setOnClickListener(v -> {
                if (!itemHolder.is_star) {
                    GlideApp.with(mContext)
                            .load(R.drawable.ic_star_border_black_18dp)
                            .transition(withCrossFade())
                            .into(itemHolder.menuImageStar);
                    itemHolder.is_star = true;
                } else {
                    GlideApp.with(mContext)
                            .load(R.drawable.ic_star_black_18dp)
                            .transition(withCrossFade())
                            .into(itemHolder.menuImageStar);
                    itemHolder.is_star = false;
                }
                // The new document is built from the course id, the current time, "{}" and the
                // flag that was just toggled. It is used only when no document exists yet or the
                // lookup fails.
                MovieStarItem starItem = new MovieStarItem(
                        course_id,
                        new Timestamp(new Date()),
                        "{}",
                        itemHolder.is_star
                );
                // Unlike the display query, this lookup has no delete_flg filter. It therefore
                // also finds a soft-deleted document and reuses it instead of adding a second one
                // for the same course.
                FirebaseFirestore.getInstance()
                        .collection("UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_stars_datas")
                        .whereEqualTo("course_id", course_id)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // With no existing document for the course, a new one is created.
                                // Existing documents are updated in place, and delete_flg always
                                // stores is_star (true while the course is not starred).
                                if (task.getResult().size() < 1) {
                                    FirebaseFirestore.getInstance().collection("UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_stars_datas").document().set(starItem)
                                            .addOnSuccessListener(documentReference -> {
                                                Log.d("", "DocumentSnapshot successfully written!");
                                            })
                                            .addOnFailureListener(e -> {
                                                Log.w("", "Error adding document", e);
                                            })
                                            .addOnCompleteListener(task1 -> {
                                            });
                                } else {
                                    // Only delete_flg is updated in place; the timestamp in
                                    // starItem is not written in this branch.
                                    task.getResult().getDocuments().get(0).getReference().update("delete_flg", itemHolder.is_star);
                                }
                            } else {
                                FirebaseFirestore.getInstance().collection("UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_stars_datas").document().set(starItem)
                                        .addOnSuccessListener(documentReference -> {
                                            Log.d("", "DocumentSnapshot successfully written!");
                                        })
                                        .addOnFailureListener(e -> {
                                            Log.w("", "Error adding document", e);
                                        }).addOnCompleteListener(task1 -> {
                                });
                            }
                        });
            });
        } else if (mListItems.get(position) instanceof MovieChild1Item) {
            final Child1Holder itemHolder = (Child1Holder) holder;
            final MovieChild1Item innerItem = (MovieChild1Item) mListItems.get(position);

            // Stored for the tap handler, which opens the course's contents when no video has been
            // watched yet.
            itemHolder.course_id = innerItem.getCourse_id();

            // A Realm instance is opened for this bind and closed at the end of the branch.
            // Managed objects read from it must not be used after that.
            Realm realm = Realm.getDefaultInstance();
            // Picks the most recently viewed video anywhere in the course, sorted by
            // last_view_date with the newest first.
            MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("course_id", innerItem.getCourse_id()).sort("last_view_date", Sort.DESCENDING).findFirst();
            // A viewed video turns the row into "resume": its hash and chapter are stored for the
            // tap handler and its thumbnail is shown. Otherwise the row shows the course thumbnail
            // and the initial-play label. Child1Holder compares the displayed label text to decide
            // which action a tap performs.
            if (item != null) {
                itemHolder.video_hash = item.getVideo_hash();
                itemHolder.chapter_id = item.getChapter_id();

                GlideApp.with(mContext)
                        .load(item.getThumbnail_xl())
                        .transition(withCrossFade())
                        .into(itemHolder.thumb);
                itemHolder.course_title.setText(mMLContentsActivity.getResources().getString(R.string.movie_resume_play));
            } else {
                GlideApp.with(mContext)
                        .load(innerItem.getThumbnail_xl())
                        .transition(withCrossFade())
                        .into(itemHolder.thumb);
                itemHolder.course_title.setText(mMLContentsActivity.getResources().getString(R.string.movie_init_play));
            }
            realm.close();
        } else if (mListItems.get(position) instanceof MovieChild2Item) {
            // Chapter rows inside MLVideoChapterActivity additionally show purchase state, a
            // license badge and a PDF button.
            if (mMLContentsActivity instanceof MLVideoChapterActivity) {
                final Chapter2Holder itemHolder = (Chapter2Holder) holder;
                final MovieChild2Item innerItem = (MovieChild2Item) mListItems.get(position);
                itemHolder.course_id = innerItem.getCourse_id();
                itemHolder.chapter_id = innerItem.getChapter_id();

                // Counts this chapter's non-deleted completion documents. That count becomes the
                // progress bar value, and the chapter's video number becomes the maximum, e.g. 3
                // documents in an 8-video chapter gives 3 of 8.
                FirebaseFirestore.getInstance()
                        .collection("UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_complate_datas")
                        .whereEqualTo("chapter_id", itemHolder.chapter_id)
                        .whereEqualTo("delete_flg", false)
                        .orderBy("note_data_id", Query.Direction.ASCENDING)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                List<DocumentSnapshot> datas = Objects.requireNonNull(task.getResult()).getDocuments();
                                // Max and progress are set only when they differ from what the bar
                                // already shows. A rebind with unchanged counts therefore leaves
                                // the bar as it is.
                                if (innerItem.getVideo_number() != itemHolder.progressBarMovieCount.getMax())
                                    itemHolder.progressBarMovieCount.setMax(innerItem.getVideo_number());

                                int progress = datas.size();
                                if (progress != itemHolder.progressBarMovieCount.getProgress()) {
                                    // The two-argument setProgress overload, which can animate,
                                    // exists from API level 24. Older devices use the plain
                                    // setter.
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        itemHolder.progressBarMovieCount.setProgress(progress, true);
                                    } else {
                                        itemHolder.progressBarMovieCount.setProgress(progress);
                                    }
                                    itemHolder.progress_count = progress;
                                }
                                itemHolder.progressBarMovieCount.setVisibility(View.VISIBLE);

                                Log.d(TAG, "chapter_id = " + itemHolder.chapter_id
                                        + " progress = " + itemHolder.progressBarMovieCount.getProgress()
                                        + " max = " + itemHolder.progressBarMovieCount.getMax()
                                );
                            }
                        });

                // The last-view line uses the most recently viewed video in this chapter. The
                // subtitle is empty when there is no such video or its date is null.
                Realm realm = Realm.getDefaultInstance();
                MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("chapter_id", innerItem.getChapter_id()).sort("last_view_date", Sort.DESCENDING).findFirst();
                if (item != null) {
                    itemHolder.mSubtitle.setText(item.getLast_view_date() == null ? "" : format.format(item.getLast_view_date()));
                } else {
                    itemHolder.mSubtitle.setText("");
                }

                // The title is the chapter title followed by a smaller suffix with the video count
                // and the total duration. startSpan marks where that suffix begins.
                SpannableStringBuilder title = new SpannableStringBuilder();
                title.append(innerItem.getChapter_title());
                final int startSpan = title.length();

                try {
                    // The duration is split into hours, minutes and seconds, e.g. 3725 s gives
                    // hour 1, min 2, sec 5, printed "01:02:05". Hours are taken modulo 24, so
                    // 90000 s (25 h) prints as "01:00:00".
                    long sec = innerItem.getVideo_time_sec();
                    long min = sec / 60 % 60;
                    long hour = sec / 3600 % 24;
                    sec %= 60;
                    String times = String.format("%02d:%02d:%02d", hour, min, sec, Locale.JAPAN);

                    title.append(" (全")
                            .append(String.valueOf(innerItem.getVideo_number()))
                            .append("動画 ")
                            .append(times)
                            .append(")");
                    final int endSpan = title.length();
                    // The 0.7 size applies only to the appended suffix, from startSpan to endSpan.
                    // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge later does not
                    // inherit it.
                    title.setSpan(new RelativeSizeSpan(0.7f), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                itemHolder.course_title.setText(title);

                // The spacer view is hidden on every chapter row in this layout.
                itemHolder.blank.setVisibility(View.GONE);

                // These lookups use the shared MLSessionActivity.realm, not the local instance
                // opened above. Sorting by display_order means the lowest-ordered top item for the
                // course is used.
                MovieTopItem movieTopItem = MLSessionActivity.realm.where(MovieTopItem.class).equalTo("course_id", itemHolder.course_id).sort("display_order").findFirst();
                MovieLisenceItem movieLisenceItem = MLSessionActivity.realm.where(MovieLisenceItem.class).equalTo("course_id", itemHolder.course_id).findFirst();
                // purchase_status 0 marks an unpurchased course. The badge is shown in the
                // search-card and accent colors, with whatever text the layout or an earlier bind
                // left in it.
                if (movieTopItem.getPurchase_status() == 0) {
                    itemHolder.notPurchaseText.setBackgroundColor(mMLContentsActivity.getResources().getColor(R.color.search_card_image_color));
                    itemHolder.notPurchaseText.setTextColor(mMLContentsActivity.getResources().getColor(R.color.accent_text_color));
                    itemHolder.notPurchaseLayout.setVisibility(View.VISIBLE);
                } else {
                    // For purchased courses, the badge depends on the license end date, formatted
                    // to the day. If it equals the fixed date string compared here, the badge is
                    // hidden. Any other end date shows it in white with the limit label and that
                    // date. Without a license or an end date, the badge is hidden.
                    if (movieLisenceItem != null && movieLisenceItem.getUser_limit_to() != null) {
                        SimpleDateFormat dateFormatTmp = new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN);
                        if (dateFormatTmp.format(movieLisenceItem.getUser_limit_to().getTime()).equals("2200年01月01日")) {
                            itemHolder.notPurchaseLayout.setVisibility(View.GONE);
                        } else {
                            itemHolder.notPurchaseLayout.setVisibility(View.VISIBLE);
                            itemHolder.notPurchaseText.setBackgroundColor(mMLContentsActivity.getResources().getColor(R.color.white));
                            itemHolder.notPurchaseText.setTextColor(mMLContentsActivity.getResources().getColor(R.color.badge_background_color));
                            itemHolder.notPurchaseText.setText(mMLContentsActivity.getString(R.string.video_user_limit_label) + dateFormatTmp.format(movieLisenceItem.getUser_limit_to().getTime()));
                        }
                    } else {
                        itemHolder.notPurchaseLayout.setVisibility(View.GONE);
                    }
                }

                // PDF availability comes from the chapter record. Unpurchased courses never show
                // the button. Purchased ones show it only when pdf_files is neither null nor "[]".
                // INVISIBLE keeps the button's space so rows stay aligned.
                MovieChapterItem movieChapterItem = MLSessionActivity.realm.where(MovieChapterItem.class).equalTo("chapter_id", innerItem.getChapter_id()).sort("display_order").findFirst();
                if (movieTopItem.getPurchase_status() == 0) {
                    itemHolder.card_view_pdf.setVisibility(View.INVISIBLE);
                    // pdf_ is reset to "" whenever the button is hidden. This stops a recycled
                    // holder from keeping a previous chapter's file list.
                    itemHolder.pdf_ = "";
                } else {
                    if (movieChapterItem.getPdf_files() == null || movieChapterItem.getPdf_files().equals("[]")) {
                        itemHolder.card_view_pdf.setVisibility(View.INVISIBLE);
                        itemHolder.pdf_ = "";
                    } else {
                        itemHolder.card_view_pdf.setVisibility(View.VISIBLE);
                        itemHolder.pdf_ = movieChapterItem.getPdf_files();
                    }
                }
                // Closes only the local instance opened in this branch; the shared
                // MLSessionActivity.realm stays open.
                realm.close();
            } else {
                // Chapter rows on other screens: title, last-view date, completion progress and an
                // end-of-course separator, with no purchase or PDF handling.
                final Child2Holder itemHolder = (Child2Holder) holder;
                final MovieChild2Item innerItem = (MovieChild2Item) mListItems.get(position);
                itemHolder.course_id = innerItem.getCourse_id();
                itemHolder.chapter_id = innerItem.getChapter_id();

                SpannableStringBuilder title = new SpannableStringBuilder();
                title.append(innerItem.getChapter_title());
                final int startSpan = title.length();

                try {
                    long sec = innerItem.getVideo_time_sec();
                    long min = sec / 60 % 60;
                    long hour = sec / 3600 % 24;
                    sec %= 60;
                    String times = String.format("%02d:%02d:%02d", hour, min, sec, Locale.JAPAN);

                    title.append(" (全")
                            .append(String.valueOf(innerItem.getVideo_number()))
                            .append("動画 ")
                            .append(times)
                            .append(")");
                    final int endSpan = title.length();

                    title.setSpan(new RelativeSizeSpan(0.7f), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                itemHolder.course_title.setText(title);

                // The PDF icon is always hidden in this layout.
                itemHolder.pdf_download.setVisibility(View.GONE);

                // The separator view is shown only under the last chapter of the course
                Realm realm = Realm.getDefaultInstance();
                // Sorting by display_order descending returns the chapter that comes last in the
                // course.
                MovieChapterItem movieChapterItem = realm.where(MovieChapterItem.class).equalTo("course_id", innerItem.getCourse_id()).sort("display_order", Sort.DESCENDING).findFirst();

                if (movieChapterItem.getChapter_id().equals(innerItem.getChapter_id())) {
                    itemHolder.view.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.view.setVisibility(View.GONE);
                }

                // Same rule as above: the newest last_view_date among this chapter's videos, or an
                // empty subtitle.
                MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("chapter_id", innerItem.getChapter_id()).sort("last_view_date", Sort.DESCENDING).findFirst();
                if (item != null) {
                    itemHolder.mSubtitle.setText(item.getLast_view_date() == null ? "" : format.format(item.getLast_view_date()));
                } else {
                    itemHolder.mSubtitle.setText("");
                }

                // Same completion count as in the chapter-screen branch. Progress is the number of
                // non-deleted completion documents for this chapter, and max is the chapter's
                // video number.
                FirebaseFirestore.getInstance()
                        .collection("UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_complate_datas")
                        .whereEqualTo("chapter_id", itemHolder.chapter_id)
                        .whereEqualTo("delete_flg", false)
                        .orderBy("note_data_id", Query.Direction.ASCENDING)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                List<DocumentSnapshot> datas = Objects.requireNonNull(task.getResult()).getDocuments();
                                if (innerItem.getVideo_number() != itemHolder.progressBarMovieCount.getMax())
                                    itemHolder.progressBarMovieCount.setMax(innerItem.getVideo_number());

                                int progress = datas.size();
                                if (progress != itemHolder.progressBarMovieCount.getProgress()) {
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        itemHolder.progressBarMovieCount.setProgress(progress, true);
                                    } else {
                                        itemHolder.progressBarMovieCount.setProgress(progress);
                                    }
                                    itemHolder.progress_count = progress;
                                }
                                itemHolder.progressBarMovieCount.setVisibility(View.VISIBLE);

                                Log.d(TAG, "chapter_id = " + itemHolder.chapter_id
                                        + " progress = " + itemHolder.progressBarMovieCount.getProgress()
                                        + " max = " + itemHolder.progressBarMovieCount.getMax()
                                );
                            }
                        });
                realm.close();
            }
        } else if (mListItems.get(position) instanceof MovieCategoryInnerItem) {
            // Category rows show a title with total duration, a watched-count line, the last-view
            // date and an expand chevron.
            final Holder2 itemHolder = (Holder2) holder;
            final MovieCategoryInnerItem innerItem = (MovieCategoryInnerItem) mListItems.get(position);

            SpannableStringBuilder title = new SpannableStringBuilder();
            title.append(innerItem.getCategory_title());
            final int startSpan = title.length();

            try {
                // Same hour/minute/second split as the chapter title, but the suffix holds only
                // the duration in parentheses, e.g. 125 s gives " (00:02:05)".
                long sec = innerItem.getCategory_video_time();
                long min = sec / 60 % 60;
                long hour = sec / 3600 % 24;
                sec %= 60;
                String times = String.format("%02d:%02d:%02d", hour, min, sec, Locale.JAPAN);

                title.append(" (")
                        .append(times)
                        .append(")");
                final int endSpan = title.length();
                title.setSpan(new RelativeSizeSpan(0.7f), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Realm realm = Realm.getDefaultInstance();
            // Completed videos are those in this subcategory with is_comp true. They are copied
            // into an ArrayList only to take the count.
            RealmResults<MovieVideoItem> movieVideoItemsComp = realm.where(MovieVideoItem.class).equalTo("subcategory_id", innerItem.getCategory_id()).and().equalTo("is_comp", true).findAll();
            ArrayList<MovieVideoItem> movieVideoItemDataComp = new ArrayList<>(movieVideoItemsComp);

            MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("subcategory_id", innerItem.getCategory_id()).sort("last_view_date", Sort.DESCENDING).findFirst();

            // Builds the watched line as completed count, File.separator, total count and a
            // suffix, e.g. 3 of 10 watched gives "3/10" followed by the suffix.
            itemHolder.mSubtitle.setText(movieVideoItemDataComp.size() + File.separator + innerItem.getCategory_video_count() + "動画視聴済");
            itemHolder.course_title.setText(title);
            // chapter_id is what Holder2's tap passes to onItemChanged as the preference key.
            itemHolder.chapter_id = innerItem.getChapter_id();
            if (item != null) {
                itemHolder.mDate.setText(item.getLast_view_date() == null ? "" : format.format(item.getLast_view_date()));
            } else {
                itemHolder.mDate.setText("");
            }

            // Will show expand button only if this node has children node
            if (innerItem.hasChildren() && innerItem.getChildren().size() > 0) {
                setExpandButton(itemHolder.mExpandIcon, innerItem.isExpanded());
                itemHolder.mExpandButton.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mExpandButton.setVisibility(View.GONE);
            }
            realm.close();

        } else if (mListItems.get(position) instanceof MovieVideoInnerItem) {
            // Video rows: thumbnail, title, frequency rating, a label flag, optional 1-based
            // number, duration, watched position and an optional download deadline.
            final ChildVideoHolder itemHolder = (ChildVideoHolder) holder;
            final MovieVideoInnerItem innerItem = (MovieVideoInnerItem) mListItems.get(position);

            itemHolder.video_hash = innerItem.getVideo_hash();
            itemHolder.course_title.setText(innerItem.getVideo_title());

            GlideApp.with(mContext)
                    .load(innerItem.getThumbnail_xl())
                    .transition(withCrossFade())
                    .into(itemHolder.thumb);

            // The rating bar is capped at 3 before frequent_order is applied.
            itemHolder.ratingBar.setMax(3);
            itemHolder.ratingBar.setRating(innerItem.getFrequent_order());
            if (innerItem.isIs_cbt()) {
                itemHolder.label.setVisibility(View.VISIBLE);
            } else {
                itemHolder.label.setVisibility(View.INVISIBLE);
            }

            itemHolder.level = 1;

            if (mMLContentsActivity instanceof MLVideoChapterActivity) {
                itemHolder.video_num.setVisibility(View.VISIBLE);
                // getVideo_num is shown one-based, so 0 displays as "1".
                itemHolder.video_num.setText(Integer.toString(innerItem.getVideo_num() + 1));
            } else {
                itemHolder.video_num.setVisibility(View.GONE);
            }

            Realm realm = Realm.getDefaultInstance();
            // The Realm record for this video supplies the last-view date, duration, watched
            // position and download date used below.
            MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("video_hash", innerItem.getVideo_hash()).findFirst();
            // A missing record or a null last_view_date makes this line throw. The catch then
            // shows the item's read_time instead.
            try {
                itemHolder.mSubtitle.setText(mMLContentsActivity.getString(R.string.video_user_view_label) + format.format(item.getLast_view_date()));
            } catch (Exception e) {
                itemHolder.mSubtitle.setText(innerItem.getRead_time());
            }

            // The bar maximum is the duration in seconds. Progress is the stored play value
            // divided by 1000 using integer arithmetic, e.g. a 5:30 video gives max 330, and a
            // stored 120000 gives progress 120.
            int max = item.getPlay_time_min() * 60 + item.getPlay_time_sec();
            int progress = (int) item.getUser_play_time_sec() / 1000;

            itemHolder.progressBarMovieCount.setMax(max);

            // The duration label appears only when both parts are non-negative, as minutes and
            // two-digit seconds, e.g. 5 and 7 give "5:07".
            if (item.getPlay_time_min() >= 0 && item.getPlay_time_sec() >= 0) {
                itemHolder.time_label.setVisibility(View.VISIBLE);
                itemHolder.time_label.setText(item.getPlay_time_min() + ":" + String.format("%02d", item.getPlay_time_sec()));
            } else {
                itemHolder.time_label.setVisibility(View.GONE);
            }

            if (Build.VERSION.SDK_INT >= 24) {
                itemHolder.progressBarMovieCount.setProgress(progress, true);
            } else {
                itemHolder.progressBarMovieCount.setProgress(progress);
            }

            // Asks the download tracker whether the video's manifest is stored locally. The
            // manifest URI is built from the streaming base URL and the video hash.
            boolean isDownloaded = VideoUtil.getDownloadTracker(mMLContentsActivity.getApplicationContext()).isDownloaded(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", innerItem.getVideo_hash(), innerItem.getVideo_hash())));
            // The label is hidden first so a recycled holder never keeps a previous video's
            // deadline.
            itemHolder.download_limit.setVisibility(View.GONE);

            // The deadline is computed only for a downloaded video with a recorded download date.
            if (isDownloaded && item.getDownloaded_date() != null) {
                Date now_calendar = new Date();
                Calendar calendarA = Calendar.getInstance();
                Calendar calendarDownloaded = Calendar.getInstance();
                Calendar lisenceLimitDate = Calendar.getInstance();

                calendarA.setTime(now_calendar);

                MovieLisenceItem results = Realm.getDefaultInstance().where(MovieLisenceItem.class)
                        .equalTo("course_id", item.getCourse_id())
                        .findFirst();

                calendarDownloaded.setTime(item.getDownloaded_date());
                // An offline copy's default deadline is 14 days after the download date.
                calendarDownloaded.add(Calendar.DAY_OF_MONTH, 14);
                SimpleDateFormat dateFormatTmp = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
                long lastCalendarTime;

                // Without a license record or end date, the deadline is download date plus 14
                // days.
                if (results == null || results.getUser_limit_to() == null) {
                    lastCalendarTime = calendarDownloaded.getTimeInMillis();
                    try {
                        Log.d(TAG, "         set calendarDownloaded.getTimeInMillis() ");
                        Log.d(TAG, "         calendarDownloaded" + dateFormatTmp.format(calendarDownloaded));
                    } catch (Exception ignored) {
                    }
                } else {
                    lisenceLimitDate.setTime(results.getUser_limit_to());
                    Log.d(TAG, "   results.getUser_limit_to " + results.getUser_limit_to());
                    Log.d(TAG, "   results.getUser_limit_to " + dateFormatTmp.format(results.getUser_limit_to()));
                    Log.d(TAG, "           lisenceLimitDate " + dateFormatTmp.format(lisenceLimitDate.getTime()));

                    // With a license end date, the deadline is the earlier of that end date and
                    // download date plus 14 days.
                    if (lisenceLimitDate.getTimeInMillis() > calendarDownloaded.getTimeInMillis()) {
                        lastCalendarTime = calendarDownloaded.getTimeInMillis();
                        try {
                            Log.d(TAG, "         lisenceLimitDate > calendarDownloaded = " + dateFormatTmp.format(lisenceLimitDate.getTime()) + " > " + dateFormatTmp.format(calendarDownloaded.getTime()));
                            Log.d(TAG, "         set calendarDownloaded.getTimeInMillis() ");
                        } catch (Exception ignored) {
                        }
                    } else {
                        lastCalendarTime = lisenceLimitDate.getTimeInMillis();
                        try {
                            Log.d(TAG, "         lisenceLimitDate < calendarDownloaded = " + dateFormatTmp.format(lisenceLimitDate) + " < " + dateFormatTmp.format(calendarDownloaded));
                            Log.d(TAG, "         set lisenceLimitDate.getTimeInMillis() ");
                        } catch (Exception ignored) {
                        }
                    }
                }

                // The label is shown while the current time is at or before the chosen deadline.
                // Its text is download date plus 14 days in the shared format, e.g. downloaded on
                // the 1st with no license gives a label through the 15th showing the 15th.
                if (calendarA.getTimeInMillis() <= lastCalendarTime) {
                    itemHolder.download_limit.setVisibility(View.VISIBLE);
                    Date limit = calendarDownloaded.getTime();
                    itemHolder.download_limit.setText(mMLContentsActivity.getString(R.string.video_download_label) + format.format(limit));
                }
            }
            // Closes the instance opened for this branch.
            realm.close();
        }
    }

    /**
     * Saves which rows are open for the current screen, then rebinds the tapped row. On the top
     * screen the key uses TAG and course_id; on the chapter screen it uses the "movie_data" file
     * and chapter_id. Other activities only get the rebind.
     */
    public void onItemChanged(ImageView v, int position, String chapter_id, String course_id) {
        if (mMLContentsActivity instanceof MLVideoTopActivity) {
            // Positions are joined with "_", e.g. [2, 5, 9] becomes "2_5_9"; an empty list stores
            // "".
            String r = "";
            try {
                for (int i = 0; i < open_row.size(); i++) {
                    r += String.valueOf(open_row.get(i));
                    if (i != open_row.size() - 1)
                        r += "_";
                }
                Log.d(TAG, r);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Written in finally, so whatever was built is saved even if the loop threw.
                // apply() writes asynchronously without blocking the tap.
                SharedPreferences.Editor editor = MLSessionActivity.pref_login.edit();
                editor.putString(TAG + "_course_" + course_id, r);
                editor.apply();
            }
        } else if (mMLContentsActivity instanceof MLVideoChapterActivity) {
            String r = "";
            try {
                for (int i = 0; i < open_row.size(); i++) {
                    r += String.valueOf(open_row.get(i));
                    if (i != open_row.size() - 1)
                        r += "_";
                }
                Log.d(TAG, r);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The chapter screen keeps its open rows in a separate private preferences file.
                SharedPreferences.Editor editor = mMLContentsActivity.getApplicationContext().getSharedPreferences("movie_data", Context.MODE_PRIVATE).edit();
                editor.putString("MLVideo_chapter_" + chapter_id, r);
                editor.apply();
            }
        }

        // Rebinding the row re-runs setExpandButton, so the chevron reflects the expanded state
        // after the tap.
        notifyItemChanged(position);
    }

    /**
     * Holder for course rows (view type 1). Tapping the card expands or collapses the course's
     * children.
     */
    private class Holder extends RecyclerView.ViewHolder {

        public View masking;
        public CircleView circle_view;
        public String tag;
        public String course_id;
        private ImageView thumb;
        private TextView course_title;
        private TextView mSubtitle;
        private LinearLayout mExpandButton;
        private ImageView mExpandIcon;
        private ImageView menuImageStar;
        /**
         * Starts as true ("not starred") until the Firestore query in onBindViewHolder answers.
         */
        public boolean is_star = true;
        public int level = 0;
        private LinearLayout menuOpenRow;
        CardView card_view;

        Holder(View v) {
            super(v);
            thumb = v.findViewById(R.id.imgView);
            course_title = v.findViewById(R.id.bookTitle1);
            mSubtitle = v.findViewById(R.id.bookTitle2);
            mExpandButton = v.findViewById(R.id.expand_field);
            mExpandIcon = v.findViewById(R.id.image_view);
            mExpandButton = v.findViewById(R.id.expand_field);
            menuImageStar = v.findViewById(R.id.menuImageStar);
            card_view = v.findViewById(R.id.card_view);

            // Toggles the group, updates open_row, rotates the chevron and then saves the open
            // rows. getAdapterPosition() is read at tap time, so it reflects the row's current
            // place in the list.
            card_view.setOnClickListener(view -> {
                try {
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    if (open_row.indexOf(getAdapterPosition()) != -1) {
                        // indexOf returns an int, so remove(int) deletes by index the entry
                        // holding this position, not an element equal to the index.
                        open_row.remove(open_row.indexOf(getAdapterPosition()));
                    } else {
                        open_row.add(getAdapterPosition());
                    }
                    // Reads isExpanded after the toggle, so the animation targets the new state.
                    // The cast holds because this holder is created only for MovieTopInnerItem
                    // rows.
                    mExpandIcon.animate().rotation(((MovieTopInnerItem) mListItems.get(getAdapterPosition())).isExpanded() ? 0 : -180).start();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the open rows are saved even if toggling threw. It
                    // passes course_id and no chapter, and only when the chevron icon's own
                    // visibility is VISIBLE.
                    if (mExpandIcon.getVisibility() == View.VISIBLE)
                        onItemChanged(mExpandIcon, getAdapterPosition(), null, course_id);
                }
            });
        }
    }

    /**
     * Holder for category rows (view type 4). The tap expands children like Holder but does not
     * animate the chevron. Its rotation is refreshed by the rebind that onItemChanged triggers.
     */
    private class Holder2 extends RecyclerView.ViewHolder {

        public View masking;
        public CircleView circle_view;
        public String tag;
        public String chapter_id;
        private TextView mSubtitle;
        private TextView course_title;
        private TextView mDate;
        private LinearLayout mExpandButton;
        private ImageView mExpandIcon;
        private CardView card_view;
        public int level = 0;

        Holder2(View v) {
            super(v);
            course_title = v.findViewById(R.id.bookTitle1);
            mSubtitle = v.findViewById(R.id.bookTitle2);
            mExpandButton = v.findViewById(R.id.expand_field);
            mExpandIcon = v.findViewById(R.id.image_view);
            mExpandButton = v.findViewById(R.id.expand_field);
            card_view = v.findViewById(R.id.card_view);
            card_view.setOnClickListener(view -> {
                try {
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    if (open_row.indexOf(getAdapterPosition()) != -1) {
                        open_row.remove(open_row.indexOf(getAdapterPosition()));
                    } else {
                        open_row.add(getAdapterPosition());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mExpandIcon.getVisibility() == View.VISIBLE)
                        onItemChanged(mExpandIcon, getAdapterPosition(), chapter_id, null);
                }
            });
            // A fixed color filter is applied once when the holder is created, so it survives
            // rebinds.
            mExpandIcon.setColorFilter(Color.parseColor("#6971AF"));
            mDate = v.findViewById(R.id.bookTitle3);
        }
    }

    /**
     * Holder for single-video rows. Tapping anywhere on the row starts playback of the video hash
     * stored during bind.
     */
    private class ChildVideoHolder extends RecyclerView.ViewHolder {

        public View masking;
        public CircleView circle_view;
        public String tag;
        public String video_hash;
        public String chapter_id;
        private TextView mSubtitle;
        private TextView course_title;
        private ImageView thumb;
        private AnimatingProgressBar progressBarMovieCount;
        private TextView time_label;
        private RatingBar ratingBar;
        private TextView label;
        private TextView download_limit;
        private TextView video_num;
        public int level = 0;

        ChildVideoHolder(View v) {
            super(v);
            course_title = v.findViewById(R.id.bookTitle1);
            ratingBar = v.findViewById(R.id.ratingBar);
            label = v.findViewById(R.id.label);
            thumb = v.findViewById(R.id.imgView);
            mSubtitle = v.findViewById(R.id.bookTitle2);
            progressBarMovieCount = v.findViewById(R.id.progressBarMovieCount);
            time_label = v.findViewById(R.id.item_name);
            download_limit = v.findViewById(R.id.bookTitle3);
            video_num = v.findViewById(R.id.video_num_label);

            // The watched-position bar is tinted red once at creation.
            progressBarMovieCount.setProgressTintList(ColorStateList.valueOf(Color.RED));

            v.setOnClickListener(view -> {
                try {
                    MLMainApplication.invokeNativeMethod(mMLContentsActivity, ViewUtil.getVideoHash(video_hash), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Holder for the play/resume row (view type 2). What a tap does depends on the label text set
     * during bind.
     */
    private class Child1Holder extends RecyclerView.ViewHolder {
        public View masking;
        public CircleView circle_view;
        public String tag;
        public String chapter_id;
        private String course_id;
        public int level = 0;
        private String video_hash;
        private ImageView thumb;
        private TextView course_title;
        private CardView titlePlay;

        Child1Holder(View v) {
            super(v);

            course_title = v.findViewById(R.id.bookTitle1);
            thumb = v.findViewById(R.id.imgView);
            titlePlay = v.findViewById(R.id.titlePlay);
            titlePlay.setOnClickListener(view -> {
                try {
                    // The initial-play label means nothing has been watched, so the tap asks the
                    // session activity for the course's contents.
                    if (course_title.getText().equals(mMLContentsActivity.getResources().getString(R.string.movie_init_play))) {
                        ((MLSessionActivity) mMLContentsActivity).getCourseContents(course_id, null);
                    } else {
                        // Resuming needs both a video hash and a chapter id; if either is null or
                        // empty, the tap does nothing.
                        if (video_hash != null && chapter_id != null && !video_hash.equals("") && !chapter_id.equals("")) {
                            MLMainApplication.invokeNativeMethod(mMLContentsActivity, ViewUtil.getVideoHash(video_hash), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Holder for chapter rows outside the chapter screen. A tap opens the chapter's contents, not
     * a video.
     */
    private class Child2Holder extends RecyclerView.ViewHolder {

        public View masking;
        public CircleView circle_view;
        public String tag;
        public String chapter_id;
        private String course_id;

        private TextView mSubtitle;
        private TextView course_title;

        public int progress_count;

        public int level = 0;
        public View blank;

        private ImageView pdf_download;
        public AnimatingProgressBar progressBarMovieCount;

        public View view;

        Child2Holder(View v) {
            super(v);
            course_title = v.findViewById(R.id.bookTitle1);
            mSubtitle = v.findViewById(R.id.bookTitle2);
            blank = v.findViewById(R.id.blank);

            pdf_download = v.findViewById(R.id.menuImagePdf);
            progressBarMovieCount = v.findViewById(R.id.progressBarMovieCount);
            view = v.findViewById(R.id.view2);
            // The tap passes a fixed contents address with chapter_id and course_id appended as
            // query parameters, both taken from the last bind.
            v.setOnClickListener(view -> {
                try {
                    MLMainApplication.invokeNativeMethod(mMLContentsActivity, "http://app-client.example/contents?contents_url=?contents_url=https://auth-lec.example/front/top/myCourse/all&is_native=true&contents_id=2G00000&chapter_id=" + chapter_id + "&course_id=" + course_id, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Holder for chapter rows on the chapter screen. It adds the purchase badge and a PDF button
     * that opens a selection dialog.
     */
    private class Chapter2Holder extends RecyclerView.ViewHolder {
        public View masking;
        public CircleView circle_view;
        public String tag;

        public String chapter_id;
        private String course_id;

        private TextView mSubtitle;
        private TextView course_title;

        public int progress_count;

        public int level = 0;
        public View blank;

        private ImageView pdf_download;
        public AnimatingProgressBar progressBarMovieCount;
        public CardView card_view_pdf;
        public String pdf_;
        public LinearLayout notPurchaseLayout;
        private TextView notPurchaseText;

        Chapter2Holder(View v) {
            super(v);
            course_title = v.findViewById(R.id.bookTitle1);
            mSubtitle = v.findViewById(R.id.bookTitle2);
            blank = v.findViewById(R.id.blank);

            pdf_download = v.findViewById(R.id.menuImagePdf);
            card_view_pdf = v.findViewById(R.id.card_view_pdf);
            progressBarMovieCount = v.findViewById(R.id.progressBarMovieCount);
            notPurchaseLayout = v.findViewById(R.id.notPurchase);
            notPurchaseText = v.findViewById(R.id.notPurchaseInText);

            // Valid only when the adapter's activity is MLVideoChapterActivity, which is the only
            // case where this holder is created for chapter rows.
            card_view_pdf.setOnClickListener(view -> {
                try {
                    FragmentManager fm = ((MLVideoChapterActivity) mMLContentsActivity).getSupportFragmentManager();
                    // Pops any back-stack entry named "modal_pdf", inclusive, before showing a new
                    // dialog under the same tag.
                    fm.popBackStack("modal_pdf", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // pdf_ is the chapter's file-list string stored during bind; for hidden
                    // buttons it is "".
                    PdfSelectionDialog.newInstance(pdf_).show(fm, "modal_pdf");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
