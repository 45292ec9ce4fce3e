package com.evlalor.cashew.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.access.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric as the app's host: launches InitActivity as Android does (rotating the device when it
 * asks), follows the activities it starts, and reads what a screen shows. Used by the start command
 * (AppHost) and the tests.
 */
public final class AppRunner {

    /** The controller of the activity that follow() opened last. */
    public static ActivityController<? extends Activity> current;

    /** When not null, launch() replaces the resource app_id with it once the settings are read. */
    public static String appId;

    private AppRunner() {
    }

    /**
     * Launches InitActivity from the launcher and returns the activity it opens, created and
     * resumed. serviceUrl, when not null, replaces the resource `host` once the settings are read.
     */
    public static Activity launch(String serviceUrl) {
        return launch(serviceUrl, null);
    }

    /** As launch(serviceUrl); appId, when not null, replaces the resource `app_id` the same way. */
    public static Activity launch(String serviceUrl, String appId) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class, launch).create();
        if (serviceUrl != null) {
            AppConfig.settings.serviceUrl = serviceUrl;
        }
        if (appId == null) {
            appId = AppRunner.appId;
        }
        if (appId != null) {
            AppConfig.settings.appId = appId;
        }
        init.start().postCreate(null).resume().visible();
        InitActivity activity = init.get();
        if (!activity.isFinishing() && activity.getRequestedOrientation() >= 0) {
            RuntimeEnvironment.setQualifiers(
                    activity.getRequestedOrientation() == 0 ? "+land" : "+port");
            init.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // InitActivity's forced orientation ends with it: the device is held upright again.
        RuntimeEnvironment.setQualifiers("+port");
        return next == null ? null : follow(next);
    }

    /** Builds and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup();
            return current.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a screen shows: every visible TextView under the root, in layout order. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /** Animations that are over are dropped, so a drawing outside a frame shows their end state. */
    private static void clearEndedAnimations(View view) {
        if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearEndedAnimations(group.getChildAt(i));
            }
        }
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws a view to a PNG file. */
    public static void writePng(View view, File file) throws IOException {
        clearEndedAnimations(view);
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
