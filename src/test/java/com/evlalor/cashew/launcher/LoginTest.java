/*
 * Logs in with a wrong password, which shows a failure dialog, and then with the right one through
 * the keyboard's Go action. It then checks both tabs, the apps of both lists, and that the pager
 * can be moved between pages after login.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evlalor.cashew.R;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class LoginTest extends LauncherTest {

    @Test
    public void aWrongPasswordFailsTheRightOneOpensMyAppsAndTheTabsStillSwipe() {
        LauncherActivity activity = start();
        logIn(activity, "demo@example.com", "wrong");
        // The login request fails and the launcher stays logged out until the dialog is answered.
        assertTrue(waitForDialog(activity.getString(R.string.login_failed)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(DataManager.isLoggedIn());

        // IME Go on the password field logs in too
        type(activity, R.id.EditText_password, "secret");
        ((EditText) activity.findViewById(R.id.EditText_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The address typed by logIn() stays in its field, so only the password is retyped before
        // Go.
        assertTrue(screen(activity), waitForScreen(activity, "My apps\nDemo apps"));
        assertTrue(screen(activity), waitForScreen(activity, "Cashew Sample\nThe sample app\nTeam Notes\nPrivate notes"));
        assertTrue(DataManager.isLoggedIn());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        AppRunner.waitFor(() -> false, 200);
        // The 200 ms wait lets pending work run; the pager must still be on page 0 afterwards, so
        // nothing moves it back on its own.
        assertTrue(pager.getCurrentItem() == 0);
    }
}
