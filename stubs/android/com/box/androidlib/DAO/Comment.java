package com.box.androidlib.DAO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Box Android library v1 (no Box server here): a comment on a file with its
 * replies; toJSON gives its fields under their field names.
 */
public class Comment {

    private final long mId;
    private final String mMessage;
    private final long mFromUserId;
    private final String mFromUserName;
    private final long mCreated;
    private final String mAvatarUrl;
    private final long mParentCommentId;
    private final List<Comment> mReplyComments;

    /** created is in seconds; parentCommentId is -1 for a top-level comment. */
    public Comment(long id, String message, long fromUserId, String fromUserName, long created,
            String avatarUrl, long parentCommentId, List<Comment> replyComments) {
        mId = id;
        mMessage = message;
        mFromUserId = fromUserId;
        mFromUserName = fromUserName;
        mCreated = created;
        mAvatarUrl = avatarUrl;
        mParentCommentId = parentCommentId;
        mReplyComments = replyComments;
    }

    public static String toJSON(Comment comment) throws JSONException {
        return comment.toJSONObject().toString();
    }

    private JSONObject toJSONObject() throws JSONException {
        JSONArray replies = new JSONArray();
        for (Comment reply : mReplyComments) {
            replies.put(reply.toJSONObject());
        }

        JSONObject json = new JSONObject();
        json.put("mId", mId);
        json.put("mMessage", mMessage);
        json.put("mFromUserId", mFromUserId);
        json.put("mFromUserName", mFromUserName);
        json.put("mCreated", mCreated);
        json.put("mAvatarUrl", mAvatarUrl);
        json.put("mParentCommentId", mParentCommentId);
        json.put("mReplyComments", replies);
        return json;
    }
}
