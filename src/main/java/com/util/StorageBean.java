/*
 * Holds one storage root path, set once at construction and read back unchanged.
 */
package com.util;

/** A storage volume found by StorageUtils: its root path (e.g. /storage/1234-5678). */
public class StorageBean {

    private String mPath;

    public StorageBean(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
