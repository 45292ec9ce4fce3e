package com.evlalor.cashew.tool;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.api.DataManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hashing, date formatting, view cleanup and crash report helpers.
 */
public final class MiscUtils {
	/** Lower-case hex MD5 of the UTF-8 text, e.g. for cache file names. */
	public static String computeMd5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex SHA-1 of the file's content, or null if it can't be read. */
	public static String computeFileSha1(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
			return toHex(digest.digest());
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Date and time in the device locale, e.g. "Jan 5, 2014 3:07 PM". */
	public static String formatDateTime(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/**
	 * Parses text with the pattern (English names) and gives the time relative to now, e.g.
	 * "5 min. ago"; null if the text doesn't parse.
	 */
	public static String formatRelativeDate(Context context, String text, String pattern) {
		try {
			long time = new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Drops the images of the view and of all its descendants so their bitmaps can be freed; a
	 * null view is ignored.
	 */
	public static void recycleView(View view) {
		if (view == null)
			return;
		if (view instanceof ImageView)
			((ImageView) view).setImageDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				recycleView(group.getChildAt(i));
		}
	}

	/** Sends the logged-in user (empty when logged out) to the crash reporter. */
	public static void updateCrashReportUser() {
		CrashReporter.setKey("USER_ID", DataManager.getUserId());
		CrashReporter.setKey("USER_EMAIL", DataManager.getUserEmail());
		CrashReporter.setKey("USER_NAME", DataManager.getUserFullName());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
