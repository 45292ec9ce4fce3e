/*
 * Checks that services configured for an app appear in its settings: the app's conf.json gets Box
 * and Evernote entries before the server starts, both entries first offer Connect, and a completed
 * Box sign-in changes the Box entry to Disconnect with the account name.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AppServicesSettingsTest extends BackendTest {

    /** The sample app, with Box and Evernote services in its configuration. */
    @Override
    @Before
    public void startServer() throws Exception {
        // Works on a copy so the shared sample data stays unchanged for other tests.
        Path data = copyData().toPath();
        Path conf = data.resolve("apps/1/conf.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(conf), "UTF-8")).put("services",
                new JSONObject("{box:{Box_API_Key:'box-key'},evernote:{key:'ever-key',secret:'s',host:'127.0.0.1',pictureWidth:320}}"));
        Files.write(conf, json.toString().getBytes("UTF-8"));
        server = new BackendServer(data.toFile()).start(0);
    }

    /** The Box and Evernote entries offer to connect; a Box sign-in turns its entry into "Disconnect". */
    @Test
    public void theServiceEntriesShowTheConnectionState() throws Exception {
        Activity activity = launch();
        SettingsSteps.runServices();
        // Declines the first-start notification question so the settings can be opened.
        SettingsSteps.answer("Allow this app", DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(100);
        SettingsSteps.settle();
        View settings = activity.findViewById(R.id.settings);
        // Positions 4 to 7 of the settings list hold the Box and Evernote entries.
        assertEquals(Arrays.asList("Box", "Connect", "Evernote", "Connect"), SettingsSteps.prefs(settings).subList(4, 8));

        SettingsSteps.tap(settings, "Connect");
        // The sign-in screen is started for a result and receives the Box key from conf.json as
        // API_KEY.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("box-key", signIn.getStringExtra("API_KEY"));
        new File(Environment.getExternalStorageDirectory(), "box/ann@example.com").mkdirs();
        Activity box = AppRunner.follow(signIn);
        ((EditText) box.findViewById(android.R.id.text1)).setText("ann@example.com");
        ((EditText) box.findViewById(android.R.id.text2)).setText("any");
        box.findViewById(android.R.id.button1).performClick();
        // The result is passed back by hand, since Robolectric doesn't deliver it to the calling
        // activity by itself.
        shadowOf(activity).receiveResult(signIn, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        SettingsSteps.settle();
        assertEquals(Arrays.asList("Box", "Disconnect: ann@example.com", "Evernote", "Connect"), SettingsSteps.prefs(settings).subList(4, 8));
    }
}
