/*
 * Holds app-wide static configuration in two layers: build settings read from Android resources by
 * loadSettings, and per-app data parsed from a server result by parseResult into the result set,
 * pins and three per-tab lookup tables. The getters read these static fields directly, so tab, nav
 * bar and tab bar lookups hold data only after a successful parseResult and until clear. getAppKey
 * joins the two layers: it needs settings loaded, and for non-standalone types it returns the key
 * found during parsing. Screen metrics and other public statics are plain shared fields that this
 * class only declares.
 */
package com.evlalor.cashew.access;

import android.content.res.Resources;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.item.box.BoxToken;
import com.evlalor.cashew.item.evernote.EvernoteConfig;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {
	public enum AppType {
		Shaker,
		CustomShaker,
		Standalone
	}
	
	public static boolean initialized = false;
	
	public static long timestamp = -1;
	
	/**
	 * Filled by loadSettings, which overwrites the launcherId default of "1" but never sets
	 * rememberPassword, so that keeps its false default.
	 */
	public static final class Settings {
		public boolean debug;
		public String serviceUrl;
		public AppType type;
		
		public String appId;
		public String launcherId = "1";
		public String customShakerLogin;
		public String analyticsKey;
		public String gcmSenderId;
		public boolean dorneLor;
		public boolean rememberPassword = false;
	}
	
	public static Settings settings = null;
	
	public static void loadSettings(Resources resources) {
		// A type string of "standalone" or "shaker" picks the matching enum; any other value,
		// including an empty string, becomes CustomShaker.
		AppType appType = resources.getString(R.string.type).equals("standalone") ? AppType.Standalone :
						  resources.getString(R.string.type).equals("shaker") ? 		AppType.Shaker :
						  										 						AppType.CustomShaker;
		Settings s = new Settings();
		s.debug = 				resources.getBoolean(R.bool.debug);
		s.serviceUrl = 			resources.getString(R.string.host);
		s.type = 				appType;
		
		// Resource strings are trimmed, so surrounding whitespace or newlines in the XML values do
		// not reach ids, keys or logins.
		s.launcherId = 			resources.getString(R.string.launcher_id).trim();
		s.appId = 				resources.getString(R.string.app_id).trim();
		s.customShakerLogin = 	resources.getString(R.string.custom_shaker_login).trim();
		
		s.analyticsKey = 		resources.getString(R.string.shaker_google_analytics_key).trim();
		
		s.gcmSenderId = 		resources.getString(R.string.gcm_sender_id).trim();
		s.dorneLor = 			resources.getBoolean(R.bool.dornelor);

		// The static field is assigned only after every value is filled, so code reading settings
		// sees either null or a finished object.
		settings = s;
	}
	
	// feature flags
	public static final String[] featureFlags = new String[] {
		"mapMultiple"
	};
	public static int screenIndex = -1;
	public static int pageIndex = -1;
	
	public static float fontScale = -1;	
	
	public static int screenWidth;
	public static int screenHeight;
	public static int portraitWidth;
	public static int landscapeWidth;
	public static int maxImageSize;
	public static float density;

	public static boolean isTablet = false;
	public static String versionName = null;
	public static String appName = null;
	
	private static String resultKey = "";
	private static String appVersion = "";
	private static String[] tabNames = null;
	/**
	 * Each table is keyed by the tab's name, which is its key inside the "tabs" object, not its
	 * kTabIndex.
	 */
	private static Hashtable<String, JSONObject> tabJson;
	private static Hashtable<String, JSONObject> navBarJson;
	private static Hashtable<String, JSONObject> tabBarJson;
	private static JSONObject resultSet = null;
	private static JSONObject tabs = null;
	private static JSONObject pins = null;
	private static boolean portrait = false;
	private static boolean offline = false;
	
	/**
	 * True only between a parse that set resultKey and the next clear or failed parse, both of
	 * which reset it to "".
	 */
	public static boolean hasResultSet() {
		return !resultKey.equals("");
	}
	
	/**
	 * Resets only parsed state; settings, screen metrics and the other public statics keep their
	 * values.
	 */
	public static void clear() {
		resultKey = "";
		appVersion = "";
		tabNames = null;
		
		if (tabJson != null) 
			tabJson.clear();
		tabJson = null;
		
		if (navBarJson != null)
			navBarJson.clear();
		navBarJson = null;
		
		if (tabBarJson != null)
			tabBarJson.clear();
		tabBarJson = null;
		
		resultSet = null;
		tabs = null;
		pins = null;
		portrait = false;
		offline = false;
	}

	public static boolean parseResult(JSONObject jsonObject) {
		JSONObject jsonTab;
		int tabIndex;
		
		try {
			// fetch application datas
			resultKey = jsonObject.getJSONObject("resultSet").keys().next();
			AppConfig.resultSet = jsonObject.getJSONObject("resultSet").getJSONObject(resultKey);
			// A missing orientation defaults to 1, meaning portrait, and a missing offline flag
			// defaults to 0, meaning online.
			portrait = AppConfig.resultSet.optInt("orientation", 1) == 1;
			offline = AppConfig.resultSet.optInt("offline", 0) == 1;

			JSONObject services = AppConfig.resultSet.optJSONObject("services");
			if (services != null) {
				if (services.has("box")) {
					JSONObject box = services.optJSONObject("box");
					// Writes the shared Box token; a box object without Box_API_Key sets it to "".
					BoxToken.token = box.optString("Box_API_Key", "");
				}
				if (services.has("evernote")) {
					EvernoteConfig.configure(services.optJSONObject("evernote"));
				}
			}

			// app_version is required: getString throws when it is missing, which sends the parse
			// to the failure path.
			appVersion = AppConfig.resultSet.getString("app_version");
			if (AppConfig.resultSet.has("pins")) {
				JSONObject pinsSet = AppConfig.resultSet.getJSONObject("pins");
				Iterator<String> pinIter = pinsSet.keys();
				// Only the first pin set is kept; an empty pins object leaves no pins.
				pins = pinIter.hasNext() ? pinsSet.getJSONObject(pinIter.next()) : null;
			} else
				pins = null;

			// populate internal data structures
			tabs = AppConfig.resultSet.getJSONObject("tabs");
			Iterator<String> iter = tabs.keys();
			if (!iter.hasNext()) {
				resultKey = "";
				return false;
			}

			// Each kTabIndex must be distinct and within 0..n-1, e.g. three tabs need 0, 1 and 2;
			// otherwise a slot stays null or the result fails.
			tabNames = new String[tabs.length()];
			tabJson = new Hashtable<String, JSONObject>();
			navBarJson = new Hashtable<String, JSONObject>();
			tabBarJson = new Hashtable<String, JSONObject>();

			while (iter.hasNext()) {
				String key = iter.next();
				
				jsonTab = tabs.getJSONObject(key);
				tabJson.put(key, jsonTab);
				
				tabIndex = jsonTab.getInt("kTabIndex");
				tabNames[tabIndex] = key;

				// kNavBar is required for every tab, while kTabBar below is optional and only
				// stored when present.
				JSONObject jsonNavBar = jsonTab.getJSONObject("kNavBar");
				navBarJson.put(key, jsonNavBar);

				jsonTab = jsonTab.optJSONObject("kTabBar");
				if (jsonTab != null)
					tabBarJson.put(key, jsonTab);
			}
			return true;
		} catch (JSONException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
		
		resultKey = "";
		return false;
	}
	
	/**
	 * For example, a Standalone build returns its configured appId even before parsing, while
	 * other types return "" until parseResult has set resultKey.
	 */
	public static String getAppKey() {
		if(settings.type == AppType.Standalone)
			return settings.appId;
		else
			return resultKey;
	}

	public static boolean isPortrait() {
		return portrait;
	}

	public static boolean isOffline() {
		return offline;
	}
	
	public static JSONObject getPins() {
		return pins;
	}
	
	/**
	 * Returns the internal array itself, ordered by kTabIndex.
	 */
	public static String[] getTabNames() {
		return tabNames;
	}
	
	/**
	 * Returns null before any parse or after clear, as well as for unknown names.
	 */
	public static JSONObject getTab(String name) {
		return tabJson != null ? tabJson.get(name) : null;
	}

	public static JSONObject getResultSet() {
		return resultSet;
	}

	public static JSONObject getNavBar(String name) {
		return navBarJson.get(name);
	}
	
	/**
	 * Returns null for a tab whose config has no kTabBar.
	 */
	public static JSONObject getTabBar(String name) {
		return tabBarJson.get(name);
	}
}
