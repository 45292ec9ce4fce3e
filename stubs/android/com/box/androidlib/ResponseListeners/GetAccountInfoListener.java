package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.User;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the signed-in user, status
 * "get_account_info_ok".
 */
public interface GetAccountInfoListener extends ResponseListener {

    void onComplete(User user, String status);
}
