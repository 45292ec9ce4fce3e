/*
 * Unlike the public Box library, whose calls go over the network to Box's web service, every
 * method here works on account data through LocalAccount. Each run holds a lock on that class, so
 * no two of these calls touch the account at once. Every method but download passes call a lambda
 * together with its success and error status strings. Request.run picks the status, runs finish
 * even on failure, then posts complete to the main thread. On failure it posts onIOException
 * instead, with JSON errors wrapped in an IOException.
 */
package com.box.androidlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.box.androidlib.ResponseListeners.AddCommentListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteCommentListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.GetCommentsListener;
import com.box.androidlib.ResponseListeners.GetFileInfoListener;
import com.box.androidlib.ResponseListeners.PrivateShareListener;
import com.box.androidlib.ResponseListeners.PublicShareListener;
import com.box.androidlib.ResponseListeners.PublicUnshareListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.ResponseListeners.ResponseListener;
import com.box.androidlib.Utils.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the account calls, answered from
 * the local account folder the token belongs to (see LocalAccount). Calls run one after another on
 * a worker thread; each listener is called on the main thread. An unknown token gives status
 * "not_logged_in", an empty API key "application_restricted".
 */
public class Box {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Box");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Box instance = null;

    private final String apiKey;

    private Box(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The shared instance; another API key replaces it. */
    public static synchronized Box getInstance(String apiKey) {
        if (instance == null || !TextUtils.equals(instance.apiKey, apiKey)) {
            instance = new Box(apiKey);
        }
        return instance;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One call: execute works on the account on the worker, complete hands the status over. */
    private abstract class Request implements Runnable {
        private final String authToken;
        private final ResponseListener listener;

        Request(String authToken, ResponseListener listener) {
            this.authToken = authToken;
            this.listener = listener;
        }

        abstract String execute(LocalAccount account) throws IOException, JSONException;

        abstract void complete(String status);

        /** Runs on the worker after the call, whatever happened. */
        void finish() throws IOException {
        }

        @Override
        public final void run() {
            String status;
            try {
                try {
                    synchronized (LocalAccount.class) {
                        LocalAccount account = (authToken != null ? LocalAccount.forToken(authToken) : null);
                        if (TextUtils.isEmpty(apiKey)) {
                            status = "application_restricted";
                        } else if (account == null) {
                            status = "not_logged_in";
                        } else {
                            status = execute(account);
                        }
                    }
                } finally {
                    finish();
                }
            } catch (final IOException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIOException(e);
                    }
                });
                return;
            } catch (final JSONException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIOException(new IOException("bad side file: " + e.getMessage()));
                    }
                });
                return;
            }

            final String result = status;
            post(new Runnable() {
                @Override
                public void run() {
                    complete(result);
                }
            });
        }
    }

    /** What one call does on the account: its result, null or false when it failed. */
    private interface Call<T> {
        T execute(LocalAccount account) throws IOException, JSONException;
    }

    /** Hands the call's result and status to its listener. */
    private interface Done<T> {
        void complete(T result, String status);
    }

    /** Runs a call on the worker; its status is ok for a result, error for null or false. */
    private <T> void call(String authToken, ResponseListener listener, final Call<T> call, final String ok,
            final String error, final Done<T> done) {
        WORKER.execute(new Request(authToken, listener) {
            T result = null;

            @Override
            String execute(LocalAccount account) throws IOException, JSONException {
                result = call.execute(account);
                return (result != null && !Boolean.FALSE.equals(result) ? ok : error);
            }

            @Override
            void complete(String status) {
                done.complete(result, status);
            }
        });
    }

    public void getAccountInfo(String authToken, final GetAccountInfoListener listener) {
        call(authToken, listener, LocalAccount::user, "get_account_info_ok", "get_account_info_ok", listener::onComplete);
    }

    /** params: "onelevel" lists the folder's own children only; "comment_count" counts comments. */
    public void getAccountTree(String authToken, final long folderId, final String[] params,
            final GetAccountTreeListener listener) {
        call(authToken, listener, account -> account.folder(folderId, Arrays.asList(params).contains("comment_count"),
                !Arrays.asList(params).contains("onelevel")), "listing_ok", "e_folder_id", listener::onComplete);
    }

    public void getComments(String authToken, final String type, final long id, final GetCommentsListener listener) {
        call(authToken, listener, account -> ("file".equals(type) ? account.comments(id) : null),
                "get_comments_ok", "get_comments_error", listener::onComplete);
    }

    public void addComment(String authToken, final String type, final long id, final String message,
            final AddCommentListener listener) {
        call(authToken, listener, account -> account.addComment(type, id, message), "add_comment_ok",
                "add_comment_error", listener::onComplete);
    }

    public void createFolder(String authToken, final long parentFolderId, final String folderName, final boolean share,
            final CreateFolderListener listener) {
        call(authToken, listener, account -> account.createFolder(parentFolderId, folderName, share), "create_ok",
                "e_create_folder", listener::onComplete);
    }

    /**
     * Writes the file into out (closed at the end), reporting the bytes written so far. Only the
     * current version is kept, so version is not used.
     */
    public Cancelable download(String authToken, final long fileId, final OutputStream out, Long version,
            final FileDownloadListener listener) {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicBoolean finished = new AtomicBoolean(false);

        WORKER.execute(new Request(authToken, listener) {
            @Override
            String execute(LocalAccount account) throws IOException, JSONException {
                if (out == null) {
                    throw new IOException("no output stream");
                }
                File file = account.download(fileId);
                if (file == null) {
                    return "download_error";
                }
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled.get()) {
                            return "download_cancelled";
                        }
                        out.write(buffer, 0, n);
                        written += n;
                        final long progress = written;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                } finally {
                    in.close();
                }
                return "download_ok";
            }

            @Override
            void finish() throws IOException {
                finished.set(true);
                if (out != null) {
                    out.close();
                }
            }

            @Override
            void complete(String status) {
                listener.onComplete(status);
            }
        });

        return new Cancelable() {
            @Override
            public boolean cancel() {
                return (!finished.get() && cancelled.compareAndSet(false, true));
            }
        };
    }

    public void getFileInfo(String authToken, final long fileId, final GetFileInfoListener listener) {
        call(authToken, listener, account -> account.fileInfo(fileId), "s_get_file_info", "e_access_denied",
                listener::onComplete);
    }

    public void rename(String authToken, final String type, final long id, final String newName,
            final RenameListener listener) {
        call(authToken, listener, account -> account.rename(type, id, newName), "s_rename_node", "e_rename_node",
                (result, status) -> listener.onComplete(status));
    }

    public void delete(String authToken, final String type, final long id, final DeleteListener listener) {
        call(authToken, listener, account -> account.delete(type, id), "s_delete_node", "e_delete_node",
                (result, status) -> listener.onComplete(status));
    }

    public void deleteComment(String authToken, final long commentId, final DeleteCommentListener listener) {
        call(authToken, listener, account -> account.deleteComment(commentId), "delete_comment_ok",
                "delete_comment_error", (result, status) -> listener.onComplete(status));
    }

    public void publicUnshare(String authToken, final String type, final long id, final PublicUnshareListener listener) {
        call(authToken, listener, account -> account.publicUnshare(type, id), "unshare_ok", "unshare_error",
                (result, status) -> listener.onComplete(status));
    }

    /** Makes a public link (emails, if any, are told about it). */
    public void publicShare(String authToken, final String type, final long id, final String password,
            final String message, final String[] emails, final PublicShareListener listener) {
        call(authToken, listener, account -> account.publicShare(type, id, password, message, emails), "share_ok",
                "share_error", listener::onComplete);
    }

    public void privateShare(String authToken, final String type, final long id, final String message,
            final String[] emails, final boolean notify, final PrivateShareListener listener) {
        call(authToken, listener, account -> account.privateShare(type, id, message, emails, notify),
                "private_share_ok", "private_share_error", (result, status) -> listener.onComplete(status));
    }
}
