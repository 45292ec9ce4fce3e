/*
 * Starts the Evernote sample app signed out and signs in with the offline page's login button. It
 * checks that both the notebooks tab and the all-notes tab fill, that the service holds the user
 * name and that the saved account uses it as its title.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.item.evernote.EvernoteService;

import org.junit.Test;

public class EvernoteSignInTest extends EvernoteTest {

    @Test
    public void theLoginButtonSignsInAndBothTabsShowTheAccount() throws Exception {
        CashewActivity activity = (CashewActivity) launch();
        assertTrue(screen(activity), page(activity).contains("Log in to your Evernote account to see your notes."));

        assertEquals(Activity.RESULT_OK, signIn(activity));
        assertTrue(page(activity), waitForText(activity, "Travel"));
        assertTrue(page(activity), page(activity).contains("Recipes"));
        activity.getTabAdapter().selectTab("notes");
        assertTrue(page(activity), waitForText(activity, "Lisbon"));

        // The user name loads after the lists, so the test waits for it before comparing.
        AppRunner.waitFor(() -> EvernoteService.peekInstance().getUserName().length() > 0, 5000);
        assertEquals("Alice Example", EvernoteService.peekInstance().getUserName());
        assertEquals("Alice Example", new AuthCache("evernote").findByApp("4").getString("title"));
    }
}
