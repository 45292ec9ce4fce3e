/*
 * Keeps a per-type list of auth entries, each a JSON object with a "title", an "apps" array of app
 * IDs and a "data" object, mirrored to CacheStorage under the path for the type. getItems loads
 * the list once and then serves the in-memory array. The remove and add methods build a new array
 * and, when saving, write it back wrapped as {"items": [...]}.
 */
package com.evlalor.cashew.item.auth;

import com.evlalor.cashew.cache.CacheStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Data stored in cache
public final class AuthCache {
	
	/**
	 * Null means not yet loaded; getItems sets it and each removal or save replaces it.
	 */
	private JSONArray items = null;
	private String type = null;
	
	public AuthCache(final String type) {
		this.type = type;
	}
	
	/**
	 * Memory is updated before the write, so later getItems calls see the new list without reading
	 * the cache again.
	 */
	private final void saveItems(final JSONArray newItems) throws JSONException {
		items = newItems;
		JSONObject wrapper = new JSONObject();
		wrapper.put("items", newItems);
		CacheStorage.addJsonToCache(CacheStorage.getServiceAuthDataPath(type), wrapper);
	}
	
	public final JSONArray getItems() throws JSONException {
		if (items == null) {
			JSONObject cached = CacheStorage.getJson(CacheStorage.getServiceAuthDataPath(type));
			// A missing cache entry and one without "items" both give an empty list, which stays
			// in memory only until a save.
			if (cached == null || (cached != null && !cached.has("items"))) {
				items = new JSONArray();
			} else {
				items = cached.getJSONArray("items");
			}
		}
		return items;
	}
	
	/**
	 * Linear scan that returns the first entry listing appID, or null; an entry without "apps"
	 * throws JSONException.
	 */
	public final JSONObject findByApp(final String appID) throws JSONException {
		JSONArray all = getItems();
		int n = all.length();
		for (int i=0;i<n;i++) {
			JSONObject entry = all.getJSONObject(i);
			JSONArray apps = entry.getJSONArray("apps");
			int an = apps.length();
			for (int j=0;j<an;j++) {
				if (apps.getString(j).equals(appID)) {
					return entry;
				}
			}
		}
		return null;
	}
	
	public final void removeApp(final String appID, final boolean save) throws JSONException {
		JSONArray newArr = new JSONArray();
		JSONArray current = getItems();
		int n = current.length();
		for (int i=0;i<n;i++) {
			JSONObject entry = current.getJSONObject(i);
			// Remove app
			JSONArray apps = new JSONArray();
			JSONArray appsArr = entry.getJSONArray("apps");
			int an = appsArr.length();
			for (int j=0;j<an;j++) {
				String id = appsArr.getString(j);
				if (!id.equals(appID)) {
					apps.put(id);
				}
			}
			// Entries left with no apps are dropped; kept entries are changed in place.
			if (apps.length() > 0) {
				entry.put("apps", apps);
				newArr.put(entry);
			}
		}
		if (save) {
			saveItems(newArr);
		} else {
			items = newArr;
		}
	}
	
	public final void removeTitle(final String title) throws JSONException {
		JSONArray newArr = new JSONArray();
		JSONArray current = getItems();
		int n = current.length();
		for (int i=0;i<n;i++) {
			JSONObject entry = current.getJSONObject(i);
			// Keep entries with another title
			if (!entry.getString("title").equals(title)) {
				newArr.put(entry);
			}
		}
		saveItems(newArr);
	}
	
	public final void addApp (final String titleStr, final String appStr, final JSONObject data) throws JSONException {
		// Clears appStr from every entry first, without saving; e.g. with [{title:"A",
		// apps:["x"]}], addApp("B", "x", d) drops A, then appends {title:"B", apps:["x"], data:d}.
		removeApp(appStr, false);
		JSONArray current = getItems();
		// Both locals refer to the same items array, so changes to foundB or to current edit the
		// list that is saved.
		JSONArray searched = getItems();
		int bn = searched.length();
		JSONObject foundB = null;
		for (int i=0;i<bn;i++) {
			JSONObject item = searched.getJSONObject(i);
			if (item.getString("title").equals(titleStr)) {
				foundB = item;
				break;
			}
		}
		if (foundB != null) {
			JSONArray al = foundB.getJSONArray("apps");
			al.put(appStr);
			foundB.put("data", data);
		} else {
			JSONObject entry = new JSONObject();
			entry.put("title", titleStr);
			entry.put("apps", new JSONArray());
			entry.put("data", data);
			entry.getJSONArray("apps").put(appStr);
			current.put(entry);
		}
		saveItems(current);
	}
	
}
