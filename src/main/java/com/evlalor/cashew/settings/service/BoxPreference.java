/*
 * Settings row that connects or disconnects a Box account. A click either opens the Box sign-in
 * screen or logs out, and the sign-in result comes back through handleResult, which fetches the
 * account details and then redraws the row.
 */
package com.evlalor.cashew.settings.service;

import android.content.Intent;

import com.box.androidlib.activities.BoxAuthentication;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.item.auth.AuthCallback;
import com.evlalor.cashew.item.box.BoxProvider;
import com.evlalor.cashew.item.box.BoxToken;
import com.evlalor.cashew.settings.app.AppSettingsActivity;
import com.evlalor.cashew.settings.app.AppSettingsFragment;
import com.evlalor.cashew.tool.Analytics;

public final class BoxPreference extends ServicePreference {

	public BoxPreference(AppSettingsFragment fragment) {
		super(fragment);
	}

	public BoxPreference(AppSettingsActivity activity) {
		super(activity);
	}

	@Override
	protected void onClick() {
		// Assumes BoxProvider already has an instance, unlike refresh, which checks for null.
		if (!BoxProvider.peekInstance().isLoggedIn()) {
			Intent intent = new Intent(getContext(), BoxAuthentication.class);
			intent.putExtra("API_KEY", BoxToken.token);
			startIntent(intent);
		} else {
			Analytics.sendInAppEvent("ServiceLogOut", "box", Long.parseLong(AppConfig.getAppKey()));
			BoxProvider.peekInstance().logout();
		}
		// Refreshing here shows a logout at once; after the sign-in screen opens, the row still
		// reads connect until handleResult finishes.
		refresh();
	}

	@Override
	public void refresh() {
		if (BoxProvider.peekInstance() != null && BoxProvider.peekInstance().isLoggedIn()) {
			setTitle(R.string.settings_service_disconnect);
			setSummary(BoxProvider.peekInstance().getUserEmail());
		} else {
			setTitle(R.string.settings_service_connect);
			setSummary("");
		}
	}

	public void handleResult(int requestCode, Intent data) {
		// Only request code 1 is handled, and data must be non-null here.
		if (requestCode == 1) {
			String ticket = data.getStringExtra("AUTH_TOKEN");
			BoxProvider.peekInstance().fetchAccountInfo(getContext(), ticket, new AuthCallback() {

				@Override
				public void onSuccess() {
					refresh();
				}

				@Override
				public void onFailure() {
					refresh();
				}
			});
		}
	}
}
