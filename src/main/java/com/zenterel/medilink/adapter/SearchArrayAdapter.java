/*
 * Binds search hits to result cards in a RecyclerView and handles taps on them. Each bind
 * highlights the query in the body and title, picks an image or alternate label and thumbnail from
 * the refid and a remote-config switch, and loads the contents thumbnail with Glide. A tap looks
 * the hit up in Realm (TagItem by refid, then ReadItemContents by filename, then BookShelfItem by
 * contents id) and opens the content through MLMainApplication.invokeNativeMethod. It then stores
 * or refreshes a search-history document in Firestore and logs an analytics event.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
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

import io.realm.Realm;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SearchArrayAdapter extends RecyclerView.Adapter<SearchArrayAdapter.ViewHolder> {

	private static final String TAG = "SearchArrayAdapter";

	// Define listview/Data
	private ArrayList<SearchIItem> adapterData;
	private RecyclerView mRecyclerView;

	// Define Context
	private Context context;
	private Activity mActivity;
	private String search_query;

	/**
	 * Both values are only passed through to the analytics event logged on tap.
	 */
	private int search_mode;
	private int is_online;

	/**
	 * These tags are wrapped around every occurrence of the query before the text is parsed as
	 * HTML.
	 */
	private static final String CHANGE_COLOR_TEXT_START = "<font color=\"#ff0000\"><b>";
	private static final String CHANGE_COLOR_TEXT_END = "</b></font>";

	public SearchArrayAdapter(
			ArrayList<SearchIItem> items
			, Context c
			, Activity activity
			, RecyclerView recyclerView
			, String search_query
			, int search_mode
			, int is_online)
	{
		this.adapterData = items;
		// These fields belong to this adapter instance.
		context = c;
		mActivity = activity;
		mRecyclerView = recyclerView;
		this.search_query = search_query;
		this.search_mode = search_mode;
		this.is_online = is_online;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_item, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public int getItemCount()
	{
		return adapterData.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		final SearchIItem item = adapterData.get(position);

		try
		{
			viewHolder.title.setText(item.getContents_title());
			// Android N and later pass FROM_HTML_MODE_LEGACY, and older versions use the
			// one-argument fromHtml; the highlighting is the same in both. The item title goes
			// into the subtitle view held in date.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// search_query is matched literally and is case-sensitive. For the query "abc", each
				// match becomes the query wrapped in the red bold tags.
				viewHolder.message.setText(Html.fromHtml(item.getRefbody().replaceAll(Pattern.quote(search_query), Matcher.quoteReplacement(CHANGE_COLOR_TEXT_START + search_query + CHANGE_COLOR_TEXT_END)), Html.FROM_HTML_MODE_LEGACY));
				viewHolder.date.setText(Html.fromHtml(item.getTitle().replaceAll(Pattern.quote(search_query), Matcher.quoteReplacement(CHANGE_COLOR_TEXT_START + search_query + CHANGE_COLOR_TEXT_END)), Html.FROM_HTML_MODE_LEGACY));
			} else  {
				viewHolder.message.setText(Html.fromHtml(item.getRefbody().replaceAll(Pattern.quote(search_query), Matcher.quoteReplacement(CHANGE_COLOR_TEXT_START + search_query + CHANGE_COLOR_TEXT_END))));
				viewHolder.date.setText(Html.fromHtml(item.getTitle().replaceAll(Pattern.quote(search_query), Matcher.quoteReplacement(CHANGE_COLOR_TEXT_START + search_query + CHANGE_COLOR_TEXT_END))));
			}


			// c[8] is the ninth character of the refid. The image views are shown when the remote
			// switch is 1 and that character is G or H, or for contents id 2G00000 whatever the
			// switch says. A refid shorter than nine characters, or a non-numeric
			// enable_image_search_list value, throws into the outer catch, which ends the card
			// setup before the index label is set.
			char[] c = item.getRefid().toCharArray();
			// 画像検索および動画表示：は KEY 中の G・Hで判別
			if ((Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("enable_image_search_list")) == 1 && (c[8] == 'G' || c[8] == 'H')) || item.getContents_id().equals("2G00000"))
			{
				// Every branch sets visibility explicitly because view holders are recycled and
				// would otherwise keep the previous hit's state.
				viewHolder.image_label_view.setVisibility(View.VISIBLE);
				// G or H gets the image label (search_mode3). The other case is reached only for
				// 2G00000 and uses search_mode4 with the movie colors.
				if (c[8] == 'G' || c[8] == 'H')
				{
					viewHolder.image_label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_image_color));
					viewHolder.image_label.setText(mActivity.getString(R.string.search_mode3));
					viewHolder.image_label.setTextColor(mActivity.getResources().getColor(R.color.search_card_image_text_color));
				}
				else
				{
					viewHolder.image_label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_movie_color));
					viewHolder.image_label.setText(mActivity.getString(R.string.search_mode4));
					viewHolder.image_label.setTextColor(mActivity.getResources().getColor(R.color.search_card_movie_text_color));
				}
				viewHolder.imageThumb.setVisibility(View.VISIBLE);
				try
				{
					// G/H hits load a thumbnail that ships with the downloaded content, while
					// other hits load entry directly as the image URL.
					if (c[8] == 'G' || c[8] == 'H')
					{
						// 同梱サムネイルの場合
						Realm realm = Realm.getDefaultInstance();
						// Any failure reaches the catch below, which hides both image views.
						// Failures include a missing TagItem (thrown explicitly), a null
						// ReadItemContents or BookShelfItem, option JSON that cannot be parsed, or
						// a bad path. finally closes the Realm first.
						try
						{
						TagItem resultTagItem = realm.where(TagItem.class)
								.equalTo("id", item.getRefid())
								.findFirst();
						if (resultTagItem != null )
						{
							ReadItemContents resultReadContents = realm.where(ReadItemContents.class)
									.equalTo("filename", resultTagItem.getFilename())
									.findFirst();

							// 本棚の情報を取得
							BookShelfItem shelf_data = realm.where(BookShelfItem.class)
									.equalTo("id", resultReadContents.getContents_id())
									.findFirst();
							JSONObject jsonObject = new JSONObject(shelf_data.getOption());
							// Books whose option JSON has the is_not_image_search key show no
							// image thumbnail.
							if (!jsonObject.has("is_not_image_search"))
							{
								String dirPath = resultReadContents.getFilename().substring(0, item.getEntry().indexOf(File.separator));

								if(dirPath.equals("Y0")) {
									dirPath = "yn/YN";
								}
								// パスを取得
								String afterThumbnail = "file://" + resultReadContents.getPath().substring(0, resultReadContents.getPath().lastIndexOf(dirPath)) + item.getEntry();
								// サムネイル表示
								GlideApp.with(mActivity.getApplicationContext())
										.load(afterThumbnail) // 画像url
										.transition(DrawableTransitionOptions.withCrossFade())
										.into(viewHolder.imageThumb);
							}
							else
							{
								viewHolder.image_label_view.setVisibility(View.GONE);
								viewHolder.imageThumb.setVisibility(View.GONE);
							}

						} else {
							throw new Exception();
						}
						}
						finally
						{
							realm.close();
						}
					}
					else
					{
						GlideApp.with(mActivity.getApplicationContext())
								.load(item.getEntry()) // 画像url
								.transition(DrawableTransitionOptions.withCrossFade())
								.into(viewHolder.imageThumb);
					}
				} catch (Exception e)
				{
					viewHolder.image_label_view.setVisibility(View.GONE);
					viewHolder.imageThumb.setVisibility(View.GONE);
				}
			}
			else
			{
				viewHolder.image_label_view.setVisibility(View.GONE);
				viewHolder.imageThumb.setVisibility(View.GONE);
			}
			// The index label is shown on every card whose setup reaches this point.
			viewHolder.label_view.setVisibility(View.VISIBLE);
			viewHolder.label_view.setCardBackgroundColor(mActivity.getResources().getColor(R.color.search_card_index_color));
			viewHolder.label.setText(mActivity.getString(R.string.search_mode1));
			viewHolder.label.setTextColor(mActivity.getResources().getColor(R.color.search_card_index_text_color));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// サムネイル取得
		try
		{
			// Only exceptions thrown while setting up the Glide request fall back to the blank
			// contents icon.
			GlideApp.with(mActivity.getApplicationContext())
					.load(item.getThumbnail_url()) // 画像url
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(viewHolder.thumb);
		}
		catch (Exception e)
		{
			GlideApp.with(context.getApplicationContext())
					.load(R.drawable.icon_contents_blank)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(viewHolder.thumb);
			e.printStackTrace();
		}

		// The listener is replaced on every bind and captures this item. Long clicks arrive
		// through the same lambda with isLongClick true and are handled the same way.
		viewHolder.setClickListener((view, pos, isLongClick) ->
		{
			if (item.getContents_id().equals("2G00000"))
			{
				// The id is split on underscores and its third part becomes chapter_id, so it
				// needs at least three parts; the refid is sent as both video_hash and start_hash.
				String new_id[] = item.getId().split("_");
				MLMainApplication.invokeNativeMethod(mActivity, "http://app.example/contents?contents_url=?contents_url=https://auth.example/&is_native=true&contents_id=2G00000&video_hash=" + item.getRefid() + "&start_hash=" + item.getRefid() + "&chapter_id=" + new_id[2], null);
			}
			else
			{
				Realm realm = Realm.getDefaultInstance();
				try
				{
				TagItem resultTagItem = realm.where(TagItem.class)
						.equalTo("id", item.getRefid())
						.findFirst();
				// A hit with no TagItem does nothing, and the finally block still closes the
				// Realm.
				if(resultTagItem == null) {
					return;
				}


				// 本棚から本情報を取得
				ReadItemContents resultReadContents = realm.where(ReadItemContents.class)
						.equalTo("filename", resultTagItem.getFilename())
						.findFirst();

				// shelfData is null when either lookup fails. A null shelfData makes the URL
				// building below throw, and the catch only prints it, so nothing opens and no
				// history or analytics is recorded.
				BookShelfItem shelfData = resultReadContents == null ? null : realm.where(BookShelfItem.class)
						.equalTo("id", resultReadContents.getContents_id())
						.findFirst();

				if (resultReadContents != null)
				{
					// 開始ハッシュの設定
					String filter = "";
					if (resultTagItem != null && !resultTagItem.getId().equals(""))
					{
						filter = "#" + resultTagItem.getId();
					}

					// コンテンツのUrl作成
					String contents_url = "file://" + resultReadContents.getPath() + resultReadContents.getFilename() + filter;

					try
					{
						// コンテンツの表示
						MLMainApplication.invokeNativeMethod(mActivity, "http://app.example/contents?contents_url=" + URLEncoder.encode(contents_url, "utf-8") + "&contents_id=" + resultReadContents.getContents_id() + "&contents_index=" + resultReadContents.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(shelfData.getThumbnail_url()), "utf-8") + "&inner_query=" + URLEncoder.encode(String.valueOf(search_query), "utf-8"), null);

						// 検索キーワードを Firestore に登録
						SearchIItemFirestore item_firestore = new SearchIItemFirestore(item.getId(), item.getKeyword(), item.getEntry(), item.getLevel(), item.getRefid(), item.getTitle(), item.getRefbody(), item.getIndex(), item.getContents_id(), item.getContents_title(), new Date(), search_query);
						final String key = "input_keyword";
						final Object value = search_query;
						// History is kept per user under UsersDatas/<user id>/search_histories,
						// with File.separator used as the Firestore path separator.
						String history_collection_url = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "search_histories";
						// This keeps at most one document per input_keyword. An existing match is
						// updated in place with a fresh updated_date; otherwise a new document is
						// written from item_firestore. A failed query writes nothing, and the work
						// completes asynchronously after the content has been opened.
						FirebaseFirestore.getInstance().collection(history_collection_url)
								.whereEqualTo(key, value)
								.limit(1)
								.get()
								.addOnCompleteListener(task1 ->
										{
											if (task1.isSuccessful())
											{
												if (task1.getResult().size() > 0)
												{
													task1.getResult().getDocuments().get(0).getReference().update
															(
																	"updated_date", new Date()
																	, "contents_id", item.getContents_id()
																	, "contents_title", item.getContents_title()
																	, "entry", item.getEntry()
																	, "id", item.getId()
																	, "index", item.getIndex()
																	, "input_keyword", search_query
																	, "keyword", item.getKeyword()
																	, "level", item.getLevel()
																	, "refbody", item.getRefbody()
																	, "refid", item.getRefid()
																	, "title", item.getTitle()
															);
												}
												else
												{
													FirebaseFirestore.getInstance().collection(history_collection_url).document().set(
															item_firestore)
															.addOnSuccessListener(aVoid -> Log.d(TAG, "DocumentSnapshot successfully written!"))
															.addOnFailureListener(e -> Log.w("", "Error adding document", e))
															.addOnCompleteListener(task -> {
															});

												}
											}
										}
								);

						// mActivity must be an MLSessionActivity here; otherwise the cast throws
						// and the catch only prints it.
						Bundle bundle = ((MLSessionActivity) mActivity).getAnalyticsParam();
						bundle.putString("word", search_query);
						bundle.putInt("search_mode", search_mode);
						bundle.putString("lisence_code", resultReadContents.getContents_id());
						bundle.putString("url", item.getRefid());
						bundle.putInt("is_online", is_online);
						MLMainApplication.mFirebaseAnalytics.logEvent("search_word", bundle);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				}
				finally
				{
					realm.close();
				}
			}



		});
	}

	/**
	 * Item ids are simply adapter positions.
	 */
	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/**
	 * Holds the card's views and forwards taps to the ItemClickListener set in onBindViewHolder,
	 * passing the layout position.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		public TextView title;
		public TextView message;
		public TextView date;
		public ImageView thumb;
		public ImageView downloadImage;
		public CardView not_purchase;
		public String url;
		public JSONObject option;
		private ItemClickListener clickListener;
		public TextView image_label;
		public CardView image_label_view;
		public CardView label_view;
		public TextView label;
		public ImageView imageThumb;

		public ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.title);
			message = itemView.findViewById(R.id.message);
			date = itemView.findViewById(R.id.subtitle);
			thumb = itemView.findViewById(R.id.imgView);
			downloadImage = itemView.findViewById(R.id.downloadImage);
			not_purchase = itemView.findViewById(R.id.not_purchase_view);
			// The download icon and the not-purchased badge are hidden once at creation, and no
			// bind code shows them again.
			downloadImage.setVisibility(View.GONE);
			image_label = itemView.findViewById(R.id.image_label);
			image_label_view = itemView.findViewById(R.id.image_label_view);
			label_view = itemView.findViewById(R.id.label_view);
			label = itemView.findViewById(R.id.label);
			imageThumb = itemView.findViewById(R.id.imageThumb);
			not_purchase.setVisibility(View.GONE);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		public void setClickListener(ItemClickListener itemClickListener)
		{
			this.clickListener = itemClickListener;
		}

		@Override
		public void onClick(View view)
		{
			// clickListener must be set before any tap; onBindViewHolder sets it on every bind.
			clickListener.onClick(view, getLayoutPosition(), false);
		}

		@Override
		public boolean onLongClick(View view)
		{
			// Returning true consumes the long press so it is not also delivered as a click.
			clickListener.onClick(view, getLayoutPosition(), true);
			return true;
		}

	}

}
