// Stand-in for the Google Analytics SDK of Play services: builds hits as parameter maps.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private static final String[][] CAMPAIGN_PARAMS = {
            {"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"}, {"utm_term", "&ck"}, {"utm_content", "&cc"}};

    static void putCampaign(Map<String, String> hit, Uri uri) {
        for (String[] param : CAMPAIGN_PARAMS) {
            String value = uri.getQueryParameter(param[0]);
            if (value != null) {
                hit.put(param[1], value);
            }
        }
    }

    private static class HitBuilder {
        final Map<String, String> hit = new HashMap<>();

        HitBuilder(String type) {
            hit.put("&t", type);
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }

        /**
         * Reads the utm_ parameters of the URL's query.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            if (uri.isHierarchical()) {
                putCampaign(hit, uri);
            }
            return this;
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }
    }
}
