package com.evlalor.cashew.item.box;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.ItemStyles;
import com.evlalor.cashew.item.JsonCallback;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.RendererCallback;
import com.evlalor.cashew.item.itemlist.ItemListAdapter;
import com.evlalor.cashew.tool.ContactsAutoComplete;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List renderer for the provider's folder and comment listings. The menu actions, the "Open with"
 * action and ContactEmailLoader call fragment without a null check, so those paths need the
 * fragment given to the constructor to be non-null.
 */
public final class BoxContentRenderer extends AbstractListContentRenderer
{
    /**
     * Set by the constructor. The only null check on it happens before the contact picker is
     * started.
     */
    BaseCashewFragment fragment = null;
    /**
     * Holds the share dialog most recently built by either the folder or the file share action.
     * Each new share choice replaces it.
     */
    AlertDialog shareDialog;
    /**
     * Email field of the most recently built share dialog, shared with ContactEmailLoader. The
     * loader appends to whatever this refers to when it finishes. If a second share dialog is
     * opened, later contact picks go into the new field. It stays null until a share dialog has
     * been built.
     */
    ContactsAutoComplete emailField;

    /**
     * View holder for a folder row built from list_folder. The inherited tagId records the layout,
     * so createItemView can tell whether a recycled cell already has this shape.
     */
    private final class FolderHolder extends TagHolder
    {
        ProgressBar progress;
        ImageView picture;
        RelativeLayout pictureBorder;
        TextView folderName;
        ImageView accessory;
        TextView description;
    }

    /**
     * View holder for a file row built from list_file. Compared with the folder holder it adds the
     * offline-state icon and the comment-count button.
     */
    private final class FileHolder extends TagHolder
    {
        ProgressBar progress;
        ImageView picture;
        ImageView stateIcon;
        RelativeLayout pictureBorder;
        TextView filename;
        TextView description;
        ImageView accessory;
        Button commentsButton;
    }

    /**
     * View holder for one comment or reply row. commentLayout is kept so its left padding can
     * indent replies.
     */
    private final class CommentHolder extends TagHolder
    {
        FrameLayout commentLayout;
        ProgressBar progress;
        ImageView picture;
        RelativeLayout pictureBorder;
        TextView title;
        TextView text;
        TextView timestamp;
    }

    /**
     * View holder for the trailing row where a new comment is typed and sent.
     */
    private final class NewCommentHolder extends TagHolder
    {
        EditText messageInput;
        Button sendButton;
    }

    /**
     * Besides storing the fragment, installs an ActivityResultHandler as the inherited
     * fragmentListener. This lets contact-picker results started from the share dialogs come back
     * into this renderer.
     */
    public BoxContentRenderer(ItemListAdapter.RefreshCallback callback,
        LayoutInflater inflater, String configName, String sourceUrl,
        BaseCashewFragment fragment)
    {
        super(callback, inflater, configName, sourceUrl);
        this.fragment = fragment;
        // Must be set here because the share dialogs' contact button depends on this handler to
        // receive request code 1001.
        this.fragmentListener = new ActivityResultHandler();
    }

    /**
     * Always reports that more data is available, whatever URL or listing is being shown.
     */
    @Override
    public boolean hasMore()
    {
        return true;
    }

    /**
     * Provides no synchronous JSON. Listings arrive through requestData, which hands the callback
     * to BoxProvider.
     */
    @Override
    public JSONObject loadJson(String url)
    {
        return null;
    }

    /**
     * Delegates the fetch to the shared BoxProvider instance, passing both the URL and the
     * caller's callback unchanged.
     */
    @Override
    public void requestData(String url, JsonCallback callback)
    {
        BoxProvider.peekInstance().fetchListing(url, callback);
    }

