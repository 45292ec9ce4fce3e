/*
 * Builds the launcher-wide settings screen from settings_shaker, under an ActionBarSherlock bar
 * whose home button acts as back. It adds a launcher notifications checkbox backed by
 * PushSettings. It opens LauncherSettingsPushActivity with type 1 for the user-apps entry, and
 * ServiceListActivity with the same type number for the Box (1) and Evernote (2) service entries.
 * Entries are enabled only when their conditions hold: a network for notifications, login plus a
 * network for user apps, and a non-empty AuthCache list for each service.
 */
package com.evlalor.cashew.settings.launcher;

import android.content.Intent;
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
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity showing shaker-specific settings
 */
public class LauncherSettingsActivity extends SherlockPreferenceActivity {
	
	/*
	 * Activity lifecycle
	 * 
	 */
	
	@Override
	public void onCreate(	final Bundle savedInstanceState	) {
		super.onCreate(savedInstanceState);
		
		Analytics.onActivityStart();
		
		/*
		 * Load preferences from XML
		 */
		addPreferencesFromResource(R.xml.settings_shaker);
		
		/*
		 * Action bar
		 */
		com.actionbarsherlock.app.ActionBar actionBar = getSupportActionBar();
		
		// The icon is shown and home-as-up is on, with the title hidden; a tap on home is handled
		// in onOptionsItemSelected.
		actionBar.setIcon(	R.drawable.ic_actionbar	);
		actionBar.setDisplayShowHomeEnabled(		true	);
		actionBar.setDisplayHomeAsUpEnabled(		true	);
		actionBar.setDisplayShowTitleEnabled(		false	);
		actionBar.setNavigationMode(	ActionBar.NAVIGATION_MODE_STANDARD	);
		
		/*
		 * Launcher
		 */
		PreferenceCategory category = (PreferenceCategory) findPreference("category_notifications");
		
		/*
		 * Add preference to turn on/off push notifications for the launcher
		 */
		CheckBoxPreference checkPrefpushPreference = new CheckBoxPreference(this);
		// This checkbox is not persisted; its state comes from
		// PushSettings.isLauncherNotificationsEnabled.
		checkPrefpushPreference.setPersistent(false);
		checkPrefpushPreference.setTitle(getString(R.string.app_name));
		checkPrefpushPreference.setSummaryOn(	R.string.settings_notification_enabled		);
		checkPrefpushPreference.setSummaryOff(	R.string.settings_notification_disabled	);
		checkPrefpushPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				final boolean value = (Boolean) newValue;
				
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						// The call runs on a background thread, with the activity itself as the
						// context.
						PushSettings.setLauncherNotifications(LauncherSettingsActivity.this, value);
						
						return null;
					}
					
				}.execute();
		         
		        // Accepting the value makes the checkbox flip at once.
		        return true;
			}
		});
		// Lower order values sort first within the category.
		checkPrefpushPreference.setOrder(	1	);
		// Without a network the checkbox is disabled and cannot be toggled, but it still shows its
		// checked state.
		checkPrefpushPreference.setEnabled(	DataManager.isNetworkAvailable(this)	);
		checkPrefpushPreference.setChecked(	PushSettings.isLauncherNotificationsEnabled(this)	);
		category.addPreference(				checkPrefpushPreference	);
		
		/*
		 * Apps
		 */
		// User apps
		Preference userAppsPushPreference = findPreference("shaker_user_apps_push");
		userAppsPushPreference.setEnabled(	DataManager.isLoggedIn()	);
		userAppsPushPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
					Intent intent = new Intent(LauncherSettingsActivity.this, LauncherSettingsPushActivity.class);
					// Type 1 selects the user apps list in LauncherSettingsPushActivity; any other
					// value there selects the demo apps.
					intent.putExtra("type", 1);
					startActivity(intent);
				
				return true;
			}
		});
		// This call sets the final enabled state, which needs both login and a network, and so it
		// replaces the login-only value set above.
		userAppsPushPreference.setEnabled(	DataManager.isLoggedIn() && DataManager.isNetworkAvailable(getApplicationContext())	);
		
		// Services
		addServicePreference(	1	);
		addServicePreference(	2	);
		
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
        
        switch (item.getItemId()) {
        
        	case android.R.id.home:
        		
        		// Home behaves exactly like the back button.
        		onBackPressed();
        		break;
        	
        	default:
        		
        		// Other items go to the default handling, and its result is returned.
        		returnVal = super.onOptionsItemSelected(item);
        		break;
        }
        
        return returnVal;
    }
	
	/*
	 * Private implementation
	 * 
	 */
	
	/**
	 * Adds preferences for service of type
	 */
	private void addServicePreference(	final int type	) {
		
		String key;
		String item;
		
		// The type picks the preference key and the AuthCache item name: 1 gives
		// shaker_service_box with "box.net", and 2 gives shaker_service_evernote with "evernote";
		// any other type returns without touching the screen.
		switch (	type	) {
		
			// Evernote
			case 2:	
				key = "shaker_service_evernote";
				item = "evernote";
				break;
				
			// Box.net
			case 1:	
				key = "shaker_service_box";
				item = "box.net";
				break;
				
			// Fail, return
			default:
				return;
		}
		
		Preference servicePreference = findPreference(	key	);
		servicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
					Intent intent = new Intent(LauncherSettingsActivity.this, ServiceListActivity.class);
					// The type is passed unchanged to ServiceListActivity.
					intent.putExtra("type", type);
					startActivity(intent);
				
				return true;
			}
		});

		// The click listener is attached before this try, so it stays in place even when reading
		// the cache fails.
		try {
			
			AuthCache cache = new AuthCache(	item	);
			JSONArray json = cache.getItems();
			
			// Example: an AuthCache with no items gives length 0 and disables the entry, while one
			// item enables it.
			servicePreference.setEnabled(	json.length() > 0	);
			
		} catch (JSONException jsonException) {
			
			// Fail nicely
			jsonException.printStackTrace();
			// On failure the enabled state is left as the XML set it.
			CrashReporter.logException(jsonException);
		}
	}
}
