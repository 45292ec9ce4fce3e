/*
 * Handles the GCM library's callbacks: registration and unregistration pass the id to
 * DeviceRegistry, and each received message becomes a system notification that opens InitActivity.
 * Each callback loads AppConfig.settings from resources when it is still null, since the later
 * steps read it. On registration push is enabled only for non-Standalone app types, then push
 * settings are synced. onMessage also loads the session and initializes CacheStorage before any
 * cached app icon is read.
 */
package com.evlalor.cashew.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.AppFinder;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.tool.DeviceRegistry;
import com.evlalor.cashew.tool.Notifications;
import com.evlalor.cashew.tool.UiUtils;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected final String[] getSenderIds(Context context) {
        // A single sender id, read from a string resource with surrounding whitespace trimmed.
        return new String[]{context.getString(R.string.gcm_sender_id).trim()};
    }

    /**
     * Method called on device registered
     */
    @Override
    protected final void onRegistered(Context context, String registrationId) {
        Log.i("GCMIntentService", "Device registered: regId = " + registrationId);
        if (AppConfig.settings == null) {
            AppConfig.loadSettings(getResources());
        }

        // Standalone builds skip enabling push with DeviceRegistry but still sync push settings
        // below.
        if (AppConfig.settings.type != AppConfig.AppType.Standalone) {
            DeviceRegistry.getInstance(this).enablePush(this, registrationId);
        }

        PushSettings.syncPushSettings(context);
    }

    /**
     * Method called on device un registred
     */
    @Override
    protected final void onUnregistered(Context context, String registrationId) {
        Log.i("GCMIntentService", "Device unregistered");
        if (AppConfig.settings == null) {
            AppConfig.loadSettings(getResources());
        }
        // Unlike onRegistered, push is disabled for every app type.
        DeviceRegistry.getInstance(this).disablePush(this, registrationId);
    }

    /**
     * Method called on message received
     */
    @Override
    protected final void onMessage(Context context, Intent intent) {
        Log.i("GCMIntentService", "Received message");

        // Load session
        DataManager.loadSession(context);

        // Load configuration if needed
        if (AppConfig.settings == null) {
            AppConfig.loadSettings(context.getResources());
        }

        CacheStorage.initialize(context);

        // Extract message content
        Context appContext = context.getApplicationContext();
        Bundle extras = intent.getExtras();
        // The "id" extra must be a decimal integer string; a missing or non-numeric value throws
        // NumberFormatException and no notification is posted. The id also keys the notification,
        // so a later message with the same id replaces it.
        int notificationId = Integer.parseInt(extras.getString("id"));
        String appId = extras.getString("app_id");
        // appName is appended to the notification_title string to form the title.
        String appName = Notifications.getAppName(appContext, appId);
        String message = extras.getString("message");

        // Custom icon
        Bitmap appBitmap;
        int icon;
        // Standalone apps use app_icon as both small and large icon. Others use ic_stat_default as
        // the small icon and, as the large icon, the cached icon of the app with this appId,
        // falling back to app_icon when the id is the launcher's, the app is not found, it has no
        // icon, or no cached bitmap is returned.
        if (AppConfig.settings.type == AppConfig.AppType.Standalone) {
            appBitmap = ((BitmapDrawable) appContext.getResources().getDrawable(R.drawable.app_icon)).getBitmap();
            icon = R.drawable.app_icon;
        } else {
            icon = R.drawable.ic_stat_default;
            AppInfo app = null;
            // The launcher's own id is never looked up, so it always gets the app_icon fallback.
            if (!appId.equals(AppConfig.settings.launcherId)) {
                app = AppFinder.findApp(appId);
            }
            appBitmap = null;
            if (app != null && UiUtils.isTruthy(app.icon)) {
                String iconFilename = CacheStorage.getCacheFilePath(Integer.toString(app.appId), app.icon);
                appBitmap = CacheStorage.getBitmap(iconFilename);
            }

            if (appBitmap == null) {
                appBitmap = ((BitmapDrawable) appContext.getResources().getDrawable(R.drawable.app_icon)).getBitmap();
            }
        }

        Intent notificationIntent = new Intent(appContext, InitActivity.class);
        // SINGLE_TOP hands the intent to an InitActivity already at the top of its task instead of
        // starting another; the extras carry the message and app id.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("notificationMessage", message);
        notificationIntent.putExtra("notificationAppId", appId);
        // The notification id as request code gives each notification its own PendingIntent;
        // a message with an equal id updates the one it replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        // Auto-cancel removes the notification when tapped, only-alert-once keeps a same-id
        // replacement from sounding again while the old one is still shown, and BigTextStyle shows
        // the full message when expanded.
        Notification notification = new NotificationCompat.Builder(appContext)
                .setSmallIcon(icon)
                .setLargeIcon(appBitmap)
                .setContentTitle(appContext.getString(R.string.notification_title) + " " + appName)
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setStyle(bigTextStyle)
                .build();

        // Send
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Method called on error
     */
    @Override
    protected final void onError(Context context, String message) {
        Log.i("GCMIntentService", "Received error: " + message);
    }

    /**
     * Method called on recoverable error
     */
    @Override
    protected final boolean onRecoverableError(Context context, String message) {
        // Log message error
        Log.i("GCMIntentService", "Received recoverable error: " + message);
        // Whether to retry is left to the base class.
        return super.onRecoverableError(context, message);
    }

}
