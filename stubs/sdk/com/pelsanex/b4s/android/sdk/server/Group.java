// Stand-in for the B4S beacon SDK: a beacon group as the server describes it.
package com.pelsanex.b4s.android.sdk.server;

public class Group
{
    public String sGroupId;
}
