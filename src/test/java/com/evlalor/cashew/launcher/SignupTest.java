/*
 * Signs up through the account screen. Bad addresses, used addresses and short passwords are
 * refused with the server's messages while the screen stays open. An account that needs mail
 * confirmation cannot log in yet, and one that needs none is logged in as soon as the screen
 * closes. The test server's activation setting chooses between the two success paths.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.evlalor.cashew.R;
import com.evlalor.cashew.api.DataManager;

import org.junit.Test;

public class SignupTest extends LauncherTest {

    /**
     * Each submit first shows a dialog that contains the typed address; answering yes sends the
     * request, and the server's answer then shows in a second dialog.
     */
    private static void signUp(Activity screen, String email, String password) {
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        tap(screen.findViewById(R.id.signup_confirm));
        assertTrue(waitForDialog(email));
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void theServersRefusalsShowTheirMessagesAndANewAccountLogsIn() {
        LauncherActivity activity = start();
        tap(activity.findViewById(R.id.signup));
        Activity signup = openStarted();
        assertTrue(signup instanceof AccountManagementActivity);

        // An address without "@" is refused; the screen stays open, so the same screen is reused
        // for every attempt.
        signUp(signup, "not-an-address", "secret1");
        assertTrue(waitForDialog(signup.getString(R.string.signup_error_email_incorrect)));
        answer(AlertDialog.BUTTON_POSITIVE);
        signUp(signup, "demo@example.com", "secret1");
        assertTrue(waitForDialog(signup.getString(R.string.signup_error_email_used)));
        answer(AlertDialog.BUTTON_POSITIVE);
        // A three-character password is refused by length.
        signUp(signup, "new@example.com", "123");
        assertTrue(waitForDialog(signup.getString(R.string.signup_error_pasword_length)));
        answer(AlertDialog.BUTTON_POSITIVE);

        // An account to confirm by mail can't log in yet
        server.setActivationRequired(true);
        // With activation required, signing up succeeds but only sends a confirmation mail to the
        // new address.
        signUp(signup, "new@example.com", "secret1");
        assertTrue(waitForDialog(signup.getString(R.string.signup_succeed_confirmation_required)));
        answer(AlertDialog.BUTTON_POSITIVE);
        backToLauncher(signup);
        assertTrue(server.getMails().toString(), server.getMails().toString().contains("new@example.com"));
        logIn(activity, "new@example.com", "secret1");
        // The launcher refuses to log in the unconfirmed account and shows the activation message.
        assertTrue(waitForDialog(activity.getString(R.string.login_error_activation_required)));
        answer(AlertDialog.BUTTON_POSITIVE);

        // "YES": the new account is logged in at once
        server.setActivationRequired(false);
        tap(activity.findViewById(R.id.signup));
        signup = openStarted();
        signUp(signup, "other@example.com", "secret2");
        assertTrue(waitForDialog(signup.getString(R.string.signup_succeed)));
        answer(AlertDialog.BUTTON_POSITIVE);
        backToLauncher(signup);
        // Without activation, closing the signup screen leaves the launcher logged in as the new
        // address.
        assertTrue(screen(activity), waitForScreen(activity, "My apps\nDemo apps"));
        assertTrue(DataManager.isLoggedIn());
        assertTrue(DataManager.getUserEmail().equals("other@example.com"));
    }
}
