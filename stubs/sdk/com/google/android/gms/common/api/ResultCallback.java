// Stand-in for the Google Play services client SDK: receives a call's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
