package com.dornelor.lib;

import android.Manifest;
import android.content.Context;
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
            String appServerUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            context.getCacheDir();
            Properties theReport = ApkReport.buildReport(appKey, appServerUrl);
            // Any build type other than exactly "release", including null, is marked as dev.
            if (!"release".equals(buildType)) {
                theReport.put("dev", "1");
            }
            Properties deviceReport1 = new Properties();
            // A failure while collecting leaves deviceReport1 partly filled, and it is still sent.
            try {
                DeviceReporter.collectDeviceInfo(context, deviceReport1);
            }
            catch (Exception ignored) {
            }
            // The array order matters: checkHashAndReport uses element 0 for the hash check and
            // element 1 for the POST.
            ReportTask task = new ReportTask();
            task.execute(new Properties[]{theReport, deviceReport1});
        }
        catch (Exception ignored) {
        }
    }

    private static void collectDeviceInfo(Context context, Properties deviceReport) {
        int perm;
        for (Field field : Manifest.permission.class.getDeclaredFields()) {
            String permName = field.getName();
            String fullPermName = "android.permission." + permName;
            // 0 is PackageManager.PERMISSION_GRANTED. Only granted permissions are added, keyed by
            // the short constant name.
            if ((perm = context.checkCallingOrSelfPermission(fullPermName)) != 0) continue;
            deviceReport.put(permName, "TRUE");
        }
        deviceReport.put("ANDROID_ID", "android_id");
        deviceReport.put("MODEL", Build.MODEL);
        deviceReport.put("PRODUCT", Build.PRODUCT);
        try {
            // Build.VERSION.SDK is a string. A non-numeric value also skips MANUFACTURER.
            int iVal = Integer.parseInt(Build.VERSION.SDK);
            deviceReport.put("VERSION", iVal);
            String manufact = Build.MANUFACTURER;
            deviceReport.put("MANUFACTURER", manufact);
        }
        catch (Exception ignored) {
        }
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService("phone");
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // The telephony device ID is used only when the secure setting is null. With neither
        // value, no device_id key is written.
        if (deviceId == null) {
            deviceId = telMgr.getDeviceId();
        }
        if (deviceId != null) {
            deviceReport.put("device_id", deviceId);
        }
        deviceReport.containsKey("CAMERA");
    }
}
