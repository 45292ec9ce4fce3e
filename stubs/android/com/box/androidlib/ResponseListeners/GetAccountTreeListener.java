package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFolder;

/**
 * Stand-in for the Box Android library v1 (no Box server here): a folder with its listing, status
 * "listing_ok".
 */
public interface GetAccountTreeListener extends ResponseListener {

    void onComplete(BoxFolder boxFolder, String status);
}
