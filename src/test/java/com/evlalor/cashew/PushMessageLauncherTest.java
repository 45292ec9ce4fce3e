/*
 * In a launcher build logged in as the demo user, a GCM receive broadcast for app 2 becomes
 * notification 8. The notification is titled with that app's name, Team Notes, and its tap starts
 * InitActivity with the message and app id as extras.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evlalor.cashew.launcher.LauncherActivity;

import org.junit.Test;

public class PushMessageLauncherTest extends BackendTest {

    /** In the launcher a message names the user's app it is about; its tap hands the message to the launcher. */
    @Test
    public void aMessageNamesTheAppAndItsTapCarriesTheMessage() throws Exception {
        LauncherActivity launcher = SettingsSteps.launchLauncher(server.baseUrl());
        SettingsSteps.logIn(launcher, "demo@example.com", "secret");
        // The broadcast imitates GCM, and its id extra becomes the notification id, which is why 8
        // is looked up below.
        launcher.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("id", "8").putExtra("app_id", "2").putExtra("message", "New notes"));
        // runServices delivers the broadcast and runs the GCM service it starts, which posts the
        // notification.
        SettingsSteps.runServices();
        assertEquals("New message from Team Notes: New notes", SettingsSteps.notification(8));
        Intent tap = SettingsSteps.tapIntent(8);
        assertEquals(InitActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("New notes", tap.getStringExtra("notificationMessage"));
        assertEquals("2", tap.getStringExtra("notificationAppId"));
    }
}
