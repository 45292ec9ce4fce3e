/* Stand-in for Google Maps Android API v2 (renderer not available here): a marker on the map. */
package com.google.android.gms.maps.model;

/** A marker the map keeps, with the options it was added with. */
public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Runnable infoWindowShower;

    /** Made by GoogleMap.addMarker; infoWindowShower shows this marker's info window on its map. */
    public Marker(String id, MarkerOptions options, Runnable infoWindowShower) {
        this.id = id;
        this.options = options;
        this.infoWindowShower = infoWindowShower;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** For tests only (the real Marker offers no way to read its image and anchor): the options it was added with. */
    public MarkerOptions getOptions() {
        return options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /** Shows the info window, asking the map's info window adapter again for its view. */
    public void showInfoWindow() {
        infoWindowShower.run();
    }
}
