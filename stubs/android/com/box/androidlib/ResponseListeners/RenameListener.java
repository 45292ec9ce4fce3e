package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): status "s_rename_node" once the
 * file or folder is renamed.
 */
public interface RenameListener extends ResponseListener {

    void onComplete(String status);
}
