package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.Comment;

import java.util.ArrayList;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the top-level comments of a
 * file with their replies, status "get_comments_ok".
 */
public interface GetCommentsListener extends ResponseListener {

    void onComplete(ArrayList<Comment> comments, String status);
}
