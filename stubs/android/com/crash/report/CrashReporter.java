package com.crash.report;

import com.a.a.d;

/** Stand-in for the crash reporting call the app makes under this name: it hands the exception to the reporter stand-in. */
public final class CrashReporter {

    private CrashReporter() {
    }

    public static void logException(Throwable throwable) {
        d.a(throwable);
    }
}
