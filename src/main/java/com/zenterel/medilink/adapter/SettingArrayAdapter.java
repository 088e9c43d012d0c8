/*
 * Binds a list of setting entries to rows of a RecyclerView and turns a tap on a row into the
 * action named by that row's key. onBindViewHolder copies each SettingItem's name, key and JSON
 * option into a ViewHolder and gives it a listener. On a short tap, the listener walks a chain of
 * key comparisons and runs the matching action: it calls a setting-activity method, sends a URL to
 * MLMainApplication.invokeNativeMethod, starts a service or activity, schedules periodic work, or
 * changes a shared session value. Each handled tap is then reported through postAppLog, as an
 * error if the action threw and as info otherwise.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLSettingActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLReferenceListFragment;
import com.zenterel.medilink.loader.AutoGetBaristaToken;
import com.zenterel.medilink.loader.AutoStartup;
import com.zenterel.medilink.loader.BaristaSyncService;
import com.zenterel.medilink.loader.LocalDbSync;
import com.zenterel.medilink.models.SettingItem;
import com.zenterel.medilink.util.ItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The adapter needs the host Activity as well as a Context: taps start activities and services
 * through it, and most actions and all logging cast it to MLSettingActivity.
 */
public class SettingArrayAdapter extends RecyclerView.Adapter<SettingArrayAdapter.ViewHolder> {

    /**
     * Backing list for rows; item count and binding read it directly by position.
     */
    private ArrayList<SettingItem> adapterData;
    /**
     * The context passed to this adapter.
     */
    private Context context;
    /**
     * Host activity; any key that calls an MLSettingActivity method, and the logging after every
     * short tap, require this to be an MLSettingActivity.
     */
    private Activity mActivity;

    /**
     * The list is kept by reference, so the adapter shows whatever the caller's list holds at bind
     * time.
     */
    public SettingArrayAdapter(ArrayList<SettingItem> arrSetting, Context ctx, Activity hook) {
        adapterData = arrSetting;
        context = ctx;
        mActivity = hook;
    }

