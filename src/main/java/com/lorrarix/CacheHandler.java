/*
 * Resolves the app's folder layout on the device, creates folders on demand, and provides small
 * file utilities that work inside that layout. Most getters build on getCacheDir, which picks a
 * root from the API level and the storage state. Book folders instead go through getLoadBookDir,
 * which prefers a removable-storage folder found by StorageUtils and keeps that choice in static
 * fields shared by every instance. The folder getters create their folder when it is missing, so
 * callers can write into the returned path at once. The remaining methods read and write bookmark
 * and dat files, delete or copy folder trees, and clear leftover zip and temp files from the BOOK
 * folder.
 */
package com.lorrarix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;
import com.google.gson.Gson;
import com.model.DataLoader;
import com.model.Defines;
import com.model.data.UserItem;
import com.util.AppUtil;
import com.util.MD5;
import com.util.StorageBean;
import com.util.StorageUtils;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

import org.json.JSONArray;

public class CacheHandler {

	/**
	 * Created on the first getInstance call. The constructor is public, but any instance shares
	 * the static fields below.
	 */
	private static CacheHandler mCacheHandler = null;
	/**
	 * Caches the book root chosen by getLoadBookDir so later calls skip the storage lookup and the
	 * fileMsg migration.
	 */
	private static File sdDir = null;
	/**
	 * 0 until getLoadBookDir has chosen a root, 1 when a removable-storage folder exists, and 2
	 * when it fell back to getCacheDir.
	 */
	private static int sdState = 0;
	public static String TAG = "CacheHandler";

	public static CacheHandler getInstance() {
		if (mCacheHandler == null) {
			mCacheHandler = new CacheHandler();
		}
		return mCacheHandler;
	}

