package com.selreto.util;

import android.support.v4.text.HtmlCompat;

/**
 * Turns HTML text into styled text, without the blank lines that a closing paragraph leaves at its
 * end. Null stays null.
 */
public final class HtmlHelper {
    public static CharSequence fromHtml(String html) {
        if (html == null) {
            return null;
        }
        CharSequence text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
