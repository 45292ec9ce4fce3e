package com.evlalor.cashew;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.map.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Helpers of the map page tests: the home list's "Map" row opens tt://mapMultiple/places (data in apps/1). */
public abstract class MapPage extends BackendTest {

    protected static final String PLACES = "GET /getItemContent/1/mapMultiple/places/0/0/ ";

    protected CashewActivity activity;

    /** Launches the app and taps the home list's "Map" row; waits for the markers. */
    protected void openMap() {
        activity = (CashewActivity) launch();
        openRow("Map");
        AppRunner.waitFor(() -> !map().getMarkers().isEmpty(), 10000);
    }

    /** Taps the row with this title in the current tab's list and waits for the map page. */
    protected void openRow(String title) {
        ListView list = (ListView) top().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof JSONObject && title.equals(((JSONObject) row).optString("title")))
                list.performItemClick(null, i, i);
        }
        AppRunner.waitFor(() -> top() instanceof MapFragment && map() != null, 10000);
    }

    /** The page on top of the current tab. */
    protected BaseCashewFragment top() {
        return activity.getTabAdapter().getCurrentTab().peek().fragment;
    }

    protected MapView mapView() {
        return top().getView() == null ? null : (MapView) top().getView().findViewById(R.id.mapview);
    }

    protected GoogleMap map() {
        return mapView() == null ? null : mapView().getMap();
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map().getMarkers())
            titles.add(marker.getTitle());
        return titles;
    }

    /** How many requests the backend logged that start with request. */
    protected int count(String request) {
        int n = 0;
        for (String line : server.getRequestLog())
            if (line.startsWith(request))
                n++;
        return n;
    }

    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device's location manager, as LocationHelper reaches it. */
    protected static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Whether the tab pager takes a finger down, i.e. starts a swipe. */
    protected boolean swipes() {
        long now = SystemClock.uptimeMillis();
        return activity.getViewPager().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** Builds the options menu as the window does and taps the item with this title; returns it. */
    protected MenuItem clickMenu(String title) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return item;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
