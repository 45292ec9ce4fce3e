package com.box.androidlib.DAO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Box Android library v1 (no Box server here): a file of the account; toJSON gives
 * its fields under their field names.
 */
public class BoxFile {

    private final long mId;
    private final String mFileName;
    private final long mFolderId;
    private final long mSize;
    private final long mUpdated;
    private final int mCommentCount;
    private final boolean mShared;
    private final String mLargerThumbnail;
    private final String mSha1;

    /** updated is in seconds; folderId is the parent folder (0 = the account's root). */
    public BoxFile(long id, String fileName, long folderId, long size, long updated, int commentCount,
            boolean shared, String largerThumbnail, String sha1) {
        mId = id;
        mFileName = fileName;
        mFolderId = folderId;
        mSize = size;
        mUpdated = updated;
        mCommentCount = commentCount;
        mShared = shared;
        mLargerThumbnail = largerThumbnail;
        mSha1 = sha1;
    }

    public static String toJSON(BoxFile file) throws JSONException {
        return file.toJSONObject().toString();
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mId", mId);
        json.put("mFileName", mFileName);
        json.put("mFolderId", mFolderId);
        json.put("mSize", mSize);
        json.put("mUpdated", mUpdated);
        json.put("mCommentCount", mCommentCount);
        json.put("mShared", mShared);
        json.put("mLargerThumbnail", mLargerThumbnail);
        json.put("mSha1", mSha1);
        return json;
    }
}
