package com.evlalor.cashew.item.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabEntry;
import com.evlalor.cashew.activity.TabPagerAdapter;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.map.MapResults;
import com.evlalor.cashew.tool.UrlUtils;

import org.json.JSONObject;

// Describes a handler for URLs that require an authenticated service.
public abstract class AuthService {

    public abstract JSONObject loadAuthData(String urlType);

    public abstract boolean isAvailable(String urlType);

    public abstract boolean isLoggedIn();

    protected abstract AuthFragment createFragment(String tabKey, String url);

    /**
     * Does nothing unless the context is a CashewActivity. The new fragment is pushed onto the tab
     * stack found by the same key.
     */
    public final void addTab(Context context, String tabKey, String url) {
        if (context != null && context instanceof CashewActivity) {
            AuthFragment f = createFragment(tabKey, url);
            TabStack ts = ((CashewActivity) context).getTabAdapter().findByKey(tabKey);
            ts.push(tabKey, url, f);
        }
    }

    public abstract boolean matchesFragment(BaseCashewFragment f);

    public abstract MapResults findItem(JSONObject dir, Location userLocation);

    public abstract Bitmap getBitmap(String address, boolean allowSmallerSize);

    // Hides the top entries of each tab whose URL type this service handles and reopens the last one hidden.
    public final void reloadTabs (CashewActivity activity) {
        TabPagerAdapter tabAdapter = activity.getTabAdapter();
        int numTabs = tabAdapter.getCount();
        for (int i = 0; i < numTabs; i++) {
            TabStack tab = tabAdapter.getTab(i);
            TabEntry top = null;
            // This loop ends only because closePage takes the top entry off the stack. After the loop,
            // top is the deepest entry that was hidden.
            while (tab != null && tab.peek() != null
                    && isAvailable(UrlUtils.getUrlType(tab.peek().key))) {
                top = tab.peek();
                top.fragment.closePage();
            }
            // Runs once per tab, even when nothing was hidden.
            activity.getTabAdapter().notifyDataSetChanged();
            // Reopening the deepest hidden URL rebuilds that tab from its first entry handled by
            // this service.
            if (top != null) {
                LinkLauncher.openUrl(activity, top.title, top.key, top.args);
            }
        }
    }

}
