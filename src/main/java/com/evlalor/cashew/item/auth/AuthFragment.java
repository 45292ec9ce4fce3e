/*
 * Base screen for logging into an auth service: subclasses inflate the view, assign loadingView
 * and offlineView, and supply their AuthService through releaseView. After login, relaunchTabs
 * closes each tab whose top fragment the service matches and reopens its URL. populateList shows
 * the cached entries for a service type as clickable rows that carry their JSON entry as the view
 * tag.
 */
package com.evlalor.cashew.item.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabEntry;
import com.evlalor.cashew.activity.TabPagerAdapter;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This fragment controls a service auth UI.
public abstract class AuthFragment extends BaseCashewFragment {

	protected Button loginButton;
	
	protected LinearLayout loadingView, offlineView;	
	
	
	/**
	 * Factory method to create a new fragment.
     *
	 * @param tabKey Tab this fragment belongs to.
	 * @param url The full url that generated this fragment.
     */
	public static <F extends AuthFragment> F create(Class<F> clazz, final String tabKey, final String url) {
        // Reflection needs a public no-argument constructor; on failure the error is logged and
        // null is returned.
        try {
            F f = clazz.newInstance();
            Bundle args = new Bundle();
            args.putString("kwTabKey", tabKey);
            args.putString("kwUrl", url);
            args.putBundle("bundle_data", null);
            f.setArguments(args);
            return f;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return null;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get data from bundle
        pageKey = getArguments().getString("kwTabKey");
        title = getArguments().getString("kwUrl");
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Starts with the offline panel shown; subclasses must have set both panel views by now,
        // or this throws NullPointerException.
        setPanelVisibility(View.GONE, View.VISIBLE);
    }
	
	/**
	 * Make either the loading or the offline view visible or gone.
	 * @param loadingCode Code representing visibility state.
     */
	public final void setPanelVisibility(final int loadingCode, final int notLoadCode) {
		loadingView.setVisibility(loadingCode);
		offlineView.setVisibility(notLoadCode);
	}
	
	/**
	 * Get the provider for this auth fragment.
	 * @return Provider for this auth fragment.
     */
	protected abstract AuthService releaseView();

    /**
     * Log the user logging in.
     */
    protected abstract void logLogin();

	/**
	 * Does nothing unless the service reports a login.
	 */
	protected final void relaunchTabs () {
		AuthService p = releaseView();
		if (p.isLoggedIn()) {
			logLogin();
			setPanelVisibility(View.GONE, View.VISIBLE);
			// Reload
			AuthService auth = releaseView();
			TabPagerAdapter adapter = getCashewActivity().getTabAdapter();
			int numTabs = adapter.getCount();
			for (int i=0;i<numTabs;i++) {
				TabStack tabStack = adapter.getTab(i);
				TabEntry entry = tabStack.peek();
				if (entry != null) {
					BaseCashewFragment f = entry.fragment;
					// The cast below relies on matchesFragment accepting only AuthFragment
					// instances.
					if (auth.matchesFragment(f)) {
						AuthFragment df = (AuthFragment) f;
						// A fragment in a background tab may be detached and have no activity, so
						// the shared activity instance is used instead; if both are null the tab
						// is skipped.
						FragmentActivity activity = df.getActivity() != null ? df.getActivity() : CashewActivity.getInstance();
						if (activity != null) {
							// relaunch.
							df.closePage();
							LinkLauncher.openUrl(activity, df.pageKey, df.title, null);
						}
					}
				}

			}
		}
	}
	
	protected final void populateList (final String type, final View title, final LinearLayout ll, final View.OnClickListener l) {
		try {
			AuthCache cache = new AuthCache(type);
			JSONArray items = cache.getItems();
			int numItems = items.length();
			// An empty cache hides both the heading and the list.
			if (numItems == 0) {
				title.setVisibility(View.GONE);
				ll.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				ll.setVisibility(View.VISIBLE);
				// Populate the listview
				for (int i=0;i<numItems;i++) {
					JSONObject item = items.getJSONObject(i);
					String titleStr = item.optString("title", "Unknown");
					// Each row is full width and 40 scaled units tall, with 30-unit side margins
					// and a 5-unit top margin.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			        		LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.scaleDimension(40));
			        lp.setMargins(UiUtils.scaleDimension(30), UiUtils.scaleDimension(5), UiUtils.scaleDimension(30), 0);
					TextView itemView = new TextView(getActivity());
					itemView.setText(titleStr);
					itemView.setOnClickListener(l);
					// The click listener gets the cached JSON entry back through getTag on the
					// clicked view.
					itemView.setTag(item);
					itemView.setTextSize(14);
					itemView.setBackgroundColor(Color.parseColor("#F0F0F0"));
					itemView.setGravity(Gravity.CENTER);
					itemView.setLayoutParams(lp);
					ll.addView(itemView);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
	}
	
}
