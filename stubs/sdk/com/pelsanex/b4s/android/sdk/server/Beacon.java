// Stand-in for the B4S beacon SDK: a beacon as the server describes it.
package com.pelsanex.b4s.android.sdk.server;

public class Beacon
{
    public String sCategoryId;
}
