/*
 * Settings row that connects or disconnects an Evernote account through the EvernoteService
 * singleton. A click starts the session or logs out; the OAuth result arrives later in
 * onRequestResult, which redraws the row through refresh.
 */
package com.evlalor.cashew.settings.service;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evlalor.cashew.R;
import com.evlalor.cashew.item.evernote.EvernoteService;
import com.evlalor.cashew.settings.app.AppSettingsActivity;
import com.evlalor.cashew.settings.app.AppSettingsFragment;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.access.AppConfig;

public final class EvernotePreference extends ServicePreference {

	public EvernotePreference(AppSettingsFragment fragment) {
		super(fragment);
	}

	public EvernotePreference(AppSettingsActivity activity) {
		super(activity);
	}

	@Override
	protected void onClick() {
		// Assumes the service instance exists; only refresh checks peekInstance for null.
		if (!EvernoteService.peekInstance().isLoggedIn()) {
			EvernoteService.peekInstance().resumeSession(getContext());
		} else {
			Analytics.sendInAppEvent("ServiceLogOut", "evernote", Long.parseLong(AppConfig.getAppKey()));
			EvernoteService.peekInstance().logout(getContext());
		}
		refresh();
	}

	@Override
	public void refresh() {
		if (EvernoteService.peekInstance() != null && EvernoteService.peekInstance().isLoggedIn()) {
			setTitle(R.string.settings_service_disconnect);
			setSummary(EvernoteService.peekInstance().getUserName());
		} else {
			setTitle(R.string.settings_service_connect);
			setSummary("");
		}
	}

	public void onRequestResult(int requestCode) {
		// Only the OAuth request code triggers a refresh; any other code is ignored. A login fetches
		// the account's name and saves the session, as the sign-in page does, then refreshes again.
		if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH) {
			if (EvernoteService.peekInstance().isLoggedIn()) {
				EvernoteService.peekInstance().refreshAccountAsync(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
			// Runs whether or not the login succeeded, so a cancelled sign-in still leaves the row
			// reading connect.
			refresh();
		}
	}

}
