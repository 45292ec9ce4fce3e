/*
 * Signs in to the Evernote sample app and checks that the notebook list shows names and dates in
 * order. It then creates notebooks through the options menu and the input dialog, checking both
 * the list and the notebooks the server stores.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class EvernoteNotebooksTest extends EvernoteTest {

    @Test
    public void notebooksShowNameAndDateAndNewNotebookCreatesOneUnlessTheNameIsTaken() {
        CashewActivity activity = launchSignedIn();
        String page = page(activity);
        assertTrue(page, page.contains("Recipes\n" + date(1712736000000L) + "\nTravel\n" + date(1709287200000L)));

        menu(activity, "New notebook");
        enterText("Ideas");
        assertTrue(page(activity), waitForText(activity, "Ideas"));
        // The new notebook goes to the top of the list.
        assertTrue(page(activity).startsWith("Ideas\n"));
        assertTrue(server.evernote.getNotebooks("alice").containsKey("Ideas"));

        menu(activity, "New notebook");
        enterText("travel");
        // A name that matches an existing notebook only in letter case is refused with an error
        // dialog, and the request log shows that a createNotebook call was still sent.
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("The notebook could not be created."), 10000));
        assertTrue(server.evernote.getRequestLog().contains("createNotebook"));
    }
}
