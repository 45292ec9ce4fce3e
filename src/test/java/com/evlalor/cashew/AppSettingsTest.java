/*
 * Checks the settings shown inside the main activity: turning push off removes the server's token
 * and stores push false, turning it on registers the same GCM token again, and clearing the cache
 * deletes cached item JSON and makes the app fetch its configuration anew.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import org.junit.Test;

public class AppSettingsTest extends BackendTest {

    /** Menu "Settings" opens the app's settings over the tabs: push toggle, cache size and clearing. */
    @Test
    public void theSettingsToggleThePushTokenAndClearTheCache() throws Exception {
        Activity activity = launch();
        SettingsSteps.runServices();
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_POSITIVE);
        // Declines the offline download offer, so no download runs during the test.
        SettingsSteps.answer("Offline mode", DialogInterface.BUTTON_NEGATIVE);
        final String device = DeviceRegistry.resolveDeviceId(activity);
        final String token = GCMRegistrar.getRegistrationId(activity);
        assertTrue(AppRunner.waitFor(() -> token.equals(server.getPushToken(device, "1")), 10000));

        shadowOf(activity).clickMenuItem(100);
        SettingsSteps.settle();
        final View settings = activity.findViewById(R.id.settings);
        // Menu item 100 shows the settings in a container of the same activity, not in a new
        // activity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_container).getVisibility());
        final String cacheTitle = SettingsSteps.prefs(settings).get(2);
        assertEquals(Arrays.asList("General", "Notifications", cacheTitle, "Offline mode: Download everything for offline use"),
                SettingsSteps.prefs(settings));
        // The size has one decimal, e.g. "Clear cache (1.4 MB)".
        assertTrue(cacheTitle, cacheTitle.matches("Clear cache \\(\\d+\\.\\d MB\\)"));

        SettingsSteps.tap(settings, "Notifications");
        assertTrue(AppRunner.waitFor(() -> server.getPushToken(device, "1") == null, 10000));
        assertEquals("{\"\":[{\"app_id\":\"1\",\"push\":false}]}", CacheStorage.getJson(CacheStorage.getPushSettingsPath()).toString());
        SettingsSteps.tap(settings, "Notifications");
        assertTrue(AppRunner.waitFor(() -> token.equals(server.getPushToken(device, "1")), 10000));

        // Only requests made after the cache is cleared are checked below.
        int requests = server.getRequestLog().size();
        SettingsSteps.tap(settings, "Clear cache");
        SettingsSteps.answer("Clear the cache?", DialogInterface.BUTTON_POSITIVE);
        // Waits, without failing on timeout, until the entry with the old cache title is gone.
        AppRunner.waitFor(() -> !SettingsSteps.prefs(settings).contains(cacheTitle), 10000);
        assertNull(CacheStorage.getJson(CacheStorage.getJsonPath("1", "tt://details/home")));
        // Clearing the cache leads to a fresh GET of app 1's configuration.
        assertTrue(server.getRequestLog().subList(requests, server.getRequestLog().size()).contains("GET /getAppConf/1/0 200"));
    }
}
