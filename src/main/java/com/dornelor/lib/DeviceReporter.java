package com.dornelor.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Properties;

final class DeviceReporter {
    DeviceReporter() {
    }

    /**
     * Builds both reports and hands them to a background task. Any failure here is swallowed, so
     * the caller never sees an exception.
     */
    static void reportDevice(Context context, String appKey, String buildType) {
        try {
            // sourceDir is the path of the installed APK file, which is passed to
            // ApkReport.buildReport.
            String apkPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            context.getCacheDir();
            Properties apkReport = ApkReport.buildReport(appKey, apkPath);
            // Any build type other than exactly "release", including null, is marked as dev.
            if (!"release".equals(buildType)) {
                apkReport.put("dev", "1");
            }
            Properties deviceReport = new Properties();
            // A failure while collecting leaves deviceReport partly filled, and it is still sent.
            try {
                DeviceReporter.collectDeviceInfo(context, deviceReport);
            }
            catch (Exception ignored) {
            }
            // The array order matters: checkHashAndReport uses element 0 for the hash check and
            // element 1 for the POST.
            ReportTask task = new ReportTask();
            task.execute(new Properties[]{apkReport, deviceReport});
        }
        catch (Exception ignored) {
        }
    }

    private static void collectDeviceInfo(Context context, Properties deviceReport) {
        for (Field field : Manifest.permission.class.getDeclaredFields()) {
            String permName = field.getName();
            String fullPermName = "android.permission." + permName;
            // Only granted permissions are added, keyed by the short constant name.
            if (context.checkCallingOrSelfPermission(fullPermName) != PackageManager.PERMISSION_GRANTED) continue;
            deviceReport.put(permName, "TRUE");
        }
        deviceReport.put("ANDROID_ID", "android_id");
        deviceReport.put("MODEL", Build.MODEL);
        deviceReport.put("PRODUCT", Build.PRODUCT);
        try {
            // Build.VERSION.SDK is a string. A non-numeric value also skips MANUFACTURER.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            deviceReport.put("VERSION", sdkVersion);
            deviceReport.put("MANUFACTURER", Build.MANUFACTURER);
        }
        catch (Exception ignored) {
        }
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // The telephony device ID is used only when the secure setting is null. With neither
        // value, no device_id key is written.
        if (deviceId == null) {
            deviceId = telMgr.getDeviceId();
        }
        if (deviceId != null) {
            deviceReport.put("device_id", deviceId);
        }
    }
}
