package com.evlalor.cashew.api;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.apps.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App finder: retrieve an application AppInfo object using its ID.
 *
 * @note Cache only.
 */
public final class AppFinder {

    /**
     * Public constructor. Do nothing.
     */
    public AppFinder() {
    }

    /**
     * Find an application info using its ID.
     *
     * @param appId the application ID to find.
     *
     * @return the AppInfo object associated, or `null` if the app does not exist.
     */
    public static AppInfo findApp(final String appId) {
        // A JSON error in either list ends the whole search and returns null, even when a later
        // entry or the demo list would have matched.
        try {
            JSONObject root = null;
            // User apps are searched first, so an ID listed in both the user and demo lists
            // resolves to the user entry.
            root = CacheStorage.getJson(CacheStorage.getUserAppsPath());
            if (root != null) {
                JSONArray apps = root.getJSONObject("resultSet").getJSONArray("apps");
                final int l = apps.length();
                for (int i = 0; i < l; i++) {
                    root = apps.getJSONObject(i);
                    if (root.getString("app_id").equals(appId)) {
                        return new AppInfo(root);
                    }
                }
            }
            // The demo list is read only when the user list is missing or has no entry with this
            // ID.
            root = CacheStorage.getJson(CacheStorage.getDemoAppsPath());
            if (root != null) {
                JSONArray apps = root.getJSONObject("resultSet").getJSONArray("apps");
                final int l = apps.length();
                for (int i = 0; i < l; i++) {
                    root = apps.getJSONObject(i);
                    if (root.getString("app_id").equals(appId)) {
                        return new AppInfo(root);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return null;
    }
}
