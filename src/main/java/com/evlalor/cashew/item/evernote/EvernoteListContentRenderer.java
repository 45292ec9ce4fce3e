/*
 * Shows note-service content as a list: notebooks, notes, one note as HTML, and a form for a new
 * note with photo attachments. loadJson gets data from the EvernoteService singleton, and
 * loadItems takes its "items" array. createItemView then picks a view binder from each item's
 * "type" and reuses a recycled view only when its tag names the same layout. The menu offers
 * actions that depend on the source URL's type. They run service calls in AsyncTasks, open links,
 * or start a camera capture. CameraResultHandler rescales the captured photo and adds it to the
 * shared NoteDraft, then refreshes so loadJson lists it.
 */
package com.evlalor.cashew.item.evernote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.ItemStyles;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.itemlist.ItemListAdapter;
import com.evlalor.cashew.item.evernote.EvernoteService.NoteDraft;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EvernoteListContentRenderer extends AbstractListContentRenderer {

    /**
     * Hosting fragment. It supplies the activity for dialogs, the form view read on Save, and
     * goBack after a note is saved.
     */
    BaseCashewFragment fragment = null;

    /**
     * Path of the file made just before the camera starts. CameraResultHandler reads it back when
     * request code 10 returns, so it must be set before startActivityForResult.
     */
    String imagePath;

    /**
     * Draft shared by the form binder, the focus listeners, the attachment loop in loadJson and
     * the save task. It lives as long as the renderer, so typed text and attachments survive list
     * refreshes.
     */
    NoteDraft note = new NoteDraft();


    public EvernoteListContentRenderer(ItemListAdapter.RefreshCallback callback, LayoutInflater inflater,
            String configName, String sourceUrl, BaseCashewFragment fragment) {
        super(callback, inflater, configName, sourceUrl);
        this.fragment = fragment;
        // Makes CameraResultHandler the renderer's listener, which is how the result of the
        // capture started in onMenuItemSelected reaches this draft.
        this.fragmentListener = new CameraResultHandler();
    }

    @Override
    public boolean hasMore() {
        // Everything arrives in one load, so no further pages are ever asked for.
        return false;
    }

    @Override
    public JSONObject loadJson(String text) {
        JSONObject json = null;
        // When no service instance exists, json stays null and is returned as null.
        EvernoteService evernoteService = EvernoteService.peekInstance();

        if (evernoteService != null) {
            json = evernoteService.loadAuthData(text);

            String urlType = UrlUtils.getUrlType(text);
            // Only the new-note screen gets attachment rows. With two captured photos, two objects
            // of type 1 are appended after the items from loadAuthData, each carrying a file path
            // under "image", and createItemView draws them with bindPictureView.
            if (urlType.equals("evernoteNewNote")) {
                try {
                    // getJSONArray hands back the array held inside json, so the puts below change
                    // the returned object itself.
                    JSONArray newJsonArray = json.getJSONArray("items");

                    for (File file : note.attachments) {
                        JSONObject attachment = new JSONObject();
                        attachment.put("type", 1);
                        attachment.put("image", file.getAbsolutePath());
                        newJsonArray.put(attachment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashReporter.logException(e);
                }
            }

        }

        return json;
    }

    /**
     * Left empty; this renderer starts no request here.
     */
    @Override
    public void requestData(String text, JsonCallback callback) {

    }

    @Override
    public JSONArray loadItems(String text, JSONObject json) {
        JSONArray array = null;
        try {
            // On a missing "items" key, the exception is logged and null is returned.
            array = json.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        return array;
    }

    /**
     * No item actions are handled by this renderer.
     */
    @Override
    public void handleAction(Context context, JSONObject actionObject) {

    }

    @Override
    public void configureMenu(Menu menu) {
        // Without a running CashewActivity, nothing is added to the menu.
        if (CashewActivity.getInstance() != null) {

            // Logout is added on every screen type, in the overflow. Its id 4 selects the matching
            // case in onMenuItemSelected, as ids 0, 1, 2, 3 and 5 do below.
            MenuItem menuLogout = menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_logout);
            menuLogout.setIcon(R.drawable.ic_menu_secure);
            menuLogout.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // The URL type decides the actions. Notebooks gets "new notebook" (0), notes gets "new
            // note" (1), and the new-note form gets camera (3) and save (2).
            String urlType = UrlUtils.getUrlType(sourceUrl);
            if (urlType.equals("evernoteNotebooks")) {
                MenuItem menuNewNotebook = menu.add(Menu.NONE, 0, Menu.NONE,
                        R.string.evernote_new_notebook_title);
                menuNewNotebook.setIcon(R.drawable.ic_menu_folder);
                menuNewNotebook.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (urlType.equals("evernoteNotes")) {
                MenuItem menuNewNote = menu.add(Menu.NONE, 1, Menu.NONE,
                        R.string.evernote_new_note_title);
                menuNewNote.setIcon(R.drawable.ic_menu_new);
                menuNewNote.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (urlType.equals("evernoteNewNote")) {
                MenuItem menuItemCamera = menu.add(Menu.NONE, 3, Menu.NONE, R.string.add);
                menuItemCamera.setIcon(R.drawable.ic_menu_camera);
                menuItemCamera.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem menuItemSave = menu.add(Menu.NONE, 2, Menu.NONE, R.string.save);
                menuItemSave.setIcon(R.drawable.ic_menu_save);
                menuItemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // The notes list therefore shows both "new note" and "view on map" (5).
            if (urlType.equals("evernoteNotes")) {
                MenuItem menuItemCamera = menu.add(Menu.NONE, 5, Menu.NONE,
                        R.string.view_on_map);
                menuItemCamera.setIcon(R.drawable.ic_menu_map);
                menuItemCamera.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        boolean handled = false;
        // Held as final so the dialog callback and the AsyncTasks below can use it.
        final CashewActivity activity = fragment.getCashewActivity();

        switch (item.getItemId()) {
        case 0:
            // The name the user enters goes to a progress dialog and then createNotebook on a
            // worker thread. Back on the UI thread the dialog closes, and true refreshes the list
            // while false shows an error.
            Dialogs.showTextInputDialog(activity, R.string.evernote_new_notebook_title,
                    R.string.evernote_new_notebook_text, null,
                    new Dialogs.TextInputCallback() {
                        @Override
                        public void onTextEntered(String string) {
                            final ProgressDialog progressDialog = Dialogs
                                    .showProgressDialog(activity,
                                            R.string.evernote_new_notebook_title);

                            new AsyncTask<String, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(String... params) {
                                    // doInBackground runs off the UI thread, so createNotebook
                                    // does not block the screen. Only onPostExecute touches
                                    // dialogs and the list.
                                    return EvernoteService.peekInstance().createNotebook(params[0]);
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    progressDialog.dismiss();

                                    if (result) {
                                        callback.onRefresh(true);
                                    } else {
                                        Dialogs.showErrorDialogInContext(activity,
                                                R.string.evernote_new_notebook_error,
                                                (DialogInterface.OnClickListener) null);
                                    }
                                }
                            }.execute(string);
                        }
                    });
            handled = true;
            break;

        case 1:
            // The value extractNoteGuid takes from this list's sourceUrl is carried into the
            // new-note link. On that screen, bindNotebookView reads it back from its own sourceUrl
            // into note.notebookGuid.
            String notebook = EvernoteService.extractNoteGuid(sourceUrl);
            String link = "tt://evernoteNewNote/" + notebook;
            LinkLauncher.openUrl(activity, configName, link, null);
            handled = true;
            break;

        case 2:
            // A tap on Save moves no focus, so the draft takes what the two fields show.
            View form = fragment.getView();
            note.title = ((EditText) form.findViewById(R.id.title)).getText().toString();
            note.content = ((EditText) form.findViewById(R.id.content)).getText().toString();
            // The draft is handed to the task only after both fields are copied into it.
            final ProgressDialog progressDialog = Dialogs.showProgressDialog(activity,
                    R.string.evernote_new_note_title);

            // A non-null result from createNote counts as success and leaves the form through
            // goBack. On failure the draft is kept, so the user can edit and save again.
            new AsyncTask<NoteDraft, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(NoteDraft... params) {
                    return EvernoteService.peekInstance().createNote(params[0]) != null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    progressDialog.dismiss();

                    if (result) {
                        fragment.goBack();
                    } else {
                        Dialogs.showErrorDialogInContext(activity,
                                R.string.evernote_new_note_error,
                                (DialogInterface.OnClickListener) null);
                    }
                }
            }.execute(note);

            handled = true;
            break;

        case 3:
            try {
                // An empty file is made in cache storage first, so the camera can write straight
                // into it through EXTRA_OUTPUT. If getFile or createNewFile throws, the camera is
                // not started and imagePath keeps its earlier value.
                File file = CacheStorage.getFile(EvernoteService.createImageFileName());
                file.createNewFile();
                imagePath = file.getAbsolutePath();

                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                // Request code 10 must match case 10 in CameraResultHandler, or the photo is never
                // added to the draft.
                fragment.getCashewActivity().startActivityForResult(intent, 10);
            } catch (IOException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }

            handled = true;
            break;
        case 4:
            EvernoteService evernoteService = EvernoteService.peekInstance();
            // Logout runs first, so the tabs are reloaded after sign-out.
            evernoteService.logout(activity);
            evernoteService.reloadTabs(activity);
            handled = true;
            break;
        case 5:
            // Opens this same source URL in the "mapMultiple" view.
            LinkLauncher.openUri(fragment.getCashewActivity(), configName, sourceUrl,
                    "mapMultiple", null, false);
            handled = true;
            break;
        default:
            break;
        }

        // Returns false for any id not listed above.
        return handled;
    }

    /**
     * Binds item types 4 and 5. It reuses the passed view only when its holder was made for
     * list_section; otherwise it inflates, looks up the children once and styles them.
     */
    private View bindSectionView(View view, ViewGroup parent, JSONObject itemObject)
            throws JSONException {
        boolean recycled = false;
        SectionViewHolder holder;

        if (view != null) {
            TagHolder tagHolder = (TagHolder) view.getTag();
            // The cast assumes every view passed in was tagged by one of this renderer's binders,
            // all of which store a TagHolder subclass.
            recycled = tagHolder.tagId == R.layout.list_section;
        }

        if (recycled) {
            holder = (SectionViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.list_section, parent, false);
            holder = new SectionViewHolder();
            holder.tagId = R.layout.list_section;
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.picture = (ImageView) view.findViewById(R.id.picture);
            holder.pictureBorder = (RelativeLayout) view.findViewById(R.id.picture_border);
            holder.pictureLayout = (LinearLayout) view.findViewById(R.id.picture_layout);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.textView = (TextView) view.findViewById(R.id.text);
            holder.accessory = (ImageView) view.findViewById(R.id.accessory);

            view.setTag(holder);

            // Styles and the accessory image are set only when inflating, because a recycled view
            // of the same layout already carries them.
            ItemStyles.applyCellTitleStyle(holder.titleView, configName, false, false);
            ItemStyles.applyCellDetailsStyle(holder.textView, configName, false, false);
            ItemStyles.applyImageBorders(holder.pictureBorder, configName, false);
            // The accessory image is the inherited bitmap field.
            holder.accessory.setImageBitmap(bitmap);
        }

        // Content is rebound on every call, for fresh and recycled views alike.
        bindText(holder.titleView, itemObject, "title");
        bindText(holder.textView, itemObject, "txt");
        bindImage(holder.pictureLayout, holder.picture, holder.progress, itemObject, "image", false);
        bindUrlVisibility(holder.accessory, itemObject);

        return view;
    }

    /**
     * Holder for type 0 rows, a note shown as HTML with its title and creation date.
     */
    private final class WebViewHolder extends TagHolder {
        TextView titleView;

        TextView dateView;

        WebView webView;
    }

    /**
     * Holder for the type 6 form row. It holds the title and content fields and the divider
     * between them.
     */
    private final class NewNoteViewHolder extends TagHolder {
        EditText titleField;

        EditText contentField;

        View delimiter;
    }

    /**
     * Holder for type 1 rows, including the attachment rows appended in loadJson.
     */
    private final class PictureViewHolder extends TagHolder {
        LinearLayout container;

        ProgressBar progress;

        ImageView picture;

        RelativeLayout pictureBorder;

        ImageView accessory;

        TextView caption;
    }

    /**
     * Holder for type 4 and 5 rows.
     */
    private final class SectionViewHolder extends TagHolder {
        ProgressBar progress;

        ImageView picture;

        RelativeLayout pictureBorder;

        LinearLayout pictureLayout;

        TextView titleView;

        TextView textView;

        ImageView accessory;
    }

    /**
     * Handles only request code 10. Other codes go to the superclass alone.
     */
    private final class CameraResultHandler extends RendererListener {

        @Override
        public void onActivityResult(BaseCashewFragment fragment, int requestCode, int resultCode,
                Intent data) {

            super.onActivityResult(fragment, requestCode, resultCode, data);

            switch (requestCode) {
            // camera capture started from the menu
            case 10:
                // A cancelled capture leaves the draft unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The photo is decoded at the configured width and written back over the
                        // same file as JPEG at quality 100, so the attachment is the reduced copy.
                        int width = EvernoteConfig.getPictureWidth();
                        Bitmap bitmap = UiUtils.decodeScaledFile(imagePath, width);
                        UiUtils.scaleBitmapToWidth(bitmap, width);
                        FileOutputStream out = new FileOutputStream(imagePath);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            // The finally block closes the stream even when compress throws.
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        CrashReporter.logException(e);
                        // An IOException ends the case here, so a failed resize adds no attachment
                        // and causes no refresh.
                        break;
                    }

                    note.attachments.add(new File(imagePath));
                    // The refresh reloads the list, and loadJson then appends a picture row for
                    // the new file.
                    callback.onRefresh(true);
                }

                break;
            default:
                break;
            }
        }
    }

    /**
     * Binds the type 6 new-note form. It keeps the same recycle-by-tagId rule as the other binders
     * and fills the fields from the shared draft.
     */
    private View bindNotebookView(View view, ViewGroup parent, JSONObject itemObject)
            throws JSONException {
        boolean recycled = false;
        NewNoteViewHolder holder;

        if (view != null) {
            TagHolder tagHolder = (TagHolder) view.getTag();
            recycled = tagHolder.tagId == R.layout.list_new_note;
        }

        if (recycled) {
            holder = (NewNoteViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.list_new_note, parent, false);
            holder = new NewNoteViewHolder();
            holder.tagId = R.layout.list_new_note;
            holder.titleField = (EditText) view.findViewById(R.id.title);
            holder.contentField = (EditText) view.findViewById(R.id.content);
            holder.delimiter = view.findViewById(R.id.delimiter);

            view.setTag(holder);

            ItemStyles.applyCellTitleStyle(holder.titleField, configName, false, false);
            ItemStyles.applyCellDetailsStyle(holder.contentField, configName, false, false);

            // The divider takes the table separator color from the tab config. A missing key
            // throws JSONException to the caller.
            int color = UiUtils.parseColor(AppConfig.getTab(configName)
                    .getJSONObject("kTableView").getString("kTableViewSeparatorColor"));
            holder.delimiter.setBackgroundColor(color);
        }


        // The notebook GUID is set on every bind, so the draft always points at this screen's
        // notebook.
        note.notebookGuid = EvernoteService.extractNoteGuid(sourceUrl);
        // Restoring from the draft keeps typed text after a refresh. The title typed before taking
        // a photo is copied in when focus leaves, then put back here when the list redraws.
        holder.titleField.setText(note.title);
        // setOnFocusChangeListener replaces any earlier listener, so a recycled field never holds
        // two.
        holder.titleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    note.title = ((EditText) v).getText().toString();
                }
            }
        });

        holder.contentField.setText(note.content);
        holder.contentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    note.content = ((EditText) v).getText().toString();
                }
            }
        });

        return view;
    }

    @Override
    public View createItemView(View view, ViewGroup parent, JSONObject itemObject)
            throws JSONException {

        View convertView = null;

        // Types 0 and 1 are the web note and picture, 2 and 3 the title view, 4 and 5 a section,
        // and 6 the form. Any other type returns null, and a missing "type" throws JSONException.
        switch (itemObject.getInt("type")) {
        case 0:
            boolean recycled = false;
            WebViewHolder holder;

            if (view != null) {
                TagHolder tagHolder = (TagHolder) view.getTag();
                recycled = tagHolder.tagId == R.layout.list_section_web;
            }

            if (recycled) {
                holder = (WebViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.list_section_web, parent, false);
                holder = new WebViewHolder();
                holder.tagId = R.layout.list_section_web;
                holder.titleView = (TextView) view.findViewById(R.id.TextView_Title);
                holder.dateView = (TextView) view.findViewById(R.id.TextView_Date);
                holder.webView = (WebView) view.findViewById(R.id.WebView_Text);

                view.setTag(holder);

                // A true flag gives title and date the configured cell styles on clear
                // backgrounds. Otherwise title, date and page are drawn on white with a bold
                // title.
                if (itemObject.optBoolean("isSourceApplicationKawet", false)) {
                    ItemStyles.applyCellTitleStyle(holder.titleView, configName, true, false);
                    ItemStyles.applyCellDetailsStyle(holder.dateView, configName, true, false);
                    holder.titleView.setBackgroundColor(0);
                    holder.dateView.setBackgroundColor(0);
                    holder.webView.setBackgroundColor(0);
                } else {
                    holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.titleView.setBackgroundColor(Color.WHITE);
                    holder.dateView.setBackgroundColor(Color.WHITE);
                    holder.webView.setBackgroundColor(Color.WHITE);
                }

                // Every link tapped in the note opens outside the WebView. Returning true stops
                // the WebView from loading it itself.
                holder.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("file://")) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                            String type = mime.getMimeTypeFromExtension(ext);

                            if (type == null) {
                                type = "*/*";
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), type);
                            CashewActivity.getInstance().startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            CashewActivity.getInstance().startActivity(intent);
                        }
                        return true;
                    }
                });

                holder.webView.setWebChromeClient(new WebChromeClient() {
                    @TargetApi(Build.VERSION_CODES.FROYO)
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cmsg) {
                        // Returning false leaves the WebView's own console handling in place.
                        Log.w("EvernoteListContentRenderer", "javascript error: " + cmsg.message());
                        return false;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message,
                            final JsResult result) {
                        // Page alerts become native dialogs. Because the dialog can't be
                        // cancelled, its OK button is the only way out, and it always calls
                        // result.confirm. Returning true tells the WebView the alert was handled
                        // here.
                        new AlertDialog.Builder(view.getContext()).setMessage(message)
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).show();
                        return true;
                    }
                });
            }

            bindText(holder.titleView, itemObject, "title");

            // "created" is taken as epoch milliseconds. Both visibilities are set explicitly,
            // because a recycled view may still show an older date.
            if (itemObject.has("created")) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(itemObject.getLong("created"));
                holder.dateView.setText(MiscUtils.formatDateTime(calendar.getTime()));
                holder.dateView.setVisibility(View.VISIBLE);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }

            // The settings are applied on every bind, including to recycled WebViews.
            WebSettings settings = holder.webView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setSupportZoom(true);
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // keeps scripts of the file:// based page from reaching other origins; they read the
            // note's ENML from its local file
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(true);
            }

            String html = itemObject.getString("content");
            // With the android_asset base URL, relative references in the HTML resolve against the
            // app's assets. The history URL is empty.
            holder.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8",
                    "");

            convertView = view;
            break;
        case 1:
            convertView = bindPictureView(view, parent, itemObject);
            break;
        case 2:
            convertView = getTitleView(view, parent);
            break;
        case 3:
            convertView = getTitleView(view, parent);
            break;
        case 4:
            convertView = bindSectionView(view, parent, itemObject);
            break;
        case 5:
            convertView = bindSectionView(view, parent, itemObject);
            break;
        case 6:
            convertView = bindNotebookView(view, parent, itemObject);
            break;
        default:
            break;
        }

        return convertView;
    }

    /**
     * Binds type 1 picture rows. When recycling fails it inflates list_picture, whose root is the
     * LinearLayout kept as container.
     */
    private View bindPictureView(View view, ViewGroup parent, JSONObject itemObject)
            throws JSONException {
        boolean recycled = false;
        PictureViewHolder holder;

        if (view != null) {
            TagHolder tagHolder = (TagHolder) view.getTag();
            recycled = tagHolder.tagId == R.layout.list_picture;
        }

        if (recycled) {
            holder = (PictureViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.list_picture, parent, false);
            holder = new PictureViewHolder();
            holder.tagId = R.layout.list_picture;
            holder.container = (LinearLayout) view;
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.picture = (ImageView) view.findViewById(R.id.picture);
            holder.pictureBorder = (RelativeLayout) view.findViewById(R.id.picture_border);

            // "YES" for kImageBorders picks the caption under the bordered picture and adds
            // padding. Any other value uses the inline caption, and a missing key throws
            // JSONException.
            if (AppConfig.getTab(configName).getString("kImageBorders").equals("YES")) {
                holder.caption = (TextView) view.findViewById(R.id.caption);
            } else {
                holder.caption = (TextView) view.findViewById(R.id.inline_caption);
            }

            holder.accessory = (ImageView) view.findViewById(R.id.accessory);

            view.setTag(holder);
            if (AppConfig.getTab(configName).getString("kImageBorders").equals("YES")) {
                holder.container.setPadding(10, 10, 10, 10);
            }

            ItemStyles.applyCellCaptionStyle(holder.caption, configName);
            ItemStyles.applyImageBorders(holder.pictureBorder, configName, true);
            holder.accessory.setImageBitmap(bitmap);
        }

        // Caption, image and accessory visibility are rebound from the item on each call.
        bindText(holder.caption, itemObject, "caption");
        bindImage(holder.pictureBorder, holder.picture, holder.progress, itemObject, "image", true);
        bindUrlVisibility(holder.accessory, itemObject);

        return view;
    }
}
