/*
 * Holds the Evernote client settings and some last-used view values in static fields shared by the
 * whole process. The configure method reads key, secret, host and pictureWidth from a JSON object,
 * and clear resets the three strings. The getters return whatever the last of those calls left
 * behind.
 */
package com.evlalor.cashew.item.evernote;

import org.json.JSONObject;

public final class EvernoteConfig {
    private static boolean configured = false;
    private static String key; private static String secret; private static String host; private static int pictureWidth;
    /**
     * These three ints are set and read on their own and are never touched by configure or clear;
     * lastMode has a setter but no getter.
     */
    private static int lastOption; private static int lastState; private static int lastMode;

    public static void configure(JSONObject jSONObject) {
        key = jSONObject.optString("key", "");
        secret = jSONObject.optString("secret", "");
        host = jSONObject.optString("host", "");
        pictureWidth = jSONObject.optInt("pictureWidth", 0);
        // Missing fields default to "" or 0, so configuration counts as valid only when all four
        // are present and usable. For example, {"key":"k","secret":"s","host":"h"} has no
        // pictureWidth, so the width is 0 and configured is false.
        configured = !key.equals("") && !secret.equals("") && !host.equals("") && pictureWidth > 0;
    }

    public static void clear() {
        // Leaves pictureWidth as it was; the getters return null and isConfigured false until
        // configure runs again.
        secret = key = host = null;
        configured = false;
    }

    public static boolean isConfigured() {
        return configured;
    }

    public static String getKey() {
        return key;
    }

    public static String getSecret() {
        return secret;
    }

    public static String getHost() {
        return host;
    }

    public static int getPictureWidth() {
        return pictureWidth;
    }

    public static int getLastOption() {
        return lastOption;
    }

    public static void setLastOption(int pLastOption) {
        lastOption = pLastOption;
    }

    public static int getLastState() {
        return lastState;
    }

    public static void setLastState(int pLastState) {
        lastState = pLastState;
    }

    public static void setLastMode(int pLastMode) {
        lastMode = pLastMode;
    }
}
