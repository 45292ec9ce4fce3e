package com.evlalor.cashew.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.evlalor.cashew.R;

import java.util.List;

/**
 * Progress, error, info, confirmation and text input dialogs. The progress dialogs are shown and
 * returned for the caller to dismiss.
 */
public final class Dialogs {
	public interface TextInputCallback {
		void onTextEntered(String text);
	}

	public interface EmailsCallback {
		void onEmailsEntered(List<String> emails, String message);
	}

	/** Indeterminate, not cancelable. */
	public static ProgressDialog showProgressDialog(Context context, int messageRes) {
		return ProgressDialog.show(context, null, context.getString(messageRes), true, false);
	}

	public static ProgressDialog showProgress(Context context, int messageRes) {
		return showProgressDialog(context, messageRes);
	}

	/** Like showProgressDialog, owned by the activity. */
	public static ProgressDialog showProgressDialogForActivity(Activity activity, int messageRes) {
		ProgressDialog dialog = showProgressDialog(activity, messageRes);
		dialog.setOwnerActivity(activity);
		return dialog;
	}

	/** Indeterminate; back cancels it and calls the listener. */
	public static ProgressDialog showCancelableProgressDialog(Context context, int messageRes,
			DialogInterface.OnCancelListener cancelListener) {
		return ProgressDialog.show(context, null, context.getString(messageRes), true, true, cancelListener);
	}

	public static void showErrorDialog(Context context, int messageRes) {
		showErrorDialogInContext(context, messageRes, null);
	}

	public static void showError(Context context, int messageRes) {
		showErrorDialog(context, messageRes);
	}

	/** Error message with an OK button, which calls the listener if there is one. */
	public static void showErrorDialogInContext(Context context, int messageRes,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(messageRes)
				.setCancelable(false).setPositiveButton(R.string.ok, okListener).show();
	}

	/**
	 * Same as showErrorDialogInContext, from any thread: the dialog is shown on the UI thread.
	 * Nothing is shown without a context or once the activity is finishing.
	 */
	public static void showErrorDialogWithListener(final Context context, final int messageRes,
			final DialogInterface.OnClickListener okListener) {
		if (context == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (context instanceof Activity && ((Activity) context).isFinishing())
					return;
				showErrorDialogInContext(context, messageRes, okListener);
			}
		});
	}

	/** Message with an OK button, which calls the listener if there is one. */
	public static void showInfoDialog(Context context, int messageRes,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context).setMessage(messageRes).setCancelable(false)
				.setPositiveButton(R.string.ok, okListener).show();
	}

	/** Yes/no question; the listener gets both buttons (BUTTON_POSITIVE for yes). */
	public static void showConfirm(Context context, int messageRes, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(messageRes).setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener).show();
	}

	/** Titled question; only the OK button calls the listener. */
	public static void showTitledConfirmDialog(Context context, int titleRes, String message, int okRes,
			int cancelRes, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context).setTitle(titleRes).setMessage(message)
				.setPositiveButton(okRes, okListener).setNegativeButton(cancelRes, null).show();
	}

	/**
	 * Text field with OK and Cancel; OK hands the trimmed text to the callback unless it is empty.
	 * A title of 0 means no title.
	 */
	public static void showTextInputDialog(Context context, int titleRes, int messageRes, String initialText,
			final TextInputCallback callback) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		if (initialText != null) {
			input.setText(initialText);
			input.setSelection(initialText.length());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(messageRes).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() > 0)
							callback.onTextEntered(text);
					}
				}).setNegativeButton(R.string.cancel, null);
		if (titleRes != 0)
			builder.setTitle(titleRes);
		builder.show();
	}
}
