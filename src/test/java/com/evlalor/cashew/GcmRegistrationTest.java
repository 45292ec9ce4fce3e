/*
 * Launches the app and checks the device record the server received, then lets GCM registration
 * run. Allowing push in the dialog sends the token to the server for app 1, and an unregistered
 * broadcast then clears both the local registration and the server's token.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;

public class GcmRegistrationTest extends BackendTest {

    /** The start registers the device and GCM; allowing push sends the token, and unregistering removes it. */
    @Test
    public void theStartRegistersTheDeviceAndThePushToken() throws Exception {
        final Activity activity = launch();
        final String device = DeviceRegistry.resolveDeviceId(activity);
        JSONObject infos = server.getDevice(device);
        assertEquals("Android", infos.getString("systemName"));
        assertEquals("mobile", infos.getString("deviceType"));

        SettingsSteps.runServices();
        final String token = GCMRegistrar.getRegistrationId(activity);
        // The registration id begins with the configured sender id followed by a colon.
        assertTrue(token, token.startsWith(activity.getString(R.string.gcm_sender_id) + ":"));
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.waitFor(() -> token.equals(server.getPushToken(device, "1")), 10000));

        // A REGISTRATION intent whose unregistered extra names this package is GCM's answer to
        // unregistering.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(activity.getPackageName()).putExtra("unregistered", activity.getPackageName()));
        SettingsSteps.runServices();
        assertFalse(GCMRegistrar.isRegistered(activity));
        // Unregistering also removes the token from the server.
        assertNull(server.getPushToken(device, "1"));
    }
}
