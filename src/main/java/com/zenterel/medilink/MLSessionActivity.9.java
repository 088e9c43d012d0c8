package com.zenterel.medilink;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenterel.medilink.loader.DeleteFileLorder;
import com.zenterel.medilink.models.MovieCategoryItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmList;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base activity that keeps the network flag, request queue and Realm handle in static fields, so
 * every subclass instance shares them.
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer {

    public static boolean enableNetwork;

    public static RequestQueue mQueue;

    public static Realm realm;

    protected BottomSheetDialog mBottomSheetDialog;
    protected LinearLayout progressBar_background;
    protected LinearLayout delete_do;
    protected LinearLayout delete_cansel;

    public static boolean getDebugLogToast() {
        return false;
    }

    protected void setTokens(JSONObject jsonObject) {
    }

    public void autoLogin() {

    }

    /**
     * Does nothing while enableNetwork is false. Otherwise it fetches the course JSON, rebuilds
     * its chapters and videos, saves the course, and then passes a video hash to
     * invokeNativeMethod.
     */
    public void getCourseContents(String course_id, String video_id) {
        if (enableNetwork) {
            // The 'Z' is a quoted literal, so no zone is read. "...T10:00:00.000Z" parses as 10:00
            // in the device's default time zone, not UTC. A new formatter is made for each call
            // and used only inside this callback.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
                    MLConst.getMovieUrl() + "videos_course/" + course_id + ".json",
                    response -> {
                        try {
                            if (getDebugLogToast())
                                Toast.makeText(MLMainActivity.mMLMainActivity.getApplicationContext(), response, Toast.LENGTH_SHORT).show();

                            RealmList<MovieChapterItem> mList_chapter = new RealmList<>();

                            JSONObject jsonObject = new JSONObject(response);
                            Date limit_from = null;
                            // getString gives the text "null" for a JSON null, so this check keeps
                            // the date null. A date that fails to parse throws into the outer
                            // catch, and the whole response is dropped without saving anything.
                            if (!jsonObject.getString("time_limit_to").equals("null"))
                                limit_from = formatter.parse(jsonObject.getString("time_limit_to"));
                            Date published = null;
                            if (!jsonObject.getString("time_limit_from").equals("null"))
                                published = formatter.parse(jsonObject.getString("time_limit_from"));
                            // Missing or non-numeric play_time and videog_id fall back to 0
                            // instead of failing the response.
                            int play_time_sec = 0;
                            try {
                                play_time_sec = jsonObject.getInt("play_time");
                            } catch (Exception e) {
                            }
                            int videog_id = 0;
                            try {
                                videog_id = jsonObject.getInt("videog_id");
                            } catch (Exception e) {
                            }

                            JSONArray mJson_chapter = jsonObject.getJSONArray("chapters");
                            for (int s = 0; s < mJson_chapter.length(); s++) {
                                JSONObject jsonChapter = (JSONObject) mJson_chapter.get(s);

                                int video_time_sec = 0;
                                try {
                                    video_time_sec = jsonChapter.getInt("video_time_sec");
                                } catch (Exception e) {
                                }
                                int video_number = 0;
                                try {
                                    video_number = jsonChapter.getInt("video_number");
                                } catch (Exception e) {
                                }

                                // A stored chapter is reused only if every compared field matches
                                // the JSON. has_category is not compared, so in that case the
                                // stored flag is kept. setSubCategory still branches on the JSON
                                // flag.
                                MovieChapterItem cTitem = realm.where(MovieChapterItem.class).equalTo("chapter_id", jsonChapter.getString("chapter_id")).findFirst();
                                if (cTitem != null &&
                                        cTitem.getChapter_id().equals(jsonChapter.getString("chapter_id")) &&
                                        cTitem.getCourse_id().equals(jsonChapter.getString("course_id")) &&
                                        cTitem.getChapter_title().equals(jsonChapter.getString("chapters_title")) &&
                                        cTitem.getDisplay_order() == jsonChapter.getInt("display_order") &&
                                        cTitem.getVideo_time_sec() == video_time_sec &&
                                        cTitem.getVideo_number() == video_number) {
                                    // setSubCategory returns null when any chapter field fails,
                                    // and that null is still added here.
                                    mList_chapter.add(setSubCategory(cTitem, jsonChapter));
                                } else {
                                    // New chapters start with an empty pdf string. setSubCategory
                                    // replaces it with pdf_files from the JSON either way.
                                    MovieChapterItem cItem = new MovieChapterItem(
                                            jsonChapter.getString("chapter_id"),
                                            jsonChapter.getString("course_id"),
                                            jsonChapter.getString("chapters_title"),
                                            jsonChapter.getInt("display_order"),
                                            jsonChapter.getBoolean("has_category"),
                                            video_time_sec,
                                            video_number,
                                            ""
                                    );
                                    mList_chapter.add(setSubCategory(cItem, jsonChapter));
                                }
                            }


                            MovieTopItem mti = new MovieTopItem(
                                    jsonObject.getString("course_id"),
                                    jsonObject.getString("course_title"),
                                    jsonObject.getInt("course_type"),
                                    jsonObject.getString("detail"),
                                    jsonObject.getString("thumb"),
                                    videog_id,
                                    jsonObject.getString("video_hash"),
                                    jsonObject.getString("thumbnail_xl"),
                                    jsonObject.getInt("video_number"),
                                    play_time_sec,
                                    limit_from,
                                    jsonObject.getInt("display_order"),
                                    jsonObject.getString("view_condition_id"),
                                    published
                            );
                            // The course and its chapter list are written in one transaction.
                            // copyToRealmOrUpdate overwrites stored rows that have the same
                            // primary key.
                            mti.setList_tab(mList_chapter);
                            try {
                                Realm.getDefaultInstance().beginTransaction();
                                Realm.getDefaultInstance().copyToRealmOrUpdate(mti);
                                Realm.getDefaultInstance().commitTransaction();
                            } finally {
                                Realm.getDefaultInstance().close();
                            }

                            // With no video_id given, the course's first video by ascending
                            // display_order is opened. Those videos were saved by setSubCategory
                            // before this point.
                            if (video_id != null) {
                                MLMainApplication.invokeNativeMethod(this, ViewUtil.getVideoHash(video_id), null);
                            } else {
                                MovieVideoItem item = Realm.getDefaultInstance().where(MovieVideoItem.class).equalTo("course_id", course_id).sort("display_order").findFirst();
                                MLMainApplication.invokeNativeMethod(this, ViewUtil.getVideoHash(item.getVideo_hash()), null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

            };
            mQueue.add(stringRequest);
            // The first timeout is 5000 ms, with Volley's default retry count and backoff
            // multiplier. With one retry at multiplier 1, the retry waits 5000 + 5000 × 1 = 10000
            // ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    /**
     * Returns a new chapter item built from cItem's fields plus pdf_files from the JSON. Before
     * returning, it saves the chapter's videos in a separate transaction. On any exception it
     * returns null.
     */
    private MovieChapterItem setSubCategory(MovieChapterItem cItem, JSONObject jsonChapter) {
        try {
            ArrayList<MovieVideoItem> miList = new ArrayList<MovieVideoItem>();
            ArrayList<SearchIItem> siiList = new ArrayList<SearchIItem>();
            // With categories, the videos from every category go into the single miList. The
            // category list is attached to the returned chapter.
            if (jsonChapter.getBoolean("has_category")) {
                RealmList<MovieCategoryItem> mclist = new RealmList<MovieCategoryItem>();
                JSONArray mJson_chapter = jsonChapter.getJSONArray("category");
                for (int c = 0; c < mJson_chapter.length(); c++) {
                    JSONObject jsonCategory = (JSONObject) mJson_chapter.getJSONObject(c);
                    MovieCategoryItem mi = new MovieCategoryItem(
                            jsonCategory.getString("chapter_id"),
                            jsonCategory.getString("category_id"),
                            jsonCategory.getString("subcategory_name"),
                            jsonCategory.getInt("display_order"),
                            jsonCategory.getInt("category_video_time"),
                            jsonCategory.getInt("category_video_count")
                    );
                    mclist.add(mi);
                    JSONArray video_id_list = null;
                    video_id_list = jsonCategory.getJSONArray("video_ids");
                    setVideos(video_id_list, miList, siiList, cItem.getChapter_title());

                }
                MovieChapterItem retu = new MovieChapterItem(
                        cItem.getChapter_id(),
                        cItem.getCourse_id(),
                        cItem.getChapter_title(),
                        cItem.getDisplay_order(),
                        cItem.isHas_category(),
                        cItem.getVideo_time_sec(),
                        cItem.getVideo_number(),
                        jsonChapter.getString("pdf_files")
                );
                retu.setList_tab(mclist);
                // This commit happens before the course transaction in getCourseContents. Videos
                // stay stored even if a later chapter or course field fails.
                Realm.getDefaultInstance().beginTransaction();
                Realm.getDefaultInstance().copyToRealmOrUpdate(miList);
                Realm.getDefaultInstance().commitTransaction();
                return retu;
            } else {
                // Without categories the chapter takes its video_ids directly, and no category
                // list is attached.
                JSONArray video_id_list = null;
                video_id_list = jsonChapter.getJSONArray("video_ids");
                setVideos(video_id_list, miList, siiList, cItem.getChapter_title());
                MovieChapterItem retu = new MovieChapterItem(
                        cItem.getChapter_id(),
                        cItem.getCourse_id(),
                        cItem.getChapter_title(),
                        cItem.getDisplay_order(),
                        cItem.isHas_category(),
                        cItem.getVideo_time_sec(),
                        cItem.getVideo_number(),
                        jsonChapter.getString("pdf_files")
                );
                Realm.getDefaultInstance().beginTransaction();
                Realm.getDefaultInstance().copyToRealmOrUpdate(miList);
                Realm.getDefaultInstance().commitTransaction();
                return retu;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one MovieVideoItem per entry of video_id_list to miList. Any required field that is
     * missing throws out of the loop. This aborts the whole chapter in setSubCategory, including
     * videos already appended.
     */
    private void setVideos(JSONArray video_id_list, ArrayList<MovieVideoItem> miList, ArrayList<SearchIItem> siiList, String chapter_title) throws Exception {
        for (int v = 0; v < video_id_list.length(); v++) {
            JSONObject jsonVideo = (JSONObject) video_id_list.getJSONObject(v);
            // frequent_order defaults to 0 when it is absent.
            int frequent_order = 0;
            try {
                frequent_order = jsonVideo.getInt("frequent_order");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Play times default to -1, not 0, so a missing value can be told apart from a
            // zero-length one.
            int play_time_min = -1;
            try {
                play_time_min = jsonVideo.getInt("play_time_min");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int play_time_sec = -1;
            try {
                play_time_sec = jsonVideo.getInt("play_time_sec");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // is_cbt is true only for the integer 1. Any other number gives false.
            MovieVideoItem mi = new MovieVideoItem(
                    jsonVideo.getString("video_id"),
                    jsonVideo.getString("course_id"),
                    jsonVideo.getString("chapter_id"),
                    jsonVideo.getString("subcategory_id"),
                    jsonVideo.getInt("display_order"),
                    jsonVideo.getString("video_title"),
                    jsonVideo.getString("detail"),
                    jsonVideo.getString("link_code1"),
                    jsonVideo.getString("link_code2"),
                    jsonVideo.getString("link_code3"),
                    jsonVideo.getString("link_url1"),
                    jsonVideo.getString("link_url2"),
                    jsonVideo.getString("link_url3"),
                    jsonVideo.getString("video_code"),
                    jsonVideo.getString("lecturer"),
                    play_time_min,
                    play_time_sec,
                    jsonVideo.getInt("is_cbt") == 1,
                    frequent_order,
                    jsonVideo.getString("videog_id"),
                    jsonVideo.getString("title"),
                    jsonVideo.getString("thumbnail_xl"),
                    jsonVideo.getString("video_hash"),
                    jsonVideo.getString("course_video_id")
            );
            miList.add(mi);
        }
    }

    /**
     * Forwards the broadcast's error_extra and message, in that order, to getdeviceList.
     */
    protected class LoginUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = null;
            String error_extra = null;
            Bundle bundle = intent.getExtras();
            msg = bundle.getString("message");
            error_extra = bundle.getString("error_extra");
            Log.d("MLSessionActivity", "        msg = " + msg);
            Log.d("MLSessionActivity", "error_extra = " + error_extra);
            getdeviceList(error_extra, msg);
        }
    }

    /**
     * Restores the delete dialog's UI after DeleteFileLorder completes or is reset. It logs out
     * afterwards only when is_logout was set.
     */
    private class StringResourceLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {

        /**
         * This is the caller's list itself, not a copy. Clearing it below empties the caller's
         * list too.
         */
        private ArrayList<String> mBookshelfDelete;
        private boolean is_logout;

        public StringResourceLoaderCallbacks(ArrayList<String> aray, boolean logout) {
            mBookshelfDelete = aray;
            is_logout = logout;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new DeleteFileLorder(getApplicationContext(), mBookshelfDelete);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // Destroying the loader by its id keeps it from delivering again. A later start with
            // the same id then creates a new DeleteFileLorder.
            getLoaderManager().destroyLoader(loader.getId());

            // Any exception skips the remaining steps, including the logout.
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(LinearLayout.GONE);
                mBookshelfDelete.clear();
                // Cancel and both buttons are re-enabled before dismiss, so the dialog is usable
                // the next time it is shown.
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                if(is_logout) {
                    setLogout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            // Does the same cleanup as onLoadFinished, so the UI is unlocked even when the loader
            // is reset without finishing.
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(LinearLayout.GONE);
                mBookshelfDelete.clear();
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                if(is_logout) {
                    setLogout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
