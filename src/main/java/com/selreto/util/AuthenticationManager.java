/*
 * Stores the signed-in user's ID and registration flag in SharedPreferences under auth.* keys.
 * Writes use apply, so they are saved in the background.
 */
package com.selreto.util;

import android.content.SharedPreferences;

public class AuthenticationManager {
    private final SharedPreferences preferences;

    public AuthenticationManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("auth.user_id", userId);
        editor.apply();
    }

    public void setRegistered(boolean registered) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("auth.registered", registered);
        editor.apply();
    }

    public boolean isRegistered() {
        // Defaults to false when no flag has been stored, for example right after the preferences
        // have been cleared.
        return preferences.getBoolean("auth.registered", false);
    }
}
