package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): status "unshare_ok" once the
 * public link is removed.
 */
public interface PublicUnshareListener extends ResponseListener {

    void onComplete(String status);
}
