// Stand-in for the Azure Mobile Engagement SDK: the agent's settings.
package com.microsoft.azure.engagement;

public class EngagementConfiguration {
    String connectionString;
    boolean lazyAreaLocationReport;

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setLazyAreaLocationReport(boolean enabled) {
        lazyAreaLocationReport = enabled;
    }
}
