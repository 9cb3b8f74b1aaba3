/*
 * Stores per-book entries as a JSON object in a file named answer. saveData overwrites the file,
 * and getData parses it into a map from each top-level key to a SaveItem. A lazily created single
 * instance holds the last parsed map, which init drops.
 */
package com.galmevia.view;

import android.content.Context;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.util.LogUtil;
import com.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class HtmlDataHandler {
	private static HtmlDataHandler handler;
	public String TAG = "HtmlDataHandler";
	public boolean ISLOG = true;
	private HashMap<String, SaveItem> mMap = null;
	private boolean mNeedLoad = true;

	public static HtmlDataHandler getInstance() {
		if (handler == null) {
			handler = new HtmlDataHandler();
		}
		return handler;
	}

	public void init(){
		if(mMap != null){
			mMap.clear();
			mMap = null;
		}
		mNeedLoad = true;
	}
	/**
	 * Writes jsonData with the platform default charset, replacing any earlier file. With saved
	 * true, the cache handler also commits the change, and the current ebook's user info is
	 * flagged as changed.
	 */
	public void saveData(Context context, MuPDFCore core, String jsonData, boolean saved)
			throws Exception {
		File file = new File(core.getPDFCacheHandler().getCacheDir(), "answer");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(jsonData.toString().getBytes());
		fos.close();
		if (saved) {
			core.getPDFCacheHandler().saveChage();
		}
		mNeedLoad = true;
		SharedPreferencesHandler.setUserInfoIsChange(context, DataLoader
				.getInstance().getCurrentEbookcode(), true);
	}

	/**
	 * Without a core, the file is read from the bookmarks directory. Each top-level value must be
	 * an object with data and type fields. On any parse failure the error is printed and mMap is
	 * returned as it stands: partly filled, or left from an earlier call.
	 */
	public HashMap<String, SaveItem> getData(Context context, MuPDFCore core) {
		File file;
		if (core == null) {
			file = new File(
					CacheHandler.getInstance().getBookMarksDir(context), "answer");
		} else {
			file = new File(core.getPDFCacheHandler().getCacheDir(), "answer");
		}
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			JSONObject json = (JSONObject) Utils.parseJSON(fis);

			mMap = new HashMap<String, SaveItem>();

			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				LogUtil.e(TAG, "key--" + key, ISLOG);

				SaveItem item = new SaveItem();
				item.data = json.optJSONObject(key).optString("data");
				item.type = json.optJSONObject(key).optInt("type");
				mMap.put(key, item);
			}
			mNeedLoad = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mMap;
	}

	public static class SaveItem {
		public String data;
		public int type;
		public String filename;
	}
}
