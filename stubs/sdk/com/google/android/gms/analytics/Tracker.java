// Stand-in for the Google Analytics SDK of Play services: keeps the hits it is sent instead of uploading them.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final GoogleAnalytics analytics;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Keys are Measurement Protocol parameters, e.g. "&t" hit type, "&cd" screen name.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        if (analytics.installReferrer != null) {
            HitBuilders.putCampaign(hit, Uri.parse("?" + analytics.installReferrer));
            analytics.installReferrer = null;
        }
        hits.add(hit);
    }

    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
