/*
 * Shows search hits as cards and, on a tap, opens the hit's place inside locally stored content.
 * onBindViewHolder fills the text from the SearchIItem and labels the card by level. It looks up
 * the matching BookShelfItem in Realm to load a thumbnail and set the purchase and download
 * overlays, and stores those flags and the store URL on the holder. The click listener reads those
 * holder fields later. If no TagItem exists for the hit's refid, it may call do_switch to offer a
 * store link or a download. Otherwise it resolves the file through ReadItemContents, opens it
 * through invokeNativeMethod, records the query in the user's Firestore search history and logs an
 * analytics event.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.SearchIItemFirestore;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;
import com.zenterel.medilink.util.RecyclerFastScroller;

import io.realm.Realm;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Also serves RecyclerFastScroller, which calls setBubbleText to label the scroll bubble for a
 * position.
 */
public class ReferenceTocArrayAdapter extends RecyclerView.Adapter<ReferenceTocArrayAdapter.ViewHolder> implements
        RecyclerFastScroller.FastScrollable {

    private ArrayList<SearchIItem> adapterData;
    private static final String TAG = "SearchArrayAdapter";

    /**
     * Holds a card's views plus is_purchase, is_download and url, which are copied from the
     * BookShelfItem at bind time and read by the click listener.
     */
    public static class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView title;
        public TextView message;
        public TextView date;
        public JSONObject option;

        private ItemClickListener clickListener;

        public ImageView thumb;
        /**
         * Written only when a BookShelfItem matches the item's contents_id; a new holder starts
         * with false.
         */
        public boolean is_purchase;
        public boolean is_download;
        public String thumb_url;
        public String url;

        /**
         * Overlay shown over cards that are not purchased or not yet downloaded.
         */
        private View  masking;
        public ImageView downloadImage;

        public CardView not_purchase;
        public TextView label;
        public CardView label_view;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.title);
            message = (TextView)itemView.findViewById(R.id.message);
            date = (TextView)itemView.findViewById(R.id.subtitle);
            thumb = itemView.findViewById(R.id.imgView);

            masking = itemView.findViewById(R.id.masking);
            downloadImage = itemView.findViewById(R.id.downloadImage);
            not_purchase = itemView.findViewById(R.id.not_purchase_view);
            label = (TextView)itemView.findViewById(R.id.label);
            label_view = itemView.findViewById(R.id.label_view);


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

            clickListener.onClick(view, getLayoutPosition(), true);
            return true;
        }
    }

    private Context context;
    private Activity mActivity;

    /**
     * Each instance keeps its own RecyclerView and context.
     */
    private RecyclerView mRecyclerView;
    /**
     * Appended to the native contents call and stored as input_keyword in history documents, which
     * are matched on it.
     */
    private String search_query;
    private int search_mode;
    private int is_online;

    /**
     * Appended to a book's tag prefix to build a regex that matches any refid starting with that
     * prefix; e.g. prefix ABC gives ABC.*, which matches ABC_12. The prefix itself is read as
     * regex syntax.
     */
    private static final String string_option = ".*";

    public ReferenceTocArrayAdapter(ArrayList<SearchIItem> data, Context contexts, Activity activity,
                                    RecyclerView view) {

        adapterData = data;
        context = contexts;
        mActivity = activity;
        mRecyclerView = view;
        this.search_query = search_query;
        this.search_mode = search_mode;
        this.is_online = is_online;
    }

    @NonNull
    @Override
    public ReferenceTocArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = null;

        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_search_item, parent, false);

        ReferenceTocArrayAdapter.ViewHolder viewHolder = new ReferenceTocArrayAdapter.ViewHolder(itemView);

        return viewHolder;

    }

    @Override
    public int getItemCount() {

        return adapterData.size();
    }

    /**
     * Returns the first character of the item's keyword; an empty or null keyword or a bad index
     * ends in the catch and yields an empty string.
     */
    @Override
    public String setBubbleText(int i) {
        try {
            return String.valueOf(adapterData.get(i).getKeyword().charAt(0));
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void onBindViewHolder(@NonNull ReferenceTocArrayAdapter.ViewHolder holder, int position) {

        SearchIItem item = adapterData.get(position);

        try {

            // The subtitle view shows the item's title and the message view shows its refbody,
            // both parsed as HTML, while the title view shows the plain contents title.
            holder.title.setText(item.getContents_title());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.message.setText(Html.fromHtml(item.getRefbody(), Html.FROM_HTML_MODE_LEGACY));
                holder.date.setText(Html.fromHtml(item.getTitle(), Html.FROM_HTML_MODE_LEGACY));

            } else {
                holder.message.setText(Html.fromHtml(item.getRefbody()));
                holder.date.setText(Html.fromHtml(item.getTitle()));
            }
            // Level 1 and level 0 each get their own label text and colours; any other level hides
            // the label card.
            if (item.getLevel() == 1) {
                holder.label_view.setVisibility(View.VISIBLE);
                holder.label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_index_color));
                holder.label.setText(mActivity.getString(R.string.search_mode1));
                holder.label.setTextColor(mActivity.getResources().getColor(R.color.search_card_index_text_color));
            } else if (item.getLevel() == 0) {
                holder.label_view.setVisibility(View.VISIBLE);
                holder.label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_all_color));
                holder.label.setText(mActivity.getString(R.string.search_mode2));
                holder.label.setTextColor(mActivity.getResources().getColor(R.color.search_card_all_text_color));
            } else {
                holder.label_view.setVisibility(View.GONE);
            }

            // Looks up the owning book by contents_id on every bind. Without a match, only the
            // blank thumbnail is set, and the holder's flags, url and overlays keep whatever the
            // previous bind left.
            BookShelfItem book = Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", item.getContents_id()).findFirst();
            if (book != null) {
                holder.thumb_url = book.getThumbnail_url();

                holder.is_purchase = book.getPossession() == 1;
                // A possession of 1 sets is_purchase and a status of 8 sets is_download; the
                // overlays below and the click handler both rely on these two flags.
                holder.is_download = book.getStatus() == 8;
                holder.url = book.getStore_url();

                try {

                    // Loads the search item's own thumbnail URL, not the book's thumbnail_url kept
                    // in thumb_url; if starting the load throws, the blank icon is loaded instead.
                    GlideApp.with(mActivity.getApplicationContext())
                            .load(item.getThumbnail_url())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(holder.thumb);
                } catch (Exception e) {

                    GlideApp.with(context.getApplicationContext())
                            .load(R.drawable.icon_contents_blank)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(holder.thumb);
                    e.printStackTrace();
                }


                // Both badges are reset first, then at most one is shown. Not purchased shows the
                // mask and the not-purchased badge. Purchased but not downloaded shows the mask
                // and the download icon. Otherwise all three are hidden.
                holder.downloadImage.setVisibility(View.GONE);
                holder.not_purchase.setVisibility(View.GONE);

                if (!holder.is_purchase) {

                    holder.masking.setVisibility(View.VISIBLE);
                    holder.not_purchase.setVisibility(View.VISIBLE);

                } else {

                    holder.masking.setVisibility(View.GONE);

                    if (!holder.is_download) {

                        holder.masking.setVisibility(View.VISIBLE);
                        holder.downloadImage.setVisibility(View.VISIBLE);

                    } else {

                        holder.masking.setVisibility(View.GONE);
                        holder.downloadImage.setVisibility(View.GONE);

                    }

                }
            } else {

                // No matching book: only the blank icon is set, and the overlay views keep their
                // previous visibility.
                GlideApp.with(context.getApplicationContext())
                        .load(R.drawable.icon_contents_blank)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.thumb);
            }
        } catch (Exception e) {

            e.printStackTrace();

        }

        // Built on every bind; it captures this bind's item and the holder, so it sees the
        // holder's flags as they stand at tap time.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick){

                Realm dbRealm = Realm.getDefaultInstance();
                // A TagItem with the hit's refid as its id links the hit to local content; without
                // one, the outcome depends only on the holder's purchase and download flags.
                TagItem tagItem = dbRealm.where(TagItem.class).equalTo("id", item.getRefid()).findFirst();

                // Not purchased leads to the store prompt, and purchased but not downloaded leads
                // to the download prompt. Purchased and downloaded with no TagItem does nothing.
                if (tagItem == null) {
                    if (!holder.is_purchase) {
                        do_switch(item.getRefid(), true, holder.url);
                        return;
                    } else {
                        if (!holder.is_download) {
                            do_switch(item.getRefid(), false, holder.url);
                            return;
                        }
                    }
                    return;
                }

                // The tag's filename finds the ReadItemContents record, which gives the local path
                // and contents_id; if no record exists, the tap does nothing.
                ReadItemContents contents = dbRealm.where(ReadItemContents.class).equalTo("filename", tagItem.getFilename()).findFirst();
                if (contents != null) {
                    BookShelfItem bookShelfItem = dbRealm.where(BookShelfItem.class).equalTo("id", contents.getContents_id()).findFirst();
                    String fragment = "";
                    if (tagItem != null && !tagItem.getId().equals("")) {
                        fragment = "#" + tagItem.getId();
                    }
                    String contents_url = "file://" + contents.getPath() + contents.getFilename() + fragment;

                    try {

                        // contents_url and thumbnail are URL-encoded because their '#' and '/'
                        // would otherwise break the outer query; the other values are appended as
                        // they are. If this or anything below throws, the catch ends the handler
                        // and no history or analytics is written.
                        MLMainApplication.invokeNativeMethod(mActivity, "http://app-client.example/contents?contents_url=" + URLEncoder.encode(contents_url, "utf-8") + "&contents_id=" + contents.getContents_id() + "&contents_index=" + contents.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8") + "&inner_query=" + search_query, null);

                        // Built before the history query so the callback can write it as a new
                        // document; it carries the hit's fields, the current time and
                        // search_query.
                        final SearchIItemFirestore fireItem = new SearchIItemFirestore(
                                item.getId(), item.getKeyword(), item.getEntry(), item.getLevel(), item.getRefid(), item.getTitle(),
                                item.getRefbody(), item.getIndex(), item.getContents_id(), item.getContents_title(),
                                new Date(), search_query);

                        // The user's search_histories subcollection path, joined with
                        // File.separator, which is '/' on Android as Firestore paths need.
                        String collection_name = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "search_histories";

                        // At most one entry with the same input_keyword is fetched. If found, its
                        // fields are overwritten with this hit and a new updated_date; if not, a
                        // document with an auto id is created. A failed query writes nothing.
                        FirebaseFirestore.getInstance().collection(collection_name)
                                .whereEqualTo("input_keyword", search_query)
                                .limit(1)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                        if (task.isSuccessful()) {

                                            if (task.getResult().size() > 0) {

                                                DocumentSnapshot snapshot = task.getResult().getDocuments().get(0);

                                                snapshot.getReference().update(
                                                        "updated_date", new Date(),
                                                        "contents_id", item.getContents_id(),
                                                        "contents_title", item.getContents_title(),
                                                        "entry", item.getEntry(),
                                                        "id", item.getId(),
                                                        "index", item.getIndex(),
                                                        "input_keyword", search_query,
                                                        "keyword", item.getKeyword(),
                                                        "level", item.getLevel(),
                                                        "refbody", item.getRefbody(),
                                                        "refid", item.getRefid(),
                                                        "title", item.getTitle()
                                                );


                                            } else {

                                                // document() with no argument generates a new id, so
                                                // each first search for a keyword adds one document.
                                                FirebaseFirestore.getInstance()
                                                        .collection(collection_name)
                                                        .document()
                                                        .set(fireItem)
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {

                                                                Log.d(TAG, "DocumentSnapshot successfully written!");

                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {

                                                                Log.w("", "Error adding document", e);

                                                            }
                                                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {

                                                            }
                                                        });


                                            }

                                        }

                                    }
                                });

                        // Runs as soon as the history query has been started, without waiting for
                        // it; a host that is not an MLSessionActivity throws here, and the catch
                        // below swallows it.
                        Bundle params = ((MLSessionActivity) mActivity).getAnalyticsParam();
                        params.putString("word", search_query);
                        params.putInt("search_mode", search_mode);
                        params.putString("lisence_code", contents.getContents_id());
                        params.putString("url", item.getRefid());
                        params.putInt("is_online", is_online);

                        // Logged on every tap that reaches this point, whether or not the history
                        // write later succeeds.
                        MLMainApplication.mFirebaseAnalytics.logEvent("search_word", params);

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }
            }
        });

    }

    /**
     * Shows a Snackbar for a hit whose content is not available locally. With is_buy, it offers an
     * action that opens the store url through invokeNativeMethod. Otherwise it searches owned
     * books whose tag_prefix is not exactly OL_, in local_index order, for the first prefix the
     * refid starts with. It offers to download that book or says none was found, and when offline
     * it shows the message without the action.
     */
    private void do_switch(String tag_url, boolean is_buy, String url) {

        try {

            Realm dbRealm = Realm.getDefaultInstance();
            View view = mActivity.findViewById(android.R.id.content);

            if (is_buy) {

                Snackbar.make(view, mActivity.getString(R.string.app_inner_error_4),
                        Snackbar.LENGTH_LONG).setAction(mActivity.getString(R.string.app_inner_error_5), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            // url is appended as it is, without encoding.
                            MLMainApplication.invokeNativeMethod(mActivity, "http://app-client.example/goto_other_site?contents_url=" + url, null);

                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }
                }).setActionTextColor(mActivity.getResources().getColor(R.color.ad_text_color)).show();

                return;

            } else {

                BookShelfItem item = null;
                ArrayList<BookShelfItem> book_list = new ArrayList<BookShelfItem>(
                        dbRealm.where(BookShelfItem.class)
                                .notEqualTo("tag_prefix", "OL_")
                                .equalTo("possession", 1)
                                .sort("local_index")
                                .findAll());

                // The first match in local_index order wins; e.g. with prefixes AB and ABC sorted
                // in that order, a refid ABC1 picks the AB book.
                for (BookShelfItem obj : book_list) {

                    String pattern = obj.getTag_prefix() + string_option;

                    if (tag_url.matches(pattern)) {

                        item = obj;
                        break;
                    }
                }

                if (item != null) {

                    // Offline, the same message appears, but with no download action to start.
                    if (!MLSessionActivity.enableNetwork) {
                        Snackbar.make(view, mActivity.getString(R.string.app_inner_error_2), Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    final BookShelfItem book_item = item;
                    Snackbar.make(view, mActivity.getString(R.string.app_inner_error_2),
                            Snackbar.LENGTH_LONG).setAction(mActivity.getString(R.string.download_do_menu),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    String path = book_item.getPath();
                                    // The last path segment, prefixed by the version, becomes the
                                    // saved file name; e.g. a path ending /books/b1.zip with
                                    // version 3 gives 3_b1.zip in the app's files directory.
                                    String[] items = path.split(File.separator);

                                    ((MLDownloadActivity) mActivity).startDownload(Uri.parse(path),
                                            mActivity.getFilesDir().getAbsolutePath(),
                                            book_item.getVersion() + "_" + items[items.length - 1],
                                            book_item.getTitle(),
                                            book_item.getVersion(),
                                            book_item.getId(),
                                            book_item.getDownload_id(),
                                            null);

                                }
                            }).setActionTextColor(mActivity.getResources().getColor(R.color.ad_text_color)).show();
                    return;
                } else {
                    Snackbar.make(view, mActivity.getString(R.string.app_inner_error_3), Snackbar.LENGTH_SHORT).show();
                    return;
                }
            }

        } catch (Exception e) {

            // Errors while finding books or building the Snackbar are only logged; the download
            // action's own cast runs later, outside this try.
            e.printStackTrace();

        }

    }

    //Return item id as the item position
    @Override
    public long getItemId(int position) {

        // The position doubles as the item id.
        return position;
    }

}
