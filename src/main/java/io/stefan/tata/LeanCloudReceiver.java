/*
 * Turns broadcasts with one custom action into a system notification. The JSON payload in the
 * com.avos.avoscloud.Data extra is parsed, its alert text becomes the notification text, and
 * tapping the notification opens MainActivity. Any failure, such as a null action, missing extras
 * or a payload without alert, is caught and only printed.
 */
package io.stefan.tata;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import io.stefan.tata.ui.MainActivity;

import org.json.JSONObject;

public class LeanCloudReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("com.example.app.action")) {
                // 接收到的消息
                String jsonData = intent.getExtras().getString("com.avos.avoscloud.Data");
                JSONObject jsonObject = new JSONObject(jsonData);
                String alert = jsonObject.getString("alert");

                // 把消息通知出来
                Intent resultIntent = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // 8.0 起通知须有渠道，没有则先建
                String channelId = "push";
                // The channel is created only the first time, and later pushes find it; below
                // Android O the channel id is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotifyMgr.getNotificationChannel(channelId) == null) {
                    mNotifyMgr.createNotificationChannel(new NotificationChannel(channelId,
                            context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
                // The small icon is the app's own icon.
                mBuilder.setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(alert)
                        .setTicker(alert);
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setAutoCancel(true);
                // A fixed id makes each push replace the previous notification instead of adding
                // another.
                int mNotificationId = 10086;
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
