/*
 * Holds the parts of a cached response (JSON body, URL, bitmap, headers and status code, which
 * starts at -1).
 */
package com.evlalor.cashew.api;

import android.graphics.Bitmap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Cached response container.
 */
public final class CachedResponse {
    public JSONObject json = null;
    public String url = null;
    public Bitmap bitmap = null;
    public Header[] headers = null;
    public int statusCode = -1;
}
