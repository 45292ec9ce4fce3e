/*
 * Feeds a list view with JSON rows that background threads load from the JSON cache and then, on
 * the first load or a forced refresh, from the network, through a renderer chosen by the list's
 * type string. The location, tag filter and text filter setters store their value in one shared
 * LoadRequest and start a new LoadThread. Each thread filters and sorts its rows, then posts them
 * through the handler, so items and the observers are only touched on the handler's thread. The
 * renderer is created on first use and then reused for views, actions and loading. setListener
 * must be called before any load starts, because startLoad calls the listener directly.
 */
package com.evlalor.cashew.item.itemlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.api.NetworkException;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.ActivityResultCallback;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.box.BoxContentRenderer;
import com.evlalor.cashew.item.box.BoxProvider;
import com.evlalor.cashew.item.box.BoxUtils;
import com.evlalor.cashew.item.comment.CommentListRenderer;
import com.evlalor.cashew.item.evernote.EvernoteListContentRenderer;
import com.evlalor.cashew.item.evernote.EvernoteService;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.tool.LocationHelper;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemListAdapter implements ListAdapter {

    /**
     * Current rows; null until the first successful load, which getCount and isEmpty treat as an
     * empty list. Only replaced inside the Runnable that postResult posts.
     */
    private JSONArray items;
    /**
     * Threads started by startLoad and not yet finished or cancelled; only changed inside the
     * adapter's synchronized methods.
     */
    private ArrayList<LoadThread> loadingThreads;
    private List<DataSetObserver> observers;
    private ListListener listener;
    private BaseCashewFragment fragment;
    /**
     * One LoadRequest shared by every load: setters change it, and each LoadThread keeps a
     * reference to this same object, so a later setter also changes what a running thread filters
     * and sorts by.
     */
    private LoadRequest request;
    /**
     * Null after cancelLoads; a LoadThread then leaves the request location as it is.
     */
    private LocationHelper locationProvider;
    private String itemKey;
    /**
     * Passed to UrlUtils to pick the renderer, and used as the key of the cached JSON.
     */
    String type;
    private AbstractListContentRenderer renderer;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     */
    private Handler handler;
    private Random random = new Random();
    /**
     * True until the first LoadThread finishes; while it is true a thread both reads the cache and
     * fetches from the network, whatever forceRefresh says.
     */
    private boolean initialLoad = true;
    private LayoutInflater inflater;

    public ItemListAdapter(BaseCashewFragment fragment, String type, String itemKey) {
        this.loadingThreads = new ArrayList<LoadThread>();
        this.fragment = fragment;
        this.itemKey = itemKey;
        this.type = type;
        this.observers = new ArrayList<DataSetObserver>();
        this.items = null;
        this.listener = null;
        this.request = new LoadRequest();
        this.locationProvider = LocationHelper.getInstance();
        this.renderer = null;
        handler = new Handler();
        // The fragment must be attached here, since getActivity is dereferenced.
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gives the shared request a fresh random id, notifies the listener, and runs the load on a
     * new thread that stays tracked until onThreadFinished or cancelLoads.
     */
    private synchronized void startLoad(LoadRequest request) {
        request.requestId = this.random.nextInt();
        // Taken again, since cancelLoads drops it.
        this.locationProvider = LocationHelper.getInstance();
        LoadThread thread = new LoadThread(request);

        // A null listener throws here, so setListener has to come first.
        listener.onLoadStart();
        loadingThreads.add(thread);
        thread.start();
    }

    /**
     * Called at the end of each LoadThread.run; the removal matches threads with
     * LoadThread.equals, which compares request ids.
     */
    public synchronized void onThreadFinished(LoadThread thread) {
        loadingThreads.remove(thread);
    }

    public synchronized void cancelLoads() {
        // Running threads read this field, so clearing it makes them skip the last-known-location
        // lookup.
        this.locationProvider = null;
        // Interruption only has an effect where the work done inside run responds to it; run's own
        // steps do not check the flag.
        for (LoadThread thread : loadingThreads) {
            if (thread != null) {
                thread.interrupt();
            }
        }

        loadingThreads.clear();
    }

    public ActivityResultCallback getRenderedItem() {
        // The renderer's listener is null when nothing is rendered, which is what hasRenderedItem
        // tests.
        return getRenderer().getListener();
    }

    public boolean hasRenderedItem() {
        return getRenderer().getListener() != null;
    }

    public void setListener(ListListener listener) {
        this.listener = listener;
    }

    public void reload(boolean bypassCache) {
        request.forceRefresh = bypassCache;
        // If rows are already shown and a forced refresh is asked for while offline, the listener
        // just gets onLoaded and the current rows stay, with no thread started. forceRefresh stays
        // on the shared request until the next reload changes it.
        if (items != null && bypassCache && !DataManager.isNetworkAvailable(fragment.getActivity())) {
            listener.onLoaded();
        } else {
            startLoad(request);
        }
    }

    public void setLocation(Location location) {
        // Each setter reloads without bypassing the cache, so after the first load only the cached
        // JSON is read again and re-filtered or re-sorted.
        request.location = location;
        reload(false);
    }

    public void setTagFilter(String tagFilter) {
        request.tagFilter = tagFilter;
        reload(false);
    }

    public void setTextFilter(String textFilter) {
        request.textFilter = textFilter;
        reload(false);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // items must be non-null here; a position that is out of range or does not hold an
            // object is logged, and null is returned.
            return items.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        try {
            // The id comes from the row object's hashCode; -1 marks a row that could not be read.
            return items.getJSONObject(position).hashCode();
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return -1;
    }

    @Override
    public int getItemViewType(int i) {
        try {
            JSONObject item = items.getJSONObject(i);
            // An item without "type" is treated as type 2. For example "10" gives view type 2, "3"
            // gives 3, "5" and "4" give 0, "11" gives 4 and "99" gives 1.
            int type = 2;
            if (item.has("type")) {
                // parseInt throws NumberFormatException for a non-numeric type, and the
                // JSONException catch below does not handle it.
                type = Integer.parseInt(item.getString("type"));
            }

            switch (type) {
                case 10:
                    return 2;
                case 3:
                    return 3;
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                case 22:
                case 24:
                case 25:
                    return 0;
                case 11:
                    return 4;
                default:
                    return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        // -1 equals ITEM_VIEW_TYPE_IGNORE, so the list will not recycle the view of an unreadable
        // row.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay greater than the largest value getItemViewType returns, which is 4.
        return 5;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return items == null || items.length() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Observers are kept here for postResult and also handed to the renderer so it can notify
        // the list itself. Registering creates the renderer if it does not exist yet.
        observers.add(dataSetObserver);
        getRenderer().addObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        observers.remove(dataSetObserver);
        getRenderer().removeObserver(dataSetObserver);
    }

    @Override
    public View getView(int position, View associatedView, ViewGroup viewGroup) {
        View view = null;

        try {
            JSONObject item = items.getJSONObject(position);
            view = getRenderer().createItemView(associatedView, viewGroup, item);

            // A clickable row view takes the tap itself, so only rows with a non-empty URL or an
            // isLongClickable key reach the list's own item click handling.
            if ((item.has("URL") && !item.getString("URL").equals("")) || item.has("isLongClickable")) {
                view.setClickable(false);
            } else {
                view.setClickable(true);
            }
        } catch (Exception e) {
            // Any failure is logged and the view built so far, which may be null, is returned;
            // this includes a null view from the renderer.
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        return view;
    }

    public AbstractListContentRenderer getRenderer() {
        // Built once from the URL type of the type string: twitter gives a comment renderer,
        // boxFiles or boxComments a Box renderer, a type that the Evernote service reports as
        // available an Evernote renderer, and anything else the default item renderer.
        if (renderer == null) {
            String baseUrlType = UrlUtils.getUrlType(type);
            // Lets the renderer start a reload on this adapter, with or without the cache.
            RefreshCallback refreshCallback = new RefreshCallback() {

                @Override
                public void onRefresh(boolean bypassCache) {
                    reload(bypassCache);
                }
            };
            if (baseUrlType.equals("twitter")) {
                renderer = new CommentListRenderer(refreshCallback, inflater, itemKey, type);
            } else if(baseUrlType.equals("boxFiles") || baseUrlType.equals("boxComments")){
                renderer = new BoxContentRenderer(refreshCallback,inflater,itemKey,type,fragment);
            } else if (EvernoteService.peekInstance().isAvailable(baseUrlType)) {
                renderer = new EvernoteListContentRenderer(refreshCallback, inflater, itemKey, type, fragment);
            } else {
                renderer = new ItemListContentRenderer(refreshCallback, inflater, itemKey, type);
            }
        }
        return renderer;
    }

    public void applyContext(Context context, JSONObject item) {
        // The renderer decides what an item's action does.
        getRenderer().handleAction(context, item);
    }

    public MapFragment getDefaultView(){
        // creates the renderer if needed; no map view is provided
        if(getRenderer()==null){
        }
        return null;
    }

    /**
     * Lets a renderer ask the adapter to reload, optionally bypassing the cache.
     */
    public interface RefreshCallback {
        void onRefresh(boolean bypassCache);
    }

    /**
     * onLoadStart and the offline onLoaded from reload run on the caller's thread; the other calls
     * are posted through the handler.
     */
    public interface ListListener {
        void onLoadStart();

        void onLoaded();

        void onLoadFailed();

        void onNetworkUnavailable();
    }

    public final class LoadRequest {

        /**
         * Stays -1 until startLoad gives it a random id.
         */
        public int requestId = -1;
        public boolean forceRefresh = false;
        public String tagFilter = null;
        public String textFilter = null;
        public Location location = null;
    }

    /**
     * Runs one load off the UI thread, in this order: accessory bitmap, cached JSON, network JSON.
     * Each set of rows it gets is posted.
     */
    final class LoadThread extends Thread {
        private LoadRequest request;

        public LoadThread(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // The accessory image is fetched from the cache file first and then from the network,
            // and a downloaded bitmap is stored in the cache. A CacheException skips the image
            // silently, while a missing config key is logged.
            if (!getRenderer().hasBitmap()) {
                try {
                    JSONObject page = AppConfig.getTab(itemKey);
                    JSONObject table = page.getJSONObject("kTableView");
                    String bitmapUrl = table.getString("kTableViewAccessoryImage");
                    String path = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), bitmapUrl);
                    Bitmap bm = CacheStorage.getBitmap(path);
                    if (bm == null) {
                        bm = DataManager.loadBitmap(bitmapUrl);
                        if (bm != null) {
                            CacheStorage.addBitmapToCache(path, bm);
                        }
                    }

                    getRenderer().setBitmap(bm);

                } catch (CacheException e) {
                    // ignored
                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashReporter.logException(e);
                }
            }

            JSONObject cachedJSON = null;
            boolean cacheChecked = false;

            // The cache is read on the first load and on every reload that is not forced, and a
            // cache hit is posted at once. For example, a first load that finds a cache hit and
            // has network posts twice: the cached rows first, then the fresh rows.
            if (initialLoad || !request.forceRefresh) {
                String path = CacheStorage.getJsonPath(AppConfig.getAppKey(), type);
                cachedJSON = CacheStorage.getJson(path);
                if (cachedJSON != null) {
                    JSONArray result = getRenderer().loadItems(type, cachedJSON);
                    postResult(result);
                }
                cacheChecked = true;
            }

            // The network is only used on the first load or on a forced refresh.
            if (initialLoad || request.forceRefresh) {
                if (DataManager.isNetworkAvailable(fragment.getActivity())) {
                    String baseUrlType = UrlUtils.getUrlType(type);
                    // Types listed in AppConfig.featureFlags use the last known location
                    List<String> types = Arrays.asList(AppConfig.featureFlags);
                    // Read once into a local, since cancelLoads can set the field to null at any
                    // time.
                    final LocationHelper provider = locationProvider;
                    if (types.contains(baseUrlType) && provider != null) {
                        request.location = provider.getLastKnownLocation();
                    }
                    final String path = CacheStorage.getJsonPath(AppConfig.getAppKey(), type);
                    AbstractListContentRenderer renderer = getRenderer();
                    // A renderer that has more pages fetches them through a callback: each page is
                    // cached under the same path and posted, and onDone posts null.
                    if (renderer.hasMore()) {
                        renderer.requestData(type, new JsonCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                CacheStorage.addJsonToCache(path, result);
                                JSONArray array = getRenderer().loadItems(type, result);
                                postResult(array);
                            }

                            @Override
                            public void onDone() {
                                postResult(null);
                            }
                        });
                    } else {
                        try {
                            // A single fetch; a null response is posted as null, which postResult
                            // delivers as a failed load.
                            JSONObject json = renderer.loadJson(type);
                            if (json != null) {
                                CacheStorage.addJsonToCache(path, json);
                                JSONArray array = getRenderer().loadItems(type, json);
                                postResult(array);
                            } else {
                                postResult(null);
                            }
                        } catch (NetworkException e) {
                            // On a network failure the previously cached JSON at the same path is
                            // used; without one the load fails.
                            JSONObject json = CacheStorage.getJson(path);
                            JSONArray loadedArray = json != null ? getRenderer().loadItems(type, json) : null;
                            postResult(loadedArray);
                        }
                    }
                } else if (!cacheChecked) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNetworkUnavailable();
                        }
                    });
                }
            }

            onThreadFinished(this);
            // Cleared only when a thread ends, so threads that started before then also count as
            // initial loads.
            initialLoad = false;
        }

        final void postResult(JSONArray result) {
            // For a Box type, a null result while logged in to Box shows an access-denied toast
            // and closes the page instead of reporting a failed load.
            if(BoxUtils.isBoxType(type) && result==null && BoxUtils.isBoxType(type)
                    && BoxProvider.peekInstance() != null && BoxProvider.peekInstance().isLoggedIn()){
                // Posted, because this runs on the load thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(fragment.getActivity(), R.string.error_access_denied,Toast.LENGTH_LONG).show();
                        fragment.closePage();
                    }
                });
            } else {
                if (result != null) {
                    // Filtering comes before sorting, so only the rows that are kept get distance
                    // prefixes.
                    if (request.tagFilter != null || request.textFilter != null) {
                        result = filterItems(result);
                    }

                    if (request.location != null) {
                        // Sorting also drops every row that lacks lat or lng.
                        result = sortByDistance(result);
                    }
                }

                final JSONArray finalResult = result;
                // Everything below runs on the handler's thread, which is the only place items is
                // written. A null result becomes onLoadFailed; otherwise observers get
                // onInvalidated, the rows are swapped, and then onChanged and onLoaded follow.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == null) {
                            if (listener != null) {
                                listener.onLoadFailed();
                            }
                        } else {
                            for (DataSetObserver observer : observers) {
                                observer.onInvalidated();
                            }

                            items = finalResult;

                            for (DataSetObserver observer : observers) {
                                observer.onChanged();
                            }
                            if (listener != null) {
                                listener.onLoaded();
                            }
                        }
                    }
                });
            }
        }

        @SuppressLint("DefaultLocale")
        private JSONArray filterItems(JSONArray items) {
            // Keys whose values the text filter never searches; each key is lowercased before the
            // check.
            List<String> nontextkeys = new ArrayList<String>();
            nontextkeys.add("image");
            nontextkeys.add("url");
            nontextkeys.add("tags");
            nontextkeys.add("lat");
            nontextkeys.add("lng");

            JSONArray result = new JSONArray();
            int count = items.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    // With both filters set, a row must pass both.
                    boolean tagMatch = request.tagFilter == null;
                    if (request.tagFilter != null) {
                        JSONArray tags = item.optJSONArray("tags");
                        if (tags != null && tags.length() > 0) {
                            int ttc = tags.length();
                            for (int j = 0; j < ttc; j++) {
                                if (tags.getString(j).equals(request.tagFilter)) {
                                    tagMatch = true;
                                    break;
                                }
                            }
                        }
                        if (tagMatch && request.textFilter == null) {
                            result.put(item);
                        }
                    }

                    if (tagMatch && request.textFilter != null) {
                        String filter = request.textFilter.toLowerCase();
                        // An empty filter or a doubled space gives an empty term, and every value
                        // contains it, so such a filter keeps every row that has a searchable key.
                        String terms[] = filter.split(" ");

                        boolean hasMatch;
                        for (Iterator<?> iterator = item.keys(); iterator.hasNext(); ) {
                            hasMatch = false;
                            String key = (String) iterator.next();
                            if (!nontextkeys.contains(key.toLowerCase())) {
                                // optString turns values that are not strings, such as numbers,
                                // into text for matching.
                                String value = item.optString(key).toLowerCase();
                                for (String term : terms) {
                                    if (value.contains(term)) {
                                        result.put(item);
                                        hasMatch = true;
                                        break;
                                    }
                                }

                                if (hasMatch) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashReporter.logException(e);
                }
            }

            return result;
        }

        /**
         * Finds each row's distance in meters from the request location, stores it under
         * "distance", and puts a readable distance in front of "txt". Returns only rows with both
         * lat and lng, nearest first. The row objects themselves are changed.
         */
        private JSONArray sortByDistance(JSONArray items) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            double latitude = request.location.getLatitude();
            double longitude = request.location.getLongitude();

            int count = items.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    if (item.has("lat") && item.has("lng")) {
                        double itemLatitude = item.getDouble("lat");
                        double itemLongitude = item.getDouble("lng");
                        float[] results = new float[1];

                        Location.distanceBetween(latitude, longitude, itemLatitude, itemLongitude, results);
                        float distance = results[0];
                        item.put("distance", distance);
                        String prefix;
                        if (distance < 1000) {
                            prefix = "(" + distance + "m) ";
                        } else {
                            // For example, 1234 m gives round(12.34) = 12, then 12 / 10 = 1.2, so
                            // the prefix is "(1.2km) "; 999.5 m stays in meters as "(999.5m) ".
                            prefix = "(" + (((float) Math.round(distance / 100)) / 10) + "km) ";
                        }
                        if (item.has("txt")) {
                            item.put("txt", prefix + item.getString("txt"));
                        }
                        list.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashReporter.logException(e);
                }
            }

            Collections.sort(list, new Comparator<JSONObject>() {
                public int compare(JSONObject p1, JSONObject p2) {
                    // The difference is rounded to whole meters, so two rows less than half a
                    // meter apart compare as equal.
                    return (int) Math.round(p1.optDouble("distance", 0) - p2.optDouble("distance", 0));
                }
            });

            JSONArray result = new JSONArray();
            for (JSONObject item : list) {
                result.put(item);
            }

            return result;
        }

        @Override
        public boolean equals(Object object) {
            boolean result = false;

            try {
                if (object instanceof LoadThread) {
                    LoadThread t = (LoadThread) object;
                    // Two load threads are equal when their requests share an id; if either
                    // request is null the result is false.
                    result = (request.requestId == t.request.requestId);
                }
            } catch (java.lang.NullPointerException e) {
                // ignore, return false ...
            }

            return result;
        }
    }

}
