/*
 * A 304 answer for a list whose cached copy was removed fails the refresh with a toast, while the
 * rows on screen stay and the app stays open. When access to the app is denied, opening an item
 * shows a dialog whose positive button finishes the app.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListErrorsTest extends ListTest {

    @Test
    public void notModifiedWithoutACachedCopyFailsTheLoadAndADeniedItemClosesTheApp() {
        CashewActivity activity = open("Lists");
        // the cached copy is gone (evicted) while the backend still has its date: it answers 304
        CacheStorage.removeFromCache(CacheStorage.getJsonPath(AppConfig.getAppKey(), "tt://details/lists"));
        // Only requests after this count are searched, so the 304 found belongs to this refresh.
        int requests = server.getRequestLog().size();
        pick(activity, 98);
        // Item 98 refreshes; with no cached copy the 304 answer has nothing to show, so the
        // refresh-failed toast appears.
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.refresh_failed)), 10000));
        assertTrue(server.getRequestLog().subList(requests, server.getRequestLog().size())
                .contains("GET /getItemContent/1/details/lists/0/0/ 304"));
        assertTrue(showsRow(activity, "Comments"));
        assertFalse(activity.isFinishing());

        // The denial for app "1" applies to the next item the app requests.
        server.setAccessDenied("1", 52);
        tapRow(activity, "All row kinds");
        assertTrue(AppRunner.waitFor(() -> dialogText().contains(activity.getString(R.string.app_access_denied)), 10000));
        ((AlertDialog) AppRunner.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Answering the dialog finishes the app's activity within 10 s.
        assertTrue(AppRunner.waitFor(activity::isFinishing, 10000));
    }
}
