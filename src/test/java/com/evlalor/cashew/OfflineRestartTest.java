/*
 * Checks that after one successful online start, a second start without network still shows the
 * tabs and the home list, and the backend logs no new request.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import com.evlalor.cashew.host.AppRunner;

public class OfflineRestartTest extends BackendTest {

    @Test
    public void aStartWithoutNetworkAfterAGoodOneUsesTheCachedApp() {
        Activity first = launch();
        assertTrue(screen(first).contains("Welcome"));
        AppRunner.current.pause().stop().destroy();

        setOnline(false);
        // Requests are counted before the second launch, so an unchanged count means that start
        // used only the cache.
        int requests = server.getRequestLog().size();
        Activity second = launch();
        assertTrue(screen(second), screen(second).contains("Home\nMore\nAbout"));
        assertTrue(screen(second), screen(second).contains("Welcome"));
        assertTrue(server.getRequestLog().size() == requests);
    }
}
