package com.evlalor.cashew.host;

import android.app.Activity;
import android.view.View;

import com.evlalor.cashew.server.BackendServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the backend stand-in with the sample data on the port
 * the resource `host` names, launches InitActivity under Robolectric as Android does, follows it to
 * the first screen, prints what that screen shows and writes target/screen.png. The system property
 * app.type (standalone or shaker) picks the app type: shaker selects the resources of the qualifier
 * mcc001 (values-mcc001: type shaker). -Dcashew.app=N starts the sample app N in place of the
 * resource app_id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(new File("stubs/server/data")).start(8765);
        try {
            if ("shaker".equals(System.getProperty("app.type"))) {
                RuntimeEnvironment.setQualifiers("mcc001");
            }
            AppRunner.appId = System.getProperty("cashew.app");
            Activity activity = AppRunner.launch(null);
            View root = activity.getWindow().getDecorView();
            View splash = root.findViewById(com.evlalor.cashew.R.id.splashScreen);
            AppRunner.waitFor(() -> activity.isFinishing() || splash == null || splash.getVisibility() == View.GONE, 30000);
            AppRunner.waitFor(() -> false, 1000);
            System.out.println("=== " + activity.getClass().getSimpleName() + " shows:\n" + AppRunner.texts(root));
            if (AppRunner.dialog() != null) {
                System.out.println("=== dialog on top:\n" + AppRunner.texts(AppRunner.dialog().getWindow().getDecorView()));
            }
            AppRunner.writePng(root, new File("target/screen.png"));
            System.out.println("=== screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
