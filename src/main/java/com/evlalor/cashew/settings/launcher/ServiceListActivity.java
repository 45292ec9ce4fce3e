/*
 * Builds a settings screen that lists the saved entries of one auth cache and lets the user remove
 * an entry by tapping it. The intent's integer extra "type" picks the cache: 1 opens "box.net" and
 * 2 opens "evernote". onCreate reads the cache's JSON items and adds one row per item "title".
 * Each row's click listener deletes that title from the same cache, drops the row and reports a
 * logout event to Analytics. The lifecycle callbacks pair Analytics start with stop and session
 * refresh with touch, and the action bar's home button acts like Back.
 */
package com.evlalor.cashew.settings.launcher;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppSettings;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListActivity extends SherlockPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityStart();
        // The XML must hold a PreferenceCategory keyed "category_services", because the rows below
        // are appended to it.
        addPreferencesFromResource(R.xml.settings_services);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_actionbar);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Load services
        loadServices:
        try {
            final AuthCache cache;
            // Starts empty and is set together with the cache in each known case of the switch.
            String analyticsTag = "";

            final Bundle extras = getIntent().getExtras();
            // getInt returns 0 when the key is missing, and 0 falls to the default case, so no
            // rows are added.
            int type = extras.getInt("type");

            final Context ctx = getApplicationContext();
            final PreferenceCategory category = (PreferenceCategory) findPreference("category_services");

            switch (type) {
                case 1:
                    cache = new AuthCache("box.net");
                    analyticsTag = "box";
                    break;

                case 2:
                    cache = new AuthCache("evernote");
                    analyticsTag = "evernote";
                    break;

                default:
                    // Unknown type: skip the list, the window is still styled below
                    break loadServices;
            }

            final JSONArray items = cache.getItems();
            int length = items.length();
            // Copied into a final local because analyticsTag is reassigned in the switch, and the
            // anonymous listener below can only capture final variables.
            final String analyticsTag_ = analyticsTag;

            for (int i = 0; i < length; ++i) {
                JSONObject item = items.getJSONObject(i);
                final String title = item.getString("title");
                final Preference pref = new Preference(ctx);
                // Not persistent, so tapping a row stores nothing in SharedPreferences; the auth
                // cache is the only store for these entries.
                pref.setPersistent(false);
                pref.setTitle(title);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        try {
                            // The cache entry is removed first. If that throws, the row stays and
                            // no analytics event is sent, so the list and the cache stay in step.
                            cache.removeTitle(title);
                            category.removePreference(pref);
                            Analytics.sendLauncherEvent("ServiceLogOut", analyticsTag_, Long.parseLong(AppSettings.eventValue));

                        } catch (JSONException e) {
                            // On failure a generic error toast is shown and the exception is
                            // logged; the method returns true either way, so the click counts as
                            // handled.
                            Toast.makeText(ServiceListActivity.this, R.string.error_generic, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            CrashReporter.logException(e);
                        }

                        return true;
                    }
                });

                category.addPreference(pref);
            }

        } catch (JSONException e) {
            // A JSON error part-way through the loop keeps the rows already added and skips the
            // rest.
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        UiUtils.applyFontToWindow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApplicationContext();
        Analytics.refreshSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.touchSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the Analytics.onActivityStart call in onCreate, one pair per activity
        // instance.
        Analytics.onActivityStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
        case android.R.id.home:
            // Home button
            onBackPressed();
            handled = true;
            break;

        default:
            // Other menu items go to the superclass, and its result is returned as is.
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }
}
