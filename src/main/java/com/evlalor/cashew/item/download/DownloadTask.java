/*
 * Downloads a PDF into the app cache on a background thread, shows progress in a dialog, and then
 * opens the file or, in update mode, shows a toast. DataManager's progress callbacks become
 * publishProgress calls. A one-value update moves the bar, and a two-value update (0, max) swaps
 * the plain dialog for a cancelable horizontal one. Cancelling that dialog cancels the task, and
 * onCancelled deletes any file produced. Only the first DownloadState passed to execute is used,
 * and it is shared by the worker and the UI callbacks.
 */
package com.evlalor.cashew.item.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.tool.Dialogs;

import java.io.File;

public final class DownloadTask extends AsyncTask<DownloadState, Integer, File> {
	
	/**
	 * Assigned in the background before any progress is published, so every UI callback that reads
	 * it finds it set.
	 */
	DownloadState state;
	/**
	 * Result of DataManager.downloadFile, consulted only in update mode to decide whether the
	 * success toast is shown.
	 */
	Boolean success;
	
	@Override
	protected final File doInBackground(final DownloadState... states) {
		return downloadFile(states);
	}
	
	@Override
	protected final void onProgressUpdate(final Integer... values) {
		final int progress = values[0];
		
		// Zero arrives when setMax publishes (0, max), and from any setProgress(0), so the toast
		// marks the start of a transfer.
		if (progress == 0 && state.updateMode) {
			Toast.makeText(state.context, R.string.file_updating, Toast.LENGTH_LONG).show();
		}
		
		if (state.dialog != null) {
			// Only the setMax path sends two values, so a single value is a plain progress step.
			if (values.length > 1) {
				final int max = values[1];
				if (max > 0) {
					// Create a new dialog so we can cancel the downloading
					state.dialog.dismiss();
					final ProgressDialog newDialog = new ProgressDialog(state.context);
					newDialog.setTitle(R.string.downloading_title);
					newDialog.setCancelable(true);
					newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							// Cancelling the task leads to onCancelled instead of onPostExecute,
							// so no PDF is opened and the partial file is removed.
							cancel(true);
						}
					});
					newDialog.setMax(max);
					newDialog.setProgress(0);
					newDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					state.dialog = newDialog;
					state.dialog.show();
				}
			} else {
				state.dialog.setProgress(progress);
			}
		}
	}
	
	@Override
	protected final void onPostExecute(final File file) {
		if (state.dialog != null) {
			state.dialog.cancel();
		}
		// A null file means the cache lookup failed or threw, so it falls through to the error
		// branches.
		if (file != null && file.exists()) {
			if (!state.updateMode) {
				LinkLauncher.openPdfFile(state.context, file);
			} else if (success) {
				Toast.makeText(state.context, R.string.file_updated, Toast.LENGTH_LONG).show();
			}
		} else if (state.updateMode) {
			Toast.makeText(state.context, R.string.downloading_error, Toast.LENGTH_LONG).show();
		} else {
			Dialogs.showErrorDialogInContext(state.context, R.string.downloading_error, (DialogInterface.OnClickListener) null);
		}
	}
	
	@Override
	protected final void onCancelled(final File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
	
	
	//////////////// Private subroutines ////////////////////////////////////////////////////////////
	
	private File downloadFile(final DownloadState... states) {
		File file = null;
		try {
			state = states[0];
			
			// Create the local path in cache
			final String path = CacheStorage.getPdfPath(AppConfig.getAppKey(), state.url);
			final Context context = state.context;
			success = DataManager.downloadFile(state.url, path, new DataManager.ProgressListener() {
				@Override
				public final void setProgress(final int value) {
					publishProgress(value);
				}
				
				@Override
				public final void setMax(final int max) {
					publishProgress(0, max);
				}
			});
			// Get the downloaded file
			file = CacheStorage.getFile(path);
		} catch (final CacheException e) {
		}
		return file;
	}
}
