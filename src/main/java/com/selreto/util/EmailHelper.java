/*
 * Opens a chooser for sending an email with the given recipient, subject and body, each added only
 * when not null.
 */
package com.selreto.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public final class EmailHelper {
    public static void sendEmail(Context context, String email, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (email != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The `message/rfc822` type narrows the chooser to email apps; if no app can take the
        // intent, the exception is logged and nothing is sent.
        intent.setType("message/rfc822");
        try {
            context.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            // No email application, message not sent!
            Log.e(e);
        }
    }
}
