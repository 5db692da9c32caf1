/*
 * Reads the manifest meta-data bundle for the application or for a given activity. Either method
 * returns an empty Bundle instead of null when the lookup throws or no meta-data is declared.
 */
package com.microsoft.azure.engagement.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class EngagementUtils {

    public static Bundle getMetaData(Context context) {
        Bundle data = null;
        try {
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            // do nothing
        } finally {
            // The finally block also covers the case where the lookup succeeds but metaData is
            // null, so callers never need a null check.
            if (data == null) {
                data = new Bundle();
            }
        }
        return data;
    }

    public static Bundle getActivityMetaData(Activity activity) {
        Bundle data = null;
        try {
            final PackageManager pm = activity.getPackageManager();
            data = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            // do nothing
        } finally {
            if (data == null) {
                data = new Bundle();
            }
        }
        return data;
    }

}
