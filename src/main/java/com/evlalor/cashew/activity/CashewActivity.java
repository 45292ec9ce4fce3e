/*
 * Main screen of the app. It confirms that configuration is loaded, builds a tabbed pager with its
 * indicator, styles the action bar for each tab from JSON nav-bar settings, and animates a bottom
 * media-player panel by stepping its bottom margin. onCreate lays out the views and, for
 * standalone apps, shows a splash and on first launch a progress dialog. onResume wires the
 * playback callbacks and starts StartupTask once in the background. Its integer result either
 * shows an error and finishes, or loads the tabs, fades the splash, starts the integrations and
 * asks about push notifications. onDestroy releases the shared singletons and, for standalone
 * apps, clears the global configuration.
 */
package com.evlalor.cashew.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.R;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.access.AppConfig.AppType;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.activity.fragment.CashewTabPageIndicator;
import com.evlalor.cashew.activity.fragment.CashewViewPager;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.dump.DumpAsyncTask;
import com.evlalor.cashew.cache.dump.DumpParams;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.auth.AuthCallback;
import com.evlalor.cashew.item.box.BoxProvider;
import com.evlalor.cashew.item.box.BoxToken;
import com.evlalor.cashew.item.evernote.EvernoteConfig;
import com.evlalor.cashew.item.evernote.EvernoteService;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.player.PlaybackListener;
import com.evlalor.cashew.item.player.PlaybackThread;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.settings.app.AppSettingsActivity;
import com.evlalor.cashew.settings.app.AppSettingsFragment;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.LocationHelper;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.Notifications;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.ViewSlider;

import org.json.JSONException;
import org.json.JSONObject;

