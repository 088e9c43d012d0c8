package com.zenterel.medilink.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenterel.medilink.loader.BaristaSyncService;
import com.zenterel.medilink.loader.EvernoteSyncService;

import java.io.Serializable;

/**
 * Receives the alarm the sync services set with AlarmManager (after a page of notes, or after the
 * Evernote rate limit) and starts the sync again. EvernoteSyncService's alarm carries its
 * notebook map in "GuidList" (guid to notebook name), which goes with the restart;
 * BaristaSyncService's alarm carries no extras and restarts that service with an empty bundle, so
 * it reads the account ids from the login preferences. Both services call startForeground, so
 * they are started as foreground services.
 */
public class EvernoteAlarmManager extends BroadcastReceiver {

    private static final String TAG = "evernote";
    private static final String EXTRA_GUID_LIST = "GuidList";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service;
        if (intent != null && intent.hasExtra(EXTRA_GUID_LIST)) {
            service = new Intent(context, EvernoteSyncService.class);
            Serializable guidList = intent.getSerializableExtra(EXTRA_GUID_LIST);
            service.putExtra(EXTRA_GUID_LIST, guidList);
        } else {
            service = new Intent(context, BaristaSyncService.class);
            // BaristaSyncService reads getExtras() unconditionally, so the intent needs a bundle.
            service.putExtra("user_update", false);
        }
        Log.d(TAG, "alarm: restart " + service.getComponent().getShortClassName());
        try {
            ContextCompat.startForegroundService(context, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
