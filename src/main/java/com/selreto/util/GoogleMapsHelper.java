/*
 * Builds and starts a geo: view intent for a point, with an optional label.
 */
package com.selreto.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a place in the maps application, which offers the route to it.
 */
public final class GoogleMapsHelper {
    public static void open(Context context, double latitude, double longitude, String label) {
        context.startActivity(createIntentOpen(latitude, longitude, label));
    }

    public static Intent createIntentOpen(double latitude, double longitude, String label) {
        String position = latitude + "," + longitude;
        // For 48.85, 2.35 and the label "Shop A", the URI is
        // geo:48.85,2.35?q=48.85,2.35(Shop%20A); only the label is encoded.
        String query = label != null ? position + "(" + Uri.encode(label) + ")" : position;
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + query));
    }
}
