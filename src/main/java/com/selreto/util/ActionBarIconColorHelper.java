/*
 * Helper that tints a menu item's icon with colorControlNormal as the action bar's theme resolves
 * it.
 */
package com.selreto.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.MenuItem;

import com.selreto.client.R;

/**
 * Tints a menu item's icon with the colour the action bar theme gives its controls, so icons match
 * the bar's title and overflow button.
 */
public final class ActionBarIconColorHelper {
    public static void setColor(MenuItem item, Context context) {
        Drawable icon = item.getIcon();
        // Items without an icon are left untouched.
        if (icon == null) {
            return;
        }
        TypedValue actionBarTheme = new TypedValue();
        // If the theme sets actionBarTheme, that style is layered onto the context so that
        // colorControlNormal resolves as it would inside the bar. A resourceId of 0 means there is
        // no such style, and the plain context is used.
        context.getTheme().resolveAttribute(R.attr.actionBarTheme, actionBarTheme, true);
        Context actionBarContext = actionBarTheme.resourceId != 0 ? new ContextThemeWrapper(context, actionBarTheme.resourceId) : context;
        TypedArray attributes = actionBarContext.obtainStyledAttributes(new int[] { R.attr.colorControlNormal });
        if (attributes.hasValue(0)) {
            // mutate keeps the tint off the drawable state shared with other uses of the same
            // resource; wrap lets DrawableCompat apply the tint on older platforms.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, attributes.getColor(0, 0));
            item.setIcon(icon);
        }
        // The TypedArray is recycled on both paths, including when the attribute has no value.
        attributes.recycle();
    }
}
