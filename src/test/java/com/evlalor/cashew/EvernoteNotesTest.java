/*
 * Opens a notebook's notes, then the all-notes tab, and checks titles, dates and row order. Only a
 * note with an image shows a thumbnail, and a refresh after the server revokes the account's
 * tokens ends in a toast.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EvernoteNotesTest extends EvernoteTest {

    @Test
    public void aNotebooksNotesAndAllNotesShowTitleDateAndTheFirstImageUntilTheTokenIsRevoked() {
        CashewActivity activity = launchSignedIn();
        tapRow(activity, "Travel");
        assertTrue(page(activity), waitForText(activity, "Lisbon"));
        assertTrue(page(activity), page(activity).contains("Porto\n" + date(1709661600000L) + "\nLisbon\n" + date(1709371800000L)));
        // Porto has no image, so its whole picture area is hidden rather than left empty.
        assertEquals(View.GONE, row(activity, "Porto").findViewById(R.id.picture_layout).getVisibility());
        ImageView thumbnail = row(activity, "Lisbon").findViewById(R.id.picture);
        // The thumbnail arrives after a getResourceData fetch, so the test polls for it instead of
        // asserting at once.
        assertTrue(AppRunner.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null, 10000));
        // Layout can lag behind the drawable, and a failure message gives the measured size as
        // width x height.
        assertTrue(thumbnail.getWidth() + "x" + thumbnail.getHeight(),
                AppRunner.waitFor(() -> thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0, 2000));
        assertTrue(server.evernote.getRequestLog().contains("getResourceData"));

        // The all-notes tab lists notes from every notebook, so Bread comes before Porto here.
        activity.getTabAdapter().selectTab("notes");
        assertTrue(page(activity), waitForText(activity, "Bread"));
        assertTrue(page(activity), page(activity).contains("Bread\n" + date(1712819700000L) + "\nPorto\n"));

        server.evernote.revokeTokens("alice");
        menu(activity, "Refresh");
        // The refresh has to use the revoked token, so it can only fail and show its toast.
        assertTrue(AppRunner.waitFor(() -> "Refresh failed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
