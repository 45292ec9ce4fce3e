/*
 * Animates the filter bar's top margin down to targetMargin over 500 ms with an
 * AccelerateInterpolator, one step per handler post. FilterBar posts the first run with the
 * negated container height as target, and each run re-posts itself until the time is up.
 */
package com.evlalor.cashew.filterbar;

import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * Call this to slide the filter bar out.
 */
final class FilterBarSlideOut implements Runnable {
    final FilterBar filterBar;
    final long startTime;
    final AccelerateInterpolator interpolator;
    final RelativeLayout.LayoutParams params;
    /**
     * Final top margin in pixels, at or below the starting margin; frame values below it are
     * clamped to it.
     */
    final float targetMargin;
    final ViewGroup container;

    FilterBarSlideOut(FilterBar filterBar, long startTime, AccelerateInterpolator interpolator, RelativeLayout.LayoutParams params, float targetMargin, ViewGroup container) {
        this.filterBar = filterBar;
        this.startTime = startTime;
        this.interpolator = interpolator;
        this.params = params;
        this.targetMargin = targetMargin;
        this.container = container;
    }

    public void run() {
        final long elapsed = System.currentTimeMillis() - startTime;
        final float progress = interpolator.getInterpolation(elapsed / 500F);
        final float topMargin = params.topMargin;
        // Each frame covers the progress fraction of the distance still left from the current
        // margin, so steps compound. Example: margin 0, target -80, progress 0.25 gives -20.
        int value = Math.round(topMargin + (progress * (targetMargin - topMargin)));
        if (value < targetMargin) {
            value = Math.round(targetMargin);
        }
        params.setMargins(0, value, 0, 0);
        container.setLayoutParams(params);
        // After 500 ms, a margin still above the target is snapped to the rounded target.
        if (elapsed < 500) {
            // Not finished, re-run
            filterBar.handler.post(this);
        } else if (value > targetMargin) {
            // Finished, correct value
            params.setMargins(0, Math.round(targetMargin), 0, 0);
            container.setLayoutParams(params);
        }
    }
}
