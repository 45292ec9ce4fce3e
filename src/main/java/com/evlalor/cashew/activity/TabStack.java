/*
 * Keeps the navigation stack of one tab: a list of TabEntry objects whose top fragment is shown in
 * a single StackFragment host. The constructor reads the title, icon and URL from the tab's config
 * in AppConfig. push builds a fragment from a type code and shows it. pop removes the top entry
 * and shows the one below it, or finishes the activity when asked to and the stack is empty.
 * Pushes beyond the root and pops that leave an entry send the breadcrumb path to Analytics.
 */
package com.evlalor.cashew.activity;

import android.os.Bundle;

import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.activity.fragment.StackFragment;
import com.evlalor.cashew.item.box.BoxFragment;
import com.evlalor.cashew.item.evernote.EvernoteAuthFragment;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.webview.WebViewFragment;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TabStack {
	StackFragment fragmentHost = new StackFragment();
	
	public String tabKey;
	private JSONObject config;
	
	String title;
	public String icon;
	
	public ArrayList<TabEntry> entries; 
	
	private int maxEntries;
	String url;
	
	/**
	 * The key must name a tab parsed into AppConfig, because the config is read straight away.
	 */
	public TabStack(String tabKey, int maxEntries) {
		this.tabKey = tabKey;
		this.config = AppConfig.getTab(this.tabKey);
		
		this.title = config.optString("kTabTitle");
		this.icon = config.optString("kTabIcon");
		this.entries = new ArrayList<TabEntry>();
		
		this.maxEntries = maxEntries;
		this.url = config.optString("kTabUrl");
	}
	
	public final TabEntry push(String title, String key, Bundle args, int type) {
		BaseCashewFragment f;
		
		// type: 0 item list, 1 web view, 2 map, 3 box, 6 evernote
		switch (type) {
			case 0:
				f = ItemListFragment.newInstance(title, key, args);
				break;
				
			case 1:
				f = WebViewFragment.newInstance(title, key, args);
				break;
				
			case 2:
				f = MapFragment.newInstance(title, key, args);
				break;
				
			case 3:
				f = BoxFragment.newInstance(title, key, args);
				break;
			
			case 6:
				f = EvernoteAuthFragment.newInstance(title, key, args);
				break;
				
			default:
				// An unknown type code still pushes an entry, with a null fragment.
				f = null;
				break;
		}		
		
		return push(title, key, f);
	}

	public final TabEntry push(String title, String key,
			BaseCashewFragment child) {
		TabEntry entry = new TabEntry(title, key, child);
		entry.index = entries.size();
		
		entries.add(entry);
		
		fragmentHost.setChildFragment(entry.fragment);

		// The root entry sends no screen; only deeper pushes do.
		if (entries.size() > 1)
			Analytics.sendScreen(getBreadcrumb());
			
		return entry;
	}
	
	public final TabEntry pop(boolean doKillIfEmpty) {
		if (entries.size() == 0)
			return null;
		
		TabEntry popped = entries.remove(entries.size() - 1);
		
		TabEntry current = peek();
		if (current != null) {
			fragmentHost.setChildFragment(current.fragment);
			Analytics.sendScreen(getBreadcrumb());
		}
		else if (doKillIfEmpty)
			CashewActivity.getInstance().finish();
		
		return popped;
	}
	
	public final TabEntry peek() {
		return entries.size() > 0 ? get(entries.size() - 1) : null;
	}
	
	/**
	 * Clamps the index like TabPagerAdapter.getTab, returning null only when the stack is empty.
	 */
	public final TabEntry get(int index) {
		if (entries.size() == 0)
			return null;
		
		if (index < 0)
			index = 0;
		else if (index >= entries.size())
			index = entries.size() - 1;
		
		return entries.get(index);
	}

	/**
	 * The first entry with a key gives "Tab_<id>_<title>", using the tab title from AppConfig when
	 * the id is a tab and the entry title otherwise; later entries add just their id. Entries with
	 * a null key are skipped. For example, ids "home" and "a1" with tab title "Top Stories" give
	 * "/Tab_home_Top_Stories/a1". Spaces become underscores only in that title.
	 */
	public final String getBreadcrumb() {
		String breadcrumb = "";
		TabEntry entry;
		String id;
		
		for (int i = 0, len = entries.size(); i < len; i++) {
			entry = entries.get(i);
			
			if (entry.key != null) {
				id = UrlUtils.getItemId(entry.key);
				breadcrumb += "/" + (breadcrumb.equals("") ? "Tab_" + id + "_" + 
											(AppConfig.getTab(id) != null ? AppConfig.getTab(id).optString("kTabTitle") : entry.title)
											.replace(" ", "_")
										: id);
			}
		}
		
		return breadcrumb;
	}
}
