/*
 * Renders the rows of a JSON item list and uploads images that the hosting fragment hands back
 * through activity results. Fields and helpers such as inflater, configName, bitmap, callback,
 * fragmentListener and the bind methods come from AbstractListContentRenderer. loadJson reads the
 * page from DataManager's cache, and loadItems pulls resultSet.results out of it. createItemView
 * then picks one of four row layouts from each item's type, reusing a recycled row when its
 * holder's tagId matches. The listener built in the constructor turns a dismissal into a single
 * refresh on the next fragment change, and sends image results through compressAndUpload to an
 * ImageUploadTask.
 */
package com.evlalor.cashew.item.itemlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.api.NetworkException;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.ActivityResultCallback;
import com.evlalor.cashew.item.ItemStyles;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.contest.ContestFiles;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders items in a ListView.
 */
public final class ItemListContentRenderer extends AbstractListContentRenderer {

    /**
     * Keeps the looked-up views of a list_text row (type 10), so a recycled row is rebound without
     * calling findViewById again.
     */
    private final class TextHolder extends TagHolder {
        TextView c;
        TextView d;
        ImageView e;
    }

    /**
     * Keeps the looked-up views of a list_picture row (type 3); which caption view it holds
     * depends on the tab's kImageBorders setting.
     */
    private final class PictureHolder extends TagHolder {
        LinearLayout c;
        ProgressBar d;
        ImageView e;
        ImageView f;
        RelativeLayout g;
        TextView h;
    }
    /**
     * Keeps the looked-up views of a list_section row, which is used for every type in the first
     * case group of createItemView.
     */
    private final class SectionHolder extends TagHolder {
    	ProgressBar c;
    	ImageView d;
    	RelativeLayout e;
    	LinearLayout f;
        TextView g;
        TextView h;
        ImageView i;
    }
    /**
     * Keeps the single title view of a list_title row (type 11).
     */
    private final class TitleHolder extends TagHolder {
        TextView c;
    }

