/*
 * Checks a normal start: the tabs, the first list's rows, a laid-out tab icon and the home list
 * request. Also checks that a configuration whose third tab index is out of range makes the start
 * show its error dialog.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.server.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class StandaloneStartTest extends BackendTest {

    @Test
    public void startShowsTheTabsAndTheFirstList() {
        Activity activity = launch();
        assertTrue(activity instanceof CashewActivity);
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Home\nMore\nAbout"));
        assertTrue(screen, screen.contains("Welcome\nMore rows"));
        ImageView icon = activity.findViewById(R.id.tab_image);
        // A width above zero shows that the icon was laid out, not merely given a drawable.
        assertTrue(icon.isShown() && icon.getDrawable() != null && icon.getWidth() > 0);
        assertTrue(server.getRequestLog().contains("GET /getItemContent/1/details/home/0/0/ 200"));
    }

    /** A configuration whose third tab has index 3 of three is no app: the start shows its error. */
    @Test
    public void aTabIndexOutOfRangeShowsTheStartError() throws Exception {
        // The configuration is edited in a copy of the data, then the running server is stopped
        // and a new one is started on that copy.
        File data = copyData();
        Path conf = data.toPath().resolve("apps/1/conf.json");
        String json = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
        // With three tabs the valid indexes are 0 to 2, so 3 is past the end.
        Files.write(conf, json.replace("\"kTabIndex\": 2", "\"kTabIndex\": 3").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new BackendServer(data).start(0);
        Activity activity = launch();
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.start_error)));
    }
}
