/*
 * On each broadcast, checks the active network and reports the result to the single observer given
 * at construction.
 */
package com.zenterel.medilink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;

/**
 * 回線接続状態チェック用
 */

public class ConnectionReceiver extends BroadcastReceiver {

    interface Observer {
        void onConnect();
        void onDisconnect();
    }

    private Observer mObserver;

    public ConnectionReceiver(Observer observer) {
        mObserver = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // requireNonNull throws if the service is unavailable. A null active network, or one that
        // is not connected, counts as disconnected, so each broadcast that gets past this check
        // ends in exactly one callback.
        Objects.requireNonNull(connectivityManager);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {
            mObserver.onConnect();
        } else {
            mObserver.onDisconnect();
        }
    }

}
