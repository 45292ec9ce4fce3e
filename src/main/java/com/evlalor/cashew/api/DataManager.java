/*
 * Static HTTP layer for the app. It keeps session credentials in SharedPreferences, sends JSON
 * requests to the configured service URL, loads bitmaps, uploads multipart files and downloads
 * files with conditional requests. Most endpoint methods put their fields under "resultSet" and
 * wrap that JSON into a single "data" form field through wrapData. They then pass it to call,
 * which creates the shared client on first use through initHttpClient, adds identification headers
 * for service URLs and reads the body according to ResponseType. call and downloadFile share
 * per-URL metadata: the last modification time and the etag. This metadata is loaded lazily into
 * one JSON object and written back to cache storage after each change. initialize is expected to
 * run before requests, since deviceId and decodeOptions start null and call uses both. Transport,
 * protocol and parse failures are logged and rethrown as CacheException.
 */
package com.evlalor.cashew.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.tool.Base64Codec;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.JsonResults;
import com.evlalor.cashew.tool.MethodTimer;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the session, HTTP client and URL metadata are shared by every caller in
 * the process.
 */
public final class DataManager
{
	/** Interface for updating a progress bar */
	public interface ProgressListener
	{
		/** Sets the maximum value */
		void setMax(int max);

		/** Sets the progress value */
		void setProgress(int progress);
	}

	/** Request methods */
	private enum HttpMethod
	{
		/**
		 * Head lets isAppUnchanged read only the status code. Any method other than Post and Head
		 * takes the GET branch in call.
		 */
		Post, Get, Head
	}

	/** Response types */
	private enum ResponseType
	{
		/**
		 * Chooses how call reads the body: String fills CachedResponse.url, Json fills json,
		 * Drawable decodes into bitmap, and None leaves the entity unread.
		 */
		String, Drawable, Json, None
	}

	/** Bitmap decode options */
	public static BitmapFactory.Options decodeOptions = null;

	//--- Members -----------------------------------------------------------------------------------------------------

	/** Cashew application code */
	private static String appCode = null;

	/** Shared http client instance */
	private static HttpClient httpClient = null;

	/** Modification dates and etags for requested URLs */
	private static JSONObject metadataCache = null;

	/** OAuth token */
	private static String authToken = null;

	/** Current user id */
	private static String userId = "";

	/** Current user full name */
	private static String userFullName = "";

	/** Current user email */
	private static String userEmail = "";

	/** Device Id */
	private static String deviceId = null;

	//--- Initialization ----------------------------------------------------------------------------------------------

	/**
	 * Sets up the application code, bitmap decode options and device id
	 *
	 * @param context application context
	 * @param appCode Cashew application code
	 */
	public static void initialize(Context context, String appCode)
	{
		// Read later by requestItem, which passes it to UrlUtils.buildRequestUrl.
		DataManager.appCode = appCode;

		// One options object serves every Drawable response decoded in call. It is created once
		// here, not per decode.
		decodeOptions = new BitmapFactory.Options();
		// With inScaled false, a decoded bitmap keeps the source pixel size and gets no density
		// scaling.
		decodeOptions.inScaled = false;
		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
		// 16 * 1024 = 16384 bytes of scratch space given to the decoder. It is held by the static
		// options, so every decode reuses the same array.
		decodeOptions.inTempStorage = new byte[16 * 1024];

		// Sent as the KawetDeviceId header on each request to the service URL, both in call and in
		// postMultipart.
		deviceId = DeviceRegistry.getDeviceInfo(context).deviceId;
	}

	//--- Finish ------------------------------------------------------------------------------------------------------

	public static void shutdown()
	{
		// No client exists until a request calls initHttpClient, so there may be nothing to
		// release.
		if (httpClient != null)
		{
			final ClientConnectionManager cm = httpClient.getConnectionManager();
			if (cm != null)
			{
				// Closing pooled connections is network work, so it runs on a new thread and this
				// method returns without waiting for it.
				new Thread()
				{
					@Override
					public void run()
					{
						cm.shutdown();
					}
				}.start();
			}
			// Clearing the field makes the next request build a fresh client through
			// initHttpClient.
			httpClient = null;
		}
	}

	//--- Session -----------------------------------------------------------------------------------------------------

	/** Loads current session credentials from shared preferences */
	public static void loadSession(Context context)
	{
		// Opens the same private preferences file, named after the package, that saveSession
		// writes.
		final SharedPreferences sp =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// A missing key loads as an empty string, and isLoggedIn treats an empty token as logged
		// out.
		authToken = sp.getString("kawetAuthToken", "");
		userId = sp.getString("kawetAuthUserId", "");
		userFullName = sp.getString("kawetAuthUserFullname", "");
		userEmail = sp.getString("kawetAuthUserEmail", "");

		// Runs only after all four fields hold the loaded values.
		MiscUtils.updateCrashReportUser();
	}

