package com.box.androidlib.DAO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Box Android library v1 (no Box server here): a folder of the account with the
 * folders and files listed in it; toJSON gives its fields under their field names.
 */
public class BoxFolder {

    private final long mId;
    private final String mFolderName;
    private final boolean mShared;
    private final long mUpdated;
    private final int mFileCount;
    private final List<BoxFolder> mFoldersInFolder;
    private final List<BoxFile> mFilesInFolder;

    /** updated is in seconds; fileCount counts the files directly in the folder. */
    public BoxFolder(long id, String folderName, boolean shared, long updated, int fileCount,
            List<BoxFolder> foldersInFolder, List<BoxFile> filesInFolder) {
        mId = id;
        mFolderName = folderName;
        mShared = shared;
        mUpdated = updated;
        mFileCount = fileCount;
        mFoldersInFolder = foldersInFolder;
        mFilesInFolder = filesInFolder;
    }

    public static String toJSON(BoxFolder folder) throws JSONException {
        return folder.toJSONObject().toString();
    }

    JSONObject toJSONObject() throws JSONException {
        JSONArray folders = new JSONArray();
        for (BoxFolder folder : mFoldersInFolder) {
            folders.put(folder.toJSONObject());
        }
        JSONArray files = new JSONArray();
        for (BoxFile file : mFilesInFolder) {
            files.put(file.toJSONObject());
        }

        JSONObject json = new JSONObject();
        json.put("mId", mId);
        json.put("mFolderName", mFolderName);
        json.put("mShared", mShared);
        json.put("mUpdated", mUpdated);
        json.put("mFileCount", mFileCount);
        json.put("mFoldersInFolder", folders);
        json.put("mFilesInFolder", files);
        return json;
    }
}
