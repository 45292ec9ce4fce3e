/*
 * Shows the places of one page as markers on a Google map, in a fragment that forwards its
 * lifecycle calls to the MapView. Each load runs in a LoadMarkersTask. Off the main thread it
 * picks a pin image, gets the page JSON from the cache, the network or an item-specific loader,
 * builds MapResults, filters them by the search bar's query and tag, and adds distance labels.
 * Back on the main thread it replaces all markers and moves the camera. The fragment is also the
 * map's location source and passes on fixes from LocationHelper; the first fix while online starts
 * a load, and the flags needsReload, cachedLoaded, filterChanged and locationPending decide
 * whether a load reads the cache or the network.
 */
package com.evlalor.cashew.item.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crash.report.CrashReporter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.filterbar.FilterBar;
import com.evlalor.cashew.filterbar.FilterListener;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.tool.LocationHelper;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MapFragment extends BaseCashewFragment implements LocationSource {
    private MapView mapView;
    private GoogleMap map;
	private Handler handler;
	/**
	 * Set by the search bar, and null means no text filtering; filterPlaces reads it on the
	 * background thread.
	 */
	private String searchQuery = null;
	private String tagFilter = null;
	/**
	 * Once a search or tag filter has run, an offline load reuses the cached JSON instead of
	 * reporting a connection error.
	 */
	private boolean filterChanged = false;
	/**
	 * Maps a marker id to its place so the balloon adapter and the info-window click can find the
	 * place data; it is rebuilt on each successful load.
	 */
	private HashMap<String, MapResults.Place> markerPlaces;
	private FilterBar searchBar;
	private LocationListener locationListener = null;
	/**
	 * Handed over by the map in activate and cleared in deactivate; locationListener forwards
	 * fixes only while it is set.
	 */
	private LocationSource.OnLocationChangedListener locationCallback = null;

	/**
	 * One-shot flag: only the first location fix that arrives while the network is up starts a
	 * load with that fix.
	 */
	protected boolean locationPending = true;
	/**
	 * True until a load finishes and again after each pause; while true, a load tries the cached
	 * JSON before the network.
	 */
	private boolean needsReload = true;

	/**
	 * Stores the tab key, the page URL (under kwUrl, read back as title) and the page arguments as
	 * fragment arguments, so they survive when the framework re-creates the fragment.
	 */
	public static MapFragment newInstance(String id, String title, Bundle pageArgs) {
		MapFragment f = new MapFragment();
		Bundle args = new Bundle();
		args.putString("kwTabKey", id);
		args.putString("kwUrl", title);
		args.putBundle("bundle_data",pageArgs);
		f.setArguments(args);
		return f;
	}

	public MapFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
      	super.onCreate(savedInstanceState);

      	setHasOptionsMenu(true);
      	pageKey = getArguments().getString("kwTabKey");
	  	title = getArguments().getString("kwUrl");
	  	pageArgs = getArguments().getBundle("bundle_data");

	  	handler = new Handler();
	  	markerPlaces = new HashMap<String, MapResults.Place>();
	  	
	  	// Created once per fragment, so removeUpdates in deactivate gets the same listener
	  	// instance that requestUpdates got in activate.
	  	locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
            	if (MapFragment.this.locationCallback != null)
            		MapFragment.this.locationCallback.onLocationChanged(location);
            	// The flag is cleared before the task starts, so a burst of fixes starts only one
            	// load.
            	if (locationPending && DataManager.isNetworkAvailable(getActivity())) {
            		locationPending = false;
            		new LoadMarkersTask().execute(location);
            	}
            }
	
            public void onProviderDisabled(String provider) {
            	String msg = "Location provider disabled: " + provider;
            }
	
            public void onProviderEnabled(String provider) {
            		String msg = "Location provider enabled: " + provider;
            }
	
            public void onStatusChanged(String provider, int status, Bundle extras) {
            	String msg = "Location provider status changed: " + provider + " / " + status;
            }
        };
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.map, container, false);
		applyTableBackground();
		
		// The MapView works only if it receives the host's lifecycle calls: onCreate here, and
		// onResume, onPause and onDestroy below.
		mapView = (MapView) contentView.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
		
		// Initialise the camera and bitmap factories of the maps library
		try {
        	Context context = getActivity().getApplicationContext();
        	// A failure here is only logged; getMap below decides whether the page shows a map.
        	MapsInitializer.initialize(context);
        } catch (GooglePlayServicesNotAvailableException e) {
        	e.printStackTrace();
        	CrashReporter.logException(e);
        }

		map = mapView.getMap();
		// Without Maps services there is no map: the page stays empty.
		if (map == null) {
			fadeIn();
			return contentView;
		}
		// Type 1 is the normal road map; the menu switches between it and type 2, satellite.
		map.setMapType(1);
		map.setMyLocationEnabled(true);

		UiSettings settings = map.getUiSettings();
		settings.setAllGesturesEnabled(true);

		// Custom balloons for the markers
		BalloonAdapter mapBalloons = new BalloonAdapter(getActivity(), markerPlaces);
		map.setInfoWindowAdapter(mapBalloons);

		// Open the details page of the place behind a marker
		GoogleMap.OnInfoWindowClickListener markerListener = new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(final Marker marker) {
				// Puts the lookup and the page launch on the main thread's queue instead of
				// running them inside the map's callback; markerPlaces holds every marker added in
				// onPostExecute.
				handler.post(new Runnable() {
					@Override
					public void run() {
						MapResults.Place place = markerPlaces.get(marker.getId());
						Bundle bundle = new Bundle();
						bundle.putString("data", place.data);
						LinkLauncher.openUri(getActivity(),
								pageKey, place.detailUrl, "details", bundle, false);								
					}
				});
			}
		};
		map.setOnInfoWindowClickListener(markerListener);
		
		// Center on the last known location
		Location lastLocation = map.getMyLocation();
		// The map's own layer may not have a fix yet when the view is created, so the helper's
		// last known location is tried next; with neither, the camera stays at its default
		// position.
		if (lastLocation == null) {
			LocationHelper locationHelper = LocationHelper.getInstance();
			if (locationHelper != null)
				lastLocation = locationHelper.getLastKnownLocation();
		}
		if (lastLocation != null) {
			CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(),
				lastLocation.getLongitude()));
			map.moveCamera(update);
		}
		
		// Init search bar
		ViewGroup filter = (ViewGroup) contentView.findViewById(R.id.filter);
		// Raises the filter bar above its siblings so the map view does not cover it.
		filter.getParent().bringChildToFront(filter);
		searchBar = new FilterBar(handler, filter, title);
		// Listeners are attached only when the bar is active. Each search or tag choice records
		// its value and starts a new load, and filterPlaces applies the value.
		if (searchBar.isActive())
			searchBar.listener = new FilterListener() {
				public boolean onSearch(String query) {
					filterChanged = true;
					searchQuery = query;					
					new LoadMarkersTask().execute(map.getMyLocation());
					return true;
				}
				public boolean onFilter(String tag) {
					filterChanged = true;
					tagFilter = tag;					

					new LoadMarkersTask().execute(map.getMyLocation());
					return true;
				}
			};
		
		// A new view starts with no filters, even when the fragment object is reused.
		tagFilter = null;
		searchQuery = null;
		
		searchBar.applyTheme(pageKey);
		fadeIn();			
		return contentView;
	}

	@TargetApi(11)
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();		
		if (map == null)
			return;
		// Registering this fragment as the source makes the map call activate, which starts
		// location updates; onPause undoes both.
		map.setLocationSource(this);
        map.setMyLocationEnabled(true);
		
		// Disable swipe to allow map scrolling
		CashewActivity.getInstance().getViewPager().setSwipeAllowed(false);
		
		// Load if a reload is pending or the network is available
		if (needsReload || DataManager.isNetworkAvailable(getActivity())) {
			// Loads when the last result is stale or the network is up. On API 11 and newer the
			// thread pool executor is used, because plain execute there runs tasks one after
			// another on a single thread.
			LoadMarkersTask task = new LoadMarkersTask();
			if (Build.VERSION.SDK_INT >= 11)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map.getMyLocation());
			else
				task.execute(map.getMyLocation());
		}		
	}

    @Override
    public void onPause() {
		super.onPause();
		mapView.onPause();
		if (map == null)
			return;
		// Turning off the layer and the source makes the map call deactivate, which stops the
		// helper's updates while paused.
		map.setMyLocationEnabled(false);
		map.setLocationSource(null);
    	// Marks the markers stale, so the next resume reads the cache first and then reloads.
    	needsReload = true;
		// Restores page swiping, which onResume turned off so that drags pan the map.
		CashewActivity
				.getInstance().getViewPager().setSwipeAllowed(true);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		mapView.onDestroy();
		System.gc();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem twitterMapMode;
		// The map-mode item is titled with the mode it switches to: satellite while the map shows
		// type 1, map while it shows type 2. Ids 1 and 2 are the ones onOptionsItemSelected acts
		// on.
		if (map != null && map.getMapType()==2) {
			twitterMapMode = menu.add(Menu.NONE, 1, 2, R.string.map_mode_map);
		} else {
			twitterMapMode = menu.add(Menu.NONE, 1, 2, R.string.map_mode_satellite);
		}
		twitterMapMode.setIcon(R.drawable.ic_menu_map);
		twitterMapMode.setShowAsAction(Menu.NONE);
		// Without a map (no Maps services) there is no mode to switch nor places to search.
		twitterMapMode.setVisible(map != null);

		String urlType = UrlUtils.getUrlType(title);
		// Only pages whose URL type is mapMultiple get a button that opens the same URL as a list.
		if (urlType.equals("mapMultiple")) {
			MenuItem twitterList = menu.add(Menu.NONE, 2, 3, R.string.map_list);
			twitterList.setIcon(R.drawable.ic_menu_list);
			twitterList.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// The search action view is handed to the filter bar, and the bar's listener then starts
		// the loads.
		boolean showSearch = map != null && UrlUtils.isSearchUrl(title);
		if (showSearch) {
			MenuItem twitterSearch = menu.add(Menu.NONE, 0, 1, R.string.menu_search);
			twitterSearch.setIcon(R.drawable.ic_menu_search);
			twitterSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			twitterSearch.setActionView(R.layout.actionbar_search);
			searchBar.bindSearch(twitterSearch.getActionView());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Id 2 opens the page URL as a details page. Id 1 switches between types 1 and 2 and
		// retitles the item to the other mode; it is hidden when map is null, so map is set
		// whenever it is picked.
		switch (item.getItemId()) {
			case 2:
				LinkLauncher.openUri(getActivity(), pageKey, title, "details", null, false);
				return true;
			case 1:
				if (map.getMapType()==2) {
					map.setMapType(1);
					item.setTitle(R.string.map_mode_satellite);
				} else {
					map.setMapType(2);
					item.setTitle(R.string.map_mode_map);
				}
				return true;
			default:
				break;
		}
		return false;
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener callback) {
		// The map calls this when its location layer is enabled with this fragment as source. The
		// callback is stored first so locationListener can forward to it, and the last known fix
		// is passed on at once, before any update arrives.
		this.locationCallback = callback;
		LocationHelper locationHelper = LocationHelper.getInstance();
		// Without a location helper the map gets no fixes.
		if (locationHelper == null)
			return;
		Location lastLocation = locationHelper.getLastKnownLocation();
		if (lastLocation != null)
			callback.onLocationChanged(lastLocation);
		locationHelper.requestUpdates(locationListener, 5000, 10);
	}

	@Override
	public void deactivate() {
		// The map calls this when the layer or the source is turned off; clearing the callback
		// stops further fixes from being forwarded.
		LocationHelper locationHelper = LocationHelper.getInstance();
		if (locationHelper != null)
			locationHelper.removeUpdates(locationListener);
		this.locationCallback = null;
	}

	@SuppressLint("DefaultLocale")
	private final class LoadMarkersTask extends AsyncTask<Location, Integer, MapResults> {
        private Bitmap pinIcon = null;
        private float pinOffsetX;
        private float pinOffsetY;
        private boolean cachedLoaded;
        private boolean connectionError = false;
        private AuthService parser;

        @Override
        protected MapResults doInBackground(Location... locations) {
            return loadPlaces(locations);
        }

		@Override
		protected void onPostExecute(MapResults result) {
			// Every finished load clears the stale flag, so the chained reload below goes to the
			// network rather than the cache.
			needsReload = false;
			// A null result means no data, a JSON error or a cache error; connectionError
			// separates an offline load with no filter applied yet from the other failures.
			if (result == null || map == null) {
				FragmentActivity activity = getActivity();
				if (connectionError)
					Toast.makeText(activity, R.string.connection_required, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show();					
				return;
			}

			// Markers and their map entries are cleared together, so no marker id maps to a place
			// from an older load.
			map.clear();
			markerPlaces.clear();
			for (MapResults.Place place : result.places) {
				MarkerOptions markerOpts = new MarkerOptions();
				markerOpts.position(new LatLng(place.latitude, place.longitude));
				markerOpts.title(place.title);
				markerOpts.snippet(place.address);
				markerOpts.icon(BitmapDescriptorFactory.fromBitmap(pinIcon));
				// The anchor fractions from loadPlaces put the pin's tip, not the image centre, on
				// the place's coordinates.
				markerOpts.anchor(pinOffsetX, pinOffsetY);
				Marker marker = map.addMarker(markerOpts);
				markerPlaces.put(marker.getId(), place);
			}

			if (result.bounds != null) {
				CameraUpdate update;
				// A box whose corners are equal, such as one with a single place, has no extent to
				// fit, so the camera zooms to level 15 on that point. The padding keeps edge
				// markers off the screen border.
				if (!result.bounds.northeast.equals(result.bounds.southwest)) {
					int padding = UiUtils.scaleDimension(20);
					update = CameraUpdateFactory.newLatLngBounds(result.bounds, padding);
				} else {
					update = CameraUpdateFactory.newLatLngZoom(result.bounds.northeast, 15);
				}
				map.animateCamera(update);
				
				String msg = "bounds:" + result.bounds.toString();
			}
			
			// Make sure that each successive update comes from server, not cache
			if (cachedLoaded && DataManager.isNetworkAvailable(getActivity()))
				new LoadMarkersTask().execute(map.getMyLocation());
		}

        /**
         * Runs on the background thread. The first location, if any, is used for parsing, for the
         * bounds and for the distance labels.
         */
        private MapResults loadPlaces(Location... locations) {
            Location location = null;
            if (locations.length > 0) location = locations[0];

            cachedLoaded = false;
            // If a loader is found for the URL type, it both fetches and parses the data;
            // otherwise the generic resultSet format below is read.
            parser = LinkLauncher.findItem(UrlUtils.getUrlType(title));

            try {
                JSONObject data = null;
                String urlKey = CacheStorage.getJsonPath(AppConfig.getAppKey(), title);

                // Load the pin image
                float density = UiUtils.getScaleFactor();
                float centerX = 0, centerY = 0;

                // Check if app-specific pin is requested
                JSONObject appConfigPin;
                appConfigPin = AppConfig.getPins();

                String pinUrl;
                // The app-configured pin is used when its URL is truthy and its bitmap is in the
                // cache, with its centre offsets scaled by screen density. Otherwise the bundled
                // pin and its own offsets replace it.
                if (appConfigPin != null && UiUtils.isTruthy(pinUrl=appConfigPin.getString("url"))) {
                    pinIcon = CacheStorage.getBitmap(CacheStorage.getCacheFilePath(AppConfig.getAppKey(), pinUrl));
                    centerX = appConfigPin.getInt("centerOffset_x") * density;
                    centerY = appConfigPin.getInt("centerOffset_y") * density;
                }

                // Load default pin image
                if (pinIcon == null) {
                    pinIcon = CacheStorage.getResourceBitmap(R.drawable.default_pin);
                    centerX = 17 * density;
                    centerY = -30 * density;
                }

                // Turns the pin tip's pixel offset from the image centre into anchor fractions.
                // Example at density 1 with a 34 by 60 pixel pin: x = (17 − 17) / 34 = 0 and y =
                // (30 − (−30)) / 60 = 1, so the anchor is the image's bottom-left corner.
                float pinWidth = pinIcon.getWidth();
                float pinHeight = pinIcon.getHeight();
                pinOffsetX = (pinWidth/2.0f - centerX) / pinWidth;
                pinOffsetY = (pinHeight/2.0f - centerY) / pinHeight;

                // Only a stale page, meaning the first load or the first after a pause, reads the
                // cached JSON; later loads go straight to the network.
                if (needsReload) {
                    data = CacheStorage.getJson(urlKey);
                    if (data != null) cachedLoaded = true;
                }

                // Otherwise, try grabbing across network
                if (data == null) {
                    // Both branches write the fetched JSON back under the same key, so later cache
                    // reads and the offline filter fallback see the newest data. A 304 reply means
                    // the cached copy is still current, so that copy is read instead.
                    if (DataManager.isNetworkAvailable(getActivity().getApplicationContext())) {
                    	String pageId = CacheStorage.getJsonPath(AppConfig.getAppKey(), title);
                    	if (parser == null) {
                    		CachedResponse result = DataManager.getItem(title);
                            if (result.statusCode == 304) {
                                data = CacheStorage.getJson(pageId);
                            } else {
                                data = result.json;
                                CacheStorage.addJsonToCache(pageId, data);
                            }
                    	}
                    	else {
                        data = parser.loadAuthData(title);
                        CacheStorage.addJsonToCache(pageId, data);
                        }
                    } else {
                    	// When offline after a filter change, the cached JSON is reused so the
                    	// filter still works; otherwise connectionError tells onPostExecute to ask
                    	// for a connection.
                    	if (filterChanged)
                    		data = CacheStorage.getJson(urlKey);
                    	else
                    		connectionError = true;
                    }
                }

                // If no source gave data, the result is null and onPostExecute reports an error.
                if (data == null) return null;
                
                MapResults result = null;
                if (parser != null) {
                	result = parser.findItem(data, location);
                } else {
	                result = new MapResults();
	                
	                JSONObject resultSet = data.getJSONObject("resultSet");
	                JSONArray places = resultSet.getJSONArray("results");
	                for (int i = 0; i < places.length(); i++) {
	                    JSONObject placeJson = places.getJSONObject(i);
	
	                    // Places without both coordinates cannot be placed on the map, so they are
	                    // skipped.
	                    if (!placeJson.has("lat") || !placeJson.has("lng")) {
	                        continue;
	                    }
	
	                    MapResults.Place place = new MapResults.Place();
	                    place.title = placeJson.optString("title");
	                    place.address = placeJson.optString("address");
	                    place.imageUrl = placeJson.optString("image");
	                    place.detailUrl = placeJson.optString("URL");
	                    // intent_data defaults to null while the other strings default to empty;
	                    // it is passed as the data extra when the place is opened.
	                    place.data = placeJson.optString("intent_data", null);
	                    place.latitude = placeJson.optDouble("lat");
	                    place.longitude = placeJson.optDouble("lng");
	                    
	                    JSONArray tags = placeJson.optJSONArray("tags");
	                    if (tags != null) {
	                    	int tagsLength = tags.length();
	                    	for (int j = 0; j < tagsLength; j++)
	                    		place.tags.add(tags.getString(j));
	                    }
	                    
	                    result.addPlace(place);
	                }
	                
	                // Without item_options, bounds stays null and onPostExecute leaves the camera
	                // where it is.
	                JSONObject options = null;
					if (resultSet.has("item_options")) {
						options = resultSet.getJSONObject("item_options");
					}
					
					if (options != null) {
						// Determine bounding box
						int centerType = options.optInt("center_type", 2);
						if (centerType == 3) {
							PointF center = new PointF((float)options.getDouble("center_lat"), (float)options.getDouble("center_lng"));
							PointF span = new PointF((float)options.getDouble("span_lat"), (float)options.getDouble("span_lng"));
							LatLng southwest = new LatLng(center.x - span.x, center.y - span.y);
							LatLng northeast = new LatLng(center.x + span.x, center.y + span.y);
							result.bounds = new LatLngBounds(southwest, northeast);
						}
						else {
							result.updateBounds(centerType, location);
						}
					}
                }

                // Filtering and distance labels apply to both the item loader's result and the
                // generic one.
                filterPlaces(result);
                addDistanceLabels(result, location);
                return result;

            } catch (JSONException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
                return null;
            } catch (CacheException e) {
                return null;
            }
        }
        
		@SuppressLint("DefaultLocale")
		private void filterPlaces(MapResults result) {
			List<MapResults.Place> places = result.places;
			for (int i = 0; i < places.size(); i++) {
				MapResults.Place place = places.get(i);
				
				if (tagFilter != null) {
					if (!place.tags.contains(tagFilter)) {
						places.remove(i);
						i--;
						continue;
					}
				}
				
				if (searchQuery != null) {
					boolean matched = false;
					for (String term : searchQuery.toLowerCase().split(" ")) {
						if (place.title.toLowerCase().contains(term) || place.address.toLowerCase().contains(term)) {
							matched = true;
							break;
						}
					}
					
					if (!matched) {
						places.remove(i);
						i--;
						continue;
					}
				}
			}
		}

		/**
		 * Without a location from the task, the helper's last known fix is used; with neither,
		 * addresses stay unlabeled. The label goes in front of the marker's snippet: 850 m gives
		 * "(850m) " and 2345 m gives "(2.3km) ".
		 */
		private void addDistanceLabels(MapResults result, Location location) {
		    if (location == null) {
		        LocationHelper locationHelper = LocationHelper.getInstance();
		        if (locationHelper != null)
		            location = locationHelper.getLastKnownLocation();
		    }

		    if (location != null) {
		        for (MapResults.Place place : result.places) {
		            float[] results = new float[1];
		            Location.distanceBetween(location.getLatitude(), location.getLongitude(), place.latitude, place.longitude, results);
		            float distance = results[0];
		            String label;
		            if (distance < 1000) {
		                label = "(" + Math.round(distance) + "m) ";
		            } else {
		                DecimalFormat fmt = new DecimalFormat("#.#");
		                label = "(" + fmt.format(distance/1000f) + "km) ";
		            }

		            place.address = label + place.address;
		        }
		    }
		}
    }
}
