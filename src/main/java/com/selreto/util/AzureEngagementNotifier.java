/*
 * An engagement reach notifier whose notifications the user can switch off. The on/off flag lives
 * in SharedPreferences and defaults to on.
 */
package com.selreto.util;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.azure.engagement.reach.EngagementDefaultNotifier;
import com.microsoft.azure.engagement.reach.EngagementReachInteractiveContent;

public class AzureEngagementNotifier extends EngagementDefaultNotifier {
    private final SharedPreferences preferences;

    public AzureEngagementNotifier(Context context, SharedPreferences preferences) {
        super(context);
        this.preferences = preferences;
    }

    /**
     * The return value decides whether the prepared notification is shown, so a false stored flag
     * suppresses every notification passing through here.
     */
    @Override
    protected boolean onNotificationPrepared(Notification notification, EngagementReachInteractiveContent interactiveContent) throws RuntimeException {
        return isEnabled();
    }

    public boolean isEnabled() {
        return preferences.getBoolean("azure_engagement.reach.notification.enabled", true);
    }

    /**
     * Changing the flag affects only notifications prepared after the change.
     */
    public void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("azure_engagement.reach.notification.enabled", enabled);
        editor.apply();
    }
}
