/*
 * Two-level cache for bitmaps, strings and JSON: static LRU memory caches sit in front of a
 * DiskCache whose files are addressed by path-like keys such as "/common/httpData.json". Writes go
 * to memory and then to disk. Reads try memory first, fall back to disk, and copy a disk hit back
 * into memory. JSON objects are kept as their text in the string cache and parsed again on every
 * read. initialize must run before other calls because it builds the caches and chooses the disk
 * directory, and every change to the disk index is made while holding the lock of the DiskCache
 * entries map.
 */
package com.evlalor.cashew.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.tool.MethodTimer;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UiUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"javadoc"})
public final class CacheStorage {
    // Guards initialize so the caches are built and the temporary folder is wiped only on the
    // first call.
    private static boolean initialized = false;

    // Holds decoded bitmaps; on API 12 and up the budget is in bytes, otherwise it is a count of
    // bitmaps.
    private static LruCache<String, Bitmap> bitmapMemoryCache;
    // Holds plain strings and the text form of cached JSON objects; it keeps LruCache's default
    // size of one per entry, so its limit is a count of entries.
    private static LruCache<String, String> stringMemoryCache;
    // Stays null when no writable cache directory is available, and the disk methods that check it
    // then skip all disk work.
    private static DiskCache diskCache;

    public static void initialize(Context context) {
        if (!initialized) {
            // The memory class is the per-app heap limit in megabytes, so the budgets below are
            // fractions of that heap.
            int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // For a memory class of 64 this gives 1024*1024*64*0.12 = 8053063.68, truncated to
            // 8053063 bytes of bitmaps.
            int cacheSize = (int)(1024 * 1024 * memClass * 0.12f); // 12%
            // Bitmap.getByteCount exists only from API 12, so older devices fall back to the
            // default sizeOf of one per bitmap, and the same number becomes a count of bitmaps.
            if (Build.VERSION.SDK_INT >= 12) {
                bitmapMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected final int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();

                    }
                };
            } else {
                bitmapMemoryCache = new LruCache<String, Bitmap>(cacheSize);
            }

            // With a memory class of 64 this is 2013265; because the string cache counts entries,
            // the limit is that many strings, not bytes.
            cacheSize = (int)(1024 * 1024 * memClass * 0.03f); // 3%
            stringMemoryCache = new LruCache<String, String>(cacheSize);

