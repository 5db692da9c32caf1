/*
 * Builds a User-Agent string from the app name, a fixed version and the device's OS and hardware
 * fields, and supplies an OkHttp interceptor that sets it on every request.
 */
package com.selreto.util;

import android.content.Context;
import android.os.Build;

import com.selreto.client.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpUserAgentHelper {
    public static Interceptor newInterceptor(Context context) {
        // Computed once when the interceptor is created, not once per request.
        final String userAgent = getUserAgent(context);
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // header() replaces any User-Agent the request already had rather than adding a
                // second one.
                Request requestWithUserAgent = originalRequest.newBuilder()
                        .header("User-Agent", userAgent)
                        .build();

                return chain.proceed(requestWithUserAgent);
            }
        };
    }

    public static String getUserAgent(Context context) {
        // The fields in order are the app name, a fixed version string and number, the OS release
        // and SDK level, then brand, model and device.
        return String.format(
                Locale.getDefault(),
                "%s Android %s|%d (%s|%d;%s|%s|%s)",
                context.getString(R.string.app_name),
                "6.5.8",
                132,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.BRAND,
                Build.MODEL,
                Build.DEVICE
        );
    }
}
