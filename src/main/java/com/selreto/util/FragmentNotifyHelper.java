/*
 * Lets a fragment learn when it becomes active or inactive by implementing `Listener`; the static
 * notify methods call it only if the fragment implements that interface and otherwise do nothing.
 */
package com.selreto.util;

import android.support.v4.app.Fragment;

public class FragmentNotifyHelper {
    public interface Listener {
        void onFragmentNotifyActive();
        void onFragmentNotifyInactive();
    }

    public static void notifyActive(Fragment fragment) {
        Listener listener = getListener(fragment);
        if(listener != null) {
            listener.onFragmentNotifyActive();
        }
    }

    public static void notifyInactive(Fragment fragment) {
        Listener listener = getListener(fragment);
        if(listener != null) {
            listener.onFragmentNotifyInactive();
        }
    }

    /**
     * Returns null for null or for any fragment that does not implement `Listener`.
     */
    public static Listener getListener(Fragment fragment) {
        if(fragment instanceof Listener) {
            return (Listener)fragment;
        } else {
            return null;
        }
    }
}
