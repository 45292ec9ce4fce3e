package com.evlalor.cashew.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crash.report.CrashReporter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache main storage access.
 * Used to read the storage on the file system.
 */
final class DiskCache {

    /**
     * A map of cache path associated with each permalink.
     * This map helps to speed up the cache access.
     */
    final Map<String, String> entries = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));
    /**
     * The cache root.
     */
    private final File root;
    /**
     * Image compression quality (100: lossless ; 0-99: lossy-compressed).
     */
    private int quality = 100;
    /**
     * Bitmap compression format.
     */
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    /**
     * Decoding options for `BitmapFactory`.
     */
    private BitmapFactory.Options decodeOptions;

    /**
     * Public constructor.
     *
     * @param root file system cache root.
     */
    DiskCache(final File root) {
        this.root = root;
        this.decodeOptions = new BitmapFactory.Options();
        // Decode at the file's own pixel size and full resolution, with no density scaling or
        // subsampling.
        this.decodeOptions.inScaled = false;
        this.decodeOptions.inPurgeable = true;
        this.decodeOptions.inInputShareable = true;
        this.decodeOptions.inSampleSize = 1;
        // This 16 KB buffer is shared by every decode. getBitmap decodes only while holding the
        // entries lock, so two decodes never use it at once.
        this.decodeOptions.inTempStorage = new byte[16 * 1024];
    }

    /**
     * Get the file that represents the given URL.
     *
     * @param permalink the URL to get the file handler from.
     *
     * @return an java.io.file file handler of the converted file.
     */
    public final File getFile(final String permalink) {
        // Reads need the lock too. The map is access-ordered, so get() reorders it, and
        // containsKey followed by get must not be split.
        synchronized (this.entries) {
            if (this.entries.containsKey(permalink)) {
                // A mapped path is returned without checking that the file still exists.
                return new File(this.entries.get(permalink));
            } else {
                final String path = this.pathFor(permalink);
                // Like the other accessors, a path outside the root gives null.
                return this.isUnderRoot(path) ? new File(path) : null;
            }
        }
    }

    /**
     * Add the permalink/path association.
     *
     * @param permalink the permalink (URL) to add in the cache.
     * @param path      the path of the file to add in the cache.
     */
    final void putPath(final String permalink, final String path) {
        // Called both with and without the entries lock held. The synchronized map keeps each
        // single put atomic.
        this.entries.put(permalink, path);
    }

    /**
     * Save the content in the cache. This function will convert the permlaik to a
     * file system path.
     *
     * @param permalink the file to store (permalink).
     *
     * @return an OutputStream to get the download content.
     */
    public final BufferedOutputStream openOutputStream(final String permalink) {
        synchronized (this.entries) {
            try {
                final String path = this.pathFor(permalink);
                // Rejects permalinks that resolve outside the root, such as "/../x", and returns
                // null just as a failed open does.
                if (!this.isUnderRoot(path)) {
                    return null;
                }
                final File f = new File(path);
                // The mkdirs result is ignored. If it fails, the open below throws
                // FileNotFoundException.
                f.getParentFile().mkdirs();
                final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
                // The mapping is recorded only after the stream opened, so a failed open leaves no
                // entry.
                this.putPath(permalink, path);
                // The caller owns the returned stream and must close it.
                return out;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }
        return null;
    }

    /**
     * Get a Bitmap from the cache.
     *
     * @param permalink the file to get (permalink).
     *
     * @return a Bitmap of the cached file or `null` if it does not exist.
     */
    public final Bitmap getBitmap(final String permalink) {
        synchronized (this.entries) {
            try {
                final String path = this.entries.get(permalink);
                Bitmap bm = null;
                if (path != null) {
                    bm = BitmapFactory.decodeFile(path, this.decodeOptions);
                } else {
                    final String filePath = this.pathFor(permalink);
                    if (!this.isUnderRoot(filePath)) {
                        return null;
                    }
                    final File f = new File(filePath);

                    // A permalink is mapped only once its file exists, so a miss is checked again
                    // on the next call.
                    if (f.exists()) {
                        this.putPath(permalink, filePath);
                        bm = BitmapFactory.decodeFile(filePath, this.decodeOptions);
                    }
                }
                return bm;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                CrashReporter.logException(e);
                return null;
            }
        }
    }

    /**
     * Raw text file access: Get a text content from the cache.
     * Useful to get a cached JSON content or generated PDF files.
     *
     * @param permalink the file to get (permalink).
     *
     * @return a string text of the cached file or `null` if it does not exist.
     */
    public final String getText(final String permalink) throws IOException {
        synchronized (this.entries) {
            String content = null;
            final String path = this.entries.get(permalink);
            if (path != null) {
                // FileReader uses the platform default charset, which is UTF-8 on Android.
                content = DiskCache.readFile(path);
            } else {
                final String filePath = this.pathFor(permalink);
                if (!this.isUnderRoot(filePath)) {
                    return null;
                }
                final File f = new File(filePath);
                if (f.exists()) {
                    this.putPath(permalink, filePath);
                    content = DiskCache.readFile(filePath);
                }
            }
            return content;
        }
    }

    /**
     * Export a Bitmap to the cache.
     *
     * @param image the image to cache.
     * @param path  the path where to store the image.
     *
     * @return returns `true` if the image was stored in the cache.
     */
    final boolean saveBitmap(final Bitmap image, final String path) throws IOException, FileNotFoundException {
        // This checks a full file system path, not a permalink.
        if (!this.isUnderRoot(path)) {
            return false;
        }
        final File target = new File(path);
        target.getParentFile().mkdirs();
        boolean savedSuccessfully = false;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(path), 8 * 1024);
            // PNG is lossless, so quality has no effect with the default format.
            savedSuccessfully = image.compress(this.format, this.quality, os);
        } finally {
            // The stream is closed even when compress throws. A false result from compress is
            // returned as is.
            if (os != null) {
                os.close();
            }
        }
        return savedSuccessfully;
    }

    /**
     * Load a file and return it contents in a string.
     *
     * @param path the file path to load and convert in a string.
     */
    private static String readFile(final String path) throws IOException {
        File sample = new File(path);
        BufferedReader r = new BufferedReader(new FileReader(sample));
        StringBuffer s = new StringBuffer(0);

        char b[] = new char[2048];
        int l = 0;
        do {
            l = r.read(b);
            if (l >= 0) {
                s = s.append(b, 0, l);
            }
        } while (l >= 0);
        r.close();

        return s.toString();
    }

    /**
     * Easily empty a cache tree.
     *
     * @param fileOrDirectory the root file to delete (directory or file). If it is a directory, all its children
     *                        are deleted too.
     */
    final void deleteRecursive(final File fileOrDirectory) {
        // Children are removed first, because a directory is deleted only when it is empty.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                this.deleteRecursive(child);
            }
        }
        // Rename the file before deleting it.
        File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
    }

    /**
     * Convert a permalink URL to a complete path absolute file system path.
     * Note: this function do NOT handle URI alteration. It will convert directly the permlaik to a path.
     *
     * @return the path string.
     */
    public final String pathFor(final String permalink) {
        // Plain concatenation, so the permalink must start with a separator. For example,
        // "/data/cache" + "/img/a.png" gives "/data/cache/img/a.png", but "img" alone would give
        // "/data/cacheimg".
        return this.root.getAbsolutePath() + permalink;
    }

    /**
     * Check that a file system path resolves inside the cache root.
     *
     * @param path the path to check.
     *
     * @return `true` if the path is located inside the cache root.
     */
    private boolean isUnderRoot(final String path) {
        try {
            final String base = this.root.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the comparison.
            final String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/cache2" from passing as inside
            // "/data/cache".
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the root.
            return false;
        }
    }

    /**
     * Compute recursive directory size.
     *
     * @param dir The directory
     *
     * @return the size in octets.
     */
    public static long sizeOf(final File dir) {
        // Sums file lengths, not disk blocks used. A missing directory gives 0.
        long size = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                final File f = fileList[i];
                if (f.isDirectory()) {
                    size += sizeOf(f);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }
}