    /**
     * Turns row taps into ItemClickListener callbacks that carry the row's layout position and a
     * long-click flag.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView menu_title;
        public ImageView menu_image;
        public String menu_description;
        public int index;
        public String key;
        public JSONObject option;

        /**
         * Set by onBindViewHolder on each bind, so it must be set before the row can receive a
         * click.
         */
        private ItemClickListener clickListener;
        public ViewHolder(View itemView) {
            super(itemView);
            menu_image = (ImageView)itemView.findViewById(R.id.menuImage);
            menu_title = (TextView)itemView.findViewById(R.id.settingTitle);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A short tap is forwarded with isLongClick false; the adapter's listener reads the
            // key stored on the holder, not the position.
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no short tap follows it; the adapter's
            // listener does nothing when isLongClick is true.
            clickListener.onClick(view, getLayoutPosition(), true);
            return true;
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }
    }

    /**
     * A Task continuation that shows the outcome of a callable function as a toast and passes the
     * same text on as the continuation's result. It keeps the adapter only to reach its activity's
     * application context.
     */
    private static class ToastResultContinuation implements Continuation<HttpsCallableResult, String> {

        final SettingArrayAdapter adapter;

        ToastResultContinuation(SettingArrayAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public String then(Task<HttpsCallableResult> task)
                throws Exception {
            // On failure, the exception's toString text is both toasted and returned. On success,
            // the result data is cast to String, so a non-string payload would throw a
            // ClassCastException inside the continuation.
            if (!task.isSuccessful()) {
                String res = task.getException().toString();
                Toast.makeText(adapter.mActivity.getApplicationContext(), res, Toast.LENGTH_SHORT).show();
                return res;
            } else {

                String result = (String) task.getResult().getData();
                Toast.makeText(adapter.mActivity.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                return result;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because the RecyclerView
        // attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

         // A bad position throws here, outside the try, so only failures while filling the views
         // are caught and printed.
         SettingItem aViewMenuItem = adapterData.get(position);
        try {
            holder.menu_title.setText(aViewMenuItem.getName());
            holder.key = aViewMenuItem.getKey();

            // The image view is hidden on every row, so only the title shows.
            holder.menu_image.setVisibility(View.GONE);
            holder.option = aViewMenuItem.getOption();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new listener replaces the old one on each bind. It reads holder.key and holder.option
        // at tap time, so a recycled holder acts on the item it was last bound to.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {

                if (!isLongClick) {
                    // This throw sits outside the try below, so it escapes the click handler and
                    // is neither caught nor logged.
                    if (holder.key.equals("debug_crash")) {
                        throw new RuntimeException("Test Crash");
                    }
                    // The operation is logged unless it failed with an error
                    boolean logShow = true;
                    try {
                        // Keys are compared in order and the first match runs. A key that matches
                        // nothing does no work, but the finally block still posts an info log for
                        // it.
                        if (holder.key.equals("evernote_2_firestore")) {
                            ((MLSettingActivity) mActivity).initEverNote();
                        } else if (holder.key.equals("disp_lisence")) {
                            mActivity.startActivity(new Intent(mActivity, OssLicensesMenuActivity.class));
                        } else if (holder.key.equals("informations")) {
                            ((MLSettingActivity) mActivity).dispinfo();
                        } else if (holder.key.equals("push_setting")) {
                            // These branches build a fixed URL string and hand it, with a null
                            // third argument, to MLMainApplication.invokeNativeMethod.
                            MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/settings?mode=push_setting", null);
                        } else if (holder.key.equals("goto_other_url")) {
                            try {
                                // The option's "url" value is appended to the query as-is, with no
                                // encoding. A missing key or a null option is caught by this inner
                                // catch, so the outer catch never sees it and the tap is still
                                // logged as info.
                                String other_url = holder.option.getString("url");
                                MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/goto_other_site?contents_url=" + other_url, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (holder.key.equals("goto_url") || holder.key.equals("contact_us_list") || holder.key.equals("contact_us") || holder.key.equals("serial_code_list")) {
                            try {
                                String other_url = holder.option.getString("url");
                                MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/other_site?contents_url=" + other_url, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (holder.key.equals("disp_tutorial")) {
                            MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/settings?mode=disp_tutorial", null);
                        } else if (holder.key.equals("goto_appstore")) {
                            MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/goto_appstore", null);
                        } else if (holder.key.equals("terms_of_service")) {
                            MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/settings?mode=terms_of_service", null);
                        } else if (holder.key.equals("size_text")) {
                            MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/settings?mode=size_text", null);
                        } else if (holder.key.equals("clear_file_all")) {
                            ((MLSettingActivity) mActivity).doDeleteFiles();
                        } else if (holder.key.equals("clear_cache")) {
                            ((MLSettingActivity) mActivity).clearCache();
                        } else if (holder.key.equals("review_mode_ui")) {
                            MLMainApplication.invokeNativeMethod(mActivity, "http://client.example/settings?mode=review_mode_ui", null);
                        } else if (holder.key.equals("debug_tutorial_enable")) {
                            // Sets the session's tutorial flag to true; the tap itself shows
                            // nothing.
                            MLSessionActivity.setTutorialOfService(true);

                        } else if (holder.key.equals("debug_dologin_job")) {
                            WorkManager constraints_manager = WorkManager.getInstance(context);
                            // Repeats every 20 minutes with a 15-minute flex, so each run may
                            // start anywhere from minute 5 to minute 20 of its period. The
                            // AutoGetBaristaToken request below uses a 10-minute flex, which gives
                            // a window from minute 10 to minute 20.
                            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AutoStartup.class, 20, TimeUnit.MINUTES, 15, TimeUnit.MINUTES).build();
                            // Unique work names with REPLACE mean a repeated tap cancels the
                            // scheduled job and enqueues this one instead of adding a second copy.
                            constraints_manager.enqueueUniquePeriodicWork("get_start_up", ExistingPeriodicWorkPolicy.REPLACE, request);
                            Toast.makeText(context, "auto start up", Toast.LENGTH_SHORT).show();
                            request = new PeriodicWorkRequest.Builder(AutoGetBaristaToken.class, 20, TimeUnit.MINUTES, 10, TimeUnit.MINUTES).build();
                            constraints_manager.enqueueUniquePeriodicWork("get_barista_token", ExistingPeriodicWorkPolicy.REPLACE, request);
                            Toast.makeText(context, "get_barista_token", Toast.LENGTH_SHORT).show();
                        } else if (holder.key.equals("local_db_sync") || holder.key.equals("debug_local_db_sync")) {
                            Bundle bundle = new Bundle();
                            // Starts the LocalDbSync service with an empty extras bundle, then
                            // shows a long toast.
                            Intent intent = new Intent(mActivity.getApplicationContext(), LocalDbSync.class);
                            intent.putExtras(bundle);
                            mActivity.startService(intent);

                            Toast.makeText(mActivity, "旧アプリからデータを復旧します。反映までしばらくお待ちください。", Toast.LENGTH_LONG).show();

                        } else if (holder.key.equals("resume_toggle")) {
                            ((MLSettingActivity) mActivity).doChangeSetting(1);
                        } else if (holder.key.equals("online_search")) {
                            ((MLSettingActivity) mActivity).doChangeSetting(0);
                        } else if (holder.key.equals("only_wifi_download")) {
                            ((MLSettingActivity) mActivity).doChangeSetting(2);
                        } else if (holder.key.equals("online_pull_to_refresh")) {
                            ((MLSettingActivity) mActivity).doChangeSetting(3);

                        } else if (holder.key.equals("dark_mode_toggle")) {
                            // Only MODE_NIGHT_YES switches to MODE_NIGHT_NO. Any other default
                            // mode, such as follow-system or unspecified, switches to
                            // MODE_NIGHT_YES, so the first tap from follow-system always turns the
                            // dark theme on.
                            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {

                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            } else {
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            }
                        } else if (holder.key.equals("debug_fast_scroll_list")) {

                            // Replaces the main_contents container with a reference-list fragment
                            // built from an empty string and a fade transition.
                            FragmentTransaction transaction = ((MLSettingActivity) mActivity).getSupportFragmentManager().beginTransaction();

                            MLReferenceListFragment mFragment = MLReferenceListFragment.newInstance("");

                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.main_contents, mFragment);

                            // Adding the transaction to the back stack lets the Back button bring
                            // back the earlier contents of the container.
                            transaction.addToBackStack("FugaBackStack");


                            transaction.commit();
                        } else if (holder.key.equals("debug_barista_token_get")) {
                            // Sets the expiry to one second before now, so a check comparing it
                            // with the current time finds it already passed. Both access and
                            // refresh expiries are set before getBaristaToken is called with empty
                            // strings.
                            long now_time = Calendar.getInstance().getTimeInMillis() - 1000;
                            MLSessionActivity.setBaristaAccessExpire(now_time);
                            MLSessionActivity.setBaristaRefreshExpire(now_time);
                            ((MLSettingActivity) mActivity).getBaristaToken("", "");

                        } else if (holder.key.equals("debug_barista_accesstoken_get")) {
                            long now_time = Calendar.getInstance().getTimeInMillis() - 1000;
                            // Only the access expiry is moved into the past here; the refresh
                            // expiry keeps its stored value.
                            MLSessionActivity.setBaristaAccessExpire(now_time);
                            ((MLSettingActivity) mActivity).getBaristaToken("", "");
                        } else if (holder.key.equals("debug_barista_refreshtoken_get")) {
                            long now_time = Calendar.getInstance().getTimeInMillis() - 1000;
                            // Only the refresh expiry is moved into the past here; the access
                            // expiry keeps its stored value.
                            MLSessionActivity.setBaristaRefreshExpire(now_time);
                            ((MLSettingActivity) mActivity).getBaristaToken("", "");
                        } else if (holder.key.equals("debug_barista_access_movie_site")) {
                            // A fixed contents URL that is sent through invokeNativeMethod like
                            // the other URL actions.
                            String url = "http://client.example/contents?contents_url=" + "?contents_url=https://auth-staging.example/front/top/myCourse/all&is_native=true&contents_id=2G00000";
                            MLMainApplication.invokeNativeMethod(mActivity, url, null);
                        } else if (holder.key.equals("debug_log_2_toast")) {
                            // Flips the stored toast-logging flag, so each tap alternates it
                            // between on and off.
                            boolean status = !MLSessionActivity.getDebugLogToast();
                            MLSessionActivity.setDebugLogToast(status);
                        } else if (holder.key.equals("debug_movie_start")) {
                        } else if (holder.key.equals("debug_movie_download_start")) {
                            // Starts BaristaSyncService with user_update set to true and fixed
                            // oldname and newname extras.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("user_update", true);
                            bundle.putString("oldname", "olduser@mail.example");
                            bundle.putString("newname", "00000000-0000-0000-0000-000000000000");
                            Intent intent = new Intent(context, BaristaSyncService.class);
                            intent.putExtras(bundle);
                            context.startService(intent);
                        } else if (holder.key.equals("write_history_migration")) {
                            SharedPreferences pref_login = MLSessionActivity.pref_login;
                            // The migration runs only when an "old_login" value is stored in the
                            // login preferences. The service is started with an empty bundle, and
                            // the toast shows the old and current user ids.
                            String old_user = pref_login.getString("old_login", null);
                            if (old_user != null) {
                                String user_id = MLSessionActivity.getUserId_2();
                                Bundle bundle = new Bundle();
                                Intent intent = new Intent(context, BaristaSyncService.class);
                                intent.putExtras(bundle);
                                context.startService(intent);
                                Toast.makeText(context, "旧アカウントからのデータ移行開始 " + old_user + " -> " + user_id, Toast.LENGTH_SHORT).show();
                            } else {
                                // With no stored old login, nothing is started and only a toast is
                                // shown.
                                Toast.makeText(context, "旧アカウントIDが存在しないため移行終了", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // The flag must be cleared before returning, because the finally block
                        // still runs after this return and would otherwise post an info log after
                        // the error log.
                        logShow = false;
                        ((MLSettingActivity) mActivity).postAppLog("error", "設定操作", String.format("{\"event\":\"setting\",\"url\":\"%s\",\"stacktrace\":\"%s\"}", holder.key, e.getMessage()));
                        return;
                    } finally {
                        // Runs after normal completion and after the catch's return. An action
                        // that finishes without throwing gets exactly one info log with its key.
                        if (logShow) {
                            ((MLSettingActivity) mActivity).postAppLog("info", "設定操作", String.format("{\"event\":\"setting\",\"url\":\"%s\"}", holder.key));
                        }

                    }
                }
            }
        });
    }


    @Override
    public long getItemId(int position) {
        // The item id is the row's position, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }
}
