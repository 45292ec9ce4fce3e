/*
 * Lists apps from a cached JSON document and gives each app a push-notification toggle. The "type"
 * argument picks the cache file, and each app's "title" labels its toggle. Each app's "app_id"
 * keys both the initial state read from PushSettings.isPushEnabled and the write made by
 * PushSettings.setPush. That write runs on a background AsyncTask whenever the toggle changes.
 */
package com.evlalor.cashew.settings.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.settings.PushSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public final class UserAppsPushFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        // The XML must hold a PreferenceCategory keyed "category_notifications", where the toggles
        // are added.
        addPreferencesFromResource(R.xml.settings_push);

        try {
            final Bundle args = getArguments();
            // A missing "type" reads as 0, which selects the demo apps cache.
            int type = args.getInt("type");

            final Activity activity = getActivity();
            PreferenceCategory category = (PreferenceCategory) findPreference("category_notifications");

            // Type 1 reads the user apps cache and any other type the demo apps cache. The JSON must
            // hold resultSet.apps, or the catch below leaves the category without toggles.
            JSONObject json = CacheStorage.getJson(type == 1 ? CacheStorage.getUserAppsPath() : CacheStorage.getDemoAppsPath());
            // Not cached yet (the list has not been fetched): no toggles either
            if (json == null) return;
            final JSONArray apps = json.getJSONObject("resultSet")
                                       .getJSONArray("apps");

            int length = apps.length();

            for (int i = 0; i < length; ++i) {
                JSONObject app = apps.getJSONObject(i);
                final String appId = app.getString("app_id");
                String title = app.getString("title");

                // A new listener is built for each app, so each one captures its own appId.
                Preference.OnPreferenceChangeListener cl = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue) {
                        final boolean value = (Boolean) newValue;
                        // Runs off the main thread; returning true below flips the toggle right
                        // away.
                        new AsyncTask() {
                            @Override
                            protected final Object doInBackground(Object[] params) {
                                PushSettings.setPush(activity, appId, value);
                                return null;
                            }
                        }.execute();

                        return true;
                    }
                };

                // The initial state is read once when the screen is built.
                final boolean checked = PushSettings.isPushEnabled(appId);

                // SwitchPreference needs API 14; earlier devices get a checkbox set up the same
                // way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    SwitchPreference pref = new SwitchPreference(activity);
                    pref.setPersistent(false);
                    pref.setTitle(title);
                    pref.setOnPreferenceChangeListener(cl);
                    pref.setChecked(checked);
                    category.addPreference(pref);

                } else {
                    CheckBoxPreference pref = new CheckBoxPreference(activity);
                    pref.setPersistent(false);
                    pref.setTitle(title);
                    pref.setOnPreferenceChangeListener(cl);
                    pref.setChecked(checked);
                    category.addPreference(pref);
                }
            }

        } catch (JSONException e) {
            // A malformed app entry ends the loop here, and the toggles already added stay on
            // screen.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
