/*
 * Shows an embedded web browser page. newInstance packs the fragment key, the address and an extra
 * bundle into the arguments. onCreate turns the address into an absolute http(s) URL and a
 * lowercase host, and onCreateView sets up the WebView and loads it. PageClient shows a loading
 * layout during loads, sends PDF and special-scheme links to LinkLauncher, answers HTTP auth from
 * the URL's user info and cancels SSL errors. ChromeClient moves full-screen video into the
 * activity's video_container and shows dialogs for geolocation and JS alerts. canGoBack uses the
 * shared isFullscreen and isFirstPage flags to decide how a back press is handled.
 */
package com.evlalor.cashew.item.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.crash.report.CrashReporter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Displays a fragment with an embedded web browser
 */
@SuppressLint("DefaultLocale")
public final class WebViewFragment extends BaseCashewFragment {

	/**
	 * Static, so every instance shares it. It is run as a "javascript:" URL after each finished
	 * page, but only on RSS tabs; if it is still null, the loaded text is the string "null".
	 */
	public static String injectedScript;

	/**
	 * Recomputed on every finished page as "the WebView cannot go back", and read by canGoBack.
	 */
	private boolean isFirstPage = true;
	/** If web page is being rendered in full screen mode */
	private boolean isFullscreen = false;

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String KEY_URL = "kwUrl";
	private static final String KEY_BUNDLE = "bundle_data";
	private static final String KEY_TABKEY = "kwTabKey";

	private WebView webView;
	/**
	 * The normalized address that gets loaded. It is also the URL that onReceivedHttpAuthRequest
	 * checks, not the page that asked for credentials.
	 */
	private String url;
	/**
	 * Lowercase host of url, or null when url is malformed.
	 */
	private String host;
	private boolean isRssTab;

	/**
	 * One instance, kept so that canGoBack can leave full screen through the same client that
	 * entered it; it is set to null in onDestroy.
	 */
	private ChromeClient chromeClient = new ChromeClient();

	public static WebViewFragment newInstance(String fragmentKey, String url,
			Bundle data) {
		WebViewFragment webViewFragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TABKEY, fragmentKey);
		args.putString(KEY_URL, url);
		args.putBundle(KEY_BUNDLE, data);
		webViewFragment.setArguments(args);
		return webViewFragment;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Extract arguments
		pageKey = getArguments().getString(KEY_TABKEY);
		// The raw address argument is stored as the title; url and isRssTab are both derived from
		// it.
		title = getArguments().getString(KEY_URL);
		pageArgs = getArguments().getBundle(KEY_BUNDLE);

		url = title.startsWith("tt://") ? UrlUtils.buildRequestUrl(
				AppConfig.getAppKey(), title) : title;
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		try {
			// Lowercased for the suffix check in onResume. On a malformed URL the host stays null
			// and a toast is shown, but onCreateView still loads the url.
			host = new URL(url).getHost().toLowerCase();
		} catch (MalformedURLException mue) {
			host = null;
			Toast.makeText(getActivity(), R.string.webview_bad_url, Toast.LENGTH_LONG)
					.show();
		}

