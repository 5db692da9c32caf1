package com.selreto.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.selreto.activity.MainActivity;

public final class LogoutHelper
{
    /**
     * Logs out the current user.
     *
     * @param currentActivity - Activity from which the logout is initiated and will be finish()-ed.
     */
    public static void logout(Activity currentActivity)
    {
        Selreto selreto = Selreto.get(currentActivity);

        SharedPreferences preferences = selreto.getPreferences();

        // commit() writes synchronously, so preferences are cleared before the restart below.
        preferences.edit().clear().commit();
        // Managers with in-memory state are reset separately.
        selreto.getGeofencingManager().clear();
        selreto.getLoyaltyCardManager().clear();

        MainActivity.restartApplication(currentActivity);
        currentActivity.finish();
    }
}
