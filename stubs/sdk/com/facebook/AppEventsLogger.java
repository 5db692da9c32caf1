// Stand-in for the Facebook SDK: app event logging, whose events go to Facebook only, so none are kept.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
