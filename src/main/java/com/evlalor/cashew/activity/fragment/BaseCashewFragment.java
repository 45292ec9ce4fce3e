/*
 * Base class for content pages shown inside the tab stacks of CashewActivity, holding each page's
 * root view, key, title and arguments. The pageKey ties a page to its tab: it picks the tab stack
 * that goBack and closePage pop, and the tab settings that applyTableBackground reads. Both
 * closing paths run the onPrepare hook first, then pop the tab stack, then recycle and drop
 * contentView. After that, fadeIn and applyTableBackground have nothing to act on and return
 * without effect.
 */
package com.evlalor.cashew.activity.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

import com.actionbarsherlock.app.SherlockFragment;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCashewFragment extends SherlockFragment {
    /**
     * Root view of the page; releaseView sets it to null once the page is popped, and every method
     * here that uses it checks for null first.
     */
    protected View    contentView;
    protected String  pageKey;
    protected String  title;
    protected Bundle pageArgs;

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity ac = getActivity();
        if (ac != null && ac instanceof CashewActivity) {
            final CashewActivity a = (CashewActivity) ac;
            a.updateActionBarIcon();
        }
    }

    public boolean canGoBack() {
        // Returns true unless a subclass overrides it.
        return true;
    }

    public final void fadeIn() {
        final View v = contentView;
        if (v != null) {
            // Fades contentView from fully transparent to opaque over 500 ms, speeding up toward
            // the end; fill before and after hold it at alpha 0 until the start and at full alpha
            // once done.
            final AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
            final AnimationSet s = new AnimationSet(true);

            a.setInterpolator(new AccelerateInterpolator());
            s.addAnimation(a);
            s.setDuration(500);

            s.setFillBefore(true);
            s.setFillAfter(true);
            v.startAnimation(s);
        }
    }

    public final void goBack() {
        // onPrepare runs while contentView is still set; the stack for pageKey is then popped with
        // true, where closePage passes false.
        onPrepare();
        if (getActivity() instanceof CashewActivity) {
            final CashewActivity activity = getCashewActivity();
            activity.getTabAdapter().findByKey(pageKey).pop(true);
        }
        releaseView();
    }

    /**
     * Invoked before this page is popped from its tab stack; subclasses may override it.
     */
    public void onPrepare() {
    }

    private void releaseView() {
        MiscUtils.recycleView(contentView);
        contentView = null;
    }

    public final void closePage() {
        onPrepare();
        if (getActivity() instanceof CashewActivity) {
            final CashewActivity activity = getCashewActivity();
            activity.getTabAdapter().findByKey(pageKey).pop(false);
        } else {
            // When the page is not attached to a CashewActivity, the shared instance is used so
            // the page still leaves its tab stack; if there is no instance, only the view is
            // released.
            if (CashewActivity.getInstance() != null) {
                final CashewActivity activity = CashewActivity.getInstance();
                activity.getTabAdapter().findByKey(pageKey).pop(false);
            }
        }
        releaseView();
    }

    public final CashewActivity getCashewActivity() {
        // Returns null instead of throwing when the fragment is detached or hosted by another
        // activity.
        return getActivity() instanceof CashewActivity ? (CashewActivity) getActivity() : null;
    }

    @SuppressWarnings("deprecation")
    public final void applyTableBackground() {
        final View v = contentView;
        if (v == null) {
            return;
        }
        try {
            final JSONObject tab = AppConfig.getTab(pageKey);
            // A missing kTableView, kTableViewType or color key throws JSONException, which is
            // caught below and leaves the current background unchanged.
            final JSONObject bg = tab.getJSONObject("kTableView");
            if (bg.getString("kTableViewType").equals("image")) {
                final int orientation = getResources().getConfiguration().orientation;
                final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                final boolean isPortrait = AppConfig.isPortrait();
                // The landscape image key is read only when AppConfig.isPortrait() is true and the
                // device is in landscape; every other combination uses kTableViewImage, and
                // optString gives an empty string when the key is absent.
                String bgImage = bg.optString((isPortrait && isLandscape) ? "kTableViewImageLandscape" : "kTableViewImage");
                if (UiUtils.isTruthy(bgImage)) {
                    final String bgImagePath = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), bgImage);
                    final Bitmap b = CacheStorage.getBitmap(bgImagePath);
                    // If the cached bitmap cannot be loaded, the view keeps its existing
                    // background.
                    if (b != null) {
                        final Resources r = getActivity().getResources();
                        final BitmapDrawable bd = new BitmapDrawable(r, b);
                        bd.setDither(true);
                        UiUtils.setBackgroundCompat(v, bd);
                    }
                }
            } else {
                // Alpha is stored as a fraction of 255
                final int alpha = (int) (bg.getDouble("kTableViewColorAlpha") * 255);
                // For example, an alpha of 0.5 gives 127, formatted as 7F; with kTableViewColor
                // #336699 the string passed to parseColor becomes 7F336699, alpha first.
                final String alf = String.format("%02X", alpha);
                String color = bg.getString("kTableViewColor");
                // The leading # is stripped so the two alpha digits can be put directly in front
                // of the color.
                if (color.charAt(0) == '#') {
                    color = color.substring(1);
                }
                final int c = UiUtils.parseColor(alf + color);
                v.setBackgroundColor(c);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }
}
