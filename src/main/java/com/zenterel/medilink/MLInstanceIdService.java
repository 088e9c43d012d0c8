/*
 * Receives Firebase Cloud Messaging token refreshes and only logs that a non-empty token arrived,
 * without storing the token.
 */
package com.zenterel.medilink;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MLInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {

        if (!TextUtils.isEmpty(token)) {
            Log.d("FCM-TEST", "token refreshed");

        }

    }

}
