/*
 * Shows one item list page. newInstance stores the tab key, URL and extra bundle as arguments;
 * onCreate reads them back and builds the ItemListAdapter; onCreateView inflates the list and
 * wires the filter bar, the click handlers and the table colours. ItemListCallbackImpl receives
 * the adapter's load events and switches between the loading, empty and list views through
 * updateEmptyState, which relies on the views that onCreateView assigns. The lifecycle methods
 * forward events to the adapter's rendered item, start and stop location updates for mapMultiple
 * URLs, and route the refresh item and other menu items.
 */
package com.evlalor.cashew.item.itemlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crash.report.CrashReporter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.filterbar.FilterBar;
import com.evlalor.cashew.filterbar.FilterListener;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.tool.LocationHelper;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class for displaying dynamic list data in a scrollable list,
 * 	optionally with search functionality
 */
public final class ItemListFragment extends BaseCashewFragment {
	private MapList listView;
	private View loadingLayout;
	private View noDataView;
	private View searchBorder;
	private FilterBar searchBar;
	ItemListAdapter adapter;
	/**
	 * Null whenever no location updates are registered; onResume and onPause use it as the
	 * registration flag, so updates are never requested twice.
	 */
	private LocationListener locationListener = null;
	private LocationHelper locationHelper;
	private Handler handler;
	private boolean initialLoadDone = false;

