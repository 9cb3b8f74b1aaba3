/*
 * Extracts zip archives into a target directory and deletes directory trees. Both extraction
 * methods resolve each entry name through entryFile, which rejects names whose canonical path
 * leaves the target, so an entry like ../x stops extraction with a ZipException. upZipFile reads
 * through ZipFile and, on any failure, removes the whole target via delFolder, which empties it
 * with delAllFile before deleting it. unZipOffline streams entries and lets IOExceptions reach the
 * caller.
 */
package com.util;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    private static final String TAG = "ZipUtil";
    private static final boolean ISLOG = true;

    private Handler mHandler;

    public ZipUtil(Handler handler) {
        mHandler = handler;
    }

    /**
     * Entries are handled in archive order, so a file entry's parent directory must already exist
     * from an earlier directory entry, or createNewFile throws an IOException.
     */
    public void unZipOffline(String zipName, String filePlace) throws IOException {
        File play_file = new File(zipName);
        File dest_file = new File(filePlace);
        FileInputStream is = new FileInputStream(play_file);
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry = null;
        while ((entry = zis.getNextEntry()) != null) {
            ZipEntry temZip = entry;
            if (!temZip.isDirectory()) {
                File file = entryFile(dest_file.getPath(), entry.getName());
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                int next;
                // Copies one byte per read; -1 marks the end of the current entry, not of the
                // archive.
                while ((next = zis.read()) != -1) {
                    fos.write(next);
                }
                fos.close();
            } else {
                String temName = entry.getName();
                // Drops the trailing slash that marks a directory entry, e.g. dir/sub/ becomes
                // dir/sub.
                String dirName = temName.substring(0, temName.length() - 1);
                File file = entryFile(dest_file.getPath(), dirName);
                file.mkdirs();
            }
        }
    }


    public static boolean upZipFile(String zipFileString, String folderString) throws ZipException, IOException {
        try {
            String outPathString = folderString;
            File zipFile1 = new File(zipFileString);
            if (!new File(outPathString).exists()) {
                new File(outPathString).mkdirs();
            }
            ZipFile zipFile = new ZipFile(zipFile1);
            Enumeration<?> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                LogUtil.e(TAG, "解压中。。" + zipEntry, ISLOG);
                InputStream in = zipFile.getInputStream(zipEntry);
                File unzipFile = entryFile(folderString, zipEntry.getName());
                // Directory entries only create folders; their stream is closed before moving to
                // the next entry.
                if (zipEntry.isDirectory()) {
                    unzipFile.mkdirs();
                    in.close();
                    continue;
                }
                // Parent folders are made here because a file entry may come before its directory
                // entry, or without one.
                if (!unzipFile.exists()) {
                    File temFile = unzipFile.getParentFile();
                    if (!temFile.exists())
                        temFile.mkdirs();
                    unzipFile.createNewFile();
                }
                OutputStream out = new FileOutputStream(unzipFile);
                byte[] buffer = new byte[4096];
                int len = 0;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            delFolder(folderString);
            return false;
        }
    }

    /**
     * Joins baseDir and name and compares canonical paths. With base /data/out, a/b.txt resolves
     * to /data/out/a/b.txt and passes, while ../b.txt resolves to /data/b.txt, which neither
     * equals /data/out nor starts with /data/out/, so it is rejected.
     */
    private static File entryFile(String baseDir, String name) throws IOException {
        String prefix = baseDir + File.separator;
        File file = new File(prefix + name);
        String basePath = new File(prefix).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside from matching the prefix
        // /data/out.
        String baseWithSep = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(baseWithSep)) {
            throw new ZipException("Entry outside target directory: " + name);
        }
        return file;
    }

    /**
     * Returns quietly when the path is missing; errors are printed, not thrown.
     */
    public static void delFolder(String folderPath) {
        try {
            java.io.File myFilePath = new java.io.File(folderPath);
            if (!myFilePath.exists()) {
                return;
            }
            delAllFile(folderPath); // 删除完里面所有内容
            String filePath = folderPath;
            filePath = filePath.toString();
            java.io.File myFilePath1 = new java.io.File(filePath);
            myFilePath1.delete(); // 删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //删除指定文件夹下所有文件
    public static boolean delAllFile(String path) {
        // Returns true only if at least one subdirectory was found. Deleting plain files alone
        // leaves it false, as does a missing path or a non-directory.
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
                // The subfolder is emptied first because File.delete removes only empty
                // directories.
                delFolder(path + "/" + tempList[i]);// 再删除空文件夹
                flag = true;
            }
        }
        return flag;
    }


}
