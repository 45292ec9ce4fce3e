/*
 * Backs a ViewPager with a list of titled, tagged fragments and reacts to page changes. The
 * constructor attaches the adapter to the pager as both its adapter and its page listener. addTab,
 * insertTabFirst and removeFirstTab change the list and call notifyDataSetChanged. instantiateItem
 * stores whichever fragment instance the pager actually shows, so findFragmentByTag returns that
 * one, and onPageSelected uses it to manage the tab tagged "login".
 */
package com.evlalor.cashew.launcher;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class TabPagerAdapter
  extends FragmentStatePagerAdapter
  implements ViewPager.OnPageChangeListener
{
  private final ViewPager pager;
  /**
   * Tab order; an entry's fragment is replaced when the pager instantiates its page.
   */
  private final ArrayList<TabEntry> entries = new ArrayList<TabEntry>();
  
  public TabPagerAdapter(FragmentActivity activity, ViewPager pager)
  {
    super(activity.getSupportFragmentManager());
    this.pager = pager;
    this.pager.setAdapter(this);
    this.pager.setOnPageChangeListener(this);
  }
  
  public final int getCount()
  {
    return this.entries.size();
  }
  
  public final Fragment getItem(int position)
  {
    return this.entries.get(position).fragment;
  }
  
  // Always rebuild the pages when the data set changes
  public final int getItemPosition(Object object)
  {
    // POSITION_NONE is needed because insertTabFirst and removeFirstTab shift every position.
    return POSITION_NONE;
  }
  
  public final CharSequence getPageTitle(int position)
  {
    return this.entries.get(position).title;
  }
  
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  public final void onPageSelected(int position)
  {
    // If this position's tab is tagged "login", that fragment's field focus is cleared; otherwise
    // its keyboard is hidden, when there is a login tab (logged in, there is none).
    if (this.entries.get(position).tag.equals("login")) {
      ((LoginFragment)findFragmentByTag("login")).clearFieldFocus();
    } else if (findFragmentByTag("login") != null) {
      ((LoginFragment)findFragmentByTag("login")).hideKeyboard();
    }
  }
  
  public final Object instantiateItem(ViewGroup container, int position)
  {
    // FragmentStatePagerAdapter can return a fragment restored from saved state instead of the one
    // passed to addTab, so the entry is updated to it.
    Fragment fragment = (Fragment)super.instantiateItem(container, position);
    if (fragment != null) {
      this.entries.get(position).fragment = fragment;
    }
    return fragment;
  }
  
  public final void onPageScrollStateChanged(int state) {}
  
  public final void addTab(String title, String tag, Fragment fragment)
  {
    this.entries.add(new TabEntry(tag, fragment, title));
    notifyDataSetChanged();
  }
  
  public final void insertTabFirst(String title, String tag, Fragment fragment)
  {
    this.entries.add(0, new TabEntry(tag, fragment, title));
    notifyDataSetChanged();
  }
  
  /**
   * Needs at least one tab; removing from an empty list throws.
   */
  public final void removeFirstTab()
  {
    this.entries.remove(0);
    notifyDataSetChanged();
  }
  
  /**
   * Returns the fragment of the first entry with this tag, or null when none matches.
   */
  public final Fragment findFragmentByTag(String tag)
  {
    Fragment fragment = null;
    for (int i = 0; i < this.entries.size(); i++) {
      if (this.entries.get(i).tag.equals(tag))
      {
        fragment = this.entries.get(i).fragment;
        break;
      }
    }
    return fragment;
  }
  
  final class TabEntry
  {
    final String tag;
    Fragment fragment;
    final String title;
    
    TabEntry(String tag, Fragment fragment, String title)
    {
      this.tag = tag;
      this.fragment = fragment;
      this.title = title;
    }
  }
}
