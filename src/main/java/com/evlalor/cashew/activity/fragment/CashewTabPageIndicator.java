/*
 * Horizontal strip of tab views kept in step with a ViewPager, with each tab's icon, title and
 * colors taken from the app configuration for the current tab. setViewPager installs the strip as
 * the pager's page change listener and builds the tabs through updateTabs and drawTabs; page
 * events are then passed on to an optional outside listener. Selection flows both ways: tapping a
 * tab moves the pager, and a pager selection calls setCurrentItem. That call marks the matching
 * child selected and posts a runnable that scrolls the tab to the center. onMeasure computes
 * maxTabWidth, which is handed to tabs only when they are drawn.
 */
package com.evlalor.cashew.activity.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabPagerAdapter;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONObject;

public class CashewTabPageIndicator extends HorizontalScrollView implements TabPageChangeListener {
    /**
     * Interface definition for a callback to be invoked when a tab is
     * reselected.
     */
    public interface OnTabReselectedListener {
        /**
         * Callback when a tab has been reselected.
         *
         * @param position Index of the reselected tab.
         */
        void onTabReselected(int position);
    }

    /**
     * Pending centering scroll; it sets itself to null after running, so a non-null value means a
     * scroll that has not happened yet.
     */
    Runnable               scrollRunnable;
    protected ViewPager    viewPager;
    protected final LinearLayout                                     tabContainer;
    protected int                                                    selectedIndex;
    private int                  maxTabWidth;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabReselectedListener reselectedListener;
    /**
     * Colors last applied to the tabs; updateTabs treats -1 as not yet applied.
     */
    private int                  backgroundColor = -1;
    private int                  foregroundColor = -1;
    protected static final CharSequence emptyTitle    = "";

    public CashewTabPageIndicator(Context context) {
        this(context, null);
    }

    public CashewTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabContainer = new LinearLayout(getContext());
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        reselectedListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an exact width, the strip stretches its content to fill the viewport.
        final boolean lockExpanded = widthMode == MeasureSpec.EXACTLY;
        setFillViewport(lockExpanded);

