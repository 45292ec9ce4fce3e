package com.evlalor.cashew.tool;

import org.json.JSONObject;

/**
 * Reads the backend's error shape, {"resultSet":{"error":{"code":N,"message":"..."}}}. A missing
 * answer (null) counts as error 42001.
 */
public final class JsonResults {
	/** Code reported for a missing answer or an error without a readable code. */
	private static final int NO_RESULT = 42001;

	public static boolean hasError(JSONObject json) {
		if (json == null)
			return true;
		JSONObject resultSet = json.optJSONObject("resultSet");
		return resultSet != null && resultSet.has("error");
	}

	public static int getErrorCode(JSONObject json) {
		if (json == null)
			return NO_RESULT;
		JSONObject resultSet = json.optJSONObject("resultSet");
		JSONObject error = resultSet != null ? resultSet.optJSONObject("error") : null;
		return error != null ? error.optInt("code", NO_RESULT) : NO_RESULT;
	}
}
