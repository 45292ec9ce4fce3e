/*
 * Opens apps from the launcher's lists and returns from them with Back. It checks that a denied
 * app shows a dialog and starts nothing, and that sessions expiring while an app opens close the
 * app with the token error and log the user out. tapAndWait() and openStarted() must run in that
 * order: the first waits for the start to be recorded, the second follows it.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class LaunchAppTest extends LauncherTest {

    /**
     * Waits up to 10 s for the launcher to record a started activity, so openStarted() has an
     * intent to follow.
     */
    private void tapAndWait(LauncherActivity activity, boolean userApps, String title) {
        tapRow(appList(activity, userApps), title);
        assertTrue(AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
    }

    @Test
    public void aTappedAppOpensBackReturnsAndItsErrorsShow() {
        LauncherActivity activity = start();
        assertTrue(waitForScreen(activity, "Cashew Sample"));

        // While access to app "1" is denied, the tap shows the denial dialog and no activity is
        // started; setting 0 at the next step lets the same tap open the app.
        server.setAccessDenied("1", 52);
        tapRow(appList(activity, false), "Cashew Sample");
        assertTrue(waitForDialog(activity.getString(R.string.app_access_denied)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);

        server.setAccessDenied("1", 0);
        tapAndWait(activity, false, "Cashew Sample");
        Activity app = openStarted();
        assertTrue(app instanceof CashewActivity);
        assertTrue(screen(app), waitForScreen(app, "Home\nMore\nAbout"));
        assertTrue(screen(app), waitForScreen(app, "Welcome"));
        app.onBackPressed();
        backToLauncher(app);
        // Leaving the app with Back sets no result in AppConfig.
        assertFalse(AppConfig.hasResultSet());

        // The session ends while an app opens: the app closes with the token error, which logs out
        logIn(activity, "demo@example.com", "secret");
        assertTrue(waitForScreen(activity, "Team Notes"));
        tapAndWait(activity, true, "Team Notes");
        // Sessions are expired after the start is recorded but before the app is opened, so the
        // app's own requests meet the expired token.
        server.expireSessions("demo@example.com");
        app = openStarted();
        assertTrue(waitForDialog(app.getString(R.string.oauth_token_error)));
        answer(AlertDialog.BUTTON_POSITIVE);
        backToLauncher(app);
        // Answering the token error returns to the launcher on the login tab, logged out.
        assertTrue(screen(activity), waitForScreen(activity, "Log in\nDemo apps"));
        assertFalse(DataManager.isLoggedIn());
    }
}
