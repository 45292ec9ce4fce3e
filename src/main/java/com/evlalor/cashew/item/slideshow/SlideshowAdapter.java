/*
 * Base adapter that loads a slideshow's JSON results in the background and fetches images for
 * subclass views one request at a time. load starts a single JsonLoadTask, which reads JSON from
 * the disk cache or DataManager, caches a fresh response, and returns either the whole results
 * array for "photos" URLs or a one-entry array built from the result at itemIndex; onPostExecute
 * swaps in the results and notifies the observers. Subclasses call enqueueImage; each
 * ImageLoadTask starts the next queued request when it finishes, and busy records whether such a
 * chain is running. Observers are kept in this class's own list, and only JsonLoadTask notifies
 * them.
 */
package com.evlalor.cashew.item.slideshow;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SlideshowAdapter extends BaseAdapter {




    protected String url;
    /**
     * -1 until the public constructor sets it; used only for URLs whose type is not "photos".
     */
    private int itemIndex;

    protected String cacheName;


    private List<DataSetObserver> observers = new ArrayList<>();

    private SlideshowAdapter(String url) {

        this.url = url;
        cacheName = UrlUtils.getItemId(url);
       loading = false;
        pendingImages = new ArrayList<>();
        busy = false;
        itemIndex = -1;

    }

    public SlideshowAdapter(String url, int index) {

        this(url);
        this.itemIndex = index;

    }

    private boolean loading;
    /**
     * loading is never cleared, so an adapter loads at most once, even when that load produced
     * null.
     */
    public final void load() {
        if (!loading) {
            loading = true;
            new JsonLoadTask().execute(url);
        }
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    private final class JsonLoadTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {


            JSONObject json;
            String key;

            try {
                key = CacheStorage.getJsonPath(AppConfig.getAppKey(), params[0]);
                json = CacheStorage.getJson(key);

                // A cache miss: fetch from the network.
                if (json == null) {

                    CachedResponse response = DataManager.getItem(params[0]);
                    json = response != null ? response.json : null;
                    // No answer: zero items, as after an error.
                    if (json == null) {
                        return null;
                    }

                    // Stored under the same key, so the next load is served from disk.
                    CacheStorage.addJsonToCache(key, json);
                }
                JSONArray results = json.getJSONObject("resultSet").getJSONArray("results");


                // "photos" URLs keep every result; any other URL keeps only the entry at
                // itemIndex.
                if (UrlUtils.getUrlType(params[0]).equals("photos")) {
                    return results;
                }

                // With itemIndex 2 this is the third result, wrapped below as a single {"image",
                // "title"} entry.
                JSONObject jsonItem = (JSONObject) results.get(itemIndex);

                JSONObject item = new JSONObject();

                item.put("image", jsonItem.getString("image"));
                // The result's "caption" is stored as "title", the key SingleImageAdapter reads,
                // with "" when absent.
                item.put("title", jsonItem.has("caption") ? jsonItem.getString("caption") : "");


                JSONArray ar = new JSONArray();

                ar.put(item);

                return ar;

            } catch (JSONException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            } catch (CacheException ex) {
                // cache errors are ignored
            }

            // Any error or cache failure yields null, which the adapters count as zero items.
            return null;

        }

        @Override
        protected void onPostExecute(JSONArray result) {

            // Runs on the UI thread: observers hear the old data is invalid before results
            // changes, then hear the new data.
            for (DataSetObserver observer : observers) {
                observer.onInvalidated();
            }

            results = result;

            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }

        }


    }

    protected  JSONArray results;

    private List<ImageRequest> pendingImages;
    private boolean busy;

    protected final synchronized void enqueueImage(ImageRequest image) {



        pendingImages.add(image);


        if (!busy) {

            // A new task starts only while busy is false and takes the head of the queue; busy is
            // set here, so the next request waits even before the task runs.
            busy = true;
            // Each task runs its request on its own AsyncTask; later requests stay queued until
            // onPostExecute takes them.
            new ImageLoadTask().execute(pendingImages.remove(0));
        }
    }


    protected final class ImageLoadTask extends AsyncTask<ImageRequest, Bitmap, Void> {

        private ImageRequest currentImage;

        @Override
        protected final Void doInBackground(ImageRequest... params) {

            busy = true;

            try {
                currentImage = params[0];

                // The small preview is loaded and published first, so the view shows it while the
                // large image downloads; both are written to the disk cache.
                if (currentImage.smallUrl != null && !currentImage.smallUrl.equals("")) {
                    String key = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), currentImage.smallUrl);
                    Bitmap bitmap = CacheStorage.getBitmap(key);

                    if (bitmap == null) {
                        bitmap = DataManager.loadBitmap(currentImage.smallUrl);
                        if (bitmap != null) {
                            CacheStorage.addBitmapToDiskCache(key, bitmap);
                        }
                    }

                    if (bitmap != null) {
                        publishProgress(bitmap);
                    }
                }

                String key = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), currentImage.url);

                Bitmap bitmap = CacheStorage.getBitmap(key);

                if (bitmap == null) {

                    bitmap = DataManager.loadBitmap(currentImage.url);

                    if (bitmap != null) {


                        CacheStorage.addBitmapToDiskCache(key, bitmap);
                    }
                }

                if (bitmap != null) {
                    // A failed download publishes nothing, leaving the preview or empty view in
                    // place.
                    publishProgress(bitmap);
                }

            } catch (CacheException ex) {
                // cache errors are ignored
            }

            return null;
        }

        @Override
        protected final void onProgressUpdate(Bitmap... values) {

            Bitmap result = values[0];

            // Runs on the UI thread, once for the preview and once for the full image.
            if (result != null && currentImage.imageView != null) {
                currentImage.imageView.setImageBitmap(result);
            }
        }

        @Override
        protected final void onPostExecute(Void result) {

            // The progress bar is hidden whether or not a bitmap arrived, then the next queued
            // request starts or the chain ends.
            currentImage.progressBar.setVisibility(View.GONE);
            if (pendingImages.size() > 0) {
                new ImageLoadTask().execute(pendingImages.remove(0));
            } else {
                busy = false;
            }
        }


    }

    /**
     * url is always loaded; smallUrl is an optional preview; imageView receives each published
     * bitmap; progressBar is hidden when the request finishes.
     */
    protected final class ImageRequest {
        public String url;
        public String smallUrl;
        public ImageView imageView;
        public ProgressBar progressBar;

    }

}
