/*
 * Helpers for Box files kept in the local cache: recognising Box item paths, deriving a file's
 * cache path from its JSON, checking a cached copy against the server SHA-1, and downloading a
 * file with a progress dialog. The cache path and the download both go through
 * BoxProvider.peekInstance, so a provider must have been created with getInstance first.
 */
package com.evlalor.cashew.item.box;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.crash.report.CrashReporter;
import com.box.androidlib.Utils.Cancelable;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.ProgressCallback;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.RendererCallback;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class BoxUtils {
  public static boolean isBoxType(String path) {
    String type = UrlUtils.getUrlType(path);

    // Covers the three listing and file types; "boxNewComment", which BoxProvider also accepts, is
    // not a Box type here.
    return (type.equals("boxFiles") || type.equals("boxComments") || type.equals("boxFile"));
  }

  public static boolean isCached(JSONObject file) {
    if (file == null) {
      return false;
    }

    String fullPath = getCachePath(file);

    return CacheStorage.isCached(fullPath);
  }

  public static boolean isCacheCurrent(JSONObject file) {
    if (file == null) {
      return false;
    }

    // optString gives "" when the JSON has no mSha1. The cached file's SHA-1 must equal this value
    // exactly for the cache to count as current.
    final String serverSha1 = file.optString("mSha1");
    File cachedFile = CacheStorage.getFile(getCachePath(file));

    return (cachedFile != null && cachedFile.exists() && serverSha1.equals(MiscUtils.computeFileSha1(cachedFile.getAbsolutePath())));
  }

  public static String getCachePath(JSONObject file) {
    try {
      String userEmail = BoxProvider.peekInstance().getUserEmail();
      String userRoot = ("/box/" + userEmail + File.separator);

      String folderId = file.getString("mFolderId");
      String filePath = userRoot + (!folderId.equals("0") ? (file.getString("mFolderId") + File.separator) : "") + file.optString("mFileName");

      return filePath;
    } catch (JSONException e) {
      e.printStackTrace();
      CrashReporter.logException(e);
    }

    return "";
  }

  public static void downloadToDevice(final Context context, final long fileId, final String localFileName, final RendererCallback callback) {
    if (DataManager.isNetworkAvailable(context)) {
      BoxProvider.peekInstance().getFileInfo(fileId, new JsonCallback() {
        @Override
        public void onResult(JSONObject file) {
          // Size and progress are both divided by 1024, so the dialog counts in whole kilobytes; a
          // 5000-byte file gives a maximum of 4.
          int sizeInKilobytes = file.optInt("mSize") / 1024;

          final ProgressDialog dialog = new ProgressDialog(context);
          dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          dialog.setTitle(R.string.downloading_title);
          dialog.setCancelable(true);
          dialog.setMax(sizeInKilobytes);
          dialog.show();

          // localFileName serves as the cache path both for the download stream and for removal on
          // failure.
          final Cancelable cancelable = BoxProvider.peekInstance().downloadFile(fileId, localFileName, new ProgressCallback() {
            @Override
            public void onStart() {
              dialog.dismiss();
              callback.onReady();
            }

            @Override
            public void onStop() {
              dialog.dismiss();
              // A cancelled or failed download must not leave a partial file that counts as cached.
              CacheStorage.removeFromCache(localFileName);
              callback.onFailed();
            }

            @Override
            public void onProgress(long progress) {
              dialog.setProgress((int) (progress / 1024));
            }
          });

          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              // Cancelling the dialog stops the transfer through the handle that downloadFile
              // returned.
              cancelable.cancel();
            }
          });
        }

        @Override
        public void onDone() {
          // onDone from getFileInfo means the file info could not be fetched, so the download
          // never starts.
          callback.onFailed();
        }
      });
    } else {
      callback.onFailed();
    }
  }
}
