/*
 * Shows the user's apps in a retained fragment: one AppListAdapter, built in onCreate with the
 * application context, loads the data and reports its state through a StateListener that switches
 * between the list, the empty text and the loading view. Because the fragment is retained,
 * onCreateView rebinds fresh views to the same adapter after each activity recreation. The first
 * onResume reloads the list, and later ones only apply the last connections. A spinner picks the
 * sort order, tapping a row launches that app through LaunchAppTask, and a refresh menu item
 * forces a reload.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evlalor.cashew.R;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.tool.Dialogs;

public final class UserAppListFragment extends SherlockFragment {

	private ListView listView;
	private AppListAdapter adapter;
	private View loadingView;
	private TextView emptyView;
	/**
	 * Set true only in onCreate, which runs once for a retained fragment, so only the first
	 * onResume does a full reload.
	 */
	private boolean loadOnResume;
	private AppListAdapter.StateListener callbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		loadOnResume = true;
		// The application context, because this retained fragment outlives its first activity.
		final Context context = getActivity().getApplicationContext();

		callbacks = new AppListAdapter.StateListener() {

			@Override
			public void showLoading() {
				// Views are null between onDestroyView and the next onCreateView, so adapter
				// callbacks arriving then are ignored; checking listView is enough because all
				// three views are set and cleared together.
				if (listView != null) {
					listView.setVisibility(View.INVISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void showList() {
				if (adapter != null && listView != null) {
					// Zero items shows the empty text instead of an empty list.
					if (adapter.getCount() == 0) {
						listView.setVisibility(View.INVISIBLE);
						emptyView.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.INVISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void showEmpty() {
				// Skipped when the fragment is detached; confirming the dialog casts the host to
				// LauncherActivity and logs out.
				if (getActivity() != null) {
					Dialogs.showErrorDialogWithListener(getActivity(),
							R.string.oauth_token_error,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									FragmentActivity activity = getActivity();
									if (activity != null) {
										((LauncherActivity) activity).logout();
									}
								}
							});
				}
			}

			@Override
			public void showRefreshFailed() {
				if (listView != null) {
					Toast.makeText(context, R.string.refresh_failed,
							Toast.LENGTH_LONG).show();
					// A failed refresh keeps the previously loaded list visible rather than
					// switching to the empty view.
					listView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void showNoConnection() {
				if (listView != null) {
					Toast.makeText(context, R.string.error_no_connection,
							Toast.LENGTH_LONG).show();
					listView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.INVISIBLE);
				}
			}
		};

		// Created once and kept across view recreation, which is why it takes the application
		// context and not the activity.
		adapter = new AppListAdapter(1, context,
				callbacks);

		// Runs before any view exists, so state callbacks from it hit the null checks above.
		adapter.loadLastConnections();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.launcher_user_apps,
				container, false);

		emptyView = (TextView) view.findViewById(R.id.empty_list);
		loadingView = view.findViewById(R.id.loading_layout);
		listView = (ListView) view.findViewById(R.id.list_app);

		Spinner sortBySpinner = (Spinner) view.findViewById(R.id.sort_by);
		String[] array = getResources().getStringArray(
				R.array.shaker_sortby_array);

		ArrayAdapter<String> adapterSort = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, array) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View r = super.getView(position, convertView, parent);
				((TextView) r).setTypeface(LauncherActivity.regularTypeface);
				return r;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				final View r = super.getDropDownView(position, convertView,
						parent);
				((TextView) r).setTypeface(LauncherActivity.regularTypeface);
				return r;
			}
		};
		adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortBySpinner.setAdapter(adapterSort);
		// Position 1 matches the default branch of applySortOrder: attribute 1, order -1.
		sortBySpinner.setSelection(1);

		sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				applySortOrder();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@TargetApi(11)
			public void onItemClick(AdapterView<?> listView, View selectedView,
					int index, long id) {
				// A new task per click; the cancel listener captures this instance, so cancelling
				// the dialog cancels only this launch.
				final LaunchAppTask task = new LaunchAppTask();
				AppInfo app = (AppInfo) listView.getItemAtPosition(index);

				LaunchAppTask.LaunchParams params = new LaunchAppTask.LaunchParams();
				params.appId = String.valueOf(app.appId);
				params.dialog = Dialogs.showCancelableProgressDialog(
						getActivity(), R.string.loading,
						new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						task.cancel(true);
					}
				});
				params.activity = getActivity();
				// executeOnExecutor exists only from API 11, hence the check and @TargetApi; the
				// thread pool lets the launch run alongside other AsyncTasks instead of waiting in
				// the default serial queue.
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							params);
				} else {
					task.execute(params);
				}
			}
		});

		((TextView) view.findViewById(R.id.loading))
				.setTypeface(LauncherActivity.regularTypeface);
		((TextView) view.findViewById(R.id.text_sort))
				.setTypeface(LauncherActivity.regularTypeface);
		emptyView.setTypeface(LauncherActivity.regularTypeface);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loadOnResume) {
			// false marks this as a normal load, while the refresh menu item passes true.
			adapter.reload(false);
			loadOnResume = false;
		} else {
			adapter.applyLastConnections();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final View settingsView = getActivity().findViewById(
				R.id.settings_container);
		// The refresh item is added only while the settings container is hidden; its id 0 is what
		// onOptionsItemSelected matches.
		if (settingsView.getVisibility() != View.VISIBLE) {
			MenuItem item = menu.add(0, 0, 0, R.string.menu_refresh);
			item.setIcon(R.drawable.ic_menu_refresh_dark);
			// 160 of 255 dims the icon.
			item.getIcon().setAlpha(160);
			item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case 0:
			adapter.reload(true);
			break;
		default:
			retVal = false;
			break;
		}
		return retVal;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unhooking the listeners and the adapter stops the retained adapter from holding the
		// destroyed views; nulling the fields makes later callbacks no-ops.
		listView.setOnItemClickListener(null);
		listView.setAdapter((AppListAdapter) null);
		listView.setOnItemLongClickListener(null);
		listView = null;
		emptyView = null;
		loadingView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs only when the fragment is really destroyed, not on configuration changes, since it
		// is retained.
		adapter.clearApps();
		adapter = null;
	}

	public void applySortOrder() {
		// Does nothing before onCreateView or after onDestroyView, when there is no spinner to
		// read.
		if (getView() != null) {
			Spinner sortBySpinner = (Spinner) getView().findViewById(R.id.sort_by);

			// first spinner entry selects attribute 0 with order 1,
			// any other selects attribute 1 with order -1
			int attribute = 1;
			int order = -1;

			if (sortBySpinner.getSelectedItemPosition() == 0) {
				order = 1;
				attribute = 0;
			}

			adapter.setSortOrder(attribute, order);
		}
	}
}
