package com.evlalor.cashew.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One tab of CashewTabPageIndicator (root of layout tab_indicator): it knows its page index, and
 * its width is capped by the indicator's maximum tab width when that is set.
 */
public class CashewTabView extends LinearLayout {

    private int index;
    private int maxTabWidth;

    public CashewTabView(Context context) {
        super(context);
    }

    public CashewTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setMaxTabWidth(int maxTabWidth) {
        this.maxTabWidth = maxTabWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
