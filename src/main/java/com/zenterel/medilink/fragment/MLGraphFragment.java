/*
 * Shows internal storage on one animated bar and a text label, in one of two modes passed as the
 * "mode" argument; the second bar and its title are hidden. onCreateView measures the data
 * directory in MiB, sets the bar's maximum and writes the free amount. setProgress later moves the
 * bar and rewrites the label. Both use getFilesize, which totals the file_size strings from
 * MLSessionActivity.getFileDeleteArray() and from the Realm BookShelfItem records whose ids are in
 * MLBookshelfInnerFileDeleteFragment.mBookshelfDelete. setProgress relies on the mode and maximum
 * left by onCreateView, so it must run after it.
 */
package com.zenterel.medilink.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.AnimatingProgressBar;

import io.realm.Realm;

import java.util.ArrayList;

public class MLGraphFragment extends Fragment {
    private static String TAG = "MLGraphFragment";

    /**
     * One fragment shared by all newInstance calls; each call only swaps in a new Bundle, and
     * onCreateView reads the mode from it again.
     */
    private static MLGraphFragment instance;
    private TextView txtInnerStorageValue;
    private TextView txtExtraStorageValue;

    private TextView innerProgressTitle;
    private TextView extraProgressTitle;
    private AnimatingProgressBar innerProgressBar;
    private AnimatingProgressBar extraProgressBar;
    private String extraMax;

    /**
     * SIZE_TANNI_DISK is applied twice to turn bytes into MiB; SIZE_TANNI and SIZE_TANNI_PROGRESS
     * move values between the whole-number bar scale and the three-decimal text scale, so 12740 on
     * the bar reads as 12.740.
     */
    private static final float SIZE_TANNI = 0.001f;
    private static final String FLOAT_TEMPLATE = "%.3f";
    private static final int SIZE_TANNI_PROGRESS = 1000;
    private static final int SIZE_TANNI_DISK = 1024;

    private View view;
    private int mode;

    public static MLGraphFragment newInstance(int modeMain) {
        if (instance == null) {
            instance = new MLGraphFragment();
        }
        Bundle arguments = new Bundle();
        arguments.putInt("mode", modeMain);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and view lookups run once; later calls return the cached view but still
        // refresh the mode and the values below.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_graph_view, container, false);

            innerProgressBar = view.findViewById(R.id.progressBarInnerStorage);
            extraProgressBar = view.findViewById(R.id.progressBarExtraStorage);
            extraProgressTitle = view.findViewById(R.id.txtExtraStorage);
            innerProgressTitle = view.findViewById(R.id.txtInnerStorage);
            txtInnerStorageValue = view.findViewById(R.id.txtInnerStorageValue);
            txtExtraStorageValue = view.findViewById(R.id.txtExtraStorageValue);

            innerProgressTitle.setText(getString(R.string.inner_storage_label));
            extraProgressTitle.setText(getString(R.string.extra_storage_label));
        }
        // newInstance always sets arguments, so getArguments() is not null on that path; a missing
        // key gives mode 0.
        mode = getArguments().getInt("mode", 0);
        float tmp_fsize = 0;
        float freeByteSize = 0;
        float allByteSize = 0;
        String tmpString = "";
        String strAllByteSize = "";
        String strFreeByteSize = "";

