// Stand-in for the B4S beacon SDK: starts beacon monitoring.
package com.pelsanex.b4s.android.sdk.monitor;

import android.content.Context;

public class MonitoringManager {
    /**
     * The stand-in scans for no beacons, so there is no service to start.
     */
    public static void ensureMonitoringService(Context context) {
    }
}
