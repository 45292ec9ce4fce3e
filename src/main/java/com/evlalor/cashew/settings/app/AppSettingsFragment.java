/*
 * Fragment form of the per-app settings screen for API 11 and up, built the same way as the
 * activity version. It creates the push toggle, the offline entry and three service preferences in
 * code, loads the XML, then clears the XML categories and refills them. The push toggle is a
 * SwitchPreference from API 14 and a CheckBoxPreference below that, and both are backed by
 * PushSettings rather than SharedPreferences. The offline entry checks freshness in the background
 * and then either starts a dump or shows an info dialog. Results from Evernote OAuth and from
 * request code 100 reach the matching service preference, and onDestroy detaches these preferences
 * and drops them.
 */
package com.evlalor.cashew.settings.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.dump.DumpAsyncTask;
import com.evlalor.cashew.cache.dump.DumpParams;
import com.evlalor.cashew.item.box.BoxToken;
import com.evlalor.cashew.item.evernote.EvernoteConfig;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.settings.service.BoxPreference;
import com.evlalor.cashew.settings.service.ClearCachePreference;
import com.evlalor.cashew.settings.service.EvernotePreference;
import com.evlalor.cashew.tool.Dialogs;

/**
 * Fragment showing application-specific settings
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class AppSettingsFragment extends PreferenceFragment {

	/*
	 * Members
	 */
	private ClearCachePreference cacheSyncPreference;
	private Preference offlinePreference;
	private Preference notificationsPreference;
	/**
	 * Created with this fragment in onCreate; onDestroy calls detach on it before clearing the
	 * field.
	 */
	private BoxPreference boxPreference;
	private EvernotePreference evernotePreference;

	/*
	 * Fragment lifecycle
	 * 
	 */
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getActivity() returns the host activity, so the info dialog further down can use this
		// context directly.
		final Context context = getActivity();
		final String appKey = AppConfig.getAppKey();
		
		/*
		 * Push notifications toggle
		 */
		final Preference.OnPreferenceChangeListener pushClickListener = new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				
				final boolean value = (Boolean) newValue;
				
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(final Void... params) {
						
						// PushSettings runs on a background thread; the toggle has already moved
						// when it runs.
						PushSettings.setPush(context, appKey, value);
						
						return null;
					}
					
				}.execute();
		         
		        // Returning true accepts the value, so the switch or checkbox updates at once.
		        return true;
			}
		};
		
		// SwitchPreference exists from API 14, and the @TargetApi on onCreate allows its use
		// inside this check. Example: on API 13 the else branch builds a checkbox with on and off
		// summaries, while on API 14 a switch with no summary is built.
		if (Build.VERSION.SDK_INT >= 14) {
			
			// Use switch preference on newer devices
			final SwitchPreference switchPreference = new SwitchPreference(context);
			// The value is not persisted; the checked state comes from PushSettings.isPushEnabled.
			switchPreference.setPersistent(false);
			switchPreference.setTitle(R.string.settings_notifications);
			switchPreference.setOnPreferenceChangeListener(pushClickListener);
			switchPreference.setChecked(PushSettings.isPushEnabled(appKey));
			notificationsPreference = switchPreference;
			
		} else {
			
			// Use checkbox preference on older devices...
			final CheckBoxPreference checkPrefpushPreference = new CheckBoxPreference(context);
			checkPrefpushPreference.setPersistent(false);
			checkPrefpushPreference.setTitle(R.string.settings_notifications);
			checkPrefpushPreference.setOnPreferenceChangeListener(pushClickListener);
			checkPrefpushPreference.setChecked(PushSettings.isPushEnabled(appKey));
			checkPrefpushPreference.setSummaryOn(R.string.settings_notification_enabled);
			checkPrefpushPreference.setSummaryOff(R.string.settings_notification_disabled);
			notificationsPreference = checkPrefpushPreference;
		}

		/*
		 * Offline preference: starts a dump unless already up to date
		 */
		
		offlinePreference = new Preference(context);
		offlinePreference.setPersistent(false);
		offlinePreference.setTitle(R.string.settings_general_offline);
		offlinePreference.setSummary(R.string.settings_general_offline_summary);
		offlinePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(final Void... params) {
						
						// The check runs off the main thread, and its result is delivered to
						// onPostExecute on the main thread.
						return checkUpToDate();
					}
					
					@Override
					protected void onPostExecute(final Boolean upToDate) {
						
						// checkUpToDate assigns a value in both branches, so unboxing here never
						// sees null.
						if (!upToDate) {
							
							// The dump uses the context and app key captured when the fragment was
							// created.
							final DumpParams dumpParams = new DumpParams(context, appKey);
							new DumpAsyncTask().execute(dumpParams);
							
						} else {
							
							// Already up to date
							Dialogs.showInfoDialog(context, R.string.settings_general_offline_uptodate, null);
						}
					}
					
					/**
					 * Checks whether the offline data is up to date; a failed check counts as out of date
					 */
					private Boolean checkUpToDate() {
						
						Boolean upToDate;
						
						try {
							// The key is read again here, while the dump uses the appKey captured
							// in onCreate.
							upToDate = DataManager.isAppUnchanged(AppConfig.getAppKey());
						} catch (final CacheException cacheException) {
							// A failed check therefore starts the dump, which reports its own
							// error.
							upToDate = false;
						}
						
						return upToDate;
					}
					
				}.execute();
				
				// Returning false leaves the click unconsumed; the background check is already
				// queued.
				return false;
			}
		});
		
		/*
		 * Create preferences
		 */
		cacheSyncPreference = new ClearCachePreference(this);
		boxPreference = new BoxPreference(this);
		evernotePreference = new EvernotePreference(this);
		
		/*
		 * Load preferences from XML
		 */
		addPreferencesFromResource(R.xml.settings);
		
		/*
		 * If has box.net token, load preferences from XML
		 */
		if (BoxToken.hasToken()) {
			addPreferencesFromResource(R.xml.settings_box);
		}
		
		/*
		 * If Evernote configuration, load preferences from XML
		 */
		if (EvernoteConfig.isConfigured()) {
			addPreferencesFromResource(R.xml.settings_evernote);
		}
		
		/*
		 * Replace the general category's content
		 */
		PreferenceCategory category = (PreferenceCategory) findPreference("category_general");
		// The XML contents of the general category are replaced by notifications, cache and, when
		// offline mode is on, the offline entry.
		category.removeAll();
		
		category.addPreference(notificationsPreference);
		category.addPreference(cacheSyncPreference);
		
		/*
		 * If offline mode is enabled, add preference for entering offline-mode
		 */
		if (AppConfig.isOffline()) {
			category.addPreference(offlinePreference);
		}

		/*
		 * If has box.net token, add specific behaviors
		 */
		if (BoxToken.hasToken()) {
			
			// This category exists only because settings_box was loaded under the same hasToken
			// check above.
			category = (PreferenceCategory) findPreference("category_box");
			category.removeAll();
			
			category.addPreference(boxPreference);
		}
		
		/*
		 * If has Evernote configuration, add specific behaviors
		 */
		if (EvernoteConfig.isConfigured()) {
			
			category = (PreferenceCategory) findPreference("category_evernote");
			category.removeAll();
			
			category.addPreference(evernotePreference);
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// Any request code other than these two is ignored.
		switch (requestCode) {
		
			// Evernote
			case EvernoteSession.REQUEST_CODE_OAUTH:
				
				// Only the request code is passed to the Evernote preference.
				evernotePreference.onRequestResult(requestCode);
				break;
				
			// Box.net
			case 100:
				
				// Request code 100 carries the Box result, which is forwarded with its result code
				// and intent.
				boxPreference.handleResult(resultCode, data);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Each service preference is detached before its field is nulled.
		cacheSyncPreference.detach();
		cacheSyncPreference = null;
		
		offlinePreference = null;
		
		boxPreference.detach();
		boxPreference = null;
		
		evernotePreference.detach();
		evernotePreference = null;
		
		notificationsPreference = null;
	}
}
