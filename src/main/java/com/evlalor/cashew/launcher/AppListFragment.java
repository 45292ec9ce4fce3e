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

/**
 * Shows the demo app list (adapter type 0); tapping a row launches that app.
 */
public final class AppListFragment
  extends SherlockFragment
{
  private AppListAdapter adapter;
  private ListView listView;
  private View loadingView;
  private boolean needsLoad;
  private AppListAdapter.StateListener listener;
  
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Retained across configuration changes, so the adapter and needsLoad survive and the list
    // loads only once.
    setRetainInstance(true);
    setHasOptionsMenu(true);
    
    this.needsLoad = true;
    // The application context, because this retained fragment outlives its first activity.
    final Context localContext = getActivity().getApplicationContext();
    this.listener = new AppListAdapter.StateListener()
    {
      public final void showLoading()
      {
        // The views are null between onDestroyView and the next onCreateView; a late task result
        // then changes nothing. 4 is INVISIBLE, 0 VISIBLE.
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          AppListFragment.this.listView.setVisibility(4);
          AppListFragment.this.loadingView.setVisibility(0);
        }
      }
      
      public final void showList()
      {
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          AppListFragment.this.listView.setVisibility(0);
          AppListFragment.this.loadingView.setVisibility(4);
        }
      }
      
      // Changes no views.
      public final void showEmpty() {}
      
      public final void showRefreshFailed()
      {
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          Toast.makeText(localContext, R.string.refresh_failed, 1).show();
          AppListFragment.this.listView.setVisibility(0);
          AppListFragment.this.loadingView.setVisibility(4);
        }
      }
      
      public final void showNoConnection()
      {
        if ((AppListFragment.this.listView != null) && (AppListFragment.this.loadingView != null))
        {
          Toast.makeText(localContext, R.string.error_no_connection, 1).show();
          AppListFragment.this.listView.setVisibility(0);
          AppListFragment.this.loadingView.setVisibility(4);
        }
      }
    };
    this.adapter = new AppListAdapter(0, localContext, this.listener);
  }
  
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.launcher_demo_apps, paramViewGroup, false);
    this.loadingView = localView.findViewById(R.id.loading_layout);
    this.listView = ((ListView)localView.findViewById(R.id.list_app));
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @TargetApi(11)
      public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
      {
        // Each tap gets its own task, and cancelling the dialog cancels that task.
        final LaunchAppTask localLaunchAppTask = new LaunchAppTask();
        AppInfo localAppInfo = (AppInfo)paramAdapterView.getItemAtPosition(paramInt);
        LaunchAppTask.LaunchParams localLaunchParams = new LaunchAppTask.LaunchParams();
        localLaunchParams.appId = String.valueOf(localAppInfo.appId);
        localLaunchParams.dialog = Dialogs.showCancelableProgressDialog(AppListFragment.this.getActivity(), R.string.loading, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            localLaunchAppTask.cancel(true);
          }
        });
        localLaunchParams.activity = AppListFragment.this.getActivity();
        if (Build.VERSION.SDK_INT >= 11) {
          localLaunchAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LaunchAppTask.LaunchParams[] { localLaunchParams });
        } else {
          localLaunchAppTask.execute(new LaunchAppTask.LaunchParams[] { localLaunchParams });
        }
      }
    });
    ((TextView)localView.findViewById(R.id.loading)).setTypeface(LauncherActivity.regularTypeface);
    return localView;
  }
  
  public final void onResume()
  {
    super.onResume();
    // Loads on the first resume only; later resumes keep the current list.
    if (this.needsLoad)
    {
      this.adapter.reload(false);
      this.needsLoad = false;
    }
  }
  
  public final void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater)
  {
    super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
    // Refresh is offered only while the settings container is not visible.
    if (getActivity().findViewById(R.id.settings_container).getVisibility() != 0)
    {
      MenuItem localMenuItem = paramMenu.add(0, 0, 0, R.string.menu_refresh);
      
      localMenuItem.setIcon(R.drawable.ic_menu_refresh_dark);
      // An alpha of 160 out of 255 dims the icon.
      localMenuItem.getIcon().setAlpha(160);
      // 2 is SHOW_AS_ACTION_ALWAYS.
      localMenuItem.setShowAsAction(2);
    }
  }
  
  public final boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case 0: 
      // A forced reload skips the cached list once a load has finished.
      this.adapter.reload(true);
      return true;
    }
    return false;
  }
  
  public final void onDestroyView()
  {
    super.onDestroyView();
    // Detaches the listeners and adapter so the retained adapter no longer refers to the dead
    // view. The views are then nulled so listener callbacks do nothing.
    this.listView.setOnItemClickListener(null);
    this.listView.setAdapter(null);
    this.listView.setOnItemLongClickListener(null);
    this.listView = null;
    this.loadingView = null;
  }
  
  public final void onDestroy()
  {
    super.onDestroy();
    // Empties the list and notifies observers before the adapter is dropped.
    this.adapter.clearApps();
    this.adapter = null;
  }
}
