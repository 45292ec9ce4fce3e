/*
 * Follows an app's details screen in the launcher for a user who is not its owner: the expected
 * text, the push switch saved on the server, launching the app, clearing its disk cache and
 * removing it from the user's list. Each step waits on the server or the screen, and later steps
 * rely on earlier ones, such as the cache being non-empty only after the launch.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.evlalor.cashew.R;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.tool.DeviceRegistry;

import org.junit.Test;

public class AppDetailsTest extends LauncherTest {

    @Test
    public void detailsShowTheAppLaunchItSwitchPushClearTheCacheAndRemoveIt() {
        LauncherActivity activity = startLoggedIn("editor@example.com");
        assertTrue(waitForScreen(activity, "Cashew Sample"));
        tap(row(appList(activity, true), "Cashew Sample").findViewById(R.id.details_button));
        assertTrue(screen(activity), waitForScreen(activity,
                "Cashew Sample\nBy Demo User\nThe sample app\nThree tabs: two lists and a web page.\nCache: 0.0 MB\nNotifications"));
        assertTrue(activity.findViewById(R.id.remove).isShown());

        // The push switch
        CompoundButton push = (CompoundButton) ((ViewGroup) activity.findViewById(R.id.notifications_container)).getChildAt(0);
        // Push starts off; the click must reach the server, which keys the state by device id,
        // user and the app id "1" also used by the cache checks.
        assertFalse(push.isChecked());
        push.performClick();
        String device = DeviceRegistry.getDeviceInfo(activity).deviceId;
        assertTrue(AppRunner.waitFor(() -> Boolean.TRUE.equals(server.getNotificationState(device, "editor@example.com", "1")), 10000));

        // Launch from the details; the app's files then take cache space, which Clear cache frees
        tap(activity.findViewById(R.id.launch));
        // peekNextStartedActivity leaves the intent in the queue for openStarted to take.
        assertTrue(AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Activity app = openStarted();
        assertTrue(waitForScreen(app, "Welcome"));
        app.onBackPressed();
        backToLauncher(app);
        // The switch must still be on after returning from the launched app.
        assertTrue(push.isChecked());
        assertTrue(CacheStorage.getDiskSize("1") > 0);
        tap(activity.findViewById(R.id.cache_clear));
        assertTrue(AppRunner.waitFor(() -> CacheStorage.getDiskSize("1") == 0, 10000));
        assertTrue(waitForScreen(activity, "Cache: 0.0 MB"));

        // Remove from my list (not the owner)
        tap(activity.findViewById(R.id.remove));
        // Remove asks for confirmation with the not-owner message; after Yes the list shows its
        // empty text.
        assertTrue(waitForDialog(activity.getString(R.string.app_desc_unshare_self)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(activity), waitForScreen(activity, activity.getString(R.string.user_apps_empty)));
        assertFalse(screen(activity).contains("By Demo User"));
    }
}
