/*
 * Passes a Box folder-tree reply to a JsonCallback: a "listing_ok" status sends the folder,
 * converted to a JSONObject, through onResult, while an IO error, any other status or a JSON error
 * during conversion ends in onDone.
 */
package com.evlalor.cashew.item.box;

import com.crash.report.CrashReporter;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.evlalor.cashew.item.JsonCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class BoxFolderListingListener implements GetAccountTreeListener {
  final BoxProvider outer;
  final JsonCallback callback;

  BoxFolderListingListener(BoxProvider outer, JsonCallback callback) {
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
  public void onComplete(BoxFolder boxFolder, String status) {
    try {
      if (status.equals("listing_ok")) {
        // BoxFolder.toJSON gives a string that is parsed again into a JSONObject; a parse failure
        // lands in the catch below.
        callback.onResult(new JSONObject(BoxFolder.toJSON(boxFolder)));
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
