package com.evlalor.cashew.gcm;

import android.content.Context;

import com.google.android.a.b;

public class GCMCustomBroadcastReceiver extends b {

    @Override
    protected final String a(Context context) {
        // Returns the fully qualified name of GCMIntentService in this package. It must be updated
        // if that class is renamed or moved.
        return "com.evlalor.cashew.gcm.GCMIntentService";
    }
}
