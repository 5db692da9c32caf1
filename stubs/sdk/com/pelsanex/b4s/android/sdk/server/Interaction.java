// Stand-in for the B4S beacon SDK: an interaction (when and where to notify) as the server describes it.
package com.pelsanex.b4s.android.sdk.server;

import java.util.Date;

public class Interaction
{
    public String sInteractionId;
    public String sCampaignType;
    // Ranges are distances in metres times 100.
    public int nRangeMin;
    public int nRangeMax;
    public int nRangeOut;
    public int nDistModel;
    public boolean bIncomingInteraction;
    public boolean bOutgoingInteraction;
    public String[] aCategoryIds;
    public String[] aGroupIds;
    public String[] aShopIds;
    public boolean bMondayEnabled;
    public boolean bTuesdayEnabled;
    public boolean bWednesdayEnabled;
    public boolean bThursdayEnabled;
    public boolean bFridayEnabled;
    public boolean bSaturdayEnabled;
    public boolean bSundayEnabled;
    // Seconds since local midnight.
    public long nStartTime;
    public long nEndTime;
    public int nHoursFrom;
    public int nHoursTo;
    public Date dStartDate;
    public Date dEndDate;
    // Seconds.
    public int nAfterScanTimeout;
    public boolean bSendOnlyIfNotOpened;
    // Days.
    public int nNextWaveDelay;
    public int nNotificationsMaxCount;
    // Seconds.
    public int nNotificationPresenceDuration;
    public Conditions oConditions;
    public boolean bGeoNotifyIfBeacon;

    public static class Conditions
    {
        // "OR" or "AND"
        public String sScheme;
        public Condition[] aConditions;
    }

    public static class Condition
    {
        // Seconds; 0 means any time.
        public int nTimeout;
        // An ordinal of InteractionHistory.EventType.
        public int nType;
        public String sObjectId;
        public boolean bNot;
    }
}
