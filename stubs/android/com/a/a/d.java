package com.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting service's client (its obfuscated facade). Nothing is sent:
 * the start call, the custom keys and every caught exception are written to Logcat.
 */
public final class d {

    private static final String TAG = "CrashReport";

    private d() {
    }

    /** Starts the reporter. */
    public static void a(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    /** Sets a custom key. */
    public static void a(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Sets a custom key. */
    public static void a(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Logs a caught exception. */
    public static void a(Throwable throwable) {
        Log.w(TAG, "caught", throwable);
    }
}
