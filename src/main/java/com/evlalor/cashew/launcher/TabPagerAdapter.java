package com.evlalor.cashew.launcher;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a list of tabs; each entry keeps its tag, its title and the live fragment.
 */
public final class TabPagerAdapter
  extends FragmentStatePagerAdapter
  implements ViewPager.OnPageChangeListener
{
  private final ViewPager pager;
  private final ArrayList<TabEntry> entries = new ArrayList();
  
  public TabPagerAdapter(FragmentActivity paramFragmentActivity, ViewPager paramViewPager)
  {
    super(paramFragmentActivity.getSupportFragmentManager());
    this.pager = paramViewPager;
    // Registers itself as the pager's adapter and page listener.
    this.pager.setAdapter(this);
    this.pager.setOnPageChangeListener(this);
  }
  
  public final int getCount()
  {
    return this.entries.size();
  }
  
  public final Fragment getItem(int paramInt)
  {
    return ((TabEntry)this.entries.get(paramInt)).fragment;
  }
  
  // Always rebuild the pages when the data set changes
  public final int getItemPosition(Object paramObject)
  {
    // -2 is POSITION_NONE. It is needed because insertTabFirst and removeFirstTab shift every
    // position.
    return -2;
  }
  
  public final CharSequence getPageTitle(int paramInt)
  {
    return ((TabEntry)this.entries.get(paramInt)).title;
  }
  
  public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {}
  
  public final void onPageSelected(int paramInt)
  {
    // If this position's tab is tagged "login", that fragment's field focus is cleared; otherwise
    // its keyboard is hidden, when there is a login tab (logged in, there is none).
    if (((TabEntry)this.entries.get(paramInt)).tag.equals("login")) {
      ((LoginFragment)findFragmentByTag("login")).clearFieldFocus();
    } else if (findFragmentByTag("login") != null) {
      ((LoginFragment)findFragmentByTag("login")).hideKeyboard();
    }
  }
  
  public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
  {
    // The state adapter may restore a saved fragment rather than the one passed in. Storing it
    // keeps findFragmentByTag on the live instance.
    Fragment localFragment = (Fragment)super.instantiateItem(paramViewGroup, paramInt);
    if (localFragment != null) {
      ((TabEntry)this.entries.get(paramInt)).fragment = localFragment;
    }
    return localFragment;
  }
  
  public final void onPageScrollStateChanged(int paramInt) {}
  
  /**
   * Arguments are (title, tag, fragment), because TabEntry takes the tag first.
   */
  public final void addTab(String paramString1, String paramString2, Fragment paramFragment)
  {
    TabEntry localTabEntry = new TabEntry(paramString2, paramFragment, paramString1);
    this.entries.add(localTabEntry);
    notifyDataSetChanged();
  }
  
  public final void insertTabFirst(String paramString1, String paramString2, Fragment paramFragment)
  {
    TabEntry localTabEntry = new TabEntry(paramString2, paramFragment, paramString1);
    this.entries.add(0, localTabEntry);
    notifyDataSetChanged();
  }
  
  /**
   * Expects at least one tab; on an empty list remove(0) throws.
   */
  public final void removeFirstTab()
  {
    this.entries.remove(0);
    notifyDataSetChanged();
  }
  
  /**
   * The first matching tag wins; returns null if none matches.
   */
  public final Fragment findFragmentByTag(String paramString)
  {
    Fragment localObject = null;
    for (int i = 0; i < this.entries.size(); i++) {
      if (((TabEntry)this.entries.get(i)).tag.equals(paramString))
      {
        localObject = ((TabEntry)this.entries.get(i)).fragment;
        break;
      }
    }
    return localObject;
  }
  
  final class TabEntry
  {
    final String tag;
    Fragment fragment;
    final String title;
    
    TabEntry(String paramString1, Fragment paramFragment, String paramString2)
    {
      this.tag = paramString1;
      this.fragment = paramFragment;
      this.title = paramString2;
    }
  }
}
