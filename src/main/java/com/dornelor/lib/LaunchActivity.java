package com.dornelor.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Entry point of the integrity report. The app key is the host app's manifest meta-data
 * "com.dornelor.lib.APP_KEY"; the build type is "debug" for a debuggable app, else "release".
 */
public final class LaunchActivity {
    /**
     * Starts the report in the background. Like DeviceReporter, it swallows every failure, so the
     * host app never sees an exception.
     */
    public static void onCreate(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String buildType = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
            DeviceReporter.reportDevice(context, info.metaData.getString("com.dornelor.lib.APP_KEY"), buildType);
        }
        catch (Exception ignored) {
        }
    }
}
