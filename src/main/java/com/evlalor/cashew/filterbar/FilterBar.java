/*
 * Shows a strip of tag toggle buttons when the content has tags, slides it into view, and reports
 * tag and search changes to a FilterListener. The constructor decodes the tags and either hides
 * the container or calls showFilters, which posts a slide runnable to the shared handler and fills
 * the R.id.filter_bar layout with one toggle per tag. The public listener field starts null and
 * must be set before any tag or search change is reported. bindSearch and applyTheme work on views
 * after construction, and applyTheme styles only the toggles already added.
 */
package com.evlalor.cashew.filterbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the filter bar, the strip that appears when the content
 * is filterable in some way (tags, search). On top of displaying it, it also
 * applies the animation and listens for filter change events.
 */
public final class FilterBar {
    private Context appContext;
    public FilterListener listener;
    /**
     * Tag of the toggle last reported as selected, or null when none; used to ignore repeat checks
     * and to tell which toggles to uncheck.
     */
    String selectedTag = null;
    /**
     * Also read by the slide runnables, which re-post themselves here for each animation frame.
     */
    Handler handler;
    ViewGroup container;
    /**
     * Both are fixed in the constructor and read only by isActive.
     */
    private boolean hasFilters, searchEnabled;

    public FilterBar(Handler handler, ViewGroup container, String filterableContent) {
        // A null or empty result hides the bar instead of animating it.
        String[] tags = UrlUtils.getDecodedLines(filterableContent);

        this.handler = handler;
        this.container = container;
        this.appContext = container.getContext().getApplicationContext();

        listener = null;
        // Search availability is judged from the same string regardless of tags, so isActive can
        // be true while the bar is hidden.
        searchEnabled = UrlUtils.isSearchUrl(filterableContent);
        hasFilters = tags != null && tags.length > 0;
        if (!hasFilters) {
            this.container.setVisibility(View.GONE);
        } else {
            showFilters(this.appContext, tags);
        }
    }

    /**
     * With no tags the bar slides up by its own height; otherwise it slides in and one
     * ToggleButton per tag is appended to R.id.filter_bar, all sharing one change listener.
     */
    private void showFilters(final Context appContext, String[] tags) {
        if (tags == null || tags.length == 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            // Hide filter bar
            AccelerateInterpolator ai = new AccelerateInterpolator();
            // Target is the negated height, so the bar ends shifted up by exactly its own height.
            FilterBarSlideOut fbso = new FilterBarSlideOut(this, System.currentTimeMillis(), ai, params, -container.getHeight(), container);
            handler.post(fbso);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            // Show filter bar
            DecelerateInterpolator di = new DecelerateInterpolator();
            FilterBarSlideIn fbsi = new FilterBarSlideIn(this, System.currentTimeMillis(), di, params, container);
            handler.post(fbsi);

            LinearLayout filterBar = (LinearLayout) container.findViewById(R.id.filter_bar);

            // This local name shadows the listener field, so the field is reached as
            // FilterBar.this.listener. At most one tag stays selected. For example, with "news"
            // selected, checking "sports" calls onFilter("sports"), sets selectedTag to "sports",
            // then unchecks "news"; that nested callback sees isChecked false and a tag other than
            // selectedTag, so it reports nothing. Unchecking the selected tag reports null. While
            // no listener is set, nothing is reported and selectedTag is not updated.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final String tag = (String) buttonView.getTag();
                    if (FilterBar.this.listener != null) {
                        if (!isChecked) {
                            if (selectedTag != null && selectedTag.equals(tag)) {
                                FilterBar.this.listener.onFilter(null);
                                selectedTag = null;
                            }
                        } else {
                            if (selectedTag == null || !selectedTag.equals(tag)) {
                                FilterBar.this.listener.onFilter(tag);
                                // selectedTag must be set before the loop below, so the newly
                                // checked toggle is kept and the ones being unchecked do not
                                // report null.
                                selectedTag = tag;

                                // Remove previous highlight
                                LinearLayout filterBar = (LinearLayout) container.findViewById(R.id.filter_bar);
                                int totalTags = filterBar.getChildCount();
                                for (int i = 0; i < totalTags; i++) {
                                    // The cast needs every child of filter_bar to be a
                                    // ToggleButton.
                                    ToggleButton toggleButton = (ToggleButton) filterBar.getChildAt(i);
                                    if ((selectedTag == null || !toggleButton.getTag().toString().equals(selectedTag)) && toggleButton.isChecked()) {
                                        toggleButton.setChecked(false);
                                    }
                                }
                            }
                        }
                    }
                }
            };

            for (String tag : tags) {
                // Params
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiUtils.scaleDimension(30));
                lparams.rightMargin = UiUtils.scaleDimension(5);

                // Add tag into tag bar
                String text = " " + tag + " ";
                ToggleButton filterToggle = new ToggleButton(appContext);
                filterToggle.setTextOn(text);
                filterToggle.setTextOff(text);
                filterToggle.setChecked(false);
                filterToggle.setTag(tag);
                filterToggle.setLayoutParams(lparams);
                filterToggle.setOnCheckedChangeListener(listener);

                filterBar.addView(filterToggle);
            }
        }
    }

    /**
     * actionView must contain an EditText with id R.id.search. Every edit sends the trimmed text
     * to the listener, and a blank or whitespace-only field is sent as null so the listener can
     * clear the search.
     */
    public final void bindSearch(View actionView) {
        // Into the search text input, we bind a callback to search
        EditText searchField = (EditText) actionView.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits made while no listener is set are dropped, not replayed later.
                if (listener != null) {
                    String query = editable.toString().trim();
                    if (query.equals("")) {
                        query = null;
                    }
                    FilterBar.this.listener.onSearch(query);
                }
            }
        });
    }

    /**
     * The container gets the theme's nav-bar tint at alpha 150 of 255, so content behind it shows
     * through; for example tint 0xFF3366CC becomes 0x963366CC. Each toggle then gets the nav-bar
     * theme.
     */
    public final void applyTheme(String themeName) {
        try {
            JSONObject colorsObject = AppConfig.getNavBar(themeName);
            int color = UiUtils.parseColor(colorsObject.getString("kNavBarTintColor"));
            UiUtils.setBackgroundCompat(container, new ColorDrawable(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color))));

            // Apply custom style to all tags
            LinearLayout filterBar = (LinearLayout) container.findViewById(R.id.filter_bar);
            int totalTags = filterBar.getChildCount();
            for (int i = 0; i < totalTags; i++) {
                ToggleButton toggleButton = (ToggleButton) filterBar.getChildAt(i);

                UiUtils.applyNavBarTheme(themeName, toggleButton);
            }
        } catch (JSONException e) {
            // A missing key or bad JSON stops the styling at the failing step and is logged and
            // reported rather than thrown.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * True when search is enabled or at least one tag was decoded.
     */
    public final boolean isActive() {
        return searchEnabled || hasFilters;
    }
}
