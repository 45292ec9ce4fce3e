/*
 * Walks a logged-in user through the password and email screens opened from the launcher's account
 * menu, checking each refusal and success dialog. The helpers fill the form, confirm, wait for the
 * expected dialog and dismiss it, so one screen serves several attempts in a row. Order matters:
 * the password becomes newsecret before the email changes check it, and the expired session at the
 * end is the one for the new email.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.evlalor.cashew.R;

import org.junit.Test;

public class AccountChangeTest extends LauncherTest {

    private static void changePassword(Activity screen, String old, String next, int message) {
        type(screen, R.id.old_password, old);
        type(screen, R.id.new_password, next);
        tap(screen.findViewById(R.id.password_update_confirm));
        assertTrue(waitForDialog(screen.getString(message)));
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Two dialogs are expected: first one containing the typed email, then the outcome message.
     */
    private static void changeEmail(Activity screen, String email, String password, int message) {
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        tap(screen.findViewById(R.id.email_update_confirm));
        assertTrue(waitForDialog(email));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitForDialog(screen.getString(message)));
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void thePasswordAndTheEmailChangeFromTheAccountMenuAndTheirRefusalsShow() {
        LauncherActivity activity = startLoggedIn("demo@example.com");

        menu(activity, 101);
        Activity screen = openStarted();
        changePassword(screen, "wrong", "newsecret", R.string.password_update_error_old);
        changePassword(screen, "secret", "123", R.string.password_update_error_new);
        changePassword(screen, "secret", "newsecret", R.string.password_update_succeed);
        backToLauncher(screen);

        menu(activity, 102);
        screen = openStarted();
        changeEmail(screen, "editor@example.com", "newsecret", R.string.signup_error_email_used);
        changeEmail(screen, "demo2@example.com", "secret", R.string.email_update_error_password);
        changeEmail(screen, "demo2@example.com", "newsecret", R.string.email_update_succeed);
        backToLauncher(screen);

        // An expired session closes the screen
        server.expireSessions("demo2@example.com");
        menu(activity, 101);
        screen = openStarted();
        // With the session expired the update is refused with the token error, and the screen must
        // then be finishing.
        changePassword(screen, "newsecret", "newsecret2", R.string.oauth_token_error);
        assertTrue(screen.isFinishing());
    }
}
