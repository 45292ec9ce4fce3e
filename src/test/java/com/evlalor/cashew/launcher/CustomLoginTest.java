/*
 * Logs in on the custom launcher's password-only login tab and checks that the user's apps tab
 * then appears and lists an app.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A custom launcher for one account (values-mcc002): the login tab asks for the password only. */
@Config(qualifiers = "mcc002")
public class CustomLoginTest extends LauncherTest {

    @Test
    public void theAccountOfACustomLauncherLogsInWithItsPassword() {
        LauncherActivity activity = start();
        assertFalse(activity.findViewById(R.id.EditText_username).isShown());
        type(activity, R.id.EditText_password, "secret");
        // No e-mail is typed, yet the login button is enabled by the password alone.
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        tap(activity.findViewById(R.id.login));
        assertTrue(screen(activity), waitForScreen(activity, "My apps\nDemo apps"));
        assertTrue(waitForScreen(activity, "Team Notes"));
    }
}
