/*
 * Static helpers for screen-scaled sizes, bitmap cropping, scaling and decoding, window capture,
 * color parsing, and theming views from the nav bar settings in AppConfig. The size helpers read
 * AppConfig density, screen size and isTablet at call time. The bitmap helpers return new bitmaps,
 * and scaleBitmapToWidth recycles its input when it scales.
 */
package com.evlalor.cashew.tool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.launcher.LauncherActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UiUtils{
	public static int scaleDimension (int value) {
		// Converts density-independent units to pixels: density 1.5 and a value of 10 give 15.
		return Math.round(AppConfig.density * value);
	}

	/**
	 * Ratio of the screen width to a reference width chosen by AppConfig.isTablet; 1280 against
	 * 640 gives 2.0.
	 */
	public static float getScaleFactor() {
		return (float)AppConfig.screenWidth / (float)(AppConfig.isTablet ? 1536 : 640);
	}

	/**
	 * Centre-crops to the ratio aspectWidth:aspectHeight and scales so the result is about
	 * aspectWidth by aspectHeight pixels. For example, 400x200 into 100x100 has aspect 2 > 1, so
	 * the width is cut to 200 starting at x 100, then scaled by 0.5.
	 */
	public static Bitmap cropBitmapToAspect (Bitmap bitmap, float aspectWidth, float aspectHeight) {
		float width = (float)bitmap.getWidth();
		float height = (float)bitmap.getHeight();
		float adjAspect = aspectWidth / aspectHeight;
		float aspect = width / height;
		Bitmap result;
		if (aspect > adjAspect) {
			float scaleFactor = aspectHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			int targetWidth = Math.round(height * adjAspect);
			result = Bitmap.createBitmap(bitmap, Math.round((width - targetWidth) / 2), 0, targetWidth, (int)height, matrix, false);
		} else {
			float scaleFactor = aspectWidth / width;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			// Here the source is taller than the target ratio, so the height is cut and the crop
			// is centred vertically.
			int targetHeight = Math.round(aspectHeight / aspectWidth * width);
			result = Bitmap.createBitmap(bitmap, 0, Math.round((height - targetHeight) / 2), (int)width, targetHeight, matrix, false);
		}
		return result;
	}

	public static Bitmap scaleBitmapToWidth(Bitmap bitmap, int maxWidth) {
		float targetWidth = (float)bitmap.getWidth();
		// A maxWidth of -1 means no limit, and the bitmap is only ever shrunk: a 1000-wide bitmap
		// with maxWidth 500 gives a factor of 0.5.
		if (maxWidth != -1 && targetWidth > maxWidth) {
			targetWidth = (float)maxWidth;
		}
		float scaleFactor = targetWidth / (float)bitmap.getWidth();
		if (scaleFactor != 1.0F) {
			Bitmap result = scaleBitmap(bitmap, scaleFactor);
			// The input is recycled once a scaled copy exists, so callers must use only the
			// returned bitmap. If the size rounds to zero, scaleBitmap returns null, and that null
			// is returned here.
			bitmap.recycle();
			bitmap = result;
		}
		return bitmap;
	}

	public static Bitmap scaleBitmap (Bitmap bitmap, float zoomFactor) {
		int width = Math.round((float)bitmap.getWidth() * zoomFactor);
		int height = Math.round((float)bitmap.getHeight() * zoomFactor);
		Bitmap result = null;
		// Sizes are rounded: 3x1 at 0.4 gives 1x0, so no bitmap is made and null comes back.
		if (width > 0 && height > 0) {
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			Matrix matrix = new Matrix();
			matrix.setScale(zoomFactor, zoomFactor);
			bitmapCanvas.drawBitmap(bitmap, matrix, paint);
		}
		return result;
	}

	public static Bitmap decodeScaledFile(String filename, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight without allocating pixels; the second
		// pass decodes with the sample size.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16384];
		BitmapFactory.decodeFile(filename, options);
		float scaleFactor = (float)width / (float)options.outWidth;
		options.inJustDecodeBounds = false;
		// A 2000-wide file decoded for width 600 gives floor(1 / 0.3) = 3. BitmapFactory rounds
		// the sample size down to a power of two, so a shrunk result is at least width wide. A
		// width larger than the file's gives 0, which means full size.
		options.inSampleSize = (int)Math.floor(1f / scaleFactor);
		return BitmapFactory.decodeFile(filename, options);
	}

	public static Bitmap captureVisibleArea (Bitmap bitmap, Activity activity) {
		Bitmap result = null;
		if (bitmap != null) {
			try {
				Rect rect = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				// The top of the visible frame is taken as the status bar height and cut from the
				// top, so a 1080x1920 capture with top 63 gives 1080x1857.
				int statusBarHeight = rect.top;
				int imageWidth = bitmap.getWidth();
				int imageHeight = bitmap.getHeight() - statusBarHeight;
				Rect sourceRect = new Rect(0, statusBarHeight, imageWidth, statusBarHeight + imageHeight);
				RectF destinationRect = new RectF(0, 0, imageWidth, imageHeight);
				result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				Canvas bitmapCanvas = new Canvas(result);
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				bitmapCanvas.drawBitmap(bitmap, sourceRect, destinationRect, paint);
			} catch (OutOfMemoryError e) { 
				e.printStackTrace();
				CrashReporter.logException(e);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * True for a trimmed, non-empty value other than "false" that does not end with "/". " yes "
	 * is true, while "path/" and null are false; the test is case-sensitive, so "False" is true.
	 */
	public static boolean isTruthy (String key) {
		boolean result = false;
		if (key != null) {
			String data = key.trim();
			if (!data.equals("") && !data.endsWith("/") && !data.equals("false")) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Themes a view from the tab's nav bar entry: kNavBarTintColor fills the background,
	 * kNavBarTitleColor colours a Button's text or tints an ImageButton, and kNavBarTitleFont sets
	 * a Button's typeface. A missing key throws JSONException before anything is applied, so the
	 * view is left unchanged.
	 */
	public static void applyNavBarTheme(String tabname, View view) {
		JSONObject nav_bar = AppConfig.getNavBar(tabname);
		if (nav_bar != null) {
			try {
				int tintColor = parseColor(nav_bar.getString("kNavBarTintColor"));
				int titleColor = parseColor(nav_bar.getString("kNavBarTitleColor"));
				String titleFont = nav_bar.getString("kNavBarTitleFont");
				// Three stops of the same colour form a flat fill under the white gloss layer.
				int[] colorFill = new int[]{tintColor, tintColor, tintColor};
				GradientDrawable shapeFill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorFill);
				shapeFill.setCornerRadius(3f);
				shapeFill.setStroke(1, Color.GRAY);
				int[] gradient = new int[]{Color.parseColor("#99FFFFFF"), Color.parseColor("#44FFFFFF"), Color.parseColor("#44FFFFFF")};
				GradientDrawable shapeGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient);
				shapeGradient.setCornerRadius(3f);
				shapeGradient.setStroke(1, Color.GRAY);
				shapeGradient.setDither(true);
				shapeGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				Drawable layerArray[] = new Drawable[]{shapeFill, shapeGradient};
				LayerDrawable layer = new LayerDrawable(layerArray);
				layer.setDither(true);
				colorFill = new int[]{tintColor, tintColor, tintColor};
				shapeFill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorFill);
				shapeFill.setCornerRadius(3);
				shapeFill.setStroke(1, Color.GRAY);
				// The light variant uses a fainter white gloss, so a view in that state looks
				// lighter.
				gradient = new int[]{Color.parseColor("#44FFFFFF"), Color.parseColor("#00FFFFFF"), Color.parseColor("#00FFFFFF")};
				GradientDrawable shapeGradientLight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient);
				shapeGradientLight.setCornerRadius(3f);
				shapeGradientLight.setStroke(1, Color.GRAY);
				shapeGradientLight.setDither(true);
				shapeGradientLight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				Drawable layerArrayLight[] = new Drawable[] {shapeFill, shapeGradientLight};
				LayerDrawable layerLight = new LayerDrawable(layerArrayLight);
				layerLight.setDither(true);
				StateListDrawable states = new StateListDrawable();
				// The normal look shows when neither pressed nor checked, and also when both; the
				// lighter layer shows when exactly one of them holds.
				states.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, layer);
				states.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, layerLight);
				states.addState(new int[] {android.R.attr.state_pressed, -android.R.attr.state_checked}, layerLight);
				states.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, layer);
				setBackgroundCompat(view, states);
				if (view instanceof Button) {
					Button button = (Button) view;
					button.setTextColor(titleColor);
					button.setTypeface(Typeface.create(titleFont, Typeface.NORMAL));
				}
				if (view instanceof ImageButton) {
					ImageButton button = (ImageButton) view;
					button.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}
		}
	}

	public static int parseColor(String colour) {
		// colour must be non-empty; "FF8800" becomes "#FF8800".
		if (colour.charAt(0) != '#') {
			colour = "#" + colour;
		}
		return Color.parseColor(colour);
	}

	public static int withAlpha(String hex, String alpha) {
		StringBuilder builder = new StringBuilder();
		// Keeps the last six hex digits and puts the alpha before them: "#FF8800" with "80" gives
		// "#80FF8800".
		builder.append("#").append(alpha).append(hex.substring(hex.length() - 6));
		return Color.parseColor(builder.toString());
	}

	@TargetApi(16)
	public static void setBackgroundCompat(View view, Drawable drawable) {
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	public static int getOrientationSize(Context context) {
		// Returns screenWidth in landscape and screenHeight otherwise.
		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? AppConfig.screenWidth : AppConfig.screenHeight;
	}

	public static void applyFontToWindow(Activity activity) {
		applyTypefaceRecursive((ViewGroup) activity.getWindow().getDecorView(), LauncherActivity.regularTypeface);
	}
	
	/**
	 * Walks the view tree depth-first: text views get the typeface, and only groups that are not
	 * text views are descended into.
	 */
	private static void applyTypefaceRecursive(ViewGroup parent, Typeface typeface) {
		int maxCount = parent.getChildCount();
		for (int index = 0; index < maxCount; index++) {
			View iterView = parent.getChildAt(index);
			if (iterView instanceof TextView || iterView instanceof Button) {
				((TextView)iterView).setTypeface(typeface);
			} else if (iterView instanceof EditText) {
				((EditText)iterView).setTypeface(typeface);
			} else if (iterView instanceof ViewGroup) {
				applyTypefaceRecursive((ViewGroup)iterView, typeface);
			}
		}
	}
}