            File cacheDir;
            // The app-private internal cache dir is used only when external storage is not mounted
            // and is removable, or when the API is below 9. In every other case the external cache
            // dir is used, or the internal one when there is no external cache dir.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                    (Build.VERSION.SDK_INT < 9 || Environment.isExternalStorageRemovable())) {
                cacheDir = context.getCacheDir();
            } else {
                cacheDir = context.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                }
            }

            // try to create folder if it does not exist
            if (!cacheDir.exists()) {
                // mkdir creates only the last folder level; if it fails, the isDirectory check
                // below leaves diskCache null.
                cacheDir.mkdir();
            }

            final boolean isDir = cacheDir.isDirectory();
            final boolean canWrite = cacheDir.canWrite();

            if (isDir && canWrite) {
                diskCache = new DiskCache(cacheDir);
            } else {
                diskCache = null;
            }

            // Set before clearDirectory runs; clearDirectory evicts both memory caches and then
            // deletes the temporary folder and its index entries.
            initialized = true;

            clearDirectory(getTmpPath());
            if (diskCache != null) {
                // Recreates the temporary folder, which clearDirectory has just deleted along with
                // its contents.
                diskCache.getFile(getTmpPath()).mkdirs();
            }
        }
    }

    // Memory first, then disk; each half checks for a null key or bitmap on its own.
    public static void addBitmapToCache(String key, Bitmap bitmap) {
        addBitmapToMemoryCache(key, bitmap);
        addBitmapToDiskCache(key, bitmap);
    }

    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MethodTimer timer = new MethodTimer("Storage", "addBitmapToMemoryCache", key);

        if (key == null || bitmap == null) {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
            return;
        }

        if (bitmapMemoryCache != null) {
            // put replaces any bitmap already stored under the key and may evict least recently
            // used entries to stay within the budget.
            bitmapMemoryCache.put(key, bitmap);
            timer.logCompletion(MethodTimer.ResultCode.OK, "");
        } else {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }
    }

    public static void addBitmapToDiskCache(final String key, Bitmap bitmap) {
        MethodTimer timer = new MethodTimer("Storage", "addBitmapToDiskStorage", key);

        if (key == null || bitmap == null) {
            return;
        }

        try {
            if (diskCache != null) {
                // Holding the index lock keeps the file write and its registration from
                // interleaving with removeFromCache, clearDirectory or renameCache.
                synchronized (diskCache.entries) {
                    String path = diskCache.pathFor(key);
                    // The key is indexed only when saveBitmap reports success, so a failed save
                    // leaves no index entry.
                    if (diskCache.saveBitmap(bitmap, path)) {
                        diskCache.putPath(key, path);
                    }
                }
            }
            timer.logCompletion(MethodTimer.ResultCode.OK, "");
        } catch (IOException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }
    }

    // A disk hit is copied into the memory cache, so the next call for the same key is served from
    // memory.
    public static Bitmap getBitmap(String key) {
        Bitmap bitmap = getBitmapFromMemoryCache(key);
        if (bitmap == null) {
            bitmap = getBitmapFromDiskCache(key);

            if (bitmap != null) {
                addBitmapToMemoryCache(key, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap getBitmapFromMemoryCache(String key) {
        Bitmap bitmap = null;
        MethodTimer timer = new MethodTimer("Storage", "getBitmapFromMemoryCache", key);
        if (bitmapMemoryCache != null) {
            bitmap = bitmapMemoryCache.get(key);
            if (bitmap != null) {
                timer.logCompletion(MethodTimer.ResultCode.OK, "");
            } else {
                timer.logCompletion(MethodTimer.ResultCode.NOTFOUND, "");
            }
        } else {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }
        return bitmap;
    }

    private static Bitmap getBitmapFromDiskCache(String key) {
        Bitmap bitmap = null;
        MethodTimer timer = new MethodTimer("Storage", "getBitmapFromDiskCache", key);

        if (diskCache != null) {
            bitmap = diskCache.getBitmap(key);
            if (bitmap != null) {
                timer.logCompletion(MethodTimer.ResultCode.OK, "");
            } else {
                timer.logCompletion(MethodTimer.ResultCode.NOTFOUND, "");
            }
        } else {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }
        return bitmap;
    }

    // Same order as addBitmapToCache: memory first, then disk.
    public static void addStringToCache(String key, String value) {
        addStringToMemoryCache(key, value);
        addStringToDiskCache(key, value);
    }

    private static void addStringToMemoryCache(String key, String value) {
        MethodTimer timer = new MethodTimer("Storage", "addStringToMemoryCache", key);

        if (key == null || value == null) {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
            return;
        }

        if (stringMemoryCache != null) {
            stringMemoryCache.put(key, value);
            timer.logCompletion(MethodTimer.ResultCode.OK, "");
        } else {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }
    }

    private static void addStringToDiskCache(String key, String json) {
        MethodTimer timer = new MethodTimer("Storage", "addStringToDiskCache", key);

        if (key == null || json == null) {
            return;
        }

        try {
            if (diskCache != null) {
                synchronized (diskCache.entries) {
                    String path = diskCache.pathFor(key);
                    File file = new File(path);
                    // The folder for the key's prefix, such as the app folder of "/a1/x.json", may
                    // not exist yet, so it is created before the writer opens the file.
                    file.getParentFile().mkdirs();
                    FileWriter writer = new FileWriter(file);
                    try {
                        writer.write(json);
                        writer.flush();
                    } finally {
                        // Closing in finally releases the file handle even when write or flush
                        // throws; the exception then skips putPath and is logged below.
                        writer.close();
                    }
                    // The key is registered only after the whole text has been written and the
                    // file closed.
                    diskCache.putPath(key, path);
                }
            }
            timer.logCompletion(MethodTimer.ResultCode.OK, "");
        } catch (IOException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }
    }

    private static String getStringFromDiskCache(String key) {
        String json = null;
        MethodTimer timer = new MethodTimer("Storage", "getStringFromDiskStorage", key);

        try {
            if (diskCache != null) {
                json = diskCache.getText(key);
                if (json != null) {
                    timer.logCompletion(MethodTimer.ResultCode.OK, "");
                } else {
                    timer.logCompletion(MethodTimer.ResultCode.NOTFOUND, "");
                }
            } else {
                timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
            }
        } catch (IOException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }

        return json;
    }

    // Both halves store json.toString(), so the memory cache and the disk file hold the same text.
    public static void addJsonToCache(String key, JSONObject json) {
        addJsonToMemoryCache(key, json);
        MethodTimer timer = new MethodTimer("Storage", "addJsonToDiskStorage", key);

        if (key == null || json == null) {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
            return;
        }

        addStringToDiskCache(key, json.toString());
        timer.logCompletion(MethodTimer.ResultCode.OK, "");
    }

    private static void addJsonToMemoryCache(String key, JSONObject json) {
        MethodTimer timer = new MethodTimer("Storage", "addJsonToMemoryCache", key);

        if (key == null || json == null) {
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
            return;
        }

        addStringToMemoryCache(key, json.toString());
        timer.logCompletion(MethodTimer.ResultCode.OK, "");
    }

    // Memory holds text, so each memory hit re-parses it into a new JSONObject; a disk hit is
    // stored back in memory as text.
    public static JSONObject getJson(String key) {
        JSONObject json = getJsonFromMemoryCache(key);
        if (json == null) {
            json = getJsonFromDiskCache(key);
            if (json != null) {
                addJsonToMemoryCache(key, json);
            }
        }
        return json;
    }

    private static JSONObject getJsonFromMemoryCache(String key) {
        JSONObject json = null;
        MethodTimer timer = new MethodTimer("Storage", "getJsonFromMemoryCache", key);

        try {
            String value = null;
            // Reads the string cache directly; this timer reports the raw lookup, and the outer
            // timer reports the parse.
            MethodTimer timer2 = new MethodTimer("Storage", "getStringFromMemoryCache", key);
            if (stringMemoryCache != null) {
                value = stringMemoryCache.get(key);
                if (value != null) {
                    timer2.logCompletion(MethodTimer.ResultCode.OK, "");
                } else {
                    timer2.logCompletion(MethodTimer.ResultCode.NOTFOUND, "");
                }
            } else {
                timer2.logCompletion(MethodTimer.ResultCode.FAILED, "");
            }

            if (value != null) {
                // Text that is not valid JSON throws JSONException, which is logged and yields
                // null, so getJson then tries the disk copy.
                json = new JSONObject(value);
                timer.logCompletion(MethodTimer.ResultCode.OK, "");
            } else {
                timer.logCompletion(MethodTimer.ResultCode.NOTFOUND, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }

        return json;
    }

    private static JSONObject getJsonFromDiskCache(String key) {
        JSONObject json = null;
        MethodTimer timer = new MethodTimer("Storage", "getJsonFromDiskStorage", key);

        try {
            // getStringFromDiskCache already catches IOException, so only a parse failure reaches
            // the catch below.
            String value = getStringFromDiskCache(key);
            if (value != null) {
                json = new JSONObject(value);
                timer.logCompletion(MethodTimer.ResultCode.OK, "");
            } else {
                timer.logCompletion(MethodTimer.ResultCode.NOTFOUND, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            timer.logCompletion(MethodTimer.ResultCode.FAILED, "");
        }

        return json;
    }

    // Does nothing when the key is already in memory or on disk, so repeated calls decode a
    // resource only while it is uncached.
    public static void preloadResource(Resources resources, int resourceId) {
        final String key = getResourceKey(resourceId);
        if (!isCached(key)) {
            // The cast requires the resource to be a BitmapDrawable.
            final Bitmap bitmap = ((BitmapDrawable)resources.getDrawable(resourceId)).getBitmap();
            Bitmap scaledBitmap = null;
            final float scaleFactor = UiUtils.getScaleFactor();
            if (scaleFactor != 1f) {
                scaledBitmap = UiUtils.scaleBitmap(bitmap, scaleFactor);
                // After scaling, the original is recycled; only scaledBitmap is cached, and only
                // when it is not null.
                bitmap.recycle();
            } else {
                scaledBitmap = bitmap;
            }
            if (scaledBitmap != null) {
                CacheStorage.addBitmapToCache(key, scaledBitmap);
            }
        }
    }

    // Returns null without decoding when the key is unknown; a key found only on disk is indexed
    // by isCached and then decoded by getBitmap.
    public static Bitmap getResourceBitmap(int resourceId) {
        final String key = getResourceKey(resourceId);
        if (!isCached(key)) {
            return null;
        }
        return getBitmap(key);
    }

    private static String getResourceKey(int resourceId) {
        // A resource id becomes a key such as "/res/42".
        return "/res/" + resourceId;
    }

    public static String getFolderPath(String appId) {
        return "/" + appId + "/";
    }

    public static String getWebViewPath(String appId) {
        return "/" + appId + "/webview/";
    }

    public static String getCacheFilePath(String appId, String url) {
        // A null app id maps to the shared "common" folder; for app "a1" the key is "/a1/"
        // followed by the computeMd5 result for the url.
        return "/" + (appId == null ? "common" : appId) + "/" + MiscUtils.computeMd5(url);
    }

    public static String getPdfPath(String appId, String url) {
        // Same key as getCacheFilePath with ".pdf" appended, so it never collides with the plain
        // or ".json" key for the same url.
        return "/" + (appId == null ? "common" : appId) + "/" + MiscUtils.computeMd5(url) + ".pdf";
    }

    public static String getJsonPath(String appId, String url) {
        // Same key as getCacheFilePath with ".json" appended.
        return "/" + (appId == null ? "common" : appId) + "/" + MiscUtils.computeMd5(url) + ".json";
    }

    public static String getAppConfPath(String appId) {
        return "/" + (appId == null ? "common" : appId) + "/appConf.json";
    }

    public static String getHttpDataPath() {
        return "/common/httpData.json";
    }

    public static String getPushSettingsPath() {
        return "/common/pushSettings.json";
    }

    public static String getServiceAuthDataPath(String serviceName) {
        return "/common/" + DataManager.getUserEmail() + "_serviceAuthData_" + serviceName + ".json";
    }

    public static String getUserAppsPath() {
        String email = DataManager.getUserEmail();
        // A missing email yields the key "/common/_userApps.json".
        if (email == null) {
            email = "";
        }
        return "/common/" + email + "_userApps.json";
    }

    public static String getDemoAppsPath() {
        return "/common/demoApps.json";
    }

    public static String getUserAppsLastConnectionsPath() {
        return "/common/userAppsLastConnections.json";
    }

    public static String getTmpPath() {
        return "/tmp/";
    }

    public static String getTempFileName(String path) {
        // Used by renameCache: new content is written under "<key>.tmp" and then swapped in under
        // "<key>".
        return path + ".tmp";
    }

    // Checks the bitmap cache, then the string cache, then the disk index; the disk check can add
    // an index entry as a side effect.
    public static boolean isCached(String key) {
        return (bitmapMemoryCache.get(key) != null)
                || (stringMemoryCache.get(key) != null)
                || isOnDisk(key);
    }

    public static boolean isOnDisk(String key) {
        boolean found = true;
        // A key already in the index counts as present without checking whether its file still
        // exists.
        if (!diskCache.entries.containsKey(key)) {
            // register a file that exists on disk but is not indexed yet
            String path = diskCache.pathFor(key);
            if (new File(path).exists()) {
                // After this, later checks for the same key succeed from the map lookup alone.
                diskCache.putPath(key, path);
            } else {
                found = false;
            }
        }
        return found;
    }

    public static void removeFromCache(String key) {
        bitmapMemoryCache.remove(key);
        stringMemoryCache.remove(key);

        synchronized (diskCache.entries) {
            // The indexed path is used when there is one; pathFor is the fallback for keys that
            // were never indexed.
            String path = diskCache.entries.get(key);
            if (path == null) {
                path = diskCache.pathFor(key);
            }
            File file = new File(path);
            if (file.exists()) {
                // The file is first moved to its own path with the current time in milliseconds
                // appended, and then deleted under that new name.
                File renamed = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(renamed);
                renamed.delete();
            }
            // The index entry is dropped whether or not a file was found.
            diskCache.entries.remove(key);
        }
    }

    public static File getFile(String key) {
        return diskCache.getFile(key);
    }

    // Writes through this stream are not indexed here; isOnDisk registers the file on its first
    // lookup.
    public static BufferedOutputStream getOutputStream(String key) {
        return diskCache.openOutputStream(key);
    }

    public static long getDiskSize(String appId) {
        String path = getFolderPath(appId);
        // The folder key, such as "/a1/", is mapped to its directory on disk, and sizeOf measures
        // that directory.
        path = diskCache.pathFor(path);
        return DiskCache.sizeOf(new File(path));
    }

    public static void clearDirectory(String relativePath) {
        // Both memory caches are emptied completely, not just the keys under relativePath, because
        // memory keys are not filtered by prefix.
        bitmapMemoryCache.evictAll();
        stringMemoryCache.evictAll();
        if (diskCache == null) {
            return;
        }
        synchronized (diskCache.entries) {
            File directory = new File(diskCache.pathFor(relativePath));
            // Index entries are pruned only when the folder existed.
            if (directory.exists()) {
                diskCache.deleteRecursive(directory);
                // Index keys are relative paths, so a prefix match with relativePath finds the
                // entries under the deleted folder; for "/tmp/", the key "/tmp/a.tmp" is removed.
                Set<String> keys = diskCache.entries.keySet();
                if (keys.size() > 0) {
                    // copy the keys so entries can be removed while iterating
                    String[] keyArray = new String[keys.size()];
                    keys.toArray(keyArray);
                    for (String entryKey : keyArray) {
                        if (entryKey.startsWith(relativePath)) {
                            diskCache.entries.remove(entryKey);
                        }
                    }
                }
            }
        }
    }

    // Promotes "<oldKey>.tmp" to oldKey. The old entry and file are removed first so the old path
    // is free, then the temporary file is renamed onto it and the index is pointed at oldKey.
    public static void renameCache(String oldKey) {
        String newKey = getTempFileName(oldKey);
        // Without a cached temporary version nothing changes, and the old data stays in place.
        if (isCached(newKey)) {
            removeFromCache(oldKey);

            // Memory copies under the temporary key are dropped; the new data reaches memory only
            // when it is next read under oldKey.
            bitmapMemoryCache.remove(newKey);
            stringMemoryCache.remove(newKey);

            synchronized (diskCache.entries) {
                String newPath = diskCache.pathFor(newKey);
                String oldPath = diskCache.pathFor(oldKey);
                File file = new File(newPath);
                if (file.exists()) {
                    // Only the disk copy is moved; the index then maps oldKey to oldPath and
                    // forgets the temporary key.
                    file.renameTo(new File(oldPath));
                    diskCache.entries.remove(newKey);
                    diskCache.entries.put(oldKey, oldPath);
                }
            }
        }
    }
}
