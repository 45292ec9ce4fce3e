/*
 * Lists one push-notification checkbox for each app in the cached apps JSON, and the "type" extra
 * chooses between user apps and demo apps. Each checkbox reads its state from
 * PushSettings.isPushEnabled and writes changes through PushSettings.setPush on a background
 * thread, keyed by the app's app_id. The action bar is set up as on the launcher settings screen,
 * with home acting as back.
 */
package com.evlalor.cashew.settings.launcher;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing shaker-specific settings for push notifications
 */
public class LauncherSettingsPushActivity extends SherlockPreferenceActivity {
	
	/*
	 * Activity lifecycle
	 * 
	 */
	
	@Override
	public void onCreate(	final Bundle savedInstanceState	) {
		super.onCreate(	savedInstanceState	);
		
		Analytics.onActivityStart();
		
		/*
		 * Load preferences from XML
		 */
		addPreferencesFromResource(	R.xml.settings_push	);
		
		/*
		 * Action bar
		 */
		com.actionbarsherlock.app.ActionBar actionBar = getSupportActionBar();
		
		actionBar.setIcon(	R.drawable.ic_actionbar	);
		actionBar.setDisplayShowHomeEnabled(		true	);
		actionBar.setDisplayHomeAsUpEnabled(		true	);
		actionBar.setDisplayShowTitleEnabled(		false	);
		actionBar.setNavigationMode(	ActionBar.NAVIGATION_MODE_STANDARD	);
		
		/*
		 * Apps
		 */
		try {
			
			// The extras bundle must be present; getInt returns 0 when "type" is absent, so only
			// an explicit 1 selects the user apps.
			int type = getIntent().getExtras().getInt(	"type"	);
			
			PreferenceCategory category = (PreferenceCategory) findPreference("category_notifications");
			
			// Example: type 1 reads CacheStorage.getUserAppsPath(), while 0 or 2 reads
			// getDemoAppsPath().
			String cachePath = type == 1 ? CacheStorage.getUserAppsPath() : CacheStorage.getDemoAppsPath();
			org.json.JSONObject json = CacheStorage.getJson(	cachePath	);
			// Expects {"resultSet": {"apps": [{"app_id", "title"}]}}; a missing key throws and
			// stops the loop, keeping checkboxes already added. A list not cached yet shows none.
			JSONArray array = json != null ? json.getJSONObject(	"resultSet"	).getJSONArray(	"apps"	) : new JSONArray();
			
			for (	int index = 0, size = array.length(); index < size; index++	) {
			
				JSONObject jsonObject = array.getJSONObject(	index	);
				// The id is final so the listener below can capture it, and each checkbox writes
				// under its own app_id.
				final String appId = jsonObject.getString(	"app_id"	);
				String title = jsonObject.getString(	"title"	);

				// Use checkbox preference
				CheckBoxPreference checkPrefpushPreference = new CheckBoxPreference(this);
				// The checkbox is not persisted; its state is read from PushSettings for this
				// app_id.
				checkPrefpushPreference.setPersistent(	false		);
				checkPrefpushPreference.setTitle(		title		);
				checkPrefpushPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					public boolean onPreferenceChange(	Preference preference	, Object newValue	) {

						final boolean value = (	(Boolean)	newValue	);
						
						new AsyncTask<Void, Void, Void>() {

							@Override		protected Void doInBackground(Void... params) {

									// This is the same PushSettings.setPush that the per-app
									// screen calls with its app key, here given the app_id.
									PushSettings.setPush(	LauncherSettingsPushActivity.this, appId, value	);
									
								return null;
							}

						}.execute();
				         
				        // Returning true lets the checkbox take the new value immediately.
				        return true;
					}
				});
				checkPrefpushPreference.setChecked(	PushSettings.isPushEnabled(	appId	)	);
				// Checkboxes are appended in the order of the JSON array.
				category.addPreference(				checkPrefpushPreference					);
			}
			
		} catch ( JSONException jsonException ) {
			
			// Fail nicely
			jsonException.printStackTrace();
			// The error goes to the crash reporter and the screen still opens with whatever was
			// built.
			CrashReporter.logException(jsonException);
		}
		
		/*
		 * Fonts
		 */
		UiUtils.applyFontToWindow(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		getApplicationContext();
		Analytics.refreshSession();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Analytics.touchSession();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Analytics.onActivityStop();
	}
	
    @Override
    public boolean onOptionsItemSelected(	final MenuItem item	) {

        boolean returnVal = true;
        
        switch (	item.getItemId()	) {
        
        	case android.R.id.home:
        		
        		// Home behaves like the back button.
        		onBackPressed();
        		break;
        	
        	default:
        		
        		returnVal = super.onOptionsItemSelected(	item	);
        		break;
        }
        
        return returnVal;
    }
}
