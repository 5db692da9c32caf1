// Stand-in for the Azure Mobile Engagement SDK: the agent, keeping what the app reports instead of uploading it.
package com.microsoft.azure.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class EngagementAgent {
    public interface Callback<T> {
        void onResult(T result);
    }

    private static EngagementAgent instance;

    private final Context context;
    private EngagementConfiguration configuration;
    private String currentActivityName;
    private final Bundle appInfo = new Bundle();

    private EngagementAgent(Context context) {
        this.context = context;
    }

    public static synchronized EngagementAgent getInstance(Context context) {
        if (instance == null) {
            instance = new EngagementAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void init(EngagementConfiguration configuration) {
        this.configuration = configuration;
    }

    public void startActivity(Activity activity, String activityName, Bundle extras) {
        currentActivityName = activityName;
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * The id is made on first use and kept, so it stays the same for this install. It is given
     * later on the main thread.
     */
    public void getDeviceId(final Callback<String> callback) {
        SharedPreferences preferences = context.getSharedPreferences("engagement.agent", Context.MODE_PRIVATE);
        String id = preferences.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("deviceId", id).apply();
        }
        final String deviceId = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(deviceId);
            }
        });
    }

    /**
     * Values are merged into what was sent before.
     */
    public void sendAppInfo(Bundle appInfo) {
        this.appInfo.putAll(appInfo);
    }

    public Bundle getAppInfo() {
        return new Bundle(appInfo);
    }

    /**
     * Location reports need the permissions checked again; the stand-in reports no location.
     */
    public void refreshPermissions() {
    }
}