	/** Clears current session */
	public static void clearSession(Context context)
	{
		// A null token makes putString remove that key, so a later loadSession reads the empty
		// default. The user fields are stored as empty strings.
		saveSession(context, null, "", "", "");
	}

	/** Saves session credentials to shared preferences */
	public static void saveSession(Context context, String authToken,
			String userId, String userFullName, String userEmail)
	{
		// Memory is updated before the preferences write, so getters reflect the new session at
		// once.
		DataManager.authToken = authToken;
		DataManager.userId = userId;
		DataManager.userFullName = userFullName;
		DataManager.userEmail = userEmail;

		final SharedPreferences sp =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString("kawetAuthToken", authToken);
		spe.putString("kawetAuthUserId", userId);
		spe.putString("kawetAuthUserFullname", userFullName);
		spe.putString("kawetAuthUserEmail", userEmail);
		// commit writes synchronously before returning, so a loadSession that follows reads these
		// same values.
		spe.commit();

		MiscUtils.updateCrashReportUser();
	}

	public static String getUserId()
	{
		return userId;
	}

	public static String getUserFullName()
	{
		return userFullName;
	}

	public static String getUserEmail()
	{
		return userEmail;
	}

	public static boolean isLoggedIn()
	{
		// A null token (set by clearSession) and an empty token (loaded when none is stored) both
		// count as logged out.
		return authToken != null && !authToken.equals("");
	}

	//--- User login --------------------------------------------------------------------------------------------------

	public static boolean isNetworkAvailable(Context context)
	{
		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Needs an active network that reports both available and connected. With no active
		// network the result is false.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
				&& activeNetworkInfo.isConnected();
	}

	/**
	 * Posts data={"resultSet":{"email":...,"password":...}} to createUser without cache headers. A
	 * JSONException while building the body is logged and returns null. Network and parse failures
	 * inside call surface as CacheException.
	 */
	public static JSONObject createUser(String user, String pwd) throws CacheException
	{
		JSONObject json = null;
		try
		{
			final JSONObject data = new JSONObject();
			data.put("email", user);
			data.put("password", pwd);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			// Every JSON endpoint goes through wrapData, so the server always receives one form
			// field named "data" holding the serialized object.
			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response = call(AppConfig.settings.serviceUrl + "createUser",
					HttpMethod.Post, postData, ResponseType.Json, false);
			json = response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
		}

		return json;
	}

	/**
	 * Same request shape as createUser, with an added client_id field. The reply is returned as
	 * is; no token or user field is stored by this method.
	 */
	public static JSONObject loginUser(String user, String pwd) throws CacheException
	{
		JSONObject json = null;
		try
		{
			final JSONObject data = new JSONObject();
			data.put("client_id", "YOUR_CLIENT_ID");
			data.put("username", user);
			data.put("password", pwd);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response = call(AppConfig.settings.serviceUrl + "loginUser",
					HttpMethod.Post, postData, ResponseType.Json, false);
			json = response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
		}

		return json;
	}

	public static void logoutUser() throws CacheException
	{
		// The reply is discarded, and the local session fields and stored preferences are not
		// changed here.
		call(AppConfig.settings.serviceUrl + "logoutUser", HttpMethod.Get, null, ResponseType.Json, false);
	}

	/**
	 * Sends the old value as "password" and the new one as "new_password". The OAuth header that
	 * call adds identifies the account when a session is loaded.
	 */
	public static JSONObject changePassword(String oldPwd, String newPwd) throws CacheException
	{
		JSONObject json = null;
		try
		{
			final JSONObject data = new JSONObject();
			data.put("password", oldPwd);
			data.put("new_password", newPwd);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "changeUserPassword", HttpMethod.Post, postData,
							ResponseType.Json, false);
			json = response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
		}