    /**
     * Picks the output shape from the URL type. For "boxFiles" it returns all folders and then all
     * files, tagged 1 and 2. For "boxComments" each top-level comment is followed directly by its
     * replies, all tagged 3, and one object holding only type 4 ends the list. For example, two
     * comments where the first has one reply give [c1, r1, c2, compose], four entries. Any other
     * URL type returns null, and so does a JSONException, which is printed and reported.
     */
    @Override
    public JSONArray loadItems(String url, JSONObject result)
    {
        try
        {
            JSONArray output = null;
            String type = UrlUtils.getUrlType(url);

            // Folders are appended first, so in a file listing every folder row comes before every
            // file row.
            if (type.equals("boxFiles"))
            {
                JSONArray folders = result.optJSONArray("mFoldersInFolder");
                JSONArray files = result.optJSONArray("mFilesInFolder");
                output = new JSONArray();

                for (int i = 0; i < folders.length(); i++)
                {
                    JSONObject data = folders.getJSONObject(i);
                    // The type tag is written into the response objects themselves.
                    // createItemView, bindUrlVisibility and handleAction all read it from that
                    // same object later.
                    data.put("type", 1);

                    output.put(data);
                }
                for (int i = 0; i < files.length(); i++)
                {
                    JSONObject data = files.getJSONObject(i);
                    data.put("type", 2);
                    output.put(data);
                }
            }
            else if (type.equals("boxComments"))
            {
                // optJSONArray gives null rather than throwing when the key is absent. The loop
                // below calls length() on the result directly.
                JSONArray comments = result.optJSONArray("comments");
                output = new JSONArray();

                for (int i = 0; i < comments.length(); i++)
                {
                    JSONObject data = comments.getJSONObject(i);
                    data.put("type", 3);
                    output.put(data);

                    // getJSONArray throws when a comment has no mReplyComments. That ends the
                    // whole load in the catch block, which returns null.
                    JSONArray replies = data.getJSONArray("mReplyComments");

                    // Replies are put straight after their parent. Their mParentCommentId later
                    // decides the indentation in createItemView.
                    for (int j = 0; j < replies.length(); j++)
                    {
                        JSONObject reply = replies.getJSONObject(j);
                        reply.put("type", 3);
                        output.put(reply);
                    }
                }

                // Added after every comment, so the compose row is always last. It carries nothing
                // except its type.
                JSONObject data = new JSONObject();
                data.put("type", 4);
                output.put(data);
            }

            return output;
        }
        catch (JSONException e)
        {
            // No partial list is kept on a JSON error. The method falls through to return null.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return null;
    }

    /**
     * Reuses cellView only when the holder in its tag has the tagId of the layout this row's type
     * needs. Otherwise it inflates that layout, builds the holder and applies styles once. Binding
     * then runs on every call, whether the cell is new or reused. Missing required keys such as
     * type, mUpdated or mId throw JSONException to the caller. A type other than 1 to 4 returns
     * null.
     */
    @Override
    public View createItemView(View cellView, ViewGroup parent, JSONObject data) throws JSONException
    {
        int type = data.getInt("type");

        switch (type)
        {
            case 1:
            {
                FolderHolder holder;

                // The cast assumes any existing tag is a TagHolder. A cell recycled from a
                // different row type has another tagId and is replaced instead of being rebound
                // with the wrong holder.
                if (cellView == null || ((TagHolder) cellView.getTag()).tagId != R.layout.list_folder)
                {
                    cellView = inflater.inflate(R.layout.list_folder, parent, false);
                    holder = new FolderHolder();
                    holder.tagId = R.layout.list_folder;
                    holder.progress = (ProgressBar) cellView.findViewById(R.id.progress);
                    holder.picture = (ImageView) cellView.findViewById(R.id.picture);
                    holder.pictureBorder = (RelativeLayout) cellView.findViewById(R.id.picture_border);
                    holder.folderName = (TextView) cellView.findViewById(R.id.foldername);
                    holder.description = (TextView) cellView.findViewById(R.id.description);
                    holder.accessory = (ImageView) cellView.findViewById(R.id.accessory);
                    cellView.setTag(holder);
                    // Styling and the accessory bitmap are applied only to newly inflated cells. A
                    // reused cell keeps what was set when it was created.
                    ItemStyles.applyCellTitleStyle(holder.folderName, configName, false, true);
                    ItemStyles.applyCellDetailsStyle(holder.description, configName, true, true);
                    ItemStyles.applyImageBorders(holder.pictureBorder, configName, true);
                    holder.accessory.setImageBitmap(bitmap);
                }
                else
                {
                    holder = (FolderHolder) cellView.getTag();
                }

                Context context = parent.getContext();

                Calendar calendar = Calendar.getInstance();
                // mUpdated is treated as seconds and scaled to the milliseconds Calendar expects.
                // For example, 1,000,000,000 becomes 1,000,000,000,000 ms.
                calendar.setTimeInMillis(data.getLong("mUpdated") * 1000);
                // DateFormat.getInstance gives the default locale's short date-and-time format.
                DateFormat dateFormat = DateFormat.getInstance();
                String formatted = dateFormat.format(calendar.getTime());

                // box_updated_on is used as a format string that takes the formatted date. Then "
                // | ", the mFileCount value read as a string, and the "files" resource are
                // appended. For example, a count of 12 adds " | 12 files".
                String desc = String.format(context.getString(R.string.box_updated_on), formatted) + " | " + data.getString("mFileCount") + " " + context.getString(R.string.files);
                holder.description.setText(desc);

                bindText(holder.folderName, data, "mFolderName");

                // optBoolean yields false when mShared is missing, so such folders get the plain
                // folder icon.
                if (data.optBoolean("mShared"))
                    holder.picture.setImageResource(R.drawable.folder_shared);
                else
                    holder.picture.setImageResource(R.drawable.folder);

                // Folders use a fixed drawable instead of a loaded image, so the spinner is hidden
                // straight away.
                holder.progress.setVisibility(View.GONE);

                String id = data.getString("mId");
                data.put("URL", "tt://boxFiles/" + BoxProvider.getTypeSegment(sourceUrl) + "/" + id);

                // Runs after URL has been stored in data, so the visibility check sees the URL
                // just written.
                bindUrlVisibility(holder.accessory, data);

                break;
            }
            case 2:
            {
                FileHolder holder;

                // Same reuse test as for folders, but against list_file.
                if (cellView == null || ((TagHolder) cellView.getTag()).tagId != R.layout.list_file)
                {
                    cellView = inflater.inflate(R.layout.list_file, parent, false);
                    holder = new FileHolder();
                    holder.tagId = R.layout.list_file;
                    holder.progress = (ProgressBar) cellView.findViewById(R.id.progress);
                    holder.stateIcon = (ImageView) cellView.findViewById(R.id.state_picture);
                    holder.picture = (ImageView) cellView.findViewById(R.id.picture);
                    holder.pictureBorder = (RelativeLayout) cellView.findViewById(R.id.picture_border);
                    holder.filename = (TextView) cellView.findViewById(R.id.filename);
                    holder.description = (TextView) cellView.findViewById(R.id.description);
                    holder.accessory = (ImageView) cellView.findViewById(R.id.accessory);
                    holder.commentsButton = (Button) cellView.findViewById(R.id.comments);

                    cellView.setTag(holder);
                    ItemStyles.applyCellTitleStyle(holder.filename, configName, false, true);
                    ItemStyles.applyCellDetailsStyle(holder.description, configName, true, true);
                    ItemStyles.applyImageBorders(holder.pictureBorder, configName, true);
                    holder.accessory.setImageBitmap(bitmap);
                }
                else
                {
                    holder = (FileHolder) cellView.getTag();
                }

                // Taken from the list (the activity; the root view's is not, from Android 7 on) and
                // captured by the comments click listener, which runs after binding.
                final Context context = parent.getContext();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(data.getLong("mUpdated") * 1000);
                DateFormat dateFormat = DateFormat.getInstance();
                String formatted = dateFormat.format(calendar.getTime());

                // Kept final because the comments-button listener created below captures it.
                final String fileId = data.getString("mId");
                // getInt throws when mCommentCount is absent, and that aborts binding of this row.
                int comments = data.getInt("mCommentCount");

                // Rounded to the nearest kb. For example, 1500 bytes shows as 1 kb and 1023 bytes
                // as 1 kb.
                String desc = String.format(context.getString(R.string.box_updated_on), formatted) + " | " + Math.round(data.getInt("mSize")/1024f) + " kb";
                holder.description.setText(desc);

                bindText(holder.filename, data, "mFileName");

                // bindImage receives the border, image view and spinner together with the
                // mLargerThumbnail key to read from data.
                bindImage(holder.pictureBorder, holder.picture, holder.progress, data, "mLargerThumbnail", false);

                // The button label is just the comment count, e.g. "3". Text size and colour are
                // set on every bind.
                holder.commentsButton.setText(Integer.toString(comments));
                holder.commentsButton.setTextSize(15);
                holder.commentsButton.setTextColor(context.getResources().getColor(android.R.color.white));

                // The listener is replaced on each bind, so a recycled cell always opens the
                // comments of the file it currently shows.
                holder.commentsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Comment listing URL for this file, built from the same type segment as
                        // the row URLs with the boxComments prefix and this file's id.
                        final String url = "tt://boxComments/" + BoxProvider.getTypeSegment(sourceUrl) + "/" + fileId;
                        LinkLauncher.openUrl(context, configName, url, null);
                    }
                });

                // Prevent the comments button from stealing clicks from the rest of the cell.
                holder.commentsButton.setFocusable(false);
                // Both focus flags are cleared so the button cannot take focus in either touch or
                // non-touch mode.
                holder.commentsButton.setFocusableInTouchMode(false);

                // The state icon is set in every branch: file_offline for a current cached copy,
                // file_updateable for a stale one, hidden when not cached. Without the else
                // branch, a recycled cell would keep another file's icon.
                if (BoxUtils.isCached(data))
                {
                    boolean current = BoxUtils.isCacheCurrent(data);
                    holder.stateIcon.setVisibility(View.VISIBLE);

                    if (current)
                        holder.stateIcon.setImageResource(R.drawable.file_offline);
                    else
                        holder.stateIcon.setImageResource(R.drawable.file_updateable);
                }
                else
                    holder.stateIcon.setVisibility(View.GONE);

                data.put("URL", "tt://boxFile/" + BoxProvider.getTypeSegment(sourceUrl) + "/" + fileId + "/" + false + "/" + data.getString("mFileName"));

                // The override of bindUrlVisibility in this class always hides this accessory for
                // file rows.
                bindUrlVisibility(holder.accessory, data);

                break;
            }
            case 3:
            {
                CommentHolder holder;

                // Same reuse test against list_comment. Comments and replies share this layout and
                // differ only in padding.
                if (cellView == null || ((TagHolder) cellView.getTag()).tagId != R.layout.list_comment)
                {
                    cellView = inflater.inflate(R.layout.list_comment, parent, false);
                    holder = new CommentHolder();
                    holder.tagId = R.layout.list_comment;
                    holder.commentLayout = (FrameLayout) cellView.findViewById(R.id.layout_comment);
                    holder.progress = (ProgressBar) cellView.findViewById(R.id.progress);
                    holder.picture = (ImageView) cellView.findViewById(R.id.picture);
                    holder.pictureBorder = (RelativeLayout) cellView.findViewById(R.id.picture_border);
                    holder.title = (TextView) cellView.findViewById(R.id.title);
                    holder.text = (TextView) cellView.findViewById(R.id.text);
                    holder.timestamp = (TextView) cellView.findViewById(R.id.timestamp);

                    cellView.setTag(holder);
                    ItemStyles.applyCellTitleStyle(holder.title, configName, false, true);
                    ItemStyles.applyCellDetailsStyle(holder.text, configName, true, true);
                    ItemStyles.applyImageBorders(holder.pictureBorder, configName, true);
                    ItemStyles.applyCellTimestampStyle(holder.timestamp, configName);
                }
                else
                {
                    holder = (CommentHolder) cellView.getTag();
                }

                Calendar calendar = Calendar.getInstance();
                // mCreated is treated as seconds and scaled to milliseconds, the same as mUpdated
                // for folders and files.
                calendar.setTimeInMillis(data.getLong("mCreated") * 1000);
                DateFormat dateFormat = DateFormat.getInstance();
                String formatted = dateFormat.format(calendar.getTime());

                holder.timestamp.setText(formatted);
                
                bindText(holder.title, data, "mFromUserName");
                bindText(holder.text, data, "mMessage");
                
                // The avatar is taken from mAvatarUrl through the same bindImage path as file
                // thumbnails.
                bindImage(holder.pictureBorder, holder.picture, holder.progress, data, "mAvatarUrl", false);
                
                // A reply is indented by 40 units passed through UiUtils.scaleDimension. A missing
                // key or -1 marks a top-level comment. The else branch clears any padding a
                // recycled reply cell would otherwise keep.
                if (data.has("mParentCommentId") && data.getLong("mParentCommentId") != -1)
                    holder.commentLayout.setPadding(UiUtils.scaleDimension(40), 0, 0, 0);
                else
                    holder.commentLayout.setPadding(0, 0, 0, 0);

                // Within this renderer only comment rows get this flag. It is stored as the string
                // "true" on every bind.
                data.put("isLongClickable", "true");

                break;
            }
            case 4:
            {
                NewCommentHolder holder;

                // Same reuse test against list_new_comment.
                if (cellView == null || ((TagHolder) cellView.getTag()).tagId != R.layout.list_new_comment)
                {
                    cellView = inflater.inflate(R.layout.list_new_comment, parent, false);
                    holder = new NewCommentHolder();
                    holder.tagId = R.layout.list_new_comment;
                    holder.messageInput = (EditText) cellView.findViewById(R.id.message);
                    holder.sendButton = (Button) cellView.findViewById(R.id.button);

                    cellView.setTag(holder);
                    UiUtils.applyNavBarTheme(configName, holder.sendButton);
                }
                else
                {
                    holder = (NewCommentHolder) cellView.getTag();
                }

                // Taken from the root view, unlike the file row, which uses the parent's context.
                // Both the progress dialog and the error dialog below use it.
                final Context context = parent.getRootView().getContext();
                // Copied to a final local so the click listener reads this row's input field when
                // it is clicked.
                final EditText messageInput = holder.messageInput;
                // A new listener is set on every bind. The message is read at click time, so
                // whatever text is typed then is what gets sent.
                holder.sendButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final ProgressDialog dialog = Dialogs.showProgressDialog(context, R.string.commenting);
                        // The commented file's id is the id segment of this renderer's sourceUrl,
                        // which is the comment listing URL. Long.parseLong throws
                        // NumberFormatException if that segment is not numeric.
                        long fileId = Long.parseLong(BoxProvider.getIdSegment(sourceUrl));
                        // The text goes to addComment as typed, including an empty string.
                        BoxProvider.peekInstance().addComment(fileId, messageInput.getText().toString(), new RendererCallback()
                        {
                            @Override
                            public void onReady()
                            {
                                // On success the input is cleared and the list reloads before the
                                // progress dialog closes. On failure the typed text stays in place
                                // for another attempt.
                                messageInput.setText("");
                                callback.onRefresh(true);
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailed()
                            {
                                dialog.dismiss();
                                Dialogs.showErrorDialogInContext(context, R.string.error_comment, null);
                            }
                        });
                    }
                });
                break;
            }
            default:
                // For an unknown type, null is returned instead of a view.
                cellView = null;
                break;
        }

        return cellView;
    }

    /**
     * Keeps the base class's visibility for every type except files. File rows (type 2) always
     * have their accessory hidden, whatever the base decided. getInt throws if type is missing.
     */
    @Override
    public void bindUrlVisibility(ImageView cellView, JSONObject data) throws JSONException
    {
        super.bindUrlVisibility(cellView, data);
        final int type = data.getInt("type");

        switch (type) {
            case 2:
                cellView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
     }

    /**
     * optInt gives 0 for a row without type, and 0 falls to the default, which does nothing.
     * Folders get a menu built here, files go to showFileActions, and comments offer deletion only
     * to their author.
     */
    @Override
    public void handleAction(final Context context, JSONObject data)
    {
        int type = data.optInt("type");

        switch (type)
        {
            case 1:
            {
                final long folderId = data.optLong("mId");
                final String folderName = data.optString("mFolderName");
                final boolean shared = data.optBoolean("mShared");
                // Unshare is offered only for shared folders, so item positions shift. For
                // example, delete is at index 2 when the folder is not shared and at 3 when it is.
                // The click handler therefore compares labels, not indices.
                final ArrayList<String> items = new ArrayList<String>();
                items.add(context.getString(R.string.box_rename));
                items.add(context.getString(R.string.box_share));
                if (shared)
                {
                    items.add(context.getString(R.string.box_unshare));
                }
                items.add(context.getString(R.string.box_delete));

                // Copied into a plain array for setItems. The click handler also reads the label
                // of the chosen position from this array.
                final String[] langString = new String[items.size()];
                for(int i = 0; i < items.size(); i++) { langString[i] = items.get(i); }

                new AlertDialog.Builder(context).setTitle(context.getString(R.string.actions))
                    .setItems(langString, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Each branch re-reads the resource string and compares it with the chosen
                        // label, so every branch works whichever items are present.
                        if (langString[item].equals(context.getString(R.string.box_rename)))
                        {
                            // The dialog is prefilled with the current folder name, and the
                            // entered text is passed to renameItem as the new name.
                            Dialogs.showTextInputDialog(context, 0, R.string.box_rename, folderName, new Dialogs.TextInputCallback()
                            {
                                @Override
                                public void onTextEntered(final String path)
                                {
                                    final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.renaming);
                                    // The string "folder" is passed with the id as the kind of
                                    // item being renamed. The file actions pass "file" instead.
                                    BoxProvider.peekInstance().renameItem(folderId, "folder", path, new RendererCallback()
                                    {
                                        @Override
                                        public void onReady()
                                        {
                                            callback.onRefresh(true);
                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailed()
                                        {
                                            progressDialog.dismiss();
                                            Dialogs.showErrorDialogInContext(context, R.string.error_rename, null);
                                        }
                                    });
                                }
                            });
                        }
                        else if (langString[item].equals(context.getString(R.string.box_share)))
                        {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated without a parent because it becomes the dialog's content
                            // view.
                            final View view = inflater.inflate(R.layout.share, null);
                            // Assigned to the field, not a local, so ContactEmailLoader can later
                            // append picked contacts into this dialog's field.
                            emailField = (ContactsAutoComplete) view.findViewById(R.id.email);
                            ImageButton emailAdd = (ImageButton) view.findViewById(R.id.email_add);
                            final EditText sharingMessage = (EditText) view.findViewById(R.id.message);
                            final CheckBox isPublic = (CheckBox) view.findViewById(R.id.is_public);

                            emailAdd.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Without a fragment there is nothing to start the picker
                                    // from, so the button does nothing.
                                    if (fragment != null)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                        // Request code 1001 is the one ActivityResultHandler
                                        // matches in order to load the chosen contact's addresses.
                                        fragment.startActivityForResult(intent, 1001);
                                    }
                                }
                            });

                            shareDialog = new AlertDialog.Builder(context).setTitle(R.string.box_share)
                                .setView(view)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {

                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.sharing);
                                        // This local is named callback and shadows the renderer's
                                        // field, which is why the refresh is written as
                                        // BoxContentRenderer.this.callback.
                                        final RendererCallback callback = new RendererCallback()
                                        {
                                            @Override
                                            public void onReady()
                                            {
                                                BoxContentRenderer.this.callback.onRefresh(true);
                                                progressDialog.dismiss();
                                            }

                                            @Override
                                            public void onFailed()
                                            {
                                                progressDialog.dismiss();
                                                Dialogs.showErrorDialogInContext(context, R.string.error_share, null);
                                            }
                                        };

                                        String addressString = emailField.getText().toString();
                                        // The field is split on commas. For example, "X <a1>, b2"
                                        // gives "X <a1>" and " b2". An entry containing both angle
                                        // brackets is reduced to the text between its first "<"
                                        // and first ">", so the first becomes "a1". Other entries
                                        // stay as typed, including any leading space.
                                        String[] addresses = addressString.split(",");

                                        for (int i = 0; i < addresses.length; i++)
                                        {
                                            if (addresses[i].contains("<") && addresses[i].contains(">"))
                                            {
                                                addresses[i] = addresses[i].substring(addresses[i].indexOf("<") + 1, addresses[i].indexOf(">"));
                                            }
                                        }

                                        String message = sharingMessage.getText().toString();

                                        // A checked box sends the addresses to shareItem,
                                        // otherwise privateShareItem. Both receive the same id,
                                        // kind, message, addresses and callback.
                                        if (isPublic.isChecked())
                                        {
                                            BoxProvider.peekInstance().shareItem(folderId, "folder", message, addresses, callback);
                                        }
                                        else
                                        {
                                            BoxProvider.peekInstance().privateShareItem(folderId, "folder", message, addresses, callback);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                }).create();
                            // Shown only after shareDialog has been assigned, so the field always
                            // refers to the dialog now on screen.
                            shareDialog.show();
                        }
                        else if (langString[item].equals(context.getString(R.string.box_unshare)))
                        {
                            final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.unsharing);
                            // On success the list refreshes, which rebuilds the menu on the next
                            // long press with or without the unshare item.
                            BoxProvider.peekInstance().unshareItem(folderId, "folder", new RendererCallback()
                            {
                                @Override
                                public void onReady()
                                {
                                    callback.onRefresh(true);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailed()
                                {
                                    progressDialog.dismiss();
                                    Dialogs.showErrorDialogInContext(context, R.string.error_unshare, null);
                                }
                            });
                        }
                        else if (langString[item].equals(context.getString(R.string.box_delete)))
                        {
                            final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.deleting);
                            // Deletes without a confirmation step. Success refreshes the list, and
                            // failure shows error_delete.
                            BoxProvider.peekInstance().deleteItem(folderId, "folder", new RendererCallback()
                            {
                                @Override
                                public void onReady()
                                {
                                    callback.onRefresh(true);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailed()
                                {
                                    progressDialog.dismiss();
                                    Dialogs.showErrorDialogInContext(context, R.string.error_delete, null);
                                }
                            });
                        }
                    }
                }).show();
                break;
            }
            case 2:
            {
                // File menus depend on cache state, so they are built in their own method.
                showFileActions(context, data);
                break;
            }
            case 3:
            {
                // Only comments whose mFromUserId equals the provider's user id get a menu.
                // optLong gives 0 when the key is missing. Other users' comments do nothing on
                // this action.
                if (data.optLong("mFromUserId") == BoxProvider.peekInstance().getUserId())
                {
                    final long commentId = data.optLong("mId");
                    // A single item, so in the switch below index 0 always means delete.
                    final String[] items = { context.getString(R.string.box_delete) };

                    new AlertDialog.Builder(context).setTitle(context.getString(R.string.actions))
                        .setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            switch (item)
                            {
                                case 0:
                                {
                                    final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.deleting);
                                    // Deletes by the comment's own mId. Replies are separate rows,
                                    // each with its own id and author check.
                                    BoxProvider.peekInstance().deleteComment(commentId, new RendererCallback()
                                    {
                                        @Override
                                        public void onReady()
                                        {
                                            callback.onRefresh(true);
                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailed()
                                        {
                                            progressDialog.dismiss();
                                            Dialogs.showErrorDialogInContext(context, R.string.error_delete, null);
                                        }
                                    });
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the file menu from cache state. A cached file offers removing the offline copy and,
     * when stale, updating it. An uncached file offers keeping an offline copy. Open with, rename,
     * share, unshare and delete always follow. As in the folder menu, clicks are matched by label
     * because the list length varies between four and seven entries before these five.
     */
    private void showFileActions(final Context context, JSONObject data)
    {
        final long fileId = data.optLong("mId");
        final String fileName = data.optString("mFileName");
        data.optBoolean("mShared");

        // Cache state is read once when the menu opens. The choice acts on that snapshot even if
        // the state changes while the menu is showing.
        final boolean isCached = BoxUtils.isCached(data);
        // This single path is both the one removed from the cache and the target of downloads.
        final String cachePath = BoxUtils.getCachePath(data);
        final ArrayList<String> items = new ArrayList<String>();
        if (isCached)
        {
            items.add(context.getString(R.string.box_file_get_notoffline));
            // The update entry appears only for a cached copy that BoxUtils reports as not
            // current.
            if (!BoxUtils.isCacheCurrent(data))
                items.add(context.getString(R.string.box_file_get_update));
        }
        else
        {
            items.add(context.getString(R.string.box_file_get_offline));
        }
        items.add(context.getString(R.string.box_open_with));
        items.add(context.getString(R.string.box_rename));
        items.add(context.getString(R.string.box_share));
        items.add(context.getString(R.string.box_unshare));
        items.add(context.getString(R.string.box_delete));

        final String[] langString = new String[items.size()];
        for (int i = 0; i < items.size(); i++) { langString[i] = items.get(i); }

        new AlertDialog.Builder(context).setTitle(R.string.actions)
            .setItems(langString, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                if (langString[item].equals(context.getString(R.string.box_file_get_notoffline)))
                {
                    // After the copy is removed, the list refreshes so the row's state icon is
                    // rebound, and a toast names the file.
                    CacheStorage.removeFromCache(cachePath);
                    String r = String.format(context.getString(R.string.box_file_notoffline), fileName);
                    callback.onRefresh(true);
                    Toast.makeText(context, r, Toast.LENGTH_LONG).show();
                }
                else if (langString[item].equals(context.getString(R.string.box_file_get_offline)))
                {
                    // Offline and update both download into cachePath with the same callbacks.
                    // Only the label that led here differs.
                    BoxUtils.downloadToDevice(context, fileId, cachePath, new RendererCallback()
                    {
                        @Override
                        public void onReady()
                        {
                            String r = String.format(context.getString(R.string.box_file_offline), fileName);
                            callback.onRefresh(true);
                            Toast.makeText(context, r, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailed()
                        {
                            Dialogs.showErrorDialogInContext(context, R.string.downloading_error, null);
                        }
                    });
                }
                else if (langString[item].equals(context.getString(R.string.box_file_get_update)))
                {
                    BoxUtils.downloadToDevice(context, fileId, cachePath, new RendererCallback()
                    {
                        @Override
                        public void onReady()
                        {
                            String r = String.format(context.getString(R.string.box_file_offline), fileName);
                            callback.onRefresh(true);
                            Toast.makeText(context, r, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailed()
                        {
                            Dialogs.showErrorDialogInContext(context, R.string.downloading_error, null);
                        }
                    });
                }
                else if (langString[item].equals(context.getString(R.string.box_open_with)))
                {
                    String url = "tt://boxFile/" + BoxProvider.getTypeSegment(sourceUrl) + "/" + fileId + "/" + true + "/" + fileName;

                    // The activity starts the chooser: the long press's root view context is not one
                    // from Android 7 on.
                    LinkLauncher.openUrl(fragment.getActivity(), configName, url, null);
                }
                else if (langString[item].equals(context.getString(R.string.box_rename)))
                {
                    // Same rename flow as for folders, but prefilled with the file name and
                    // passing "file" as the kind.
                    Dialogs.showTextInputDialog(context, 0, R.string.box_rename, fileName, new Dialogs.TextInputCallback()
                    {
                        @Override
                        public void onTextEntered(final String path)
                        {
                            final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.renaming);
                            BoxProvider.peekInstance().renameItem(fileId, "file", path, new RendererCallback()
                            {
                                @Override
                                public void onReady()
                                {
                                    callback.onRefresh(true);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailed()
                                {
                                    progressDialog.dismiss();
                                    Dialogs.showErrorDialogInContext(context, R.string.error_rename, null);
                                }
                            });
                        }
                    });
                }
                else if (langString[item].equals(context.getString(R.string.box_share)))
                {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view = inflater.inflate(R.layout.share, null);
                    // As in the folder share, the field is stored so ContactEmailLoader can append
                    // to this dialog's field.
                    emailField = (ContactsAutoComplete) view.findViewById(R.id.email);
                    ImageButton emailAdd = (ImageButton) view.findViewById(R.id.email_add);
                    final EditText sharingMessage = (EditText) view.findViewById(R.id.message);
                    final CheckBox isPublic = (CheckBox) view.findViewById(R.id.is_public);

                    emailAdd.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (fragment != null)
                            {
                                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                fragment.startActivityForResult(intent, 1001);
                            }
                        }
                    });

                    shareDialog = new AlertDialog.Builder(context).setTitle(R.string.box_share)
                        .setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.sharing);
                                // Shadows the renderer's callback field, hence the qualified
                                // BoxContentRenderer.this.callback in onReady.
                                final RendererCallback callback = new RendererCallback()
                                {
                                    @Override
                                    public void onReady()
                                    {
                                        BoxContentRenderer.this.callback.onRefresh(true);
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onFailed()
                                    {
                                        progressDialog.dismiss();
                                        Dialogs.showErrorDialogInContext(context, R.string.error_share, null);
                                    }
                                };

                                // Same comma split and angle-bracket reduction as the folder
                                // share. For example, "X <a1>" is sent as "a1".
                                String addressString = emailField.getText().toString();
                                String[] addresses = addressString.split(",");
                                for (int i = 0; i < addresses.length; i++)
                                {
                                    if (addresses[i].contains("<") && addresses[i].contains(">"))
                                    {
                                        addresses[i] = addresses[i].substring(addresses[i].indexOf("<")+1, addresses[i].indexOf(">"));
                                    }
                                }
                                String message = sharingMessage.getText().toString();
                                // Public sharing goes to shareItem, otherwise privateShareItem,
                                // with the kind "file".
                                if (isPublic.isChecked())
                                {
                                    BoxProvider.peekInstance().shareItem(fileId, "file", message, addresses, callback);
                                }
                                else
                                {
                                    BoxProvider.peekInstance().privateShareItem(fileId, "file", message, addresses, callback);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        }).create();
                    shareDialog.show();
                }
                else if (langString[item].equals(context.getString(R.string.box_unshare)))
                {
                    final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.unsharing);
                    // Unshare is always listed for files, whatever their shared state.
                    BoxProvider.peekInstance().unshareItem(fileId, "file", new RendererCallback()
                    {
                        @Override
                        public void onReady()
                        {
                            callback.onRefresh(true);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailed()
                        {
                            progressDialog.dismiss();
                            Dialogs.showErrorDialogInContext(context, R.string.error_unshare, null);
                        }
                    });
                }
                else if (langString[item].equals(context.getString(R.string.box_delete)))
                {
                    final ProgressDialog progressDialog = Dialogs.showProgressDialog(context, R.string.deleting);
                    BoxProvider.peekInstance().deleteItem(fileId, "file", new RendererCallback()
                    {
                        @Override
                        public void onReady()
                        {
                            callback.onRefresh(true);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailed()
                        {
                            progressDialog.dismiss();
                            Dialogs.showErrorDialogInContext(context, R.string.error_delete, null);
                        }
                    });
                }
            }
        }).show();
    }

    /**
     * Items are added only while CashewActivity.getInstance() is non-null. Item id 1 is logout,
     * kept in the overflow, and id 0 creates a folder and is always shown. onMenuItemSelected
     * switches on these same ids.
     */
    @Override
    public void configureMenu(Menu menu)
    {
        if (CashewActivity.getInstance() != null)
        {
            MenuItem logoutItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_logout);
            logoutItem.setIcon(R.drawable.ic_menu_secure);
            logoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem createFolderItem = menu.add(Menu.NONE, 0, 1, R.string.box_folder_create);
            createFolderItem.setIcon(R.drawable.ic_menu_folder);
            createFolderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Returns true only for an id it handled. Logout counts as handled only when the fragment's
     * activity is a CashewActivity. Any other id returns false.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case 0:
                // The new folder goes into the folder this listing shows, which is the id segment
                // of sourceUrl. It is parsed before the dialog opens, so a non-numeric segment
                // throws here.
                final long folderId = Long.parseLong(BoxProvider.getIdSegment(sourceUrl));
                // The activity is used for all three dialogs because this path has no row context.
                final FragmentActivity activity = fragment.getActivity();

                Dialogs.showTextInputDialog(activity, 0, R.string.box_folder_name, null, new Dialogs.TextInputCallback()
                {
                    @Override
                    public void onTextEntered(String folderName)
                    {
                        final ProgressDialog progressDialog = Dialogs.showProgressDialog(activity, R.string.creating_folder);
                        // On success the current listing refreshes so the new folder appears. On
                        // failure error_create_folder is shown.
                        BoxProvider.peekInstance().createFolder(folderId, folderName, new RendererCallback()
                        {
                            @Override
                            public void onReady()
                            {
                                callback.onRefresh(true);
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onFailed()
                            {
                                progressDialog.dismiss();
                                Dialogs.showErrorDialogInContext(activity, R.string.error_create_folder, null);
                            }
                        });
                    }
                });

                result   = true;
                break;
            case 1:
            {
                if (fragment.getActivity() instanceof CashewActivity)
                {
                    BoxProvider provider = BoxProvider.peekInstance();
                    fragment.getActivity();

                    // Logs out first and then reloads the tabs against the fragment's
                    // CashewActivity, followed by a toast.
                    provider.logout();
                    provider.reloadTabs(fragment.getCashewActivity());

                    Toast.makeText(fragment.getActivity(), R.string.logged_out, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Every result goes to the base listener first. This handler then acts only on request code
     * 1001, used by both share dialogs' contact buttons.
     */
    private final class ActivityResultHandler extends RendererListener
    {
        @Override
        public void onActivityResult(BaseCashewFragment sender, int requestCode, int resultCode, final Intent data)
        {
            super.onActivityResult(sender, requestCode, resultCode, data);
            switch(requestCode)
            {
                case 1001:
                    // No data is returned when the contact picker is cancelled.
                    if (data != null && data.getData() != null)
                    {
                        // A new loader is created for each pick, since an AsyncTask instance can
                        // be executed only once.
                        ContactEmailLoader loader = new ContactEmailLoader();
                        // The last path segment of the picked contact's URI is used as the contact
                        // id for both queries.
                        loader.execute(new String[] { data.getData().getLastPathSegment() });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up one contact's display name and all its email addresses off the UI thread. On the UI
     * thread it then appends a "Name <email>, " entry to emailField: directly for one address,
     * through a chooser for several, or shows an error toast for none. Results pass from
     * doInBackground to onPostExecute through fields, and the return value is unused.
     */
    final class ContactEmailLoader extends AsyncTask
    {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work finishes.
         */
        String displayName;
        ArrayList<String> emails = new ArrayList<String>();

        @Override protected Object doInBackground(Object[] params)
        {
            // The array passed to execute arrives as params, and its first element is the contact
            // id.
            String contactId = ((String[]) params)[0];

            // Selects the contact row whose _ID equals the id. The id is bound as a selection
            // argument, not spliced into the text.
            Cursor cursorId
                = fragment.getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts._ID + "=?",
                    new String[] { contactId },
                    null);

            // Email rows are matched by CONTACT_ID, so every address stored for that contact is
            // returned.
            Cursor email
                = fragment.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { contactId }, null);



            // Only the first row of the contact query is read, since the id selects a single
            // contact.
            cursorId.moveToNext();
            displayName = cursorId.getString(cursorId.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            cursorId.close();

            // Collects every address in query order. The chooser later lists them in this same
            // order.
            while (email.moveToNext())
            {
                // This would allow you get several email addresses
                String emailAddress = email.getString(
                    email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                );
                emails.add(emailAddress);
            }
            email.close();

            return null;
        }

        @Override
        protected void onPostExecute(final Object o)
        {
            FragmentActivity activity = fragment.getActivity();

            // The number of addresses decides the path: zero shows a toast, one is appended
            // directly, and more than one opens a chooser.
            if (emails.size() == 0)
                Toast.makeText(activity, R.string.contactpiker_contact_error_mail, Toast.LENGTH_LONG).show();
            else if (emails.size() == 1)
            {
                // For example, display name N and address a give "N <a>, ". The share handler
                // later splits on commas and reduces this to "a".
                String address = displayName + " <"+emails.get(0)+">, ";
                // emailField is null if no share dialog has been built yet. In that case the pick
                // is dropped without a message.
                if (emailField != null)
                    emailField.append(address);
            }
            else
            {
                // Copied into an array for setItems. The click handler also uses it to look up the
                // chosen address by index.
                final String[] ss = new String[emails.size()];
                for (int i = 0; i < emails.size(); i ++)
                    ss[i] = emails.get(i);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.contactpiker_pick_email)
                    .setItems(ss, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Appends in the same "Name <email>, " form as the single-address case,
                        // using the chosen address.
                        if (emailField != null)
                            emailField.append(displayName + " <" +ss[item]+">, ");
                    }
                });
                builder.show();
            }
        }
    }
 }
