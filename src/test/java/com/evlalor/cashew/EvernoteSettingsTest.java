/*
 * Signs in, opens Settings and drives the first preference of the Evernote category. One click
 * disconnects; a second starts the sign-in activity, which is then answered. The preference's
 * title and summary follow each state, and releasing and rebuilding the service checks that the
 * sign-in was saved.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.evernote.EvernoteService;

import org.junit.Test;

public class EvernoteSettingsTest extends EvernoteTest {

    @Test
    public void theEvernotePreferenceDisconnectsAndConnectsTheAccount() {
        CashewActivity activity = launchSignedIn();
        // The preference summary shows the user name, which loads after sign-in, so the test waits
        // for it first.
        AppRunner.waitFor(() -> EvernoteService.peekInstance().getUserName().length() > 0, 5000);
        menu(activity, "Settings");
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
        Preference evernote = ((PreferenceCategory) settings.findPreference("category_evernote")).getPreference(0);
        assertEquals("Disconnect", evernote.getTitle().toString());
        assertEquals("Alice Example", evernote.getSummary().toString());

        click(settings, evernote);
        assertEquals("Connect", evernote.getTitle().toString());
        assertFalse(EvernoteService.peekInstance().isLoggedIn());

        // Connect starts the sign-in activity for a result, and answerSignIn runs that activity
        // and hands its result back.
        click(settings, evernote);
        answerSignIn(activity);
        assertTrue(EvernoteService.peekInstance().isLoggedIn());
        assertEquals("Disconnect", evernote.getTitle().toString());
        // String.valueOf keeps the poll from failing while the summary is still null.
        assertTrue(AppRunner.waitFor(() -> "Alice Example".equals(String.valueOf(evernote.getSummary())), 5000));
        // the account is saved: a new start is signed in
        EvernoteService.release();
        assertTrue(EvernoteService.getInstance(activity).isLoggedIn());
    }

    /**
     * Finds the preference's row in the settings list adapter by identity and clicks that position
     * with a null row view. Fails if no row holds the preference.
     */
    private static void click(PreferenceFragment settings, Preference preference) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppRunner.waitFor(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("No row for " + preference.getTitle());
    }
}
