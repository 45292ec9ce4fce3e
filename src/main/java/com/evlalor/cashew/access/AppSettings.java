package com.evlalor.cashew.access;

/**
 * App-wide values shared with the settings screens.
 */
public final class AppSettings {
	/**
	 * Numeric value attached to launcher-wide analytics events (ServiceListActivity parses it as a
	 * long): the launcher id, read when this class is first used, which is after InitActivity has
	 * loaded the settings; "0" if they are not loaded.
	 */
	public static String eventValue = AppConfig.settings != null ? AppConfig.settings.launcherId : "0";
}
