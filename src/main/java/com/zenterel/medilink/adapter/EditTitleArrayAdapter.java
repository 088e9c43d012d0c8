/*
 * Shows bookshelf titles as cards that the user reorders by dragging a handle and toggles by
 * swiping. Binding fills each card with its title, thumbnail and parsed option JSON, and shows a
 * masking layer for items whose is_display flag is set. Touching the menu image starts a drag
 * through the ItemTouchHelper given by setTouchHelper. The contract's move callback then reorders
 * adapterData and rewrites every item's local_index in Realm, while the swipe callback flips
 * is_display in Realm and rebinds the row.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;
import com.zenterel.medilink.util.SwipeAndDragHelper;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditTitleArrayAdapter extends RecyclerView.Adapter<EditTitleArrayAdapter.ViewHolder> implements SwipeAndDragHelper.ActionCompletionContract {

    //データを保持
    private ArrayList<BookShelfItem> adapterData;
    /**
     * These fields belong to each instance.
     */
    private Context context;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    /**
     * Must be set through setTouchHelper before any handle is touched, since the touch listener
     * calls startDrag on it.
     */
    private ItemTouchHelper touchHelper;

    /**
     * 行のViewをそのまま保持
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        /**
         * 行のViewのアクセスを早くするためのキャッシュの保持
         */
        public ImageView imgThumbnail;
        public TextView bookTitle2;
        public TextView tvSpecies;
        public ImageView menuImage;
        public String contents_id;
        public JSONObject option;
        public PopupMenu popupMenu;
        public long downmload_id;
        public View coverLayout;
        /**
         * Copied from isIs_display, so it is true when the masking layer is shown.
         */
        public boolean is_undisplay;
        public CardView card_view;

        private ItemClickListener clickListener;


        //コンストラクタ引数にView（行のView ）
        public ViewHolder(View v) {
            super(v);
            //行のViewをキャッシュ
            imgThumbnail = (ImageView) v.findViewById(R.id.imgView);
            tvSpecies = (TextView) v.findViewById(R.id.bookTitle1);
            bookTitle2 = (TextView) v.findViewById(R.id.bookTitle2);
            menuImage = (ImageView) v.findViewById(R.id.menuImage);
            coverLayout = v.findViewById(R.id.masking);
            card_view = v.findViewById(R.id.card_view);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener ic) {
            this.clickListener = ic;
        }

        /**
         * Only reached after onBindViewHolder has set a listener, and the listener set there
         * ignores every tap.
         */
        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true);
            return true;
        }


    }

    // Constructor
    public EditTitleArrayAdapter(ArrayList<BookShelfItem> data, Context cnt, Activity act, RecyclerView rv) {
        this.adapterData = data;
        this.context = cnt;
        this.mActivity = act;
        this.mRecyclerView = rv;
    }





    @Override
    public EditTitleArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //行のViewを作成
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_not_edit_title, viewGroup, false);

        ViewHolder vh = new ViewHolder(v);

        //返す
        return vh;
    }


    @Override
    public int getItemCount() {
        return adapterData.size();
    }


    @Override
    public void onBindViewHolder(EditTitleArrayAdapter.ViewHolder viewHolder, int position) {
        //該当(position)のデータを保持
        BookShelfItem item = adapterData.get(position);

        try{
            item.getId();
            viewHolder.tvSpecies.setText(item.getTitle());
            viewHolder.contents_id = item.getId();
            viewHolder.is_undisplay = item.isIs_display();

            // When is_display is true the masking view covers the card; otherwise GONE removes it
            // from layout.
            if(item.isIs_display()){
                viewHolder.coverLayout.setVisibility(View.VISIBLE);
            }else{
                viewHolder.coverLayout.setVisibility(View.GONE);
            }

            // Invalid option JSON throws here. The catch then shows the blank thumbnail.
            viewHolder.option = new JSONObject(item.getOption());

            GlideApp.with(context.getApplicationContext()).load(item.getThumbnail_url()).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.imgThumbnail);
        }catch(Exception e){
            //サムネイルが取得できない場合に標準画像を出す
            GlideApp.with(context.getApplicationContext()).load(R.drawable.icon_contents_blank).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.imgThumbnail);
            e.printStackTrace();
        }
        // A new PopupMenu anchored to the menu image is built on every bind, replacing the
        // holder's previous one.
        viewHolder.popupMenu = new PopupMenu(context, viewHolder.menuImage);
        viewHolder.downmload_id = item.getDownload_id();

        // Only ACTION_DOWN starts the drag, so the drag begins as soon as the handle is pressed;
        // returning false leaves the event unconsumed for the view's other handling.
        viewHolder.menuImage.setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)

                touchHelper.startDrag(viewHolder);
            return false;
        });

        //タップ時は何もしない
        viewHolder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {

            }
        });
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        // Removing and then inserting shifts the items between the two positions, so moving A from
        // 0 to 2 in [A, B, C] gives [B, C, A]. Saving on every step keeps the stored order
        // matching the visible list.
        BookShelfItem shelfItem = adapterData.get(oldPosition);
        adapterData.remove(oldPosition);
        adapterData.add(newPosition, shelfItem);
        notifyItemMoved(oldPosition, newPosition);
        doSave();
    }

    @Override
    public void onViewSwiped(int position) {
        // A swipe does not remove the row. It flips is_display inside a write transaction on the
        // default Realm, which Realm requires for changing a managed object, and then closes that
        // instance.
        BookShelfItem shelfItem = adapterData.get(position);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        shelfItem.setIs_display(!shelfItem.isIs_display());
        realm.commitTransaction();
        realm.close();

        // Rebinding the row updates the masking layer and is_undisplay to the new flag value.
        notifyItemChanged(position);
    }

    /**
     * Writes each item's list position as local_index in one transaction, so after the move above
     * B, C and A get 0, 1 and 2.
     */
    private void doSave() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for(int i = 0;i < adapterData.size(); i++){
            adapterData.get(i).setLocal_index(i);
        }
        realm.commitTransaction();
        realm.close();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Links the adapter to the ItemTouchHelper whose startDrag the drag handle calls.
     */
    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }
}
