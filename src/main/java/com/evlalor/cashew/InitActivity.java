package com.evlalor.cashew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crash.report.CrashReporter;
import com.dornelor.lib.LaunchActivity;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.evlalor.cashew.tool.LocationHelper;

/**
 * Entry activity. It performs one-time setup and measures the screen in both orientations on the
 * first run. It then starts CashewActivity or LauncherActivity and finishes.
 */
public class InitActivity extends Activity {

    private final String TAG = "LaunchActivity";

    private int portraitWidth = -1;
    private int landscapeWidth = -1;
    private int portraitActionBarHeight = -1;
    private int landscapeActionBarHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            //  so just quietly finish and go away, dropping the user back into the activity
            //  at the top of the stack (ie. the last state of this task)
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                super.onCreate(savedInstanceState);
                Log.w(TAG, "InitActivity is not the root.  Finishing InitActivity instead of launching.");
                finish();
                return;
            }
        }

		/*
         * If the app is already initialized and this is not the task root, move directly to next activity
		 */
        if (AppConfig.initialized && !isTaskRoot()) {
            super.onCreate(savedInstanceState);

            startNextActivity();

        } else {

			/*
             * Read settings
			 */
            AppConfig.loadSettings(getResources());
            // loadSettings must run first, because dorneLor is read from the settings it
            // fills in.
            if (AppConfig.settings.dorneLor) {
                LaunchActivity.onCreate(getApplicationContext());
            }

            super.onCreate(savedInstanceState);

			/*
             * Register crash reporter
			 */
            CrashReporter.start(this);
            CrashReporter.setKey("DEVICE_ID",
                    DeviceRegistry.resolveDeviceId(getApplicationContext()));
            if (AppConfig.settings.type == AppConfig.AppType.Standalone) {
                // appId and launcherId must be decimal integer strings. Otherwise
                // Integer.parseInt throws and onCreate fails.
                CrashReporter.setKey("APP_ID", Integer.parseInt(
                        AppConfig.settings.appId));
            } else {
                CrashReporter.setKey("LAUNCHER_ID", Integer.parseInt(
                        AppConfig.settings.launcherId));
                CrashReporter.setKey("APP_ID", -1);
            }

            // This preference file, named after the package, is read in startNextActivity and
            // written in cacheScreenMetrics.
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

			/*
             * Check if preferences contain screen properties
			 */
            if (!prefs.contains("screen_width")
                    || !prefs.contains("screen_height")
                    || !prefs.contains("actionbar_height_portrait")
                    || !prefs.contains("actionbar_height_landscape")) {
                /*
				 * Set landscape or portrait mode to get device size and cache
				 * them for later uses
				 */
                cacheScreenMetrics();

            } else {

                // The metrics were cached on an earlier run, so no rotation is needed.
                startNextActivity();

            }
        }
    }

    /**
     * The block under the initialized check runs once per process, and later calls only repeat the
     * launch part. This method always ends by finishing this activity.
     */
    private void startNextActivity() {

		/* init app config */
        if (!AppConfig.initialized) {

			/* retrieve preference for screen size */
            SharedPreferences prefs = getSharedPreferences(getPackageName(),
                    Context.MODE_PRIVATE);
            // The defaults apply only when the metrics were never cached, which happens on the
            // path that skips measuring.
            AppConfig.screenWidth = prefs.getInt("screen_width", 640);
            AppConfig.screenHeight = prefs.getInt("screen_height", 960);
            AppConfig.portraitWidth = AppConfig.screenWidth;
            AppConfig.landscapeWidth = AppConfig.screenHeight;
            AppConfig.maxImageSize = AppConfig.screenHeight;

			/* retrieve screen density */
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            AppConfig.density = metrics.density;

			/* set isTablet if screen size is large */
            int size = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            AppConfig.isTablet = (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || size == Configuration.SCREENLAYOUT_SIZE_XLARGE);

			/* retrieve app name */
            AppConfig.appName = getString(R.string.app_name);

			/* retrieve app version */
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                // It becomes "Unknown" if the package lookup fails.
                AppConfig.versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
                AppConfig.versionName = "Unknown";
            }

            Context appContext = getApplicationContext();

            Analytics.init(appContext);

            DataManager.loadSession(InitActivity.this);

			/*
             * Initialize Cache
			 */
            CacheStorage.initialize(appContext);

            /*
             * Initialize DataManager for standalone app or shaker
			 */
            if (AppConfig.settings.type == AppConfig.AppType.Standalone) {

                DataManager.initialize(appContext,
                        AppConfig.settings.appId);

            } else {

                // Launcher mode passes the activity itself and no app id, unlike the standalone
                // branch.
                DataManager.initialize(InitActivity.this, null);

            }

            /*
             * Initialize push store
			 */
            PushSettings.loadPushSettings();

			/*
             * Initialize locator
			 */
            LocationHelper.getOrCreateInstance(appContext);

            // The flag is set last, so an exception in any step above leaves setup to run again on
            // the next start.
            AppConfig.initialized = true;

        }

        /*
         * Launch the corresponding Activity
		 */
        Intent myIntent;

        if (AppConfig.settings.type == AppConfig.AppType.Standalone)
            myIntent = new Intent(InitActivity.this,
                    CashewActivity.class);
        else
            myIntent = new Intent(InitActivity.this,
                    LauncherActivity.class);

        // SINGLE_TOP reuses the target if it is already on top of the task, instead of stacking a
        // second copy.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		/* Forward extras if present */
        final Bundle bundle = getIntent().getExtras();
        // Extras from the launching intent are passed through unchanged.
        if (bundle != null) {
            myIntent.putExtras(bundle);
        }

        startActivity(myIntent);

        /*
         * Close initiating Launch Activity
		 */
        finish();

    }

        /**
         * Called once per orientation. The first call records the current orientation and requests
         * the other one, and the rotation returns here through onConfigurationChanged. The -1
         * markers are instance fields, so the same instance must receive that change.
         */
        private void cacheScreenMetrics() {

            int currentOrientation = getResources().getConfiguration().orientation;
            int nextOrientation;

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscapeWidth = metrics.widthPixels;
                landscapeActionBarHeight = getResources().getDimensionPixelSize(
                        R.dimen.abs__action_bar_default_height);
                nextOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                portraitWidth = metrics.widthPixels;
                portraitActionBarHeight = getResources().getDimensionPixelSize(
                        R.dimen.abs__action_bar_default_height);
                nextOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }

            // check if both are set
            boolean setSuccessfully = !(landscapeWidth == -1 || portraitWidth == -1
                    || landscapeActionBarHeight == -1 || portraitActionBarHeight == -1);

            // both are set
            if (setSuccessfully) {
                SharedPreferences preferences = getSharedPreferences(getPackageName(),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // In landscape the width is the long side, so the pair stored is the portrait
                // width and height. For example, 720 portrait and 1280 landscape give width 720
                // and height 1280.
                editor.putInt("screen_width", portraitWidth);
                editor.putInt("screen_height", landscapeWidth);
                editor.putInt("actionbar_height_portrait", portraitActionBarHeight);
                editor.putInt("actionbar_height_landscape", landscapeActionBarHeight);
                // commit writes synchronously, so the values are saved before startNextActivity
                // reads them back.
                editor.commit();

                startNextActivity();

            } else // either width or height are missing
            {
                // Requesting the other orientation rotates the screen and leads back here through
                // onConfigurationChanged.
                setRequestedOrientation(nextOrientation);
            }
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Every configuration change reruns the measurement, not only the rotation requested
        // above.
        cacheScreenMetrics();
    }
}
