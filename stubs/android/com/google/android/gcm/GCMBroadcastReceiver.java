/*
 * Stand-in for the Google Cloud Messaging client library (no Google server here): the receiver
 * that takes the REGISTRATION and RECEIVE broadcasts and passes them on to the app's GCM intent
 * service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's GCM intent service with each broadcast it receives.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(serviceIntent);
    }

    /** The service is looked for as GCMIntentService in the app's package unless overridden. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
