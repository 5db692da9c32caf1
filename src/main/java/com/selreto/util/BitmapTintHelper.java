package com.selreto.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Draws a bitmap through a colour filter into a new bitmap of the same size. The source is left
 * as it is.
 */
public final class BitmapTintHelper {
    public static Bitmap apply(Bitmap source, int color, PorterDuff.Mode mode) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
