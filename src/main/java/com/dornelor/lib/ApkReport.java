package com.dornelor.lib;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Builds the APK report sent to the hash check: the digests of the installed APK file, the app key
 * and the file's size.
 */
final class ApkReport {
    static Properties buildReport(String appKey, String apkPath) throws IOException, NoSuchAlgorithmException {
        File apk = new File(apkPath);
        Properties report = new Properties();
        report.put("sha1", FileDigests.sha1Hex(apk));
        report.put("md5", FileDigests.md5Hex(apk));
        report.put("sha256", FileDigests.sha256Hex(apk));
        report.put("app_key", appKey);
        report.put("size", String.valueOf(apk.length()));
        return report;
    }
}
