package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the public link name, status
 * "share_ok".
 */
public interface PublicShareListener extends ResponseListener {

    void onComplete(String publicName, String status);
}
