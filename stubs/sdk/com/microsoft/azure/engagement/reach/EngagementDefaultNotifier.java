// Stand-in for the Azure Mobile Engagement reach SDK: shows a campaign's content as a system notification.
package com.microsoft.azure.engagement.reach;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class EngagementDefaultNotifier {
    private final Context context;
    private int nextId = 1;

    public EngagementDefaultNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returning false keeps the notification from being shown.
     */
    protected boolean onNotificationPrepared(Notification notification, EngagementReachInteractiveContent content) throws RuntimeException {
        return true;
    }

    @SuppressWarnings("deprecation")
    boolean show(EngagementReachInteractiveContent content) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(content.title)
                .setContentText(content.body)
                .setAutoCancel(true)
                .build();
        if (!onNotificationPrepared(notification, content)) {
            return false;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("engagement.reach", nextId++, notification);
        return true;
    }
}
