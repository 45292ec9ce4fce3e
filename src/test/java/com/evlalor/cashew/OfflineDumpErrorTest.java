/*
 * Declines the permission dialog, makes the backend deny app 1 with code 51 and accepts the
 * offline download. It then checks the failure notification and that a fresh start offers the
 * download again.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class OfflineDumpErrorTest extends BackendTest {

    /** A failed offline download is notified as such, and the next start offers it again. */
    @Test
    public void aFailedDownloadIsNotifiedAndOfferedAgain() throws Exception {
        launch();
        SettingsSteps.runServices();
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_NEGATIVE);
        // The denial is set before the download is accepted, so the download request is the one
        // that meets it.
        server.setAccessDenied("1", 51);
        SettingsSteps.answer("Download the whole app now", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.waitFor(() -> "Cashew: Offline download failed".equals(SettingsSteps.notification(-1)), 10000));
        // Access is restored before the restart, so the second start can load and reach the offer
        // again.
        server.setAccessDenied("1", 0);
        AppRunner.current.pause().stop().destroy();

        launch();
        assertTrue(AppRunner.waitFor(() -> SettingsSteps.showing("Download the whole app now") != null, 10000));
    }
}
