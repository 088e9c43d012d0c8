/*
 * Renders online search hits as cards and handles taps on them. Each card shows the hit's HTML
 * text, a label for its record type, lock or download overlays taken from the matching Realm
 * BookShelfItem, and, when a remote config flag allows it, an image-search thumbnail. Binding
 * stores the purchase flag, download flag and store URL in the ViewHolder, and the click handler
 * reads them later, so a tap depends on the last bind of that holder. A tap on a hit with no local
 * TagItem goes to do_switch, which offers purchase or download through a Snackbar. A tap on a hit
 * with a TagItem opens the local file through MLMainApplication.invokeNativeMethod, upserts a
 * Firestore search-history document for the query and logs an analytics event.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.app.DownloadManager;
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

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.SearchIItemFirestore;
import com.zenterel.medilink.models.SearchIItemOnline;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class SearchArrayOnlineAdapter extends RecyclerView.Adapter<SearchArrayOnlineAdapter.ViewHolder> {

    private final static String TAG = "SearchArrayAdapter";

    /**
     * Caches the cell's views and carries per-row state that onBindViewHolder writes and the click
     * lambda reads. Taps and long presses both go to one ItemClickListener, which receives the
     * layout position and a long-press flag.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView title, message, date, label;
        public ImageView thumb, imageThumb;
        public ImageView downloadImage;
        public CardView not_purchase;
        public CardView label_view, image_label_view;

        public TextView image_label;
        public JSONObject option;
        /**
         * These flags and url are written only when binding finds a bookshelf row for the hit's
         * contents id.
         */
        public boolean is_purchase, is_download;
        public String url, thumb_url;

        private View masking;

        private ItemClickListener clickListener;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            message = (TextView) v.findViewById(R.id.message);
            date = (TextView) v.findViewById(R.id.subtitle);
            thumb = (ImageView) v.findViewById(R.id.imgView);
            masking = (View) v.findViewById(R.id.masking);
            downloadImage = (ImageView) v.findViewById(R.id.downloadImage);
            not_purchase = (CardView) v.findViewById(R.id.not_purchase_view);

            label = (TextView) v.findViewById(R.id.label);
            label_view = (CardView) v.findViewById(R.id.label_view);

            image_label_view = (CardView) v.findViewById(R.id.image_label_view);
            image_label = (TextView) v.findViewById(R.id.image_label);
            imageThumb = (ImageView) v.findViewById(R.id.imageThumb);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // clickListener is assigned by setClickListener on every bind, so a tap always reaches
            // the lambda from the most recent bind of this holder.
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true);
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click for the same gesture.
            return true;
        }
    }

    private ArrayList<SearchIItemOnline> adapterData;
    private Context context;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    /**
     * Used verbatim in three places: the viewer URL's inner_query, the Firestore history lookup
     * key and the analytics "word" parameter.
     */
    private String search_query;
    /**
     * search_mode and is_online are only copied into the analytics bundle when a hit is opened.
     */
    private int search_mode;
    private int is_online;

    public SearchArrayOnlineAdapter(ArrayList<SearchIItemOnline> adapterData, Context context, Activity activity, RecyclerView rv, String search_query, int search_mode, int is_online) {
        this.adapterData = adapterData;
        this.context = context;
        this.mActivity = activity;
        this.mRecyclerView = rv;
        this.search_query = search_query;
        this.search_mode = search_mode;
        this.is_online = is_online;
    }

    @NonNull
    @Override
    public SearchArrayOnlineAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_item, parent, false);
        return new SearchArrayOnlineAdapter.ViewHolder(view);
    }

    /**
     * Item ids are list positions, so they stay stable only while the list order does not change.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getItemCount() { return adapterData.size(); }

    @Override
    public void onBindViewHolder(SearchArrayOnlineAdapter.ViewHolder holder, final int position) {
        final SearchIItemOnline item = adapterData.get(position);
        try {
            // The three-argument Html.fromHtml exists from API 24, and older releases fall back to
            // the single-argument form. Either way the title, body and subtitle are rendered as
            // HTML rather than shown as raw markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.title.setText(Html.fromHtml(item.getContents_title(), Html.FROM_HTML_MODE_LEGACY));
                holder.message.setText(Html.fromHtml(item.getRefbodyex(), Html.FROM_HTML_MODE_LEGACY));
                holder.date.setText(Html.fromHtml(item.getTitleex(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.title.setText(Html.fromHtml(item.getContents_title()));
                holder.message.setText(Html.fromHtml(item.getRefbodyex()));
                holder.date.setText(Html.fromHtml(item.getTitleex()));
            }
            // Index 8 of this array is read by the image-thumbnail check further down. If the
            // refid is shorter than nine characters, that read throws, and the outer catch ends
            // binding with the later views left as they were.
            char[] chr = item.getRefid().toCharArray();
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // The remote value must parse as an integer, or NumberFormatException ends binding
            // here before the labels are set. Only the value 1 turns image thumbnails on.
            int enable_image_search_list = Integer.parseInt(remoteConfig.getString("enable_image_search_list"));
            // The record "index" shows the search_mode1 label with its own colours, and "split"
            // shows search_mode2. Any other record hides the label card.
            if (item.getRecord().equals("index")) {
                holder.label_view.setVisibility(View.VISIBLE);
                holder.label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_index_color));
                holder.label.setText(mActivity.getString(R.string.search_mode1));
                holder.label.setTextColor(mActivity.getResources().getColor(R.color.search_card_index_text_color));
            } else if (item.getRecord().equals("split")) {
                holder.label_view.setVisibility(View.VISIBLE);
                holder.label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_all_color));
                holder.label.setText(mActivity.getString(R.string.search_mode2));
                holder.label.setTextColor(mActivity.getResources().getColor(R.color.search_card_all_text_color));
            } else {
                holder.label_view.setVisibility(View.GONE);
            }

            Realm realm = Realm.getDefaultInstance();
            // When this lookup returns null the hit is not on the shelf: the thumbnail becomes the
            // blank icon and the holder's purchase, download and URL fields are not written.
            BookShelfItem bookshelf = realm.where(BookShelfItem.class).equalTo("id", item.getContents_id()).findFirst();
            if (bookshelf != null) {
                holder.thumb_url = bookshelf.getThumbnail_url();
                // A possession of exactly 1 counts as purchased. A download counts as done only
                // when the status equals DownloadManager.STATUS_SUCCESSFUL.
                holder.is_purchase = bookshelf.getPossession() == 1 ? true : false;
                holder.is_download = bookshelf.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? true : false;
                holder.url = bookshelf.getStore_url();

                try {
                    // The thumbnail comes from the search hit's URL, not from the bookshelf's
                    // thumbnail_url. If Glide throws while the request is being set up, the blank
                    // icon is loaded instead.
                    GlideApp.with(mActivity.getApplicationContext())
                            .load(item.getThumbnail_url())
                            .transition(withCrossFade())
                            .into(holder.thumb);
                } catch (Exception e) {
                    GlideApp.with(context.getApplicationContext())
                            .load(R.drawable.icon_contents_blank)
                            .transition(withCrossFade())
                            .into(holder.thumb);
                    e.printStackTrace();
                }

                // Both overlays are hidden first because holders are recycled. The state then
                // decides what shows: an unpurchased item gets the mask and the not-purchased
                // badge, a purchased but undownloaded item gets the mask and the download icon,
                // and a downloaded item gets no overlay.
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
                GlideApp.with(context.getApplicationContext())
                        .load(R.drawable.icon_contents_blank)
                        .transition(withCrossFade())
                        .into(holder.thumb);
            }


            // The image thumbnail needs the flag to equal 1 and the refid's ninth character to be
            // 'G' or 'H'. Even then, the key "is_not_image_search" in the bookshelf option JSON
            // hides it.
            if (enable_image_search_list == 1 && (chr[8] == 'G' || chr[8] == 'H')) {
                holder.image_label_view.setVisibility(View.VISIBLE);
                holder.imageThumb.setVisibility(View.VISIBLE);

                holder.image_label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_image_color));
                holder.image_label.setText(mActivity.getString(R.string.search_mode3));
                holder.image_label.setTextColor(mActivity.getResources().getColor(R.color.search_card_image_text_color));

                JSONObject option = (new JSONObject(bookshelf.getOption()));
                if(!option.has("is_not_image_search")){
                    // The thumbnail URL is built from the contents id as a folder and the refid as
                    // the file name.
                    String url = String.format("https://cdn.example/%s/search_thumb/%s.jpg", item.getContents_id(), item.getRefid());
                    GlideApp.with(mActivity.getApplicationContext())
                            .load(url)
                            .transition(withCrossFade())
                            .into(holder.imageThumb);
                }else{
                    holder.image_label_view.setVisibility(View.GONE);
                    holder.imageThumb.setVisibility(View.GONE);
                }


            } else {
                holder.image_label_view.setVisibility(View.GONE);
                holder.imageThumb.setVisibility(View.GONE);
            }
            // Closes the Realm instance that this bind opened.
            realm.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The lambda captures this bind's item and holder. It opens and closes its own Realm
        // instance on each tap.
        holder.setClickListener((view, pos, isLongClick) -> {

            Realm realm = Realm.getDefaultInstance();
            final TagItem tag = realm.where(TagItem.class).equalTo("id", item.getRefid()).findFirst();
            // With no TagItem for the refid, the hit cannot be opened locally. An unpurchased hit
            // gets the purchase prompt, and a purchased but undownloaded hit gets the download
            // prompt. A hit that is purchased and downloaded but has no tag does nothing.
            if (tag == null) {
                if (!holder.is_purchase) {
                    // 未購入
                    do_switch(item.getRefid(), true, holder.url);
                } else {
                    if (!holder.is_download) {
                        // 未ダウンロード
                        do_switch(item.getRefid(), false, holder.url);
                    }
                }
            } else {
                // The tag's filename leads to the ReadItemContents record, and that record's
                // contents id leads to the bookshelf row used for the thumbnail parameter. Without
                // a content record, the tap does nothing.
                final ReadItemContents content_item = realm.where(ReadItemContents.class).equalTo("filename", tag.getFilename()).findFirst();
                final BookShelfItem bookshelf = content_item != null ? realm.where(BookShelfItem.class).equalTo("id", content_item.getContents_id()).findFirst() : null;
                if (content_item != null) {
                    String tag_url = tag != null && !tag.getId().equals("") ? "#" + tag.getId() : "";
                    String url = "file://" + content_item.getPath() + content_item.getFilename() + tag_url;
                    try {
                        // Only the file URL and thumbnail are URL-encoded. The other query values
                        // are appended exactly as they are.
                        MLMainApplication.invokeNativeMethod(mActivity, "http://app-client.example/contents?contents_url=" + URLEncoder.encode(url, "utf-8") + "&contents_id=" + content_item.getContents_id() + "&contents_index=" + content_item.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookshelf.getThumbnail_url()), "utf-8") + "&inner_query=" + search_query, null);

                        // 検索履歴に追加
                        final SearchIItemFirestore fireItem = new SearchIItemFirestore(item.getId(), item.getKeyword(), item.getEntry(), item.getLevel(), item.getRefid(), item.getTitle(), item.getRefbody(), item.getIndex(), item.getContents_id(), item.getContents_title(), new java.util.Date(), search_query);
                        // Builds the path UsersDatas/<user id>/search_histories. File.separator is
                        // "/" on Android, which matches Firestore's path separator.
                        String history_path = "UsersDatas" + java.io.File.separator + MLSessionActivity.getUserId_2() + java.io.File.separator + "search_histories";
                        // Looks for at most one history document whose input_keyword equals the
                        // query. If one is found, its fields are overwritten with this hit and a
                        // new updated_date. If none is found, a new document is created. If the
                        // query fails, nothing is written.
                        FirebaseFirestore.getInstance().collection(history_path).whereEqualTo("input_keyword", search_query).limit(1)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        int resultSize = task.getResult().size();
                                        if (resultSize > 0) {
                                            DocumentSnapshot h_doc = task.getResult().getDocuments().get(0);
                                            h_doc.getReference().update(
                                                    "updated_date", new java.util.Date(),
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
                                            FirebaseFirestore.getInstance()
                                                    .collection(history_path).document()
                                                    .set(fireItem)
                                                    .addOnSuccessListener(e -> Log.d(TAG, "DocumentSnapshot successfully written!"))
                                                    .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                                    .addOnCompleteListener(h_task -> {
                                                    });
                                        }
                                    }
                                });

                        // 検索ログ送信
                        Bundle bundle = ((MLSessionActivity) mActivity).getAnalyticsParam();
                        // The bundle comes from the hosting activity, so mActivity must be an
                        // MLSessionActivity. If it is not, the cast throws and the catch below
                        // skips the logging.
                        bundle.putString("word", search_query);
                        bundle.putInt("search_mode", search_mode);
                        bundle.putString("lisence_code", content_item.getContents_id());
                        bundle.putString("url", item.getRefid());
                        bundle.putInt("is_online", is_online);
                        MLMainApplication.mFirebaseAnalytics.logEvent("search_word", bundle);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            realm.close();
        });
    }

    /**
     * A true is_purchase means the caller found the hit unpurchased: the Snackbar's action then
     * opens url through the goto_other_site link. A false value means the hit is purchased but not
     * downloaded: a shelf book is chosen for content_id and the Snackbar offers to download it.
     * Any exception is printed and swallowed.
     */
    private void do_switch(final String content_id, boolean is_purchase, final String url) {
        try {
            Realm realm = Realm.getDefaultInstance();
            // Snackbars are anchored to the activity's root content view.
            View view = mActivity.findViewById(android.R.id.content);
            if (is_purchase) {
                // 未購入
                Snackbar.make(view, mActivity.getString(R.string.app_inner_error_4), Snackbar.LENGTH_LONG)
                        .setAction(mActivity.getString(R.string.app_inner_error_5), view1 -> {
                            try {
                                // url is appended to the query string without encoding.
                                MLMainApplication.invokeNativeMethod(mActivity, "http://app-client.example/goto_other_site?contents_url=" + url, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .setActionTextColor(mActivity.getResources().getColor(R.color.ad_text_color))
                        .show();
            } else {
                // 未ダウンロード
                RealmResults<BookShelfItem> results = realm.where(BookShelfItem.class)
                        .notEqualTo("tag_prefix", "OL_").equalTo("possession", 1).sort("local_index").findAll();
                ArrayList<BookShelfItem> list = new ArrayList<>(results);
                BookShelfItem selectedItem = null;

                for (BookShelfItem book : list) {
                    // The first book whose tag_prefix starts content_id wins. tag_prefix is used
                    // as a regex, so a prefix "AB" matches the id "AB123". Regex metacharacters in
                    // a prefix change what it matches.
                    if (content_id.matches(book.getTag_prefix() + ".*")) {
                        selectedItem = book;
                        break;
                    }
                }

                if (selectedItem != null) {
                    // When offline, the same message appears briefly with no download action.
                    if (!MLSessionActivity.enableNetwork) {
                        Snackbar.make(view, mActivity.getString(R.string.app_inner_error_2), Snackbar.LENGTH_SHORT)
                                .show();
                    } else {
                        final BookShelfItem item = selectedItem;
                        Snackbar.make(view, mActivity.getString(R.string.app_inner_error_2), Snackbar.LENGTH_LONG)
                                .setAction(mActivity.getString(R.string.download_do_menu), view1 -> {
                                    String path = item.getPath();
                                    // The saved file name is the version, an underscore and the
                                    // last path segment. For example, version "3" and path
                                    // ".../vol1.zip" give "3_vol1.zip". The host activity must be
                                    // an MLDownloadActivity for the cast to succeed.
                                    String[] tokens = path.split(java.io.File.separator);
                                    ((MLDownloadActivity) mActivity).startDownload(Uri.parse(path), mActivity.getFilesDir().getAbsolutePath(), item.getVersion() + "_" + tokens[tokens.length - 1], item.getTitle(), item.getVersion(), item.getId(), item.getDownload_id(), null);
                                })
                                .setActionTextColor(mActivity.getResources().getColor(R.color.ad_text_color))
                                .show();
                    }
                } else {
                    // No possessed book's prefix matches the content id, so a short error message
                    // is shown instead.
                    Snackbar.make(view, mActivity.getString(R.string.app_inner_error_3), Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
