/*
 * Stands in for the device's image store in tests: a test fills PICTURES, and every query answers
 * with one row per path in that list, in list order, each carrying the path and a fixed JPEG MIME
 * type. Inserts, updates, deletes and type lookups change nothing.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store (the system's part): lists the pictures a test put in the gallery. */
public class GalleryProvider extends ContentProvider {

    /**
     * Static and shared by every instance and test; nothing here empties it, so a test must clear
     * it itself or it will see earlier tests' pictures.
     */
    public static final List<String> PICTURES = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The uri, projection, selection and sort are all ignored, so every query sees the whole
        // list.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
        for (String path : PICTURES) {
            cursor.addRow(new Object[] {path, "image/jpeg"});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
