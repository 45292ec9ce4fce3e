package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): status "s_delete_node" once the
 * file or folder is deleted.
 */
public interface DeleteListener extends ResponseListener {

    void onComplete(String status);
}
