package com.evlalor.cashew.tool;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Single access point to the device location, over the providers the LocationManager has
 * enabled. Without location permission no fix is found and no updates come.
 */
public final class LocationHelper {
	private static final String TAG = "LocationHelper";
	/** A fix older than this (ms) is not recent. */
	private static final long RECENT_AGE = 10 * 60 * 1000;

	private static LocationHelper instance = null;

	private final LocationManager manager;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();

	private LocationHelper(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationHelper getOrCreateInstance(Context context) {
		if (instance == null)
			instance = new LocationHelper(context.getApplicationContext());
		return instance;
	}

	/** Null until getOrCreateInstance has run. */
	public static LocationHelper getInstance() {
		return instance;
	}

	/** Removes every listener registered through requestUpdates. */
	public static void stopAllUpdates() {
		if (instance != null) {
			for (LocationListener listener : new ArrayList<LocationListener>(instance.listeners))
				instance.removeUpdates(listener);
		}
	}

	/** The newest last known fix of the enabled providers, or null. */
	public Location getLastKnownLocation() {
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (SecurityException e) {
				Log.w(TAG, "No permission for " + provider, e);
			}
		}
		return best;
	}

	/** The last known fix if it is at most RECENT_AGE old, else null. */
	public Location getRecentLocation() {
		Location location = getLastKnownLocation();
		return location != null && System.currentTimeMillis() - location.getTime() <= RECENT_AGE ? location : null;
	}

	/** Registers the listener with every enabled provider; call from a thread with a Looper. */
	public void requestUpdates(LocationListener listener, long minTimeMs, float minDistanceM) {
		for (String provider : manager.getProviders(true)) {
			try {
				manager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
			} catch (SecurityException e) {
				Log.w(TAG, "No permission for " + provider, e);
			}
		}
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeUpdates(LocationListener listener) {
		manager.removeUpdates(listener);
		listeners.remove(listener);
	}
}