        // The string is only tested for null: when it is null, no sizes are read and the bar and
        // label are left as they are.
        String inner_storage = MLDownloadActivity.getInnerStporageSize();
        Log.d(TAG, "onCreateView >>>> ");
        if (inner_storage != null) {
            // The long division happens before the float store, so the MiB value is a whole
            // number: 68719476736 bytes becomes 65536, shown as 65.536.
            allByteSize = Environment.getDataDirectory().getTotalSpace() / SIZE_TANNI_DISK / SIZE_TANNI_DISK;
            freeByteSize = Environment.getDataDirectory().getFreeSpace() / SIZE_TANNI_DISK / SIZE_TANNI_DISK;
            strAllByteSize = String.format(FLOAT_TEMPLATE, allByteSize * SIZE_TANNI);
            strFreeByteSize = String.format(FLOAT_TEMPLATE, freeByteSize * SIZE_TANNI);

            Log.d(TAG, "- strAllByteSize " + strAllByteSize);
            Log.d(TAG, "- strFreeByteSize  " + strFreeByteSize);

            int max_progress = 0;
            switch (mode) {
                case 0:
                    // The maximum is free MiB plus the scaled size of the files in the delete
                    // array: 10240 free and file sizes summing to 2500 give getFilesize 2.5, then
                    // 2500, and a maximum of 12740.
                    tmp_fsize = getFilesize(true) * SIZE_TANNI_PROGRESS;
                    max_progress = (int) freeByteSize + (int) tmp_fsize;
                    setProgressMax(innerProgressBar, max_progress);
                    tmpString = getString(R.string.storage_label_delete) + strFreeByteSize + getString(R.string.storage_label_size);
                    txtInnerStorageValue.setText(tmpString);
                    break;
                case 1:
                    // Here the maximum is the free MiB alone, and the label shows the free amount
                    // after the download label text.
                    max_progress = (int) freeByteSize;
                    setProgressMax(innerProgressBar, max_progress);
                    tmpString = getString(R.string.storage_label_download) + strFreeByteSize + getString(R.string.storage_label_size);
                    txtInnerStorageValue.setText(tmpString);
                    break;
                default:
                    break;
            }
        }

        extraProgressBar.setVisibility(View.GONE);
        extraProgressTitle.setVisibility(View.GONE);

