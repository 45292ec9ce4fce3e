/* Stand-in for Google Maps Android API v2 (renderer not available here): the view that holds a map. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A plain frame holding a GoogleMap; no map is drawn, only the info window view the adapter gives is shown.
 * Its owner forwards onCreate, onResume, onPause and onDestroy to it.
 */
public class MapView extends FrameLayout {
    private GoogleMap map;
    private boolean resumed = false;
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the map; nothing is restored from savedInstanceState, as no state is saved into it. */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null)
            map = new GoogleMap(this);
    }

    /** The map, or null before onCreate and after onDestroy. */
    public GoogleMap getMap() {
        return map;
    }

    public void onResume() {
        resumed = true;
        if (map != null)
            map.updateLocationLayer();
    }

    public void onPause() {
        resumed = false;
        if (map != null)
            map.updateLocationLayer();
    }

    public void onDestroy() {
        resumed = false;
        if (map != null) {
            map.updateLocationLayer();
            map.clear();
            map = null;
        }
    }

    boolean isResumed() {
        return resumed;
    }

    /** Shows window in the middle of the view in place of any other; a tap on it calls onClick. */
    void showInfoWindow(View window, View.OnClickListener onClick) {
        hideInfoWindow();
        if (window == null)
            return;
        if (window.getParent() != null)
            ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(onClick);
        addView(window, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        infoWindow = window;
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }
}
