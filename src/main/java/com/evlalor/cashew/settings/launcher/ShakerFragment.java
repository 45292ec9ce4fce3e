/*
 * Builds the launcher settings screen from settings_shaker. The screen has a notifications toggle
 * for the app itself, an entry that opens per-app push settings, and one entry for each of the two
 * auth services. The toggle is a SwitchPreference on Ice Cream Sandwich and later, or a
 * CheckBoxPreference before that, and either one writes its state through PushSettings on a
 * background AsyncTask. The other entries replace the view with id settings with a
 * UserAppsPushFragment or ServiceListFragment, passing an int "type" argument. They add the
 * transaction to the back stack so Back returns here. All enabled states are computed once in
 * onCreate from network, login and cache contents.
 */
package com.evlalor.cashew.settings.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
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
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.settings.PushSettings;

import org.json.JSONException;

@TargetApi(11)
public final class ShakerFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.settings_shaker);

        // The XML must define "category_notifications"; the toggle built below is added to it.
        PreferenceCategory category = (PreferenceCategory) findPreference("category_notifications");
        final Activity activity = getActivity();

        Preference.OnPreferenceChangeListener cl = new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                // Switch and checkbox preferences both pass the new checked state as a Boolean.
                final boolean value = (Boolean) newValue;
                // The PushSettings call runs off the main thread. Returning true lets the toggle
                // flip at once, without waiting for that call.
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] params) {
                        PushSettings.setLauncherNotifications(activity, value);
                        return null;
                    }
                }.execute();

                return true;
            }
        };

        // Read once here, so the toggle does not follow network changes while the screen stays
        // open.
        final boolean enabled = DataManager.isNetworkAvailable(activity);
        final boolean checked = PushSettings.isLauncherNotificationsEnabled(activity);

        // SwitchPreference exists from API 14, so older devices get a checkbox with identical
        // setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SwitchPreference pref = new SwitchPreference(activity);
            pref.setPersistent(false);
            pref.setTitle(getString(R.string.app_name));
            pref.setSummaryOn(R.string.settings_notification_enabled);
            pref.setSummaryOff(R.string.settings_notification_disabled);
            pref.setOnPreferenceChangeListener(cl);
            pref.setOrder(1);
            pref.setEnabled(enabled);
            pref.setChecked(checked);
            category.addPreference(pref);

        } else {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setPersistent(false);
            pref.setTitle(getString(R.string.app_name));
            pref.setSummaryOn(R.string.settings_notification_enabled);
            pref.setSummaryOff(R.string.settings_notification_disabled);
            pref.setOnPreferenceChangeListener(cl);
            pref.setOrder(1);
            pref.setEnabled(enabled);
            pref.setChecked(checked);
            category.addPreference(pref);
        }

        Preference pref = findPreference("shaker_user_apps_push");
        pref.setEnabled(DataManager.isLoggedIn());

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                // Type 1 makes UserAppsPushFragment read the user apps cache rather than the demo
                // apps cache.
                args.putInt("type", 1);
                UserAppsPushFragment fragment = new UserAppsPushFragment();
                fragment.setArguments(args);
                FragmentManager fm = getActivity().getFragmentManager();
                fm.beginTransaction()
                  .replace(R.id.settings, fragment)
                  .addToBackStack("UserAppsPush")
                  .commit();

                return true;
            }
        });

        // This later call decides the entry's enabled state: it needs both a login and an
        // available network.
        pref.setEnabled(DataManager.isLoggedIn() && DataManager.isNetworkAvailable(getActivity().getApplicationContext()));

        setupServicePreference(1);
        setupServicePreference(2);
    }

    /**
     * Wires the entry for service type 1 (box.net) or 2 (evernote) to open its
     * ServiceListFragment, and enables the entry only when that service's cache holds at least one
     * item. Other types return without touching any preference.
     */
    private void setupServicePreference(final int type) {
        final String key;
        final String service;

        switch (type) {
            case 1:
                key = "shaker_service_box";
                service = "box.net";
                break;

            case 2:
                key = "shaker_service_evernote";
                service = "evernote";
                break;

            default:
                return;

        }

        Preference pref = findPreference(key);

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
           @Override
           public final boolean onPreferenceClick(Preference preference) {
               Bundle args = new Bundle();
               // The final parameter is captured, so each listener passes its own type.
               args.putInt("type", type);
               ServiceListFragment fragment = new ServiceListFragment();
               fragment.setArguments(args);
               FragmentManager fm = getActivity().getFragmentManager();
               fm.beginTransaction()
                 .replace(R.id.settings, fragment)
                 .addToBackStack(key)
                 .commit();

               return true;
           }
        });

        try {
            // If reading the cache throws, the entry keeps the enabled state it already had, while
            // its click listener is already set.
            AuthCache cache = new AuthCache(service);
            pref.setEnabled(cache.getItems().length() > 0);

        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }
}
