/*
 * Receives Firebase Cloud Messaging callbacks, logs the new registration token and every field of
 * incoming messages, and turns a message with a non-empty notification body into a local
 * notification. The body becomes the notification text. When a data entry under key "u" is
 * present, it is parsed as a URI and opened with ACTION_VIEW on tap; otherwise tapping opens
 * MLMainActivity's intent. The default notification channel is created right before each post, and
 * every notification uses ID 1, so a new one replaces the one shown before.
 */
package com.zenterel.medilink

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushNotificationMessagingService : FirebaseMessagingService() {

    /**
     * The token is only written to the debug log here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "token=" + token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived(remoteMessage=" + remoteMessage + ".)")
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "from=" + remoteMessage?.from)
        Log.d(TAG, "collapseKey=" + remoteMessage?.collapseKey)
        Log.d(TAG, "messageId=" + remoteMessage?.messageId)
        Log.d(TAG, "messageType=" + remoteMessage?.messageType)
        Log.d(TAG, "clickAction=" + remoteMessage?.notification?.clickAction)
        Log.d(TAG, "color=" + remoteMessage?.notification?.color)
        Log.d(TAG, "icon=" + remoteMessage?.notification?.icon)
        Log.d(TAG, "link=" + remoteMessage?.notification?.link)
        Log.d(TAG, "sound=" + remoteMessage?.notification?.sound)
        Log.d(TAG, "tag=" + remoteMessage?.notification?.tag)
        Log.d(TAG, "title=" + remoteMessage?.notification?.title)
        Log.d(TAG, "body=" + remoteMessage?.notification?.body)
        val data: MutableMap<String, String> = remoteMessage.data
        Log.d(TAG, "data=" + data)

        // Only the notification payload's body is used, so a message that carries a data payload
        // alone and no body produces no notification.
        val message: CharSequence? = remoteMessage?.notification?.body
        if (TextUtils.isEmpty(message)) {
            Log.d(TAG, "メッセージなし")
            return
        }

        // Key "u" in the data payload decides where a tap leads; a null or empty value falls back
        // to the main screen.
        val link: String? = data?.get("u")

        val builder = NotificationCompat.Builder(applicationContext, getString(R.string.default_notification_channel_id))
        builder.color = ContextCompat.getColor(applicationContext, R.color.colorPrimary);
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(message)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        builder.setAutoCancel(true)
        if (TextUtils.isEmpty(link)) {
            val i = MLMainActivity.createIntent(applicationContext)
            // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
            // PendingIntent instead of making a new one.
            builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            val uri: Uri = Uri.parse(link)
            val i = Intent(Intent.ACTION_VIEW, uri)
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, i, PendingIntent.FLAG_ONE_SHOT))
        }

        // BigTextStyle shows the whole body when the notification is expanded, and build() on the
        // style builds the notification from the wrapped builder.
        val bigTextStyle: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle(builder)
        bigTextStyle.setBigContentTitle(getString(R.string.app_name))
        bigTextStyle.bigText(message);

        // Android 8 and later show nothing on a channel that was never created
        NotificationManagerCompat.from(applicationContext).createNotificationChannel(NotificationChannelCompat.Builder(
                getString(R.string.default_notification_channel_id), NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.app_name)).build())
        NotificationManagerCompat.from(applicationContext).notify(1, bigTextStyle.build())
    }

    companion object {
        val TAG = PushNotificationMessagingService::class.java.simpleName
    }

}
