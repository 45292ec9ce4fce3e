/*
 * Holds one app entry built from a server JSON object, with its owner details, flags and list of
 * AppUser members, and orders entries for display. Ordering reads the static sortKey and
 * sortOrder, so one setting applies to every comparison at once; set them before sorting a list,
 * not during. Equality uses only appId, so two entries with the same id match in lists even when
 * their other fields differ.
 */
package com.evlalor.cashew.launcher.apps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo implements Comparable {

	/**
	 * Shared by all instances; a value other than 0 or 1 makes compareTo return 0 for every pair,
	 * so a stable sort keeps the list order.
	 */
	public static int sortKey = 0; // 0 = Title, 1 = Last Used
	public static int sortOrder = 1; // 1 = ASC, -1 = DESC

    public int appId = -1;
    public String icon = "", iconBig = "";
    public String title = "";
    public Calendar lastConnection = null;
    public String description = "", ownerName = "", ownerEmail = "", tagline = "";
    public boolean admin = false, owner = false;
    public List<AppUser> users = new ArrayList<AppUser>();

    public AppInfo() { }

    @Override
    public boolean equals(Object o) {
        return (o instanceof AppInfo && this.appId == ((AppInfo) o).appId);
    }
    
    @Override
    public int compareTo(Object appInfo) {
    	AppInfo otherAppInfo = (AppInfo) appInfo;
    	int comparisonResult = 0;
    	// Titles compare after lowercasing, so "apple" comes before "Banana" with sortOrder 1, and
    	// -1 flips that.
    	if (sortKey == 0) {
    		// sort by app title
    		comparisonResult = sortOrder * (this.title.toLowerCase()).compareTo(otherAppInfo.title.toLowerCase());
    	} else if (sortKey == 1) {
    		// sort by last connection
    		if (this.lastConnection != null) {
    			// Null dates go last whatever sortOrder says: sortOrder scales only the date
    			// comparison, a null on this side gives 1, a null on the other gives -1, and two
    			// nulls give 1.
    			if (otherAppInfo.lastConnection == null)
    				comparisonResult = -1;
    			else
    				comparisonResult = sortOrder * this.lastConnection.compareTo(otherAppInfo.lastConnection);
    		} else {
    			comparisonResult = 1;
    		}
    	}
    	return comparisonResult;
    }

    /**
     * app_id is read with getInt, so a missing or non-numeric id throws JSONException; the text
     * fields fall back to empty strings when absent, and a null object keeps every default.
     */
    public AppInfo(JSONObject data) throws JSONException {
        this();

        if (data != null) {
            if (data.has("lastConnection")) {
                setLastConnection(data.getLong("lastConnection"));
            } else {
                this.lastConnection = null;
            }
            this.appId = data.getInt("app_id");
            this.icon = data.optString("icon");
            this.iconBig = data.optString("icon_big");
            this.title = data.optString("title");
            this.description = data.optString("description");
            this.ownerName = data.optString("owner_fullname");
            this.ownerEmail = data.optString("owner_email");
            this.tagline = data.optString("tagline");
            // Only the value 1 sets a flag; a missing key reads as 0.
            this.admin = data.optInt("is_admin") == 1;
            this.owner = data.optInt("is_owner") == 1;
            if (data.has("users")) {
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    this.users.add(new AppUser(users.getJSONObject(i)));
                }
            }
        }
    }

    public AppUser findUser(int userId) {
        AppUser foundUser = null;
        Iterator<AppUser> it = this.users.iterator();
        while (it.hasNext()) {
            AppUser user = it.next();
            if (user.userId == userId) {
                foundUser = user;
                break;
            }
        }
        return foundUser;
    }

    public void setLastConnection(long lastConnection) {
        Calendar lastConnectionCalendar = GregorianCalendar.getInstance();
        lastConnectionCalendar.setTimeInMillis(lastConnection);
        this.lastConnection = lastConnectionCalendar;
    }
}
