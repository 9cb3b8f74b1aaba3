/*
 * Filesystem helpers. They mark the app's cache folder with .nomedia, total the sizes of a file
 * tree while reporting each file to a callback, and total a zip's uncompressed sizes.
 */
package com.util;

import android.content.Context;

import com.lorrarix.CacheHandler;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    public interface FileSizeCountListener {
        void countFileSize(String name, long filesize);
    }

    /** Puts a ".nomedia" file in the app folder so the gallery does not list the book images. */
    public static void CreateNomediaFile(Context context) {
        // The folder comes from CacheHandler. The empty file is created only when absent, and a
        // failure is only printed.
        File file = new File(CacheHandler.getInstance().getCacheDir(context), ".nomedia");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The total size of file, or of every file under it; the listener hears of each file (its
     * path and size) as it is counted.
     */
    public static long getFileSize(File file, FileSizeCountListener listener) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            long size = file.length();
            if (listener != null) {
                listener.countFileSize(file.getAbsolutePath(), size);
            }
            return size;
        }
        long total = 0;
        // listFiles returns null when the folder cannot be read, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Files are reported depth-first, and a folder itself never reaches the listener.
                total += getFileSize(child, listener);
            }
        }
        return total;
    }

    /** The sum of the uncompressed sizes of the zip's entries. */
    public static long getZipTrueSize(ZipFile zipFile) {
        long size = 0;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            long entrySize = entries.nextElement().getSize();
            // getSize returns -1 when a size is unknown, so such entries are left out rather than
            // lowering the total.
            if (entrySize > 0) {
                size += entrySize;
            }
        }
        return size;
    }
}
