/*
 * Holds one shared Box client for the app and routes the Box item types through it. Construction
 * looks up saved credentials for the app key and checks their token with an account-info request.
 * Only a successful reply sets authToken and user and saves the credentials again, so isLoggedIn
 * turns true asynchronously. Each file, folder, comment and share operation then sends the current
 * authToken to the Box client and maps the library's status string onto one callback method.
 * getInstance must have run before code that calls peekInstance, and release drops the instance
 * and nulls its fields.
 */
package com.evlalor.cashew.item.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import com.crash.report.CrashReporter;
import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.Comment;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.AddCommentListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteCommentListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.ResponseListeners.GetFileInfoListener;
import com.box.androidlib.ResponseListeners.PrivateShareListener;
import com.box.androidlib.ResponseListeners.PublicShareListener;
import com.box.androidlib.ResponseListeners.PublicUnshareListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.Utils.Cancelable;
import com.box.androidlib.activities.BoxAuthentication;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.ProgressCallback;
import com.evlalor.cashew.item.RendererCallback;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.item.auth.AuthCallback;
import com.evlalor.cashew.item.auth.AuthFragment;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.item.map.MapResults;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class BoxProvider extends AuthService {
  /**
   * Exact path strings that isAvailable accepts; no prefix or case-insensitive match is done.
   */
  private static final String[] SUPPORTED_TYPES = {
      "boxFiles",
      "boxFile",
      "boxComments",
      "boxNewComment"
  };

  /**
   * Set only by getInstance and cleared by release; peekInstance returns null before the first
   * getInstance call and after release.
   */
  private static BoxProvider instance = null;

  private Box box;
  private String authToken;
  /**
   * Saved credentials for "box.net", keyed by the app key; release sets it to null, which the
   * account-info reply checks before logging out.
   */
  private AuthCache accountStore = new AuthCache("box.net");
  private User user;

  /**
   * Private so that instances come only through getInstance. With no saved credentials, or on a
   * JSON error, callback.onFailure runs inside this constructor before getInstance has stored the
   * instance, so peekInstance still returns null inside that callback.
   */
  private BoxProvider(Activity activity, AuthCallback callback) {
    LinkLauncher.registerItem(this);

    box = Box.getInstance(BoxToken.token);
    user = null;
    authToken = null;

    try {
      String key = AppConfig.getAppKey();
      JSONObject credentials = accountStore.findByApp(key);

      if (credentials != null) {
        handleAuthResponse(activity, credentials, callback);
      } else {
        callback.onFailure();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      CrashReporter.logException(e);
      callback.onFailure();
    }
  }

  /**
   * Only the first call's activity and callback are used; later calls return the existing instance
   * without calling the callback at all.
   */
  public static BoxProvider getInstance(Activity activity, AuthCallback callback) {
    if (instance == null) {
      instance = new BoxProvider(activity, callback);
    }

    return instance;
  }

  /**
   * Nulls the fields of the old instance before dropping it, so a pending account-info reply finds
   * no store to clear and fails its callback.
   */
  public static void release() {
    if (instance != null) {
      instance.box = null;
      instance.authToken = null;
      instance.user = null;
      instance.accountStore = null;

      instance = null;
    }
  }

  public static BoxProvider peekInstance() {
    return instance;
  }

  @Override
  public boolean isLoggedIn() {
    // The token is set only on a successful account-info reply and is cleared by logout.
    return (authToken != null);
  }

  @Override
  public boolean isAvailable(String path) {
    boolean typeMatch = false;

    for (String supportedType : SUPPORTED_TYPES) {
      if (supportedType.equals(path)) {
        typeMatch = true;
        break;
      }
    }

    return typeMatch;
  }

  @Override
  public AuthFragment createFragment(String id, String path) {
    return BoxFragment.create(BoxFragment.class, id, path);
  }

  @Override
  public boolean matchesFragment(BaseCashewFragment fragment) {
    return fragment.getClass().equals(BoxFragment.class);
  }

  /**
   * Removes the saved credentials for this app key. The finally block clears the token even when
   * removal throws, so the provider ends logged out either way; the user field is left as it was.
   */
  public void logout() {
    try {
      accountStore.removeApp(AppConfig.getAppKey(), true);
    } catch (JSONException e) {
      e.printStackTrace();
      CrashReporter.logException(e);
    } finally {
      authToken = null;
    }
  }

  @Override
  public Bitmap getBitmap(String type, boolean isSmall) {
    return null;
  }

  @Override
  public JSONObject loadAuthData(String url) {
    return null;
  }

  /**
   * Only "boxFiles" and "boxComments" URLs send a request; for any other type the callback is
   * never called. The id comes from getIdSegment and must parse as a long, or Long.parseLong
   * throws NumberFormatException to the caller.
   */
  public void fetchListing(String url, JsonCallback callback) {
    String urlType = UrlUtils.getUrlType(url);

    if (urlType.equals("boxFiles")) {
      long boxFolderId = Long.parseLong(getIdSegment(url));

      // Asks Box for one folder level with each item's comment count.
      String[] params = {
          "onelevel",
          "comment_count"
      };

      box.getAccountTree(authToken, boxFolderId, params, new BoxFolderListingListener(this, callback));
    } else if (urlType.equals("boxComments")) {
      long boxFileId = Long.parseLong(getIdSegment(url));

      box.getComments(authToken, "file", boxFileId, new BoxCommentsListingListener(this, callback));
    }
  }

  @Override
  public MapResults findItem(JSONObject fileJson, Location location) {
    return null;
  }

  /**
   * Opens the Box login screen with the API key as the "API_KEY" extra and request code 100, so
   * the result returns through the activity's onActivityResult.
   */
  public static void startAuthentication(Activity activity) {
    Intent intent = new Intent(activity, BoxAuthentication.class);
    intent.putExtra("API_KEY", BoxToken.token);
    activity.startActivityForResult(intent, 100);
  }

  /**
   * Expects a response shaped as {"data": {"authToken": ...}}. The token is not stored here;
   * fetchAccountInfo first checks it with Box and stores it only on success. A null response or a
   * missing key ends in callback.onFailure.
   */
  public void handleAuthResponse(final Activity activity, JSONObject response, final AuthCallback callback) {
    try {
      if (response == null) {
        callback.onFailure();
      } else {
        final String authToken = response.getJSONObject("data").getString("authToken");

        fetchAccountInfo(activity, authToken, callback);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      CrashReporter.logException(e);
      callback.onFailure();
    }
  }

  /**
   * The authToken parameter shadows the field, and the field receives it only after Box returns
   * the account for it. The callback may be null.
   */
  public void fetchAccountInfo(final Context context, final String authToken, final AuthCallback callback) {
    GetAccountInfoListener listener = new GetAccountInfoListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);

        // A network error says nothing of the token, so its saved credentials stay for the next
        // start.

        if (callback != null) {
          callback.onFailure();
        }
      }

      @Override
      public void onComplete(User user, String status) {
        // Any other status, a null user, or a provider released while the request was running
        // (even when another was made since) counts as failure. logout removes the saved
        // credentials so a rejected token is not restored on the next start; a released provider
        // has no store left to clear.
        if (!status.equals("get_account_info_ok") || user == null || peekInstance() != BoxProvider.this) {
          if (accountStore != null) {
            logout();
          }

          if (callback != null) {
            callback.onFailure();
          }

          return;
        }

        // The provider that sent the request is the current singleton.
        peekInstance().authToken = authToken;
        peekInstance().user = user;

        // A failure to save is only logged; the login still counts as successful for this run.
        try {
          String key = AppConfig.getAppKey();

          JSONObject credentials = new JSONObject();
          credentials.put("authToken", authToken);

          // Credentials are stored under the user's login and the app key as {"authToken": token}.
          accountStore.addApp(user.getLogin(), key, credentials);
        } catch (JSONException e) {
          e.printStackTrace();
          CrashReporter.logException(e);
        }

        if (callback != null) {
          callback.onSuccess();
        }
      }
    };

    // Sends the token under test, not the field, since the field may still hold no token or an
    // older one.
    box.getAccountInfo(authToken, listener);
  }

  // Reads the segment after the third '/' found from index 5 as a boolean.
  public static boolean parseBooleanSegment(String url) {
    int startIdx = url.indexOf('/', url.indexOf('/', url.indexOf('/', 5) + 1) + 1) + 1;

    return Boolean.parseBoolean(url.substring(startIdx, url.indexOf('/', startIdx + 1)));
  }

  // Returns the segment after the second '/' found from index 5.
  public static String getIdSegment(String url) {
    int startIdx = url.indexOf('/', url.indexOf('/', 5) + 1) + 1;
    int endIdx = url.indexOf('/', startIdx + 1);

    return url.substring(startIdx, endIdx == -1 ? url.length() : endIdx);
  }

  // Returns the segment after the first '/' found from index 5.
  public static String getTypeSegment(String url) {
    int startIdx = url.indexOf('/', 5) + 1;
    int endIdx = url.indexOf('/', startIdx + 1);

    return url.substring(startIdx, endIdx == -1 ? url.length() : endIdx);
  }

  public String getUserEmail() {
    // Empty when no account has been loaded; BoxUtils.getCachePath builds the cache folder from
    // this value.
    return (user != null ? user.getEmail() : "");
  }

  public long getUserId() {
    // -1 stands for no loaded user.
    return (user != null ? user.getId() : -1);
  }

  /**
   * Sends a comment on a file. Only "add_comment_ok" counts as success, and the returned Comment
   * is not passed on.
   */
  public void addComment(long boxFileId, String text, final RendererCallback callback) {
    box.addComment(authToken, "file", boxFileId, text, new AddCommentListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(Comment comment, String status) {
        if (status.equals("add_comment_ok")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Only "create_ok" calls onReady; the created folder is not passed on.
   */
  public void createFolder(long parentFolderId, String folderName, final RendererCallback callback) {
    box.createFolder(authToken, parentFolderId, folderName, false, new CreateFolderListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(BoxFolder boxFolder, String status) {
        if (status.equals("create_ok")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Streams the file into the cache output stream for fullPath and returns the handle that cancels
   * the transfer. Progress values are passed on unchanged. "download_ok" maps to onStart, which
   * BoxUtils treats as completion, and any other status or an IO error maps to onStop.
   */
  public Cancelable downloadFile(long boxFileId, String fullPath, final ProgressCallback callback) {
    BufferedOutputStream output = CacheStorage.getOutputStream(fullPath);

    return box.download(authToken, boxFileId, output, null, new FileDownloadListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onStop();
      }

      @Override
      public void onProgress(long progress) {
        callback.onProgress(progress);
      }

      @Override
      public void onComplete(String status) {
        if (status.equals("download_ok")) {
          callback.onStart();
        } else {
          callback.onStop();
        }
      }
    });
  }

  /**
   * On status "s_get_file_info" the BoxFile is turned into a JSONObject for onResult; every other
   * outcome ends in onDone.
   */
  public void getFileInfo(long boxFileId, final JsonCallback callback) {
    box.getFileInfo(authToken, boxFileId, new GetFileInfoListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onDone();
      }

      @Override
      public void onComplete(BoxFile file, String status) {
        try {
          if (status.equals("s_get_file_info")) {
            callback.onResult(new JSONObject(BoxFile.toJSON(file)));
          } else {
            callback.onDone();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          CrashReporter.logException(e);
          callback.onDone();
        }
      }
    });
  }

  /**
   * type tells Box what kind of node boxId names and is passed through unchanged; only
   * "s_rename_node" counts as success.
   */
  public void renameItem(long boxId, String type, String newName, final RendererCallback callback) {
    box.rename(authToken, type, boxId, newName, new RenameListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(String status) {
        if (status.equals("s_rename_node")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Same pattern as renameItem, with "s_delete_node" as the success status.
   */
  public void deleteItem(long boxId, String type, final RendererCallback callback) {
    box.delete(authToken, type, boxId, new DeleteListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(String status) {
        if (status.equals("s_delete_node")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Deletes by comment id alone, with no file id; success is "delete_comment_ok".
   */
  public void deleteComment(long boxCommentId, final RendererCallback callback) {
    box.deleteComment(authToken, boxCommentId, new DeleteCommentListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(String status) {
        if (status.equals("delete_comment_ok")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Removes the public share of the node; only "unshare_ok" counts as success.
   */
  public void unshareItem(long boxId, String type, final RendererCallback callback) {
    box.publicUnshare(authToken, type, boxId, new PublicUnshareListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(String status) {
        if (status.equals("unshare_ok")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Shares the node publicly with a message to the given emails. The public name Box returns is
   * dropped, and only "share_ok" calls onReady.
   */
  public void shareItem(long boxId, String type, String message, String[] emails, final RendererCallback callback) {
    box.publicShare(authToken, type, boxId, null, message, emails, new PublicShareListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(String publicName, String status) {
        if (status.equals("share_ok")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }

  /**
   * Only "private_share_ok" calls onReady; an IO error or any other status calls onFailed.
   */
  public void privateShareItem(long boxId, String type, String message, String[] emails, final RendererCallback callback) {
    box.privateShare(authToken, type, boxId, message, emails, true, new PrivateShareListener() {
      @Override
      public void onIOException(IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        callback.onFailed();
      }

      @Override
      public void onComplete(String status) {
        if (status.equals("private_share_ok")) {
          callback.onReady();
        } else {
          callback.onFailed();
        }
      }
    });
  }
}
