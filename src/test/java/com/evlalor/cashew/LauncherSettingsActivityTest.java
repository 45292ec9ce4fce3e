/*
 * Starts a registered launcher, saves an Evernote account and drives LauncherSettingsActivity. Its
 * Cashew entry turns on launcher-wide notifications, while My apps and Evernote each start a list
 * activity told apart by the type extra. Tapping the saved account in that list deletes it.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.settings.launcher.LauncherSettingsActivity;
import com.evlalor.cashew.tool.DeviceRegistry;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherSettingsActivityTest extends BackendTest {

    /** Below API 11 the launcher opens LauncherSettingsActivity, which opens the push and account lists by "type". */
    @Test
    public void theSettingsActivitiesSwitchNotificationsAndRemoveAccounts() throws Exception {
        LauncherActivity launcher = SettingsSteps.launchRegistered(server.baseUrl());
        final String device = DeviceRegistry.resolveDeviceId(launcher);
        // Seeds one saved Evernote account for the account list to show.
        new AuthCache("evernote").addApp("ann", "1", new JSONObject());

        Activity settings = Robolectric.buildActivity(LauncherSettingsActivity.class, new Intent(launcher, LauncherSettingsActivity.class)).setup().get();
        View root = settings.getWindow().getDecorView();
        SettingsSteps.tap(root, "Cashew");
        // A null app id stands for the launcher's own notification setting.
        assertTrue(AppRunner.waitFor(() -> Boolean.TRUE.equals(server.getNotificationState(device, "demo@example.com", null)), 10000));

        SettingsSteps.tap(root, "My apps");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("type", 0));
        // The started intent is followed to reach the list activity's window.
        View push = AppRunner.follow(next).getWindow().getDecorView();
        assertEquals(Arrays.asList("Notifications", "Cashew Sample", "Team Notes"), SettingsSteps.prefs(push));
        SettingsSteps.tap(push, "Cashew Sample");
        // Switching Cashew Sample on is stored on the server under its app id, 1.
        assertTrue(AppRunner.waitFor(() -> Boolean.TRUE.equals(server.getNotificationState(device, "demo@example.com", "1")), 10000));

        SettingsSteps.tap(root, "Evernote");
        next = shadowOf(settings).getNextStartedActivity();
        // Type 2 selects the account list, where type 1 selected the push list.
        assertEquals(2, next.getIntExtra("type", 0));
        View accounts = AppRunner.follow(next).getWindow().getDecorView();
        assertEquals(Arrays.asList("Services", "ann"), SettingsSteps.prefs(accounts));
        // Tapping an account removes it from the list and from the shared cache.
        SettingsSteps.tap(accounts, "ann");
        assertEquals(Arrays.asList("Services"), SettingsSteps.prefs(accounts));
        assertEquals(0, new AuthCache("evernote").getItems().length());
    }
}
