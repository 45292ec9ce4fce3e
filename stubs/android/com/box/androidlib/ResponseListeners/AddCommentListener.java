package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.Comment;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the new comment, status
 * "add_comment_ok".
 */
public interface AddCommentListener extends ResponseListener {

    void onComplete(Comment comment, String status);
}
