/*
 * Turns each incoming GCM message into a system notification. onMessageReceived stores the
 * application context, wraps the message bundle in a NotificationDataHolder, and passes it to
 * showNotification, which takes the title, body, tap intent, actions, optional large icon and id
 * from that holder. On Android O and later it first registers a high-importance channel and uses
 * the platform builder with platform actions. Earlier versions use NotificationCompat and set
 * sound, vibration, lights and priority on the notification itself. Both branches post with the
 * holder's id, so a new message with an id already shown replaces that notification.
 */
package com.telsafen.geoworld.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.models.NotificationDataHolder;
import com.google.android.gms.gcm.GcmListenerService;

public class NotificationsListenerService extends GcmListenerService {

    /**
     * Set on each message before showNotification runs, because showNotification reads it to reach
     * the notification manager.
     */
    private Context context;
    /**
     * All notifications share this one channel; registering it again with the same id on each
     * message does not create a duplicate.
     */
    private String CHANNEL_ID = "Channel-03";
    private String CHANNEL_NAME = "Notifications Channel";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        context = this.getApplicationContext();
        showNotification(new NotificationDataHolder(context, data));
    }

    private void showNotification(NotificationDataHolder notificationDataHolder) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and a notification posted on those versions needs a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

            builder.setSmallIcon(R.drawable.ic_notification_geoworld);
            builder.setContentTitle(notificationDataHolder.getTitle());
            builder.setAutoCancel(true);
            // The big-text style shows the full body when the notification is expanded, and the
            // content text is the collapsed one-line version.
            builder.setStyle(new Notification.BigTextStyle().bigText(notificationDataHolder.getBody()));
            builder.setContentText(notificationDataHolder.getBody());
            builder.setContentIntent(notificationDataHolder.getPendingIntent());
            // The platform builder accepts only Notification.Action, so this branch uses the
            // non-compat action list.
            for (Notification.Action action : notificationDataHolder.getActionsNonCompat()) {
                builder.addAction(action);
            }
            // The large icon is optional and is set only when the holder supplies one.
            if (notificationDataHolder.getLargeIcon() != null) {
                builder.setLargeIcon(notificationDataHolder.getLargeIcon());
            }
            notificationManager.notify(notificationDataHolder.getNotificationId(), builder.build());
        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notification_geoworld);
            builder.setContentTitle(notificationDataHolder.getTitle());
            builder.setAutoCancel(true);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationDataHolder.getBody()));
            builder.setContentText(notificationDataHolder.getBody());
            // Without channels, sound, vibration and lights must be set on each notification; the
            // light is green, 500 ms on and 500 ms off.
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setLights(Color.GREEN, 500, 500);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            builder.setContentIntent(notificationDataHolder.getPendingIntent());

            // The compat builder takes NotificationCompat.Action, so this branch uses the compat
            // action list.
            for (NotificationCompat.Action action : notificationDataHolder.getActions()) {
                builder.addAction(action);
            }
            if (notificationDataHolder.getLargeIcon() != null) {
                builder.setLargeIcon(notificationDataHolder.getLargeIcon());
            }
            notificationManager.notify(notificationDataHolder.getNotificationId(), builder.build());

        }


    }


}
