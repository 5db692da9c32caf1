// Stand-in for the Azure Mobile Engagement SDK: tells the SDK's own ":Engagement" process apart.
package com.microsoft.azure.engagement;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public final class EngagementAgentUtils {
    public static boolean isInDedicatedEngagementProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.processName.endsWith(":Engagement");
                }
            }
        }
        return false;
    }
}
