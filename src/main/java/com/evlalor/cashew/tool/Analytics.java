package com.evlalor.cashew.tool;

import android.content.Context;
import android.util.Log;

import com.evlalor.cashew.access.AppConfig;

import org.json.JSONObject;

/**
 * The app's analytics facade (Google Analytics style: screens, page views, events, sessions). Hits
 * go to Logcat, since no analytics service is reachable.
 */
public final class Analytics {
	private static final String TAG = "Analytics";
	/** A pause longer than this (ms) ends the session. */
	private static final long SESSION_TIMEOUT = 30 * 60 * 1000;

	/** The build's tracking id (settings analyticsKey). */
	private static String trackingId = null;
	/** The current app's own tracking id (app conf "google_analytics_key"), or null. */
	private static String secondaryTrackingId = null;
	private static int startedActivities = 0;
	private static long sessionStart = 0;
	private static long lastTouch = 0;

	public static void init(Context context) {
		trackingId = AppConfig.settings.analyticsKey;
		Log.i(TAG, "tracker " + trackingId + " for " + context.getPackageName());
	}

	/** Takes the per-app tracking id from the app configuration; none if it has no key. */
	public static void setSecondaryTrackingIdFromJson(JSONObject resultSet, Context context) {
		String key = resultSet != null ? resultSet.optString("google_analytics_key", "").trim() : "";
		secondaryTrackingId = key.length() > 0 ? key : null;
	}

	/** An activity became visible; the first one starts a session. */
	public static void onActivityStart() {
		if (startedActivities++ == 0)
			startSession();
	}

	/** An activity is gone; the last one ends the session. */
	public static void onActivityStop() {
		if (startedActivities > 0 && --startedActivities == 0)
			endSession();
	}

	/** On resume: a new session starts if the app was paused longer than SESSION_TIMEOUT. */
	public static void refreshSession() {
		if (sessionStart == 0 || System.currentTimeMillis() - lastTouch > SESSION_TIMEOUT) {
			endSession();
			startSession();
		}
		lastTouch = System.currentTimeMillis();
	}

	/** On pause: marks the session as active until now. */
	public static void touchSession() {
		lastTouch = System.currentTimeMillis();
	}

	public static void sendScreen(String path) {
		hit("screenview", path);
	}

	/** Page view of a tt:// link opened from the tab. */
	public static void sendPageView(String tabKey, String ttUrl) {
		hit("pageview", "/Tab_" + tabKey + "/" + UrlUtils.getUrlType(ttUrl) + "/" + UrlUtils.getItemId(ttUrl));
	}

	/** Page view under the tab's path with a given name. */
	public static void sendRawPageView(String tabKey, String name) {
		hit("pageview", "/Tab_" + tabKey + "/" + name);
	}

	public static void sendAppEvent(String action) {
		hit("event", "App/" + action);
	}

	public static void sendInAppEvent(String action, String label, long value) {
		hit("event", "InApp/" + action + "/" + label + "/" + value);
	}

	public static void sendLauncherEvent(String action, String label, long value) {
		hit("event", "Launcher/" + action + "/" + label + "/" + value);
	}

	private static void startSession() {
		sessionStart = lastTouch = System.currentTimeMillis();
		hit("session", "start");
	}

	private static void endSession() {
		if (sessionStart != 0)
			hit("session", "end after " + (lastTouch - sessionStart) + " ms");
		sessionStart = 0;
	}

	private static void hit(String type, String content) {
		Log.i(TAG, "tid=" + trackingId + (secondaryTrackingId != null ? "," + secondaryTrackingId : "") + " " + type
				+ " " + content);
	}
}
