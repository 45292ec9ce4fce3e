package com.evlalor.cashew.tool;

import android.net.Uri;

import com.evlalor.cashew.access.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Parses the app's internal links. Grammar: tt://&lt;type&gt;[/&lt;id&gt;[/&lt;more&gt;...]][?&lt;query&gt;].
 * &lt;type&gt; names the item kind (details, web, webView, RSSWebView, photos, mapMultiple, tabBar,
 * pdf, contest, boxFiles, evernoteNotes...); &lt;id&gt; is the first segment after it. The query is
 * '&amp;'-separated name=value pairs, values URL-encoded (UTF-8): search=1 marks a page that offers
 * search, tags=&lt;list&gt; carries the filter bar tags, one per line. tt://pdf/&lt;URL-encoded
 * document URL&gt; carries a whole URL as its remainder. The backend serves a tt:// item at
 * settings.serviceUrl + "getItemContent/&lt;appKey&gt;/&lt;type&gt;/&lt;id percent-encoded&gt;", to which
 * DataManager appends "/0/0/".
 */
public final class UrlUtils {
	private static final String SCHEME = "tt://";

	/** The type of a tt:// URL, "" for any other URL. */
	public static String getUrlType(String url) {
		return url != null ? getSegments(url)[0] : "";
	}

	/** The first segment after the type, "" if there is none. */
	public static String getItemId(String url) {
		String[] segments = getSegments(url);
		return segments.length > 1 ? segments[1] : "";
	}

	/** The URL-decoded remainder after "tt://&lt;type&gt;/", e.g. the document URL of tt://pdf/... */
	public static String decodeSegment(String url) {
		int start = url.indexOf('/', SCHEME.length());
		return start < 0 ? "" : decode(url.substring(start + 1));
	}

	/** The lines of the "tags" query value, or null if the URL has none. */
	public static String[] getDecodedLines(String url) {
		String tags = getQueryValue(url, "tags");
		return tags != null ? tags.split("\n") : null;
	}

	public static boolean isSearchUrl(String url) {
		return "1".equals(getQueryValue(url, "search"));
	}

	/** The decoded "user:password" of an http(s) URL's user info, or null. */
	public static String getUserInfo(String url) {
		try {
			String userInfo = new URL(url).getUserInfo();
			return userInfo != null ? Uri.decode(userInfo) : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** The backend URL of a tt:// item; any other URL is returned unchanged. */
	public static String buildRequestUrl(String appKey, String ttUrl) {
		if (!ttUrl.startsWith(SCHEME))
			return ttUrl;
		return AppConfig.settings.serviceUrl + "getItemContent/" + appKey + "/" + getUrlType(ttUrl) + "/"
				+ Uri.encode(getItemId(ttUrl));
	}

	/** The path segments after the scheme, the query cut off; the first is the type ("" if not tt). */
	private static String[] getSegments(String url) {
		if (!url.startsWith(SCHEME))
			return new String[] {""};
		String path = url.substring(SCHEME.length());
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		return path.split("/", -1);
	}

	private static String getQueryValue(String url, String name) {
		int query = url != null ? url.indexOf('?') : -1;
		if (query < 0)
			return null;
		for (String pair : url.substring(query + 1).split("&")) {
			if (pair.startsWith(name + "="))
				return decode(pair.substring(name.length() + 1));
		}
		return null;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}
}
