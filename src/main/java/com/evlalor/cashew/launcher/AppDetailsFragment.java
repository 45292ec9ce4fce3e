/*
 * Shows the details screen for one app. onCreateView inflates the layout, builds the notifications
 * toggle and applies typefaces. onResume looks the app up by the "app_id" argument and fills in
 * the texts, cache size, button visibility and toggle state. The icon and the push preference are
 * handled on background AsyncTasks, which touch views only if those views still exist.
 * onDestroyView drops every view reference, and onClick_clearCache wipes the app's cache folder in
 * the background and then refreshes the size label.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.AppFinder;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.UiUtils;

public final class AppDetailsFragment extends SherlockFragment {

	/**
	 * Read from the fragment arguments on every onResume and used as the key for the app lookup,
	 * the cache folder and the push preference.
	 */
	private String appId = null;
	private AppInfo appInfo = null;
	private ImageView icon = null;
	private TextView name = null;
	private TextView owner = null;
	private TextView tagline = null;
	private TextView description = null;
	private TextView cacheSize = null;
	private LinearLayout notificationsContainer = null;
	private CompoundButton notifications = null;
	private Button removeButton = null;

	public AppDetailsFragment() {}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so onDestroyView must null the view fields
		// rather than leave them pointing at a discarded layout.
		setRetainInstance(true);
		setHasOptionsMenu(false);
	}
	
	@TargetApi(14)
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.launcher_app_desc, container, false);
		this.icon = (ImageView) view.findViewById(R.id.icon);		
		this.name = (TextView) view.findViewById(R.id.name);
		this.owner = (TextView) view.findViewById(R.id.owner);
		this.tagline = (TextView) view.findViewById(R.id.tagline);
		this.description = (TextView) view.findViewById(R.id.description);
		this.cacheSize = (TextView) view.findViewById(R.id.cache_size);
		this.notificationsContainer = (LinearLayout) view.findViewById(R.id.notifications_container);
		// Switch needs API 14, so older devices get a CheckBox; both are CompoundButton, so the
		// rest of the class handles them the same way.
		if (Build.VERSION.SDK_INT >= 14) {
			this.notifications = new Switch(getActivity());
		} else {
			this.notifications = new CheckBox(getActivity());
		}
		this.notifications.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		this.notifications.setText(R.string.app_desc_notifications);
		this.notificationsContainer.addView(this.notifications, -1, -2); // (fill_parent, wrap_content);
		this.removeButton = (Button) view.findViewById(R.id.remove);

		// Set fonts
		this.cacheSize.setTypeface(LauncherActivity.regularTypeface);
		this.description.setTypeface(LauncherActivity.regularTypeface);
		this.name.setTypeface(LauncherActivity.regularTypeface);
		this.owner.setTypeface(LauncherActivity.regularTypeface);
		this.tagline.setTypeface(LauncherActivity.boldTypeface);
		this.notifications.setTypeface(LauncherActivity.regularTypeface);
		((Button) view.findViewById(R.id.launch)).setTypeface(LauncherActivity.regularTypeface);
		((Button) view.findViewById(R.id.cache_clear)).setTypeface(LauncherActivity.regularTypeface);
		((Button) view.findViewById(R.id.remove)).setTypeface(LauncherActivity.regularTypeface);
		((Button) view.findViewById(R.id.users)).setTypeface(LauncherActivity.regularTypeface);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Load app information
		this.appId = getArguments().getString("app_id");
		// The view fields are filled in onCreateView, which runs before onResume, so they are set
		// by the time they are used here.
		appInfo = AppFinder.findApp(this.appId);
		name.setText(appInfo.title);
		// An empty owner name hides the line instead of showing the format string with a blank
		// name.
		if (appInfo.ownerName.equals("")) {
			owner.setVisibility(View.GONE);
		} else {
			owner.setVisibility(View.VISIBLE);
			String resFormat = getString(R.string.app_desc_owner);
			owner.setText(String.format(resFormat, appInfo.ownerName));
		}
		if (appInfo.tagline.equals("")) {
			tagline.setVisibility(View.GONE);
		} else {
			tagline.setVisibility(View.VISIBLE);
			tagline.setText(appInfo.tagline);
		}
		if (appInfo.description.equals("")) {
			description.setVisibility(View.GONE);
		} else {
			description.setVisibility(View.VISIBLE);
			description.setText(appInfo.description);
		}
		long size = CacheStorage.getDiskSize(appId);
		String resFormat = getString(R.string.app_desc_cache_size);
		// Converts bytes to megabytes rounded to one decimal: 1,000,000 bytes gives 0.9537, times
		// 10 is 9.537, which rounds to 10 and shows as 1.0.
		cacheSize.setText(String.format(resFormat, (float)Math.round(size / 1024f / 1024f * 10f) / 10f));
		
		// Remove button		
		if (appInfo.owner) {
			this.removeButton.setVisibility(View.GONE);
		} else {
			this.removeButton.setVisibility(View.VISIBLE);
			this.removeButton.setEnabled(DataManager.isNetworkAvailable(getActivity()));
		}
		
		// Notification button
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// The preference is written off the UI thread, with the context and appId taken
				// when the toggle fires.
				final Context context = getActivity().getApplicationContext();
				final String appId = AppDetailsFragment.this.appId;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						PushSettings.setPush(context, appId, isChecked);
						return null;
					}
				}.execute();
			}
		};
		this.notifications.setOnCheckedChangeListener(listener);
		// The saved preference decides the state the toggle starts in.
		this.notifications.setChecked(PushSettings.isPushEnabled(this.appId));

		// Load app icon
		if(UiUtils.isTruthy(appInfo.iconBig)) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(final Void... params) {
					return loadIcon();
				}

				// Tries the disk cache first, keyed by the app id and the icon URL; on a miss it
				// downloads the bitmap and stores it. A CacheException from either step yields
				// null, which leaves the current image in place.
				private Bitmap loadIcon() {
					String imageUrl = appInfo.iconBig;
					String filePath = CacheStorage.getCacheFilePath(Integer.toString(appInfo.appId), imageUrl);
					Bitmap result = CacheStorage.getBitmap(filePath);
					if(result == null) {
						try {
							result = DataManager.loadBitmap(imageUrl);
							CacheStorage.addBitmapToCache(filePath, result);
						} catch (CacheException e) {
							result = null;
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(final Bitmap result) {
					if(result != null) {
						// icon is nulled in onDestroyView, so a download that finishes after the
						// view is gone is discarded.
						if(icon != null) {
							icon.setImageBitmap(result);
						}
					}
				}
			}.execute();
		}

		// Users button
		int vis = appInfo.admin ? View.VISIBLE : View.GONE;
		// Only admins see the users button.
		this.getView().findViewById(R.id.users).setVisibility(vis);

		// Stats
		Analytics.sendScreen("/Launcher/AppDetails" + "/" + appId + "/" + appInfo.title);
	}

	@Override
	public void onDestroyView() {
		this.icon = null;
		this.name = null;
		this.owner = null;
		this.tagline = null;
		this.description = null;
		this.cacheSize = null;
		this.notifications = null;
		this.notificationsContainer = null;
		this.removeButton = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		this.appId = null;
		super.onDestroy();
	}

	public void onClick_clearCache(View view) {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				String appId = AppDetailsFragment.this.appId;
				// Deletes the folder contents, then mkdirs recreates the empty folder so later
				// cache writes for this app have a place to go.
				CacheStorage.clearDirectory(CacheStorage.getFolderPath(appId));
				CacheStorage.getFile(CacheStorage.getFolderPath(appId)).mkdirs();
				DataManager.clearMetadata();
				Analytics.sendLauncherEvent("ClearCache", AppDetailsFragment.this.appInfo.title, AppDetailsFragment.this.appInfo.appId);
				// Measured after clearing, so the label reflects the folder as it is after being
				// emptied and recreated.
				return CacheStorage.getDiskSize(appId);
			}

			@Override
			protected void onPostExecute(Long result) {
				// The view may be gone by now.
				if (AppDetailsFragment.this.cacheSize == null) {
					return;
				}
				final String resFormat = AppDetailsFragment.this.getString(R.string.app_desc_cache_size);
				// Divides twice by 1024 without the one-decimal rounding used in onResume: 524,288
				// bytes gives 0.5 before formatting.
				AppDetailsFragment.this.cacheSize.setText(String.format(resFormat, result.longValue() / 1024f / 1024f));
			}
		}.execute();
	}
}
