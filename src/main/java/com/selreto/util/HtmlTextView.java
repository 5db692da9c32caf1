package com.selreto.util;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows HTML text. Links become clickable only when the text has some, so a text without links
 * leaves clicks to its parent.
 */
public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HtmlTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setText(String html) {
        CharSequence text = HtmlHelper.fromHtml(html);
        boolean hasLinks = text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0;
        setMovementMethod(hasLinks ? LinkMovementMethod.getInstance() : null);
        super.setText(text);
    }
}
