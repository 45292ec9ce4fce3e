/*
 * Grants the permission dialog, sends two GCM messages for app 1 and checks that each gets its own
 * notification, keyed by its id. It then stops the running activity, starts InitActivity from the
 * first notification's tap intent and follows it into the app. There the message must show once in
 * an alert, and after the alert is answered, a pause and resume must not show it again.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushMessageTest extends BackendTest {

    /** Each push message shows its notification; a tap on the older one opens the app, which shows its message once. */
    @Test
    public void aMessageIsNotifiedAndShownOnceFromItsOwnNotification() throws Exception {
        Activity activity = launch();
        SettingsSteps.runServices();
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_POSITIVE);
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("id", "6").putExtra("app_id", "1").putExtra("message", "Doors open at nine"));
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("id", "7").putExtra("app_id", "1").putExtra("message", "Bar closes at two"));
        SettingsSteps.runServices();
        assertEquals("New message from Cashew: Doors open at nine", SettingsSteps.notification(6));
        assertEquals("New message from Cashew: Bar closes at two", SettingsSteps.notification(7));

        // The activity is paused and stopped but not destroyed, so the tap comes while the app is
        // still alive.
        AppRunner.current.pause().stop();
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class, SettingsSteps.tapIntent(6)).create();
        // The service URL is set after create, as SettingsSteps.launchLauncher also does, so the
        // app talks to the test backend.
        AppConfig.settings.serviceUrl = server.baseUrl();
        // InitActivity starts the next activity itself, and follow drives that started intent on.
        AppRunner.follow(shadowOf(init.get()).getNextStartedActivity());
        SettingsSteps.settle();
        assertNotNull(SettingsSteps.showing("Doors open at nine"));
        // The dialog's texts come one per line: the app name, the message, then its OK button.
        assertEquals("Cashew\nDoors open at nine\nOK\n", AppRunner.texts(SettingsSteps.showing("Doors open").getWindow().getDecorView()));
        SettingsSteps.answer("Doors open at nine", DialogInterface.BUTTON_POSITIVE);

        // Resuming the current activity must not bring the answered message back.
        AppRunner.current.pause().resume();
        SettingsSteps.settle();
        assertNull(SettingsSteps.showing("Doors open at nine"));
    }
}
