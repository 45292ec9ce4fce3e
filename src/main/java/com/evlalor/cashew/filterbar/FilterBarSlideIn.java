/*
 * Animates the filter bar's top margin up to 0 over 500 ms with a DecelerateInterpolator, one step
 * per handler post; FilterBar posts the first run and each run posts itself again until the time
 * is up.
 */
package com.evlalor.cashew.filterbar;

import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * Call this to slide the filter bar in.
 */
final class FilterBarSlideIn implements Runnable {
    final FilterBar filterBar;
    final long startTime;
    final DecelerateInterpolator interpolator;
    final RelativeLayout.LayoutParams params;
    final ViewGroup container;

    FilterBarSlideIn(FilterBar filterBar, long startTime, DecelerateInterpolator interpolator, RelativeLayout.LayoutParams params, ViewGroup container) {
        this.filterBar = filterBar;
        this.startTime = startTime;
        this.interpolator = interpolator;
        this.params = params;
        this.container = container;
    }

    public void run() {
        final long elapsed = System.currentTimeMillis() - startTime;
        // Progress is measured from the fixed startTime, so a late frame jumps ahead rather than
        // stretching the animation.
        final float progress = interpolator.getInterpolation(elapsed / 500F);
        final float topMargin = params.topMargin;
        // Moves the current margin by the progress fraction of its remaining distance to 0, and
        // since topMargin is updated every frame the steps compound. Example: margin -60 at
        // progress 0.5 gives -30.
        int value = Math.round(topMargin + (progress * (0 - topMargin)));
        if (value > 0) {
            value = 0;
        }
        params.setMargins(0, value, 0, 0);
        container.setLayoutParams(params);
        // Frames repeat until 500 ms have passed; the last one snaps any margin still below 0 to
        // 0.
        if (elapsed < 500) {
            // Not finished, re-run
            filterBar.handler.post(this);
        } else if (value < 0) {
            // Finished, correct value
            params.setMargins(0, 0, 0, 0);
            container.setLayoutParams(params);
        }
    }
}
