package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFile;

/**
 * Stand-in for the Box Android library v1 (no Box server here): one file, status "s_get_file_info".
 */
public interface GetFileInfoListener extends ResponseListener {

    void onComplete(BoxFile boxFile, String status);
}
