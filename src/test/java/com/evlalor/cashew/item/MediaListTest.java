package com.evlalor.cashew.item;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.evlalor.cashew.BackendTest;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabEntry;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.host.AppRunner;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The media jobs start from the rows of the list tt://details/media (sample data), opened from the
 * home tab as a row's URL is opened.
 */
public abstract class MediaListTest extends BackendTest {

    /** Launches the app on a device with an SD card and opens the media list on the home tab. */
    protected CashewActivity openMediaList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CashewActivity activity = (CashewActivity) launch();
        LinkLauncher.openUrl(activity, "home", "tt://details/media", null);
        AppRunner.waitFor(() -> row(activity, "Pick a picture") >= 0, 10000);
        return activity;
    }

    /** The fragment on top of the current tab. */
    protected static BaseCashewFragment top(CashewActivity activity) {
        TabEntry entry = activity.getTabAdapter().getCurrentTab().peek();
        return entry != null ? entry.fragment : null;
    }

    /** Position of the row with this title in the list on top, -1 if it isn't shown. */
    protected static int row(CashewActivity activity, String title) {
        BaseCashewFragment fragment = top(activity);
        View view = fragment != null ? fragment.getView() : null;
        ListView list = view != null ? (ListView) view.findViewById(android.R.id.list) : null;
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof JSONObject && title.equals(((JSONObject) item).optString("title"))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row with this title in the list on top. */
    protected static void tap(CashewActivity activity, String title) {
        int position = row(activity, title);
        if (position < 0) {
            throw new AssertionError("No row " + title);
        }
        ListView list = (ListView) top(activity).getView().findViewById(android.R.id.list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The next activity the app starts, waiting for it. */
    protected static Intent nextStarted(Activity activity, long millis) {
        AtomicReference<Intent> next = new AtomicReference<Intent>();
        AppRunner.waitFor(() -> next.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null, millis);
        return next.get();
    }

    /** Installs an app whose activity takes intents matching the filter (category DEFAULT added). */
    protected static void install(Activity activity, String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }
}
