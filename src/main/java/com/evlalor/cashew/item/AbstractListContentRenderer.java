/*
 * Supplies the shared work for list renderers: subclasses fetch data and build item views, and
 * this base binds JSON values to text and image views. Images missing from the memory cache go
 * into a queue and load one at a time. Each background task starts the next one when it finishes,
 * and the loading flag stops a second chain from starting. Slash-separated key paths walk nested
 * JSON objects for both reads and writes. The listener waits until a dismissal has happened and
 * authorization passes, then asks for a refresh; when the source's auth service is logged out, it
 * closes the page and opens that service's tab.
 */
package com.evlalor.cashew.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabEntry;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.api.NetworkException;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.item.itemlist.ItemListAdapter;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for renderers to present data in a list.
 */
public abstract class AbstractListContentRenderer {

	/**
	 * Link span drawn bold and without underline; clicking still behaves like a plain URLSpan.
	 */
	protected class CustomURLSpan extends URLSpan {

		public CustomURLSpan(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		@Override
		public void onClick(View widget) {
			super.onClick(widget);
		}
	}

	/**
	 * Stored as a recycled view's tag, so tagId records which layout the view was inflated from.
	 */
	public class TagHolder {
		public int tagId;
	}

	public String configName;
	public String sourceUrl;
	public ItemListAdapter.RefreshCallback callback;
	
	/**
	 * True while a chain of ImageLoadTask runs; enqueueImage starts a new chain only when false,
	 * and the last task in a chain clears it.
	 */
	protected boolean loading;
	protected Bitmap bitmap = null;
	/**
	 * FIFO of requests waiting for the running chain; always taken from index 0.
	 */
	protected List<ImageRequest> pendingImages;
	protected LayoutInflater inflater;
	protected List<DataSetObserver> observers;
	protected ActivityResultCallback fragmentListener;
	/**
	 * Matches file names such as "640x480_photo.jpg", which lets bindImage size the view before
	 * the bitmap arrives.
	 */
	protected Pattern sizePattern;

	protected final class ImageLoadTask extends AsyncTask<ImageRequest, Boolean, Bitmap> {
		private ImageRequest task;

		@Override
		protected Bitmap doInBackground(ImageRequest... params) {
			loading = true;
			Bitmap result = null;
			try {
				task = params[0];
				// Keyed by app key and URL, the same key bindImage uses for its memory-cache
				// check.
				final String cacheFile = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), task.url);
				result = CacheStorage.getBitmap(cacheFile);
				// On a cache miss the image is downloaded, scaled to the portrait-based bitmap
				// width, and stored, so the next request for this URL skips the network.
				if (result == null) {
					if ((result = DataManager.loadBitmap(task.url)) != null) {
						result = UiUtils.scaleBitmapToWidth(result,
								ItemStyles.getImageWidth(task.target.getContext().getApplicationContext(), configName, true));
						CacheStorage.addBitmapToCache(cacheFile, result);
					}
				}
			} catch (CacheException e) {
				// A cache failure becomes a null result, so onPostExecute shows nothing but still
				// moves the queue on.
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The tag check drops results for views recycled to another URL since the request,
			// because bindImage sets both the view tag and the request tag to the URL.
			if ((result != null) && (task.target != null) && (task.target.getTag().toString().equals(task.tag))) {
				if (task.progress != null)
					task.progress.setVisibility(View.GONE);

				task.target.setVisibility(View.VISIBLE);

				if ((task.target instanceof ImageView)) {
					((ImageView) task.target).setImageBitmap(result);
				} else {
					// Targets that are not ImageViews get the bitmap as a dithered background.
					BitmapDrawable drawable = new BitmapDrawable(task.target.getContext().getResources(), result);
					drawable.setDither(true);
					UiUtils.setBackgroundCompat(task.target, drawable);
				}
			}
			// Runs on the UI thread and starts the next queued request; loading is cleared only
			// when the queue is empty, which lets enqueueImage start a fresh chain.
			if (pendingImages.size() > 0)
				new ImageLoadTask().execute(new ImageRequest[] { pendingImages.remove(0) });
			else
				loading = false;
		}
	}

