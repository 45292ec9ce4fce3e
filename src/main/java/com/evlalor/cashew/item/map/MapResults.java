/*
 * Holds the places parsed in one map load and the box the camera should show. The fragment appends
 * places in order and may remove some when filtering. bounds stays null unless updateBounds or the
 * caller sets it.
 */
package com.evlalor.cashew.item.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class MapResults {
    public static final class Place {
        public String title;
        public String address;
        public String imageUrl;
        public double latitude;
        public double longitude;
        public String detailUrl;
        public String data;
		/**
		 * Filled from the JSON tags array; the tag filter needs an exact, case-sensitive match.
		 */
		public List<String> tags = new ArrayList<String>();
    }

    List<Place> places = new ArrayList<Place>();
    LatLngBounds bounds = null;    

    public void addPlace(Place place) {
        places.add(place);
    }

	/**
	 * Type 2 with no places falls back to the location; if that is null too, bounds becomes null.
	 * Types outside 1 to 4 include nothing and also clear bounds, while type 3 leaves bounds
	 * unchanged.
	 */
	public void updateBounds(int centerType, Location location) throws JSONException {
		// 1 = current location, 2 = markers (or current location if there are none),
		// 3 = explicit bounding box, 4 = markers and current location
		boolean includePlaces = false;
		boolean includeLocation = false;
    	switch (centerType) {
    		case 1: includeLocation = true; break;
    		case 2: includePlaces = places.size() > 0; includeLocation = !includePlaces; break;
    		case 4: includeLocation = true; includePlaces = places.size() > 0; break;
    		case 3: return;
    	}
    	boolean include = false;    	
    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	if (includePlaces) {
            for (Place place : places) {
                builder.include(new LatLng(place.latitude, place.longitude));
            }
            include = places.size() > 0;
    	}
    	
    	if (includeLocation && location != null) {
    		builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
    		include = true;
    	}    	
    	
    	if (include) {
    		bounds = builder.build();
    	} else
    		bounds = null;
	}
}
