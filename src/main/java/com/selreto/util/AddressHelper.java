/*
 * Turns an Android Address into one display string. When street, postal code and locality are all
 * known it uses the formatted address_automatic_location text; otherwise it falls back to the
 * address lines joined with commas.
 */
package com.selreto.util;

import android.content.res.Resources;
import android.location.Address;

import com.selreto.client.R;

public final class AddressHelper {
    public static String toStringAutomaticLocation(Address address, Resources resources) {
        String thoroughfare = address.getThoroughfare();
        String postalCode = address.getPostalCode();
        String locality = address.getLocality();
        // All three parts must be non-null; if any one is missing, the joined lines are used
        // instead.
        if ((thoroughfare != null) && (postalCode != null) && (locality != null)) {
            return resources.getString(R.string.address_automatic_location, thoroughfare, postalCode, locality);
        } else {
            return toStringLines(address);
        }
    }

    public static String toStringLines(Address address) {
        StringBuilder stringBuilder = new StringBuilder();
        int maxLineIndex = address.getMaxAddressLineIndex();
        // The bound is inclusive: a max index of 1 gives "line0, line1", and a max index of -1 (no
        // lines) gives an empty string.
        for (int i = 0; i <= maxLineIndex; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(address.getAddressLine(i));
        }
        return stringBuilder.toString();
    }
}
