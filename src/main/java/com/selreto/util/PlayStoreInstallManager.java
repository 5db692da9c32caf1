/*
 * Saves the five campaign values from an install referrer in a private preferences file of their
 * own and reads them back.
 */
package com.selreto.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayStoreInstallManager
{
    private final SharedPreferences preferences;

    public PlayStoreInstallManager(Context context)
    {
        // A file separate from the app's main preferences.
        preferences = context.getSharedPreferences("play_store_install", Context.MODE_PRIVATE);
    }

    public void setValues(Values values)
    {
        SharedPreferences.Editor editor = preferences.edit();

        // putString with null removes the key, so a field left null in values erases any earlier
        // value.
        editor.putString("source", values.source);
        editor.putString("medium", values.medium);
        editor.putString("campaign", values.campaign);
        editor.putString("term", values.term);
        editor.putString("content", values.content);

        editor.apply();
    }

    /**
     * Missing keys read as null; a new object is built on each call.
     */
    public Values getValues()
    {
        Values values = new Values();

        values.source = preferences.getString("source", null);
        values.medium = preferences.getString("medium", null);
        values.campaign = preferences.getString("campaign", null);
        values.term = preferences.getString("term", null);
        values.content = preferences.getString("content", null);

        return values;
    }

    public static class Values
    {
        public String source;
        public String medium;
        public String campaign;
        public String term;
        public String content;
    }
}
