/*
 * Checks the notification question on first start: declining it stores push off for app 1 and
 * registers no push token, and a fresh launch doesn't ask again.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.tool.DeviceRegistry;

import org.junit.Test;

public class AllowNotificationsTest extends BackendTest {

    /** The first start asks whether to allow notifications; "No" is kept and not asked again. */
    @Test
    public void theFirstStartAsksOnceAndNoKeepsPushOff() throws Exception {
        Activity first = launch();
        SettingsSteps.runServices();
        SettingsSteps.answer("Allow this app to send you notifications?", DialogInterface.BUTTON_NEGATIVE);
        // The push settings file lists app 1 with push false under the empty key.
        assertEquals("{\"\":[{\"app_id\":\"1\",\"push\":false}]}", CacheStorage.getJson(CacheStorage.getPushSettingsPath()).toString());
        assertNull(server.getPushToken(DeviceRegistry.resolveDeviceId(first), "1"));
        // Runs the first activity through pause, stop and destroy so the next launch starts anew.
        AppRunner.current.pause().stop().destroy();

        launch();
        SettingsSteps.settle();
        assertNull(SettingsSteps.showing("Allow this app"));
    }
}
