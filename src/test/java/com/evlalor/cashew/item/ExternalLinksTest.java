/*
 * Checks that each external-link row of the media list starts the intent the app builds for it,
 * with Robolectric's package manager deciding which apps appear installed. The video row changes
 * behaviour as first a store app and then a video app are installed, so the order of the install
 * calls matters. The other rows are checked once any app they need is present.
 */
package com.evlalor.cashew.item;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ExternalLinksTest extends MediaListTest {

    /**
     * Builds a filter that matches only an action and a URI scheme; install adds the DEFAULT
     * category that implicit intents need.
     */
    private static IntentFilter scheme(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        return filter;
    }

    @Test
    public void externalLinksStartTheIntentsTheCodeBuilds() throws Exception {
        CashewActivity activity = openMediaList();
        ShadowActivity shadow = shadowOf(activity);

        // YouTube: without the app nor a store an error; with a store, a prompt whose yes opens the app's page
        tap(activity, "Video");
        assertTrue(dialogText(), dialogText().contains("The YouTube app is required to play this video."));
        // Dismissed so that the next dialog checked is the store prompt, not this error.
        AppRunner.dialog().dismiss();
        install(activity, "com.example.store", scheme(Intent.ACTION_VIEW, "market"));
        tap(activity, "Video");
        assertTrue(dialogText(), dialogText().contains("Install it from the store?"));
        ((AlertDialog) AppRunner.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // nextStarted polls for up to two seconds after the Yes click instead of reading the
        // shadow's queue once.
        assertEquals("market://details?id=com.google.android.youtube", nextStarted(activity, 2000).getDataString());
        install(activity, "com.example.youtube", scheme(Intent.ACTION_VIEW, "vnd.youtube"));
        tap(activity, "Video");
        assertEquals("vnd.youtube:Xb3qc1TDYsQ", shadow.getNextStartedActivity().getDataString());

        // No dialer is installed before this row, yet an ACTION_DIAL intent with the tel: number
        // is expected.
        tap(activity, "Call");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0240000000", dial.getDataString());

        install(activity, "com.example.sms", scheme(Intent.ACTION_VIEW, "sms"));
        tap(activity, "Text");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:0600000000", sms.getDataString());

        // A mail app takes text/plain
        install(activity, "com.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        tap(activity, "Mail");
        Intent mail = shadow.getNextStartedActivity();
        // Passing dialogText as the message shows whatever dialog the app put up if no send intent
        // was started.
        assertTrue(dialogText(), mail != null);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(activity, "Web site");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());
    }
}
