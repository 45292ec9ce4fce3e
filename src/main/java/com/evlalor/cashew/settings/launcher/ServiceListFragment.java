/*
 * Fragment form of the service list. It reads "type" from its arguments and opens the matching
 * AuthCache: "box.net" for 1, "evernote" for 2. It adds one tappable, non-persistent row per
 * cached item title. Tapping a row removes that title from the cache and then removes the row from
 * the category, and unlike ServiceListActivity it sends no analytics event.
 */
package com.evlalor.cashew.settings.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.item.auth.AuthCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public final class ServiceListFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar() is called directly, so the host activity must have a platform action bar.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.settings_services);

        try {
            final AuthCache cache;

            final Bundle args = getArguments();
            // getInt gives 0 for a missing key. Any value other than 1 or 2 returns before a row
            // is added.
            int type = args.getInt("type");

            final Activity activity = getActivity();
            final PreferenceCategory category = (PreferenceCategory) findPreference("category_services");

            switch (type) {
                case 1:
                    cache = new AuthCache("box.net");
                    break;

                case 2:
                    cache = new AuthCache("evernote");
                    break;

                default:
                    return;
            }

            final JSONArray items = cache.getItems();
            int length = items.length();

            for (int i = 0; i < length; ++i) {
                JSONObject item = items.getJSONObject(i);
                final String title = item.getString("title");
                // Rows use the host activity captured above as their context.
                final Preference pref = new Preference(activity);
                pref.setPersistent(false);
                pref.setTitle(title);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        try {
                            // Cache first, then the row. If removeTitle throws, the row stays
                            // visible and a generic error toast is shown instead.
                            cache.removeTitle(title);
                            category.removePreference(pref);

                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            CrashReporter.logException(e);
                        }

                        return true;
                    }
                });

                category.addPreference(pref);
            }

        } catch (JSONException e) {
            // A JSON error while iterating keeps the rows added so far and drops the rest.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
