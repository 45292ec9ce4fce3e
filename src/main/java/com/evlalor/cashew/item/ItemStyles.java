/*
 * Reads each tab's style object from AppConfig.getTab(configName) and applies it to list cell
 * views: text colours with an optional pressed state, size, typeface, line limits and image
 * borders. It also works out image widths. Most methods read with get* calls, so a missing key
 * throws JSONException to the caller. getImageWidth instead uses optString and tolerates a null
 * tab.
 */
package com.evlalor.cashew.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemStyles {

	public static void applyCellTitleStyle(TextView titleView, String configName, boolean singleLine,
			boolean nohighlight) throws JSONException {
		final JSONObject cellStyle = AppConfig.getTab(configName).getJSONObject("kCellTitle");
		final int textColor = UiUtils.parseColor(cellStyle.getString("kCellTitleColor"));
		if (nohighlight) {
			titleView.setTextColor(textColor);
		} else {
			final int highlightedColor = UiUtils.parseColor(cellStyle.getString("kCellTitleHighlightedColor"));
			// The first matching state set wins, so pressed must come before the empty set, which
			// matches every state.
			ColorStateList textColors = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed},
				new int[] {}}, new int[] { highlightedColor, textColor});
			titleView.setTextColor(textColors);
		}
		// The configured size is reduced by one dip, so 15 becomes 14.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cellStyle.getInt("kCellTitleFontSize") - 1);
		titleView.setTypeface(Typeface.create(cellStyle.getString("kCellTitleFont"), Typeface.NORMAL));
		if (!singleLine) {
			// singleLine only skips the max-lines limit; it does not make the view single-line
			// itself.
			titleView.setMaxLines(cellStyle.getInt("kCellTitleNumberOfLines"));
		}
	}

	public static void applyCellDetailsStyle(TextView detailsTextView, String configName, boolean singleLine, boolean nohighlight) throws JSONException {
		final JSONObject cellStyle = AppConfig.getTab(configName).getJSONObject("kCellDetails");
		final int textColor = UiUtils.parseColor(cellStyle.getString("kCellDetailsColor"));
		if (nohighlight) {
			detailsTextView.setTextColor(textColor);
		} else {
			final int highlightedColor = UiUtils.parseColor(cellStyle.getString("kCellDetailsHighlightedColor"));
			ColorStateList textColors = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed},
				new int[] {}}, new int[] { highlightedColor, textColor});
			detailsTextView.setTextColor(textColors);
		}
		detailsTextView.setLinkTextColor(UiUtils.parseColor(cellStyle.getString("kCellDetailsLinkColor")));
		detailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cellStyle.getInt("kCellDetailsFontSize") - 1);
		detailsTextView.setTypeface(Typeface.create(cellStyle.getString("kCellDetailsFont"), Typeface.NORMAL));
		if (!singleLine) {
			detailsTextView.setMaxLines(2);
		}
		detailsTextView.setLinksClickable(false);
	}

	/**
	 * Applies borders only when kImageBorders is exactly "YES": a 2-pixel stroke in the table
	 * separator colour, a transparent fill and padding of 3. Hosts that are not square also get
	 * margins of 5 horizontally and 9 vertically, but only when their params are Relative or
	 * Linear.
	 */
	public static void applyImageBorders(ViewGroup imageHost, String configName, boolean square)
		throws JSONException {
		final JSONObject item = AppConfig.getTab(configName);
		if (item.getString("kImageBorders").equals("YES")) {
			final int shape = android.graphics.drawable.GradientDrawable.RECTANGLE;
			final int margin = 5;

			final String borderColor = item.getJSONObject("kTableView").getString("kTableViewSeparatorColor");
			final GradientDrawable gd = new GradientDrawable();
			gd.setShape(shape);
			gd.setStroke(2, UiUtils.parseColor(borderColor));
			gd.setColor(Color.TRANSPARENT);
			
			UiUtils.setBackgroundCompat(imageHost, gd);
			imageHost.setPadding(3, 3, 3, 3);

			if (!square) {
				final ViewGroup.LayoutParams lp = imageHost.getLayoutParams();

				if (lp instanceof RelativeLayout.LayoutParams) {
					final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lp;
					layoutParams.setMargins(margin, 9, margin, 9);
				} else if (lp instanceof LinearLayout.LayoutParams) {
					final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lp;
					layoutParams.setMargins(margin, 9, margin, 9);
				}
				imageHost.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Example: a portrait width of 320 with borders on gives 320 - 6 - 10 = 304, matching the
	 * padding of 3 and margin of 5 in applyImageBorders. With forBitmap set it always uses the
	 * portrait width, so cached bitmaps are the same in either orientation.
	 */
	public static int getImageWidth(Context context, String configName, boolean forBitmap) {
		// determine image width depending on device orientation
		int maxWidth = AppConfig.portraitWidth;

		if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (!forBitmap)) {
			maxWidth = AppConfig.landscapeWidth;
		}
		
		final JSONObject item = AppConfig.getTab(configName);
		if ((item != null) && (item.optString("kImageBorders", "").equals("YES"))) { //subtract the paddings
			final int borderPadding = 3;
			final int borderMargin = 5;
			maxWidth -= (borderPadding * 2);
			maxWidth -= (borderMargin * 2);
		}  

		return maxWidth;
	}

	public static void applyCellCaptionStyle(TextView captionView, String configName) throws JSONException {
		final JSONObject cellStyle = AppConfig.getTab(configName).getJSONObject("kCellCaption");
		captionView.setTextColor(UiUtils.parseColor(cellStyle.getString("kCellCaptionColor")));
		captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cellStyle.getInt("kCellCaptionFontSize") - 1);
		captionView.setTypeface(Typeface.create(cellStyle.getString("kCellCaptionFont"), Typeface.NORMAL));
	}

	public static void applyCellTimestampStyle(TextView timestampView, String configName) throws JSONException {
		final JSONObject cellStyle = AppConfig.getTab(configName).getJSONObject("kCellTimestamp");
		timestampView.setTextColor(UiUtils.parseColor(cellStyle.getString("kCellTimestampColor")));
		timestampView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cellStyle.getInt("kCellTimestampFontSize") - 1);
		timestampView.setTypeface(Typeface.create(cellStyle.getString("kCellTimestampFont"), Typeface.NORMAL));
	}
}
