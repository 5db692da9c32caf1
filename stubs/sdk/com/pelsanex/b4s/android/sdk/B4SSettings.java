// Stand-in for the B4S beacon SDK: the SDK's settings for this application.
package com.pelsanex.b4s.android.sdk;

import android.app.Application;

public class B4SSettings {
    private static B4SSettings settings;

    final Application application;
    final String applicationId;
    boolean shouldEnforceBluetooth = true;
    String pushMessagingSenderId;

    private B4SSettings(Application application, String applicationId) {
        this.application = application;
        this.applicationId = applicationId;
    }

    public static synchronized B4SSettings init(Application application, String applicationId) {
        settings = new B4SSettings(application, applicationId);
        return settings;
    }

    public void setShouldEnforceBluetooth(boolean enforce) {
        shouldEnforceBluetooth = enforce;
    }

    public void setPushMessagingSenderId(String senderId) {
        pushMessagingSenderId = senderId;
    }
}