        return view;
    }

    /**
     * Free space is measured again on each call, so the label follows the disk, while the bar's
     * maximum stays as onCreateView set it.
     */
    public void setProgress() {
        Log.d(TAG, "setProgress >>>> ");
        float tmp_fsize = 0;
        float freeByteSize = 0;
        float allByteSize = 0;
        String tmpString = "";
        allByteSize = Environment.getDataDirectory().getTotalSpace() / SIZE_TANNI_DISK / SIZE_TANNI_DISK;
        freeByteSize = Environment.getDataDirectory().getFreeSpace() / SIZE_TANNI_DISK / SIZE_TANNI_DISK;
        String strAllByteSize = String.format(FLOAT_TEMPLATE, allByteSize * SIZE_TANNI);
        String strFreeByteSize = String.format(FLOAT_TEMPLATE, freeByteSize * SIZE_TANNI);

        switch (mode) {
            case 0:
                // In mode 0 the difference cancels the delete-array totals and leaves the scaled
                // size of the Realm records selected in mBookshelfDelete.
                tmp_fsize = getFilesize(true) - getFilesize(false);

                // Worked case: maximum 12740 gives 12.74, free 10240 gives 10.24, and a selection
                // summing to 1000 adds 1.0 for 11.24. The bar is then set to about (12.74 - 11.24)
                // * 1000 = 1500, since the int cast drops any fraction, and the label shows
                // 11.240.
                float all_delete = innerProgressBar.getMax() * SIZE_TANNI;
                freeByteSize = freeByteSize * SIZE_TANNI + tmp_fsize;
                float delete_free = (all_delete - freeByteSize) * SIZE_TANNI_PROGRESS;
                setProgressAnimate(innerProgressBar, (int) delete_free);

                tmpString = getString(R.string.storage_label_delete) + String.format("%.3f", freeByteSize) + getString(R.string.storage_label_size);
                txtInnerStorageValue.setText(tmpString);
                Log.d(TAG, "- free size (delete)= " + freeByteSize);
                break;
            case 1:
                // In mode 1 the bar and the label both show the scaled total of the Realm records
                // in mBookshelfDelete, measured against the free-MiB maximum.
                setProgressAnimate(innerProgressBar, (int) (getFilesize(false) * SIZE_TANNI_PROGRESS));
                tmpString = getString(R.string.storage_label_download) + String.format("%.3f", getFilesize(false)) + getString(R.string.storage_label_size);
                txtInnerStorageValue.setText(tmpString);
                Log.d(TAG, "- free size (delete)= " + (freeByteSize * SIZE_TANNI - getFilesize(false)));
                break;
            default:
                break;
        }
        Log.d(TAG, "setProgress <<<< ");
    }

    /**
     * Returns a sum of file_size values times SIZE_TANNI. Each value goes through
     * Integer.parseInt, so a non-numeric or empty string throws NumberFormatException to the
     * caller. Any mode other than 0 or 1 gives 0.
     */
    private float getFilesize(boolean isDeletes) {
        ArrayList<BookShelfItem> item_delete_arr = null;
        float tmp_size = 0;
        int i = 0;
        switch (mode) {
            case 0:
                if (isDeletes) {
                    item_delete_arr = MLSessionActivity.getFileDeleteArray();
                    for (i = 0; i < item_delete_arr.size(); i++) {
                        tmp_size += Integer.parseInt(item_delete_arr.get(i).getFile_size());
                    }
                } else {
                    // With isDeletes false, this takes the delete-array total and subtracts the
                    // sizes of the Realm records selected in mBookshelfDelete, so the result can
                    // be negative.
                    int selected = 0;
                    int deleted = 0;
                    item_delete_arr = MLSessionActivity.getFileDeleteArray();
                    for (selected = 0; selected < item_delete_arr.size(); selected++) {
                        tmp_size += Integer.parseInt(item_delete_arr.get(selected).getFile_size());
                    }

                    if (MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.size() > 0) {
                        final Realm realm = Realm.getDefaultInstance();
                        // The in() query matches each record once, so an id repeated in
                        // mBookshelfDelete is not counted twice; the results are copied to a list
                        // before the loop.
                        ArrayList<BookShelfItem> delList = new ArrayList<>(realm.where(BookShelfItem.class).in("id", MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.toArray(new String[0])).findAll());
                        for (deleted = 0; deleted < delList.size(); deleted++) {
                            tmp_size -= Integer.parseInt(delList.get(deleted).getFile_size());
                        }
                        // The sizes are read before close, because objects from a closed Realm
                        // instance cannot be accessed.
                        realm.close();
                    }
                }
                break;
            case 1:
                // Mode 1 ignores isDeletes and adds up the selected Realm records only; an empty
                // selection skips Realm and gives 0.
                if (MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.size() > 0) {
                    final Realm realm = Realm.getDefaultInstance();
                    ArrayList<BookShelfItem> delList = new ArrayList<>(realm.where(BookShelfItem.class).in("id", MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.toArray(new String[0])).findAll());
                    for (i = 0; i < delList.size(); i++) {
                        tmp_size += Integer.parseInt(delList.get(i).getFile_size());
                    }
                    realm.close();
                }
                break;
            default:
                break;
        }

        Log.d(TAG, "- tmp_size= " + tmp_size * SIZE_TANNI);
        return tmp_size * SIZE_TANNI;
    }

    private void setProgressMax(ProgressBar pb, int max) {
        Log.d(TAG, "- max  " + max);
        pb.setMax(max);
        Log.d(TAG, "- pb.getMax()  " + pb.getMax());
    }

    private void setProgressFirstAnimate(ProgressBar pb, int progressTo) {
        pb.setProgress(progressTo);
        Log.d(TAG, "- setProgressFirstAnimate progressTo = " + progressTo);
        Log.d(TAG, "- setProgressFirstAnimate pb.getProgress()= " + pb.getProgress());
    }

    /**
     * Only modes 0 and 1 change the bar; any other mode just logs the current values.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo) {
        if (mode == 0 || mode == 1) {
            pb.setProgress(progressTo);
        }

        Log.d(TAG, "- progressTo= " + progressTo);
        Log.d(TAG, "- pb.getProgress()= " + pb.getProgress());
        Log.d(TAG, "- pb.getSecondaryProgress()= " + pb.getSecondaryProgress());
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
