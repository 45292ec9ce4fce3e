/*
 * Checks the launcher's first screen: the login tab with the demo apps loaded from the server, the
 * settings panel opened from the menu and closed with Back, and a push message delivered as a new
 * intent shown in a dialog.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evlalor.cashew.R;

import org.junit.Test;

public class LauncherStartTest extends LauncherTest {

    @Test
    public void theLauncherStartsOnTheLoginTabWithTheDemoAppsItsSettingsAndPushMessages() {
        LauncherActivity activity = start();
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Log in\nDemo apps"));
        assertTrue(screen, activity.findViewById(R.id.EditText_username).isShown());
        assertTrue(waitForScreen(activity, "Cashew Sample\nThe sample app"));
        // The demo apps are requested before anyone logs in; the request log shows the call and
        // its 200 status.
        assertTrue(server.getRequestLog().toString(), server.getRequestLog().contains("GET /getDemoApps/com.evlalor.cashew 200"));

        // The settings open above the tabs; Back closes them
        menu(activity, 100);
        // Menu item 100 shows the settings container over the tabs.
        assertTrue(activity.findViewById(R.id.settings_container).isShown());
        assertTrue(screen(activity), waitForScreen(activity, activity.getString(R.string.settings_notifications_user_apps)));
        assertTrue(menuTitles(activity).contains(activity.getString(R.string.close)));
        // Back closes the settings and keeps the launcher running.
        activity.onBackPressed();
        assertFalse(activity.findViewById(R.id.settings_container).isShown());

        // A push message opens the launcher again (InitActivity forwards it), which shows it
        launcher.newIntent(new Intent(activity, LauncherActivity.class)
                .putExtra("notificationMessage", "New notes").putExtra("notificationAppId", "1"));
        // newIntent delivers the intent to the running launcher; the dialog shows the title of app
        // "1" above the message.
        assertTrue(dialogText(), waitForDialog("Cashew Sample\nNew notes"));
    }
}
