/*
 * Logs out in two ways. From the menu, after a confirmation, the launcher calls the server, shows
 * a toast and keeps the last e-mail in the login field. When the sessions expire, a refresh of the
 * user apps meets the token error and logs out.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.evlalor.cashew.R;
import com.evlalor.cashew.api.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LogoutTest extends LauncherTest {

    @Test
    public void theMenuAndAnExpiredSessionLogOutBackToTheLoginTab() {
        LauncherActivity activity = startLoggedIn("demo@example.com");
        assertTrue(menuTitles(activity), menuTitles(activity).contains("Log out"));

        // Item 103 is the "Log out" entry that menuTitles() found.
        menu(activity, 103);
        assertTrue(waitForDialog(activity.getString(R.string.menu_logout_confirm)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(activity), waitForScreen(activity, "Log in\nDemo apps"));
        assertFalse(DataManager.isLoggedIn());
        assertTrue(ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.logged_out)));
        assertTrue(server.getRequestLog().contains("GET /logoutUser 200"));
        // Once logged out, the menu no longer offers "Log out".
        assertFalse(menuTitles(activity).contains("Log out"));
        // The login tab remembers the last e-mail
        assertTrue(((EditText) activity.findViewById(R.id.EditText_username))
                .getText().toString().equals("demo@example.com"));

        // A token the server no longer takes: the user apps list says so and logs out
        logIn(activity, "demo@example.com", "secret");
        assertTrue(screen(activity), waitForScreen(activity, "My apps\nDemo apps"));
        server.expireSessions("demo@example.com");
        // Item 0 refreshes the user apps, whose request now carries a token the server refuses.
        menu(activity, 0);
        assertTrue(waitForDialog(activity.getString(R.string.oauth_token_error)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(activity), waitForScreen(activity, "Log in\nDemo apps"));
        assertFalse(DataManager.isLoggedIn());
    }
}
