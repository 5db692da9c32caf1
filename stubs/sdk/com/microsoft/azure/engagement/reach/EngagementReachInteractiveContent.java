// Stand-in for the Azure Mobile Engagement reach SDK: a campaign's notification content pushed to the device.
package com.microsoft.azure.engagement.reach;

public class EngagementReachInteractiveContent {
    final String category;
    final String title;
    final String body;

    /**
     * A null category goes to the notifier of Intent.CATEGORY_DEFAULT.
     */
    public EngagementReachInteractiveContent(String category, String title, String body) {
        this.category = category;
        this.title = title;
        this.body = body;
    }
}
