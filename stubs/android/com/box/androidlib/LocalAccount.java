package com.box.androidlib;

import android.os.Environment;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.Comment;
import com.box.androidlib.DAO.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the local folders that stand for
 * Box accounts. Under {@link #root}, the folder {@code <login>/} is an account's tree (folder id 0)
 * and the side file {@code <login>.json} beside it keeps what a folder cannot:
 * {@code password, email, name, id, avatarUrl} (all optional), {@code tokens} (the signed-in
 * tokens), {@code nextId} and {@code ids} (relative path to id), {@code comments}
 * ({@code id, fileId, parentId, message, userId, userName, avatarUrl, created}),
 * {@code publicShares} and {@code privateShares} (by id). Ids are given when an item is first
 * listed. Callers hold the class lock.
 */
public final class LocalAccount {

    /** Folder holding the accounts; null means "box" on external storage. Tests set it. */
    public static File root = null;

    private final String login;
    private final File folder;
    private final File sideFile;
    private final JSONObject side;

    private LocalAccount(File folder) throws IOException, JSONException {
        this.login = folder.getName();
        this.folder = folder;
        this.sideFile = new File(folder.getParentFile(), login + ".json");
        this.side = sideFile.exists() ? new JSONObject(read(sideFile)) : new JSONObject();
    }

    static File root() {
        return (root != null ? root : new File(Environment.getExternalStorageDirectory(), "box"));
    }

    private static List<LocalAccount> accounts() throws IOException, JSONException {
        List<LocalAccount> accounts = new ArrayList<LocalAccount>();
        File[] folders = root().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    accounts.add(new LocalAccount(folder));
                }
            }
        }
        return accounts;
    }

    /**
     * Signs in with a login (the folder name or the side file's email) and the side file's password
     * (any password when it has none). Returns a new token, or null when they do not match.
     */
    public static String signIn(String login, String password) throws IOException {
        synchronized (LocalAccount.class) {
            try {
                for (LocalAccount account : accounts()) {
                    if (login.equalsIgnoreCase(account.login) || login.equalsIgnoreCase(account.email())) {
                        if (account.side.has("password") && !account.side.getString("password").equals(password)) {
                            return null;
                        }
                        String token = UUID.randomUUID().toString().replace("-", "");
                        account.array("tokens").put(token);
                        account.save();
                        return token;
                    }
                }
                return null;
            } catch (JSONException e) {
                throw new IOException("bad side file: " + e.getMessage());
            }
        }
    }

    /** The account whose side file lists the token, or null. */
    static LocalAccount forToken(String token) throws IOException, JSONException {
        for (LocalAccount account : accounts()) {
            JSONArray tokens = account.array("tokens");
            for (int i = 0; i < tokens.length(); i++) {
                if (tokens.getString(i).equals(token)) {
                    return account;
                }
            }
        }
        return null;
    }

    private String email() {
        return side.optString("email", login);
    }

    private long userId() {
        return side.optLong("id", login.hashCode() & 0x7fffffffL);
    }

    User user() {
        return new User(userId(), login, email());
    }

    BoxFolder folder(long id, boolean commentCount, boolean deep) throws IOException, JSONException {
        String path = pathOf(id);
        File dir = fileAt(path);
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        BoxFolder result = folder(dir, path, id, commentCount, true, deep);
        save();
        return result;
    }

    private BoxFolder folder(File dir, String path, long id, boolean commentCount, boolean listed, boolean deep)
            throws IOException, JSONException {
        List<BoxFolder> folders = new ArrayList<BoxFolder>();
        List<BoxFile> files = new ArrayList<BoxFile>();
        int fileCount = 0;
        for (File child : children(dir)) {
            if (child.isFile()) {
                fileCount++;
            }
            if (listed) {
                String childPath = childPath(path, child.getName());
                if (child.isDirectory()) {
                    folders.add(folder(child, childPath, idOf(childPath), commentCount, deep, deep));
                } else {
                    files.add(file(child, childPath, id, commentCount));
                }
            }
        }
        return new BoxFolder(id, (id == 0 ? "" : dir.getName()), isShared(id), dir.lastModified() / 1000, fileCount,
                folders, files);
    }

    private BoxFile file(File file, String path, long folderId, boolean commentCount) throws IOException, JSONException {
        long id = idOf(path);
        return new BoxFile(id, file.getName(), folderId, file.length(), file.lastModified() / 1000,
                (commentCount ? commentCount(id) : 0), isShared(id), "", sha1(file));
    }

    BoxFile fileInfo(long id) throws IOException, JSONException {
        String path = pathOf(id);
        File file = fileAt(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        return file(file, path, idOf(parentPath(path)), true);
    }

    /** The file to download, or null. */
    File download(long id) throws JSONException {
        File file = fileAt(pathOf(id));
        return (file != null && file.isFile() ? file : null);
    }

    BoxFolder createFolder(long parentId, String name, boolean share) throws IOException, JSONException {
        String parentPath = pathOf(parentId);
        File parent = fileAt(parentPath);
        if (parent == null || !parent.isDirectory() || !isValidName(name)) {
            return null;
        }
        File dir = new File(parent, name);
        if (dir.exists() || !dir.mkdir()) {
            return null;
        }
        long id = idOf(childPath(parentPath, name));
        if (share) {
            publicShare("folder", id, null, "", null);
        }
        save();
        return new BoxFolder(id, name, share, dir.lastModified() / 1000, 0, new ArrayList<BoxFolder>(),
                new ArrayList<BoxFile>());
    }

    boolean rename(String type, long id, String name) throws IOException, JSONException {
        String path = pathOf(id);
        File item = fileAt(path);
        if (id == 0 || !isType(item, type) || !isValidName(name)) {
            return false;
        }
        File target = new File(item.getParentFile(), name);
        if (target.exists() || !item.renameTo(target)) {
            return false;
        }
        String newPath = childPath(parentPath(path), name);
        JSONObject ids = object("ids");
        for (String key : keys(ids)) {
            if (key.equals(path) || key.startsWith(path + "/")) {
                ids.put(newPath + key.substring(path.length()), ids.getLong(key));
                ids.remove(key);
            }
        }
        save();
        return true;
    }

    boolean delete(String type, long id) throws IOException, JSONException {
        String path = pathOf(id);
        File item = fileAt(path);
        if (id == 0 || !isType(item, type) || !deleteTree(item)) {
            return false;
        }
        Set<Long> removed = new HashSet<Long>();
        JSONObject ids = object("ids");
        for (String key : keys(ids)) {
            if (key.equals(path) || key.startsWith(path + "/")) {
                removed.add(ids.getLong(key));
                ids.remove(key);
            }
        }
        JSONArray comments = array("comments");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            if (!removed.contains(comments.getJSONObject(i).getLong("fileId"))) {
                kept.put(comments.getJSONObject(i));
            }
        }
        side.put("comments", kept);
        for (Long removedId : removed) {
            object("publicShares").remove(String.valueOf(removedId));
            object("privateShares").remove(String.valueOf(removedId));
        }
        save();
        return true;
    }

    /** The top-level comments of a file, each with its replies, or null when there is no such file. */
    ArrayList<Comment> comments(long fileId) throws JSONException {
        File file = fileAt(pathOf(fileId));
        if (file == null || !file.isFile()) {
            return null;
        }
        ArrayList<Comment> result = new ArrayList<Comment>();
        JSONArray comments = array("comments");
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            if (comment.getLong("fileId") == fileId && comment.optLong("parentId", -1) == -1) {
                result.add(comment(comment, comments));
            }
        }
        return result;
    }

    private Comment comment(JSONObject comment, JSONArray comments) throws JSONException {
        List<Comment> replies = new ArrayList<Comment>();
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).optLong("parentId", -1) == comment.getLong("id")) {
                replies.add(comment(comments.getJSONObject(i), comments));
            }
        }
        return new Comment(comment.getLong("id"), comment.getString("message"), comment.getLong("userId"),
                comment.getString("userName"), comment.getLong("created"), comment.optString("avatarUrl"),
                comment.optLong("parentId", -1), replies);
    }

    private int commentCount(long fileId) throws JSONException {
        int count = 0;
        JSONArray comments = array("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getLong("fileId") == fileId) {
                count++;
            }
        }
        return count;
    }

    Comment addComment(String type, long fileId, String message) throws IOException, JSONException {
        if (!isType(fileAt(pathOf(fileId)), type) || message == null || message.trim().length() == 0) {
            return null;
        }
        JSONObject comment = new JSONObject();
        comment.put("id", nextId());
        comment.put("fileId", fileId);
        comment.put("parentId", -1);
        comment.put("message", message);
        comment.put("userId", userId());
        comment.put("userName", side.optString("name", login));
        comment.put("avatarUrl", side.optString("avatarUrl"));
        comment.put("created", System.currentTimeMillis() / 1000);
        array("comments").put(comment);
        save();
        return comment(comment, array("comments"));
    }

    /** Deletes the comment and its replies. */
    boolean deleteComment(long commentId) throws IOException, JSONException {
        JSONArray comments = array("comments");
        Set<Long> removed = new HashSet<Long>();
        removed.add(commentId);
        boolean found = false;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            if (removed.contains(comment.getLong("id")) || removed.contains(comment.optLong("parentId", -1))) {
                found |= (comment.getLong("id") == commentId);
                removed.add(comment.getLong("id"));
            } else {
                kept.put(comment);
            }
        }
        if (!found) {
            return false;
        }
        side.put("comments", kept);
        save();
        return true;
    }

    /** Makes (or keeps) a public link; returns its name, or null. */
    String publicShare(String type, long id, String password, String message, String[] emails)
            throws IOException, JSONException {
        JSONArray addresses = addresses(emails);
        if (!isType(fileAt(pathOf(id)), type) || addresses == null) {
            return null;
        }
        JSONObject share = object("publicShares").optJSONObject(String.valueOf(id));
        if (share == null) {
            share = new JSONObject();
            share.put("publicName", UUID.randomUUID().toString().replace("-", "").substring(0, 20));
            object("publicShares").put(String.valueOf(id), share);
        }
        share.put("password", password);
        share.put("message", message);
        share.put("emails", addresses);
        save();
        return share.getString("publicName");
    }

    boolean publicUnshare(String type, long id) throws IOException, JSONException {
        if (!isType(fileAt(pathOf(id)), type) || !isShared(id)) {
            return false;
        }
        object("publicShares").remove(String.valueOf(id));
        save();
        return true;
    }

    /** Invites the addresses (at least one) to the item. */
    boolean privateShare(String type, long id, String message, String[] emails, boolean notify)
            throws IOException, JSONException {
        JSONArray addresses = addresses(emails);
        if (!isType(fileAt(pathOf(id)), type) || addresses == null || addresses.length() == 0) {
            return false;
        }
        JSONObject share = object("privateShares").optJSONObject(String.valueOf(id));
        if (share == null) {
            share = new JSONObject();
            share.put("emails", new JSONArray());
            object("privateShares").put(String.valueOf(id), share);
        }
        JSONArray invited = share.getJSONArray("emails");
        Set<String> known = new HashSet<String>();
        for (int i = 0; i < invited.length(); i++) {
            known.add(invited.getString(i).toLowerCase());
        }
        for (int i = 0; i < addresses.length(); i++) {
            if (known.add(addresses.getString(i).toLowerCase())) {
                invited.put(addresses.getString(i));
            }
        }
        share.put("message", message);
        share.put("notify", notify);
        save();
        return true;
    }

    /** The trimmed, non-blank addresses, or null when one is not an address. */
    private static JSONArray addresses(String[] emails) {
        JSONArray addresses = new JSONArray();
        for (String email : (emails != null ? emails : new String[0])) {
            String address = email.trim();
            if (address.length() == 0) {
                continue;
            }
            if (!address.matches("[^@\\s]+@[^@\\s]+")) {
                return null;
            }
            addresses.put(address);
        }
        return addresses;
    }

    private boolean isShared(long id) {
        return object("publicShares").has(String.valueOf(id));
    }

    private static boolean isType(File item, String type) {
        return (item != null && ("file".equals(type) ? item.isFile() : "folder".equals(type) && item.isDirectory()));
    }

    private static boolean isValidName(String name) {
        return (name != null && name.trim().length() > 0 && name.indexOf('/') == -1 && !name.equals(".")
                && !name.equals(".."));
    }

    /** A new id; without a nextId in the side file, one above every id it holds. */
    private long nextId() throws JSONException {
        if (!side.has("nextId")) {
            long max = 0;
            JSONObject ids = object("ids");
            for (String key : keys(ids)) {
                max = Math.max(max, ids.getLong(key));
            }
            JSONArray comments = array("comments");
            for (int i = 0; i < comments.length(); i++) {
                max = Math.max(max, comments.getJSONObject(i).getLong("id"));
            }
            side.put("nextId", max + 1);
        }
        long id = side.getLong("nextId");
        side.put("nextId", id + 1);
        return id;
    }

    /** The id of a relative path ("" is the root, 0), given now if the path has none. */
    private long idOf(String path) throws JSONException {
        if (path.length() == 0) {
            return 0;
        }
        JSONObject ids = object("ids");
        if (!ids.has(path)) {
            ids.put(path, nextId());
        }
        return ids.getLong(path);
    }

    private String pathOf(long id) throws JSONException {
        if (id == 0) {
            return "";
        }
        JSONObject ids = object("ids");
        for (String key : keys(ids)) {
            if (ids.getLong(key) == id) {
                return key;
            }
        }
        return null;
    }

    /** The existing file or folder at a relative path, or null. */
    private File fileAt(String path) {
        if (path == null) {
            return null;
        }
        File file = (path.length() == 0 ? folder : new File(folder, path));
        return (file.exists() ? file : null);
    }

    private static String childPath(String path, String name) {
        return (path.length() == 0 ? name : path + "/" + name);
    }

    private static String parentPath(String path) {
        return (path.lastIndexOf('/') == -1 ? "" : path.substring(0, path.lastIndexOf('/')));
    }

    private static List<File> children(File dir) {
        File[] children = dir.listFiles();
        List<File> sorted = new ArrayList<File>(Arrays.asList(children != null ? children : new File[0]));
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return sorted;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    private static boolean deleteTree(File item) {
        for (File child : children(item)) {
            deleteTree(child);
        }
        return item.delete();
    }

    private JSONArray array(String name) {
        if (side.optJSONArray(name) == null) {
            try {
                side.put(name, new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return side.optJSONArray(name);
    }

    private JSONObject object(String name) {
        if (side.optJSONObject(name) == null) {
            try {
                side.put(name, new JSONObject());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return side.optJSONObject(name);
    }

    private void save() throws IOException, JSONException {
        OutputStream out = new FileOutputStream(sideFile);
        try {
            out.write(side.toString(2).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Lower-case hex SHA-1 of the file's bytes. */
    private static String sha1(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }
    }
}
