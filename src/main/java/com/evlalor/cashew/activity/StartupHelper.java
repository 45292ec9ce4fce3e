/*
 * Runs the startup steps, each returning an int code where -1 means success and any other value is
 * an error code that showError turns into a dialog. getStartupError registers the device and can
 * check the app version with the server; prepareResources preloads a drawable and loads the
 * linkify script into WebViewFragment. prefetchAll first gets the app configuration through
 * loadApp, from the cache or the network, parses it into AppConfig, then downloads the icon, tab,
 * nav bar, pin and splash images into the cache under the app key. The image steps call
 * AppConfig.getAppKey, so AppConfig.settings must be loaded before prefetchAll runs.
 */
package com.evlalor.cashew.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.webview.WebViewFragment;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.JsonResults;
import com.evlalor.cashew.tool.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartupHelper {
	/* Startup */
	
	// error codes: 42001 generic error, 42003 no network / not registered
	public static int getStartupError(Context context, boolean allowShakerCheck) {
		int result = -1;
		
		DeviceRegistry deviceRegistry = DeviceRegistry.getInstance(context);
		
		// Registration is tried only when the network is up; offline, the result rests on whatever
		// isRegistered reports.
		if (DataManager.isNetworkAvailable(context))
			deviceRegistry.register();
		
		if (!deviceRegistry.isRegistered())
			result = 42003;
		else if (DataManager.isNetworkAvailable(context) && allowShakerCheck) {
			if (DataManager.isNetworkAvailable(context)) {
				try {
					JSONObject versionResult = DataManager.checkKawetVersion(AppConfig.versionName);
		
					// success must be exactly "YES"; a missing value reads as "" and counts as
					// failure, which uses the server's error code when one is present and 42001
					// otherwise.
					if (!versionResult.getJSONObject("resultSet").optString("success").equals("YES")) {
						if (JsonResults.hasError(versionResult))
							result = JsonResults.getErrorCode(versionResult);
						else
							result = 42001;
					}
				} catch (CacheException e) {
					// While the device still counts as registered, a cache failure here leaves the
					// result at -1, so startup goes on without the version check.
					if (!deviceRegistry.isRegistered())
						result = 42001;
				} catch (JSONException e) {
					e.printStackTrace();
					CrashReporter.logException(e);
					result = 42001;
				}
			}
		}
		
		return result;
	}

	public static int prepareResources(Context context) {
		try {
			// preload some resources
			CacheStorage.preloadResource(context.getResources(), R.drawable.default_pin);

			// read the linkify script from raw resources
			InputStream inStream = context.getResources().openRawResource(R.raw.linkify);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			StringBuilder builder = new StringBuilder();
	
			// Reads 512 chars at a time until read returns -1 at end of stream; the reader uses
			// the platform default charset.
			char[] data = new char[512];
			int read;
			do {
				read = reader.read(data);
				if (read > 0)
					builder.append(data, 0, read);
			} while (read > 0);
			reader.close();
			
			WebViewFragment.injectedScript = builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
			return 42001;
		}

		return -1;
	}

	public static int prefetchAll(Activity parent, String appId) {
		int result = -1;
		
		try {
			// fetch and parse application datas
			int errorCode = loadApp(parent, appId);
			if (errorCode != -1)
				return errorCode;
			
			String imageUrl;
			JSONObject appResultSet = AppConfig.getResultSet();

			// load app cached icon
			imageUrl = appResultSet.getString("app_icon");
			// Each download is preceded by Thread.interrupted, which clears the flag and aborts
			// the prefetch with 42001 when the thread was interrupted.
			if (Thread.interrupted()) return 42001;
			cacheImage(imageUrl);

			// load cached table images
			JSONObject jTable;
			JSONObject jNavBar;
			for (String tabName : AppConfig.getTabNames()) {
				jTable = AppConfig.getTab(tabName).getJSONObject("kTableView");
				jNavBar = AppConfig.getNavBar(tabName);

				imageUrl = jTable.optString("kTableViewImage");
				if (Thread.interrupted()) return 42001;
				// The portrait and landscape table images go through captureVisibleArea before
				// caching; all other images are cached as downloaded.
				cacheScaledImage(parent, imageUrl);

				imageUrl = jTable.optString("kTableViewImageLandscape");
				if (Thread.interrupted()) return 42001;
				cacheScaledImage(parent, imageUrl);

				imageUrl = jTable.optString("kTableViewAccessoryImage");
				if (Thread.interrupted()) return 42001;
				cacheImage(imageUrl);

				// load cached navbar images
				imageUrl = jNavBar.optString("kNavBarImage");
				if (Thread.interrupted()) return 42001;
				cacheImage(imageUrl);

				imageUrl = jNavBar.optString("kNavBarImageLandscape");
				if (Thread.interrupted()) return 42001;
				cacheImage(imageUrl);
			}

			// load cached pin images
			JSONObject pins = AppConfig.getPins();
			if (pins != null) {
				imageUrl = pins.getString("url");
				if (Thread.interrupted()) return 42001;
				cacheImage(imageUrl);
			}
			
			if (AppConfig.settings.type == AppConfig.AppType.Standalone) {
				// Splash URLs and the orientation go into the preferences file named after the
				// package; commit writes them before the method returns.
				SharedPreferences.Editor prefs =
						parent.getSharedPreferences(parent.getPackageName(), Context.MODE_PRIVATE)
						.edit();
				
				imageUrl = appResultSet.optString("splashScreenPortrait");
				if (Thread.interrupted()) return 42001;
				cacheImage(imageUrl);
				prefs.putString("splashscreen_portrait", imageUrl);

				imageUrl = appResultSet.optString("splashScreenLandscape");
				if (Thread.interrupted()) return 42001;
				cacheImage(imageUrl);
				prefs.putString("splashscreen_landscape", imageUrl);
				
				prefs.putBoolean("orientation", AppConfig.isPortrait())
					.commit();
			}			
		} catch (JSONException e) { 
			e.printStackTrace();
			CrashReporter.logException(e);
			result = 42001;
		} catch (CacheException e) {
			if (!DataManager.isNetworkAvailable(parent))       
				result = 42003;
			else 
				result = 42001;
		}

		return result;
	}

	/**
	 * Reads the cached configuration first and fetches again whenever the network is up, even if a
	 * cached copy exists. Offline with no cached copy gives 42003. A 200 response replaces the
	 * cached JSON; any other status keeps the cached one. A failed fetch falls back to the cached
	 * copy, or gives 42001 if there is none.
	 */
	private static int loadApp(Context context, String appId)
			throws CacheException {
		JSONObject json =
				CacheStorage.getJson(CacheStorage.getAppConfPath(appId));

		if (!DataManager.isNetworkAvailable(context) && json == null) {
			return 42003;
		} else if (json == null || DataManager.isNetworkAvailable(context)) {
			try {
				CachedResponse response = DataManager.getAppConf(appId);

				if (response.statusCode == 200) {
					json = response.json;
	
					// Only configurations without an error are written to the cache, so a server
					// error response cannot replace a good cached copy.
					if (!JsonResults.hasError(json)) {
						// cache only valid configurations
						CacheStorage
								.addJsonToCache(CacheStorage.getAppConfPath(appId), json);
					}
				}
			} catch (CacheException e) {
				if (json == null) {
					return 42001;
				}
			}
		}

		if (!JsonResults.hasError(json)) {
			// A configuration that does not parse (no tabs, a bad tab index) is no app.
			if (!AppConfig.parseResult(json))
				return 42001;
		
			Analytics.setSecondaryTrackingIdFromJson(AppConfig.getResultSet(), context);
			
			return -1;
		} else {
			// A configuration that holds an error yields the server's own code, which showError
			// then maps to a message.
			return JsonResults.getErrorCode(json);
		}
	}

	/**
	 * The cache path comes from the app key plus the URL. An empty or falsy URL is skipped, and so
	 * is a file already on disk, so each image downloads once per app key. A null bitmap is not
	 * cached.
	 */
	private static void cacheImage(String url) throws CacheException {
		String filePath = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), url);

		if (UiUtils.isTruthy(url) && !CacheStorage.isOnDisk(filePath)) {
			Bitmap bitmap = DataManager.loadBitmap(url);
			if (bitmap != null)
				CacheStorage.addBitmapToCache(filePath, bitmap);
		}
	}
	
	private static void cacheScaledImage(Activity context, String url) throws CacheException {
		String filePath = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), url);
		
		if (UiUtils.isTruthy(url) && !CacheStorage.isOnDisk(filePath)) {
			Bitmap bitmap = DataManager.loadBitmap(url);
			bitmap = UiUtils.captureVisibleArea(bitmap, context);
			if (bitmap != null)
				CacheStorage.addBitmapToCache(filePath, bitmap);
		}
	}
	
	// the return value --> error is shown or not
	public static boolean showError(Context context, int errorCode, DialogInterface.OnClickListener l) {
		int problem = -1;
		// Every case assigns a message, so for any code the dialog is shown and true is returned.
		// Code 42003 picks its message by app type, and unlisted codes fall to the generic start
		// error.
		switch (errorCode) {
			case 2:
				problem = R.string.start_update_required;
			break;
			
			case 42003:
				if (AppConfig.settings.type == AppConfig.AppType.Standalone) {
					problem = R.string.start_internet_required;
				} else {
					problem = R.string.shaker_connection_required_first_access;
				}
			break;				
			
			case 51:
			case 52:
				problem = R.string.app_access_denied;
			break;
			
			case 42005:
			case 42006:
				problem = R.string.oauth_token_error;
			break;
			
			default:
				problem = R.string.start_error;
			break;
		}
		
		if (problem != -1) {
			Dialogs.showErrorDialogInContext(context, problem, l);
			return true;
		}
		
		return false;
	}
}
