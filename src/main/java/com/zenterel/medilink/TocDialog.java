/*
 * Shows a bottom sheet with a collapsible table of contents that is built from Realm records and
 * opened at the entry matching a given file name. newInstance puts the contents id and file name
 * into the arguments, and onCreateView reads them back. onCreateView then builds the tree once
 * through getTocData and hands it to TocAdapter. getTocData also records the indices of the
 * matching entry in list_1, list_2 and list_3, which openTill and scrollToPosition use afterwards.
 * onCreateDialog stores the dialog in d for the back button and keeps the sheet fully expanded.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.adapter.TocAdapter;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.TocFirstItem;
import com.zenterel.medilink.models.TocItem;
import com.zenterel.medilink.models.TocSecondItem;
import com.zenterel.medilink.models.TocThirdItem;
import com.zenterel.medilink.multilevelview.MultiLevelRecyclerView;
import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class TocDialog extends BottomSheetDialogFragment {
    /**
     * Set in onCreateDialog, which the fragment runs before onCreateView, so the back button
     * listener finds it set.
     */
    public Dialog d;

    /**
     * A second-level inner id counts as a target only when it is longer than this. An 8-character
     * id gets an empty id in its TocItem, while a 9-character one is kept.
     */
    private static final int TAG_LENGTH = 8;

    private MultiLevelRecyclerView multiLevelRecyclerView;
    private CardView back_button;

    private View view;
    private static final String CONTENTS_ID = "contents_id";
    private static final String FILE_NAME = "filename";

    private String contents_id, filename;
    /**
     * First, second and third level indices of the selected entry, filled as a side effect of
     * getTocData. If nothing matches, they stay 0 and the tree opens at the first item.
     */
    private int list_1 = 0, list_2 = 0, list_3 = 0;

    public static TocDialog newInstance(String contents_id, String filename) {
        TocDialog instance = new TocDialog();
        Bundle args = new Bundle();
        args.putString(CONTENTS_ID, contents_id);
        args.putString(FILE_NAME, filename);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Read on every onCreateView, so the fragment must have been created through newInstance.
        contents_id = getArguments().getString(CONTENTS_ID);
        filename = getArguments().getString(FILE_NAME);

        // The inflated view is kept in a field, so the tree and adapter are built only on the
        // first call. Later calls reuse them and only rerun the listener and open/scroll steps
        // below.
        if (view == null) {
            view = inflater.inflate(R.layout.bottomsheet_toc, container, false);

            multiLevelRecyclerView = view.findViewById(R.id.rv_list);

            // This manager only supplies the orientation for the divider; the list itself gets a
            // separate default vertical LinearLayoutManager.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false);

            multiLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            multiLevelRecyclerView.addItemDecoration(new DividerItemDecoration(multiLevelRecyclerView.getContext(),
                    mLayoutManager.getOrientation()));

            // Must run before openTill below, because it is what sets list_1..list_3.
            List<?> list = getTocData();
            TocAdapter tocAdapter = new TocAdapter((Activity) Objects.requireNonNull(getActivity()), (List) list, multiLevelRecyclerView, contents_id);
            multiLevelRecyclerView.setAdapter(tocAdapter);
            back_button = view.findViewById(R.id.filter_back);
        }

        // The cast holds because BottomSheetDialogFragment.onCreateDialog returns a
        // BottomSheetDialog.
        back_button.setOnClickListener(v -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) d;
            bottomSheetDialog.dismiss();
        });

        multiLevelRecyclerView.setToggleItemOnClick(true);
        multiLevelRecyclerView.setAccordion(true);
        // Expands the path to the recorded entry. The scroll target is the plain sum of the three
        // indices, so list_1=2, list_2=3, list_3=1 scrolls to adapter position 6.
        multiLevelRecyclerView.openTill(list_1, list_2, list_3);
        multiLevelRecyclerView.scrollToPosition(list_1 + list_2 + list_3);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        d = super.onCreateDialog(savedInstanceState);
        setCancelable(true);
        // On show, finds the material sheet container and forces it open; the callback snaps drags
        // and collapses back to expanded and dismisses on hide.
        d.setOnShowListener(dialog -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {

                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                    // Fully expand the BottomSheetDialog
                    if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_COLLAPSED)
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        });
        return d;
    }

    /**
     * Opens the default Realm and returns top-level TocItems, with levels 0, 1 and 2 as the first
     * constructor argument and children attached through addChildren. Data comes from one of two
     * sources depending on contents_id, and the Realm is closed before returning.
     */
    private List<?> getTocData() {
        List<TocFirstItem> tocFirstList;
        List<RecyclerViewItem> tocSecondList;
        Realm realm = Realm.getDefaultInstance();
        List<RecyclerViewItem> tocList = new ArrayList<>();
        // Course branch: id[1] is the part after the first underscore, so "A_B" looks up course_id
        // "B". There must be an underscore and a matching MovieTopItem, or the lookup throws.
        if (contents_id.contains("2G00000")) {
            String[] id = contents_id.split("_");
            MovieTopItem topItem = realm.where(MovieTopItem.class).equalTo("course_id", id[1]).findFirst();
            TocItem item = new TocItem(0, topItem.getCourse_title(), "",
                    "", "", false, contents_id, "#3F51B5", "");
            TocItem sub_item;

            // Chapters sorted by display_order become level-2 children of a single level-0 course
            // item. A chapter whose id equals filename is flagged selected, but list_1..list_3 are
            // left at 0.
            RealmResults<MovieChapterItem> chapterTopItems = realm.where(MovieChapterItem.class).equalTo("course_id", id[1]).sort("display_order").findAll();
            List<RecyclerViewItem> lectureTopItems = new ArrayList<>();

            for (MovieChapterItem chapterTopItem : chapterTopItems) {

                sub_item = new TocItem(2, chapterTopItem.getChapter_title(), chapterTopItem.getChapter_id(),
                        "", "", false, contents_id, "#803F51B5", "");
                if (chapterTopItem.getChapter_id().equals(filename)) {
                    sub_item.setIs_selected(true);
                }
                lectureTopItems.add(sub_item);
            }
            item.addChildren(lectureTopItems);
            tocList.add(item);

        } else {

            // Book branch: starts from the first-level entries of this contents id.
            tocFirstList = realm.where(TocFirstItem.class).equalTo("contents_id", contents_id).findAll();
            // The remote value is expected to be JSON with an "inner_id" array. If the first
            // entry's inner id is listed, the list is replaced by every first-level entry sharing
            // that inner id, sorted by contents_id ascending, merging several books into one tree.
            // Any parse error or empty list leaves the original list.
            String getRemoteConfig = FirebaseRemoteConfig.getInstance().getString("concatenated_toc");

            try {
                JSONObject root = new JSONObject(getRemoteConfig);
                JSONArray tag = root.getJSONArray("inner_id");

                for (int i = 0; i < tag.length(); i++) {
                    // tag.get returns an Object, so only string array entries can equal the inner
                    // id.
                    if (tocFirstList.get(0).getInner_id().equals(tag.get(i))) {
                        Objects.requireNonNull(tocFirstList.get(0));
                        tocFirstList = realm.where(TocFirstItem.class).equalTo("inner_id", tocFirstList.get(0).getInner_id()).sort("contents_id", Sort.ASCENDING).findAll();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < tocFirstList.size(); i++) {
                TocFirstItem firstItem = tocFirstList.get(i);
                // Falls back to black when the book is missing or its option JSON has no
                // head_color. The chosen color is passed to every level under this book.
                String color = "#000000";
                try {
                    BookShelfItem book = realm.where(BookShelfItem.class).equalTo("id", firstItem.getContents_id()).findFirst();
                    JSONObject opt = new JSONObject(book.getOption());
                    color = opt.getString("head_color");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TocItem item = new TocItem(0, firstItem.getTitle(), "",
                        "", "", false, firstItem.getContents_id(), color, "");

                RealmList<TocSecondItem> secondItems = firstItem.getList_toc();
                // Books without second-level entries are added as childless top items.
                if (secondItems.size() > 0) {
                    tocSecondList = new ArrayList<>();
                    for (int j = 0; j < secondItems.size(); j++) {
                        TocSecondItem secondItem = secondItems.get(j);

                        String innerId = "";
                        if (secondItem.getInner_id().length() > TAG_LENGTH) {
                            innerId = secondItem.getInner_id();
                        }
                        TocItem item2 = new TocItem(1, secondItem.getTitle(), innerId,
                                secondItem.getHeading(), "", false, firstItem.getContents_id(), color, secondItem.getHeading_out());

                        tocSecondList.add(item2);
                        RealmList<TocThirdItem> thirdItems = secondItem.getList_toc();
                        // tocThirdList was just created empty, so the branch below depends only on
                        // the inner id length. An id over 8 characters makes the second-level
                        // entry itself the target and skips its third-level entries; otherwise
                        // those are built as children.
                        List<RecyclerViewItem> tocThirdList = new ArrayList<>();

                        if (tocThirdList.size() == 0 && secondItem.getInner_id().length() > TAG_LENGTH) {
                            // A match here records only list_1 and list_2, leaving list_3 as it
                            // was.
                            if (secondItem.getInner_id().equals(filename)) {
                                item2.setIs_selected(true);
                                list_1 = i;
                                list_2 = j;
                            }
                        } else {
                            for (int k = 0; k < thirdItems.size(); k++) {
                                TocThirdItem thirdItem = thirdItems.get(k);

                                TocItem item3 = new TocItem(2, thirdItem.getContents(), thirdItem.getContents_tag(),
                                        "", thirdItem.getContents_class(), false, firstItem.getContents_id(), color, "");

                                if (filename != null && !filename.equals("")) {
                                    if (thirdItem.getContents_tag().equals(filename)) {
                                        // Records and selects only while all three indices are
                                        // still 0, so the first match is normally kept. A match at
                                        // 0,0,0 leaves them all zero, though, and a later match
                                        // can still claim them.
                                        if (list_1 == 0 && list_2 == 0 && list_3 == 0) {
                                            list_1 = i;
                                            list_2 = j;
                                            list_3 = k;
                                            item3.setIs_selected(true);
                                        }
                                    }
                                }
                                tocThirdList.add(item3);
                            }
                        }
                        // Attached even when empty, as in the long-id case.
                        item2.addChildren(tocThirdList);
                    }
                    item.addChildren(tocSecondList);
                }
                tocList.add(item);
            }
        }
        realm.close();
        return tocList;
    }
}
