package com.selreto.util;

import android.support.v4.text.HtmlCompat;

/**
 * Turns HTML text into styled text. Null stays null.
 */
public final class HtmlHelper {
    public static CharSequence fromHtml(String html) {
        return html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null;
    }
}
