/*
 * Runs InitActivity from a launcher intent on first run. It asks for landscape, and once the
 * landscape configuration arrives it starts CashewActivity and finishes itself.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.evlalor.cashew.activity.CashewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Uses the Robolectric runner directly, since this test does not extend the backend base class.
 */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /** First run: InitActivity asks for the other orientation, measures it, then opens the standalone app. */
    @Test
    public void firstRunMeasuresBothOrientationsAndOpensCashewActivity() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<InitActivity> controller =
                Robolectric.buildActivity(InitActivity.class, launch).setup();
        InitActivity activity = controller.get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                activity.getRequestedOrientation());
        // Switches resources to landscape so that the configuration copied below carries the new
        // orientation.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        // Delivers the rotation that InitActivity asked for, which is what triggers its
        // measurement and the start of the next activity.
        controller.configurationChange(rotated);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CashewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
