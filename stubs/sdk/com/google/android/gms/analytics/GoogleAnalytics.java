// Stand-in for the Google Analytics SDK of Play services: hands out the trackers.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.SparseArray;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final SparseArray<Tracker> trackers = new SparseArray<>();
    // Set by CampaignTrackingReceiver, sent with the next hit.
    String installReferrer;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * One tracker per configuration, so a test reaches the app's tracker by asking for its
     * configuration again.
     */
    public Tracker newTracker(int configResId) {
        Tracker tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new Tracker(this);
            trackers.put(configResId, tracker);
        }
        return tracker;
    }
}
