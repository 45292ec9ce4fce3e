/*
 * Asks for a new password first with an address the server does not know, which shows an error
 * dialog, and then with a known one, which shows success. It reads the new password from the first
 * mail the server recorded and logs in with it.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.evlalor.cashew.R;

import org.junit.Test;

public class ForgotPasswordTest extends LauncherTest {

    @Test
    public void anUnknownEmailIsRefusedAKnownOneGetsANewPasswordThatLogsIn() {
        LauncherActivity activity = start();
        tap(activity.findViewById(R.id.forgot_password));
        // openStarted() follows the intent the launcher started for the tap and pauses and stops
        // the launcher.
        Activity screen = openStarted();

        type(screen, R.id.email, "nobody@example.com");
        tap(screen.findViewById(R.id.forgot_password_confirm));
        assertTrue(waitForDialog(screen.getString(R.string.forgot_password_error_no_email)));
        answer(AlertDialog.BUTTON_POSITIVE);

        type(screen, R.id.email, "editor@example.com");
        tap(screen.findViewById(R.id.forgot_password_confirm));
        assertTrue(waitForDialog(screen.getString(R.string.forgot_password_succeed)));
        answer(AlertDialog.BUTTON_POSITIVE);
        // backToLauncher() requires the screen to be finishing, which answering the success dialog
        // brings about.
        backToLauncher(screen);

        // The new password is taken as the last space-separated word of the mail body; a body
        // ending in anything else breaks the login.
        String mail = server.getMails().get(0).optString("body");
        logIn(activity, "editor@example.com", mail.substring(mail.lastIndexOf(' ') + 1));
        assertTrue(screen(activity), waitForScreen(activity, "My apps\nDemo apps"));
    }
}
