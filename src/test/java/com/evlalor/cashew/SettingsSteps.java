package com.evlalor.cashew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.StartupHelper;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps the settings and push tests share: GCM services, dialogs, preference screens, the launcher start. */
final class SettingsSteps {

    private SettingsSteps() {
    }

    /** "title: text" of the notification with this id (-1: the offline download's), or null. */
    static String notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The intent a tap on the notification with this id starts. */
    static Intent tapIntent(int id) {
        Context app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Lets the main looper and background tasks run for a moment. */
    static void settle() {
        AppRunner.waitFor(() -> false, 1000);
    }

    /** Delivers pending broadcasts, then runs the services they started (GCM), as Android does, until done. */
    @SuppressWarnings("unchecked")
    static void runServices() throws ClassNotFoundException {
        AppRunner.waitFor(() -> false, 100);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            final Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            AppRunner.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000);
        }
    }

    /** The showing alert dialog whose texts contain the given text, or null. */
    static AlertDialog showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && AppRunner.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Clicks a button of the showing alert dialog whose texts contain the given text. */
    static void answer(String text, int button) {
        if (showing(text) == null) {
            throw new AssertionError("No dialog with " + text);
        }
        showing(text).getButton(button).performClick();
        settle();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The preferences a settings screen lists, one "title: summary" line each. */
    static List<String> prefs(View root) {
        ListView list = list(root);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference) {
                Preference pref = (Preference) item;
                CharSequence summary = pref.getSummary();
                if (pref instanceof TwoStatePreference) {
                    TwoStatePreference toggle = (TwoStatePreference) pref;
                    CharSequence shown = toggle.isChecked() ? toggle.getSummaryOn() : toggle.getSummaryOff();
                    summary = shown != null ? shown : summary;
                }
                lines.add(pref.getTitle() + (summary != null && summary.length() > 0 ? ": " + summary : ""));
            }
        }
        return lines;
    }

    /** Taps the first preference whose title starts with the text, as a tap on its row does. */
    static void tap(View root, String title) {
        ListView list = list(root);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && String.valueOf(((Preference) item).getTitle()).startsWith(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No preference " + title + " in " + prefs(root));
    }

    /** Launches a launcher build (type shaker) from InitActivity, as AppRunner.launch does for the sample app. */
    static LauncherActivity launchLauncher(String serviceUrl) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class, launch).create();
        AppConfig.settings.serviceUrl = serviceUrl;
        AppConfig.settings.type = AppConfig.AppType.Shaker;
        init.start().postCreate(null).resume().visible();
        RuntimeEnvironment.setQualifiers("+land");
        init.configurationChange(new Configuration(init.get().getResources().getConfiguration()));
        RuntimeEnvironment.setQualifiers("+port");
        LauncherActivity launcher = (LauncherActivity) AppRunner.follow(shadowOf(init.get()).getNextStartedActivity());
        settle();
        return launcher;
    }

    /** Launches the launcher, logs in as demo@example.com, then registers the device and GCM as LauncherActivity does at start. */
    static LauncherActivity launchRegistered(String serviceUrl) throws ClassNotFoundException {
        LauncherActivity launcher = launchLauncher(serviceUrl);
        logIn(launcher, "demo@example.com", "secret");
        StartupHelper.getStartupError(launcher, true);
        if (!GCMRegistrar.isRegistered(launcher)) {
            GCMRegistrar.register(launcher, AppConfig.settings.gcmSenderId);
        }
        runServices();
        return launcher;
    }

    /** Logs in from the launcher's login tab and waits for the user's apps. */
    static void logIn(final Activity launcher, String email, String password) {
        ((EditText) launcher.findViewById(R.id.EditText_username)).setText(email);
        ((EditText) launcher.findViewById(R.id.EditText_password)).setText(password);
        launcher.findViewById(R.id.login).performClick();
        AppRunner.waitFor(() -> AppRunner.texts(launcher.getWindow().getDecorView()).contains("Team Notes"), 10000);
    }
}
