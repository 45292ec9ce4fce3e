/*
 * Seeds the shared account cache with two saved Evernote accounts, one complete and one without
 * its token, then tries three sign-in paths: a declined sign-in, a tap on the broken account and a
 * tap on the good one. The broken account is dropped from the cache, and the good account is
 * recorded as used by this app.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.auth.AuthCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EvernoteSavedAccountTest extends EvernoteTest {

    @Test
    public void aDeclinedSignInAndABrokenSavedAccountFailWithAToastAndAGoodOneSignsInWithOneTap() throws Exception {
        // Accounts that other apps on this device saved: one good, one without its token.
        CacheStorage.initialize(RuntimeEnvironment.getApplication());
        // Both the note store URL and the web API prefix point at the test server's shard, so the
        // saved account works against it.
        String shard = server.baseUrl() + "evernote/shard/s1/";
        new AuthCache("evernote").addApp("Alice Example", "7", new JSONObject()
                .put("authToken", server.evernote.getDeveloperToken("alice")).put("userId", 1)
                .put("noteStoreUrl", shard + "notestore").put("webApiUrlPrefix", shard));
        new AuthCache("evernote").addApp("Old account", "8", new JSONObject().put("noteStoreUrl", shard + "notestore"));
        CashewActivity activity = (CashewActivity) launch();
        assertTrue(page(activity), page(activity).contains("Alice Example\nOld account"));

        // With no user to sign in as, the sign-in activity finishes cancelled and the page stays
        // offline.
        server.evernote.signInAs(null);
        assertEquals(Activity.RESULT_CANCELED, signIn(activity));
        assertEquals("Unable to log into Evernote", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.offline).getVisibility());

        tapSavedAccount(activity, "Old account");
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        // The failed account is removed, which leaves only the good one.
        assertEquals(1, new AuthCache("evernote").getItems().length());

        tapSavedAccount(activity, "Alice Example");
        assertTrue(page(activity), waitForText(activity, "Travel"));
        // The condition never holds, so this only lets a second pass while the account cache is
        // written.
        AppRunner.waitFor(() -> false, 1000);
        // The account first saved by app 7 now also lists this app, 4, after it.
        assertEquals("[\"7\",\"4\"]", new AuthCache("evernote").findByApp("4").getJSONArray("apps").toString());
    }

    /**
     * Clicks the saved-account row whose whole text equals the title, then idles 300 ms, and fails
     * the test if no row matches.
     */
    private static void tapSavedAccount(CashewActivity activity, String title) {
        LinearLayout list = top(activity).getView().findViewById(R.id.auth_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).equals(title + "\n")) {
                list.getChildAt(i).performClick();
                AppRunner.waitFor(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("No saved account " + title);
    }
}
