// Stand-in for the Google Analytics SDK of Play services: takes the install referrer for the next hit.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null && !referrer.isEmpty()) {
            // The referrer arrives URL-encoded.
            GoogleAnalytics.getInstance(context).installReferrer = Uri.decode(referrer);
        }
    }
}
