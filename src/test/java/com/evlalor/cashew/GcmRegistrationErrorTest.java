/*
 * Checks that a push choice made while GCM registration has failed is not lost. An error broadcast
 * leaves the device unregistered, and allowing push then sends nothing. A later successful
 * registration broadcast makes the server receive the token for app 1.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

public class GcmRegistrationErrorTest extends BackendTest {

    /** GCM first answers an error: the push choice made meanwhile is kept and sent once a registration arrives. */
    @Test
    public void aChoiceMadeBeforeTheRegistrationIsSentWhenItArrives() throws Exception {
        final Activity activity = launch();
        final String device = DeviceRegistry.resolveDeviceId(activity);
        // GCM's answer to the start's registration comes later; an error comes first
        final Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(activity.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // Runs the queued services so GCM's handling of the broadcast finishes before the asserts.
        SettingsSteps.runServices();
        assertFalse(GCMRegistrar.isRegistered(activity));

        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_POSITIVE);
        // No registration exists yet, so the server holds no token for app 1.
        assertNull(server.getPushToken(device, "1"));

        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(activity.getPackageName()).putExtra("registration_id", registration.getStringExtra("registration_id")));
        SettingsSteps.runServices();
        assertTrue(AppRunner.waitFor(() -> registration.getStringExtra("registration_id").equals(server.getPushToken(device, "1")), 10000));
    }
}
