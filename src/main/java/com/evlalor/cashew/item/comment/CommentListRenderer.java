/*
 * Renders comment rows from a cached JSON response. loadJson reads the cached response for a key
 * from DataManager, loadItems takes its "results" array, and createItemView binds each entry to a
 * reused or newly inflated list_comment row. requestData starts no request and hasMore reports no
 * further pages, so only what is already cached is shown. Each item's relative timestamp is
 * computed once and written back into the item under "created_at_computed", so later binds of the
 * same item skip the date parsing.
 */
package com.evlalor.cashew.item.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.ItemStyles;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.itemlist.ItemListAdapter;
import com.evlalor.cashew.tool.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of comments from a json array
 */
public final class CommentListRenderer extends AbstractListContentRenderer {

	/**
	 * Keeps the row's child views so findViewById runs once per inflated row; tagId records which
	 * layout the row came from, so a reused view can be checked before its holder is cast.
	 */
	private final class CommentViewHolder extends TagHolder {
		ProgressBar progressBar;
		ImageView picture;
		RelativeLayout pictureBorder;
		TextView title;
		TextView text;
		TextView timestamp;
	}

	public CommentListRenderer(ItemListAdapter.RefreshCallback refreshCallback,
			LayoutInflater inflater, String activityKey,
			String fcontentRendererData) {
		super(refreshCallback, inflater, activityKey, fcontentRendererData);
	}

	@Override
	public JSONArray loadItems(String key, JSONObject json) {
		// optJSONArray returns null when "results" is missing or is not an array.
		return json.optJSONArray("results");
	}

	/**
	 * Empty: no request is started and the callback is never called, so data comes only through
	 * loadJson.
	 */
	@Override
	public void requestData(String key, JsonCallback callback) {
	};

	@Override
	public JSONObject loadJson(String key) {
		try {
			// A missing cache entry and a CacheException both end in null, so callers cannot tell
			// them apart.
			CachedResponse cachedResponse = DataManager.getItem(key);
			return cachedResponse != null ? cachedResponse.json : null;
		} catch (CacheException e) {
			return null;
		}
	}

	@Override
	public boolean hasMore() {
		// Always false: the comments are one batch with no further pages.
		return false;
	}

	@Override
	public View createItemView(View view, ViewGroup parent, JSONObject json)
			throws JSONException {
		CommentViewHolder holder;

		// A reused view is kept only if its tag is a TagHolder made for list_comment; a row from
		// any other layout is inflated again, so views reaching here must carry a TagHolder tag.
		if (view == null
				|| ((TagHolder) view.getTag()).tagId != R.layout.list_comment) {
			view = inflater.inflate(R.layout.list_comment, parent, false);

			holder = new CommentViewHolder();
			holder.tagId = R.layout.list_comment;
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
			holder.picture = (ImageView) view.findViewById(R.id.picture);
			holder.pictureBorder = (RelativeLayout) view
					.findViewById(R.id.picture_border);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
			view.setTag(holder);

			// Styles are set only when a row is inflated; a reused row keeps them, so binding
			// below only changes content.
			ItemStyles.applyCellTitleStyle(holder.title, configName, false,
					true);
			ItemStyles.applyCellDetailsStyle(holder.text, configName, true,
					true);
			ItemStyles.applyCellTimestampStyle(holder.timestamp, configName);
			ItemStyles.applyImageBorders(holder.pictureBorder, configName, true);
		} else {
			holder = (CommentViewHolder) view.getTag();
		}

		bindText(holder.title, json, "from_user");
		// The "text" field is bound as HTML, while the "from_user" title is bound as plain text.
		bindHtmlText(holder.text, json, "text");

		TextView timestamp = holder.timestamp;
		// A value computed on an earlier bind is used first; only if it is absent is the raw
		// "created_at" parsed.
		String text = optStringAtPath(json, "created_at" + "_computed");
		if (text == null) {
			final String srcText = optStringAtPath(json, "created_at");
			if (srcText != null) {
				// The source text must match the pattern: day name, day, month name, year, 24-hour
				// time in the 1–24 "kk" form with seconds, and a zone offset.
				text = MiscUtils.formatRelativeDate(timestamp.getContext()
						.getApplicationContext(), srcText,
						"EEE, d MMM y kk:mm:ss Z");
				// The result is stored in the item JSON itself, so scrolling back to this row
				// reuses the string without parsing again.
				putAtPath(json, "created_at" + "_computed", text);
			}
		}

		// The timestamp view is hidden when neither field exists or formatting gives null, and is
		// made visible again otherwise, because a reused row may have been hidden earlier.
		if (text == null) {
			timestamp.setVisibility(View.GONE);
		} else {
			timestamp.setVisibility(View.VISIBLE);
			timestamp.setText(text);
		}

		// Loads the "profile_image_url" picture into the row, with the progress bar and border
		// passed along.
		bindImage(holder.pictureBorder, holder.picture, holder.progressBar,
				json, "profile_image_url", false);

		return view;
	}

	/** {@inheritDoc} */
	public boolean onMenuItemSelected(final MenuItem item) {
		// Returns false: this renderer handles no menu items.
		return false;
	}

	/** {@inheritDoc} */
	public void configureMenu(final Menu menu) {
	}

	/** {@inheritDoc} */
	public void handleAction(Context context, JSONObject object) {
	}
}
