/*
 * Holds the inputs and progress dialog that one DownloadTask reads and updates.
 */
package com.evlalor.cashew.item.download;

import android.app.ProgressDialog;
import android.content.Context;

public final class DownloadState {
	public String url;
	public Context context;
	public ProgressDialog dialog;
	public boolean updateMode;
}
