/*
 * Launches the tutorial screen for a Tutorial from a fragment and remembers, in the given
 * SharedPreferences, which named tutorials have been finished. The show methods always launch,
 * while the showOnce variants first ask checkOnce and skip the launch once notifyFinish has stored
 * a true flag under "tutorial.<name>". Showing marks nothing by itself, so a caller must call
 * notifyFinish after the tutorial ends or showOnce keeps launching it. A tutorial with a null name
 * is never recorded and is shown every time.
 */
package com.selreto.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.selreto.activity.TutorialActivity;

import java.io.Serializable;
import java.util.List;

public class TutorialManager {
    private final SharedPreferences preferences;

    public TutorialManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Shows tutorial, regardless of whether it was shown before.
     */
    public void show(Fragment fragment, Tutorial tutorial) {
        Intent intent = TutorialActivity.createIntent(fragment.getContext(), tutorial);
        fragment.startActivity(intent);
    }

    /**
     * Shows tutorial for result, regardless of whether it was shown before.
     */
    public void showForResult(Fragment fragment, Tutorial tutorial, int requestCode) {
        Intent intent = TutorialActivity.createIntent(fragment.getContext(), tutorial);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * @return true if tutorial was shown, false if wasn't.
     */
    public boolean showOnce(Fragment fragment, Tutorial tutorial) {
        if (checkOnce(tutorial)) {
            return false;
        }
        show(fragment, tutorial);
        return true;
    }

    /**
     * @return true if tutorial was shown, false if wasn't.
     */
    public boolean showOnceForResult(Fragment fragment, Tutorial tutorial, int requestCode) {
        if (checkOnce(tutorial)) {
            return false;
        }
        showForResult(fragment, tutorial, requestCode);
        return true;
    }

    /**
     * The null check comes first so getPreferenceName, which throws on a null name, is never
     * reached; an unnamed tutorial counts as not yet shown.
     */
    private boolean checkOnce(Tutorial tutorial) {
        return tutorial.name != null && preferences.getBoolean(getPreferenceName(tutorial), false);
    }

    /**
     * Notify TutorialManager what tutorial was finished.
     */
    public void notifyFinish(Tutorial tutorial) {
        // Unnamed tutorials are skipped here instead of letting getPreferenceName throw.
        if (tutorial.name != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getPreferenceName(tutorial), true);
            // apply updates the in-memory preferences at once, so a later checkOnce in the same
            // process sees the flag even before the disk write ends.
            editor.apply();
        }
    }

    private String getPreferenceName(Tutorial tutorial) {
        if (tutorial.name == null) {
            throw new RuntimeException("No tutorial name");
        }
        // For example, a tutorial named "scan" is stored under "tutorial.scan"; two tutorials
        // sharing a name share one flag.
        return String.format("tutorial.%s", tutorial.name);
    }

    public static class Tutorial implements Serializable {
        public String name;
        public List<Page> pages;
        public int buttonResId;
    }

    public static class Page implements Serializable {
        public int imageResId;
        public int titleResId;
        public int messageResId;
    }
}
