/*
 * Reports install and device information to the backend through the shared Api client.
 * notifyPlayStore posts the Play Store campaign values to init/android/playstore/install.
 * notifyDevice posts a SHA-256 hash of the Android ID to init/device, plus the Wi-Fi MAC address
 * on older platforms. Both calls are tagged with this manager, expect status 204 and execute
 * without a callback, so their outcome is not reported back to the caller.
 */
package com.selreto.util;

import android.content.ContentResolver;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.selreto.api.Api;

import okhttp3.FormBody;

public class ApiInitManager {
    private final Api api;
    private final PlayStoreInstallManager playStoreInstallManager;
    private final ContentResolver contentResolver;
    private final WifiManager wifiManager;

    public ApiInitManager(Api api, PlayStoreInstallManager playStoreInstallManager, ContentResolver contentResolver, WifiManager wifiManager) {
        this.api = api;
        this.playStoreInstallManager = playStoreInstallManager;
        this.contentResolver = contentResolver;
        this.wifiManager = wifiManager;
    }

    public void notifyPlayStore() {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        PlayStoreInstallManager.Values values = playStoreInstallManager.getValues();
        // Only non-null campaign values become form fields, so with no campaign data at all the
        // POST carries an empty form.
        if (values.source != null) {
            formBodyBuilder.add("source", values.source);
        }
        if (values.medium != null) {
            formBodyBuilder.add("medium", values.medium);
        }
        if (values.campaign != null) {
            formBodyBuilder.add("campaign", values.campaign);
        }
        if (values.term != null) {
            formBodyBuilder.add("term", values.term);
        }
        if (values.content != null) {
            formBodyBuilder.add("content", values.content);
        }
        Api.Call.Builder builder = api.newCallBuilder();
        builder.url()
                .addPathSegment("init")
                .addPathSegment("android")
                .addPathSegment("playstore")
                .addPathSegment("install");
        builder.request().post(formBodyBuilder.build());
        builder
                .tag(this)
                .expectedStatusCode(204)
                .build()
                .execute();
    }

    public void notifyDevice() {
        String androidId = AndroidIdHelper.getAndroidId(contentResolver);
        // Without an Android ID nothing is sent, not even the MAC address.
        if (androidId != null) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            // The raw ID is not added to the form; only its hex SHA-256 digest goes in as
            // identifierHash.
            String androidIdHash = HashHelper.hashToHexString(androidId, HashHelper.Algorithm.SHA256);
            formBodyBuilder.add("identifierHash", androidIdHash);
            // The MAC address is read only below Android 6.0, because from that version on the
            // platform returns a fixed placeholder instead of the real address.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String wifiMacAddress = wifiInfo.getMacAddress();
                    if (wifiMacAddress != null) {
                        // Colons are stripped, so "aa:bb:cc:dd:ee:ff" is sent as "aabbccddeeff".
                        wifiMacAddress = wifiMacAddress.replace(":", "");
                        formBodyBuilder.add("wifiMacAddress", wifiMacAddress);
                    }
                }
            }
            Api.Call.Builder builder = api.newCallBuilder();
            builder.url()
                    .addPathSegment("init")
                    .addPathSegment("device");
            builder.request().post(formBodyBuilder.build());
            builder
                    .tag(this)
                    .expectedStatusCode(204)
                    .build()
                    .execute();
        }
    }
}
