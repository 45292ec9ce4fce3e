/*
 * Checks the separate settings activity: after push is allowed and the offline download finishes,
 * tapping Notifications turns push off and removes the server's token, and tapping Offline mode
 * finds the content unchanged.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.settings.app.AppSettingsActivity;
import com.evlalor.cashew.tool.DeviceRegistry;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppSettingsActivityTest extends BackendTest {

    /** Below API 11 the menu opens AppSettingsActivity: push checkbox, and the offline entry after a download. */
    @Test
    public void theSettingsActivityTogglesPushAndFindsTheDownloadUpToDate() throws Exception {
        final Activity activity = launch();
        SettingsSteps.runServices();
        // Allows push and accepts the offer to download the whole app for offline use.
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_POSITIVE);
        SettingsSteps.answer("Download the whole app now", DialogInterface.BUTTON_POSITIVE);
        // Id -1 is the progress notification, and its finished text marks the end of the download.
        assertTrue(AppRunner.waitFor(() -> "Cashew: Content is ready for offline use".equals(SettingsSteps.notification(-1)), 10000));

        // as CashewActivity's menu item 100 does below API 11
        Activity settings = Robolectric.buildActivity(AppSettingsActivity.class, new Intent(activity, AppSettingsActivity.class)).setup().get();
        final View root = settings.getWindow().getDecorView();
        // The third entry is the cache size title, whose number varies, so it is taken from the
        // list itself.
        assertEquals(Arrays.asList("General", "Notifications: Notifications are on", SettingsSteps.prefs(root).get(2),
                "Offline mode: Download everything for offline use"), SettingsSteps.prefs(root));
        SettingsSteps.tap(root, "Notifications");
        assertTrue(AppRunner.waitFor(() -> server.getPushToken(DeviceRegistry.resolveDeviceId(activity), "1") == null, 10000));
        assertEquals("Notifications: Notifications are off", SettingsSteps.prefs(root).get(1));

        SettingsSteps.tap(root, "Offline mode");
        assertTrue(AppRunner.waitFor(() -> SettingsSteps.showing("The offline content is up to date.") != null, 10000));
        // The server answered the HEAD check with 304 Not Modified, which matches the up-to-date
        // message.
        assertTrue(server.getRequestLog().contains("HEAD /getFullApp/1 304"));
        // Android refuses a dialog window without the activity's token (BadTokenException)
        assertNotNull(SettingsSteps.showing("up to date").getWindow().getAttributes().token);
    }
}
