package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): status "private_share_ok" once the
 * addresses are invited.
 */
public interface PrivateShareListener extends ResponseListener {

    void onComplete(String status);
}
