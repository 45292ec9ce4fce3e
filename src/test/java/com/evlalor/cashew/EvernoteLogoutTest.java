/*
 * Logs out of Evernote through the menu, then checks the single logged-out toast, the login prompt
 * and that the saved sign-in for app "4" is gone from the auth cache. A second account then signs
 * in on the same activity and must see its own notebooks, with none of the first account's.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.item.auth.AuthCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EvernoteLogoutTest extends EvernoteTest {

    @Test
    public void logOutShowsTheLoginAgainAndTheNextAccountSeesItsOwnNotebooks() throws Exception {
        CashewActivity activity = launchSignedIn();
        menu(activity, "Log out");
        assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(page(activity), waitForText(activity, "Log in to your Evernote account to see your notes."));
        assertNull(new AuthCache("evernote").findByApp("4"));

        server.evernote.signInAs("bob");
        signIn(activity);
        assertTrue(page(activity), waitForText(activity, "Work"));
        assertFalse(page(activity), page(activity).contains("Travel"));
    }
}
