package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evlalor.cashew.BackendTest;
import com.evlalor.cashew.R;
import com.evlalor.cashew.host.AppRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher build (values-mcc001: type shaker) started from InitActivity against the backend
 * stand-in; helpers to type, tap, pick menu items and answer dialogs as a user does.
 */
@Config(qualifiers = "mcc001")
public abstract class LauncherTest extends BackendTest {

    /** The launcher's controller, once started. */
    protected ActivityController<? extends Activity> launcher;
    private int requestCode;

    /** Starts the app; answers the first start's notifications question with No. */
    protected LauncherActivity start() {
        Activity activity = launch();
        launcher = AppRunner.current;
        assertTrue(String.valueOf(activity), activity instanceof LauncherActivity);
        assertTrue(waitForDialog(activity.getString(R.string.allow_notifications)));
        answer(AlertDialog.BUTTON_NEGATIVE);
        runServices();
        return (LauncherActivity) activity;
    }

    /** Runs the services the app started (GCM registration), as Android does, until they stop. */
    @SuppressWarnings("unchecked")
    protected static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                assertTrue(AppRunner.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app and logs in from the login tab; returns once the user's apps are listed. */
    protected LauncherActivity startLoggedIn(String email) {
        LauncherActivity activity = start();
        logIn(activity, email, "secret");
        assertTrue(screen(activity), waitForScreen(activity, activity.getString(R.string.shaker_tab_user_apps)));
        return activity;
    }

    protected static void logIn(Activity activity, String email, String password) {
        type(activity, R.id.EditText_username, email);
        type(activity, R.id.EditText_password, password);
        tap(activity.findViewById(R.id.login));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(View view) {
        assertTrue("Not shown: " + view, view.isShown());
        assertTrue(view.performClick());
        AppRunner.waitFor(() -> false, 100);
    }

    /** The list of the user apps tab (it has the sort spinner) or of the demo apps tab. */
    protected static ListView appList(Activity activity, boolean userApps) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.list_app) != null && (page.findViewById(R.id.sort_by) != null) == userApps) {
                return (ListView) page.findViewById(R.id.list_app);
            }
        }
        throw new AssertionError("No " + (userApps ? "user" : "demo") + " apps tab");
    }

    /** The shown row of the list that holds the text. */
    protected static View row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text + " in " + AppRunner.texts(list));
    }

    /** Taps the row of the list that holds the text. */
    protected static void tapRow(AdapterView<?> list, String text) {
        View row = row(list, text);
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        AppRunner.waitFor(() -> false, 100);
    }

    /** Picks an item of the options menu (the activity's and its fragments'), as the action bar does. */
    protected static void menu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue("No menu item " + itemId, menu.findItem(itemId) != null && menu.findItem(itemId).isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        AppRunner.waitFor(() -> false, 100);
    }

    /** Titles of the options menu items. */
    protected static String menuTitles(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append('\n');
        }
        return titles.toString();
    }

    protected static boolean waitForScreen(Activity activity, String text) {
        return AppRunner.waitFor(() -> screen(activity).contains(text), 10000);
    }

    protected static boolean waitForDialog(String text) {
        return AppRunner.waitFor(() -> dialogText().contains(text), 10000);
    }

    /** Presses a button of the dialog on top. */
    protected static void answer(int which) {
        ((AlertDialog) AppRunner.dialog()).getButton(which).performClick();
        AppRunner.waitFor(() -> false, 100);
    }

    /**
     * Opens the activity the launcher started last, as Android does: the launcher is paused, the
     * new one shown, then the launcher stopped.
     */
    protected Activity openStarted() {
        Activity parent = launcher.get();
        ShadowActivity.IntentForResult forResult = shadowOf(parent).peekNextStartedActivityForResult();
        Intent next = shadowOf(parent).getNextStartedActivity();
        assertTrue("Nothing started", next != null);
        requestCode = forResult != null && forResult.intent.filterEquals(next) ? forResult.requestCode : -1;
        if (forResult != null) {
            shadowOf(parent).getNextStartedActivityForResult();
        }
        launcher.pause();
        Activity child = AppRunner.follow(next);
        launcher.stop();
        return child;
    }

    /** The activity openStarted() opened has finished: the launcher comes back, with its result. */
    protected void backToLauncher(Activity child) {
        assertTrue(child.isFinishing());
        ActivityController<? extends Activity> childController = AppRunner.current;
        childController.pause();
        launcher.restart();
        if (requestCode >= 0) {
            shadowOf(launcher.get()).callOnActivityResult(requestCode, shadowOf(child).getResultCode(),
                    shadowOf(child).getResultIntent());
        }
        launcher.resume();
        childController.stop().destroy();
        AppRunner.current = launcher;
        AppRunner.waitFor(() -> false, 100);
    }
}