	/**
	 * Creates a new instance.
	 * 
	 * @param tab
	 *            The tab key.
	 * @param url
	 *            The URL.
	 * @param bundle
	 *            data Optional bundle data
	 * @return The created instance.
	 */
	public static ItemListFragment newInstance(String tab, String url,
			Bundle bundle) {
		ItemListFragment fragment = new ItemListFragment();
		Bundle args = new Bundle();
		// These three keys are read back in onCreate.
		args.putString("kwTabKey", tab);
		args.putString("kwUrl", url);
		args.putBundle("bundle_data", bundle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		pageKey = getArguments().getString("kwTabKey");
		// title holds the URL argument. The adapter, the filter bar and the UrlUtils checks below
		// all read it as the page URL.
		title = getArguments().getString("kwUrl");
		pageArgs = getArguments().getBundle("bundle_data");
		handler = new Handler();
		adapter = new ItemListAdapter(this, title, pageKey);

		adapter.setListener(new ItemListCallbackImpl(getActivity()));

        // Marks the rendered item dismissed at creation, so the onFragmentChanged call in onResume
        // reaches a pending dismissal. With ItemListContentRenderer's listener, that means one
        // onRefresh(false) on the first resume.
        if (adapter.hasRenderedItem()) {
            adapter.getRenderedItem().onDismissed();
        }

		locationHelper = LocationHelper.getInstance();
	}

	/**
	 * Listener for loading callback operations. Extends ListListener
	 * and handles UI changes when loading the data for this ListView fragment.
	 * 
	 */
	public final class ItemListCallbackImpl implements
			ItemListAdapter.ListListener {
		/** The context. */
		private Context context;

		/**
		 * Creates a new instance.
		 * 
		 * @param context The context.
		 */
		public ItemListCallbackImpl(Context context) {
			this.context = context;
		}

		@Override
		public void onLoadStart() {
			// While loading, the empty view and the list are both hidden and only the loading
			// layout shows.
			noDataView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.INVISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoaded() {
			updateEmptyState();
		}

		@Override
		public void onLoadFailed() {
			// Fragment was detached, don't show the alert
			FragmentActivity activity = getActivity();
			// Returns early when the fragment has no activity, or the activity is finishing, so no
			// toast is shown.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			updateEmptyState();
			Toast.makeText(context,
					R.string.refresh_failed,
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onNetworkUnavailable() {
			updateEmptyState();
			Toast.makeText(context,
					R.string.connection_required,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.list, container, false);
		applyTableBackground();
		listView = (MapList) contentView.findViewById(android.R.id.list);
		noDataView = contentView.findViewById(R.id.no_data);
		loadingLayout = contentView.findViewById(R.id.loading_layout);
		searchBorder = contentView.findViewById(R.id.search_border);
		ViewGroup filter = (ViewGroup) contentView.findViewById(R.id.filter);

		// Keep the filter bar drawn above its siblings
		filter.getParent().bringChildToFront(filter);
		searchBar = new FilterBar(handler, filter, title);
		// Search text and tag filters reach the adapter only when the bar is active: the query
		// goes to setTextFilter and the tag choice to setTagFilter.
		if (searchBar.isActive()) {
			searchBar.listener = new FilterListener() {
				@Override
				public boolean onSearch(String queryString) {
					adapter.setTextFilter(queryString);
					return true;
				}

				@Override
				public boolean onFilter(String queryString) {
					adapter.setTagFilter(queryString);
					return true;
				}
			};
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				try {
					JSONObject data = (JSONObject) parent
							.getItemAtPosition(position);
					// Only items with a non-empty URL open a link; intent_data is passed under
					// "data", and it is null when the item has none.
					if (data != null && data.has("URL")) {
						String url = data.getString("URL");
						if (!url.equals("")) {
							Bundle stateB = new Bundle();
							stateB.putString("data",
									data.optString("intent_data", null));
							LinkLauncher.openUrl(getActivity(), pageKey, url,
									stateB);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Context context = view.getRootView().getContext();
				adapter.applyContext(context, (JSONObject) parent
						.getItemAtPosition(position));
				// Returning false leaves the long press unconsumed after the adapter has been
				// given the item and its context.
				return false;
			}
		});

		// A missing key throws at the point it is read, so every later theming step in this block
		// is skipped; for example, with no separator colour, the selector and the search bar theme
		// are not applied either.
		try {
			// apply the table colors to the divider, selector and search border
			JSONObject tableArgs = AppConfig.getTab(pageKey).getJSONObject(
					"kTableView");
			ListView list = listView;
			int dividerColor = UiUtils.parseColor(tableArgs
					.getString("kTableViewSeparatorColor"));

			ColorDrawable divColor = new ColorDrawable(dividerColor);

			list.setDivider(divColor);
			list.setDividerHeight(1);
			String tintColorStr = AppConfig.getNavBar(pageKey).optString("kNavBarTintColor");
			int colorsPressedActive;
			// A six-character tint such as "3366CC" gets alpha "88" from withAlpha; a tint of any
			// other length is passed to parseColor unchanged.
			if (tintColorStr.length() == 6){
				colorsPressedActive = UiUtils.withAlpha(tintColorStr, "88");
			} else {
				colorsPressedActive = UiUtils.parseColor(tintColorStr);
			}

			ColorDrawable colorPressedA = new ColorDrawable(colorsPressedActive);

			// The same colour is used for the selected, pressed, enabled and active states.
			StateListDrawable stateListd = new StateListDrawable();
			stateListd.addState(new int[] { android.R.attr.state_selected },
					colorPressedA);
			stateListd.addState(new int[] { android.R.attr.state_pressed },
					colorPressedA);
			stateListd.addState(new int[] { android.R.attr.state_enabled },
					colorPressedA);
			stateListd.addState(new int[] { android.R.attr.state_active },
					colorPressedA);

			list.setSelector(stateListd);
			// The search border reuses the divider drawable, so it takes the separator colour.
			UiUtils.setBackgroundCompat(searchBorder, divColor);
			if (searchBar != null) {
				searchBar.applyTheme(pageKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
            CrashReporter.logException(e);
		}

		fadeIn();
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (adapter != null) {
			if (adapter.hasRenderedItem() && !initialLoadDone) {
                initialLoadDone = true;
                adapter.getRenderedItem();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MiscUtils.recycleView(contentView);
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates are tied to mapMultiple URLs only, and the null check keeps a second
		// resume from registering again.
		if (UrlUtils.getUrlType(title).equals("mapMultiple")
				&& locationListener == null) {
			locationListener = new LocationUpdateListener(this);
			locationHelper.requestUpdates(locationListener, 300000, 500);
		}
		updateEmptyState();
		// Forwards the fragment change to the rendered item; this is where a refresh queued by
		// onDismissed runs.
		if (adapter.hasRenderedItem()) {
			adapter.getRenderedItem().onFragmentChanged(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (UrlUtils.getUrlType(title).equals("mapMultiple")
				&& locationListener != null) {
			locationHelper.removeUpdates(locationListener);
			// Clearing the listener lets the next onResume register a fresh one.
			locationListener = null;
		}
		if (adapter.hasRenderedItem()) {
			adapter.getRenderedItem();
		}
	}

	@Override
	public void onPrepare() {
		super.onPrepare();
		if (adapter != null) {
			// Cancels outstanding adapter loads before the list view is recycled.
			adapter.cancelLoads();
		}
		MiscUtils.recycleView(listView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the rendered item; cancelled pickers are dropped here.
        if (resultCode == Activity.RESULT_OK && adapter.hasRenderedItem()) {
            adapter.getRenderedItem().onActivityResult(this, requestCode, resultCode, data);
        }
    }

	public void releaseView() {
		// Scrolls the list back to its first row.
		listView.smoothScrollToPosition(0);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (UrlUtils.isSearchUrl(title)) {
			// Item id 99 (search) exists only for search URLs; expanding it binds its action view
			// to the filter bar.
			final MenuItem searchItem = menu.add(0, 99, 1, R.string.menu_search);
			searchItem.setIcon(R.drawable.ic_menu_search);
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			searchItem.setActionView(R.layout.actionbar_search);

			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(final MenuItem menuItem) {
					searchBar.bindSearch(searchItem.getActionView());
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
					return true;
				}
			});

		}
		// Item id 98 (refresh) is always added, and the renderer may then add its own items to the
		// same menu.
		MenuItem refreshItem = menu.add(0, 98, 0, R.string.menu_refresh);
		refreshItem.setIcon(R.drawable.ic_menu_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (adapter != null) {
			adapter.getRenderer().configureMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle refresh menu
		if (item.getItemId() == 98) {
			// Without a network connection, refresh shows a toast instead of reloading, and the
			// item still counts as handled.
			if (DataManager.isNetworkAvailable(getActivity())) {
				if (adapter != null) {
					adapter.reload(true);
				}
			} else {
				Toast
						.makeText(getActivity(),
								R.string.error_no_connection,
								Toast.LENGTH_LONG).show();
			}
			return true;
		}
		// Every id other than refresh is left to the renderer to handle.
		return adapter.getRenderer().onMenuItemSelected(item);
	}

	/**
	 * Updates the state of the no-data layout and progress indicator.
	 */
	private void updateEmptyState() {
		// An empty adapter shows the no-data view in place of the list; the loading layout is
		// hidden in both cases.
		if (adapter.getCount() == 0) {
			noDataView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			noDataView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
		loadingLayout.setVisibility(View.INVISIBLE);
	}

}
