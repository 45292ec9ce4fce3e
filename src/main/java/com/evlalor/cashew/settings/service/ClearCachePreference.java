/*
 * Settings row that shows the app's cache size and, after a yes/no confirmation, wipes and
 * rebuilds that cache. The wipe runs in an AsyncTask behind a progress dialog, and onPostExecute
 * recomputes the title once the work is done.
 */
package com.evlalor.cashew.settings.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.StartupHelper;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.settings.app.AppSettingsActivity;
import com.evlalor.cashew.settings.app.AppSettingsFragment;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.Dialogs;

public final class ClearCachePreference extends ServicePreference {

	public ClearCachePreference(AppSettingsActivity activity) {
		super(activity);
	}

	public ClearCachePreference(AppSettingsFragment fragment) {
		super(fragment);
	}

	@Override
	protected void onClick() {
		super.onClick();
		new AlertDialog.Builder(getContext()).setTitle(R.string.settings_general_clearcache_conf)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final ProgressDialog progressDialog = Dialogs.showProgressDialogForActivity(getActivity(),
								R.string.loading);
						new AsyncTask() {

							@Override
							protected Object doInBackground(Object[] params) {
								String appKey = AppConfig.getAppKey();
								// The folder is recreated right after clearing so later cache
								// writes have a parent directory; the same background call then
								// clears metadata, and prefetchAll reloads the app's data.
								CacheStorage.clearDirectory(CacheStorage.getFolderPath(appKey));
								CacheStorage.getFile(CacheStorage.getFolderPath(appKey)).mkdirs();
								DataManager.clearMetadata();
								Analytics.sendInAppEvent("ClearCache", AppConfig.getResultSet().optString("title"), Long
										.parseLong(AppConfig.getAppKey()));
								StartupHelper.prefetchAll(getActivity(), AppConfig.getAppKey());
								progressDialog.dismiss();
								return null;
							}

							@Override
							protected void onPostExecute(Object data) {
								refresh();
							}
						}.execute();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	@Override
	public void refresh() {
		long diskSize = CacheStorage.getDiskSize(AppConfig.getAppKey());
		// Bytes become megabytes rounded to one decimal: 3,000,000 / 1,048,576 = 2.861, times 10
		// is 28.61, which rounds to 29, and dividing by 10 gives 2.9 for the format string.
		setTitle(
				String.format(
						getContext().getString(R.string.settings_general_clearcache),
						(float) (Math.round(((float) diskSize / 1024 / 1024) * 10))
								/ 10));
	}
}
