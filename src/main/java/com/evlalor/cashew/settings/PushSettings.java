/*
 * Keeps per-user push notification choices in a static map from user email to app id to enabled
 * flag, loaded once from a cached JSON file and rewritten whole on each change. loadPushSettings
 * must run before the other push methods, because they dereference the map directly. Changes and
 * syncs reach the server through DeviceRegistry.updateSubscription, and only when the device is
 * registered with GCM. A separate launcher-wide flag lives in shared preferences and is sent with
 * a null app id.
 */
package com.evlalor.cashew.settings;

import android.content.Context;

import com.crash.report.CrashReporter;
import com.google.android.gcm.GCMRegistrar;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.tool.DeviceRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushSettings {
	
	/**
	 * Null until loadPushSettings runs; currentPushMap creates a user's inner map on first use.
	 */
	private static Map<String, Map<String, Boolean>> pushSettings = null;
	
	public static void loadPushSettings() {
		// Runs once per process: once the map exists, later calls do nothing, even if an earlier
		// parse stopped on a JSONException and kept only the users read so far.
		if (pushSettings == null) {
			pushSettings = new HashMap<String, Map<String, Boolean>>();
			try {
				JSONObject pushSettingsJSON = CacheStorage.getJson(CacheStorage.getPushSettingsPath());
				if (pushSettingsJSON != null) {
					Iterator it = pushSettingsJSON.keys();
					while (it.hasNext()) {
						String userEmail = (String)it.next();
						pushSettings.put(userEmail, new HashMap<String, Boolean>());
						
						// Expected cache shape is {email: [{"app_id": ..., "push": true}, ...]},
						// the same shape setPush writes.
						JSONArray settingsJSON = pushSettingsJSON.getJSONArray(userEmail);
						int settingsCount = settingsJSON.length();
						for (int i = 0; i < settingsCount; i++) {
							JSONObject settingJSON = settingsJSON.getJSONObject(i);
							String appId = settingJSON.getString("app_id");
							boolean appPush = settingJSON.getBoolean("push");
							pushSettings.get(userEmail).put(appId, appPush);
						}
					}
				}
			} catch (JSONException e) {
	            e.printStackTrace();
	            CrashReporter.logException(e);
			}
		}
	}

    public static void syncPushSettings(Context context) {
        final boolean gcmEnabled = GCMRegistrar.isRegistered(context);
        if (gcmEnabled) {
            DeviceRegistry dataManager = DeviceRegistry.getInstance(context);
            // main user
            if (DataManager.isLoggedIn()) {
            	// Replays every stored choice of the signed-in user, then the entries under the
            	// anonymous key, so the server matches local state.
            	Map<String, Boolean> currentUserPush = currentPushMap();
            	Iterator it = currentUserPush.keySet().iterator(); 
            	while (it.hasNext()) {
            		String appId = (String)it.next();
            		dataManager.updateSubscription(context, appId, currentUserPush.get(appId));
            	}
            }
            // anonymous
            Map<String, Boolean> anonymousPush = pushSettings.get("");
            if (anonymousPush != null) {
            	Iterator it = anonymousPush.keySet().iterator(); 
            	while (it.hasNext()) {
            		String appId = (String)it.next();
            		dataManager.updateSubscription(context, appId, anonymousPush.get(appId));
            	}            	
            }
            // The launcher-wide flag is sent only for app types other than Standalone.
            if (AppConfig.settings.type != AppConfig.AppType.Standalone) {
                dataManager.updateSubscription(context, null, isLauncherNotificationsEnabled(context));
            }
        }
    }

    public static boolean hasLauncherNotificationsSetting(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).contains("launcher_notifications");
    }

    public static void setLauncherNotifications(Context context, boolean enabled) {
        // commit writes the preference synchronously before the subscription is updated with a
        // null app id; unlike setPush, this call does not check GCM registration.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("launcher_notifications", enabled).commit();
        DeviceRegistry.getInstance(context).updateSubscription(context, null, enabled);
    }

    public static boolean isLauncherNotificationsEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("launcher_notifications", false);
    }

    public static boolean hasPushSetting(String appId) {
    	return currentPushMap().containsKey(appId);
    }
    
    public static void setPush(Context context, String appId, boolean enabled) {
    	// The change goes into the current user's map first; then the maps of all users are
    	// serialised and replace the cache file, so a later load sees the change.
    	currentPushMap().put(appId, enabled);
        if (pushSettings != null) {
        	try {
				JSONObject pushSettingsJSON = new JSONObject();
				Iterator<String> emails = pushSettings.keySet().iterator();
				while (emails.hasNext()) {
					String userEmail = emails.next();
					Map<String, Boolean> userSettings = pushSettings.get(userEmail);
					JSONArray userSettingsJSON = new JSONArray();
					Iterator<String> appIds = userSettings.keySet().iterator();
					while (appIds.hasNext()) {
						String subItemAppId = appIds.next();
						JSONObject itemJSON = new JSONObject();
						itemJSON.put("app_id", subItemAppId);
						itemJSON.put("push", userSettings.get(subItemAppId).booleanValue());
						userSettingsJSON.put(itemJSON);
					}
					pushSettingsJSON.put(userEmail, userSettingsJSON);
				}

				CacheStorage.addJsonToCache(CacheStorage.getPushSettingsPath(), pushSettingsJSON);
			} catch (JSONException e) {
	            e.printStackTrace();
	            CrashReporter.logException(e);
			}
        }
        
    	boolean gcmEnabled = GCMRegistrar.isRegistered(context);
        if (gcmEnabled) {
            DeviceRegistry.getInstance(context).updateSubscription(context, appId, enabled); 
        }
    }

    public static boolean isPushEnabled(String appId) {
    	Map<String, Boolean> userMap = currentPushMap();
    	// An app with no stored choice reads as disabled.
    	if (userMap.containsKey(appId)) 
    		return userMap.get(appId);
    	else
    		return false;
    }
    
    private static Map<String, Boolean> currentPushMap() {
    	// The key is the signed-in email, so switching accounts switches maps; a first lookup
    	// inserts an empty map so callers can write into it.
    	String userKey = DataManager.getUserEmail();
    	if (!pushSettings.containsKey(userKey)) {
    		pushSettings.put(userKey, new HashMap<String, Boolean>());
    	}
    	return pushSettings.get(userKey);
    }

}