        final int childCount = tabContainer.getChildCount();
        // Caps tab width from the available width: at 1080 px, three or more tabs give 432 (40
        // percent) and two tabs give 540; one tab or an unspecified width gives -1.
        if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
            if (childCount > 2) {
                maxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
            } else {
                maxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
            }
        } else {
            maxTabWidth = -1;
        }

        // oldWidth is 0 before the first measure, so the first exact-width pass that yields a
        // non-zero width also recenters.
        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();

        if (lockExpanded && oldWidth != newWidth) {
            // Recenter the tab display if we're at a new (scrollable) size.
            setCurrentItem(selectedIndex);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reposts a centering scroll that was cancelled on detach before it could run.
        if (scrollRunnable != null) {
            post(scrollRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps a queued scroll from running while the view is off the window.
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
    }

    // ViewPager.OnPageChangeListener
    @Override
    public final void onPageScrollStateChanged(int state) {
        // The strip occupies the pager's listener slot, so this and the next two callbacks are
        // passed on to the listener given to setOnPageChangeListener.
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // The highlighted tab is updated before the outside listener hears of the change.
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    // This class implements ViewPager.OnPageChangeListener itself.
    @SuppressWarnings("deprecation")
    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing; a different pager must already have an
        // adapter or IllegalStateException is thrown, and the previous pager's listener is cleared
        // first so that pager no longer drives this strip.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        view.setOnPageChangeListener(this);
        // A new pager's tabs are always drawn, whatever the colors.
        backgroundColor = -1;
        updateTabs();
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            return;
        }
        // An item outside the tab range selects no tab and posts no scroll.
        selectedIndex = item;
        viewPager.setCurrentItem(item);
        final int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = tabContainer.getChildAt(i);
            final boolean isSelected = i == item;
            child.setSelected(isSelected);
            if (isSelected) {
                final View tabView = tabContainer.getChildAt(item);
                // Only the latest selection scrolls: a still-pending scroll for an earlier tab is
                // cancelled.
                if (scrollRunnable != null) {
                    removeCallbacks(scrollRunnable);
                }
                scrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Centers the tab in the strip; for example, left 600, tab width 200 and
                        // strip width 720 give 600 - (720 - 200) / 2 = 340.
                        final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                        smoothScrollTo(scrollPos, 0);
                        scrollRunnable = null;
                    }
                };
                // Posting defers reading the tab's position until pending layout has run.
                post(scrollRunnable);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Replaces any earlier outside listener; null stops the forwarding.
        pageChangeListener = listener;
    }

    /**
     * Needs CashewActivity.getInstance() to be set and a pager attached through setViewPager.
     * Colors come from the current tab's tab bar settings, or from its nav bar tint and title
     * colors when it has no tab bar; grey defaults fill in missing keys, and with no current tab
     * both colors are -1.
     */
    @SuppressWarnings("deprecation")
    public final void updateTabs() {
        final TabStack currentTab = CashewActivity.getInstance().getTabAdapter().getCurrentTab();
        int bgColor, fgColor;
        if (currentTab != null) {
            final JSONObject tabBar = AppConfig.getTabBar(currentTab.tabKey);
            if (tabBar != null) {
                bgColor = UiUtils.parseColor(tabBar.optString("kTabBarBackgroundColor", "#C8C8C8"));
                fgColor = UiUtils.parseColor(tabBar.optString("kTabBarForegroundColor", "#CDCDCD"));
            } else {
                final JSONObject navBar = AppConfig.getNavBar(currentTab.tabKey);
                bgColor = UiUtils.parseColor(navBar.optString("kNavBarTintColor", "#C8C8C8"));
                fgColor = UiUtils.parseColor(navBar.optString("kNavBarTitleColor", "#CDCDCD"));
            }
        } else {
            bgColor = -1;
            fgColor = -1;
        }
        // Once colors have been applied, an unchanged pair over as many pages returns early
        // without rebuilding the tabs.
        if (backgroundColor != -1 && foregroundColor != 1) {
            if (bgColor == backgroundColor && fgColor == foregroundColor
                    && tabContainer.getChildCount() == viewPager.getAdapter().getCount()) return;
        }
        backgroundColor = bgColor;
        foregroundColor = fgColor;

        // Past the early return, the tabs are always rebuilt from scratch with the new colors.
        setBackgroundColor(backgroundColor);
        tabContainer.removeAllViews();
        final PagerAdapter adapter = viewPager.getAdapter();
        drawTabs(adapter);
    }

    @SuppressWarnings("deprecation")
    private void drawTabs(PagerAdapter adapter) {
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            Drawable icon = null;
            if (adapter instanceof TabPagerAdapter) {
                final TabStack st = ((TabPagerAdapter)adapter).getTab(i);
                final CashewActivity activity = CashewActivity.getInstance();
                final Resources resources = activity.getResources();
                final String iconFile = st.icon;
                // Resource name is the icon file name without its extension
                final String iconName = iconFile.substring(0, iconFile.lastIndexOf('.'));
                int resId = resources.getIdentifier(iconName, "drawable", activity.getPackageName());
                if (resId == 0) {
                    resId = resources.getIdentifier("ic_tab_" + iconName, "drawable", activity.getPackageName());
                }
                if (resId == 0) {
                    resId = resources.getIdentifier("old_ic_tab_" + iconName.replace('-', '_'), "drawable",
                            activity.getPackageName());
                }
                if (resId != 0) {
                    icon = resources.getDrawable(resId);
                }
            }
            if (icon != null) {
                // SRC_ATOP paints the foreground color only over the icon's opaque pixels, keeping
                // its shape.
                icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
            }
            CharSequence title = adapter.getPageTitle(i);
            if (title == null) {
                title = emptyTitle;
            }
            final StateListDrawable states = getBackgroundStates();
            // Without a live CashewActivity, no tab view is added for this page, so the strip can
            // hold fewer tabs than the adapter has pages.
            if( CashewActivity.getInstance()!=null ) {
                final LayoutInflater inflater = CashewActivity
                                .getInstance().getLayoutInflater();
                View inflated = inflater.inflate(R.layout.tab_indicator, null);
                final CashewTabView tabView = (CashewTabView) inflated
                                .findViewById(R.id.tab_indicator_layout);

                final TextView txt = (TextView) tabView.findViewById(R.id.tab_title);
                final ImageView img = (ImageView) tabView.findViewById(R.id.tab_image);

                tabView.setIndex(i);
                // This is the cap from the last onMeasure, so a changed cap takes effect only on
                // the next redraw.
                tabView.setMaxTabWidth(maxTabWidth);

                UiUtils.setBackgroundCompat(tabView, states);
                tabView.setFocusable(true);
                tabView.setOnClickListener(tabClickListener);

                txt.setText(title);
                txt.setTextColor(foregroundColor);
                img.setImageDrawable(icon);

                // Width 0 with weight 1 makes the tabs share the strip's width evenly.
                tabContainer.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        // Keeps the selection inside the new tab range when pages were removed: index 4 with 3
        // pages becomes 2, and an empty adapter leaves the index as it is.
        if (selectedIndex >= count && count > 0) {
            selectedIndex = count - 1;
        }
        // Reapplies the selected state and the centering to the freshly built views.
        setCurrentItem(selectedIndex);
        requestLayout();
    }

    @SuppressWarnings("deprecation")
    public StateListDrawable getBackgroundStates() {
        // A new drawable is built on each call, so each tab tracks its own state.
        final StateListDrawable backgroundStates = new StateListDrawable();
        // The matrix drops the drawables' own red, green and blue and sets every pixel to the
        // foreground color's channels while keeping its alpha, so each state image becomes a
        // foreground-colored shape.
        final ColorMatrix matrix = new ColorMatrix(new float[]{0, 0, 0, 0, Color.red(foregroundColor),
                0, 0, 0, 0, Color.green(foregroundColor),
                0, 0, 0, 0, Color.blue(foregroundColor),
                0, 0, 0, 1, 0});

        backgroundStates.setColorFilter(new ColorMatrixColorFilter(matrix));

        // Entries are checked in the order added and the first match is used; each entry spells
        // out all three of focused, selected and pressed.
        backgroundStates
                .addState(
                        new int[] {
                            -android.R.attr.state_focused,
                            android.R.attr.state_selected,
                            -android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_selected));

        backgroundStates
                .addState(
                        new int[] {
                            android.R.attr.state_focused,
                            -android.R.attr.state_selected,
                            -android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_unselected_focused));

        backgroundStates
                .addState(
                        new int[] { android.R.attr.state_focused,
                            android.R.attr.state_selected,
                            -android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_selected_focused));

        // Pressed tabs use the same pressed image whether focused or not, differing only by
        // selection.
        backgroundStates
                .addState(
                        new int[] {
                            -android.R.attr.state_focused,
                            -android.R.attr.state_selected,
                            android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_unselected_pressed));

        backgroundStates
                .addState(
                        new int[] {
                            -android.R.attr.state_focused,
                            android.R.attr.state_selected,
                            android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_selected_pressed));

        backgroundStates
                .addState(
                        new int[] {
                            android.R.attr.state_focused,
                            -android.R.attr.state_selected,
                            android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_unselected_pressed));

        backgroundStates
                .addState(
                        new int[] {
                            android.R.attr.state_focused,
                            android.R.attr.state_selected,
                            android.R.attr.state_pressed }, getResources()
                                .getDrawable(
                                        R.drawable.custom_tab_indicator_selected_pressed));

        // The empty state set matches every state, so it must stay the last entry or it would hide
        // the entries above it.
        backgroundStates
                .addState(new int[] {}, getResources().getDrawable(
                        R.drawable.custom_tab_indicator_unselected));

        return backgroundStates;
    }

    /**
     * Reads the pager's current item before moving it, so a tap on the already selected tab is
     * reported to the reselected listener; a tap on another tab reaches setCurrentItem through
     * onPageSelected.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final CashewTabView tabView = (CashewTabView) view;
            final int oldSelected = viewPager.getCurrentItem();
            final int newSelected = tabView.getIndex();
            viewPager.setCurrentItem(newSelected);
            if (oldSelected == newSelected && reselectedListener != null) {
                reselectedListener.onTabReselected(newSelected);
            }
        }
    };
}
