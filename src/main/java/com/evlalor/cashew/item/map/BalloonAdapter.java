package com.evlalor.cashew.item.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

final class BalloonAdapter implements GoogleMap.InfoWindowAdapter {
	final ImageView imageView;
	private final View view;
	private final TextView titleView;
	private final TextView textView;
	private final Pattern sizePattern;
	/**
	 * Held by reference and keyed by marker id, so places added to the map later are found without
	 * rebuilding the adapter.
	 */
	private HashMap<String, MapResults.Place> infos;

	public BalloonAdapter(Activity activity, HashMap<String, MapResults.Place> infos) {
		// Matches names such as "120x80_pin.png", where the digits before "x" are the width and
		// the digits after it, up to "_", are the height.
		sizePattern = Pattern.compile("[0-9]+x[0-9]+_.*");
		// Inflated once with no parent and returned for every marker, so each call must reset the
		// visibility of all three views.
		view = activity.getLayoutInflater().inflate(R.layout.map_balloon, null);
		titleView = (TextView) view.findViewById(R.id.title);
		textView = (TextView) view.findViewById(R.id.text);
		imageView = (ImageView) view.findViewById(R.id.image);
		this.infos = infos;
	}

	@Override public final View getInfoWindow(Marker marker) {
		if (marker.getTitle() != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(marker.getTitle());
		} else titleView.setVisibility(View.GONE);
		if (marker.getSnippet() != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(marker.getSnippet());
		} else textView.setVisibility(View.GONE);
		// Places are keyed by marker.getId(); with no entry the image is hidden.
		MapResults.Place info = infos.get(marker.getId());
		if (info != null) {
			final String url = info.imageUrl;
			if (UiUtils.isTruthy(url)) {
				// Takes the text after the last '/'; with no '/', lastIndexOf gives -1 and the
				// whole URL is used.
				final String filename = url.substring(url.lastIndexOf('/') + 1);
				// File names of the form "<width>x<height>_..." carry the image size
				if (sizePattern.matcher(filename).matches()) {
					// "120x80_pin.png" becomes "120x80", then ["120", "80"], giving width 120 and
					// height 80.
					final String[] dimens = filename.substring(0, filename.indexOf("_")).split("x");
					imageView.getLayoutParams().width = Integer.parseInt(dimens[0]);
					imageView.getLayoutParams().height = Integer.parseInt(dimens[1]);
				} else {
					imageView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				}
				Bitmap bitmap = null;

				if (url.startsWith("tt://")) {
					// getBitmap is passed false here and true in the background load.
					AuthService item = LinkLauncher.findItem(UrlUtils.getUrlType(url));
					if (item != null) bitmap = item.getBitmap(url, false);
				} else {
					// loadImage computes the same path, so a bitmap it caches is found here when
					// the balloon is redrawn.
					String path = CacheStorage.getCacheFilePath(AppConfig.getAppKey(),
					                                            url);
					bitmap = CacheStorage.getBitmap(path);
				}

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else {
					// On a miss the image stays hidden until the background load finishes and
					// calls marker.showInfoWindow().
					imageView.setVisibility(View.GONE);
					BalloonData data = new BalloonData();
					data.url = url;
					data.marker = marker;
					new ImageLoadTask().execute(new BalloonData[]{data});
				}

			} else imageView.setVisibility(View.GONE);
		} else imageView.setVisibility(View.GONE);
		return view;
	}

	/** Never reached: getInfoWindow always gives the whole window. */
	@Override public final View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Carries the URL and the marker to the task in the single array that execute takes.
	 */
	final class BalloonData {
		String url;
		Marker marker;
	}

	final class ImageLoadTask extends AsyncTask {
		/**
		 * Set in loadImage on the worker thread, read in onPostExecute and then cleared.
		 */
		private Marker marker;

		@Override protected final Object doInBackground(Object[] params) {
			return loadImage((BalloonData[]) params);
		}

		@Override protected final void onPostExecute(Object result) {
			Bitmap bmp = (Bitmap) result;
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
				imageView.setVisibility(View.VISIBLE);
				// Makes the map call getInfoWindow again, which for a non-tt URL now hits the
				// cache filled by loadImage.
				marker.showInfoWindow();
			} else {
				// The balloon already shows no image; drawing it again would start another load.
				imageView.setVisibility(View.GONE);
			}
			marker = null;
		}

		/**
		 * Only the first element is read.
		 */
		private Bitmap loadImage(BalloonData... params) {
			marker = params[0].marker;
			Bitmap bitmap = null;
			String url = params[0].url;
			if (url.startsWith("tt://")) {
				AuthService item = LinkLauncher.findItem(UrlUtils.getUrlType(url));
				if (item != null) {
					bitmap = item.getBitmap(url, true);
				}
			} else if (UiUtils.isTruthy(url)) {
				String path = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), url);
				bitmap = CacheStorage.getBitmap(path);
				if (bitmap == null) {
					try {
						// On a CacheException the bitmap stays null, so onPostExecute leaves the
						// image hidden.
						bitmap = DataManager.loadBitmap(url);
						if (bitmap != null) {
							CacheStorage.addBitmapToCache(path, bitmap);
						}
					} catch (CacheException ignored) {}
				}
			}
			return bitmap;
		}
	}

}
