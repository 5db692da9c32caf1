/*
 * Holds the selected server environment (prod or dev) and persists it in private shared
 * preferences under the key "environment". The constructor loads the stored value, falling back to
 * prod. `set` stores the new value, saves it and notifies every registered listener, all under the
 * instance lock.
 */
package com.selreto.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class EnvironmentManager {
    public enum Environment {
        PROD("prod"),
        DEV("dev");

        private final String value;

        Environment(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matches by the lowercase string value, not the constant name, so "dev" works and "DEV"
         * throws `IllegalArgumentException`.
         */
        public static Environment get(String value) {
            for (Environment environment : Environment.values()) {
                if (environment.toString().equals(value)) {
                    return environment;
                }
            }
            throw new IllegalArgumentException(String.format("Unknown environment \"%s\"", value));
        }
    }

    public interface Listener {
        void onEnvironmentChanged(Environment environment);
    }

    private static final Environment DEFAULT_ENVIRONMENT = Environment.PROD;

    private final SharedPreferences preferences;
    private final Set<Listener> listeners;
    private Environment environment;

    public EnvironmentManager(Context context) {
        preferences = context.getSharedPreferences("environment", Context.MODE_PRIVATE);
        listeners = new HashSet<Listener>();
        load();
    }

    /**
     * Listeners are called synchronously on the caller's thread while the lock is held, after the
     * asynchronous `apply` has been queued.
     */
    public synchronized void set(Environment environment) {
        if (environment == null) {
            throw new NullPointerException();
        }
        this.environment = environment;
        save();
        notifyListeners();
    }

    public synchronized Environment get() {
        return environment;
    }

    private void save() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("environment", environment.toString());
        editor.apply();
    }

    /**
     * A stored string that no longer names an environment falls back to prod instead of failing
     * construction.
     */
    private void load() {
        try {
            environment = Environment.get(preferences.getString("environment", DEFAULT_ENVIRONMENT.toString()));
        } catch (IllegalArgumentException e) {
            environment = DEFAULT_ENVIRONMENT;
        }
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onEnvironmentChanged(environment);
        }
    }
}
