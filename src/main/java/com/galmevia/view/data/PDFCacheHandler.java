/*
 * Resolves the cache folders for a document and records whether it was edited through a marker
 * file named change. From Android Q the root is the app's external files dir. Before that it is
 * shared external storage when mounted, otherwise the internal cache dir. Each folder is nested
 * under mCachePath and created on demand. The Context is held until release, so folder lookups
 * belong before that call.
 */
package com.galmevia.view.data;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;

public class PDFCacheHandler {
	private String mCachePath = "PDFBASIC/Cache";
	private Context mContext = null;
	public PDFCacheHandler(Context context, MuPDFCore doc) {
		super();
		mContext = context;
	}
	
	/**
	 * The path is relative to the cache root and takes effect on the next folder lookup.
	 */
	public void setPath(String path) {
		mCachePath = path;
	}
	
	public File getCacheDirRoot(Context context) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        return context.getExternalFilesDir(null);
	    }
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
	            ? Environment.getExternalStorageDirectory()
	            : context.getCacheDir();
	}
	
	/*获取缓存文件夹*/
	public File getCacheDir() {
		File cacheDir = new File(getCacheDirRoot(mContext), mCachePath);
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}
	public File getNSFolder() {
		File nsDir = new File(getCacheDir(), "nsfolder");
		if(!nsDir.exists()) {
			nsDir.mkdirs();
		}
		return nsDir;
	}
	public File getWNSFolder(Context context, int index) {
		File nsDir = new File(getNSFolder(), "0");
		if(!nsDir.exists()) {
			nsDir.mkdirs();
		}
		return nsDir;
	}

	/*
	 * 判断文档是否被编辑过
	 * */
	public boolean isChage() {
		try {
			File changeFile = new File(getCacheDir(), "change");
			if(changeFile.exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * 标记文档被编辑过
	 * */
	public void saveChage() {
		try {
			File file = new File(getCacheDir(), "change");
			if (!file.exists()) {
				// 在指定的文件夹中创建文件
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*释放对Context的引用*/
	public void release() {
		mContext = null;
	}
	
	/**
	 * Callbacks that bracket loading and saving notes, reporting the NoteType with one or two
	 * result objects.
	 */
	public interface OnChangeListener {
		void onLoadBegin();
		void onLoadFinish(NoteType type, Object param1, Object param2);
		void onSaveBegin();
		void onSaveFinish(NoteType type, Object param);
	}
}
