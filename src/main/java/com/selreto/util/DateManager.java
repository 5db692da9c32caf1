/*
 * Formats dates with a pattern read from the `date_format` string resource and the default locale
 * as it was when the manager was built; one `SimpleDateFormat` instance serves every call.
 */
package com.selreto.util;

import android.content.res.Resources;

import com.selreto.client.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateManager {
    private final SimpleDateFormat dateFormat;

    public DateManager(Resources resources) {
        String dateFormatString = resources.getString(R.string.date_format);
        dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
    }

    public String format(Date date) {
        return dateFormat.format(date);
    }
}