	/**
	 * tag is compared with the target's tag at delivery; progress is optional and is hidden on
	 * success.
	 */
	protected final class ImageRequest {
		public String url;
		public String tag;
		public View progress = null;
		public View target;
	}

	public class RendererListener implements ActivityResultCallback
	{
		private boolean pendingLoad;
		
		@Override
		public void onActivityResult(BaseCashewFragment fragment, int requestCode, int resultCode, Intent data)
		{
		}

		@Override
		public final void onDismissed()
		{
			// Only marks that a refresh is owed; the refresh itself waits for the next fragment
			// change.
			pendingLoad = true;
		}

		@Override
		public final void onFragmentChanged(BaseCashewFragment fragment)
		{
			// The refresh fires once and then the flag clears; if authorization fails, the flag
			// stays set and checkAuthorized schedules the page swap.
			if (pendingLoad && checkAuthorized(fragment))
			{
				callback.onRefresh(false);
				pendingLoad = false;
			}
		}
	}

	private final class TitleHolder extends TagHolder {
		TextView titleView;
	}

	public AbstractListContentRenderer(ItemListAdapter.RefreshCallback callback, LayoutInflater inflater, String configName, String sourceUrl) {
		this.callback = callback;
		this.configName = configName;
		this.sourceUrl = sourceUrl;
		this.inflater = inflater;
		this.pendingImages = new ArrayList<ImageRequest>();
		this.loading = false;
		this.sizePattern = Pattern.compile("[0-9]+x[0-9]+_.*");
		this.observers = new ArrayList<DataSetObserver>();
		this.fragmentListener = new RendererListener();
	}

	/**
	 * Looks up an auth service by the URL type of sourceUrl; with no service, or one that is
	 * logged in, it returns true. Otherwise it posts the page change to a Handler on the current
	 * thread's looper and returns false right away, before that change runs.
	 */
	protected final boolean checkAuthorized(BaseCashewFragment fragment)
	{
		final AuthService authService = LinkLauncher.findItem(UrlUtils.getUrlType(this.sourceUrl));
		boolean authorized = true;
		if ((authService != null) && (!authService.isLoggedIn())) { //we are not logged in!
			final BaseCashewFragment f = fragment;
			final CashewActivity activity = (CashewActivity)fragment.getActivity();
			
			new Handler().post(new Runnable() { 
				public void run() { 
					TabStack stack = activity.getTabAdapter().findByKey(configName);
					TabEntry previous = null;
					// The entry below the current page is found before closePage; with one entry
					// or fewer it stays null, so the service tab is always added.
					if (stack.entries.size() > 1)
						previous = stack.get(stack.entries.size() - 2);

					f.closePage();
					
					// The service's tab is added only when the page underneath is not already one
					// of that service's fragments.
					if (previous == null || !authService.matchesFragment(previous.fragment)) {
						authService.addTab(activity, configName, sourceUrl);
					}
				} 
			});
			authorized = false;
		}

		return authorized;
	}

	public abstract void requestData(String url, JsonCallback callback);

	public abstract JSONArray loadItems(String url, JSONObject json);

	public abstract JSONObject loadJson(String url) throws NetworkException;

	public abstract boolean hasMore();

	public abstract void handleAction(Context context, JSONObject json);

	public abstract void configureMenu(Menu menu);

	public abstract boolean onMenuItemSelected(MenuItem item);

	public abstract View createItemView(View convertView, ViewGroup parent, JSONObject json) throws JSONException;

	public final void addObserver(DataSetObserver observer) {
		this.observers.add(observer);
	}

	public final void removeObserver(DataSetObserver observer) {
		this.observers.remove(observer);
	}

