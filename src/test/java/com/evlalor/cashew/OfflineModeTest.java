/*
 * Accepts the offered offline download and checks its ready notification, that its tap opens
 * InitActivity and that the backend served the full app. It then restarts offline and checks that
 * the cached tabs and first list show without any new request.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class OfflineModeTest extends BackendTest {

    /** The offered offline download caches the app with a notification; the app then opens without network. */
    @Test
    public void theOfferedDownloadCachesTheAppForOfflineUse() throws Exception {
        launch();
        SettingsSteps.runServices();
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_NEGATIVE);
        SettingsSteps.answer("Download the whole app now so that it can be used offline?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.waitFor(() -> "Cashew: Content is ready for offline use".equals(SettingsSteps.notification(-1)), 10000));
        assertEquals(InitActivity.class.getName(), SettingsSteps.tapIntent(-1).getComponent().getClassName());
        assertTrue(server.getRequestLog().contains("GET /getFullApp/1 200"));
        // The first activity is torn down fully, so the next launch is a new start rather than a
        // resume.
        AppRunner.current.pause().stop().destroy();

        setOnline(false);
        // The log size is taken once the device is offline, so any later request would show up as
        // growth.
        int requests = server.getRequestLog().size();
        Activity offline = launch();
        assertTrue(screen(offline), screen(offline).contains("Home\nMore\nAbout"));
        assertTrue(screen(offline), screen(offline).contains("Welcome"));
        // An unchanged count shows that the offline start read only cached data.
        assertEquals(requests, server.getRequestLog().size());
    }
}
