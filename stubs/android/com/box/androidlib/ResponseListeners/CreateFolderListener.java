package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFolder;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the new folder, status "create_ok".
 */
public interface CreateFolderListener extends ResponseListener {

    void onComplete(BoxFolder boxFolder, String status);
}