	public CacheHandler() {

	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() { // 判断SDcard的状态

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() { // 判断SDcard的可读性

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;

	}

	/**
	 * 取文件缓存路径
	 * 
	 * @param context
	 * @return
	 */
	public File getCacheDir(Context context) {

		File path = null;
		// On API 29 and later the app-specific external files folder is used. Earlier versions use
		// the external storage root when it is mounted, otherwise the internal cache folder.
		if (Build.VERSION.SDK_INT >= 29) {
			path = context.getExternalFilesDir(null);

		} else {
			String Rom = Environment.getExternalStorageState();
			if (Rom.equals(Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory();
			} else {
				path = context.getCacheDir();
			}
		}
		File dirs = new File(path,
				context.getResources().getString(R.string.app_dirsname));
		// If the app folder does not yet exist under that root, a removable-storage folder from
		// getCacheDirSD is returned instead when one is found. The primary folder is created only
		// when none is found. Once the primary folder exists, it wins on every later call.
		if (!dirs.exists()) {
			File cachedir = getCacheDirSD(context);
			if (cachedir != null) {
				if (!cachedir.exists()) {
					cachedir.mkdirs();
				}
				return cachedir;
			}

			dirs.mkdirs();
		}

		// Reached only when the primary folder is returned.
		Log.e(TAG, "PATH:--" + dirs.getAbsolutePath());
		return dirs;

	}

	/**
	 * 取文件卡的缓存路径
	 * 
	 * @param context
	 * @return
	 */
	public File getCacheDirSD(Context context) {
		// A null bean means no removable storage was found, and the method returns null so callers
		// can fall back to getCacheDir.
		StorageBean info = StorageUtils.getStorageSdBean(context);
		if (info != null) {
			// For example, a storage root of /storage/X gives
			// /storage/X/Android/data/<package>/<app_dirsname>.
			File path = getTestDataPath(info.getPath(), context);
			File cacheFile = new File(path, context.getResources()
					.getString(R.string.app_dirsname));
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
			return cacheFile;
		}
		return null;
	}

	/**
	 * get dir of book
	 * 
	 * @param context
	 * @return
	 */
	public File getLoadBookDir(Context context) {
		// The choice is made only while sdState is 0. Afterwards the static fields answer every
		// call.
		if (sdState == 0) {
			sdDir = getCacheDirSD(context);
			// 遍历读取hkep/book,转移data/data/book到sd卡
			File bbook = new File(getCacheDir(context), "/BOOK/fileMsg");
			File ssbook = new File(getCacheDirSD(context), "/BOOK/fileMsg");
			if (bbook.exists() && sdDir != null) {
				try {
					if (!ssbook.exists()) {
						ssbook.getParentFile().mkdirs();
						ssbook.createNewFile();
					}
					FileMsgHandler.getInstance().copyFileMsgMapToSd(bbook,
							ssbook, context);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// An existing removable-storage folder sets state 1. Otherwise the state becomes 2 and
			// the root comes from getCacheDir.
			if (sdDir != null && sdDir.exists())
				sdState = 1;
			else {
				sdState = 2;
				sdDir = getCacheDir(context);
			}
		}
		// Recreates the cached folder if it was removed after it was chosen.
		if (sdDir != null && !sdDir.exists())
			sdDir.mkdirs();
		if (sdDir == null) {
			sdState = 2;
			sdDir = getCacheDir(context);
		}

		return sdDir;
	}

	@TargetApi(19)
	private void getFilesDirs(Context context) {
		try {
			context.getExternalFilesDirs(null);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取secondary storage的路径
	 * <p>
	 * Returns the app's data directory under the given storage root,
	 * creating it if needed.
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
	private File getTestDataPath(String targetPath, Context context) {
		String actualPath = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// The returned array is ignored. The call is made only for what the platform does
			// while resolving the per-volume app folders, before the mkdirs below.
			getFilesDirs(context);
		}
		actualPath = targetPath + "/Android/data/" + context.getPackageName();
		File sdDirectory = new File(actualPath);
		if (sdDirectory.exists() == false) {
			sdDirectory.mkdirs();
		}

		return sdDirectory;
	}

	/**
	 * 图片缓存路径
	 * 
	 * @param context
	 * @return
	 */
	public File getImageCacheDir(Context context) {
		File dirs = new File(getCacheDir(context), "image");
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取某一本书的大图缓存路径
	 * 
	 * @param context
	 * @return
	 */
	public File getBigImageDir(Context context, String dirs) {
		// The name is appended without a separator, so bookDir must end with one. For example,
		// "/a/book1/" gives "/a/book1/bigImage".
		File files = new File(dirs + "bigImage");
		if (!files.exists()) {
			files.mkdirs();
		}
		return files;
	}

	/**
	 * 根据页码获取图片缓存目录
	 * 
	 * @param context
	 * @return
	 */
	public File getBigImageFile(Context context, String bookDir, int position) {
		// Pages map to files by number: position 5 gives bigImage/5.jpg. Only the folder is
		// created, not the file.
		return new File(getBigImageDir(context, bookDir), position + ".jpg");
	}

	/**
	 * 判断该页大图是否已经下载
	 * 
	 * @param context
	 * @return
	 */
	public boolean isBigImageExist(Context context, String bookDir, int pages) {
		File files = getBigImageFile(context, bookDir, pages);
		return files.exists();
	}

	/**
	 * 获取book 目录
	 * 
	 * @param context
	 * @return
	 */
	public File getBookDirs(Context context, String fileName) {
		File dirs = null;
		// With no file name, the book folder always comes from the root chosen by getLoadBookDir.
		if (fileName == null)
			dirs = new File(getLoadBookDir(context), "BOOK");
		else {
			// Looks for "<fileName>.hkepbk" first under the getCacheDir BOOK folder and then on
			// removable storage. If it exists in both, the removable-storage folder wins because
			// it is checked last.
			File dd = new File(getCacheDir(context) + "/BOOK", fileName
					+ ".hkepbk");
			if (dd.exists()) {
				dirs = new File(getCacheDir(context) + "/BOOK");
			}
			if (getCacheDirSD(context) != null) {
				File ww = new File(getCacheDirSD(context) + "/BOOK", fileName
						+ ".hkepbk");
				if (ww.exists()) {
					dirs = new File(getCacheDirSD(context) + "/BOOK");
				}
			}

		}
		// A book found in neither place falls back to the default BOOK folder.
		if (dirs == null) {
			dirs = new File(getLoadBookDir(context), "BOOK");
		}
		if (!dirs.exists()) {
			dirs.mkdirs();
		}

		return dirs;
	}

	/**
	 * 换期
	 * 
	 * @param context
	 * @return
	 */
	public File getExtraBookDirs(Context context) {
		File dirs = new File(getCacheDir(context), "ExtraPdf");
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 判断换期是否存在
	 * 
	 * @param context
	 * @return
	 */
	public boolean isExitsExtra(Context context, String name) {
		// Checks a direct child of ExtraPdf by the given name. A folder of that name also counts.
		File file = new File(getExtraBookDirs(context), name);
		if (file.exists())
			return true;
		else
			return false;
	}

	/**
	 * 获取user目录
	 * 
	 * @param context
	 * @return
	 */
	public File getUserDir(Context context) {
		File dirs = new File(getCacheDir(context), "user");
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取最后登录帐号文件夹
	 * 
	 * @param context
	 * @return
	 */
	public File getLastUserDirs(Context context) {
		UserItem last = SharedPreferencesHandler.getUserLast(context);
		// One folder per member code, with "muluser" used when no last user is stored.
		File dirs = new File(getUserDir(context), last == null ? "muluser"
				: last.memberCode);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取视频缓存目录
	 * 
	 * @param context
	 * @return
	 */
	public File getVideoDirs(Context context) {
		File dirs = new File(getCacheDir(context), "video");
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取视频草稿目录
	 * 
	 * @param context
	 * @return
	 */
	public File getVideoDraftDirs(Context context) {
		File dirs = new File(getVideoDirs(context), "draft");
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取下载视频目录
	 * 
	 * @param context
	 * @return
	 */
	public File getVideoDownloadDirs(Context context) {
		File dirs = new File(getVideoDirs(context), "Download");
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取视频ID的文件夹
	 * 
	 * @param context
	 * @param videoId
	 * @return
	 */
	public File getVideoNewDraftDirs(Context context, String videoId) {
		File dirs = new File(getVideoDraftDirs(context), videoId);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 判断该下载目录下的文件是否存在
	 * 
	 * @param context
	 * @param resourceId
	 * @return
	 */
	public boolean isVideoDirExist(Context context, String resourceId) {
		// Unlike getDownloadVideo, this only checks for the per-resource folder and never creates
		// it.
		File file = new File(getVideoDownloadDirs(context), resourceId);
		if (!file.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * 获取下载目录下的文件夹
	 * 
	 * @param context
	 * @param vId
	 * @return
	 */
	public File getDownloadVideo(Context context, String vId) {
		File dirs = new File(getVideoDownloadDirs(context), vId);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return dirs;
	}

	/**
	 * 获取dropbox 目录
	 * 
	 * @param context
	 * @return
	 */
	public File getDropboxDirs(Context context) {
		File file = new File(getCacheDir(context), "dropbox");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取dropbox下img目录
	 * 
	 * @param context
	 * @return
	 */
	public File getDropboxImgDirs(Context context) {
		File file = new File(getDropboxDirs(context), "img");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取dropbox下pdf目录
	 * 
	 * @param context
	 * @return
	 */
	public File getDropboxPdfDirs(Context context) {
		File file = new File(getDropboxDirs(context), "pdf");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 判断pdf图片是否存在
	 * 
	 * @param context
	 * @param bookName
	 * @return
	 */
	public boolean isDropboxPdfImgExits(Context context, String bookName) {
		File file = new File(getDropboxPdfDirs(context), bookName);
		if (file.exists())
			return true;
		else
			return false;
	}

	/**
	 * 获取dropbox下pdf目录下图片目录
	 * 
	 * @param context
	 * @param path
	 * @return
	 */
	public File getDropboxPdfImgDir(Context context, String path) {
		File file = new File(getDropboxPdfDirs(context), path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取dropbox下PDF目录下文件
	 * 
	 * @param context
	 * @param file
	 * @param page
	 * @return
	 */
	public File getDropboxPdfImgFile(Context context, String file, int page) {
		// Uses the same page-to-file scheme as getBigImageFile, under the pdf subfolder named by
		// file.
		return new File(getDropboxPdfImgDir(context, file), page + ".jpg");
	}

	/**
	 * 获取googledrive 目录
	 * 
	 * @param context
	 * @return
	 */
	public File getGoogleDriveDirs(Context context) {
		File file = new File(getCacheDir(context), "GoogleDrive");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取下googledrive 的img目录
	 * 
	 * @param context
	 * @return
	 */
	public File getGoogleDriveImgDirs(Context context) {
		File file = new File(getGoogleDriveDirs(context), "img");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取googledrive 的 PDF目录
	 * 
	 * @param context
	 * @return
	 */
	public File getGoogleDrivePdfDirs(Context context) {
		File file = new File(getGoogleDriveDirs(context), "pdf");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取Note Share PDF folder path
	 * 
	 * @param context
	 * @return
	 */
	public File getNSFolder(Context context, MuPDFCore muCore) {
		// Rooted in the cache folder of the core's PDF cache handler rather than in getCacheDir.
		// muCore must be non-null.
		File file = new File(muCore.getPDFCacheHandler().getCacheDir(),
				"nsfolder");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * get nsfolder zip file path
	 * 
	 * @param context
	 * @param muCore
	 * @return
	 */
	public String getNSFolderZip(Context context, MuPDFCore muCore) {
		// Creates nsfolder but returns only the path of a sibling zip, e.g. ".../nsfolder" gives
		// ".../nsfolder.zip". The zip itself is not created here.
		File file = new File(muCore.getPDFCacheHandler().getCacheDir(),
				"nsfolder");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath() + ".zip";
	}

	/**
	 * 获取mic 录音文件夹
	 * 
	 * @param context
	 * @param muCore
	 * @return
	 */
	public File getMicFolder(Context context, MuPDFCore muCore) {
		File file = new File(getNSFolder(context, muCore), "mic");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * get the nsFolder path
	 * 
	 * @param context
	 * @param muCore
	 * @return
	 */
	public String getNsFolderPath(Context context, MuPDFCore muCore) {
		File file = getNSFolder(context, muCore);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 获取bookMarkList cache path
	 * 
	 * @param context
	 * @return
	 */
	public File getBookMarksDir(Context context) {
		// Joins the last user's folder with DataLoader's current e-book folder name, so bookmarks
		// are kept per member and per book.
		String bookMarks = getLastUserDirs(context) + "/"
				+ DataLoader.getInstance().getCurrentEBookDirs();
		File file = new File(bookMarks);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取截图目录
	 * 
	 * @param context
	 * @return
	 */
	public File getScreenShotFolder(Context context) {
		File folder = new File(getLastUserDirs(context), "screenshot");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * 获取临时打印目录
	 * 
	 * @param context
	 * @return
	 */
	public File getPrintDir(Context context) {
		File folder = new File(getCacheDir(context), "print");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * 判断电子书存不存在
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public boolean isEBookDirExist(Context context, String fileName) {
		// fileName is used as given; no ".hkepbk" is appended here, unlike in getBookDirs.
		File dd = new File(getCacheDir(context) + "/BOOK", fileName);
		File ff = new File(getCacheDirSD(context) + "/BOOK", fileName);
		if (dd.exists() || ff.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取dat 文件内容
	 * 
	 * @param path
	 * @return
	 */
	public String getDatFile(Context context, String path) {
		String fileContent = null;
		// A null or empty path returns null, the same result as a missing or unreadable file.
		if (path == null || path.length() == 0) {
			return null;
		}
		// "dat" is appended directly, so "/a/book." reads "/a/book.dat".
		File file = new File(path + "dat");

		if (file.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(file);
				BufferedReader innerReader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
				StringBuffer sbf = new StringBuffer();
				String line = null;
				// readLine drops line breaks, so multi-line content comes back joined into one
				// string.
				while ((line = innerReader.readLine()) != null) {
					sbf.append(line);
				}
				inputStream.close();
				fileContent = sbf.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return fileContent;
	}

	/**
	 * 删除本地zip文件
	 * 
	 * @param path
	 * @return
	 */
	public boolean deleteZipFile(String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();

			}
			// The result reports only whether an exception was thrown; a failed or skipped delete
			// still returns true.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 保存书签页码列表
	 * 
	 * @param context
	 * @param list
	 * @param muCore
	 */
	public void setBookMarksList(Context context, ArrayList<Integer> list,
			MuPDFCore muCore) {
		// Without a core there is no nsfolder to write into, so the list is not saved.
		if (muCore == null) {
			return;
		}
		// For example, the list 3, 7, 12 is stored as the text [3,7,12], replacing the whole file.
		String json = new Gson().toJson(list);
		File file = new File(getNSFolder(context, muCore), "bookmark");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(json.toString().getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取书签页码列表
	 * 
	 * @param context
	 * @param muCore
	 * @return
	 */
	public ArrayList<Integer> getBookMarksList(Context context,
			MuPDFCore muCore) {
		if (muCore == null) {
			return new ArrayList<Integer>();
		}
		String path = getNSFolder(context, muCore) + "/bookmark";
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Defines.parseJSON reads the stream, and its result is cast to a JSONArray. A null result
		// gives an empty list.
		JSONArray array = (JSONArray) Defines.parseJSON(inputStream);
		if (array != null) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < array.length(); i++) {
				// optInt returns 0 for entries that are not numbers, so such entries come back as
				// page 0.
				list.add(Integer.valueOf(array.optInt(i)));
			}
			return list;
		}
		return new ArrayList<Integer>();
	}

	/**
	 * 删除文件夹下所有文件
	 * 
	 * @param path
	 * @return
	 */
	public boolean deleteFileInDir(String path) {
		// Empties the folder but keeps the folder itself. Returns false when the path does not
		// exist.
		boolean ret = false;
		File file = new File(path);
		if (file.exists()) {
			ret = true;
			File[] files = file.listFiles();
			if (files == null)
				return true;
			for (File f : files) {
				if (f.isDirectory()) {
					// Subfolder results are ignored, so ret reflects only the files directly
					// inside path.
					deleteDirAndFile(f.getPath());
				} else {

					if (!f.delete()) {
						ret = false;
					}
				}
			}
		}
		return ret;

	}

	/**
	 * 删除一个文件路径和文夹下所有文件
	 * 
	 * @param path
	 * @return
	 */
	public boolean deleteDirAndFile(String path) {
		// Rejects an empty path before any File is built.
		if (Utils.isTextEmpty(path)) {
			return false;
		}
		boolean ret = false;
		File file = new File(path);
		if (file.exists()) {
			ret = true;
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteDirAndFile(f.getPath());
					} else {
						boolean g = f.delete();
						Log.e(TAG, "delete +" + f.getName() + "::" + g);
						if (!g) {
							ret = false;
						}
					}
				}
			}

		}

		// The folder itself is removed only when every file directly inside it was deleted. The
		// results of deleting subfolders do not affect this.
		if (ret) { // 如果这个方法里面的所有文件能删除
			file.delete();
		}
		return ret;

	}

	/**
	 * 删除BOOK 下的zip文件
	 */
	public void deleteTempZipFile(final Context context) {
		try {
			// Runs on the shared thread pool so the listing and deletes stay off the caller's
			// thread. Nothing reports completion, and a failure to start the task is swallowed.
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					// getBookDirs with null resolves and creates the default BOOK folder, so only
					// top-level .zip files there are removed; subfolders are not searched.
					File bookBaseDir = new File(getBookDirs(context, null)
							.getAbsolutePath().toString());
					if (!bookBaseDir.exists()) {
						return null;
					}
					File[] names = bookBaseDir.listFiles();
					if (names == null)
						return null;
					for (File tmp : names) {
						String zipPath = tmp.getAbsolutePath().toString();
						if (zipPath.endsWith(".zip")) {
							deleteZipFile(zipPath);

						}
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
		}
	}

	/**
	 * Removes one leftover .hkeptemp file for a book. isSDCard chooses the BOOK folder on
	 * removable storage or under getCacheDir, and nothing happens when removable storage is
	 * requested but not found.
	 */
	public void deleteTimeOutTemp(Context cx, String guid, String key,
			boolean isSDCard) {
		File bookDir = null;
		if (isSDCard && getCacheDirSD(cx) != null) {
			bookDir = new File(getCacheDirSD(cx) + "/BOOK");
		}
		if (!isSDCard) {
			bookDir = new File(getCacheDir(cx) + "/BOOK");
		}
		if (bookDir == null)
			return;
		if (!bookDir.exists()) {
			return;
		}

		File[] files = bookDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				continue;
			String filePath = f.getAbsolutePath().toString();
			if (filePath != null && filePath.endsWith(".hkeptemp")) {
				// Example: with guid "G1", ".../BOOK/G1__md5__ab12.hkeptemp" splits so that oo[1]
				// is "ab12.hkeptemp". That part is then compared with the key's hash plus
				// ".hkeptemp".
				if (filePath.contains(guid) && filePath.contains("__md5__")) {
					String oo[] = filePath.split("__md5__");
					String md5 = null;
					try {
						// If hashing throws, md5 stays null and no file name can match it.
						md5 = MD5.getStringMD5String(key) + ".hkeptemp";
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (oo == null || oo.length <= 0)
						continue;
					// A file whose hash part differs from the key's is deleted, and the scan stops
					// at the first such file. Matching files are kept and the scan continues.
					if (!oo[1].equalsIgnoreCase(md5)) {
						f.delete();
						return;
					}
				}
			}
		}
	}

	public void installApp(Context context) {
		// Looks for a package file with a fixed name in the cache root. context must be an
		// Activity, or the cast throws.
		File zipFile = new File(getCacheDir(context), "Polaris_Office.apk");
		if (zipFile.exists()) {
			AppUtil.startResoursByType((Activity) context,
					"application/vnd.android.package-archive", zipFile);
		}
	}

	/**
	 * 获取crash log dir
	 * 
	 * @param context
	 * @return
	 */
	public File getCrashLogDirs(Context context) {
		// Crash and error logs share the LogAndroid folder, which getLogDirs also returns.
		File file = new File(getCacheDir(context), "LogAndroid/crash");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取error log dir
	 * 
	 * @param context
	 * @return
	 */
	public File getErrorLogDirs(Context context) {
		File file = new File(getCacheDir(context), "LogAndroid/errorlog");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取log dir
	 * 
	 * @param context
	 * @return
	 */
	public File getLogDirs(Context context) {
		File file = new File(getCacheDir(context), "LogAndroid");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取上传log的名称
	 * 
	 * @return
	 */
	public static String getLogFilePathName() {
		// Joins non-empty parts with underscores, e.g. member "M001", model "ModelX" and release
		// "11" give "M001_ModelX_11". The app's user item must be non-null.
		String m = "";
		if (!TextUtils.isEmpty(HKEPEbookApp.getUserItem().memberCode)) {
			m = m + HKEPEbookApp.getUserItem().memberCode + "_";
		}
		if (!TextUtils.isEmpty(Build.MODEL)) {
			m = m + Build.MODEL + "_";
		}
		if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
			m = m + Build.VERSION.RELEASE;
		}

		return m;
	}

	/**
	 * 错误日志
	 * 
	 * @param context
	 * @return
	 */
	public File getLogTxtDirs(Context context) {
		// Creates one folder per member/device/OS name under errorlog.
		File file = new File(getErrorLogDirs(context), getLogFilePathName());

		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}



	/**
	 * 当前用户自己的log文件
	 * 
	 * @param context
	 * @return
	 */
	public File getLogTxt(Context context) {
		// The file is named after DataLoader's member name and created if missing. A creation
		// failure is only printed, and the File is still returned.
		File file = new File(getLogTxtDirs(context),
				DataLoader.getInstance().getMemberName() + ".txt");

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return file;
	}

	/**
	 * Same tree removal as deleteDirAndFile, without the empty-path check or logging. When
	 * listFiles returns null, e.g. for a plain file, that counts as success and the path itself is
	 * deleted.
	 */
	public boolean deleteDir(String dir) {
		boolean ret = false;
		File file = new File(dir);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null) {
				ret = true;
				for (File f : files) {
					if (f.isDirectory()) {
						deleteDir(f.getPath());
					} else {
						if (!f.delete()) {
							ret = false;
						}
					}
				}

			} else {
				ret = true;
			}

		}

		if (ret) { // 如果这个方法里面的所有文件能删除
			file.delete();
		}
		return ret;

	}

	/**
	 * Copies a folder tree recursively. It returns false before creating the target when the
	 * source has no entries or is not a folder. Results from subfolders are ignored.
	 */
	public boolean copy(String fromPath, String toPath) {
		File source = new File(fromPath);
		File[] files = source.listFiles();
		if (files == null || files.length <= 0)
			return false;
		File target = new File(toPath);
		if (!target.exists()) {
			target.mkdirs();
		}
		for (File f : files) {
			if (f.isFile()) {
				fileCopy(f.getPath(), toPath + "/" + f.getName());
			} else if (f.isDirectory()) {
				copy(f.getPath(), toPath + "/" + f.getName());
			}
		}
		return true;
	}

	/**
	 * 
	 * @param res
	 *            source file
	 * @param obj
	 *            target file
	 */
	public void fileCopy(String res, String obj) {

		// Copies as text, line by line: bytes pass through the platform default charset, and every
		// line, including the last, is written with println's line separator. Errors are printed,
		// not rethrown.
		BufferedReader innerReader = null;
		PrintStream innerPrinter = null;
		try {
			innerReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(res)));
			innerPrinter = new PrintStream(new FileOutputStream(obj));

			String line = null;
			while ((line = innerReader.readLine()) != null) {
				innerPrinter.println(line);
				innerPrinter.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (innerReader != null) {
					innerReader.close();
				}

				if (innerPrinter != null) {
					innerPrinter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


}
