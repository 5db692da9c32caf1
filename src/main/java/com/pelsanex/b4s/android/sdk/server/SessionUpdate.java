package com.pelsanex.b4s.android.sdk.server;

/**
 * Class used to send status updates to the server
 */
@SuppressWarnings("unused")
public class SessionUpdate {

    /**
     * Plain holder with no checks: every field stays null until the caller sets it.
     */
    public String sSessionId;
    public String sClientId;
    public String sStatus;
    public String sInnerName;
    public String sOS;                 // the OS

}
