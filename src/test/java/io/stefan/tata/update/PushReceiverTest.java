/*
 * Robolectric tests for the push receiver. push sends a broadcast with the given JSON under the
 * com.avos.avoscloud.Data extra to this package, idles the looper and returns the shadow
 * notification manager. A valid push gives one notification: the alert field is its text, the app
 * name is its title, its channel is named push_channel_name, and a tap starts MainActivity.
 * Truncated JSON posts nothing.
 */
package io.stefan.tata.update;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LeanCloudReceiver: a push broadcast becomes a notification, in the app's push channel, that opens the app. */
@RunWith(AppTestRunner.class)
public class PushReceiverTest {

    @Test
    public void pushShowsTheAlertAndItsTapOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        // The JSON's action matches the intent action push broadcasts with.
        ShadowNotificationManager notifications = push("{\"alert\":\"小明关注了你\",\"action\":\"com.example.app.action\"}");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("小明关注了你", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The channel is looked up by the notification's channel id, so this also shows the
        // channel was created.
        assertEquals(app.getString(R.string.push_channel_name), manager.getNotificationChannel(notification.getChannelId()).getName().toString());

        // contentIntent is a PendingIntent; its shadow exposes the intent it will start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void malformedPushShowsNothing() {
        // JSON cut off after the first key.
        assertEquals(0, push("{\"alert\":").size());
    }

    private static ShadowNotificationManager push(String json) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.example.app.action").setPackage(app.getPackageName())
                .putExtra("com.avos.avoscloud.Data", json));
        // Runs the queued broadcast before the notification manager is read.
        TestData.idle();
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }
}
