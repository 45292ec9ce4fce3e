/*
 * Prepares and opens an app chosen in the launcher, off the UI thread. doInBackground records the
 * launch time under the app id in the last-connections JSON that AppListAdapter reads, then
 * initializes DataManager for the app and prefetches its data. onPostExecute closes the dialog and
 * either starts CashewActivity (result -1) or resets DataManager and shows the error for the
 * returned code.
 */
package com.evlalor.cashew.launcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.StartupHelper;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.tool.Analytics;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

final class LaunchAppTask
  extends AsyncTask<LaunchAppTask.LaunchParams, Integer, Integer>
{
  private LaunchParams params;
  
  protected final Integer doInBackground(LaunchParams... launchParams)
  {
    this.params = launchParams[0];
    try
    {
      // Remember when this app was last launched
      String path = CacheStorage.getUserAppsLastConnectionsPath();
      JSONObject lastConnections = CacheStorage.getJson(path);
      if (lastConnections == null) {
        lastConnections = new JSONObject();
      }
      // Milliseconds since the epoch; an earlier entry for the same id is replaced.
      lastConnections.put(this.params.appId, GregorianCalendar.getInstance().getTimeInMillis());
      
      CacheStorage.addJsonToCache(path, lastConnections);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      CrashReporter.logException(e);
    }
    DataManager.initialize(this.params.activity.getApplicationContext(), this.params.appId);
    
    StartupHelper.prepareResources(this.params.activity);
    
    // -1 signals success to onPostExecute; any other value is an error code passed to showError.
    return StartupHelper.prefetchAll(this.params.activity, this.params.appId);
  }
  
  protected final void onPostExecute(Integer result)
  {
    if (this.params.dialog.isShowing()) {
      this.params.dialog.cancel();
    }
    if (result == -1)
    {
      Intent intent = new Intent(this.params.activity, CashewActivity.class);
      this.params.activity.startActivityForResult(intent, 1);
      
      CrashReporter.setKey("APP_ID", Integer.parseInt(AppConfig.getAppKey()));
      String title = AppConfig.getResultSet().optString("title");
      Analytics.sendLauncherEvent("LaunchApp", title, Integer.parseInt(this.params.appId));
    }
    else
    {
      // Passing null undoes the initialization for this app before the error is shown.
      DataManager.initialize(this.params.activity.getApplicationContext(), null);
      StartupHelper.showError(this.params.activity, result, null);
    }
  }
  
  static final class LaunchParams
  {
    public ProgressDialog dialog;
    public Activity activity;
    public String appId;
  }
}
