package com.box.androidlib.ResponseListeners;

/**
 * Stand-in for the Box Android library v1 (no Box server here): status "delete_comment_ok" once
 * the comment is deleted.
 */
public interface DeleteCommentListener extends ResponseListener {

    void onComplete(String status);
}
