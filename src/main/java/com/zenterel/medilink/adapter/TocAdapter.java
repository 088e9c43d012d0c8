/*
 * Feeds a multi-level table of contents into a RecyclerView through MultiLevelAdapter, with one
 * row per TocItem in the list it shares with the superclass. getItemViewType turns each item's
 * level, plus its contents_class for level-2 items, into a view type. onCreateViewHolder picks a
 * layout from that type, and onBindViewHolder uses the same type again for colours and left
 * indentation. Each Holder handles two taps: a row tap looks up the item's tag in Realm and passes
 * a portal URL to MLMainApplication.invokeNativeMethod, and an expand-button tap asks
 * MultiLevelRecyclerView to toggle the group and then animates the arrow.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.models.TocItem;
import com.zenterel.medilink.multilevelview.MultiLevelAdapter;
import com.zenterel.medilink.multilevelview.MultiLevelRecyclerView;
import com.zenterel.medilink.util.CircleView;

import io.realm.Realm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TocAdapter extends MultiLevelAdapter {
    private static final String TAG = TocAdapter.class.getSimpleName();


    /**
     * Boundary between plain levels and the heading view types 1002 to 1005; onBindViewHolder
     * indents types at or above it by their offset from this value, not by the raw number.
     */
    private static final int OTHER_LAYOUT = 1000;
    // ラベルタグ関連
    private static final String LABEL_TAG = "<span class=\"acccolor\">";
    private static final String LABEL_END_TAG = "</span>";
    /**
     * White is the background for most rows; CUSTOM_COLOR, a light grey, is used only for level-2
     * rows that have no tag.
     */
    private static final String DEFAULT_COLOR = "#ffffff";
    private static final String CUSTOM_COLOR = "#dddddd";


    /**
     * The list handed to super; every position passed to getItemViewType, onBindViewHolder and the
     * click handlers indexes straight into it.
     */
    private List<TocItem> mListItems = new ArrayList<>();
    private Context mContext;
    /**
     * Each bind sets these and the next bind overwrites them, so they only describe the row
     * currently being bound.
     */
    private Holder mViewHolder;
    private TocItem mItem;
    private MultiLevelRecyclerView mMultiLevelRecyclerView;
    private Activity mMLContentsActivity;
    /**
     * Id of the opened contents; onClick checks it for the marker substring and splits it on
     * underscores to get the course id.
     */
    private String contents_id;

    public TocAdapter(Activity activity, List<TocItem> itemList, MultiLevelRecyclerView multiLevelRecyclerView, String contents_id){
        super(itemList);
        this.mListItems = itemList;
        // The application context is used only for display density, while the Activity itself is
        // what invokeNativeMethod receives.
        this.mContext = activity.getApplicationContext();
        this.mMLContentsActivity = activity;
        this.mMultiLevelRecyclerView = multiLevelRecyclerView;
        this.contents_id = contents_id;
    }

    /**
     * Always uses the up-arrow drawable and shows the collapsed state as a -180 degree rotation,
     * the same angles that onItemChanged and the expand button animate to.
     */
    private void setExpandButton(ImageView imageView, boolean isExpanded){
        imageView.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        if (isExpanded)
            imageView.setRotation(0);
        else
            imageView.setRotation(-180);
    }

    /**
     * アイテムのレベルを取得できます
     */
    @Override
    public int getItemViewType(int position) {
        // Starts from the item's level and remaps a level-2 item with one of four heading classes
        // to 1002 to 1005; after one branch matches, returnLevel is no longer 2, so the later
        // checks in the chain are skipped.
        int returnLevel = mListItems.get(position).getLevel();

         if (returnLevel == 2 && mListItems.get(position).getContents_class().equals("daimenu")) {
             returnLevel = 1002; //大見出し
         } if (returnLevel == 2 && mListItems.get(position).getContents_class().equals("chu0menu")) {
             returnLevel = 1003; //中見出し
         } if (returnLevel == 2 && mListItems.get(position).getContents_class().equals("chu2menu")) {
             returnLevel = 1004; //中見出し
         } if (returnLevel == 2 && mListItems.get(position).getContents_class().equals("shomenu")) {
             returnLevel = 1005; //小見出し
         }

         return returnLevel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0, type 1 and any unmatched value use the ordinary row layout, while type 2 and all
        // four heading types share the daimenu layout.
        switch (viewType){
            case 0:
                return new Holder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_tocitem_layout, parent, false));
            case 1002: //daimenu
            case 1003: //chu0menu
            case 1004: //chu2menu
            case 1005: //shomenu
            case 2:
                return new Holder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_tocitem_daimenu_layout, parent, false));
            case 1:
            default:
                return new Holder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_tocitem_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mViewHolder = (Holder) holder;
        mItem = mListItems.get(position);

        // Holds the full text and is replaced by the part after the label only when a non-blank
        // label is found.
        String title = mItem.getText();

        // label
        mViewHolder.label.setVisibility(View.GONE);
        // The label is the text between LABEL_TAG and the first LABEL_END_TAG after it, and the
        // title becomes whatever follows that end tag. For example, "<span class=\"acccolor\">New</span>
        // Intro" gives label "New" and title "Intro". Text with no end tag after the opening tag
        // keeps the label hidden.
        int labelStart = mItem.getText().indexOf(LABEL_TAG) + LABEL_TAG.length();
        int labelEnd = mItem.getText().indexOf(LABEL_END_TAG, labelStart);
        if(mItem.getText().contains(LABEL_TAG) && labelEnd >= 0){
            String labelText = mItem.getText().substring(labelStart, labelEnd).trim();
            if(!labelText.equals("")){
                mViewHolder.label.setVisibility(View.VISIBLE);
                mViewHolder.label.setText(labelText);
                title = mItem.getText().substring(labelEnd+LABEL_END_TAG.length(), mItem.getText().length()).trim();
            }
        }

        // From API 24 the flag-taking fromHtml overload is used; older devices fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            mViewHolder.mTitle.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            mViewHolder.mSubtitle.setText(Html.fromHtml(mItem.getSecondText(), Html.FROM_HTML_MODE_LEGACY));

        } else {

            mViewHolder.mTitle.setText(Html.fromHtml(title));
            mViewHolder.mSubtitle.setText(Html.fromHtml(mItem.getSecondText()));

        }
        // Copies the row's identity onto the holder so the click handler, which runs later, reads
        // this row's values instead of mItem, which follows whichever row was bound last.
        mViewHolder.contents_class = mItem.getContents_class();
        mViewHolder.level = getItemViewType(position);
        mViewHolder.tag = mItem.getTag();
        mViewHolder.inner_contents_id = mItem.getContents_id();
        Log.d(TAG, mViewHolder.mTitle + " -> " + mItem.isExpanded());

        // The expand control appears only when the item has at least one child, and its rotation
        // is set each time so a recycled view does not keep another row's angle.
        if (mItem.hasChildren() && mItem.getChildren().size() > 0) {
            setExpandButton(mViewHolder.mExpandIcon, mItem.isExpanded());
            mViewHolder.mExpandButton.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.mExpandButton.setVisibility(View.GONE);
        }

        // When both heading strings are empty the heading box is hidden. Otherwise heading takes
        // priority over heading_out, and only the heading_out case shows the masking overlay.
        if (mItem.getHeading().equals("") && mItem.getHeading_out().equals("")){
            mViewHolder.headingBox.setVisibility(View.GONE);

            if (mViewHolder.masking != null){
                mViewHolder.masking.setVisibility(View.GONE);
            }
        } else {
            mViewHolder.headingBox.setVisibility(View.VISIBLE);
            if (!mItem.getHeading().equals("")) {
                mViewHolder.heading.setText(mItem.getHeading());
                mViewHolder.masking.setVisibility(View.GONE);
            } else {
                mViewHolder.heading.setText(mItem.getHeading_out());
                mViewHolder.masking.setVisibility(View.VISIBLE);
            }
        }

        // A selected row takes the item's own colour as background and skips the per-level styling
        // below, so getColor must give a string Color.parseColor accepts.
        if (mItem.isIs_selected()){
            holder.itemView.setBackgroundColor(Color.parseColor(mItem.getColor()));
        } else {
            int level = getItemViewType(position);

            // Type 0 rows get a bold title and a visible circle, and the circle and underline take
            // the item colour when one is set. Level-2 rows without a tag are grey, and every
            // other case is white.
            switch (level){
                case 0:
                        mViewHolder.headingBox.setVisibility(View.VISIBLE);
                        mViewHolder.circle_view.setVisibility(View.VISIBLE);
                        mViewHolder.heading.setVisibility(View.GONE);
                        mViewHolder.mTitle.setTypeface(Typeface.DEFAULT_BOLD);
                        if (!mItem.getColor().equals("")){
                            mViewHolder.under_line.setBackgroundColor(Color.parseColor(mItem.getColor()));
                            mViewHolder.circle_view.setColor(mItem.getColor());
                        }
                        holder.itemView.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                    break;
                case 1:
                        mViewHolder.circle_view.setVisibility(View.GONE);
                        mViewHolder.heading.setVisibility(View.VISIBLE);
                        if (mItem.getTag().equals("")) {
                            holder.itemView.setBackgroundColor(Color.parseColor(DEFAULT_COLOR)); //ffffff
                        } else {
                            holder.itemView.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                        }
                    break;
                case 2:
                        mViewHolder.circle_view.setVisibility(View.GONE);
                        mViewHolder.heading.setVisibility(View.VISIBLE);
                        if (mItem.getTag().equals("")) {
                            holder.itemView.setBackgroundColor(Color.parseColor(CUSTOM_COLOR));
                        } else {
                            holder.itemView.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                        }
                    break;
                case 1002: //daimenu
                    mViewHolder.circle_view.setVisibility(View.GONE);
                    mViewHolder.heading.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                    break;
                default:
                    mViewHolder.circle_view.setVisibility(View.GONE);
                    mViewHolder.heading.setVisibility(View.VISIBLE);
                    mViewHolder.mTitle.setTypeface(Typeface.DEFAULT);
                    holder.itemView.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));

                    break;
            }
        }


        //	깊이에 따른 들여쓰기
        Log.e("MuditLog", mItem.getLevel() + " " + mItem.getPosition() + " " + mItem.isExpanded());
        // Types below OTHER_LAYOUT are indented by level, and heading types by their offset from
        // OTHER_LAYOUT.
        if (getItemViewType(position) < OTHER_LAYOUT) {
            // Types 0 and 1 both get a fixed leftMargin of 10, assigned as pixels with no density
            // scaling.
            if (getItemViewType(position) == 0) {
                final float scale = mContext.getResources().getDisplayMetrics().density;
                ((ViewGroup.MarginLayoutParams) mViewHolder.mTextBox.getLayoutParams()).leftMargin
                        = 10;
            } else if (getItemViewType(position) == 1){
                final float scale = mContext.getResources().getDisplayMetrics().density;
                ((ViewGroup.MarginLayoutParams) mViewHolder.mTextBox.getLayoutParams()).leftMargin
                        = 10;

            } else if (getItemViewType(position) == 2) {
                final float scale = mContext.getResources().getDisplayMetrics().density;
                // 60dp converted to pixels, with +0.5 rounding to the nearest pixel; at density
                // 2.0 this gives 120.5, which truncates to 120 px.
                int margin = (int) (60 * scale + .5f);  // 1dp->1px 変換
                ((ViewGroup.MarginLayoutParams) mViewHolder.mTextBox.getLayoutParams()).leftMargin
                        = margin;

            } else {
                final float scale = mContext.getResources().getDisplayMetrics().density;
                // Levels 3 and higher indent 20dp per level; level 3 at density 1.5 gives
                // 3*20*1.5+0.5 = 90.5, which truncates to 90 px.
                int margin = (int) (getItemViewType(position) * 20 * scale + .5f);  // 1dp->1px 変換
                ((ViewGroup.MarginLayoutParams) mViewHolder.mTextBox.getLayoutParams()).leftMargin
                        = margin;
            }
        } else {
            int level = getItemViewType(position);

            // Daimenu is moved one step down so it shares chu0menu's indent: 1002 becomes 1003,
            // giving (1003-1000)*20 = 60dp, while chu2menu gets 80dp and shomenu 100dp.
            if (getItemViewType(position) == 1002) // daimenu
                level += 1;


            final float scale = mContext.getResources().getDisplayMetrics().density;
            int margin = (int) ((level - OTHER_LAYOUT) * 20 * scale + .5f);  // 1dp->1px 変換
            ((ViewGroup.MarginLayoutParams) mViewHolder.mTextBox.getLayoutParams()).leftMargin
                    = margin;
        }
    }


    /**
     * Animates the arrow to the angle for the item's current expanded state, then rebinds the row
     * so setExpandButton sets the final rotation.
     */
    public void onItemChanged(ImageView imageView, int position){
        imageView.animate()
                .rotation(mListItems.get(position).isExpanded() ? 0f : -180f)
                .start();

        notifyItemChanged(position);
    }

    /**
     * The view fields are looked up from whichever of the two row layouts was inflated; the String
     * and int fields are copied in on each bind for the click handler.
     */
    private class Holder extends RecyclerView.ViewHolder{
        private TextView mTitle;
        private TextView mSubtitle;
        private ImageView mExpandIcon;
        private LinearLayout mTextBox;

        private LinearLayout mExpandButton;

        private TextView heading;
        private LinearLayout headingBox;

        private TextView label;

        private LinearLayout row_layout;
        public CircleView circle_view;
        public View under_line;
        public View masking;

        public String contents_class;
        public String inner_contents_id;
        public String tag;
        public int level = 0;

        Holder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mTextBox = itemView.findViewById(R.id.text_box);

            mExpandButton = itemView.findViewById(R.id.expand_field);

            heading = itemView.findViewById(R.id.heading);
            headingBox = itemView.findViewById(R.id.heading_field);

            label = itemView.findViewById(R.id.label);

            row_layout = itemView.findViewById(R.id.row_layout);

            circle_view = itemView.findViewById(R.id.circle_view);

            under_line = itemView.findViewById(R.id.view);
            masking = itemView.findViewById(R.id.masking);

            // A tap on the row opens the content, while the expand field has its own listener, so
            // a tap there toggles the group instead.
            itemView.setOnClickListener(v -> onClick(v));
            mExpandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rotation is read after toggleItemsGroup, so it follows the expanded
                    // state the toggle leaves on the item.
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    mExpandIcon.animate()
                            .rotation(mListItems.get(getAdapterPosition()).isExpanded() ? 0f : -180f)
                            .start();
                }
            });
        }

        private void onClick(View v){
            // Opens one Realm instance, and the finally block closes it on every path, including
            // the early return and any caught exception.
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();


                // For contents whose id contains this marker, the row opens a course chapter: the
                // tag becomes chapter_id and the second underscore-separated part of contents_id
                // becomes course_id, so 2G00000_42 gives course_id=42. An empty tag does nothing.
                if (contents_id.contains("2G00000")) {
                    if (tag.equals("")){

                    } else {
                        String[] contents_ids = contents_id.split("_");

                        try {
                            String str = "http://portal.example/contents?contents_url=?contents_url=https://login.example/front/top/myCourse/all&is_native=true&contents_id=2G00000&chapter_id=" + tag + "&course_id=" + contents_ids[1];
                            MLMainApplication.invokeNativeMethod(mMLContentsActivity, str, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    return;
                }


                // Otherwise the tag is resolved through three Realm lookups: TagItem by id, then
                // ReadItemContents by that TagItem's filename, then BookShelfItem by the contents
                // id. Nothing opens if either of the first two is missing.
                TagItem check_result = realm.where(TagItem.class).equalTo("id", tag).findFirst();

                if (check_result == null){

                } else {
                    ReadItemContents tag_result = null;

                    tag_result = realm.where(ReadItemContents.class).equalTo("filename", check_result.getFilename()).findFirst();

                    if (tag_result != null){
                        BookShelfItem bookResult = realm.where(BookShelfItem.class).equalTo("id", tag_result.getContents_id()).findFirst();
                        // The file URL and thumbnail are percent-encoded as UTF-8, because they
                        // sit as query values inside the portal URL. The other values are appended
                        // as they are.
                        String fileUrl = "file://" + tag_result.getPath() + tag_result.getFilename();
                        String url;

                        // The thumbnail parameter is added only when a matching BookShelfItem
                        // exists.
                        if (bookResult != null){
                            url = "http://portal.example/contents?contents_url=" + URLEncoder.encode(fileUrl, "utf-8")  + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookResult.getThumbnail_url()), "utf-8") + "&contents_id=" + tag_result.getContents_id() + "&contents_index=" + tag_result.getIndex();
                        } else {
                            url = "http://portal.example/contents?contents_url=" + URLEncoder.encode(fileUrl, "utf-8") + "&contents_id=" + tag_result.getContents_id() + "&contents_index=" + tag_result.getIndex();
                        }

                        
                        // A non-empty tag is passed on as the opt parameter.
                        if (tag != null && !tag.equals("")) {
                            url += "&opt=" + tag;
                        }

                        MLMainApplication.invokeNativeMethod(mMLContentsActivity, url, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (realm != null) {
                    realm.close();
                }
                // After any click, a visible arrow is brought back in line with the item's
                // expanded state and the row is rebound.
                if (mExpandIcon.getVisibility() == View.VISIBLE) {
                    onItemChanged(mExpandIcon, getAdapterPosition());
                }
            }
 
            

        }

    }
}
