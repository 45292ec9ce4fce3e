/* Stand-in for Google Maps Android API v2 (renderer not available here): the map a MapView shows. */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Keeps the markers, map type, camera, listeners and the my-location layer of one MapView; draws nothing. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final MapView mapView;
    private final LinkedHashMap<String, Marker> markers = new LinkedHashMap<String, Marker>();
    private int nextMarkerId = 0;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    private boolean myLocationEnabled = false;
    private LocationSource locationSource;
    /** The source that was activated and not yet deactivated, or null. */
    private LocationSource activeSource;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        final String id = "m" + nextMarkerId++;
        Marker marker = new Marker(id, options, new Runnable() {
            public void run() {
                showInfoWindow(id);
            }
        });
        markers.put(id, marker);
        return marker;
    }

    /** For tests only (the real GoogleMap offers no way to list its markers): the markers shown, in the order added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers.values());
    }

    /** Removes every marker and the info window shown. */
    public void clear() {
        markers.clear();
        mapView.hideInfoWindow();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, mapView);
    }

    /** Nothing is drawn, so the camera goes straight to the end of the animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The location source is active while the layer is enabled and the MapView is resumed. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationLayer();
    }

    /** The last fix from the location source, or null while the my-location layer is off. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /** A replaced source that was active is deactivated first. */
    public void setLocationSource(LocationSource source) {
        locationSource = source;
        updateLocationLayer();
    }

    /** Activates or deactivates the location source to match the layer flag, the source and the view's state. */
    void updateLocationLayer() {
        LocationSource wanted = myLocationEnabled && mapView.isResumed() ? locationSource : null;
        if (activeSource == wanted)
            return;
        if (activeSource != null)
            activeSource.deactivate();
        activeSource = wanted;
        if (wanted != null)
            wanted.activate(myLocationListener);
    }

    private void showInfoWindow(String id) {
        final Marker marker = markers.get(id);
        // A marker removed by clear() has no window to show.
        if (marker == null)
            return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null)
                window = infoWindowAdapter.getInfoContents(marker);
        }
        mapView.showInfoWindow(window, new View.OnClickListener() {
            public void onClick(View v) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
    }

    /** Supplies the view of a marker's info window: the whole window, or else its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Told when the user taps a marker's info window. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
