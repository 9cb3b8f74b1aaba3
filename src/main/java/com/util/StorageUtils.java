/*
 * Finds a removable storage root. It asks for the app's external files folder on every volume and
 * cuts the first mounted secondary path back to its volume root.
 */
package com.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;

public class StorageUtils {

    /**
     * The mounted secondary (SD card) volume, or null when there is none. Its root is the part of
     * the app's files folder on it before "/Android/data/".
     */
    public static StorageBean getStorageSdBean(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the primary storage; later entries are the secondary volumes.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            // A null entry means that volume is not available; volumes that are not mounted are
            // skipped too.
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // index > 0 requires a non-empty root; e.g. /storage/1234-5678/Android/data/pkg/files
            // gives /storage/1234-5678.
            if (index > 0) {
                return new StorageBean(path.substring(0, index));
            }
        }
        return null;
    }
}
