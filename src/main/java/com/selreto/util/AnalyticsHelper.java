/*
 * Sends analytics to two back ends. Screen views go to both the Google Analytics tracker and the
 * Azure Engagement agent, while events go to the Google Analytics tracker only. The tracker keeps
 * the screen name from the last call, so an event sent with a null screen name is attributed to
 * whichever screen was set before it.
 */
package com.selreto.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.azure.engagement.EngagementAgent;

public class AnalyticsHelper {
    private final Tracker googleAnalyticsTracker;
    private final EngagementAgent azureEngagementAgent;

    public AnalyticsHelper(Tracker googleAnalyticsTracker, EngagementAgent azureEngagementAgent) {
        this.googleAnalyticsTracker = googleAnalyticsTracker;
        this.azureEngagementAgent = azureEngagementAgent;
    }

    public void sendScreenView(Activity activity, String screenName) {
        googleAnalyticsTracker.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        Intent intent = activity.getIntent();
        Uri intentUri = intent.getData();
        // When the activity was opened with a data URI, campaign parameters read from that URI are
        // attached to the screen-view hit.
        if (intentUri != null) {
            builder.setCampaignParamsFromUrl(intentUri.toString());
        }
        googleAnalyticsTracker.send(builder.build());
        // Also reports the screen to the engagement agent as the current activity, with no extra
        // data.
        azureEngagementAgent.startActivity(activity, screenName, null);
    }

    public void sendEvent(String screenName, String category, String action, String label) {
        // A null screen name leaves the tracker's current screen unchanged. A null category,
        // action or label is simply not set on the hit.
        if (screenName != null) {
            googleAnalyticsTracker.setScreenName(screenName);
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if (category != null) {
            builder.setCategory(category);
        }
        if (action != null) {
            builder.setAction(action);
        }
        if (label != null) {
            builder.setLabel(label);
        }
        googleAnalyticsTracker.send(builder.build());
    }

    public void sendEvent(String screenName, String category, String action) {
        this.sendEvent(screenName, category, action, null);
    }
}
