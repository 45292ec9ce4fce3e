/*
 * Starts a registered launcher, saves a Box account and adds the settings fragment the way the
 * launcher's menu does. It then walks the settings list: it turns on launcher notifications, turns
 * on one app's notifications from the My apps screen and removes the saved Box account from its
 * service screen. Each switch is checked on the server, and the app switch is also checked in the
 * local push settings file.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.settings.launcher.ShakerFragment;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class LauncherSettingsTest extends BackendTest {

    /** The launcher's settings (API 11+ fragments): launcher and per-app notifications, saved service accounts. */
    @Test
    public void theLauncherSettingsSwitchNotificationsAndRemoveAccounts() throws Exception {
        LauncherActivity launcher = SettingsSteps.launchRegistered(server.baseUrl());
        final String device = DeviceRegistry.resolveDeviceId(launcher);
        // With no app id the server stores the device-wide token, which must match GCM's
        // registration.
        assertEquals(GCMRegistrar.getRegistrationId(launcher), server.getPushToken(device, null));
        new AuthCache("box.net").addApp("ann@example.com", "1", new JSONObject());

        // as LauncherActivity's settings menu does from API 11
        launcher.getFragmentManager().beginTransaction().add(R.id.settings, new ShakerFragment()).commit();
        // The container starts hidden, so the fragment is only shown once this makes the container
        // visible.
        launcher.findViewById(R.id.settings_container).setVisibility(View.VISIBLE);
        // Lets the fragment commit and its list build before the list is read.
        SettingsSteps.settle();
        View settings = launcher.findViewById(R.id.settings);
        assertEquals(Arrays.asList("Notifications", "Cashew: Notifications are off", "My apps", "Service accounts",
                "Box: Accounts saved on this device", "Evernote: Accounts saved on this device"), SettingsSteps.prefs(settings));
        SettingsSteps.tap(settings, "Cashew");
        assertTrue(AppRunner.waitFor(() -> Boolean.TRUE.equals(server.getNotificationState(device, "demo@example.com", null)), 10000));

        SettingsSteps.tap(settings, "My apps");
        assertEquals(Arrays.asList("Notifications", "Cashew Sample", "Team Notes"), SettingsSteps.prefs(settings));
        SettingsSteps.tap(settings, "Team Notes");
        assertTrue(AppRunner.waitFor(() -> Boolean.TRUE.equals(server.getNotificationState(device, "demo@example.com", "2")), 10000));
        // The local push settings map each account to a list of app entries, and only app 2,
        // switched here, appears.
        assertEquals("{\"demo@example.com\":[{\"app_id\":\"2\",\"push\":true}]}", CacheStorage.getJson(CacheStorage.getPushSettingsPath()).toString());

        // Leaves the My apps screen so that the top settings list, with its Box row, shows again.
        launcher.getFragmentManager().popBackStackImmediate();
        SettingsSteps.tap(settings, "Box");
        assertEquals(Arrays.asList("Services", "ann@example.com"), SettingsSteps.prefs(settings));
        SettingsSteps.tap(settings, "ann@example.com");
        assertEquals(Arrays.asList("Services"), SettingsSteps.prefs(settings));
        assertEquals(0, new AuthCache("box.net").getItems().length());
    }
}