		return json;
	}

	/**
	 * The current password goes along with the new email, in the same resultSet shape as the other
	 * account calls.
	 */
	public static JSONObject changeEmail(String pwd, String email) throws CacheException
	{
		JSONObject json = null;
		try
		{
			final JSONObject data = new JSONObject();
			data.put("password", pwd);
			data.put("email", email);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "changeUserEmail", HttpMethod.Post, postData,
							ResponseType.Json, false);
			json = response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
		}

		return json;
	}

	/**
	 * Needs only the email. The OAuth header is added only when a session is loaded.
	 */
	public static JSONObject forgotPassword(String email) throws CacheException
	{
		JSONObject json = null;
		try
		{
			final JSONObject data = new JSONObject();
			data.put("email", email);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "forgotPassword", HttpMethod.Post, postData,
							ResponseType.Json, false);
			json = response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
		}

		return json;
	}

	/**
	 * The path uses the static userId, so with no session it ends in "getUserApps/". With useCache
	 * true a repeat request carries If-Modified-Since, and a 304 reply leaves json null.
	 */
	public static CachedResponse getUserApps() throws CacheException
	{
		return call(AppConfig.settings.serviceUrl + "getUserApps/" + userId, HttpMethod.Get, null,
				ResponseType.Json, true);
	}

	public static CachedResponse getDemoApps(String demoGalias) throws CacheException
	{
		// A null alias selects the plain endpoint. Any other value, the empty string included, is
		// appended as a path segment.
		if (demoGalias == null)
		{
			return call(AppConfig.settings.serviceUrl + "getDemoApps", HttpMethod.Get, null,
					ResponseType.Json, true);
		}
		else
		{
			return call(AppConfig.settings.serviceUrl + "getDemoApps/" + demoGalias, HttpMethod.Get, null,
					ResponseType.Json, true);
		}
	}

	/**
	 * Each address becomes one array element, so an empty list sends "emails": []. A JSON build
	 * error returns null before any request. Only failures from call are thrown.
	 */
	public static JSONObject shareApp(String appId, List<String> emails, String message)
			throws CacheException
	{
		List<NameValuePair> postData = null;
		try
		{
			final JSONArray emailsa = new JSONArray();
			for (String email : emails)
			{
				emailsa.put(email);
			}
			final JSONObject data = new JSONObject();
			data.put("app_id", appId);
			data.put("emails", emailsa);
			data.put("message", message);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			postData = wrapData(request);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			return null;
		}

		final CachedResponse response =
				call(AppConfig.settings.serviceUrl + "shareApp", HttpMethod.Post, postData,
						ResponseType.Json, false);
		return response.json;
	}

	/**
	 * The parameter shadows the static userId. When it is null, user_id is left out of the body.
	 */
	public static JSONObject unshareApp(String appId, String userId) throws CacheException
	{
		List<NameValuePair> postData = null;
		try
		{
			final JSONObject data = new JSONObject();
			data.put("app_id", appId);
			if (userId != null)
			{
				data.put("user_id", userId);
			}

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			postData = wrapData(request);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			return null;
		}

		final CachedResponse response =
				call(AppConfig.settings.serviceUrl + "unshareApp", HttpMethod.Post, postData,
						ResponseType.Json, false);
		return response.json;
	}

	/**
	 * Device fields nest under resultSet.infos next to an empty apps array. Server keys differ
	 * from the DeviceInfo fields, for example "model" carries deviceId and "deviceName" carries
	 * deviceModel. Unlike the account calls, a JSON build error here is thrown as CacheException.
	 */
	public static JSONObject registerDevice(DeviceRegistry.DeviceInfo deviceInfo)
			throws CacheException
	{
		try
		{
			final JSONObject request = new JSONObject();
			final JSONObject rData = new JSONObject();
			request.put("resultSet", rData);

			final JSONObject data = new JSONObject();
			data.put("model", deviceInfo.deviceId);
			data.put("kawet_version", deviceInfo.appVersion);
			data.put("systemName", deviceInfo.osName);
			data.put("systemVersion", deviceInfo.osVersion);
			data.put("localizedModel", deviceInfo.sdkName);
			data.put("deviceName", deviceInfo.deviceModel);
			data.put("screenWidth", deviceInfo.screenWidth);
			data.put("screenHeight", deviceInfo.screenHeight);
			data.put("navbarHeightPortrait", deviceInfo.actionBarHeightPortrait);
			data.put("navbarHeightLandscape", deviceInfo.actionBarHeightLandscape);
			// The boolean becomes the string "tablet" or "mobile".
			data.put("deviceType", deviceInfo.isTablet ? "tablet" : "mobile");
			rData.put("infos", data);

			final JSONArray appsa = new JSONArray();
			rData.put("apps", appsa);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "registerDevice", HttpMethod.Post, postData,
							ResponseType.Json, false);
			return response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	public static JSONObject registerDeviceNotificationToken(String token) throws CacheException
	{
		try
		{
			final JSONObject data = new JSONObject();

			// app_id is added only for Standalone builds. Other types are told apart by the
			// KawetLauncherId header that call adds.
			if (AppConfig.settings.type == AppConfig.AppType.Standalone)
			{
				data.put("app_id", AppConfig.settings.appId);
			}
			data.put("deviceToken", token);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "registerDeviceNotificationToken", HttpMethod.Post,
							postData, ResponseType.Json, false);
			return response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	public static JSONObject unregisterDeviceNotificationToken(String token)
			throws CacheException
	{
		try
		{
			final JSONObject data = new JSONObject();

			// Mirrors registerDeviceNotificationToken: the same body shape, with app_id only for
			// Standalone builds.
			if (AppConfig.settings.type == AppConfig.AppType.Standalone)
			{
				data.put("app_id", AppConfig.settings.appId);
			}
			data.put("deviceToken", token);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "unregisterDeviceNotificationToken",
							HttpMethod.Post, postData, ResponseType.Json, false);
			return response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	public static JSONObject setUserNotificationState(String appId, boolean enabled)
			throws CacheException
	{
		try
		{
			final JSONObject data = new JSONObject();
			if (appId != null)
			{
				data.put("app_id", appId);
			}
			// The flag is sent as 1 or 0. A null appId leaves app_id out, so the request carries
			// no app scope.
			data.put("enabled", enabled ? 1 : 0);
			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			final CachedResponse response =
					call(AppConfig.settings.serviceUrl + "setUserNotificationState", HttpMethod.Post,
							postData, ResponseType.Json, false);
			return response.json;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	//--- App data ----------------------------------------------------------------------------------------------------

	public static JSONObject getFullApp(String appId) throws CacheException
	{
		// A conditional GET. When a nonzero date is stored for this URL and the server answers
		// 304, json stays null, so callers get null for an unchanged app.
		final CachedResponse response =
				call(AppConfig.settings.serviceUrl + "getFullApp/" + appId, HttpMethod.Get, null,
						ResponseType.Json, true);
		return response.json;
	}

	public static boolean isAppUnchanged(String appId) throws CacheException
	{
		// The HEAD goes to the same URL as getFullApp, so it reuses the date stored by earlier
		// GETs. call never stores a date for HEAD, so this check leaves it unchanged. With no
		// stored date, no If-Modified-Since is sent.
		final CachedResponse response = call(AppConfig.settings.serviceUrl + "getFullApp/" + appId,
				HttpMethod.Head, null, ResponseType.None, true);
		return response.statusCode == 304;
	}

	public static CachedResponse getAppConf(String demoGalias) throws CacheException
	{
		final String serviceUrl;
		// The path ends in /1 for Shaker and CustomShaker builds and /0 otherwise. For example,
		// alias "abc" on a Shaker build gives "getAppConf/abc/1".
		if (AppConfig.settings.type == AppConfig.AppType.Shaker
				|| AppConfig.settings.type == AppConfig.AppType.CustomShaker)
		{
			serviceUrl = "getAppConf/" + demoGalias + "/1";
		}
		else
		{
			serviceUrl = "getAppConf/" + demoGalias + "/0";
		}

		final CachedResponse response;
		if (AppConfig.settings.type == AppConfig.AppType.Shaker
				|| AppConfig.settings.type == AppConfig.AppType.CustomShaker)
		{
			// Shaker conf. fetch uses a shorter connection timeout, restored afterwards
			initHttpClient();

			// initHttpClient has just run, so the field is set before its params are read. The
			// 5000 ms connect timeout goes into the shared params, so any request sent meanwhile
			// on another thread uses it too.
			final HttpParams httpParams = ((DefaultHttpClient) httpClient).getParams();
			final int timeout = HttpConnectionParams.getConnectionTimeout(httpParams);
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			try
			{
				response = call(AppConfig.settings.serviceUrl + serviceUrl, HttpMethod.Get, null,
						ResponseType.Json, true);
				// The old timeout is restored on both the success path and the CacheException
				// path. call turns every failure it catches into CacheException.
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			}
			catch (CacheException e)
			{
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				throw e;
			}
		}
		else
		{
			response = call(AppConfig.settings.serviceUrl + serviceUrl, HttpMethod.Get, null,
					ResponseType.Json, true);
		}
		return response;
	}

	public static JSONObject checkKawetVersion(String version) throws CacheException
	{
		// Not cached: the version check always makes a full request.
		final CachedResponse response =
				call(AppConfig.settings.serviceUrl + "checkKawetVersion/" + version, HttpMethod.Get, null,
						ResponseType.Json, false);
		return response.json;
	}

	//--- Item data ---------------------------------------------------------------------------------------------------

	public static CachedResponse getItem(String url) throws CacheException
	{
		// requestItem may show an access-error dialog and, in that case, return the response with
		// json set to null.
		return requestItem(url);
	}

	/**
	 * Gets item url
	 *
	 * @param url item url
	 * @return the response; its json is cleared when an access error dialog was shown
	 * @throws com.evlalor.cashew.api.CacheException if an error occurred
	 */
	private static CachedResponse requestItem(String url) throws CacheException
	{
			boolean hasError = false;

			// For a built URL u, the request becomes u + "/0/0/".
			String requestUrl = UrlUtils.buildRequestUrl(appCode, url) + "/";
			requestUrl += "0/";
			requestUrl += "0/";

			// Only item-content URLs send If-Modified-Since and store dates. All other item URLs
			// are always fetched in full.
			final boolean isJavascriptUrl = requestUrl.contains("/getItemContent/");
			final CachedResponse response =
					call(requestUrl, HttpMethod.Get, null, ResponseType.Json, isJavascriptUrl);
			final JSONObject result = response.json;

			if (JsonResults.hasError(result))
			{
				final int errorCode = JsonResults.getErrorCode(result);

				int errorMessage = -1;
				// Only codes 51, 52, 42005 and 42006 lead to a dialog. Any other error code is
				// returned with its json intact for the caller to handle.
				switch (errorCode)
				{
					// Application access errors
					case 51:
					case 52:
						errorMessage = R.string.app_access_denied;
						break;
					// OAuth token errors
					case 42005:
					case 42006:
						errorMessage = R.string.oauth_token_error;
						break;
				}
				if (errorMessage != -1)
				{
					hasError = true;
					// The listener captures this activity. When the user dismisses the dialog, the
					// activity closes with the error code as its result.
					final CashewActivity activity = CashewActivity.getInstance();
					Dialogs.showErrorDialogWithListener(activity, errorMessage,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
									// setResult must come before finish so the code reaches a
									// caller that started this activity for a result.
									activity.setResult(errorCode);
									activity.finish();
								}
							});
				}
			}

			if (hasError)
			{
				// Error payload is dropped once the dialog is shown
				response.json = null;
			}
			return response;
	}

	//--- Remote Bitmap -----------------------------------------------------------------------------------------------

	public static Bitmap loadBitmap(String url) throws CacheException
	{
		Bitmap bitmap = null;
		boolean isRemote = url.startsWith("http://") || url.startsWith("https://");
		if (isRemote)
		{
			final CachedResponse response =
					call(url, HttpMethod.Get, null, ResponseType.Drawable, false);
			bitmap = response.bitmap;
		}
		else
		{
			if (url.startsWith("/"))
			{
				bitmap = UiUtils.decodeScaledFile(url, AppConfig.maxImageSize);
			}
			else if (url.startsWith("tt://"))
			{
				final AuthService authService =
						LinkLauncher.findItem(UrlUtils.getUrlType(url));
				// With no service registered for the URL type, the result stays null.
				if (authService != null)
				{
					bitmap = authService.getBitmap(url, true);
				}
			}
		}

		return bitmap;
	}

	//--- Upload File -------------------------------------------------------------------------------------------------

	public static JSONObject uploadFile(String appId, String parentId, File file)
			throws CacheException
	{
		// The JSON goes as a multipart text part named "data" rather than a URL-encoded form. The
		// reply is parsed straight into a JSONObject, with no CachedResponse or metadata.
		try
		{
			final JSONObject data = new JSONObject();
			data.put("app_id", appId);
			data.put("parent_id", parentId);

			final JSONObject request = new JSONObject();
			request.put("resultSet", data);

			final List<NameValuePair> postData = wrapData(request);
			return postMultipart(AppConfig.settings.serviceUrl + "uploadFile", file, postData);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	//--- Shared http client instance ---------------------------------------------------------------------------------

	private static void initHttpClient()
	{
		// Builds the client once. Later calls return at once while the field is set, and shutdown
		// clears it for a rebuild.
		if (httpClient == null)
		{
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			// 10000 ms gives 10 s each for the connect and read timeouts. The same values are set
			// again on the client params below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			final SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslFactory, 443));

			// A thread-safe pooled manager lets one client serve requests from several threads at
			// once.
			final ClientConnectionManager threadSafeConnectionManager =
					new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			httpClient = new DefaultHttpClient(threadSafeConnectionManager, httpParams);
			httpClient.getParams().setParameter("http.protocol.cookie-policy",
					"compatibility");
			// The User-Agent is "Cashew/" followed by AppConfig.versionName.
			httpClient.getParams()
					.setParameter("http.useragent", "Cashew/" + AppConfig.versionName);
			httpClient.getParams().setParameter("http.connection.timeout", 10000);
			httpClient.getParams().setParameter("http.socket.timeout", 10000);
		}
	}

	//--- Synchronous HTTP request ------------------------------------------------------------------------------------

	private static JSONObject postMultipart(String url, File file, List<NameValuePair> params)
			throws CacheException
	{
		try
		{
			initHttpClient();
			// The local copy keeps this request on the client just initialized, even if shutdown
			// clears the field while it runs.
			final HttpClient httpClient = DataManager.httpClient;

			final MultipartEntity body = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// A null file sends only the text parts.
			if (file != null)
			{
				body.addPart("Filedata", new FileBody(file));
			}
			for (NameValuePair param : params)
			{
				final String pName = param.getName();
				final String pVal = param.getValue();
				body.addPart(pName, new StringBody(pVal));
			}

			final HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(body);

			// Identification headers go only to URLs under the service URL, so other hosts receive
			// neither the device id nor the OAuth token.
			final boolean isCashewURL = url.startsWith(AppConfig.settings.serviceUrl);
			if (isCashewURL)
			{
				if (AppConfig.settings.type != AppConfig.AppType.Standalone)
				{
					httpPost.addHeader("KawetLauncherId", AppConfig.settings.launcherId);
				}
				httpPost.addHeader("KawetDeviceId", deviceId);
				if (isLoggedIn())
				{
					httpPost.addHeader("KawetOAuth", authToken);
				}
			}
			// User info taken from the URL is Base64-encoded and sent as a Basic Authorization
			// header.
			final String userInfo = UrlUtils.getUserInfo(url);
			if (userInfo != null)
			{
				final String userCred = Base64Codec.encode(userInfo.getBytes());
				httpPost.addHeader("Authorization", "Basic " + userCred);
			}

			final HttpResponse response = httpClient.execute(httpPost);

			final HttpEntity rEntity = response.getEntity();
			final String responseString =
					EntityUtils.toString(rEntity, EntityUtils.getContentCharSet(rEntity));
			// A reply that is not a JSON object throws JSONException, which becomes CacheException
			// below.
			final JSONObject rJson = new JSONObject(responseString);
			// Consuming the entity releases the pooled connection for reuse.
			rEntity.consumeContent();

			return rJson;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	//--- Remote File Writing -----------------------------------------------------------------------------------------

	/**
	 * Downloads file data at specified url.
	 *
	 * @param url request path
	 * @param filePath output file path
	 * @param progListener an optional listener to get feedback of progress
	 * @return true if some data was saved into the file, false otherwise
	 * @throws com.evlalor.cashew.api.CacheException if an error occurred
	 */
	public static boolean downloadFile(String url, String filePath, ProgressListener progListener)
			throws CacheException
	{
		// Returns true only when a body was written. It returns false for 304, for an unchanged
		// Last-Modified, for any non-200 status and for a cancelled download.
		final MethodTimer timer = new MethodTimer("DataManager", "downloadFile", url);

		initHttpClient();
		final HttpClient httpClient = DataManager.httpClient;
		try
		{
			// getLastModified gives 0 for an unseen URL, so lastModified is then the epoch.
			final Date lastModified = new Date(getLastModified(url));

			final HttpUriRequest request = new HttpGet(url);
			// The date and the etag are sent only when a cached file exists. For a URL with no stored
			// date, it formats as "Thu, 01 Jan 1970 00:00:00 GMT".
			if (CacheStorage.isCached(filePath))
			{
				request.setHeader("If-Modified-Since",
						DateUtils.formatDate(lastModified, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
			}
			// For an unseen URL, getMetadataFor creates and saves an entry with an empty etag, so
			// If-None-Match is skipped.
			final String etag = getMetadataFor(url).optString("etag");
			if (!etag.equals("") && CacheStorage.isCached(filePath))
			{
				request.setHeader("If-None-Match", etag);
			}

			final String userInfo = UrlUtils.getUserInfo(url);
			if (userInfo != null)
			{
				final String userCred = Base64Codec.encode(userInfo.getBytes());
				request.addHeader("Authorization", "Basic " + userCred);
			}

			final HttpResponse response = httpClient.execute(request);
			final HttpEntity entity = response.getEntity();

			Date responseLastModifiedDate = null;
			final Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
			if (lastModifiedHeader != null)
			{
				// Date(String) parses the HTTP date text, which is later compared with the stored
				// value and saved.
				responseLastModifiedDate = new Date(lastModifiedHeader.getValue());
			}

			boolean ignoreResponseData = false;

			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 304)
			{
				// Document is unchanged
				if (progListener != null)
				{
					progListener.setProgress(100);
				}
				ignoreResponseData = true;
			}
			else if (responseLastModifiedDate != null && lastModified.equals(responseLastModifiedDate))
			{
				// Document is unchanged
				entity.consumeContent();
				if (progListener != null)
				{
					progListener.setProgress(100);
				}
				ignoreResponseData = true;
			}
			else if (statusCode != 200)
			{
				// The error body is read to its end, so the connection goes back to the pool.
				if (entity != null)
				{
					entity.consumeContent();
				}
				ignoreResponseData = true;
			}

			if (!ignoreResponseData)
			{
				String writePath = filePath;
				// When a copy already exists, data goes to a temp name, so the cached file stays
				// whole while the download runs.
				if (CacheStorage.isCached(filePath))
				{
					writePath = CacheStorage.getTempFileName(filePath);
				}
				final InputStream responseStream = entity.getContent();

				final BufferedOutputStream out = CacheStorage.getOutputStream(writePath);

				// Progress is counted in whole KB using integer division. A 5000000-byte body
				// gives max 5000000 / 1024 = 4882, and an unknown length of -1 gives max 0.
				final long contentLength = entity.getContentLength();

				final byte[] buffer = new byte[512];
				int count = 0;
				int downloaded = 0;
				if (progListener != null)
				{
					progListener.setMax((int) Math.round(contentLength / 1024));
				}
				do
				{
					// Check for cancel request
					if (Thread.currentThread().isInterrupted())
					{
						out.close();
						CacheStorage.removeFromCache(writePath);
						responseStream.close();
						entity.consumeContent();
						return false;
					}

					count = responseStream.read(buffer);
					if (count > 0)
					{
						out.write(buffer, 0, count);
						downloaded += count;

						// The count updates only once at least 1024 bytes have arrived. For
						// example, 3000 bytes reports 3000 / 1024 = 2.
						final int d = (int) Math.round(downloaded / 1024);
						if (d > 0 && progListener != null)
						{
							progListener.setProgress(d);
						}
					}
				} while (count > 0);
				responseStream.close();
				out.flush();
				out.close();

				// The date and etag are stored only after the file is fully written and closed, so
				// metadata never describes a partial download.
				if (lastModifiedHeader != null)
				{
					setLastModified(url, responseLastModifiedDate.getTime());
				}
				final Header etagHeader = response.getFirstHeader("ETag");
				if (etagHeader != null)
				{
					final String value = etagHeader.getValue();
					try
					{
						final JSONObject md = getMetadataFor(url);
						md.put("etag", value);
						saveMetadata();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						CrashReporter.logException(e);
					}
				}
			}

			// Log completion
			timer.logCompletion(MethodTimer.ResultCode.OK, "");
			// Only the written-body path returns true. Both the skip paths and the cancel path
			// return false.
			return !ignoreResponseData;
		}
		catch (ClientProtocolException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "ClientProtocolException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (IOException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "IOException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (IllegalStateException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "IllegalStateException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	//--- Synchronous HTTP request ------------------------------------------------------------------------------------

	private static List<NameValuePair> wrapData(JSONObject object)
	{
		// For example, {"resultSet":{"email":"a"}} becomes the single pair
		// data={"resultSet":{"email":"a"}}, which call form-encodes as UTF-8.
		final List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("data", object.toString()));
		return postData;
	}

	/**
	 * Builds the request for the method, adds service and Basic auth headers, and adds
	 * If-Modified-Since when caching. It then executes on the shared client and fills a
	 * CachedResponse with the status, all headers and the body read for responseType. With
	 * useCache, a new Last-Modified from a GET or POST is stored for the URL.
	 */
	private static CachedResponse call(String url, HttpMethod method, List<NameValuePair>
			postParams, ResponseType responseType, boolean useCache) throws CacheException
	{
		final MethodTimer timer = new MethodTimer("DataManager", "call", url);

		initHttpClient();
		final HttpClient httpClient = DataManager.httpClient;
		try
		{
			final HttpRequestBase request;
			switch (method)
			{
				case Post:
					final HttpPost httpPost = new HttpPost(url);
					request = httpPost;
					// A null postParams sends a POST with no body.
					if (postParams != null)
					{
						httpPost.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
					}
					break;
				case Head:
					request = new HttpHead(url);
					break;
				default:
					request = new HttpGet(url);
					break;
			}

			final boolean isCashewURL = url.startsWith(AppConfig.settings.serviceUrl);
			if (isCashewURL)
			{
				if (AppConfig.settings.type != AppConfig.AppType.Standalone)
				{
					request.addHeader("KawetLauncherId", AppConfig.settings.launcherId);
				}
				request.addHeader("KawetDeviceId", deviceId);
				if (isLoggedIn())
				{
					request.addHeader("KawetOAuth", authToken);
				}
			}
			final String userInfo = UrlUtils.getUserInfo(url);
			if (userInfo != null)
			{
				final String userCred = Base64Codec.encode(userInfo.getBytes());
				request.addHeader("Authorization", "Basic " + userCred);
			}

			// If-Modified-Since is sent only for a nonzero stored date, so the first request to a
			// URL is unconditional.
			if (useCache)
			{
				final long lastModified = getLastModified(url);
				if (lastModified != 0)
				{
					request.setHeader("If-Modified-Since",
							DateUtils.formatDate(new Date(lastModified),
									"EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
				}
			}

			HttpResponse response;
			MethodTimer t = new MethodTimer("DataManager", "call()->execute", url);
			response = httpClient.execute(request);
			t.logCompletion(MethodTimer.ResultCode.OK, "");
			final CachedResponse result = new CachedResponse();
			result.statusCode = response.getStatusLine().getStatusCode();
			result.headers = response.getAllHeaders();
			// A cached resource that was not modified has no body to read
			if (!useCache || result.statusCode != 304)
			{
				// None leaves the entity unread, which suits HEAD replies that carry no body.
				if (responseType != ResponseType.None)
				{
					t = new MethodTimer("DataManager", "call()->getEntity", url);
					final HttpEntity rEntity = response.getEntity();
					t.logCompletion(MethodTimer.ResultCode.OK, "");
					switch (responseType)
					{
						case String:
							t = new MethodTimer("DataManager", "call()->readString", url);
							// String responses are stored in the url field of CachedResponse.
							result.url = EntityUtils
									.toString(rEntity, EntityUtils.getContentCharSet(rEntity));
							t.logCompletion(MethodTimer.ResultCode.OK, "");
							break;
						case Json:
							t = new MethodTimer("DataManager", "call()->readJsonString", url);
							final String responseString =
									EntityUtils.toString(rEntity, EntityUtils.getContentCharSet(rEntity));
							t.logCompletion(MethodTimer.ResultCode.OK, "");
							t = new MethodTimer("DataManager", "call()->parseJsonString", url);
							result.json = new JSONObject(responseString);
							t.logCompletion(MethodTimer.ResultCode.OK, "");
							break;
						case Drawable:
							t = new MethodTimer("DataManager", "call()->readDrawableResponse", url);
							// BufferedHttpEntity reads the whole body into memory before decoding
							// starts.
							final BufferedHttpEntity entity = new BufferedHttpEntity(rEntity);
							final InputStream responseStream = entity.getContent();
							try
							{
								result.bitmap =
										BitmapFactory.decodeStream(responseStream, null, decodeOptions);
								responseStream.close();
								t.logCompletion(MethodTimer.ResultCode.OK, "");
							}
							catch (OutOfMemoryError e)
							{
								e.printStackTrace();
								CrashReporter.logException(e);
								result.bitmap = null;
								t.logCompletion(MethodTimer.ResultCode.FAILED, "OutOfMemoryError");
							}
							break;
						case None:
							break;
					}
					// Reading the entity to its end lets the connection return to the pool.
					rEntity.consumeContent();
				}

				// HEAD is excluded, so isAppUnchanged never moves the stored date.
				if (useCache && method != HttpMethod.Head)
				{
					Date responseLastModifiedDate = null;
					final Header lastModifiedHeader =
							response.getFirstHeader("Last-Modified");
					if (lastModifiedHeader != null)
					{
						responseLastModifiedDate = new Date(lastModifiedHeader.getValue());
					}

					if (responseLastModifiedDate != null)
					{
						setLastModified(url, responseLastModifiedDate.getTime());
					}
				}
				timer.logCompletion(MethodTimer.ResultCode.OK, "");
			}

			return result;
		}
		catch (ClientProtocolException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "ClientProtocolException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (IOException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "IOException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (JSONException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "JSONException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
		catch (IllegalStateException e)
		{
			timer.logCompletion(MethodTimer.ResultCode.FAILED, "IllegalStateException");
			e.printStackTrace();
			CrashReporter.logException(e);
			throw new CacheException();
		}
	}

	//--- Resource metadata -------------------------------------------------------------------------------------------

	private static long getLastModified(String url)
	{
		// optLong returns 0 when the key is missing, and 0 means no stored date.
		return getMetadataFor(url).optLong("last_modification");
	}

	/**
	 * Each change writes the whole metadata object back to storage at once.
	 */
	private static void setLastModified(String url, long value)
	{
		try
		{
			final JSONObject md = getMetadataFor(url);
			md.put("last_modification", value);
			saveMetadata();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CrashReporter.logException(e);
		}
	}

	//--- Metadata storage --------------------------------------------------------------------------------------------

	private static JSONObject loadMetadata()
	{
		// Loaded once from disk. A missing or unreadable file (null from getJson) starts an empty
		// object.
		if (metadataCache == null)
		{
			final JSONObject obj = CacheStorage.getJson(CacheStorage.getHttpDataPath());
			metadataCache = (obj == null) ? new JSONObject() : obj;
		}
		return metadataCache;
	}

	/**
	 * Synchronized on the class. An unseen URL gets {"last_modification":0,"etag":""}, which is
	 * saved right away. The live nested object is returned, so a caller's put changes the cache
	 * directly and is persisted by the next saveMetadata.
	 */
	private static synchronized JSONObject getMetadataFor(String url)
	{
		final JSONObject metadata = loadMetadata();
		if (!metadata.has(url))
		{
			try
			{
				final JSONObject urlObj = new JSONObject();
				urlObj.put("last_modification", 0);
				urlObj.put("etag", "");
				metadata.put(url, urlObj);
				saveMetadata();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				CrashReporter.logException(e);
			}
		}

		return metadata.optJSONObject(url);
	}

	private static void saveMetadata()
	{
		// Rewrites the whole file from the in-memory object, loading it first if needed.
		final String etagsPath = CacheStorage.getHttpDataPath();
		CacheStorage.addJsonToCache(etagsPath, loadMetadata());
	}

	/**
	 * Clears http cache metadata. Downloaded files are not deleted.
	 *
	 * @see com.evlalor.cashew.cache.CacheStorage#getHttpDataPath()
	 */
	public static void clearMetadata()
	{
		// Replacing the map makes every URL look unseen, so following requests go unconditional
		// until new dates and etags arrive.
		metadataCache = new JSONObject();
		saveMetadata();
	}
}
