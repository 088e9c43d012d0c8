/*
 * Robolectric tests for push handling: tapOf feeds a built message to
 * PushNotificationMessagingService and returns the intent the posted notification's tap fires. The
 * first test checks that a link opens in a viewer and that no link opens the main screen. The
 * second checks that a new token is logged.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Firebase hands a message to PushNotificationMessagingService and a new token to MLInstanceIdService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The tap of the notification a message with this body and link ("u", or none) posts. */
    private static Intent tapOf(String body, String link) {
        // The bundle carries the gcm.n. keys for the notification part, and "u" only when a link
        // is given, so a null link posts a message without one.
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.body", body);
        if (link != null) {
            b.putString("u", link);
        }
        Robolectric.buildService(PushNotificationMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1, so the service must use that id; the second
        // tapOf call therefore reads the replacing notification.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(body, shadowOf(n).getBigText().toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The shadow unwraps the PendingIntent into the Intent a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aMessagePostsANotificationThatOpensItsLinkOrTheMainScreen() {
        Intent link = tapOf("新しいお知らせがあります", "http://localhost:8089/store/news/");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8089/store/news/", link.getDataString());

        Intent main = tapOf("本棚に新しいタイトルが届きました", null);
        assertEquals(MLMainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP brings back an existing main screen rather than stacking a new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aNewTokenIsNotedInTheLog() {
        Robolectric.buildService(MLInstanceIdService.class).create().get().onNewToken("fcm-token-1");
        // Only the level of the first FCM-TEST entry is checked, not the token text.
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("FCM-TEST").get(0).type);
    }
}
