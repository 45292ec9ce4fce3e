/*
 * A ListView that, on every touch it receives or intercepts, asks an attached ItemListAdapter for
 * its default view, which creates that adapter's renderer if it does not exist yet, and then
 * handles the touch as usual.
 */
package com.evlalor.cashew.item.itemlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MapList extends ListView {

    public MapList(Context context) {
        super(context);
    }

    public MapList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onAdapterTouch();
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        onAdapterTouch();
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Always returns true; neither caller uses the result.
     */
    private boolean onAdapterTouch() {
        if (getAdapter() instanceof ItemListAdapter) {
            ((ItemListAdapter) getAdapter()).getDefaultView();
        }
        return true;
    }
}
