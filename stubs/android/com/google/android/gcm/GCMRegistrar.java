/*
 * Stand-in for the Google Cloud Messaging client library (no Google server here): registration
 * makes a registration id on the device and delivers it to the app's own GCM receiver, as a
 * REGISTRATION broadcast, which hands it to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Registers the device for push messages and keeps its registration id.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String PREFERENCES = "gcm_registrar";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    /** Every device can take push messages here, so there is nothing to check. */
    public static void checkDevice(Context context) {
    }

    /** The receiver and service entries are read by Android itself, so there is nothing to check. */
    public static void checkManifest(Context context) {
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Returns the stored registration id, or "" before the first registration. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean registered) {
        preferences(context).edit().putBoolean(KEY_ON_SERVER, registered).commit();
    }

    /**
     * Makes a new registration id for these senders and broadcasts it to this package; an empty
     * sender id is answered with the error INVALID_SENDER instead.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        boolean valid = senderIds.length > 0;
        for (String senderId : senderIds) {
            valid &= !TextUtils.isEmpty(senderId);
        }
        if (valid) {
            intent.putExtra("registration_id", TextUtils.join(",", senderIds) + ":" + UUID.randomUUID());
        } else {
            intent.putExtra("error", "INVALID_SENDER");
        }
        context.sendBroadcast(intent);
    }

    /** Called by the intent service when a registration or unregistration has arrived. */
    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId)
                .putBoolean(KEY_ON_SERVER, false).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
