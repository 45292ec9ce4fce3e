/* Stand-in for Google Play services (common): the availability check. These stand-ins are the services, so they are always there. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Availability check of Google Play services. */
public final class GooglePlayServicesUtil {
    /** The status the check answers when the services can be used (ConnectionResult.SUCCESS). */
    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    /** Returns 0 (SUCCESS): the stand-in services ship with the app. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** Returns a dialog telling the user about a failed check, or null when errorCode is SUCCESS. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == SUCCESS)
            return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