	public final ActivityResultCallback getListener() {
		return fragmentListener;
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public final boolean hasBitmap() {
		return this.bitmap != null;
	}

	protected final void bindText(TextView text, JSONObject json, String keyPath) {
		bindFirstAvailableText(text, json, new String[] { keyPath }, false);
	}

	protected final void bindHtmlText(TextView text, JSONObject json, String keyPath) {
		bindFirstAvailableText(text, json, new String[] { keyPath }, true);
	}

	/**
	 * Key paths are tried in order and the first non-empty value wins; the literal string "null"
	 * counts as missing. Newlines become <br/> because Html.fromHtml collapses them. If no path
	 * yields a value, the view is hidden.
	 */
	public final void bindFirstAvailableText(TextView text, JSONObject json, String[] keyPaths, boolean asHtml) {
		boolean foundValue = false;
		for (String keyPath : keyPaths) {
			String value = optStringAtPath(json, keyPath);
			
			if ("null".equals(value)) {
				value = null;
			}

			if ((value != null) && (!"".equals(value))) {
				text.setVisibility(View.VISIBLE);
				if (asHtml) {
					text.setText(Html.fromHtml(value.replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
					// Linkify returns true only when it added links; each URLSpan is then swapped
					// for a CustomURLSpan over the same range with the same flags.
					if (Linkify.addLinks(text, Linkify.WEB_URLS)) {	
						Spannable buffer = (Spannable) text.getText();
						URLSpan[] spans = buffer.getSpans(0, buffer.length(), URLSpan.class);
						for (URLSpan span : spans) {
							int start = buffer.getSpanStart(span);
							int end = buffer.getSpanEnd(span);
							int flags = buffer.getSpanFlags(span);
							buffer.removeSpan(span);
							buffer.setSpan(new CustomURLSpan(span.getURL()), start, end, flags);
						}
						text.setText(buffer);
						text.setLinksClickable(true);
					}
				} else {
					// Plain mode still parses markup through Html.fromHtml but adds no links.
					text.setText(Html.fromHtml(value.replace("\n", "<br/>")));
				}
				foundValue = true;
				break;
			}
		}

		if (!foundValue)
			text.setVisibility(View.GONE);
	}

	protected final void bindImage(ViewGroup container, ImageView imageView, ProgressBar progressBar,
			JSONObject json, String urlAttribute, boolean inBody) throws JSONException {
		String url = optStringAtPath(json, urlAttribute);

		// When UiUtils.isTruthy rejects the URL, the whole container is hidden and no load or
		// sizing happens.
		if (!UiUtils.isTruthy(url)) {
			container.setVisibility(View.GONE);
			return;
		} else {
			container.setVisibility(View.VISIBLE);
		}

		// The tag must be set before enqueueing, since delivery compares against it.
		imageView.setTag(url);
		// Only the memory cache is checked here; the disk cache and the network are tried later by
		// ImageLoadTask.
		final Bitmap image = CacheStorage.getBitmapFromMemoryCache(CacheStorage.getCacheFilePath(AppConfig.getAppKey(), url));
		if (image != null) {
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(image);
		} else {
			// INVISIBLE rather than GONE keeps the image's space in the layout while the progress
			// bar shows.
			imageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			ImageRequest jobRequest = new ImageRequest();
			jobRequest.url = url;
			jobRequest.progress = progressBar;
			jobRequest.target = imageView;
			jobRequest.tag = url;

			enqueueImage(jobRequest);
		}

		// file names of the form <width>x<height>_... carry the image size
		final String fileName = url.substring(url.lastIndexOf('/') + 1);
		// Example: "640x480_a.jpg" with a display width of 300 gives 640 > 300, so the height
		// becomes round(300/640*480) = 225 and the width becomes 300.
		if (sizePattern.matcher(fileName).matches()) {
			final String sizeString = fileName.substring(0, fileName.indexOf("_"));
			final String[] size = sizeString.split("x");
			final ViewGroup.LayoutParams params = imageView.getLayoutParams();

			int decodeWidth = Integer.parseInt(size[0]);
			int requestHeight = Integer.parseInt(size[1]);
			
			final int displayWidth = ItemStyles.getImageWidth(imageView.getContext().getApplicationContext(), this.configName, false);
			if (decodeWidth > displayWidth) {
				requestHeight = Math.round(((float)displayWidth / Float.parseFloat(size[0])) * Integer.parseInt(size[1]));
				decodeWidth = displayWidth;
			}
			
			final int orientation = container.getContext().getResources().getConfiguration().orientation;

			if ((inBody) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
				float ratio = (float)AppConfig.landscapeWidth / (float)AppConfig.portraitWidth;
				// In landscape body images, both sides are multiplied by
				// landscapeWidth/portraitWidth; the compound assignment truncates each result to
				// an int.
				decodeWidth *= ratio;
				requestHeight *= ratio;
			}
			
			params.width = decodeWidth;
			params.height = requestHeight;

			imageView.setLayoutParams(params);
		}
	}

	public void bindUrlVisibility(ImageView detailsIcon, JSONObject json) throws JSONException {
		if (!"".equals(json.optString("URL", ""))) {
			detailsIcon.setVisibility(View.VISIBLE);
		} else {
			detailsIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: "user/name" fetches the object "user", then optString("name", null). A missing
	 * intermediate object or leaf gives null.
	 */
	public static String optStringAtPath(JSONObject json, String keyPath) {
		String value = null;
		final String[] parts = keyPath.split("/");
		for (int i = 0; i < parts.length; ++i) {
			if (i == (parts.length - 1)) {
				value = json.optString(parts[i], null);
				break;
			}
			json = json.optJSONObject(parts[i]);
			if (json == null)
				break;
		}

		return value;
	}

	/**
	 * Follows the same walk as optStringAtPath but creates no objects, so a missing intermediate
	 * means nothing is written; put failures are logged and swallowed.
	 */
	public static void putAtPath(JSONObject json, String keyPath, String value) {
		final String[] parts = keyPath.split("/");
		for (int i = 0; i < parts.length; ++i) {
			if (i == (parts.length - 1)) {
				try {
					json.put(parts[i], value);
				} catch (JSONException e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}
				break;
			}
			json = json.optJSONObject(parts[i]);
			if (json == null)
				break;
		}
	}

	/**
	 * A recycled view is reused only if its TagHolder came from list_title; every non-null view
	 * passed in must carry a TagHolder tag. The title always shows the
	 * item_not_supported_by_renderer string.
	 */
	protected final View getTitleView(View currentView, ViewGroup parent) throws JSONException {
		TitleHolder holder = null;

		if ((currentView == null) || (((TagHolder) currentView.getTag()).tagId != R.layout.list_title)) {
			currentView = this.inflater.inflate(R.layout.list_title, parent, false);

			holder = new TitleHolder();
			holder.tagId = R.layout.list_title;
			holder.titleView = ((TextView) currentView.findViewById(R.id.title));
			currentView.setTag(holder);

			ItemStyles.applyCellTitleStyle(holder.titleView, this.configName, true, true);
		} else {
			holder = (TitleHolder) currentView.getTag();
		}

		holder.titleView.setText(R.string.item_not_supported_by_renderer);

		return currentView;
	}

	@TargetApi(11)
	private synchronized void enqueueImage(ImageRequest task) {
		this.pendingImages.add(task);
		if (!this.loading) {
			// Set here, on the UI thread, so the next request waits even before the task runs.
			this.loading = true;
			ImageLoadTask taskImpl = new ImageLoadTask();
			// From API 11 onward the thread-pool executor is named explicitly, but loads stay
			// sequential because each task starts the next only after it finishes.
			if (Build.VERSION.SDK_INT >= 11)
				taskImpl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ImageRequest[] { this.pendingImages.remove(0) });
			else
				taskImpl.execute(new ImageRequest[] { this.pendingImages.remove(0) });
		}
	}
}
