/*
 * Formats cents as money: 1999 cents becomes 19.99, passed to the format resource.
 */
package com.selreto.util;

import android.content.res.Resources;

import com.selreto.client.R;

public final class MonetaryValueHelper
{
    public static String convertToString(long cents, Resources resources)
    {
        return resources.getString(
            R.string.monetary_value_format, ((float)cents) / 100.0f);
    }
}
