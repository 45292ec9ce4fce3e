package com.evlalor.cashew.cache.dump;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.tool.JsonResults;
import com.evlalor.cashew.tool.Notifications;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dump asynchronous processing task.
 * This task will dump the whole app contents into the cache.
 */
public final class DumpAsyncTask extends AsyncTask<DumpParams, Integer, Integer> {
    /**
     * Exec OK feedback.
     */
    private static final int RESULT_OK = 1;
    /**
     * Exec failed feedback: cannot get application result set.
     */
    private static final int RESULT_NO_APP = 2;
    /**
     * Exec failed feedback: cannot get the application data.
     */
    private static final int RESULT_NO_CONNEXION = 4;
    /**
     * Exec failed feedback: JSON error.
     */
    private static final int RESULT_JSON_EXCEPTION = 5;
    /**
     * As we are in a AsyncTask, store the current progression.
     */
    private int progress;
    /**
     * Store the task context.
     */
    private Context context;
    /**
     * Store the notification builder.
     */
    private NotificationCompat.Builder notification;
    /**
     * Store extra task params.
     */
    private DumpParams params;

    /**
     * Public constructor.
     */
    public DumpAsyncTask() {
        // Progress is kept as a percentage from 0 to 100, taken from the last value published.
        this.progress = 0;
    }

    @Override
    protected Integer doInBackground(DumpParams... p) {
        // Only the first parameter object is used, and it is kept so that onPostExecute can read
        // it on the UI thread.
        this.params = p[0];
        this.context = this.params.context;
        // Create notification.
        final Intent i = new Intent(this.context, InitActivity.class);
        // If InitActivity is already on top, tapping the notification reuses it instead of
        // stacking a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT updates any existing pending intent for request code 0 instead of
        // creating a second one.
        final PendingIntent pi = PendingIntent.getActivity(this.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        String appName = Notifications.getAppName(this.context, this.params.appKey);
        // The builder is created once and reused by every progress update, so setOnlyAlertOnce
        // keeps later updates from alerting again.
        this.notification = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.ic_stat_default)
                .setContentTitle(appName)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true);

        // Notify process starts.
        this.publishProgress(0);

        // Get the whole application data.
        JSONObject allResults = null;
        try {
            // The whole app, every catalog with its items, arrives as one JSON object, and the
            // rest of the method only walks it.
            allResults = DataManager.getFullApp(this.params.appKey);
        } catch (CacheException e) {

        }
        // A missing result and a result flagged as an error both lead to RESULT_NO_CONNEXION
        // below.
        if (allResults != null && !JsonResults.hasError(allResults)) {
            try {
                // Read each catalog entry.
                JSONObject data = allResults.getJSONObject("resultSet").getJSONObject("results");
                // Get number of catalog entries.
                final int total = allResults.getJSONObject("resultSet").getInt("total");
                int loaded = 0;

                // Each key of "results" is one catalog entry, and each one counts as one step of
                // progress.
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    // For each catalog entry, we store the catalog
                    // item data.
                    String idCatalog = key.split("/")[3];
                    JSONObject catalog = data.getJSONObject(key);
                    String catalogPath = CacheStorage.getJsonPath(this.params.appKey, "tt://details/" + idCatalog);
                    CacheStorage.addJsonToCache(catalogPath, catalog);

                    // Then, for each item of this catalog, we cache
                    // its images and pdf.
                    JSONArray items = catalog.getJSONObject("resultSet").getJSONArray("results");
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);

                        // The image and the small image are cached separately, and cacheImage
                        // skips any that is already on disk.
                        if (item.has("image")) {
                            this.cacheImage(item.getString("image"));
                        }
                        if (item.has("smallImage")) {
                            this.cacheImage(item.getString("smallImage"));
                        }

                        // The null default means an item without "URL" is skipped, instead of
                        // being compared as an empty string.
                        String rawUrl = item.optString("URL", null);
                        if (rawUrl != null && rawUrl.startsWith("tt://pdf/")) {
                            String pdfUrl = UrlUtils.decodeSegment(rawUrl);
                            if (pdfUrl != null && !pdfUrl.equals("")) {
                                try {
                                    String target = CacheStorage.getPdfPath(this.params.appKey, pdfUrl);
                                    // The listener does nothing, since this task reports progress
                                    // per catalog and not per file.
                                    DataManager.downloadFile(pdfUrl, target, new DataManager.ProgressListener() {
                                        @Override
                                        public void setProgress(int p) {
                                        }

                                        @Override
                                        public void setMax(int p) {
                                        }
                                    });
                                } catch (CacheException e) {
                                    // A failed PDF is only logged, and the loop goes on with the
                                    // remaining items.
                                    Log.w("DumpAsyncTask", "Cannot cache pdf: " + pdfUrl);
                                }
                            }
                        }
                    }

                    // Notify progression.
                    loaded++;
                    // The percentage uses the server's "total" count, not the number of keys. For
                    // example, 3 loaded of 4 gives round(0.75 × 100) = 75.
                    this.publishProgress(Math.round((float) loaded / total * 100));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
                // A JSON error stops the whole dump, but files already written stay in the cache.
                return RESULT_JSON_EXCEPTION;
            }

            return RESULT_OK;
        } else {
            return RESULT_NO_CONNEXION;
        }
    }

    /**
     * Add an image to cache.
     *
     * @param url the image URL to cache.
     */
    private void cacheImage(String url) {
        // The target path is built from the app key and the URL before the URL is checked, and
        // downloading happens only if nothing is on disk there yet.
        String path = CacheStorage.getCacheFilePath(this.params.appKey, url);
        if (url != null && !url.equals("") && !CacheStorage.isOnDisk(path)) {
            try {
                Bitmap bm = DataManager.loadBitmap(url);
                if (bm != null) {
                    // A null bitmap from loadBitmap is not written, so a later dump will try that
                    // URL again.
                    CacheStorage.addBitmapToDiskCache(path, bm);
                }
            } catch (CacheException e) {
                Log.w("DumpAsyncTask", "Cannot cache image: " + url);
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Only the listed result codes change the notification, and any other value leaves it as
        // it was.
        switch (result) {
            case RESULT_OK:
                // The final update passes max 0 and progress -1, unlike the 100 and percentage
                // passed while running.
                Notifications.updateProgressNotification(this.context, this.notification, R.string.offline_dump_notification_end, 0, -1);
                if (this.params.callback != null) {
                }
                break;

            case RESULT_NO_CONNEXION:
            case RESULT_NO_APP:
            case RESULT_JSON_EXCEPTION:
                // The JSON-error and no-connection results share one generic error message.
                Notifications.updateProgressNotification(this.context, this.notification, R.string.offline_dump_notification_error, 0, -1);
                if (this.params.callback != null) {
                }
                break;

            default:
                break;
        }

        // Clean async task.
        this.params.context = null;
        // The context and params are dropped after completion so that the finished task holds no
        // context reference.
        this.params = null;
        this.context = null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Each published value replaces the stored progress and is shown against a maximum of 100.
        this.progress = progress[0];
        Notifications.updateProgressNotification(this.context, this.notification, R.string.offline_dump_notification, 100, this.progress);
    }

}
