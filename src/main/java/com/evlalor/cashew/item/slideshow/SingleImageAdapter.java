/*
 * Shows one image per page, with an optional caption, for a result list that may hold one entry.
 * getView inflates a fresh view on every call, captions it from "title", and either shows the
 * large "image" from cache or queues it together with "smallImage" so the base loader can show the
 * small image first. The dragged listener is copied into each view as it is built, so views made
 * before setImageDraggedListener keep the previous value.
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.cache.CacheStorage;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleImageAdapter extends SlideshowAdapter {
    public SingleImageAdapter(String url, int index) {
        super(url,index);
    }

    /**
     * Stays null until setImageDraggedListener is called; read only in getView.
     */
    private TouchImageView.OnImageDraggedListener imageDraggedListener;

    @Override
    public final int getCount() {
        return results != null ? results.length() : 0;
    }

    @Override
    public final Object getItem(int position) {
        JSONObject image = null;

        try {
            // An out-of-range position is logged and gives null.
            image = results.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        return image;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        try {

            JSONObject image = (JSONObject) getItem(position);

            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is never reused; each page gets a new view.
            View rootView = inflater.inflate(R.layout.slideshow_image, parent, false);

            TextView caption = (TextView) rootView.findViewById(R.id.caption);
            TouchImageView imageView = (TouchImageView) rootView.findViewById(R.id.image);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading);

            // A missing "title" counts as no caption.
            String captionText = image.optString("title");
            // Without text the caption view is hidden so it takes no space.
            if (captionText.equals("")) {
                caption.setVisibility(View.GONE);
            } else {
                caption.setText(captionText);
            }

            // A missing "image" throws and getView returns null; a missing "smallImage" gives an
            // empty string, which the loader treats as no preview.
            String largeUrl = image.getString("image");
            String smallUrl = image.optString("smallImage");

            // Only the large image's cache entry decides whether a download is needed.
            String imagePath = CacheStorage.getCacheFilePath(AppConfig.getAppKey(), largeUrl);

            if (CacheStorage.isCached(imagePath)) {
                imageView.setImageBitmap(CacheStorage.getBitmap(imagePath));
                progressBar.setVisibility(View.GONE);
            } else {
                ImageRequest imageRequest = new ImageRequest();
                imageRequest.url = largeUrl;
                imageRequest.smallUrl = smallUrl;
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

            imageView.setOnImageDraggedListener(this.imageDraggedListener);

            return rootView;

        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        // Reached only when a required JSON field is missing.
        return null;
    }

    public final void setImageDraggedListener(TouchImageView.OnImageDraggedListener listener) {
        imageDraggedListener = listener;
    }
}
