/*
 * Feeds a ViewPager with one page per TabStack, in the order tabs were added, and each page is
 * that stack's StackFragment host. The constructor installs itself as the pager's adapter. addTab
 * appends a stack and opens its configured URL through LinkLauncher. The lookups find stacks by
 * key or URL, and index access clamps out-of-range positions.
 */
package com.evlalor.cashew.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evlalor.cashew.item.LinkLauncher;

import java.util.ArrayList;

public final class TabPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<TabStack> tabs = new ArrayList<TabStack>();
	private final ViewPager pager;

	public TabPagerAdapter(FragmentActivity context, ViewPager pager) {
		super(context.getSupportFragmentManager());

		this.pager = pager;
		this.pager.setAdapter(this);
	}

	public final void clearTabs() {

		for (TabStack tab : tabs) {
			// A copy, because closePage pops the entry off the stack being walked.
			for (TabEntry entry : new ArrayList<TabEntry>(tab.entries)) {
				if (entry.fragment != null) {
					entry.fragment.closePage();
					entry.fragment = null;
				}
			}

			tab.entries.clear();
			tab.fragmentHost = null;
			
		}

		tabs.clear();

	}

	public final TabStack addTab(Context context, String key) {
		// The new tab's position, which equals the current size, is passed as the stack's
		// maxEntries.
		TabStack stack = new TabStack(key, tabs.size());
		tabs.add(stack);
		notifyDataSetChanged();
		LinkLauncher.openUrl(context, stack.tabKey, stack.url, null);
		return stack;
	}

	public final TabStack findByKey(String tabKey) {
		for (TabStack t : tabs)
			if (t.tabKey.equals(tabKey))
				return t;

		return null;
	}

	public final TabStack findByUrl(String url) {
		for (TabStack t : tabs)
			if (t.url.equals(url))
				return t;

		return null;
	}

	/**
	 * Clamps rather than failing: with three tabs, index 5 gives the tab at 2 and -1 gives the tab
	 * at 0; only an empty list returns null.
	 */
	public final TabStack getTab(int index) {
		if (tabs.size() == 0)
			return null;

		if (index < 0)
			index = 0;
		else if (index >= tabs.size())
			index = tabs.size() - 1;

		return tabs.get(index);

	}

	public final TabStack getCurrentTab() {
		return getTab(pager.getCurrentItem());
	}

	public final boolean selectTab(String key) {
		int pos = 0;

		// pos counts the tabs before the match; with no match it ends at tabs.size(), e.g. 3 for
		// three tabs, which is then turned into -1 and gives false.
		for (TabStack t : tabs) {
			if (t.tabKey.equals(key))
				break;
			pos++;
		}

		if (pos < 0 || pos >= tabs.size())
			pos = -1;

		if (pos >= 0) {
			pager.setCurrentItem(pos);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		return getTab(position).title;
	}

	@Override
	public final int getCount() {
		return tabs.size();
	}

	@Override
	public final Fragment getItem(int position) {
		// Returns the stack's host, whose child fragment changes as entries are pushed and popped,
		// so one page shows the whole stack.
		return getTab(position).fragmentHost;
	}

	@Override
	public final int getItemPosition(Object object) {
		// Existing pages keep their positions after notifyDataSetChanged; only positions beyond
		// the old count get new pages.
		return POSITION_UNCHANGED;
	}

}
