/*
 * Holds one shared token; hasToken treats null and empty as absent.
 */
package com.evlalor.cashew.item.box;

public final class BoxToken {

	public static String token = null;
	
	public static boolean hasToken () {
		return token != null && !token.equals("");
	}
	
}
