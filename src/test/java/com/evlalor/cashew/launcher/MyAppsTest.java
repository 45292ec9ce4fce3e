/*
 * Checks the logged-in user's app list. Icons are fetched from the server, and launching an app
 * and coming back puts that app first in the default order. Choosing the first sort option orders
 * the list by title, and a refresh answered 304 leaves that order unchanged.
 */
package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.evlalor.cashew.R;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class MyAppsTest extends LauncherTest {

    @Test
    public void myAppsShowTheirIconsSortByLastUsedOrTitleAndRefresh() {
        LauncherActivity activity = startLoggedIn("demo@example.com");
        ListView list = appList(activity, true);
        assertTrue(AppRunner.texts(list), waitForScreen(activity, "Team Notes"));
        // Icons load after the rows, so the test polls up to 10 s for a visible icon with a
        // drawable.
        assertTrue(AppRunner.waitFor(() -> {
            ImageView icon = (ImageView) row(list, "Team Notes").findViewById(R.id.icon);
            return icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null;
        }, 10000));
        assertTrue(server.getRequestLog().contains("GET /images/icon2.png 200"));

        // Launching an app makes it the last used, first in the default order
        tapRow(list, "Team Notes");
        assertTrue(AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Activity app = openStarted();
        assertTrue(waitForScreen(app, "Team notes"));
        app.onBackPressed();
        backToLauncher(app);
        // "(?s)" lets "." match newlines, so the pattern checks the order of titles across rows:
        // Team Notes, just used, comes before Cashew Sample.
        assertTrue(AppRunner.texts(list), AppRunner.waitFor(() -> AppRunner.texts(list).matches("(?s)Team Notes.*Cashew Sample.*"), 5000));

        ((Spinner) ((View) list.getParent().getParent()).findViewById(R.id.sort_by)).setSelection(0);
        // Spinner position 0 sorts by title: "Cashew Sample" before "Team Notes".
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(list).matches("(?s)Cashew Sample.*Team Notes.*"), 5000));

        menu(activity, 0);
        // Item 0 refreshes; the 304 answer means the list is unchanged, and the title order must
        // survive it.
        assertTrue(AppRunner.waitFor(() -> server.getRequestLog().contains("GET /getUserApps/1 304"), 10000));
        assertTrue(AppRunner.texts(list), AppRunner.texts(list).matches("(?s)Cashew Sample.*Team Notes.*"));
    }
}
