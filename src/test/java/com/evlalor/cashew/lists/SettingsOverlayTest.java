/*
 * Checks that menu item 100 opens a settings overlay: the container shows, an AppSettingsFragment
 * fills R.id.settings, and the item's title becomes Close. Back then hides the overlay, removes
 * the fragment and restores the title.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.settings.app.AppSettingsFragment;

import org.junit.Test;

public class SettingsOverlayTest extends ListTest {

    @Test
    public void theSettingsItemOpensTheOverlayAndBackClosesIt() {
        CashewActivity activity = open("Lists");
        View container = activity.findViewById(R.id.settings_container);
        assertEquals(activity.getString(R.string.settings), optionsMenu(activity).findItem(100).getTitle());

        pick(activity, 100);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.settings) instanceof AppSettingsFragment);
        assertEquals(activity.getString(R.string.close), optionsMenu(activity).findItem(100).getTitle());

        back(activity);
        // Hiding happens after Back returns, so the test polls for GONE.
        assertTrue(AppRunner.waitFor(() -> container.getVisibility() == View.GONE, 10000));
        assertEquals(null, activity.getFragmentManager().findFragmentById(R.id.settings));
        assertEquals(activity.getString(R.string.settings), optionsMenu(activity).findItem(100).getTitle());
        // Two entries, the More root and the Lists page, prove that the overlay took the Back
        // press and the tab's stack was not popped.
        assertEquals(2, tab(activity).entries.size());
    }
}
