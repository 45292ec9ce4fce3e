/*
 * Feeds a ListView with apps loaded first from a JSON cache and then from the network, for either
 * the demo list (listType 0) or the user's list (listType 1). reload starts an AppListLoadTask
 * whose background step publishes the cached list and then the network result. onProgressUpdate,
 * on the UI thread, swaps the apps list, notifies each registered observer and tells the
 * StateListener which screen to show. getView binds rows and starts an IconLoadTask for each icon
 * not in memory, using the ImageView's tag to drop results meant for a recycled row. Sorting reads
 * the static AppInfo.sortKey and sortOrder, so setSortOrder changes the order every list gets on
 * its next sort.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.tool.JsonResults;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppListAdapter
  implements ListAdapter
{
  /**
   * 0 selects the demo apps paths and request, 1 the user's apps; only 1 sorts after loading and
   * reads last-connection times.
   */
  private int listType;
  private LayoutInflater inflater;
  /**
   * Observers registered by the ListView; notifyDataChanged and the load task's invalidation both
   * walk this list.
   */
  private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
  private ArrayList<AppInfo> apps;
  /**
   * Whether the next load reads the JSON cache first. It starts true, reload(false) sets it true
   * again, and a finished load task sets it false, so a forced reload after the first load goes
   * straight to the network.
   */
  private boolean useCache = true;
  /**
   * App id string mapped to launch time in milliseconds, as written by LaunchAppTask; not null
   * after loadLastConnections, and an empty object for the demo list or when nothing is stored.
   */
  private JSONObject lastConnections;
  private String packageName;
  private StateListener listener;
  
  public AppListAdapter(int listType, Context context, StateListener listener)
  {
    this.listType = listType;
    this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.apps = new ArrayList<AppInfo>();
    this.packageName = context.getPackageName();
    this.listener = listener;
    loadLastConnections();
  }
  
  public final void registerDataSetObserver(DataSetObserver observer)
  {
    this.observers.add(observer);
  }
  
  public final void unregisterDataSetObserver(DataSetObserver observer)
  {
    this.observers.remove(observer);
  }
  
  public final int getCount()
  {
    return this.apps == null ? 0 : this.apps.size();
  }
  
  public final Object getItem(int position)
  {
    return this.apps.get(position);
  }
  
  public final long getItemId(int position)
  {
    // Positions double as ids, which is why hasStableIds is false: reloading or re-sorting moves
    // apps between ids.
    return position;
  }
  
  public final boolean hasStableIds()
  {
    return false;
  }
  
  @TargetApi(11)
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    AppInfo app = (AppInfo)getItem(position);
    ViewHolder holder = new ViewHolder();
    Bitmap bitmap;
    IconRequest request;
    IconLoadTask task;
    if (convertView == null)
    {
      // For a new row, the child views are looked up once and kept in the tag for recycling. The
      // list's own context, the shown activity, inflates it, so the row's onClick finds it.
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_list_row_app, parent, false);
      holder.icon = ((ImageView)convertView.findViewById(R.id.icon));
      holder.progress = ((ProgressBar)convertView.findViewById(R.id.progress));
      holder.title = ((TextView)convertView.findViewById(R.id.title));
      holder.lastConnection = ((TextView)convertView.findViewById(R.id.lastConnection));
      holder.description = ((TextView)convertView.findViewById(R.id.description));
      holder.owner = ((TextView)convertView.findViewById(R.id.owner));
      holder.detailsButton = ((ImageButton)convertView.findViewById(R.id.details_button));
      holder.title.setTypeface(LauncherActivity.regularTypeface);
      holder.lastConnection.setTypeface(LauncherActivity.regularTypeface);
      holder.description.setTypeface(LauncherActivity.regularTypeface);
      holder.owner.setTypeface(LauncherActivity.regularTypeface);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)convertView.getTag();
    }
    holder.title.setText(app.title);
    // An empty tagline hides the line instead of leaving a blank gap.
    if (!app.tagline.equals(""))
    {
      holder.description.setText(app.tagline);
      holder.description.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.description.setVisibility(View.GONE);
    }
    holder.owner.setVisibility(View.GONE);
    holder.lastConnection.setVisibility(View.GONE);
    // Only apps with an icon value get an image: a bitmap already in memory is shown at once,
    // otherwise the row shows a spinner while an IconLoadTask fetches it.
    if (UiUtils.isTruthy(app.icon))
    {
      // The cache key is built from the app id and the icon value, the same path IconLoadTask
      // reads and writes.
      bitmap = CacheStorage.getBitmapFromMemoryCache(CacheStorage.getCacheFilePath(Integer.toString(app.appId), app.icon));
      if (bitmap != null)
      {
        holder.icon.setImageBitmap(bitmap);
        // A pending task of the row's previous app no longer matches
        holder.icon.setTag(app.icon);
        holder.icon.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
      }
      else
      {
        holder.icon.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);
        request = new IconRequest();
        request.app = app;
        request.progress = holder.progress;
        request.icon = holder.icon;
        // The tag lets the task check that the row still shows this icon
        request.icon.setTag(app.icon);
        task = new IconLoadTask();
        // From API 11 plain execute runs tasks one at a time, so the thread pool lets several
        // icons load in parallel.
        if (Build.VERSION.SDK_INT >= 11) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
          task.execute(request);
        }
      }
    }
    else
    {
      // Clearing the tag makes any task still loading for this recycled row fail its tag check.
      holder.icon.setTag(null);
      holder.icon.setVisibility(View.GONE);
      holder.progress.setVisibility(View.GONE);
    }
    // The details button carries the app id; it is made unfocusable so the ListView still delivers
    // item clicks for the row.
    holder.detailsButton.setTag(String.valueOf(app.appId));
    holder.detailsButton.setFocusable(false);
    holder.detailsButton.setFocusableInTouchMode(false);
    
    return convertView;
  }
  
  public final int getItemViewType(int position)
  {
    return 0;
  }
  
  public final int getViewTypeCount()
  {
    return 1;
  }
  
  public final boolean isEmpty()
  {
    return this.apps.size() == 0;
  }
  
  public final boolean areAllItemsEnabled()
  {
    return true;
  }
  
  public final boolean isEnabled(int position)
  {
    return true;
  }
  
  /**
   * Only the user list reads stored times; a missing file, or listType 0, leaves an empty object,
   * so later has() calls need no null check.
   */
  public final void loadLastConnections()
  {
    if (this.listType == 1) {
      this.lastConnections = CacheStorage.getJson(CacheStorage.getUserAppsLastConnectionsPath());
    }
    if (this.lastConnections == null) {
      this.lastConnections = new JSONObject();
    }
  }
  
  /**
   * Rereads the stored times, copies each one onto the matching loaded app and re-sorts. A
   * JSONException stops the pass before sorting, leaving the apps updated so far and sending no
   * notification.
   */
  public final void applyLastConnections()
  {
    try
    {
      loadLastConnections();
      Iterator<AppInfo> iterator = this.apps.iterator();
      String appId;
      while (iterator.hasNext())
      {
        AppInfo app = iterator.next();
        appId = Integer.toString(app.appId);
        if (this.lastConnections.has(appId)) {
          app.setLastConnection(this.lastConnections.getLong(appId));
        }
      }
      Collections.sort(this.apps);
      notifyDataChanged();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      CrashReporter.logException(e);
    }
  }
  
  public final void clearApps()
  {
    this.apps.clear();
    notifyDataChanged();
  }
  
  public final void setSortOrder(int sortKey, int sortOrder)
  {
    AppInfo.sortKey = sortKey;
    AppInfo.sortOrder = sortOrder;
    Collections.sort(this.apps);
    notifyDataChanged();
  }
  
  /**
   * Shows the loading state, then loads off the UI thread. A forced reload leaves useCache as it
   * is, so it still reads the cache if no load has finished yet.
   */
  @TargetApi(11)
  public final void reload(boolean force)
  {
    if (!force) {
      this.useCache = true;
    }
    this.listener.showLoading();
    if (Build.VERSION.SDK_INT >= 11) {
      new AppListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    } else {
      new AppListLoadTask().execute(new Void[0]);
    }
  }
  
  /**
   * Sends onChanged to each registered observer so the ListView rebinds its rows.
   */
  private void notifyDataChanged()
  {
    Iterator<DataSetObserver> iterator = this.observers.iterator();
    while (iterator.hasNext()) {
      iterator.next().onChanged();
    }
  }
  
  final class AppListLoadTask
    extends AsyncTask<Void, ArrayList<AppInfo>, Void>
  {
    /**
     * Stays 0 until a failure sets it. -1 marks an unchanged (HTTP 304) server list; any other
     * value picks the listener call in onProgressUpdate.
     */
    private int errorCode;
    
    AppListLoadTask() {}
    
    /**
     * Runs on the UI thread. A non-null list means success; a null one is an error reported
     * according to errorCode.
     */
    protected final void onProgressUpdate(ArrayList<AppInfo>[] lists)
    {
      ArrayList<AppInfo> list = null;
      if (lists != null) {
        list = lists[0];
      }
      if (list != null)
      {
        // Observers are invalidated before the list is replaced and told onChanged after it, so
        // the ListView drops its old rows.
        Iterator<DataSetObserver> iterator = AppListAdapter.this.observers.iterator();
        while (iterator.hasNext()) {
          iterator.next().onInvalidated();
        }
        AppListAdapter.this.apps.clear();
        AppListAdapter.this.apps.addAll(list);
        // The demo list keeps the server's order.
        if (AppListAdapter.this.listType == 1) {
          Collections.sort(AppListAdapter.this.apps);
        }
        AppListAdapter.this.notifyDataChanged();
        AppListAdapter.this.listener.showList();
      }
      else
      {
        // For example, a response that is neither 200 nor 304 leaves json null, sets 42001 and
        // falls to the default branch, showing refresh failed; -1 just reveals the list already
        // loaded.
        switch (this.errorCode)
        {
        case -1: 
          AppListAdapter.this.listener.showList();
          break;
        // doInBackground sets 42002 when no network is available.
        case 42002: 
          AppListAdapter.this.listener.showNoConnection();
          break;
        case 42005: 
        case 42006: 
          AppListAdapter.this.listener.showEmpty();
          break;
        default: 
          AppListAdapter.this.listener.showRefreshFailed();
        }
      }
    }
    
    /**
     * Runs off the UI thread and may publish twice: first the cached list, then the network result
     * or an error.
     */
    protected final Void doInBackground(Void... params)
    {
      try
      {
        JSONObject json = null;
        // Show the cached list first, then replace it with the network result
        if (AppListAdapter.this.useCache)
        {
          if (AppListAdapter.this.listType == 0) {
            json = CacheStorage.getJson(CacheStorage.getDemoAppsPath());
          } else {
            json = CacheStorage.getJson(CacheStorage.getUserAppsPath());
          }
          // A cached copy holding an error response is not shown.
          if ((json != null) && (!JsonResults.hasError(json))) {
            publishProgress(new ArrayList[] { parseApps(json) });
          }
        }
        if (!DataManager.isNetworkAvailable(AppListAdapter.this.inflater.getContext()))
        {
          // Offline, the no-connection error is published only when the cache was skipped or held
          // nothing; a cached list already published stays on screen.
          if ((!AppListAdapter.this.useCache) || ((json == null) && (AppListAdapter.this.useCache)))
          {
            this.errorCode = 42002;
            publishProgress(new ArrayList[] { null });
          }
        }
        else
        {
          CachedResponse response;
          if (AppListAdapter.this.listType == 0) {
            response = DataManager.getDemoApps(AppListAdapter.this.packageName);
          } else {
            response = DataManager.getUserApps();
          }
          int statusCode = response.statusCode;
          json = null;
          if (statusCode == 200) {
            json = response.json;
          } else if (response.statusCode == 304) {
            // 304 means the server list is unchanged, so the list already on screen is kept.
            this.errorCode = -1;
          }
          if (this.errorCode == -1)
          {
            publishProgress(new ArrayList[] { null });
          }
          else if (json == null)
          {
            this.errorCode = 42001;
            publishProgress(new ArrayList[] { null });
          }
          else if (!JsonResults.hasError(json))
          {
            // Only an error-free response is written back to the cache, replacing the copy read at
            // the start.
            if (AppListAdapter.this.listType == 0) {
              CacheStorage.addJsonToCache(CacheStorage.getDemoAppsPath(), json);
            } else {
              CacheStorage.addJsonToCache(CacheStorage.getUserAppsPath(), json);
            }
            publishProgress(new ArrayList[] { parseApps(json) });
          }
          else
          {
            // The server's own error code goes as it is to the switch in onProgressUpdate.
            this.errorCode = JsonResults.getErrorCode(json);
            publishProgress(new ArrayList[] { null });
          }
        }
      }
      catch (CacheException e)
      {
        // A cache read or write failure is reported with the same code as a missing response body.
        this.errorCode = 42001;
        publishProgress(new ArrayList[] { null });
      }
      return null;
    }
    
    protected final void onPostExecute(Void result)
    {
      // Later loads skip the cache until reload(false) turns it back on.
      AppListAdapter.this.useCache = false;
    }
    
    /**
     * Expects resultSet.apps to be an array of app objects; for the user list each entry gets its
     * stored lastConnection before AppInfo is built. A missing key returns null, which with
     * errorCode still 0 ends in the refresh-failed branch.
     */
    private ArrayList<AppInfo> parseApps(JSONObject json)
    {
      ArrayList<AppInfo> list;
      try
      {
        list = new ArrayList<AppInfo>();
        JSONArray entries = json.getJSONObject("resultSet").getJSONArray("apps");
        int count = entries.length();
        for (int j = 0; j < count; j++)
        {
          JSONObject entry = entries.getJSONObject(j);
          String appId = entry.getString("app_id");
          if ((AppListAdapter.this.listType == 1) && (AppListAdapter.this.lastConnections.has(appId))) {
            entry.put("lastConnection", AppListAdapter.this.lastConnections.getString(appId));
          }
          list.add(new AppInfo(entry));
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        CrashReporter.logException(e);
        list = null;
      }
      return list;
    }
  }
  
  protected final class IconLoadTask
    extends AsyncTask<IconRequest, Bitmap, Void>
  {
    /**
     * Set in doInBackground before publishProgress, so onProgressUpdate can read it.
     */
    AppListAdapter.IconRequest request;
    
    protected IconLoadTask() {}
    
    protected final void onPostExecute(Void result) {}
    
    protected final void onProgressUpdate(Bitmap[] bitmaps)
    {
      if (bitmaps[0] != null) {
        // The bitmap is applied only if the ImageView's tag still equals this app's icon value; a
        // row recycled for another app drops it.
        if ((this.request.icon != null) && (this.request.app.icon.equals(this.request.icon.getTag())))
        {
          this.request.icon.setImageBitmap(bitmaps[0]);
          if (this.request.progress != null) {
            this.request.progress.setVisibility(View.GONE);
          }
          this.request.icon.setVisibility(View.VISIBLE);
        }
      }
    }
    
    protected final Void doInBackground(AppListAdapter.IconRequest... requests)
    {
      try
      {
        this.request = requests[0];
        String path = CacheStorage.getCacheFilePath(Integer.toString(this.request.app.appId), this.request.app.icon);
        Bitmap bitmap = CacheStorage.getBitmap(path);
        // A cache miss goes to the network only when online; a downloaded bitmap is cached under
        // the same path getView checks.
        if ((bitmap == null) && (DataManager.isNetworkAvailable(this.request.icon.getContext())))
        {
          bitmap = DataManager.loadBitmap(this.request.app.icon);
          if (bitmap != null) {
            CacheStorage.addBitmapToCache(path, bitmap);
          }
        }
        // Offline misses, failed downloads and cache exceptions publish nothing, so the row keeps
        // its spinner.
        if (bitmap != null) {
          publishProgress(bitmap);
        }
      }
      catch (CacheException e) {}
      return null;
    }
  }
  
  /**
   * Carries one app and its row's views to an IconLoadTask.
   */
  protected final class IconRequest
  {
    public AppInfo app;
    public ImageView icon;
    public ProgressBar progress;
    
    protected IconRequest() {}
  }
  
  private final class ViewHolder
  {
    ImageView icon;
    ProgressBar progress;
    TextView title;
    TextView lastConnection;
    TextView description;
    TextView owner;
    ImageButton detailsButton;
    
    private ViewHolder() {}
  }
  
  /**
   * Receives screen-state changes on the UI thread: showLoading from reload, the others from the
   * load task's onProgressUpdate.
   */
  public static abstract interface StateListener
  {
    public abstract void showLoading();
    
    public abstract void showList();
    
    public abstract void showRefreshFailed();
    
    public abstract void showEmpty();
    
    public abstract void showNoConnection();
  }
}
