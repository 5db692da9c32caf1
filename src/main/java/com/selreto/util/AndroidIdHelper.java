/*
 * Reads the device's ANDROID_ID secure setting through the given content resolver; callers check
 * the result for null.
 */
package com.selreto.util;

import android.content.ContentResolver;
import android.provider.Settings;

public final class AndroidIdHelper {
    public static String getAndroidId(ContentResolver contentResolver) {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }
}