    /**
     * Creates a new instance.
     *
     * @param callback   The callback to receive refresh requests.
     * @param inflater   The LayoutInflater to use.
     * @param pageKey    The tab key for the tab which contains this content view.
     * @param url        The URL.
     */
    public ItemListContentRenderer(ItemListAdapter.RefreshCallback callback, LayoutInflater inflater,
            String pageKey, String url) {
        super(callback, inflater, pageKey, url);
        // Receives the hosting fragment's dismissal, fragment-change and activity-result events;
        // pendingRefresh is the only state it carries between calls.
        fragmentListener = new ActivityResultCallback() {
            /** True if the fragment was dismissed and should be refreshed when it becomes active. */
            private boolean pendingRefresh;

            @Override
            public void onDismissed() {
                // Only sets the flag; the reload waits until onFragmentChanged, so several
                // dismissals before the next change still cause just one refresh.
                pendingRefresh = true;
            }

            @Override
            public void onFragmentChanged(BaseCashewFragment fragment) {
                // The flag is cleared right after onRefresh(false), so later fragment changes do
                // nothing until another onDismissed sets it again.
                if (pendingRefresh) {
                    ItemListContentRenderer.this.callback.onRefresh(false);
                    pendingRefresh = false;
                }
            }

            @Override
            public void onActivityResult(BaseCashewFragment fragment, int requestCode,
                    int resultCode, Intent data) {
                FragmentActivity activity = fragment.getActivity();
                // Code 1 uploads the file at ContestFiles.contestFile() and has it deleted
                // afterwards; code 2 uploads a photo picked through a content URI and keeps the
                // picked file. Other codes, and results that are not RESULT_OK, do nothing.
                switch (requestCode) {
                    case 1: {
                        if (resultCode == Activity.RESULT_OK) {
                            // Get file handle from ContestFiles Directory
                            File file = ContestFiles.contestFile();
                            compressAndUpload(activity, file, true);
                        }
                        break;
                    }
                    case 2: {
                        if (resultCode == Activity.RESULT_OK) {
                            Uri uri = data.getData();
                            // Convert from URI to system path
                            String[] projection = { MediaColumns.DATA };
                            // The DATA column gives the file system path behind the URI; query can
                            // return null, and an empty cursor or a missing column both leave
                            // filePath null.
                            Cursor cursor = fragment.getActivity().getContentResolver()
                            		.query(uri, projection, null, null, null);
                            String filePath = null;
                            if (cursor != null) {
                                try {
                                    int column = cursor.getColumnIndex(projection[0]);
                                    if (cursor.moveToFirst() && column >= 0) {
                                        filePath = cursor.getString(column);
                                    }
                                } finally {
                                    // Closing in finally releases the cursor even when reading the
                                    // row throws.
                                    cursor.close();
                                }
                            }
                            // A pick without a file shows an error instead of uploading.
                            if (filePath == null) {
                                Dialogs.showErrorDialogInContext(activity, R.string.error_generic, null);
                                break;
                            }
                            compressAndUpload(activity, new File(filePath), false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Scales and crops the image file in place, then uploads it behind a progress dialog.
     *
     * @param context The context.
     * @param file The image file.
     * @param deleteAfterUpload True to delete the file after it is uploaded.
     */
    private void compressAndUpload(Context context, File file, boolean deleteAfterUpload) {
        // A file that is kept (a picked photo) stays as it is: its processed copy goes to the
        // contest file, which is deleted after upload like a camera picture.
        final File target = deleteAfterUpload ? file : ContestFiles.contestFile();
        // upload starts as the source file, so if decoding or writing throws, the unprocessed
        // original is what gets sent.
        File upload = file;
        try {
        	// The file is decoded scaled against a 640 bound, then cropped to a 640:480 (4:3)
        	// aspect before being written as JPEG into target.
        	Bitmap thumbGenerated = UiUtils.decodeScaledFile(file.getAbsolutePath(),
        			Math.round(640.0F));

            // Quality 100; the upload below sends the processed image.
            FileOutputStream out = new FileOutputStream(target);
            try {
                UiUtils.cropBitmapToAspect(thumbGenerated, 640.0F, 480.0F)
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closing in finally releases the stream even if compress throws; an IOException
                // from opening or closing lands in the catch below.
                out.close();
            }
            upload = target;

        } catch (IOException e) {
            // The failure is only logged; the upload still starts, using whatever upload points
            // to.
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        // Launch upload progress dialog and upload the image
        ProgressDialog progress = Dialogs
                .showProgressDialog(context, R.string.contest_uploading);
        // The delete flag is upload == target. For code 2, a successful write sends and then
        // deletes the contest copy, while a failed write sends the picked file, which differs from
        // target and is kept. For code 1, target is the file itself, so it is deleted either way.
        new ImageUploadTask(this, upload, upload == target, progress, context).execute();
    }

    @Override
    public JSONObject loadJson(String url) throws NetworkException {
        try {
            // Only the cache is consulted. A null response, or a CacheException, makes the method
            // return null.
            CachedResponse cachedResponse = DataManager.getItem(url);
            if (cachedResponse != null) {
            	// A 304 response is reported as a NetworkException instead of returning a body.
            	if (cachedResponse.statusCode == HttpStatus.SC_NOT_MODIFIED) {
            		throw new NetworkException();
            	}
                return cachedResponse.json;
            }
        } catch (CacheException e) {
            // Lookup failed; return null
        }
        return null;
    }

    /**
     * Fetches nothing. Together with hasMore returning false, the whole list comes from the single
     * loadJson result.
     */
    @Override
    public void requestData(String url, JsonCallback callback) {
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public JSONArray loadItems(String url, JSONObject json) {
        // optJSONObject and optJSONArray return null instead of throwing, so a missing resultSet,
        // or a results value that is not an array, yields null.
        JSONObject resultSet = json.optJSONObject("resultSet");
        return resultSet != null ? resultSet.optJSONArray("results") : null;
    }

    @Override
    public View createItemView(View v, ViewGroup parent, JSONObject data)
            throws JSONException {
        // An item without a type defaults to 2, so it renders as a section row; for example
        // {"title":"A"} goes to list_section.
        switch (data.optInt("type", 2)) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 22:
            case 24:
            case 25: {
            	SectionHolder s;
                // A recycled view inflated for a different layout fails the tagId test, so a new
                // row is inflated instead of casting its holder to the wrong type.
                if (v != null && ((TagHolder) v.getTag()).tagId == R.layout.list_section) {
                	s = (SectionHolder) v.getTag();
                } else {
                	v = inflater.inflate(R.layout.list_section, parent, false);
                    s = new SectionHolder();
                    s.tagId = R.layout.list_section;
                    s.c = (ProgressBar) v.findViewById(R.id.progress);
                    s.d = (ImageView) v.findViewById(R.id.picture);
                    s.e = (RelativeLayout) v.findViewById(R.id.picture_border);
                    s.f = (LinearLayout) v.findViewById(R.id.picture_layout);
                    s.g = (TextView) v.findViewById(R.id.title);
                    s.h = (TextView) v.findViewById(R.id.text);
                    s.i = (ImageView) v.findViewById(R.id.accessory);
                    v.setTag(s);
                    // Styling and the accessory bitmap are applied only when a row is inflated,
                    // because a reused row already carries them.
                    ItemStyles.applyCellTitleStyle(s.g, configName, false, false);
                    ItemStyles.applyCellDetailsStyle(s.h, configName, false, false);
                    ItemStyles.applyImageBorders(s.e, configName, false);
                    s.i.setImageBitmap(bitmap);
                }
                // Binding runs on every call, since a reused row still shows the previous item's
                // content.
                bindText(s.g, data, "title");
                bindText(s.h, data, "txt");
                bindImage(s.f, s.d, s.c, data, "image", false);
                bindUrlVisibility(s.i, data);
                break;
            }
            case 3: {
            	PictureHolder p;
                if (v != null && ((TagHolder) v.getTag()).tagId == R.layout.list_picture) {
                    p = (PictureHolder) v.getTag();
                } else {
                    v = inflater.inflate(R.layout.list_picture, parent, false);
                    p = new PictureHolder();
                    p.tagId = R.layout.list_picture;
                    p.c = (LinearLayout) v;
                    p.d = (ProgressBar) v.findViewById(R.id.progress);
                    p.e = (ImageView) v.findViewById(R.id.picture);
                    p.g = (RelativeLayout) v.findViewById(R.id.picture_border);
                    // getString throws JSONException when kImageBorders is absent, and that
                    // exception leaves createItemView. Only the exact value "YES" selects the
                    // bordered caption and 10-pixel padding; any other value uses the inline
                    // caption with no padding.
                    String useImgBorder = AppConfig.getTab(configName).getString("kImageBorders");
                    if (useImgBorder.equals("YES")) {
                    	p.h = (TextView) v.findViewById(R.id.caption);
                	} else {
                		p.h = (TextView) v.findViewById(R.id.inline_caption);
                	}
                    p.f = (ImageView) v.findViewById(R.id.accessory);
                    v.setTag(p);
                    if (useImgBorder.equals("YES")) {
                    	p.c.setPadding(10, 10, 10, 10);
                    }
                    
                    ItemStyles.applyCellCaptionStyle(p.h, configName);
                    ItemStyles.applyImageBorders(p.g, configName, true);
                    p.f.setImageBitmap(bitmap);
                }
                bindText(p.h, data, "caption");
                bindImage(p.g, p.e, p.d, data, "image", true);
                bindUrlVisibility(p.f, data);
                break;
            }
            case 10: {
            	TextHolder t;
                if (v != null && ((TagHolder) v.getTag()).tagId == R.layout.list_text) {
                	t = (TextHolder) v.getTag();
                } else {
                    v = inflater.inflate(R.layout.list_text, parent, false);
                    t = new TextHolder();
                    t.tagId = R.layout.list_text;
                    t.c = (TextView) v.findViewById(R.id.TextView_Title);
                    t.d = (TextView) v.findViewById(R.id.TextView_Text);
                    t.e = (ImageView) v.findViewById(R.id.ImageView_accessory);
                    v.setTag(t);

                    // apply style
                    ItemStyles.applyCellTitleStyle(t.c, configName, true, false);
                    ItemStyles.applyCellDetailsStyle(t.d, configName, true, true);
                    t.e.setImageBitmap(bitmap);
                }
                bindText(t.c, data, "title");
                bindHtmlText(t.d, data, "txt");
                bindUrlVisibility(t.e, data);
                break;
            }
            case 11: {
            	TitleHolder t;
                if (v != null && ((TagHolder) v.getTag()).tagId == R.layout.list_title) {
                	t = (TitleHolder) v.getTag();
                } else {
                    v = inflater.inflate(R.layout.list_title, parent, false);
                    t = new TitleHolder();
                    t.tagId = R.layout.list_title;
                    t.c = (TextView) v.findViewById(R.id.title);
                    v.setTag(t);

                    ItemStyles.applyCellTitleStyle(t.c, configName, true, false);
                    // A missing kTableView or kTableViewSeparatorColor throws out of
                    // createItemView. Otherwise the title background is the separator colour, with
                    // alpha "80" applied by UiUtils.withAlpha.
                    JSONObject tableArgs = AppConfig.getTab(configName).getJSONObject("kTableView");
                    
                    t.c.setBackgroundColor(UiUtils.withAlpha
                    		(tableArgs.getString("kTableViewSeparatorColor"), "80"));
                    
                }
                // Shows the first of title and txt that bindFirstAvailableText finds available in
                // the item.
                bindFirstAvailableText(t.c, data, new String[] { "title", "txt" }, false);
                break;
            }
            default: {
                // Any type not listed above falls back to the base class's title view.
                v = getTitleView(v, parent);
                break;
            }
        }
        return v;
    }

    /**
     * Long-press context, menu setup and menu selection add nothing here. Because
     * onMenuItemSelected returns false, ItemListFragment.onOptionsItemSelected returns false for
     * every item except refresh.
     */
    @Override
    public void handleAction(Context context, JSONObject data) {
 
    }

    @Override
    public void configureMenu(Menu menu) {
 
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

}
