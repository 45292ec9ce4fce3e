package com.evlalor.cashew.item.itemlist;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Listener for location updates.
 *
 */
final class LocationUpdateListener implements LocationListener {

    /**
     * The fragment is kept so each update reaches its current adapter.
     */
    final ItemListFragment fragment;

    /**
     * Creates a new instance.
     *
     * @param fragment The fragment to set the updated list location on.
     */
    LocationUpdateListener(final ItemListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces the adapter's location. Provider and status changes are ignored.
        fragment.adapter.setLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // No-op
    }

    @Override
    public void onProviderEnabled(String provider) {
        // No-op
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // No-op
    }

}
