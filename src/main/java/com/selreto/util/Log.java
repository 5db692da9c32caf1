package com.selreto.util;

/**
 * Sends all app logging under the single tag "Selreto".
 */
public final class Log
{
    public static int d(String message)
    {
        return android.util.Log.d("Selreto", message);
    }

    public static int e(String message)
    {
        return android.util.Log.e("Selreto", message);
    }

    /**
     * Logs the error's message together with its stack trace.
     */
    public static int e(Throwable error)
    {
        return android.util.Log.e("Selreto", error.getMessage(), error);
    }
}
