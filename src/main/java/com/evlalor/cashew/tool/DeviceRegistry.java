/*
 * Holds one process-wide registry that describes this device to the server and records whether
 * registration succeeded. It is built from the first Context passed to getInstance. The
 * constructor fills a DeviceInfo from build data, AppConfig and stored action bar heights, and
 * reads the "deviceRegistered" flag from the preferences named after the package. register sends
 * that info and stores the flag. updateSubscription, enablePush and disablePush act only when the
 * flag is set and a device id was resolved, so register must succeed first.
 */
package com.evlalor.cashew.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.crash.report.CrashReporter;
import com.google.android.gcm.GCMRegistrar;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRegistry{
	/**
	 * Created on first use and never replaced, so contexts passed to later getInstance calls are
	 * ignored.
	 */
	private static DeviceRegistry instance = null;
	private SharedPreferences prefs;
	private boolean registered;
	private DeviceInfo info;
	
	private DeviceRegistry(Context context) {
		this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		this.registered = prefs.getBoolean("deviceRegistered", false);
		this.info = new DeviceInfo();
		// AppConfig values are copied once here; later changes to AppConfig are not seen through
		// info.
		info.appVersion = AppConfig.versionName;
		info.deviceId = resolveDeviceId(context);
		info.isTablet = AppConfig.isTablet;
		info.screenWidth = AppConfig.screenWidth;
		info.screenHeight = AppConfig.screenHeight;
		// -1 marks a height that was never stored.
		info.actionBarHeightPortrait = prefs.getInt("actionbar_height_portrait", -1);
		info.actionBarHeightLandscape = prefs.getInt("actionbar_height_landscape", -1);
	}

	public static DeviceRegistry getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceRegistry(context);
		}
		return instance;
	}

	public static DeviceInfo getDeviceInfo(Context context) {
		return getInstance(context).info;
	}

	/**
	 * Returns true only for the call that first records success; once the flag is set, a
	 * successful reply still returns false. Any exception is printed and reported, and the call
	 * returns false.
	 */
	public final boolean register() {
		boolean result = false;
		if (info.deviceId != null) {
			try {
				JSONObject obj = DataManager.registerDevice(info).optJSONObject("resultSet");
				if (obj != null && obj.optString("success").equals("YES")) {
					if (!registered) {
						this.prefs.edit().putBoolean("deviceRegistered", true).commit();
						this.registered = true;
						result = true;
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				CrashReporter.logException(exception);
			}
		}
		return result;
	}

	public final void updateSubscription(Context context, String cashewID, boolean value) {
		// Reads the stored flag rather than the field; register changes both together.
		if (info.deviceId != null && prefs.getBoolean("deviceRegistered", false)) {
			try {
				// Non-Standalone apps store the choice per user on the server. Standalone apps
				// register or drop this device's GCM token instead. A CacheException is ignored.
				if (AppConfig.settings.type != AppConfig.AppType.Standalone) {
					DataManager.setUserNotificationState(cashewID, value);
				} else if (value) {
					DataManager.registerDeviceNotificationToken(GCMRegistrar.getRegistrationId(context));
				} else {
					DataManager.unregisterDeviceNotificationToken(GCMRegistrar.getRegistrationId(context));
				}
			} catch (CacheException exception) {}
		}
	}

	public final void enablePush(Context context, String token) {
		if (info.deviceId != null && prefs.getBoolean("deviceRegistered", false) && token != null) {
			try {
				JSONObject result = DataManager.registerDeviceNotificationToken(token).getJSONObject("resultSet");
				// Only a "return" value of "OK" marks GCM as registered on the server. A missing
				// resultSet or return key throws JSONException, which is reported; a
				// CacheException is ignored.
				if (result.getString("return").equals("OK")) {
					GCMRegistrar.setRegisteredOnServer(context, true);
				}
			} catch (CacheException exception) {
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
				CrashReporter.logException(jsonException);
			}
		}
	}

	public final void disablePush(Context context, String token) {
		if (info.deviceId != null && prefs.getBoolean("deviceRegistered", false) && token != null) {
			try {
				JSONObject result = DataManager.unregisterDeviceNotificationToken(token).getJSONObject("resultSet");
				if (result.getString("return").equals("OK")) {
					// Mirrors enablePush: an "OK" reply clears the GCM registered-on-server mark.
					GCMRegistrar.setRegisteredOnServer(context, false);
				}
			} catch (CacheException exception) {
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
				CrashReporter.logException(jsonException);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public static String resolveDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId != null)
			deviceId = deviceId.toLowerCase().trim();

		// Without a usable ANDROID_ID, an id kept in a file on external storage is used
		if (deviceId == null || deviceId.equals("") || deviceId.equals("9774d56d682e549c")) {
			try {
				String idFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".kw_device_id";
				File deviceRef = new File(idFilePath);
				if (deviceRef.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(idFilePath));
					String line = br.readLine();
					// Only the first line is read; an empty or missing line leads to a new id
					// below.
					deviceId = line != null ? line.trim() : null;
					br.close();
				}
				// The !exists test is needed because, when there is no file, deviceId still holds
				// the rejected ANDROID_ID value. The new id is a lowercase random UUID written to
				// the file, so later calls read it back.
				if (deviceId == null || deviceId.equals("") || !deviceRef.exists()) {
					deviceId = UUID.randomUUID().toString().toLowerCase();
					PrintWriter pw = new PrintWriter(idFilePath);
					pw.print(deviceId);
					pw.flush();
					pw.close();
				}
			} catch (IOException ioException) {
				// A null id makes register and the push methods do nothing.
				deviceId = null;
			}
		}
		return deviceId;
	}

	public final boolean isRegistered() {
		return this.registered;
	}

	public final class DeviceInfo {
		public String appVersion;
		public String osVersion;
		public String osName;
		public String sdkName;
		public String deviceModel;
		public String deviceId;
		public boolean isTablet;
		public int screenWidth;
		public int screenHeight;
		public int actionBarHeightPortrait;
		public int actionBarHeightLandscape;
		
		/**
		 * deviceId and isTablet start as placeholders that the DeviceRegistry constructor
		 * overwrites; deviceModel joins manufacturer and model with a space.
		 */
		public DeviceInfo() {
			this.osVersion = Build.VERSION.RELEASE;
			this.osName = "Android";
			this.sdkName = "Android";
			this.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
			this.deviceId = null;
			this.isTablet = false;
		}
	}
}
