package com.evlalor.cashew.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.AppFinder;
import com.evlalor.cashew.launcher.apps.AppInfo;

/**
 * Push message dialog and the progress notification of the offline download.
 */
public final class Notifications {
	/** Id of the progress notification; push notifications use the non-negative ids they carry. */
	private static final int PROGRESS_NOTIFICATION_ID = -1;

	/** The app's name: app_name for a standalone build, else the title of the known app. */
	public static String getAppName(Context context, String appId) {
		if (AppConfig.settings.type == AppConfig.AppType.Standalone)
			return context.getString(R.string.app_name);
		AppInfo app = AppFinder.findApp(appId);
		// Messages for the launcher itself name no known app.
		return app != null ? app.title : context.getString(R.string.app_name);
	}

	/**
	 * Shows the push message carried by the extras ("notificationMessage", "notificationAppId"),
	 * then removes them from the extras and from the activity's intent so it is shown once.
	 */
	public static void showNotificationDialog(Activity activity, Bundle extras) {
		if (extras == null || extras.getString("notificationMessage") == null)
			return;
		String message = extras.getString("notificationMessage");
		String appId = extras.getString("notificationAppId");
		extras.remove("notificationMessage");
		extras.remove("notificationAppId");
		// getExtras() hands out a copy, so the intent itself is cleared too.
		activity.getIntent().removeExtra("notificationMessage");
		activity.getIntent().removeExtra("notificationAppId");

		new AlertDialog.Builder(activity).setTitle(getAppName(activity, appId)).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Updates the progress notification with the text and a bar at progress out of max; max 0 and
	 * progress -1 mean finished: no bar, and a tap dismisses it.
	 */
	public static void updateProgressNotification(Context context, NotificationCompat.Builder builder, int textRes,
			int max, int progress) {
		boolean finished = max == 0 && progress == -1;
		builder.setContentText(context.getString(textRes))
				.setProgress(finished ? 0 : max, finished ? 0 : progress, false)
				.setOngoing(!finished).setAutoCancel(finished);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(PROGRESS_NOTIFICATION_ID, builder.build());
	}
}
