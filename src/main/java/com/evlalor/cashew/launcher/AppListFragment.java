/*
 * Lists the demo apps (adapter listType 0) and launches one when its row is tapped. The fragment
 * is retained, so the adapter and its StateListener survive configuration changes while the views
 * are rebuilt in onCreateView and dropped in onDestroyView; the listener checks for null views
 * before touching them. The first onResume loads with the cache, the refresh menu item forces a
 * reload, and a tap starts a LaunchAppTask behind a cancelable progress dialog.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evlalor.cashew.R;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.tool.Dialogs;

public final class AppListFragment
  extends SherlockFragment
{
  private AppListAdapter adapter;
  private ListView listView;
  private View loadingView;
  /**
   * True from onCreate until the first onResume, so a retained instance loads once rather than on
   * every resume.
   */
  private boolean needsLoad;
  private AppListAdapter.StateListener listener;
  
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    setHasOptionsMenu(true);
    
    this.needsLoad = true;
    // The application context, because this retained fragment outlives its first activity.
    final Context context = getActivity().getApplicationContext();
    this.listener = new AppListAdapter.StateListener()
    {
      public final void showLoading()
      {
        // The views are null between onDestroyView and the next onCreateView; a late task result
        // then changes nothing.
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          AppListFragment.this.listView.setVisibility(View.INVISIBLE);
          AppListFragment.this.loadingView.setVisibility(View.VISIBLE);
        }
      }
      
      public final void showList()
      {
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          AppListFragment.this.listView.setVisibility(View.VISIBLE);
          AppListFragment.this.loadingView.setVisibility(View.INVISIBLE);
        }
      }
      
      // An empty result changes no views here.
      public final void showEmpty() {}
      
      public final void showRefreshFailed()
      {
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          Toast.makeText(context, R.string.refresh_failed, Toast.LENGTH_LONG).show();
          AppListFragment.this.listView.setVisibility(View.VISIBLE);
          AppListFragment.this.loadingView.setVisibility(View.INVISIBLE);
        }
      }
      
      public final void showNoConnection()
      {
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          Toast.makeText(context, R.string.error_no_connection, Toast.LENGTH_LONG).show();
          AppListFragment.this.listView.setVisibility(View.VISIBLE);
          AppListFragment.this.loadingView.setVisibility(View.INVISIBLE);
        }
      }
    };
    // listType 0 selects the demo apps list.
    this.adapter = new AppListAdapter(0, context, this.listener);
  }
  
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.launcher_demo_apps, container, false);
    this.loadingView = view.findViewById(R.id.loading_layout);
    this.listView = ((ListView)view.findViewById(R.id.list_app));
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @TargetApi(11)
      public final void onItemClick(AdapterView<?> parent, View row, int position, long id)
      {
        // A new task for each tap; the dialog's cancel listener cancels it, and AsyncTask then
        // skips onPostExecute, so no launch follows.
        final LaunchAppTask task = new LaunchAppTask();
        AppInfo app = (AppInfo)parent.getItemAtPosition(position);
        LaunchAppTask.LaunchParams params = new LaunchAppTask.LaunchParams();
        params.appId = String.valueOf(app.appId);
        params.dialog = Dialogs.showCancelableProgressDialog(AppListFragment.this.getActivity(), R.string.loading, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            task.cancel(true);
          }
        });
        // The current activity rather than the application context, because the task starts an
        // activity and shows errors from it.
        params.activity = AppListFragment.this.getActivity();
        if (Build.VERSION.SDK_INT >= 11) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
          task.execute(params);
        }
      }
    });
    ((TextView)view.findViewById(R.id.loading)).setTypeface(LauncherActivity.regularTypeface);
    return view;
  }
  
  public final void onResume()
  {
    super.onResume();
    if (this.needsLoad)
    {
      // reload(false) reads the cache before the network.
      this.adapter.reload(false);
      this.needsLoad = false;
    }
  }
  
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // The refresh item is added only when settings_container is not visible.
    if (getActivity().findViewById(R.id.settings_container).getVisibility() != View.VISIBLE)
    {
      MenuItem refreshItem = menu.add(0, 0, 0, R.string.menu_refresh);
      
      refreshItem.setIcon(R.drawable.ic_menu_refresh_dark);
      refreshItem.getIcon().setAlpha(160);
      refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
  }
  
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case 0: 
      // Forces a reload, which skips the cache once an earlier load has finished.
      this.adapter.reload(true);
      return true;
    }
    return false;
  }
  
  public final void onDestroyView()
  {
    super.onDestroyView();
    // Detaching adapter and listeners lets the old views go; nulling the fields makes the
    // StateListener ignore later results.
    this.listView.setOnItemClickListener(null);
    this.listView.setAdapter(null);
    this.listView.setOnItemLongClickListener(null);
    this.listView = null;
    this.loadingView = null;
  }
  
  public final void onDestroy()
  {
    super.onDestroy();
    // Empties the app list before the adapter is dropped.
    this.adapter.clearApps();
    this.adapter = null;
  }
}
