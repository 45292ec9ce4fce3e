package com.evlalor.cashew.tool;

import android.util.Base64;

/**
 * Base64 encoding on one line, as HTTP Basic credentials need it.
 */
public final class Base64Codec {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
