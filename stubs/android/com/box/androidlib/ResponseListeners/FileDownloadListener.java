package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the bytes written so far, then
 * status "download_ok" (or "download_cancelled", "download_error").
 */
public interface FileDownloadListener extends ResponseListener {

    void onProgress(long bytes);

    void onComplete(String status);
}
