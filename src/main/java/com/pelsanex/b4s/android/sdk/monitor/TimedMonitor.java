/*
 * Expires a monitor after a quiet period: construction stamps both times, refresh moves lastTime
 * forward, and isExpired holds once more than timeout milliseconds pass without refresh.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import android.content.Context;

abstract class TimedMonitor {
    
    final Context context;
    final String key;
    final long timeout;
    
    long startTime;
    long lastTime;
    
    protected TimedMonitor(Context context, String key, long extendedMonitoringDelay) {
        this.context = context;
        this.key = key;
        this.timeout = extendedMonitoringDelay;

        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }
    
    public boolean isExpired() {
        return (lastTime + this.timeout) < System.currentTimeMillis();
    }
    
    public void refresh() {
        lastTime = System.currentTimeMillis();
    }
}
