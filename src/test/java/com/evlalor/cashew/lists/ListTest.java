package com.evlalor.cashew.lists;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.cashew.BackendTest;
import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.host.AppRunner;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Helpers for the list tests: tabs, rows, menu items and the network, as a user reaches them. */
public abstract class ListTest extends BackendTest {

    private NetworkInfo network;

    /** Launches the app, taps the More tab, then each named row in turn. */
    protected CashewActivity open(String... rows) {
        CashewActivity activity = (CashewActivity) launch();
        tapTab(activity, "More");
        assertTrue(showsRow(activity, "Lists"));
        for (String row : rows) {
            tapRow(activity, row);
            assertTrue(row, showsRow(activity, null));
        }
        return activity;
    }

    /** Taps the tab whose title is given. */
    protected static void tapTab(CashewActivity activity, String title) {
        View tab = find(activity.findViewById(R.id.indicator), title);
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        AppRunner.waitFor(() -> false, 300);
    }

    protected static TabStack tab(CashewActivity activity) {
        return activity.getTabAdapter().getCurrentTab();
    }

    /** The view of the current tab's top page. */
    protected static View page(CashewActivity activity) {
        return tab(activity).peek().fragment.getView();
    }

    /** The texts the current tab's top page shows. */
    protected static String texts(CashewActivity activity) {
        return AppRunner.texts(page(activity));
    }

    protected static ListView list(CashewActivity activity) {
        return (ListView) page(activity).findViewById(android.R.id.list);
    }

    /** Waits until the top page's list has a row with this title (any row if null). */
    protected static boolean showsRow(CashewActivity activity, String title) {
        return AppRunner.waitFor(() -> {
            if (page(activity) == null || list(activity) == null || list(activity).getCount() == 0) {
                return false;
            }
            return title == null || position(list(activity), title) >= 0;
        }, 10000);
    }

    /** The adapter position of the row with this title, or -1. */
    protected static int position(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((JSONObject) list.getItemAtPosition(i)).optString("title"))) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the row with this title into view and taps it. */
    protected static void tapRow(CashewActivity activity, String title) {
        ListView list = list(activity);
        int position = position(list, title);
        assertTrue(title, position >= 0);
        list.setSelection(position);
        AppRunner.waitFor(() -> false, 100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppRunner.waitFor(() -> false, 300);
    }

    /** The options menu as the window builds it from the activity and its pages. */
    protected static Menu optionsMenu(CashewActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks the options menu item with this id. */
    protected static void pick(CashewActivity activity, int id) {
        MenuItem item = optionsMenu(activity).findItem(id);
        assertNotNull("menu item " + id, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppRunner.waitFor(() -> false, 300);
    }

    /** Taps the action bar's Up. */
    protected static void up(CashewActivity activity) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        AppRunner.waitFor(() -> false, 300);
    }

    protected static void back(CashewActivity activity) {
        activity.onBackPressed();
        AppRunner.waitFor(() -> false, 300);
    }

    protected void offline() {
        network = connectivity().getActiveNetworkInfo();
        setOnline(false);
    }

    protected void online() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The first visible text view under root showing exactly this text, or null. */
    protected static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
