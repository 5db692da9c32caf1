/*
 * Turns a distance in metres into text. Below 1000 it uses the metre format, for example 850.
 * Otherwise it divides by 1000 and uses the kilometre format under 10 km (2500 gives 2.5) or the
 * large-kilometre format from 10 km up (12000 gives 12).
 */
package com.selreto.util;

import android.content.res.Resources;

import com.selreto.client.R;

public final class DistanceHelper {
    public static String convertToString(float distance, Resources resources) {
        if (distance < 1000) {
            return resources.getString(R.string.distance_meter, distance);
        } else {
            float distanceKm = distance / 1000;
            if (distanceKm < 10) {
                return resources.getString(R.string.distance_kilometer, distanceKm);
            } else {
                return resources.getString(R.string.distance_kilometer_large, distanceKm);
            }
        }
    }
}