		isRssTab = title.startsWith("tt://") ? UrlUtils
				.getUrlType(title).equals("RSSWebView") : false;
	}

	/** {@inheritDoc} */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(11)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.webview, container, false);
		applyTableBackground();

		webView = (WebView) contentView.findViewById(R.id.content);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(chromeClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Disable webView hardware acceleration on Android 3.0+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);

		// The app cache lives in a per-app-key folder from CacheStorage.
		File cacheFolder = CacheStorage.getFile(CacheStorage
				.getWebViewPath(AppConfig.getAppKey()));
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(false);
		// JavaScript must be on for the injected script and for the backButtonPressed() call made
		// in canGoBack.
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Geolocation requests reach onGeolocationPermissionsShowPrompt, which asks the user.
		settings.setGeolocationEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAppCacheEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		// 8 * 1024 * 1024 = 8,388,608 bytes; when the cache grows past this,
		// onReachedMaxAppCacheSize raises the quota.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		settings.setAppCachePath(cacheFolder.getAbsolutePath());
		// Loading starts as soon as the view is built; PageClient hides the WebView until the
		// first page finishes.
		webView.loadUrl(url);
		fadeIn();
		return contentView;
	}

	/** {@inheritDoc} */
	@Override
	public void onStart() {
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		// Pages whose host has this one domain suffix are reloaded every time the fragment
		// resumes; the null check covers malformed URLs.
		super.onResume();

		// Reload lengow urls
		if (host != null && host.endsWith("lengow.mobi"))
			webView.reload();

	}

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the chrome client, recycles the content view tree and then asks for a garbage
		// collection.
		chromeClient = null;

		MiscUtils.recycleView(contentView);
		System.gc();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 0 is what onOptionsItemSelected matches; SHOW_AS_ACTION_NEVER keeps the item in
		// the overflow menu.
		MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE,
				R.string.menu_refresh);
		item.setIcon(R.drawable.ic_menu_refresh);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// The page reloads only when a network is available, otherwise a toast is shown;
			// either way id 0 is consumed, and other ids return false.
			if (DataManager.isNetworkAvailable(getActivity()
					.getApplicationContext()))
				webView.reload();
			else
				Toast.makeText(getActivity(), R.string.error_no_connection,
						Toast.LENGTH_LONG).show();
			return true;
		}

		return false;
	}

	/*
	 * *************************************************************************
	 * Event handlers
	 * *************************************************************************
	 */

	/**
	 * Custom {@link WebChromeClient}
	 */
	private final class ChromeClient extends WebChromeClient {

		/**
		 * Set in onShowCustomView and cleared in onHideCustomView; both are non-null only while
		 * isFullscreen is true.
		 */
		private CustomViewCallback customViewCallback;
		private View customView;

		/** {@inheritDoc} */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			// Only FrameLayout custom views are handled; their focused child is what moves to full
			// screen, and it is started first if it is a VideoView.
			if (view instanceof FrameLayout) {
				View focusedChild = ((FrameLayout) view).getFocusedChild();

				if (focusedChild instanceof VideoView)
					((VideoView) focusedChild).start();

				customViewCallback = callback;
				customView = focusedChild;

				// Remove custom view from its parent
				((ViewGroup) customView.getParent()).removeView(customView);

				// Needs the activity layout to contain video_container and app_container; the app
				// content is made invisible, not removed, so it can be shown again.
				Activity activity = getActivity();
				ViewGroup videoContainer = (ViewGroup) activity
						.findViewById(R.id.video_container);
				View appContainer = activity.findViewById(R.id.app_container);

				videoContainer.removeAllViews();
				videoContainer.addView(customView);
				videoContainer.setVisibility(View.VISIBLE);
				appContainer.setVisibility(View.INVISIBLE);

				getSherlockActivity().getSupportActionBar().hide();
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// This flag is what onHideCustomView and canGoBack check to restore the normal
				// layout.
				isFullscreen = true;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();

			// Does nothing unless full screen was entered, so a second call changes nothing.
			if (isFullscreen) {

				if (customView instanceof VideoView)
					((VideoView) customView).pause();

				// Tells the WebView its custom view is gone before the layout is restored.
				customViewCallback.onCustomViewHidden();

				Activity activity = getActivity();
				ViewGroup videoContainer = (ViewGroup) activity
						.findViewById(R.id.video_container);
				View appContainer = activity.findViewById(R.id.app_container);

				videoContainer.removeAllViews();
				videoContainer.setVisibility(View.GONE);
				appContainer.setVisibility(View.VISIBLE);

				getSherlockActivity().getSupportActionBar().show();
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				isFullscreen = false;

				customViewCallback = null;
				customView = null;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Non-cancelable, so a button must be pressed: OK grants and Cancel denies. The last
			// invoke argument, false, means the choice is not retained and the prompt comes back
			// next time.
			new AlertDialog.Builder(webView.getContext())
					.setTitle(origin)
					.setMessage("This page wants to use your location.")
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									callback.invoke(origin, true, false);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									callback.invoke(origin, false, false);
								}
							}).show();
		};

		/** {@inheritDoc} */
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the requested space, e.g. a need of 2 MB sets the quota to 4 MB;
			// totalUsedQuota is not used.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		};

		/** {@inheritDoc} */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Shows the alert as a native dialog; returning true tells the WebView it is handled,
			// and result.confirm() on OK lets the page's script continue.
			new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setCancelable(false)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									result.confirm();
								}
							}).show();
			return true;
		}

	}

	/**
	 * Custom {@link WebViewClient}
	 */
	private final class PageClient extends WebViewClient {

		/** {@inheritDoc} */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each load hides the WebView and shows loading_layout. getView() can be null once the
			// fragment's view is gone, so it is checked first.
			view.setVisibility(View.INVISIBLE);
			if (getView() != null)
				getView().findViewById(R.id.loading_layout).setVisibility(
						View.VISIBLE);
		}

		/** {@inheritDoc} */
		@Override
		public void onPageFinished(WebView view, String url) {
			// The injected script runs on every finished page of an RSS tab, including after
			// reloads.
			if (isRssTab)
				view.loadUrl("javascript:" + injectedScript);
			// Once the user has moved on from the first page, back goes to the page's script.
			isFirstPage = !view.canGoBack();
			view.setVisibility(View.VISIBLE);
			if (getView() != null)
				getView().findViewById(R.id.loading_layout).setVisibility(
						View.GONE);
		}

		/** {@inheritDoc} */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hand PDF documents to the link launcher
			if (url.endsWith("pdf")) {
				// Any URL ending in the letters "pdf" is sent to LinkLauncher, e.g. ".../doc.pdf"
				// or "...?f=pdf". Returning true stops the WebView from loading it.
				LinkLauncher.openUrl(getActivity(), pageKey, url, null);
				return true;
			}

			// Intercept some external links
			if (url.startsWith("tt://")
					|| url.startsWith("tel:")
					|| url.startsWith("mailto:")
					|| url.startsWith("smsto:")) {
				LinkLauncher.openUrl(getActivity(), pageKey, url, null);
				return true;
			}

			// Every other URL loads inside the WebView.
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			try {
				URL currentUrl = new URL(url);

				int port = currentUrl.getPort();
				if (port == -1)
					port = currentUrl.getDefaultPort();

				if ((currentUrl.getHost() + ":" + port).equals(host)) {
					String userInfo = UrlUtils.getUserInfo(url);
					if (userInfo != null) {
						// Credentials come from the URL's user info, split at the first ':' into
						// user and password; without one the password is empty.
						String[] splitUserInfo = userInfo.split(":", 2);
						// For example, user info "user:pa:ss" gives user "user" and password
						// "pa:ss".
						handler.proceed(splitUserInfo[0], splitUserInfo.length > 1 ? splitUserInfo[1] : "");
						return;
					}
				}
			} catch (MalformedURLException e) {
				// A malformed url is logged and reported, then the default handling below runs.
				e.printStackTrace();
				CrashReporter.logException(e);
			}

			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Refuse pages whose certificate is not valid
			handler.cancel();
		}

		/** {@inheritDoc} */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Load errors are only logged under the "WebViewActivity" tag; the page shown is not
			// changed.
			Log.w("WebViewActivity", "error " + errorCode + ": " + description);
			Log.w("WebViewActivity", "url was: " + failingUrl);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canGoBack() {
		// Returns true only when not in full screen and still on the first page. Otherwise it acts
		// on the back press itself, either leaving full screen or calling the page's
		// backButtonPressed() script, and returns false.
		if (isFullscreen)
			chromeClient.onHideCustomView();
		else if (isFirstPage)
			return true;
		else
			webView.loadUrl("javascript:backButtonPressed();");

		return false;
	}
}
