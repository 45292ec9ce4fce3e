package com.evlalor.cashew.activity.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The tab pager of CashewActivity. Swiping between tabs can be turned off, e.g. while a map page
 * takes the horizontal drags.
 */
public class CashewViewPager extends ViewPager {

    private boolean swipeAllowed = true;

    public CashewViewPager(Context context) {
        super(context);
    }

    public CashewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeAllowed(boolean swipeAllowed) {
        this.swipeAllowed = swipeAllowed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeAllowed && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeAllowed && super.onTouchEvent(event);
    }
}
