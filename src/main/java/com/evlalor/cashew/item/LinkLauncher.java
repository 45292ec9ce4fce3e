package com.evlalor.cashew.item;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.item.box.BoxProvider;
import com.evlalor.cashew.item.box.BoxUtils;
import com.evlalor.cashew.item.contest.ContestFiles;
import com.evlalor.cashew.item.download.DownloadState;
import com.evlalor.cashew.item.download.DownloadTask;
import com.evlalor.cashew.item.player.PlaybackThread;
import com.evlalor.cashew.item.slideshow.SlideShowActivity;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class LinkLauncher
{
    /**
     * List of registered items
     */
    private static List<AuthService> registeredItems = new ArrayList<AuthService>();

    /**
     * Register an item, ignoring duplicates
     */
    public static void registerItem(AuthService item)
    {
        // List.contains compares with equals, so registering an equal item twice leaves one entry
        // in its first position.
        if (!registeredItems.contains(item))
            registeredItems.add(item);
    }

    /**
     * Clear registered items
     */
    public static void clearItems()
    {
        // After clearing, findItem returns null for every key until items are registered again, so
        // openUri skips the login step for every type.
        registeredItems.clear();
    }
    
    /**
     * Find the first registered item that accepts the given key. Return null if no item found.
     */
    public static AuthService findItem(String url)
    {
        // Items are tried in registration order; when two accept the same key, the one registered
        // first wins.
        for (AuthService item : registeredItems)
        {
            if (item.isAvailable(url))
                return item;
        }
        // null means no registered item claims the key.
        return null;
    }
    
    public static void openUrl(Context context, String tabKey, String url, Bundle bundle)
    {
        // Passes a null type so openUri derives it from the URL, and asks for the open-tab check.
        openUri(context, tabKey, url, null, bundle, true);
    }

    /**
     * Start appropriate activity for native URI. Since we need to know the
     * originator of URI, pass the context and tabKey.
     * 
     * @param context
     *            originating context
     * @param tabKey
     *            key of the originating tab
     * @param url
     *            URI to open
     * @param type
     *            URI type, derived from the URI when null
     * @param bundle
     *            extra data for the pushed page
     * @param checkTabs
     *            bring an already open tab to front instead of opening again
     */
    @SuppressLint("DefaultLocale")
	public static void openUri(final Context context, final String tabKey, String url, String type, Bundle bundle, boolean checkTabs)
    {
        if (checkTabs && !url.startsWith("tt://boxFiles/"))
        {
            // If the page is already loaded in a tab, bring it to front
            TabStack tabStack = CashewActivity.getInstance().getTabAdapter().findByUrl(url);
            // A stack with no top page counts as not loaded, and the URL is then opened normally.
            if (tabStack != null && tabStack.peek() != null)
            {
                // Selects by the stack's own tabKey, which may differ from the caller's tabKey;
                // returning here means nothing else is opened.
                CashewActivity.getInstance().getTabAdapter().selectTab(tabStack.tabKey);

                return;
            }
        }

        // Native URI
        if (url.startsWith("tt://"))
        {
            // An explicit type overrides the type encoded in the URL.
            if (type == null)
                type = UrlUtils.getUrlType(url);

            // The lookup key is the type, not the URL. An accepting item that is not logged in
            // pushes its login page instead of opening the URL. Otherwise dispatch continues by type.
            AuthService item = LinkLauncher.findItem(type);
            // When the item is null or already logged in, the type chain below runs; a type
            // matching no branch opens nothing.
            if (item != null && !item.isLoggedIn())
            {
                item.addTab(context, tabKey, url);
            } else if (type.equals("youTubeView"))
            {

                Analytics.sendRawPageView(tabKey, "youtube");

                String videoID = url.substring(url.lastIndexOf('/') + 1);
                String YTUri = "vnd.youtube:" + videoID;

                final Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(YTUri));
                List<ResolveInfo> resolvedInfoList = context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // When no app handles the vnd.youtube scheme, the user is offered the store
                // listing, or gets an error when no store app exists either.
                if (resolvedInfoList.size() == 0)
                {
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
                    List<ResolveInfo> marketActivities = context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (marketActivities.size() == 0)
                    {
                        Dialogs.showErrorDialogInContext(context, R.string.missing_app_youtube_no_market, null);
                    } else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The dialog cannot be cancelled with back; only Yes opens the store,
                        // while No just closes it.
                        builder.setMessage(R.string.missing_app_youtube_market).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                context.startActivity(marketIntent);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else
                {
                    context.startActivity(mainIntent);
                }
            } else if (type.equals("photos"))
            {

                Analytics.sendPageView(tabKey, url);

                // The slideshow activity receives the tab key and the URL as the extras "kwTabKey"
                // and "kwUri".
                final Intent intent = new Intent().setClass(context, SlideShowActivity.class);
                intent.putExtra("kwTabKey", tabKey);
                intent.putExtra("kwUri", url);
                context.startActivity(intent);
            } else if (type.equals("RSSWebView") || type.equals("web") || type.equals("webView"))
            {
                // URLs ending in /yes are opened outside the app
                if (url.toLowerCase().endsWith("/yes"))
                {
                    // The request URL is built from the app key and the URL; a null result opens
                    // nothing.
                    final String requestUrl = UrlUtils.buildRequestUrl(AppConfig.getAppKey(), url);

                    if (requestUrl != null)
                        openExternal(context, tabKey, requestUrl);
                } else
                {
                    // When the context is not a CashewActivity nothing is pushed. The last push
                    // argument differs by type: 1 here, 2 for mapMultiple and 0 for the
                    // detail-like types.
                    if (context != null && context instanceof CashewActivity)
                    {
                        ((CashewActivity) context).getTabAdapter().findByKey(tabKey).push(tabKey, url, bundle, 1);
                    }
                }
            } else if (type.equals("mapMultiple"))
            {
                if (context != null && context instanceof CashewActivity)
                {
                    ((CashewActivity) context).getTabAdapter().findByKey(tabKey).push(tabKey, url, null, 2);
                }
            } else if (type.equals("details") || type.equals("twitter") || type.equals("boxFiles") || type.equals("boxComments") || type.equals("evernoteNotebooks") || type.equals("evernoteAllNotes") || type.equals("evernoteNotes") || type.equals("evernoteNote") || type.equals("evernoteNewNote"))
            {
                if (context != null && context instanceof CashewActivity)
                {
                    ((CashewActivity) context).getTabAdapter().findByKey(tabKey).push(tabKey, url, bundle, 0);
                }
            } else if (type.equals("tabBar"))
            {

                // The page-view label is the text after the last dash, e.g. a URL ending "-42"
                // sends "42"; with no dash the whole URL is sent.
                Analytics.sendRawPageView(tabKey, url.substring(url.lastIndexOf('-') + 1));

                final PlaybackThread playbackThread = PlaybackThread.getInstance();
                // Without a running playback thread the track is not loaded and nothing is shown.
                if (playbackThread != null)
                    playbackThread.loadTrack(url);
            }
			else if (type.equals("pdf"))
			{
				openPdf(context, tabKey, url);
			}
			else if (type.equals("boxFile"))
			{
				// No external storage
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					// The error dialog is shown and no file details are fetched.
					Dialogs.showErrorDialogInContext(context, R.string.sdcard_required, null);
					return;
				}

				// Decode the segments
				final boolean useChooser = BoxProvider.parseBooleanSegment(url);
				// Long.parseLong throws NumberFormatException when the id segment is not a decimal
				// number.
				final Long fileId = Long.parseLong(BoxProvider.getIdSegment(url));

				// Get the file details
				BoxProvider.peekInstance().getFileInfo(fileId.longValue(), new JsonCallback()
				{
					@Override
					public void onResult(JSONObject jsonObject)
					{
						// Check if a cache already exists
						final boolean isCached = BoxUtils.isCached(jsonObject);
						// The File is built before branching, so the cached path and the download
						// path open the same location.
						String cachePath = BoxUtils.getCachePath(jsonObject);
						final File file = CacheStorage.getFile(cachePath);

						if (isCached)
						{
							// Open the file directly
							openFile(context, file, useChooser);
						} else
						{
							// Download the file
							BoxUtils.downloadToDevice(context, fileId.longValue(), cachePath, new RendererCallback()
							{
								@Override
								public void onReady()
								{
									// Opens the File built from cachePath, the same path handed to
									// downloadToDevice.
									openFile(context, file, useChooser);
								}

								@Override
								public void onFailed()
								{
									Dialogs.showErrorDialogInContext(context, R.string.downloading_error, null);
								}
							});
						}
					}

					@Override
					public void onDone()
					{
						Dialogs.showErrorDialogInContext(context, R.string.downloading_error, null);
					}
				});

			}
			else if (type.equals("contest"))
            {
                Analytics.sendRawPageView(tabKey, "contest");
                // ContestFiles.dir is a static field, so the item id set here stays in place for
                // later contest calls.
                ContestFiles.dir = UrlUtils.getItemId(url);

                // The last path segment picks the source: "camera" captures a new photo, and
                // anything else picks one from the gallery.
                String apiUrl = url.substring(url.lastIndexOf("/") + 1);
                if (apiUrl.equals("camera")) {
                    Intent contestIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera writes the picture to the file from
                    // ContestFiles.contestFile() instead of returning it in the result intent.
                    contestIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ContestFiles.contestFile()));
                    // Launched from the CashewActivity singleton rather than from context, so the
                    // result returns to that activity with request code 1 for the camera and 2 for
                    // the gallery.
                    CashewActivity.getInstance().startActivityForResult(contestIntent, 1);
                }
                else
                {
                    Intent contestIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    CashewActivity.getInstance().startActivityForResult(contestIntent, 2);
                }
            }
        }
        // Not a native URI
        else
        {
            // Open URIs with a PDF extension as PDF, hand everything else to an external app.
            if (url.toLowerCase().endsWith(".pdf"))
            {

                // Lowercasing first makes names such as "REPORT.PDF" match as well.
                openPdf(context, tabKey, url);
            } else
            { 
				openExternal(context, tabKey, url);
			}
        }
    }
	
    /**
     * Chooses by scheme prefix: tel: opens the dialer, smsto: opens messaging, mailto: composes an
     * email, and anything else opens in a browser.
     */
    private static void openExternal(Context context, String tabKey, String url)
    {
        // Special treatments by URI scheme
        if (url.startsWith("tel:"))
        {
        	// "tel://0240000000" and "tel:0240000000" dial the same number.
        	final String number = url.replaceFirst("^tel:(//)?", "");
        	// Analytics record the bare number without the scheme.
        	Analytics.sendRawPageView(tabKey, number);
        	
            String phoneNumberUri = "tel:" + number;
            // ACTION_DIAL only fills in the dialer and does not place the call.
            final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse(phoneNumberUri));
            context.startActivity(dialIntent);
        }

        else if (url.startsWith("smsto:"))
        {
        	// substring(6) drops the six-character "smsto:" prefix, e.g. "smsto:5551234" logs
        	// "5551234" and becomes "sms:5551234".
        	Analytics.sendRawPageView(tabKey, url.substring(6));
        	
            String smsUri = "sms:" + url.substring(6);
            final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.setData(Uri.parse(smsUri));

            // When no activity resolves, an error dialog is shown instead of launching the intent.
            List<ResolveInfo> resolvedInfoList = context.getPackageManager().queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolvedInfoList.size() == 0)
                Dialogs.showErrorDialogInContext(context, R.string.missing_app_sms, null);
            else
                context.startActivity(smsIntent);
        } else if (url.startsWith("mailto:"))
        {

        	// substring(7) drops the seven-character "mailto:" prefix and logs the rest, including
        	// any query part.
        	Analytics.sendRawPageView(tabKey, url.substring(7));
        	
            // MailTo.parse splits out recipient, cc, subject and body; each optional extra is
            // added only when present.
            final MailTo mailToUri = android.net.MailTo.parse(url);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
            { mailToUri.getTo() });
            if (mailToUri.getCc() != null)
                emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]
                { mailToUri.getCc() });

            if (mailToUri.getSubject() != null)
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailToUri.getSubject());
            if (mailToUri.getBody() != null)
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailToUri.getBody());

            List<ResolveInfo> resolvedInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolvedInfoList.size() == 0)
                Dialogs.showErrorDialogInContext(context, R.string.missing_app_email, null);
            else
                context.startActivity(emailIntent);
        }

        else
        {
            // Anything else is treated as a web address and opened in the browser
            try
            {
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                Analytics.sendRawPageView(tabKey, "web");
				
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
            } catch (ActivityNotFoundException ex)
            {
                // When no browser exists, the exception is printed and reported to the crash
                // reporter, with no dialog shown.
                ex.printStackTrace();
                CrashReporter.logException(ex);
            }
        }
    }
	
	/**
	 * Resolves the document address, shows any cached copy, then downloads or refreshes it when
	 * the network is available.
	 */
	private static void openPdf(Context context, String tabKey, String url)
	{
		// For tt:// URLs, extract the document URL
		String uri;
		if (url.startsWith("tt://"))
		{
			Analytics.sendPageView(tabKey, url);
			uri = UrlUtils.decodeSegment(url);
		}else
		{
			Analytics.sendRawPageView(tabKey, "pdf");
			uri = url;
		}
		
		// Make sure we have an URL
		if (uri != null && !uri.equals("") && !uri.endsWith("/"))
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				Dialogs.showErrorDialogInContext(context, R.string.sdcard_required, null);
				return;
			}
			// The cache path is derived from the app key and the document address, so the same
			// document maps to the same cache file.
			String cachePath = CacheStorage.getPdfPath(AppConfig.getAppKey(), uri);
			CacheStorage.renameCache(cachePath);
			
			final File file = CacheStorage.getFile(cachePath);
			// updateMode means a cached copy exists: it is opened at once, and the download below
			// only refreshes it.
			final boolean updateMode = file.exists();
			
			// Launch the PDF reader if cache exists
			if (updateMode)
			{
				openPdfFile(context, file);
			}
			
			// Download the PDF document
			if (DataManager.isNetworkAvailable(context))
			{
				// DownloadState carries what the task needs; its dialog stays null in update mode,
				// so the refresh runs without visible progress.
				final DownloadState state = new DownloadState();
				state.context = context;
				state.dialog = null;
				state.url = uri;
				state.updateMode = updateMode;
				
				final DownloadTask downloadTask = new DownloadTask();
				
				if (!updateMode)
				{
					// Only a first download shows a spinner; cancelling it calls cancel(true) on
					// the task, which allows interruption.
					final ProgressDialog dialog = new ProgressDialog(context);
					dialog.setTitle(R.string.downloading_title);
					dialog.setMessage(context.getString(R.string.downloading_message));
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							downloadTask.cancel(true);
						}
					});
					dialog.setIndeterminate(true);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					state.dialog = dialog;
					dialog.show();
				}
				
				downloadTask.execute(state);
			}
			else
			{
				// Show error notification if no cache exists
				if (!updateMode)
					Dialogs.showErrorDialogInContext(context, R.string.error_no_connection, null);
			}
		} else
			Dialogs.showErrorDialogInContext(context, R.string.file_not_found, null);
	}
	
	/**
	 * Queries for a PDF viewer. With none, it offers the reader's store page behind a Yes/No
	 * dialog, or shows an error when no store app exists.
	 */
	public static void openPdfFile(final Context context, File file)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		
		final List<ResolveInfo> resolvedInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolvedInfoList.size() == 0)
		{
			final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
			
			final List<ResolveInfo> marketActivities = context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (marketActivities.size() == 0)
				Dialogs.showErrorDialogInContext(context, R.string.missing_app_pdf_no_market, null);
			else
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.missing_app_pdf_market).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						context.startActivity(marketIntent);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else
			context.startActivity(intent);
	}
	
	public static void openFile(Context context, File file, boolean useChooser)
	{
		// The extension is the text after the last dot, e.g. "notes.tar.gz" gives "gz"; a name
		// without a dot yields the whole name because lastIndexOf returns -1.
		final String fileExtension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
		final MimeTypeMap map = MimeTypeMap.getSingleton();
		// getMimeTypeFromExtension returns null for an unknown extension.
		final String mimeType = map.getMimeTypeFromExtension(fileExtension);
		
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		
		// Flags are 0 here, not MATCH_DEFAULT_ONLY as elsewhere, so the check counts any matching
		// activity. With a match, useChooser decides between a chooser titled with box_open_with
		// and a direct launch.
		final List<ResolveInfo> resolvedInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		if (resolvedInfoList.size() == 0)
			Dialogs.showErrorDialogInContext(context, R.string.missing_app_file, null);
		else if (useChooser)
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.box_open_with)));
		else
			context.startActivity(intent);
	}
}
