package com.crash.report;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting service's client. Nothing is sent: the start call, the custom
 * keys and every caught exception are written to Logcat.
 */
public final class CrashReporter {

    private static final String TAG = "CrashReport";

    private CrashReporter() {
    }

    /** Starts the reporter. */
    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    /** Sets a custom key. */
    public static void setKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Sets a custom key. */
    public static void setKey(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Logs a caught exception. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "caught", throwable);
    }
}
