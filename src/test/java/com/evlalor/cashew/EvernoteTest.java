package com.evlalor.cashew;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.evernote.client.oauth.android.EvernoteOAuthActivity;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.tool.MiscUtils;

import java.util.Date;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Starts the sample app 4 (tabs Notebooks and All notes on the Evernote stand-in); helpers to sign in and use menus. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EvernoteTest extends BackendTest {

    @Before
    public void useEvernoteApp() {
        AppRunner.appId = "4";
    }

    /** Launches the app and signs in with the login button of the first tab; returns when the notebooks show. */
    protected CashewActivity launchSignedIn() {
        CashewActivity activity = (CashewActivity) launch();
        signIn(activity);
        waitForText(activity, "Travel");
        return activity;
    }

    /** Taps the login button of the page on top and answers the sign-in activity it starts. */
    protected static int signIn(CashewActivity activity) {
        top(activity).getView().findViewById(R.id.offline_login).performClick();
        return answerSignIn(activity);
    }

    /** Runs the sign-in activity the app started for a result and hands the result back; returns its result code. */
    protected static int answerSignIn(CashewActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<EvernoteOAuthActivity> oauth =
                Robolectric.buildActivity(EvernoteOAuthActivity.class, request.intent).setup();
        AppRunner.waitFor(() -> oauth.get().isFinishing(), 10000);
        int code = shadowOf(oauth.get()).getResultCode();
        Intent data = shadowOf(oauth.get()).getResultIntent();
        oauth.pause().stop().destroy();
        shadowOf(activity).receiveResult(request.intent, code, data);
        AppRunner.waitFor(() -> false, 300);
        return code;
    }

    /** The page on top of the current tab. */
    protected static BaseCashewFragment top(CashewActivity activity) {
        return activity.getTabAdapter().getCurrentTab().peek().fragment;
    }

    /** Selects the item with this title in the options menu that the page on top (or, for null, the activity) makes. */
    protected static void menu(CashewActivity activity, String title) {
        BaseCashewFragment page = top(activity);
        MenuBuilder menu = new MenuBuilder(activity);
        if (title.equals(activity.getString(R.string.settings))) {
            activity.onCreateOptionsMenu(menu);
        } else {
            page.onCreateOptionsMenu(menu, null);
        }
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                item = menu.getItem(i);
            }
        }
        if (item == null) {
            throw new AssertionError("No menu item " + title);
        }
        if (title.equals(activity.getString(R.string.settings))) {
            activity.onOptionsItemSelected(item);
        } else {
            page.onOptionsItemSelected(item);
        }
        AppRunner.waitFor(() -> false, 300);
    }

    /** Waits until the page on top of the current tab shows the text. */
    protected static boolean waitForText(CashewActivity activity, String text) {
        return AppRunner.waitFor(() -> {
            View view = top(activity).getView();
            return view != null && AppRunner.texts(view).contains(text);
        }, 20000);
    }

    protected static String page(CashewActivity activity) {
        View view = top(activity).getView();
        return view == null ? "" : AppRunner.texts(view);
    }

    /** Types the text into the input dialog on top and taps OK. */
    protected static void enterText(String text) {
        AlertDialog dialog = (AlertDialog) AppRunner.dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> false, 300);
    }

    /** The first view of the type under root, depth first; null if there is none. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The date as lists show it. */
    protected static String date(long millis) {
        return MiscUtils.formatDateTime(new Date(millis));
    }

    /** The row of the list on top whose first text is the given one. */
    protected static View row(CashewActivity activity, String text) {
        ListView list = top(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).startsWith(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Taps the row of the list on top that shows the text. */
    protected static void tapRow(CashewActivity activity, String text) {
        ListView list = top(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppRunner.waitFor(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("No row " + text + " in " + page(activity));
    }
}
