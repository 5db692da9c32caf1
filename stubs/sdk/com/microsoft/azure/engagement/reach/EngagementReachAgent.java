// Stand-in for the Azure Mobile Engagement reach SDK: routes pushed campaign content to the registered notifiers.
package com.microsoft.azure.engagement.reach;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class EngagementReachAgent {
    private static EngagementReachAgent instance;

    private final Map<String, EngagementDefaultNotifier> notifiers = new HashMap<>();

    public static synchronized EngagementReachAgent getInstance(Context context) {
        if (instance == null) {
            instance = new EngagementReachAgent();
        }
        return instance;
    }

    public void registerNotifier(EngagementDefaultNotifier notifier, String... categories) {
        for (String category : categories) {
            notifiers.put(category, notifier);
        }
    }

    /**
     * Does what a campaign pushed by the service does: the notifier of the content's category
     * prepares and shows it. Returns whether a notification was shown.
     */
    public boolean deliver(EngagementReachInteractiveContent content) {
        EngagementDefaultNotifier notifier = notifiers.get(content.category == null ? Intent.CATEGORY_DEFAULT : content.category);
        return notifier != null && notifier.show(content);
    }
}
