package com.evlalor.cashew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.server.BackendServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the backend stand-in with the sample data for each test; helpers to launch the app and read it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(new File("stubs/server/data")).start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A copy of the sample data, for a test that changes what the stand-in serves. */
    protected static File copyData() throws IOException {
        Path from = new File("stubs/server/data").toPath();
        Path to = Files.createTempDirectory("cashew-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /** Launches the app from InitActivity and waits until its start is over (tabs shown, or an error). */
    protected Activity launch() {
        return launch(null);
    }

    /** As launch(), showing the sample app appId (null: the resource app_id). */
    protected Activity launch(String appId) {
        final Activity activity = AppRunner.launch(server.baseUrl(), appId);
        final View splash = activity.findViewById(R.id.splashScreen);
        AppRunner.waitFor(() -> activity.isFinishing() || splash == null || splash.getVisibility() == View.GONE
                || AppRunner.dialog() != null && !AppRunner.texts(AppRunner.dialog().getWindow().getDecorView()).contains("..."), 20000);
        AppRunner.waitFor(() -> false, 300);
        return activity;
    }

    protected static String screen(Activity activity) {
        return AppRunner.texts(activity.getWindow().getDecorView());
    }

    protected static String dialogText() {
        return AppRunner.dialog() == null ? "" : AppRunner.texts(AppRunner.dialog().getWindow().getDecorView());
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }
}
