/*
 * Keeps a string-to-string map stored as a serialized HashMap in files named fileMsg, with the
 * merged result cached in one shared singleton. saveFileMsgMap writes a map under CacheHandler's
 * book directory and then reloads the cache. getFileMsgMap rebuilds the cache by reading the
 * fileMsg files under the internal cache BOOK directory and the SD cache BOOK directory and
 * merging them. copyFileMsgMapToSd merges one such file into another on disk, and getReadyMap
 * returns the cache, loading it only when it is empty. Missing, empty or unreadable files are
 * always treated as empty maps.
 */
package com.lorrarix;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class FileMsgHandler {

    /**
     * Cached merged map; it starts empty, so the first getReadyMap call loads from disk.
     */
    HashMap<String, String> mFileMsgMap = new HashMap<String, String>();

    static FileMsgHandler mFileMsgHandler;

    public static FileMsgHandler getInstance() {
        if (mFileMsgHandler == null) {
            mFileMsgHandler = new FileMsgHandler();
        }
        return mFileMsgHandler;
    }

    /**
     * Ensures the book directory and an empty fileMsg file exist and returns that file, or null
     * when the directory is missing and cannot be created. A failed createNewFile is only logged,
     * so the returned file may not exist.
     */
    public File getDownLoadInfoFile(Context context) {

        File file = new File(CacheHandler.getInstance().getBookDirs(context, null), "fileMsg");
        File filepath = new File(CacheHandler.getInstance().getBookDirs(context, null) + "");
        if (filepath.exists() || filepath.mkdirs()) {

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        }
        return null;
    }

    /**
     * Same as the overload above but for a caller-given directory. A null or empty dir returns
     * null, which getFileMsgMap reads as an empty map.
     */
    public File getDownLoadInfoFile(Context context, String dir) {
        if (dir == null || dir.length() == 0)
            return null;

        File file = new File(dir, "fileMsg");
        File filepath = new File(dir);
        if (filepath.exists() || filepath.mkdirs()) {

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        }
        return null;
    }

    /**
     * Overwrites the file with map as a whole rather than merging, then reloads mFileMsgMap so
     * getReadyMap sees the result. Write errors are ignored.
     */
    public void saveFileMsgMap(Context context, HashMap<String, String> map) {
        File file = getDownLoadInfoFile(context);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            fos.flush();
            fos.close();
            oos.close();
        } catch (Exception e) {
            ;
        }
        getFileMsgMap(context);
    }

    public HashMap<String, String> getFileMsgMap(Context context) {
        File file = getDownLoadInfoFile(context, CacheHandler.getInstance().getCacheDir(context) + "/BOOK");
        File sdDir = CacheHandler.getInstance().getCacheDirSD(context);
        File sdFile = getDownLoadInfoFile(context, sdDir == null ? null : sdDir + "/BOOK");
        mFileMsgMap = new HashMap<String, String>();
        try {
            // A zero-length file is the placeholder created by getDownLoadInfoFile, so it counts
            // as an empty map instead of being deserialized.
            if (file != null && file.length() > 0) {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                mFileMsgMap = (HashMap<String, String>) ois.readObject();
                fis.close();
                ois.close();
            } else {
                mFileMsgMap = new HashMap<String, String>();
            }
        } catch (Exception e) {
            Log.e("getFileMsgMap", e.toString());
            mFileMsgMap = new HashMap<String, String>();
        }

        HashMap<String, String> sdmFileMsgMap;
        try {
            if (sdFile != null && sdFile.length() > 0) {
                FileInputStream fis = new FileInputStream(sdFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                sdmFileMsgMap = (HashMap<String, String>) ois.readObject();
                fis.close();
                ois.close();
            } else {
                sdmFileMsgMap = new HashMap<String, String>();
            }
        } catch (Exception e) {
            Log.e("getFileMsgMap", e.toString());
            sdmFileMsgMap = new HashMap<String, String>();
        }

        // SD entries are added last, so they win on duplicate keys; for example, internal {a=1}
        // and SD {a=2, b=3} give {a=2, b=3}.
        mFileMsgMap.putAll(sdmFileMsgMap);

        if (mFileMsgMap == null) {

            return new HashMap<String, String>();
        }
        return mFileMsgMap;
    }

    /**
     * Lays toFile's entries over originFile's, so existing destination values win on duplicate
     * keys, and writes the union back to toFile. An unreadable file on either side counts as
     * empty.
     */
    public void copyFileMsgMapToSd(File originFile, File toFile, Context context) {
        HashMap<String, String> mFileMsgMap;
        try {
            FileInputStream fis = new FileInputStream(originFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            mFileMsgMap = (HashMap<String, String>) ois.readObject();
            fis.close();
            ois.close();
        } catch (Exception e) {
            Log.e("mFileMsgMap", e.toString());
            mFileMsgMap = new HashMap<String, String>();
        }

        HashMap<String, String> sdmFileMsgMap;
        try {
            FileInputStream fis = new FileInputStream(toFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            sdmFileMsgMap = (HashMap<String, String>) ois.readObject();
            fis.close();
            ois.close();
        } catch (Exception e) {
            Log.e("sdmFileMsgMap", e.toString());
            sdmFileMsgMap = new HashMap<String, String>();
        }

        try {
        	 mFileMsgMap.putAll(sdmFileMsgMap);

             FileOutputStream fos = new FileOutputStream(toFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos);
             oos.writeObject(mFileMsgMap);
             fos.flush();
             fos.close();
             oos.close();
			
		} catch (Exception e) {
			Log.e("getFileMsgMap", e.toString());
		}

       
    }
    
    
    
    /**
     * Returns the cache without reading disk unless it is empty, so a map that truly has no
     * entries is reloaded on every call.
     */
    public HashMap<String, String> getReadyMap(Context context) {
    	
    	if (mFileMsgMap==null || mFileMsgMap.isEmpty()) {
    		getFileMsgMap(context);
		}
    	
    	return mFileMsgMap;
	}

}