public class CashewActivity extends SherlockFragmentActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static CashewActivity instance = null;

	ActionBar actionBar;

	private TabPagerAdapter tabAdapter;
	private CashewViewPager viewPager;

	private CashewTabPageIndicator tabIndicator;

	private AppSettingsFragment settingsFragment = null;
	private LinearLayout settingsContainer;
	private LinearLayout settingsView;
	/**
	 * Guards applyNavBar so the thread that polls for the overflow button starts at most once per
	 * activity instance.
	 */
	private boolean tintApplied = false;

	/**
	 * Created only on a standalone app's first launch; StartupTask.onPostExecute dismisses it and
	 * clears the field.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Stays -1 until applyNavBar styles an image nav bar. It is compared with the current
	 * configuration orientation to decide whether the bar background must be rebuilt.
	 */
	private int lastOrientation = -1;

	Handler handler;
	View player;
	private View playerBottom;
	/**
	 * True only after showPlayer; hidePlayer, collapsePlayer and slidePlayer all reset it. The
	 * playback callbacks read it to choose between showing and hiding the panel.
	 */
	private boolean bottomPanelOpen;
	/**
	 * Holds either the last image key or the last tint colour string applied to the action bar, so
	 * applyNavBar can skip rebuilding an unchanged background.
	 */
	private String lastBarImage;

	/**
	 * Set while the settings overlay slides away, so a second back press or menu tap cannot start
	 * another slide and fragment removal.
	 */
	private boolean settingsAnimating;
	
	/**
	 * onResume runs on every return to the activity; this flag limits StartupTask to one run per
	 * instance.
	 */
	private boolean initDone = false;

	public static CashewActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.onActivityStart();

		instance = this;

		this.setTheme(R.style.CashewTheme);

		setContentView(R.layout.app);

		// Without settings the app has not been initialised, so control passes to InitActivity. A
		// non-standalone app with no result set just finishes. Only a standalone app, or one with
		// a result set, continues past this check.
		if (AppConfig.settings == null) {
			Intent intent = new Intent(CashewActivity.this, InitActivity.class);
			startActivity(intent);
			finish();
			return;
		} else if (AppConfig.settings.type == AppType.Standalone
				|| AppConfig.hasResultSet()) {
		} else {
			finish();
			return;
		}

		// Preferences file named after the package. Its boolean "orientation" decides whether a
		// standalone app may follow the sensor or stays in portrait.
		final SharedPreferences prefs = getSharedPreferences(
				getPackageName(), MODE_PRIVATE);

		if (AppConfig.settings.type == AppType.Standalone) {
			if (prefs.getBoolean("orientation", false)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Created on the UI thread in onCreate, so every animation frame posted to it runs on that
		// thread.
		handler = new Handler();

		bottomPanelOpen = false;

		player = findViewById(R.id.player);
		playerBottom = player.findViewById(R.id.player_bottom);

		actionBar = this.getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		lastBarImage = null;

		viewPager = (CashewViewPager) findViewById(R.id.cashew_pager);
		tabAdapter = new TabPagerAdapter(this, viewPager);

		tabIndicator = (CashewTabPageIndicator) findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);
		// Re-tapping the selected tab asks a list fragment on top of that tab's stack to release
		// its view; other fragment types are left alone.
		tabIndicator
				.setOnTabReselectedListener(new CashewTabPageIndicator.OnTabReselectedListener() {
					@Override
					public void onTabReselected(int position) {
						TabStack stack = tabAdapter.getTab(position);
						if (stack != null) {
							BaseCashewFragment frag = stack.peek().fragment;

							if (frag instanceof ItemListFragment) {
								((ItemListFragment) frag).releaseView();
							}
						}
					}
				});
		
		// Restyles the nav bar for the newly selected tab and reports its breadcrumb. Swiping is
		// turned off while a map is on top, so map drags are not taken as page swipes.
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				TabStack stack = tabAdapter.getTab(pos);
				if (stack != null) {
					applyNavBar(stack.tabKey);

					BaseCashewFragment frag = stack.peek().fragment;
					viewPager.setSwipeAllowed(!(frag instanceof MapFragment));

					Analytics.sendScreen(stack.getBreadcrumb());
				}
			}
			
			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}

		});

		settingsContainer = (LinearLayout) findViewById(R.id.settings_container);

		settingsView = (LinearLayout) findViewById(R.id.settings);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(UiUtils.scaleDimension(20), 0, UiUtils.scaleDimension(20),
				findViewById(R.id.indicator).getHeight() + UiUtils.scaleDimension(20));

		settingsView.setLayoutParams(params);

		View splashScreen = findViewById(R.id.splashScreen);
		// Raises the splash above its siblings so it covers the pager while it is visible.
		splashScreen.getParent().bringChildToFront(splashScreen);

		if (AppConfig.settings.type == AppType.Standalone) {
			showSplashScreen();
		}

		// The player's height is known only after a layout pass. Collapsing therefore waits for
		// the first global layout, and the listener removes itself so it fires only once.
		player.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						collapsePlayer();

						player.getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
					}
				});

		// Non-standalone apps style the bar from the first tab at once; standalone apps get styled
		// when loadTabs runs after startup.
		if (AppConfig.settings.type != AppType.Standalone) {
			String[] names = AppConfig.getTabNames();
			if (null != names && names.length > 0) {
				applyNavBar(names[0]);
			}
		}

		// "first_launch" defaults to true and is written false only after a successful
		// StartupTask, so this dialog appears on every launch until one startup succeeds.
		if (AppConfig.settings.type == AppType.Standalone
				&& prefs.getBoolean("first_launch", true)) {
			progressDialog = Dialogs
					.showProgressDialogForActivity(this, R.string.first_launch);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A 32-bit window format with dithering enabled lets the nav-bar images and the splash
		// render with smooth gradients.
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final boolean isPortrait = AppConfig.isPortrait();

		// If the splash is still up, showSplashScreen runs again so it can pick the portrait or
		// landscape image for the new configuration.
		if (isPortrait) {
			if (findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE) {
				showSplashScreen();
			}
		}

		// The nav bar is reapplied when a current tab exists and either AppConfig.isPortrait() is
		// true or the orientation differs from the one applyNavBar last recorded; an empty tab key
		// is skipped.
		if ((tabAdapter != null && tabAdapter.getCurrentTab() != null)
				&& (isPortrait || lastOrientation != newConfig.orientation)) {
			String key = tabAdapter.getCurrentTab().tabKey;
			if (!key.equals("")) {
				applyNavBar(key);
			}
		}

		if (tabIndicator != null) {
			tabIndicator.updateTabs();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (AppConfig.settings.type == AppType.Standalone) {
			// Passes the new intent's extras, rather than the launching intent's, to the
			// notification dialog.
			Notifications.showNotificationDialog(this, intent.getExtras());
		}
	}

	@Override
	public void onResume() {
		getApplicationContext();
		Analytics.refreshSession();

		super.onResume();

		if (tabAdapter != null && tabAdapter.getCurrentTab() != null
				&& tabAdapter.getCurrentTab().entries.size() > 0) {
			Analytics.sendScreen(tabAdapter.getCurrentTab().getBreadcrumb());
		}

		if (AppConfig.settings.type == AppType.Standalone) {
			Notifications
					.showNotificationDialog(this, getIntent().getExtras());
		}

		// Each resume starts with the player collapsed fully off-screen.
		collapsePlayer();

		PlaybackThread.create(handler, player);
		PlaybackThread playback = PlaybackThread.getInstance();
		if (playback != null) {
			// Each callback goes through runOnUiThread, which runs the runnable immediately when
			// already on the UI thread and posts it otherwise. Title clicks toggle by
			// bottomPanelOpen; onLoad slides down from the open state or shows the panel
			// otherwise.
			playback.setListener(new PlaybackListener() {
				@Override
				public void onStart() {
					runOnUiThread(hidePlayerRunnable);
				}

				@Override
				public void onError() {
					runOnUiThread(showPlayerRunnable);
				}

				@Override
				public void onTitleClick() {
					runOnUiThread(bottomPanelOpen ? hidePlayerRunnable : showPlayerRunnable);
				}

				@Override
				public void onPlay() {
					runOnUiThread(hidePlayerRunnable);
				}

				@Override
				public void onPause() {
					runOnUiThread(hidePlayerRunnable);
				}

				@Override
				public void onStop() {
					runOnUiThread(collapsePlayerRunnable);
				}

				@Override
				public void onComplete() {
					runOnUiThread(hidePlayerRunnable);
				}

				@Override
				public void onLoad() {
					if (bottomPanelOpen) {
						runOnUiThread(slidePlayerRunnable);
					} else {
						runOnUiThread(showPlayerRunnable);
					}
				}
			});
		}

		// check Google Play services availability
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
			if (!initDone) {
				StartupTask startupTask = new StartupTask();
				// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
				// executor, so the thread pool is chosen explicitly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    startupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				} else {
					startupTask.execute();
				}
				initDone = true;
			}
		} else {
			GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, 0, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
		}
	}

	private Runnable hidePlayerRunnable = new Runnable() {
		@Override
		public void run() {
			hidePlayer();
		}
	};

	/**
	 * Raises the panel from the collapsed position to the title-strip position, where only
	 * playerBottom stays hidden below the screen edge.
	 */
	public void hidePlayer() {
		bottomPanelOpen = false;

		final RelativeLayout.LayoutParams params = (LayoutParams) player
				.getLayoutParams();

		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		final long startTime = System.currentTimeMillis();

		final float endY = -playerBottom.getHeight();

		// The animation runs only while the margin is below endY, that is, when moving up from
		// collapsed. If the margin is already at or above endY, only the flag changes.
		if (!(params.bottomMargin >= endY))
			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsedTime = System.currentTimeMillis() - startTime;
					// Progress reaches 1 after 500 ms. With the default DecelerateInterpolator,
					// f(t) = 1-(1-t)^2.
					float animProgress = elapsedTime / 500.0f;

					float interpolationAmount = interpolator
							.getInterpolation(animProgress);

					// startY is re-read every frame, so each step eases over the remaining
					// distance rather than the original one. For example, with endY -120 and a
					// margin of -200, a frame at 100 ms gives f = 0.36 and a new margin of -200 +
					// 80·0.36 = -171.2, rounded to -171.
					float startY = params.bottomMargin;

					float addedAmount = (endY - startY) * interpolationAmount;

					float result = startY + addedAmount;

					int resultInt = Math.round(result);

					// Clamps overshoot past the target so the margin never rises above endY.
					if (result > endY) {
						resultInt = Math.round(endY);
					}

					params.setMargins(0, 0, 0, resultInt);

					player.setLayoutParams(params);

					// Frames keep reposting themselves until 500 ms have passed; the final frame
					// still applies the interpolated step.
					if (elapsedTime < 500) {
						handler.post(this);
					}
				}
			});
	}

	private Runnable showPlayerRunnable = new Runnable() {
		@Override
		public void run() {
			showPlayer();
		}
	};

	/**
	 * Opens the panel fully, with a bottom margin of 0.
	 */
	public void showPlayer() {
		bottomPanelOpen = true;

		final LayoutParams params = (LayoutParams) player.getLayoutParams();

		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		final long startTime = System.currentTimeMillis();

		final float endY = 0;

		// Runs only while the margin is negative; an already open panel is left as is apart from
		// the flag.
		if (!(params.bottomMargin >= endY))
			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsedTime = System.currentTimeMillis() - startTime;
					float animProgress = elapsedTime / 500.0f;

					float interpolationAmount = interpolator
							.getInterpolation(animProgress);

					float startY = params.bottomMargin;

					float addedAmount = (endY - startY) * interpolationAmount;

					float result = startY + addedAmount;

					int resultInt = Math.round(result);

					if (result > endY) {
						resultInt = Math.round(endY);
					}

					params.setMargins(0, 0, 0, resultInt);

					player.setLayoutParams(params);

					if (elapsedTime < 500) {
						handler.post(this);
					}
				}
			});
	}

	private Runnable collapsePlayerRunnable = new Runnable() {
		@Override
		public void run() {
			collapsePlayer();
		}
	};

	/**
	 * Moves the whole panel below the screen edge, easing in with AccelerateInterpolator, f(t) =
	 * t^2.
	 */
	private void collapsePlayer() {
		bottomPanelOpen = false;

		final LayoutParams params = (LayoutParams) player.getLayoutParams();

		final AccelerateInterpolator interpolator = new AccelerateInterpolator();
		final long startTime = System.currentTimeMillis();

		final float endY = -player.getHeight();

		// Skips the animation when the margin is already at or below minus the full player height.
		if (!(params.bottomMargin <= endY))
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The target is recomputed each frame from the player's current height, so a
					// height change during the animation still ends fully hidden.
					float endY2 = -player.getHeight();
					long elapsedTime = System.currentTimeMillis() - startTime;
					float animProgress = elapsedTime / 500.0f;

					float interpolationAmount = interpolator
							.getInterpolation(animProgress);

					float startY = params.bottomMargin;

					float addedAmount = (endY2 - startY) * interpolationAmount;

					float result = startY + addedAmount;

					int resultInt = Math.round(result);

					if (result < endY2) {
						resultInt = Math.round(endY2);
					}

					params.setMargins(0, 0, 0, resultInt);

					player.setLayoutParams(params);

					if (elapsedTime < 500) {
						handler.post(this);
					}
				}
			});
	}

	private Runnable slidePlayerRunnable = new Runnable() {
		@Override
		public void run() {
			slidePlayer();
		}
	};

	/**
	 * Lowers an open panel to the title-strip position, the same target as hidePlayer but
	 * approached from above with an accelerating curve.
	 */
	private void slidePlayer() {
		bottomPanelOpen = false;

		final LayoutParams params = (LayoutParams) player.getLayoutParams();

		final AccelerateInterpolator interpolator = new AccelerateInterpolator();
		final long startTime = System.currentTimeMillis();

		final float endY = -playerBottom.getHeight();

		// Runs only while the margin is above endY, so it never pushes a collapsed panel upward.
		if (!(params.bottomMargin <= endY))
			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsedTime = System.currentTimeMillis() - startTime;
					float animProgress = elapsedTime / 500.0f;

					float interpolationAmount = interpolator
							.getInterpolation(animProgress);

					float startY = params.bottomMargin;

					float addedAmount = (endY - startY) * interpolationAmount;

					float result = startY + addedAmount;

					int resultInt = Math.round(result);

					if (result < endY) {
						resultInt = Math.round(endY);
					}

					params.setMargins(0, 0, 0, resultInt);

					player.setLayoutParams(params);

					if (elapsedTime < 500) {
						handler.post(this);
					}
				}
			});
	}

	@Override
	public void onPause() {
		super.onPause();

		Analytics.touchSession();

		PlaybackThread playback = PlaybackThread.getInstance();
		if (playback != null) {
			playback.stopPlayback();
		}

		// runStartupChecks compares this pause time with the clock to decide whether the full
		// startup sequence must run again.
		AppConfig.timestamp = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Analytics.onActivityStop();

		instance = null;

		if (tabAdapter != null) {
			tabAdapter.clearTabs();
			tabAdapter = null;
		}

		LinkLauncher.clearItems();

		PlaybackThread.release();

		BoxProvider.release();

		EvernoteService.release();
		BoxToken.token = null;
		EvernoteConfig.clear();
		
		hidePlayerRunnable = null;
		showPlayerRunnable = null;
		slidePlayerRunnable = null;
		collapsePlayerRunnable = null;

		LocationHelper.stopAllUpdates();

		// Only standalone apps clear the global configuration and shut down the data manager here.
		if (AppConfig.settings != null) {
			if (AppConfig.settings.type == AppType.Standalone) {
				AppConfig.clear();
				DataManager.shutdown();
			}
		}

		// Recycles the view tree under the root view, then asks the runtime for a collection.
		MiscUtils.recycleView(findViewById(R.id.root_view));
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// The settings overlay exists only on Honeycomb and later, so it is checked first. When
		// the current tab has a top entry, back never reaches super, even if that fragment cannot
		// go back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& settingsContainer.getVisibility() == View.VISIBLE) {
			hideSettings();
		} else if (tabAdapter != null && tabAdapter.getCurrentTab() != null
				&& tabAdapter.getCurrentTab().peek() != null) {
			TabStack stack = tabAdapter.getCurrentTab();

			TabEntry entry = stack.peek();

			if (entry.fragment.canGoBack()) {
				entry.fragment.goBack();
				// onActivityResult skips an entry whose fragment is null.
				entry.fragment = null;
			}
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("tab", this.getSupportActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (settingsContainer != null) {
			// Item id 100, in order position 100. Its title reads close or settings by the
			// overlay's visibility; invalidateOptionsMenu after each toggle rebuilds the menu so
			// the title follows.
			final MenuItem settingsItem = menu.add(
					0,
					100,
					100,
					(settingsContainer.getVisibility() == View.VISIBLE ? R.string.close
							: R.string.settings));

			settingsItem.setIcon(R.drawable.ic_menu_settings);
			settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean ret;

		// Icons of every menu item are tinted with the current tab's nav title colour, defaulting
		// to "#CDCDCD" when the key is absent.
		if (!this.isFinishing() && menu != null) {
			int navColor = -1;
			TabStack stack = tabAdapter.getCurrentTab();

			if (stack != null) {
				JSONObject nav = AppConfig.getNavBar(stack.tabKey);
				navColor = UiUtils.parseColor(nav.optString("kNavBarTitleColor",
						"#CDCDCD"));
				int size = menu.size();
				for (int i = 0; i < size; ++i) {
					final Drawable icon = menu.getItem(i).getIcon();
					if (icon != null)
						icon.setColorFilter(navColor, PorterDuff.Mode.SRC_ATOP);
				}
			}

			if (navColor == -1) {
				String[] names = AppConfig.getTabNames();
				if (null != names && names.length > 0) {
					JSONObject nav = AppConfig.getNavBar(names[0]);
					navColor = UiUtils.parseColor(nav.optString(
							"kNavBarTitleColor", "#CDCDCD"));
				}
			}

			ret = super.onPrepareOptionsMenu(menu);
		} else {
			ret = super.onPrepareOptionsMenu(menu);
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean ret = false;

		// Only the settings item reports the event as handled; home is routed through
		// onBackPressed and returns false.
		switch (item.getItemId()) {
		case 100:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (settingsContainer.getVisibility() == View.VISIBLE) {
					hideSettings();
				} else if (settingsContainer.getVisibility() != View.VISIBLE) {
					// Attaches a fresh settings fragment, shows the container and slides it down
					// from above. The start offset is its measured height, or the orientation size
					// when the view has not been measured yet.
					final FragmentTransaction tx = getFragmentManager()
							.beginTransaction();

					settingsFragment = new AppSettingsFragment();
					tx.add(R.id.settings, settingsFragment);
					tx.commit();

					settingsContainer.setVisibility(View.VISIBLE);

					ViewSlider.slide(
							findViewById(R.id.settings),
							(settingsView.getHeight() != 0 ? -settingsView.getHeight()
									: -UiUtils.getOrientationSize(this)), 0, null);

					ActivityCompat.invalidateOptionsMenu(this);
				}
			} else {
				// Before Honeycomb, settings open as a separate activity instead of an overlay.
				Intent intent = new Intent(this, AppSettingsActivity.class);
				startActivity(intent);
			}

			ret = true;
			break;

		case android.R.id.home:
			onBackPressed();
			break;
		}

		return ret;
	}

	/**
	 * Results go to the top fragment of the current tab, when that fragment is non-null, and to the
	 * settings overlay while it is open.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (tabAdapter != null) {
			final TabStack stack = tabAdapter.getCurrentTab();
			if (stack != null) {
				final TabEntry entry = stack.peek();
				if (entry != null && entry.fragment != null) {
					// A fragment's own start adds its index above the low 16 bits of the code.
					entry.fragment.onActivityResult(requestCode & 0xffff, resultCode,
							data);
				}
			}
		}
		if (settingsFragment != null) {
			// The settings overlay receives the request code without the low-16-bit mask applied
			// above.
			settingsFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public final TabPagerAdapter getTabAdapter() {
		return tabAdapter;
	}

	public final CashewViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Builds tabs only while the adapter is empty, one per configured tab name in order. It then
	 * selects the first tab, styles the bar for it and reports its screen.
	 */
	public final void loadTabs() {
		if (tabAdapter != null && tabAdapter.getCount() <= 0) {
			final String[] tabNames = AppConfig.getTabNames();

			for (final String key : tabNames) {
				tabAdapter.addTab(this, key);
			}

			tabIndicator.updateTabs();
			viewPager.setCurrentItem(0);

			applyNavBar(tabAdapter.getCurrentTab().tabKey);

			TabStack stack = tabAdapter.getCurrentTab();

			if (stack != null) {
				Analytics.sendScreen(stack.getBreadcrumb());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideSettings() {
		// Slides the overlay up out of view. Only when the animation ends is the fragment removed,
		// the container hidden, the menu rebuilt and the guard flag cleared.
		if (!settingsAnimating) {
			settingsAnimating = true;

			if (settingsContainer.getVisibility() == View.VISIBLE) {
				ViewSlider
						.slide(findViewById(R.id.settings),
								0,
								(settingsView.getHeight() != 0 ? -settingsView.getHeight()
										: -UiUtils.getOrientationSize(this)),
								new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(
											final Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											final Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											final Animation animation) {
										final FragmentTransaction tx = getFragmentManager()
												.beginTransaction();
										tx.remove(settingsFragment);
										tx.commit();

										settingsFragment = null;

										settingsContainer
												.setVisibility(View.GONE);

										ActivityCompat
												.invalidateOptionsMenu(CashewActivity.this);

										settingsAnimating = false;
									}
								});
			}
		}
	}

	/**
	 * Hides the action bar; StartupTask shows it again after the splash fades out.
	 */
	private void showSplashScreen() {
		actionBar.hide();

		String splashFile = "";
		final SharedPreferences prefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);

		final int orientation = getResources().getConfiguration().orientation;

		// The landscape image is used only when rotation is allowed by the "orientation"
		// preference and the device is currently landscape. An empty preference value falls back
		// to the bundled splash drawable.
		if (prefs.getBoolean("orientation", false) == true
				&& orientation == Configuration.ORIENTATION_LANDSCAPE) {
			splashFile = prefs.getString("splashscreen_landscape", "");
		} else {
			splashFile = prefs.getString("splashscreen_portrait", "");
		}

		ImageView splash = (ImageView) findViewById(R.id.splashScreen);

		if (!splashFile.equals("")) {

			Bitmap bmp = CacheStorage
					.getBitmap(CacheStorage.getCacheFilePath(
							AppConfig.getAppKey(), splashFile));

			splash.setImageBitmap(bmp);
		} else {
			splash.setImageDrawable(getResources().getDrawable(
					R.drawable.splashscreen));
		}

		splash.getDrawable().setDither(true);
		splash.setVisibility(View.VISIBLE);
	}

	/**
	 * With two or more entries on the current tab, the icon is loaded from the cached "app_icon"
	 * file named in the result set. Otherwise a standalone app hides both home and up and returns
	 * early, while other apps show the bundled icon.
	 */
	public final void updateActionBarIcon() {
		if (tabAdapter.getCount() != 0
				&& tabAdapter.getCurrentTab().entries.size() >= 2) {

			String fileName = AppConfig.getResultSet().optString("app_icon");

			Bitmap bmp = CacheStorage
					.getBitmap(CacheStorage.getCacheFilePath(
							AppConfig.getAppKey(), fileName));

			actionBar.setIcon(new BitmapDrawable(getResources(), bmp));
		} else {
			if (AppConfig.settings.type == AppType.Standalone) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
				return;
			} else {
				actionBar.setIcon(R.drawable.app_icon);
			}
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	@SuppressLint("DefaultLocale")
	protected final void applyNavBar(final String tabKey) {
		try {
			updateActionBarIcon();

			JSONObject nav = AppConfig.getNavBar(tabKey);

			if (nav != null) {
				TextView title = new TextView(this);

				// The "kNavBarShowTitle" value is compared case-insensitively with "yes". The font
				// size is the configured value minus 1, in dip.
				if (nav.getString("kNavBarShowTitle").toLowerCase()
						.equals("yes")) {
					title.setText(nav.getString("kNavBarTitle"));
					title.setTextColor(UiUtils.parseColor(nav
							.getString("kNavBarTitleColor")));
					title.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP,
							nav.getInt("kNavBarTitleFontSize")-1);
					Typeface typeface = Typeface.create(
							nav.getString("kNavBarTitleFont"), Typeface.NORMAL);
					title.setTypeface(typeface);
					title.setGravity(Gravity.CENTER);
				} else {
					title.setText("");
				}

				actionBar.setCustomView(title, new ActionBar.LayoutParams(
						Gravity.CENTER));

				// A missing "kNavBarType" counts as "image"; any other type uses the tint-colour
				// branch.
				final String type = nav.optString("kNavBarType", "image");

				if (type.equals("image")) {
					final int newOrientation = getResources()
							.getConfiguration().orientation;
					final boolean orientationChanged = (lastOrientation != newOrientation);

					lastOrientation = newOrientation;

					// A positive pixel height, so buildActionBarBackground takes its three-layer
					// branch for images.
					final int actionBarHeight = getResources()
							.getDimensionPixelSize(
									R.dimen.abs__action_bar_default_height);

					// lastOrientation was just updated, so this reads the current orientation. A
					// missing key yields an empty string, which UiUtils.isTruthy then decides on.
					final String key = nav.optString(AppConfig.isPortrait()
							&& lastOrientation == Configuration.ORIENTATION_LANDSCAPE ? "kNavBarImageLandscape"
							: "kNavBarImage");

					final boolean imageChanged = (lastBarImage == null || !key
							.equals(lastBarImage));

					// The bitmap background is rebuilt only when the orientation changed or the
					// image key differs from the last one applied.
					if (UiUtils.isTruthy(key)
							&& (orientationChanged || imageChanged)) {
						lastBarImage = key;

						final Bitmap bar = CacheStorage
								.getBitmap(CacheStorage.getCacheFilePath(
										AppConfig.getAppKey(), key));

						final LayerDrawable background = buildActionBarBackground(
								actionBarHeight, new BitmapDrawable(
										getResources(), bar), 0);

						actionBar.setBackgroundDrawable(background);
					}
				} else {
					if (nav.has("kNavBarTintColor")) {
						final String color = nav.getString("kNavBarTintColor");
						if (lastBarImage == null
								|| !color.equals(lastBarImage)) {
							lastBarImage = color;

							// The bar's live height may be 0 before layout; in that case the
							// builder uses its five-layer variant, which needs no height.
							actionBar.setBackgroundDrawable(buildActionBarBackground(
									getSupportActionBar().getHeight(), null,
									UiUtils.parseColor(color)));
						}
					}
				}

				final int tintColor = UiUtils.parseColor(nav.optString(
						"kNavBarTitleColor", "#CDCDCD"));

				// The up arrow may be the ActionBarSherlock view or the platform view with id
				// "up"; each one that is found gets the title colour. getIdentifier returns 0 when
				// no such id exists.
				ImageView upView = (ImageView) findViewById(R.id.abs__up);

				if (upView != null) {
					upView.getDrawable().setColorFilter(tintColor,
							PorterDuff.Mode.SRC_ATOP);
				}

				final int resId = this.getResources().getIdentifier(
						"up", "id", "android");

				if (resId != 0) {
					upView = (ImageView) CashewActivity.this.findViewById(resId);
					upView.getDrawable().setColorFilter(tintColor,
							PorterDuff.Mode.SRC_ATOP);
				}

				if (!tintApplied) {
					tintApplied = true;

					// the overflow button is created lazily, so poll for it
					new Thread() {
						@Override
						public void run() {
							final Window window = CashewActivity.this.getWindow();
							if (window != null) {
								final View v = window.getDecorView();

								if (v != null) {
									// Up to 50 tries, 100 ms apart, so the search stops after
									// about five seconds. The tint itself is applied through
									// view.post, so the drawable is changed on the UI thread.
									int num = 50;
									while (num > 0) {
										final View view = findViewByClassName(
												v,
												"ActionMenuPresenter$OverflowMenuButton");

										if (view != null) {
											view.post(new Runnable() {
												@Override
												public void run() {
													((ImageButton) view)
															.getDrawable()
															.setColorFilter(
																	tintColor,
																	PorterDuff.Mode.SRC_ATOP);
												}
											});

											break;
										}

										--num;

										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}.start();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
	}

	/**
	 * Depth-first search that checks the given view before its children and returns the first view
	 * whose fully qualified class name contains className, or null. Substring matching lets an
	 * inner-class suffix such as "ActionMenuPresenter$OverflowMenuButton" match regardless of
	 * package.
	 */
	final View findViewByClassName(View v, String className) {
		if (!v.getClass().getName().contains(className)) {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int childCount = vg.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View found = findViewByClassName(vg.getChildAt(i), className);
					if (found != null)
						return found;
				}
			}

			v = null;
		}

		return v;
	}

	/**
	 * Draws the bar image, or a solid defaultColor when bar is null, with a translucent black 1px
	 * line at the bottom and a lighter 2px band above it.
	 */
	final static private LayerDrawable buildActionBarBackground(int actionBarHeight, BitmapDrawable bar, int defaultColor) {
		final Drawable[] layers;
		
		if (actionBarHeight > 0)
			layers = new Drawable[] {
					bar != null ? bar : (new ColorDrawable(defaultColor)),
					new ColorDrawable(
							Color.parseColor("#46000000")),
					new ColorDrawable(
							Color.parseColor("#18000000")) };
		else
			layers = new Drawable[] {
					bar != null ? bar : (new ColorDrawable(defaultColor)),
					new ColorDrawable(Color.parseColor("#46000000")),
					bar != null ? bar : (new ColorDrawable(defaultColor)),
					new ColorDrawable(Color.parseColor("#18000000")),
					bar != null ? bar : (new ColorDrawable(defaultColor)) };

		final LayerDrawable background = new LayerDrawable(layers);

		if (actionBarHeight > 0) {
			// With a height of 48, layer 1 is inset 47 from the top, covering the last pixel.
			// Layer 2 is inset 45 from the top and 1 from the bottom, covering the two pixels
			// above it.
			background.setLayerInset(1, 0, actionBarHeight - 1, 0, 0);
			background.setLayerInset(2, 0, actionBarHeight - 3, 0, 1);
		} else {
			// Without a known height, the insets count from the bottom. The lowest pixel shows the
			// base plus the darker overlay. Pixels 2–3 from the bottom show layer 2's base plus
			// the lighter overlay. Above that, layer 4's base covers everything, giving the same
			// line-and-band look as the other branch.
			background.setLayerInset(2, 0, 0, 0, 1);
			background.setLayerInset(3, 0, 0, 0, 1);
			background.setLayerInset(4, 0, 0, 0, 3);
		}
		
		return background;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void checkOfflineMode() {
		// Runs only when the app is in offline mode and a network is now available. If the server
		// reports a change, the user is asked whether to download a fresh offline dump.
		if (AppConfig.isOffline()
				&& DataManager.isNetworkAvailable(CashewActivity.this)) {
			AsyncTask task = new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					boolean unchanged = checkAppUnchanged();

					return unchanged;
				}

				@Override
				protected void onPostExecute(Object result) {
					// doInBackground always returns a Boolean from checkAppUnchanged, so this cast
					// holds.
					boolean unchanged = (Boolean) result;

					if (!unchanged) {

						final View customMsg = ((LayoutInflater) CashewActivity.this
								.getSystemService(LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.offline_dump, null);

						new AlertDialog.Builder(CashewActivity.this)
								.setTitle(R.string.offline_mode)
								.setView(customMsg)
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {
											@TargetApi(Build.VERSION_CODES.HONEYCOMB)
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int id) {
												DumpAsyncTask dump = new DumpAsyncTask();
												DumpParams params = new DumpParams(
														CashewActivity.this
																.getApplicationContext(),
														AppConfig.getAppKey());

												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
													dump.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															params);
												} else {
													dump.execute(params);
												}
											}
										})
								.setNegativeButton(
										R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int id) {
												dialog.cancel();
											}
										}).show();
					}
				}

				private Boolean checkAppUnchanged() {
					boolean unchanged = true;
					try {
						unchanged = DataManager
								.isAppUnchanged(AppConfig.getAppKey());
					} catch (CacheException e) {
						// treat a failed check as unchanged
					}

					return unchanged;
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Background startup sequence. runStartupChecks returns -1 for success or an error code, which
	 * onPostExecute turns into either an error dialog or the normal app start.
	 */
	final class StartupTask extends AsyncTask {

		@Override
		protected Object doInBackground(final Object[] params) {
			return runStartupChecks();
		}

		@Override
		protected void onPostExecute(final Object result) {
			final Integer res = (Integer) result;

			// The activity may have finished while the checks ran; its UI is then not touched.
			if (CashewActivity.this.isFinishing()) {
				return;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (res != -1) {
				// The error code is also set as the activity result when the user dismisses the
				// dialog and the activity finishes.
				StartupHelper.showError(CashewActivity.this, res,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();

								setResult(res);
								finish();
							}
						});
			} else {
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						MODE_PRIVATE);

				prefs.edit().putBoolean("first_launch", false).commit();

				if (AppConfig.isPortrait()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				EvernoteService.getInstance(CashewActivity.this);

				// Both outcomes of Box authentication lead to the same path, so tabs load whether
				// or not authentication succeeds, but only after it completes.
				BoxProvider.getInstance(CashewActivity.this,
						new AuthCallback() {
							@Override
							public void onSuccess() {
								onAuthDone();
							}

							@Override
							public void onFailure() {
								onAuthDone();
							}

							private void onAuthDone() {
								if (CashewActivity.this.isFinishing()) {
									return;
								}

								loadTabs();

								final ImageView splashScreen = (ImageView) findViewById(R.id.splashScreen);

								// The fade runs only while the splash is not gone. When it ends,
								// the bitmap is dropped and the action bar hidden by
								// showSplashScreen returns.
								if (splashScreen.getVisibility() != View.GONE) {
									final Animation animation = AnimationUtils
											.loadAnimation(CashewActivity.this,
													R.anim.anim_fadeout);
									animation
											.setAnimationListener(new Animation.AnimationListener() {
												@Override
												public void onAnimationStart(
														final Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														final Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														final Animation animation) {
													splashScreen
															.setVisibility(View.GONE);
													splashScreen
															.setImageBitmap(null);
													actionBar.show();
												}
											});
									splashScreen.startAnimation(animation);
								}
							}
						});

				checkOfflineMode();

				final String appKey = AppConfig.getAppKey();
				final Context applicationContext = getApplicationContext();

				// The prompt appears only when no push choice is stored for this app key. It
				// cannot be cancelled, and both buttons share one listener: the positive button
				// means allow, anything else deny. The choice is saved off the UI thread.
				if (!PushSettings.hasPushSetting(appKey)) {
					final DialogInterface.OnClickListener pushClickListener = new DialogInterface.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final boolean allow = (which == DialogInterface.BUTTON_POSITIVE);

							AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(
										final Void... params) {
									PushSettings.setPush(applicationContext,
											appKey, allow);

									return null;
								}
							};

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										(Void[]) null);
							} else {
								task.execute();
							}
						}
					};

					(new AlertDialog.Builder(CashewActivity.this))
							.setMessage(R.string.allow_notifications)
							.setCancelable(false)
							.setPositiveButton(R.string.yes, pushClickListener)
							.setNegativeButton(R.string.no, pushClickListener)
							.show();
				}
			}
		}

		/**
		 * Runs on a background thread and returns the first non-(-1) code from the helper steps,
		 * or -1 when all pass.
		 */
		private Integer runStartupChecks() {
			Integer res = -1;

			Context context = CashewActivity.this.getApplicationContext();
			final boolean hasConnection = DataManager.isNetworkAvailable(context);

			// Standalone apps identify themselves by the configured app id; other types use
			// AppConfig.getAppKey().
			String appKey = AppConfig.settings.type == AppConfig.AppType.Standalone ? AppConfig.settings.appId
					: AppConfig.getAppKey();

			// The full sequence runs when the activity was never paused (-1), when more than
			// 20·60·1000 = 1,200,000 ms (20 minutes) have passed since the last pause, or when no
			// result set is loaded. A resume after 5 minutes with a result set skips straight to
			// the push registration.
			if (AppConfig.timestamp == -1
					|| System.currentTimeMillis() - AppConfig.timestamp > 20 * 60 * 1000
					|| !AppConfig.hasResultSet()) {
				res = StartupHelper.getStartupError(CashewActivity.this, hasConnection);
				if (res != -1) {
					return res;
				}

				res = StartupHelper.prepareResources(CashewActivity.this);
				if (res != -1) {
					return res;
				}

				res = StartupHelper.prefetchAll(CashewActivity.this, appKey);
				if (res != -1) {
					return res;
				}
			}

			// Standalone apps check the device and manifest for cloud messaging support, then
			// register with the configured sender id when not already registered.
			if (AppConfig.settings.type == AppType.Standalone) {
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);

				if (!GCMRegistrar.isRegistered(context)) {
					GCMRegistrar.register(getApplicationContext(),
							new String[] { AppConfig.settings.gcmSenderId });
				}
			}

			return res;
		}
	}
}
