/*
 * Stand-in for the system's media provider (authority "media", MediaStore), which Robolectric lacks:
 * the pictures in the gallery answer MediaStore queries by their content URI (the DATA column gives
 * the file); "scan_file", which the platform calls when an app targeting SDK < 30 hands a file://
 * output URI to the camera, adds the file to the gallery and answers its content URI, which the camera
 * then gets.
 */
package com.evlalor.cashew.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The gallery of the device: pictures by id. */
public final class GalleryProvider extends ContentProvider {

    private final List<File> pictures = new ArrayList<File>();

    /** Installs the provider for the authority "media" and returns it. */
    public static GalleryProvider install() {
        return Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a picture and returns its content URI. */
    public synchronized Uri add(File picture) {
        pictures.add(picture);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row for a picture's URI, with the asked columns (_id, _data); none for another URI. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {BaseColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        long id;
        try {
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return cursor;
        }
        if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) && id >= 1 && id <= pictures.size()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(BaseColumns._ID) ? (Object) id
                        : columns[i].equals(MediaStore.MediaColumns.DATA) ? pictures.get((int) id - 1).getPath() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** scan_file (arg: the file's path): the file joins the gallery; its content URI is EXTRA_STREAM. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }
}
