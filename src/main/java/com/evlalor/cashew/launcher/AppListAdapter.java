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
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs one list of apps. listType 0 is the demo list and 1 is the user's list. Only the user list
 * gets launch times and is sorted on load.
 */
public final class AppListAdapter
  implements ListAdapter
{
  private int listType;
  private LayoutInflater inflater;
  private ArrayList<DataSetObserver> observers = new ArrayList();
  private ArrayList<AppInfo> apps;
  /**
   * This is true until a load task finishes. reload(false) sets it again, so only that load shows
   * the cached list before the network result.
   */
  private boolean useCache = true;
  /**
   * Never null after construction, because loadLastConnections falls back to an empty object.
   */
  private JSONObject lastConnections;
  private String packageName;
  private StateListener listener;
  
  public AppListAdapter(int paramInt, Context paramContext, StateListener paramStateListener)
  {
    this.listType = paramInt;
    this.inflater = ((LayoutInflater)paramContext.getSystemService("layout_inflater"));
    this.apps = new ArrayList();
    this.packageName = paramContext.getPackageName();
    this.listener = paramStateListener;
    // This must be set before any parse, since parseApps reads lastConnections for the user list.
    loadLastConnections();
  }
  
  public final void registerDataSetObserver(DataSetObserver paramDataSetObserver)
  {
    this.observers.add(paramDataSetObserver);
  }
  
  public final void unregisterDataSetObserver(DataSetObserver paramDataSetObserver)
  {
    this.observers.remove(paramDataSetObserver);
  }
  
  public final int getCount()
  {
    return this.apps == null ? 0 : this.apps.size();
  }
  
  public final Object getItem(int paramInt)
  {
    return this.apps.get(paramInt);
  }
  
  public final long getItemId(int paramInt)
  {
    // Ids are positions, so they change on every sort; hasStableIds reports false to match.
    return paramInt;
  }
  
  public final boolean hasStableIds()
  {
    return false;
  }
  
  @TargetApi(11)
  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    AppInfo localAppInfo = (AppInfo)getItem(paramInt);
    ViewHolder localViewHolder = new ViewHolder();
    Bitmap localBitmap;
    IconRequest localIconRequest;
    IconLoadTask localIconLoadTask;
    if (paramView == null)
    {
      // For a new row, the child views are looked up once and kept in the tag for recycling. The
      // list's own context, the shown activity, inflates it, so the row's onClick finds it.
      paramView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.launcher_list_row_app, paramViewGroup, false);
      localViewHolder.icon = ((ImageView)paramView.findViewById(R.id.icon));
      localViewHolder.progress = ((ProgressBar)paramView.findViewById(R.id.progress));
      localViewHolder.title = ((TextView)paramView.findViewById(R.id.title));
      localViewHolder.lastConnection = ((TextView)paramView.findViewById(R.id.lastConnection));
      localViewHolder.description = ((TextView)paramView.findViewById(R.id.description));
      localViewHolder.owner = ((TextView)paramView.findViewById(R.id.owner));
      localViewHolder.detailsButton = ((ImageButton)paramView.findViewById(R.id.details_button));
      localViewHolder.title.setTypeface(LauncherActivity.regularTypeface);
      localViewHolder.lastConnection.setTypeface(LauncherActivity.regularTypeface);
      localViewHolder.description.setTypeface(LauncherActivity.regularTypeface);
      localViewHolder.owner.setTypeface(LauncherActivity.regularTypeface);
      paramView.setTag(localViewHolder);
    }
    else
    {
      localViewHolder = (ViewHolder)paramView.getTag();
    }
    localViewHolder.title.setText(localAppInfo.title);
    // An empty tagline hides the line (8 is GONE) instead of leaving a blank gap; 0 is VISIBLE.
    if (!localAppInfo.tagline.equals(""))
    {
      localViewHolder.description.setText(localAppInfo.tagline);
      localViewHolder.description.setVisibility(0);
    }
    else
    {
      localViewHolder.description.setVisibility(8);
    }
    localViewHolder.owner.setVisibility(8);
    localViewHolder.lastConnection.setVisibility(8);
    if (UiUtils.isTruthy(localAppInfo.icon))
    {
      // IconLoadTask builds the same path, so a bitmap it cached shows here without starting
      // another task.
      localBitmap = CacheStorage.getBitmapFromMemoryCache(CacheStorage.getCacheFilePath(Integer.toString(localAppInfo.appId), localAppInfo.icon));
      if (localBitmap != null)
      {
        localViewHolder.icon.setImageBitmap(localBitmap);
        // A pending task of the row's previous app no longer matches
        localViewHolder.icon.setTag(localAppInfo.icon);
        localViewHolder.icon.setVisibility(0);
        localViewHolder.progress.setVisibility(8);
      }
      else
      {
        // On a cache miss the spinner takes the icon's place until the task delivers a bitmap.
        localViewHolder.icon.setVisibility(8);
        localViewHolder.progress.setVisibility(0);
        localIconRequest = new IconRequest();
        localIconRequest.app = localAppInfo;
        localIconRequest.progress = localViewHolder.progress;
        localIconRequest.icon = localViewHolder.icon;
        // The tag lets the task check that the row still shows this icon
        localIconRequest.icon.setTag(localAppInfo.icon);
        localIconLoadTask = new IconLoadTask();
        // From API 11, execute() runs tasks one at a time, so the pool executor is named to load
        // row icons in parallel.
        if (Build.VERSION.SDK_INT >= 11) {
          localIconLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new IconRequest[] { localIconRequest });
        } else {
          localIconLoadTask.execute(new IconRequest[] { localIconRequest });
        }
      }
    }
    else
    {
      // With no icon URL, neither the icon nor the spinner is shown.
      localViewHolder.icon.setTag(null);
      localViewHolder.icon.setVisibility(8);
      localViewHolder.progress.setVisibility(8);
    }
    localViewHolder.detailsButton.setTag(String.valueOf(localAppInfo.appId));
    // A focusable child in a ListView row stops the row's own item clicks, so the button is kept
    // unfocusable.
    localViewHolder.detailsButton.setFocusable(false);
    localViewHolder.detailsButton.setFocusableInTouchMode(false);
    
    return paramView;
  }
  
  public final int getItemViewType(int paramInt)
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
  
  public final boolean isEnabled(int paramInt)
  {
    return true;
  }
  
  /**
   * Only the user list reads stored launch times. In any other case, or when nothing is stored, an
   * empty object is used so has() lookups work.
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
   * Rereads the stored launch times, applies them, then sorts again, since new times can change
   * the order.
   */
  public final void applyLastConnections()
  {
    try
    {
      loadLastConnections();
      Iterator localIterator = this.apps.iterator();
      String str;
      while (localIterator.hasNext())
      {
        AppInfo localAppInfo = (AppInfo)localIterator.next();
        str = Integer.toString(localAppInfo.appId);
        if (this.lastConnections.has(str)) {
          // getLong throws JSONException if a stored value is not a number; the loop then stops
          // and the sort and notify are skipped.
          localAppInfo.setLastConnection(this.lastConnections.getLong(str));
        }
      }
      Collections.sort(this.apps);
      notifyDataChanged();
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
      CrashReporter.logException(localJSONException);
    }
  }
  
  public final void clearApps()
  {
    this.apps.clear();
    notifyDataChanged();
  }
  
  /**
   * sortKey and sortOrder are static on AppInfo, so this changes the order of every AppInfo sort,
   * not only this list.
   */
  public final void setSortOrder(int paramInt1, int paramInt2)
  {
    AppInfo.sortKey = paramInt1;
    AppInfo.sortOrder = paramInt2;
    Collections.sort(this.apps);
    notifyDataChanged();
  }
  
  /**
   * With true the flag is left as it is, which is false once a load has finished, so a refresh
   * skips the cached list. With false the cache is shown first again.
   */
  @TargetApi(11)
  public final void reload(boolean paramBoolean)
  {
    if (!paramBoolean) {
      this.useCache = true;
    }
    // Loading is shown before the task starts; each outcome in onProgressUpdate switches the view
    // back.
    this.listener.showLoading();
    if (Build.VERSION.SDK_INT >= 11) {
      new AppListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    } else {
      new AppListLoadTask().execute(new Void[0]);
    }
  }
  
  private void notifyDataChanged()
  {
    Iterator localIterator = this.observers.iterator();
    while (localIterator.hasNext()) {
      ((DataSetObserver)localIterator.next()).onChanged();
    }
  }
  
  /**
   * Every result, list or error, goes through publishProgress so it reaches the UI thread. One
   * load can publish twice: cache first, then network.
   */
  final class AppListLoadTask
    extends AsyncTask<Void, ArrayList<AppInfo>, Void>
  {
    /**
     * Stays 0 unless set. -1 marks a list unchanged on the server (HTTP 304).
     */
    private int errorCode;
    
    AppListLoadTask() {}
    
    protected final void onProgressUpdate(ArrayList<AppInfo>[] paramArrayOfArrayList)
    {
      ArrayList<AppInfo> localArrayList = null;
      if (paramArrayOfArrayList != null) {
        localArrayList = paramArrayOfArrayList[0];
      }
      // A null list reports an error, and errorCode picks the view. A parse failure also gives
      // null, usually with errorCode 0, which lands on showRefreshFailed.
      if (localArrayList != null)
      {
        // Observers are invalidated before the list is replaced, then told that it changed.
        Iterator localIterator = AppListAdapter.this.observers.iterator();
        while (localIterator.hasNext()) {
          ((DataSetObserver)localIterator.next()).onInvalidated();
        }
        AppListAdapter.this.apps.clear();
        AppListAdapter.this.apps.addAll((Collection)localArrayList);
        // Only the user list is sorted here; the demo list keeps the server's order.
        if (AppListAdapter.this.listType == 1) {
          Collections.sort(AppListAdapter.this.apps);
        }
        AppListAdapter.this.notifyDataChanged();
        AppListAdapter.this.listener.showList();
      }
      else
      {
        switch (this.errorCode)
        {
        // Unchanged on the server, so the list already loaded from the cache stays.
        case -1: 
          AppListAdapter.this.listener.showList();
          break;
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
    
    protected final Void doInBackground(Void... paramVarArgs)
    {
      try
      {
        JSONObject localJSONObject = null;
        // Show the cached list first, then replace it with the network result
        if (AppListAdapter.this.useCache)
        {
          if (AppListAdapter.this.listType == 0) {
            localJSONObject = CacheStorage.getJson(CacheStorage.getDemoAppsPath());
          } else {
            localJSONObject = CacheStorage.getJson(CacheStorage.getUserAppsPath());
          }
          if ((localJSONObject != null) && (!JsonResults.hasError(localJSONObject))) {
            publishProgress(new ArrayList[] { parseApps(localJSONObject) });
          }
        }
        if (!DataManager.isNetworkAvailable(AppListAdapter.this.inflater.getContext()))
        {
          // Offline, 42002 is reported only when the cache was skipped or held nothing. A cached
          // list already shown stays without a message.
          if ((!AppListAdapter.this.useCache) || ((localJSONObject == null) && (AppListAdapter.this.useCache)))
          {
            this.errorCode = 42002;
            publishProgress(new ArrayList[] { null });
          }
        }
        else
        {
          CachedResponse localCachedResponse;
          if (AppListAdapter.this.listType == 0) {
            localCachedResponse = DataManager.getDemoApps(AppListAdapter.this.packageName);
          } else {
            localCachedResponse = DataManager.getUserApps();
          }
          int i = localCachedResponse.statusCode;
          // Reset so that a reply other than 200 cannot fall through with the cached JSON.
          localJSONObject = null;
          if (i == 200) {
            localJSONObject = localCachedResponse.json;
          } else if (localCachedResponse.statusCode == 304) {
            this.errorCode = -1;
          }
          // errorCode is -1 only when set by the 304 branch above.
          if (this.errorCode == -1)
          {
            publishProgress(new ArrayList[] { null });
          }
          else if (localJSONObject == null)
          {
            // Any status other than 200 or 304, or a 200 without JSON, ends here with 42001.
            this.errorCode = 42001;
            publishProgress(new ArrayList[] { null });
          }
          else if (!JsonResults.hasError(localJSONObject))
          {
            // Only replies without an error flag are written to the cache.
            if (AppListAdapter.this.listType == 0) {
              CacheStorage.addJsonToCache(CacheStorage.getDemoAppsPath(), localJSONObject);
            } else {
              CacheStorage.addJsonToCache(CacheStorage.getUserAppsPath(), localJSONObject);
            }
            publishProgress(new ArrayList[] { parseApps(localJSONObject) });
          }
          else
          {
            // A reply flagged as an error carries its own code, which picks the view in
            // onProgressUpdate.
            this.errorCode = JsonResults.getErrorCode(localJSONObject);
            publishProgress(new ArrayList[] { null });
          }
        }
      }
      catch (CacheException localCacheException)
      {
        this.errorCode = 42001;
        publishProgress(new ArrayList[] { null });
      }
      return null;
    }
    
    protected final void onPostExecute(Void paramVoid)
    {
      // Runs after a load finishes, so later forced reloads skip the cache.
      AppListAdapter.this.useCache = false;
    }
    
    /**
     * Returns null when resultSet.apps is absent or an entry is malformed. Callers publish that
     * null as an error.
     */
    private ArrayList<AppInfo> parseApps(JSONObject paramJSONObject)
    {
      ArrayList<AppInfo> localArrayList;
      try
      {
        localArrayList = new ArrayList();
        JSONArray localJSONArray = paramJSONObject.getJSONObject("resultSet").getJSONArray("apps");
        int i = localJSONArray.length();
        for (int j = 0; j < i; j++)
        {
          JSONObject localJSONObject2 = localJSONArray.getJSONObject(j);
          String str = localJSONObject2.getString("app_id");
          // Puts the stored launch time into each user app's JSON, so AppInfo is built with it and
          // sorts by it.
          if ((AppListAdapter.this.listType == 1) && (AppListAdapter.this.lastConnections.has(str))) {
            localJSONObject2.put("lastConnection", AppListAdapter.this.lastConnections.getString(str));
          }
          localArrayList.add(new AppInfo(localJSONObject2));
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
        CrashReporter.logException(localJSONException);
        localArrayList = null;
      }
      return localArrayList;
    }
  }
  
  /**
   * Loads one row icon: disk cache first, then the network, caching whatever it downloads.
   */
  protected final class IconLoadTask
    extends AsyncTask<IconRequest, Bitmap, Void>
  {
    AppListAdapter.IconRequest request;
    
    protected IconLoadTask() {}
    
    protected final void onPostExecute(Void paramVoid) {}
    
    protected final void onProgressUpdate(Bitmap[] paramArrayOfBitmap)
    {
      if (paramArrayOfBitmap[0] != null) {
        // Rows are recycled. The tag must still equal this app's icon URL, otherwise the row now
        // shows another app and the bitmap is dropped.
        if ((this.request.icon != null) && (this.request.app.icon.equals(this.request.icon.getTag())))
        {
          this.request.icon.setImageBitmap(paramArrayOfBitmap[0]);
          if (this.request.progress != null) {
            this.request.progress.setVisibility(8);
          }
          this.request.icon.setVisibility(0);
        }
      }
    }
    
    protected final Void doInBackground(AppListAdapter.IconRequest... paramVarArgs)
    {
      try
      {
        this.request = paramVarArgs[0];
        String str1 = CacheStorage.getCacheFilePath(Integer.toString(this.request.app.appId), this.request.app.icon);
        Bitmap localBitmap = CacheStorage.getBitmap(str1);
        // With no cached file and no network, nothing is published and the spinner stays.
        if ((localBitmap == null) && (DataManager.isNetworkAvailable(this.request.icon.getContext())))
        {
          String str2 = this.request.app.icon;
          
          localBitmap = DataManager.loadBitmap(str2);
          if (localBitmap != null) {
            CacheStorage.addBitmapToCache(str1, localBitmap);
          }
        }
        if (localBitmap != null) {
          publishProgress(new Bitmap[] { localBitmap });
        }
      }
      catch (CacheException localCacheException) {}
      return null;
    }
  }
  
  /**
   * Carries one row's app and views into IconLoadTask.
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
   * showLoading is called from reload; the others come from onProgressUpdate on the UI thread.
   * showEmpty is used for 42005 and 42006.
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
