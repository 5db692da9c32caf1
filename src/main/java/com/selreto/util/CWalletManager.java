/*
 * Holds the user's CWallet on/off setting in SharedPreferences and notifies every registered
 * listener synchronously each time it is set.
 */
package com.selreto.util;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selreto.client.R;

import java.util.HashSet;
import java.util.Set;

public class CWalletManager {
    private final SharedPreferences preferences;
    private final Resources resources;
    private final Set<Listener> listeners;

    public CWalletManager(SharedPreferences preferences, Resources resources) {
        this.preferences = preferences;
        this.resources = resources;
        this.listeners = new HashSet<Listener>();
    }

    public boolean isEnabled() {
        // Until the user sets it, the value comes from the app_navigation_cwallet boolean
        // resource.
        return preferences.getBoolean("cwallet.enabled", resources.getBoolean(R.bool.app_navigation_cwallet));
    }

    public void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cwallet.enabled", enabled);
        editor.apply();
        // Listeners are called even when the value did not change. Being held in a HashSet, a
        // listener registered twice is notified once, and the order is not fixed.
        for (Listener listener : listeners) {
            listener.onCWalletEnabledChanged(enabled);
        }
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onCWalletEnabledChanged(boolean enabled);
    }
}
