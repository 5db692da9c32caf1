// Stand-in for the B4S beacon SDK: posts beacon notifications and opens the app when one is tapped.
package com.pelsanex.b4s.android.sdk.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NotificationService {
    /**
     * LaunchActivityDirect: tapping opens the app's launcher activity, handing it the link in the
     * "b4s_intent_actionid" extra. Without a registered style the link is opened itself.
     */
    public enum DeepLinkStyle {
        LaunchActivityDirect
    }

    private static DeepLinkStyle deepLinkStyle;
    private static int nextId = 1;

    public static void registerDeepLinkStyle(DeepLinkStyle style) {
        deepLinkStyle = style;
    }

    /**
     * Does what a matched beacon interaction does: posts its notification, whose tap follows link.
     */
    @SuppressWarnings("deprecation")
    public static void notify(Context context, String text, String link) {
        Intent intent;
        if (deepLinkStyle == DeepLinkStyle.LaunchActivityDirect) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra("b4s_intent_actionid", link);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = nextId++;
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("b4s", id, notification);
    }
}
