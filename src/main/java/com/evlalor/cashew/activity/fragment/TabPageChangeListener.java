package com.evlalor.cashew.activity.fragment;

import android.support.v4.view.ViewPager;

/**
 * Lets the indicator be typed as a tab listener while ViewPager still accepts it.
 */
public interface TabPageChangeListener extends ViewPager.OnPageChangeListener {
    // Marker interface for the tab indicator's page change listener.
}
