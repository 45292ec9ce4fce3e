/*
 * Holds one member of an app, parsed from a JSON object whose user_id is required, since getInt
 * throws if it is absent, while name, email and the two flags (set only by the value 1) default
 * when missing.
 */
package com.evlalor.cashew.launcher.apps;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUser {

    public int userId = -1;
    public String fullName = "";
    public String email = "";
    public boolean admin = false, owner = false;

    public AppUser() { }
    public AppUser(JSONObject data) throws JSONException {
        this();

        if (data != null) {
            this.userId = data.getInt("user_id");
            this.fullName = data.optString("fullname");
            this.email = data.optString("email");
            this.admin = data.optInt("is_admin") == 1;
            this.owner = data.optInt("is_owner") == 1;
        }
    }
    
}
