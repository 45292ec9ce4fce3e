package com.evlalor.cashew.item.itemlist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.contest.ContestFiles;
import com.evlalor.cashew.tool.Dialogs;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread for uploading a photo to the web service.
 */
final class ImageUploadTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Everything the task needs after the upload is captured here. onPostExecute runs on the UI
     * thread and uses context and renderer.configName.
     */
    final File file;
    final boolean deleteAfterUpload;
    final ProgressDialog dialog;
    final Context context;
    final ItemListContentRenderer renderer;

    /**
     * Creates a new instance.
     *
     * @param renderer The renderer that started the upload.
     * @param image The image file to upload.
     * @param deleteAfterUpload True to delete the source file after it is uploaded.
     * @param dialog The dialog to dismiss after uploading.
     * @param context The context.
     */
    ImageUploadTask(
            ItemListContentRenderer renderer, File image, boolean deleteAfterUpload,
            ProgressDialog dialog, Context context) {
        this.renderer = renderer;
        this.file = image;
        this.deleteAfterUpload = deleteAfterUpload;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(Void[] params) {
        // Runs on a background thread, so the network upload never blocks the UI.
        return uploadImage();
    }

    @Override
    protected void onPostExecute(JSONObject returnVal) {
        // The dialog is dismissed first, so the error dialog or the opened link is not covered by
        // it.
        dialog.dismiss();
        if (returnVal == null) {
            //Show generic error message, can't continue
            Dialogs.showErrorDialogInContext(context, R.string.error_generic,
                    (DialogInterface.OnClickListener) null);
        } else {
            // Open the URL returned by the service
            try {
                // A successful response must contain resultSet.url. A missing key shows the same
                // generic error as a failed upload.
                String url = returnVal.getJSONObject("resultSet").getString("url");
                LinkLauncher.openUrl(context, renderer.configName, url, null);
            } catch (JSONException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
                Dialogs.showErrorDialogInContext(context, R.string.error_generic,
                        (DialogInterface.OnClickListener) null);
            }

        }

    }

    private JSONObject uploadImage() {
        JSONObject returned;
        try {
            returned = DataManager.uploadFile(AppConfig.getAppKey(), ContestFiles.dir, file);
            // Deletion happens only when uploadFile returns. A CacheException skips it, so the
            // file survives a failed upload.
            if (deleteAfterUpload) {
                file.delete();
            }
        } catch (CacheException e) {
            // Null tells onPostExecute to show the generic error.
            returned = null;
        }
        return returned;
    }
}
