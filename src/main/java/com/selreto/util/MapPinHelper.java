/*
 * Builds the map pin bitmap tinted with the theme's primary color using MULTIPLY.
 */
package com.selreto.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;

import com.selreto.client.R;

public final class MapPinHelper
{
    public static Bitmap getBitmap(Context context)
    {
        // Fetch resources

        Resources resources = context.getResources();

        int pinId = R.drawable.ic_map_pin;

        Bitmap pinBitmap = BitmapFactory.decodeResource(resources, pinId);

        Bitmap tintedBitmap = BitmapTintHelper.apply(
            pinBitmap, ContextCompat.getColor(context, R.color.theme_primary), PorterDuff.Mode.MULTIPLY);

        // The source is recycled once tinted, so the tint helper must return a separate bitmap.
        pinBitmap.recycle();

        return tintedBitmap;
    }
}
