/*
 * Drives the launcher as the owner of an app. It logs in, opens the app's details, lists the
 * people who share it, shares it with an address-book contact picked from the address field's
 * suggestions, and then removes that person again. The checks read the visible screen text, the
 * mails the test server recorded, and whether a dialog is open.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.host.ContactsProvider;
import com.evlalor.cashew.tool.ContactsAutoComplete;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class AppUsersTest extends LauncherTest {

    @Test
    public void theOwnerSeesTheUsersSharesWithAContactAndUnsharesAUser() {
        // The contact is registered before the launcher starts so the address field can suggest
        // it; typing "fio" later matches only this entry.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .addContact("Fiona Friend", "friend@example.com");
        LauncherActivity activity = startLoggedIn("demo@example.com");
        assertTrue(waitForScreen(activity, "Cashew Sample"));
        tap(row(appList(activity, true), "Cashew Sample").findViewById(R.id.details_button));
        assertTrue(waitForScreen(activity, "By Demo User"));
        assertFalse(activity.findViewById(R.id.remove).isShown());

        tap(activity.findViewById(R.id.users));
        ListView users = (ListView) activity.findViewById(R.id.list);
        // Each user shows as name, address and role, with the owner listed first; the wait allows
        // up to 10 s for the list to load.
        assertTrue(screen(activity), waitForScreen(activity,
                "Demo User\ndemo@example.com\nOwner\nEddie Editor\neditor@example.com\nAdmin"));

        // Share with a contact the address field suggests
        menu(activity, 1);
        ContactsAutoComplete emails = (ContactsAutoComplete) AppRunner.dialog().findViewById(R.id.email_input);
        emails.setText("fio");
        // The suggestions are filtered off the calling thread, so the test waits for exactly one
        // match before opening the drop-down; a click at position 0 then picks this contact.
        assertTrue(AppRunner.waitFor(() -> emails.getAdapter().getCount() == 1, 5000));
        emails.showDropDown();
        // AutoCompleteTextView keeps its popup in the private field mPopup, read here by
        // reflection so its list can be clicked like a user's tap.
        ListPopupWindow suggestions = ReflectionHelpers.getField(emails, "mPopup");
        suggestions.getListView().performItemClick(null, 0, 0);
        // The picked suggestion replaces the typed "fio" with "Name <address>, ", leaving a
        // separator for another address.
        assertTrue(emails.getText().toString(), emails.getText().toString().equals("Fiona Friend <friend@example.com>, "));
        ((EditText) AppRunner.dialog().findViewById(R.id.message)).setText("Have a look, Łukasz");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(activity), waitForScreen(activity, "Fiona Friend\nfriend@example.com"));
        // The recorded mails are JSON; the recipient and the message, with its non-ASCII letter,
        // must both arrive unchanged.
        assertTrue(server.getMails().toString().contains("\"to\":\"friend@example.com\""));
        assertTrue(server.getMails().toString().contains("Have a look, Łukasz"));

        // The owner can't be removed; another user can
        tapRow(users, "demo@example.com");
        // Tapping the owner's row opens no dialog at all.
        assertTrue(AppRunner.dialog() == null);
        tapRow(users, "friend@example.com");
        assertTrue(waitForDialog(activity.getString(R.string.app_desc_unshare_confirm)));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Only the shared user goes: the row disappears within 10 s while the other user stays
        // listed.
        assertTrue(AppRunner.waitFor(() -> !screen(activity).contains("friend@example.com"), 10000));
        assertTrue(screen(activity).contains("Eddie Editor"));
    }
}
