/*
 * Shows the slideshow's images as a grid of rows with three thumbnails each. getCount rounds the
 * result count up to whole rows, getItem packs up to three consecutive results into an array with
 * null in any empty tail slot, and getView reuses a row's view holder and binds each slot through
 * bindThumbnail. Each slot shows a cached bitmap at once or queues a request on the base class's
 * sequential image loader, resizes its height from a WxH filename prefix after layout, and reports
 * its overall result index on click. The click handler calls the listener directly, so
 * setClickListener is expected before any thumbnail can be tapped.
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.cache.CacheStorage;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class GridSlideshowAdapter extends SlideshowAdapter {

    // predefine pattern
    private Pattern thumbnailSizePattern = Pattern.compile("[0-9]+x[0-9]+_.*");

    /**
     * Receives the image's index in the full result list, not the grid row.
     */
    public interface OnImageClickListener {
        void onImageClick(int position);
    }

    private OnImageClickListener clickListener = null;

    public GridSlideshowAdapter(String url, int index) {

        super(url, index);
    }

    public final void setClickListener(OnImageClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * Rows report as disabled, so the list does not select or click whole rows; taps go to each
     * thumbnail's own click listener.
     */
    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        return false;
    }

    @Override
    public final int getCount() {
        // Example: 7 results give ceil(7 / 3f) = ceil(2.33) = 3 rows; null or empty results give
        // 0.
        return (int) Math.ceil((results != null ? results.length() : 0) / 3f);
    }

    @Override
    public final Object getItem(int position) {
        JSONObject[] imageGroup = null;

        try {
            // Row 2 starts at result 6.
            int startPosition = position * 3;
            int numItems = results.length();

            imageGroup = new JSONObject[3];

            // The first slot must exist; if the index is out of range the JSONException is logged
            // and null is returned.
            imageGroup[0] = results.getJSONObject(startPosition);
            // With 7 results, row 2 becomes [result 6, null, null], and the null slots are hidden
            // by bindThumbnail.
            imageGroup[1] = startPosition + 1 < numItems ? results.getJSONObject(startPosition + 1) : null;
            imageGroup[2] = startPosition + 2 < numItems ? results.getJSONObject(startPosition + 2) : null;

        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            imageGroup = null;
        }

        return imageGroup;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }


    /**
     * Holds a row's three image views and three progress bars, found once when the row is inflated
     * and kept in its tag so recycled rows skip the lookups.
     */
    final class ThumbnailViewHolder {
        public ImageView image1;
        public ImageView image2;
        public ImageView image3;
        public ProgressBar progress1;
        public ProgressBar progress2;
        public ProgressBar progress3;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View rootView;

        try {

            ThumbnailViewHolder holder;

            // No view to reuse: inflate with attachToRoot false so the parent supplies layout
            // params without adding the row itself.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.slideshow_preview_item, parent, false);

                holder = new ThumbnailViewHolder();

                holder.image1 = (ImageView) rootView.findViewById(R.id.image_1);
                holder.image2 = (ImageView) rootView.findViewById(R.id.image_2);
                holder.image3 = (ImageView) rootView.findViewById(R.id.image_3);
                holder.progress1 = (ProgressBar) rootView.findViewById(R.id.loading_1);
                holder.progress2 = (ProgressBar) rootView.findViewById(R.id.loading_2);
                holder.progress3 = (ProgressBar) rootView.findViewById(R.id.loading_3);

                rootView.setTag(holder);
            } else {
                rootView = convertView;

                holder = (ThumbnailViewHolder) rootView.getTag();
            }


            JSONObject[] imageGroup = (JSONObject[]) getItem(position);

            // Overall index of the row's first image, e.g. row 2 passes 6, 7 and 8 to the three
            // slots.
            int offset = position * 3;

            bindThumbnail(holder.image1, holder.progress1, imageGroup[0], offset);
            bindThumbnail(holder.image2, holder.progress2, imageGroup[1], offset + 1);
            bindThumbnail(holder.image3, holder.progress3, imageGroup[2], offset + 2);


            return rootView;

        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        // Reached only when binding throws a JSONException.
        return null;
    }


    /**
     * Binds one slot; position is the image's index in the full result list and is what the click
     * listener receives.
     */
    private void bindThumbnail(final ImageView imageView, final ProgressBar progressBar, JSONObject thumb, final int position) throws JSONException {

        // An empty slot, or one without a "smallImage", hides both its image and its progress bar.
        if (thumb == null || !thumb.has("smallImage")) {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            // A recycled row's slot may have been empty.
            imageView.setVisibility(View.VISIBLE);
            // The grid loads only "smallImage".
            String smallUrl = thumb.getString("smallImage");

            // Same app-key and URL path that ImageLoadTask stores downloads under, so a thumbnail
            // fetched once is shown directly next time.
            String imagePath = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), smallUrl);

            if (CacheStorage.isCached(imagePath)) {
                imageView.setImageBitmap(CacheStorage.getBitmap(imagePath));
                progressBar.setVisibility(View.GONE);
            } else {
                // No smallUrl is set, so the loader skips the preview step and fetches only this
                // URL.
                ImageRequest imageRequest = new ImageRequest();
                imageRequest.url = smallUrl;
                imageRequest.imageView = imageView;
                imageRequest.progressBar = progressBar;

                enqueueImage(imageRequest);

                progressBar.setVisibility(View.VISIBLE);
                // Returning true consumes every touch on the visible progress bar.
                progressBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

            // reserve space
            final String filename = smallUrl.substring(smallUrl.lastIndexOf('/') + 1);

            // Only the last path segment is checked, e.g. ".../640x480_a.jpg" gives
            // "640x480_a.jpg", which matches.
            if (thumbnailSizePattern.matcher(filename).matches()) {

                // "640x480" splits into 640 and 480.
                final String sizeString = filename.substring(0, filename.indexOf("_"));
                String[] sizes = sizeString.split("x");
                final int originalWidth = Integer.parseInt(sizes[0]);
                final int originalHeight = Integer.parseInt(sizes[1]);
                // The view's width is known only after layout, so the height is set on the first
                // global layout and the listener then removes itself to run once.
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Keeps the original ratio: a 300-pixel-wide view with a 640x480 image
                        // gets 300 * 480 / 640 = 225 pixels, integer division truncating any
                        // fraction.
                        int height = imageView.getWidth() * originalHeight / originalWidth;
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = height;
                        imageView.setLayoutParams(params);
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });


            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onImageClick(position);
                }
            });
        }
    }
}
