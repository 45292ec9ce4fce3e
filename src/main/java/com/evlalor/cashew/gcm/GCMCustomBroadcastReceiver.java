/*
 * Points the GCM library's receiver, by full class name, at GCMIntentService in this package; the
 * string must match that class's name.
 */
package com.evlalor.cashew.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMCustomBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected final String getGCMIntentServiceClassName(Context context) {
        return "com.evlalor.cashew.gcm.GCMIntentService";
    }
}
