package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.R;

import org.junit.Test;

public class LauncherStartTest extends LauncherTest {

    @Test
    public void theLauncherStartsOnTheLoginTabWithTheDemoApps() {
        LauncherActivity activity = start();
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Log in\nDemo apps"));
        assertTrue(screen, activity.findViewById(R.id.EditText_username).isShown());
        assertTrue(waitForScreen(activity, "Cashew Sample\nThe sample app"));
        assertTrue(server.getRequestLog().toString(), server.getRequestLog().contains("GET /getDemoApps/com.evlalor.cashew 200"));
    }
}
