/*
 * Turns a Box comments reply into a JSON object of the form {"comments": [...]} and passes it to
 * the JsonCallback through onResult. An IO error, a status other than "get_comments_ok", or a JSON
 * error ends in onDone instead.
 */
package com.evlalor.cashew.item.box;

import com.crash.report.CrashReporter;
import com.box.androidlib.DAO.Comment;
import com.box.androidlib.ResponseListeners.GetCommentsListener;
import com.evlalor.cashew.item.JsonCallback;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BoxCommentsListingListener implements GetCommentsListener {
  final BoxProvider outer;
  final JsonCallback callback;

  BoxCommentsListingListener(BoxProvider outer, JsonCallback callback) {
    this.outer = outer;
    this.callback = callback;
  }

  @Override
  public void onIOException(IOException e) {
    e.printStackTrace();
    CrashReporter.logException(e);
    callback.onDone();
  }

  @Override
  public void onComplete(ArrayList<Comment> comments, String status) {

    try {
      if (status.equals("get_comments_ok")) {
        JSONArray commentsJson = new JSONArray();
        JSONObject commentsListing = new JSONObject();
        // The array goes into the listing before it is filled; org.json keeps the reference, so
        // each comment put below appears in the listing.
        commentsListing.put("comments", commentsJson);

        for (Comment comment : comments) {
          commentsJson.put(new JSONObject(Comment.toJSON(comment)));
        }

        callback.onResult(commentsListing);
      } else {
        callback.onDone();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      CrashReporter.logException(e);
      callback.onDone();
    }
  }
}
