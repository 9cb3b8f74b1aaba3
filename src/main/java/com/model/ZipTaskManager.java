/*
 * Runs background extraction of downloaded ebook archives and reports each stage to a listener.
 * startZipTask keys each job by an MD5 of ebookcode plus updatetime in a static map. A job already
 * present for that key only gets the new listener; otherwise a ZipTask registers itself in the map
 * and runs on the app's unzip pool. The task reads "<bookdir>/<key>.zip" and extracts it into the
 * book directory, reporting progress. Its completion or cancellation callback removes the key,
 * deletes the archive on success or cancellation, and notifies the listener.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lorrarix.CacheHandler;
import com.util.EncodeUtil;
import com.util.FileUtils;
import com.util.MD5;
import com.util.Utils;
import com.util.ZipUtil;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipTaskManager {

	private final static boolean ISLOG = false;

	private static final String TAG = "ZipTaskManager";

	private static ZipTaskManager mZipTaskManager;

	/**
	 * Maps each job key to its task; isUnZiping reports a job as active exactly while its key is
	 * present, from construction until onPostExecute or onCancelled.
	 */
	private static HashMap<String, ZipTask> zipTaskContainer;
	
	/**
	 * Start, finish, cancel and error callbacks arrive from AsyncTask main-thread callbacks, while
	 * progress is called from doInBackground on the worker thread.
	 */
	public interface ZipTaskListener {
		public void zipTaskStarted(String url, String ebookcode,
				String updatetime);

		public void zipTaskProgress(String url, String ebookcode,
				String updatetime, int progress);

		public void zipTaskFinished(String url, String ebookcode,
				String updatetime, Object obj);
		
		public void zipTaskIsCanceled(String url, String ebookcode,
				String updatetime);

		public void zipTaskError(String url, String ebookcode,
				String updatetime, String msg);
	}
	
	public static ZipTaskManager getInstance() {
		if (mZipTaskManager == null) {
			mZipTaskManager = new ZipTaskManager();
		}
		return mZipTaskManager;
	}

	public static HashMap<String, ZipTask> getTaskContainer() {
		if (zipTaskContainer == null) {
			zipTaskContainer = new HashMap<String, ZipTask>();
		}
		return zipTaskContainer;
	}

	/**
	 * Returns null if hashing throws; HashMap accepts a null key, so all such jobs would share it.
	 */
	private String getMd5Tag(String ebookcode, String updatetime) {
		String result = null;
		try {
			result = MD5.getStringMD5String(ebookcode + updatetime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void startZipTask(final ZipTaskListener mTaskListener, Context mContext, String url,
			String ebookcode, String updatetime, boolean isAgain) {
		String key = getMd5Tag(ebookcode, updatetime);// 生成对应的key值
		// A task holds one listener, so this replaces the earlier caller's listener, and the new
		// url and isAgain are not applied.
		if (getTaskContainer().containsKey(key)) {
			ZipTask mTask = getTaskContainer().get(key);
			if (mTask != null) {
				mTask.addZipTaskListener(mTaskListener);
				return;
			}
		}
		// The constructor puts the task into the map itself, so the key exists before the job is
		// queued.
		ZipTask mTask = new ZipTask(mContext, url,
				ebookcode, updatetime, isAgain);
		mTask.addZipTaskListener(mTaskListener);
		mTask.executeOnExecutor(HKEPEbookApp.unzipPool);//unzipPool线程池
	}
	
	public boolean isUnZiping(String url,
			String ebookcode, String updatetime){
		String key = getMd5Tag(ebookcode, updatetime);// 生成对应的key值
		return getTaskContainer().containsKey(key);
	}
	
	/**
	 * cancel(true) only requests cancellation and may interrupt the worker; the key stays until
	 * onCancelled removes it, and an unknown key does nothing.
	 */
	public void removeTaskKey(String ebookcode, String updatetime) {
		String key = getMd5Tag(ebookcode, updatetime);// 生成对应的key值
		if (getTaskContainer().containsKey(key)) {
			ZipTask mTask = getTaskContainer().get(key);
			mTask.cancel(true);
		}
	}

	class ZipTask extends AsyncTask {

		private ZipTaskListener mTaskListener;

		private Context mContext;

		private String mUrlName, mEbookcode, mUpdateDate, mZipFilePath,
				mZipTargetPath;
		
		public boolean isAgain;
		
		private int BUFFER = 4096;

		public ZipTask(Context context, String urlName, String ebookcode,
				String updatedate, boolean isAgain) {
			
			mContext = context;
			mUrlName = urlName;
			mEbookcode = ebookcode;
			mUpdateDate = updatedate;
			this.isAgain = isAgain;
			
			String key = getMd5Tag(ebookcode, updatedate);// 生成对应的key值
			getTaskContainer().put(key, this);	
			// With bookdir "/b" and key "abc", the archive is "/b/abc.zip" and the extraction
			// target is "/b/".
			mZipFilePath = CacheHandler.getInstance().getBookDirs(mContext, ebookcode) + "/" + key
					+ ".zip";
			mZipTargetPath = CacheHandler.getInstance().getBookDirs(mContext, ebookcode) + "/";
		}
		
		int lastProgress = 0;
		/**
		 * Only strictly higher percentages are passed on, so each value is sent once and, with
		 * lastProgress starting at 0, 0% never is.
		 */
		private void updateProgress(int tmpProgress) {
			if (tmpProgress > lastProgress) {
				lastProgress = tmpProgress;
				mTaskListener
						.zipTaskProgress(mUrlName, mEbookcode, mUpdateDate,
								tmpProgress);
			}
		}

		public boolean isExistsZip() {
			if (!TextUtils.isEmpty(mZipFilePath)) {
				File mZipFile = new File(mZipFilePath);
				if (mZipFile.exists()) {
					return true;
				}
			}
			return false;
		}

		public void addZipTaskListener(ZipTaskListener zipTaskListener) {
			mTaskListener = zipTaskListener;
		}

		/**
		 * An IOException from this check is caught in doInBackground and becomes an Error result.
		 */
		private void checkInsideDir(String baseDir, File file) throws IOException {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new IOException("Zip entry outside target directory: " + file.getPath());
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = false;
			try {
				 BufferedInputStream encodeStream = new BufferedInputStream(new
				 FileInputStream(mZipFilePath));
				 // UTF-8 is used when detection throws; a detected name that Charset.forName
				 // rejects also ends as an Error result.
				 String encode = "UTF-8";
				 try {
				 encode=EncodeUtil.getEncode(encodeStream, false);
				 } catch (Exception e) {
				 e.printStackTrace();
				 }
				ZipFile zipFile;
				// ZipFile(String, Charset) exists from API 24; older devices use the one-argument
				// constructor, which decodes names as UTF-8.
				if (Build.VERSION.SDK_INT >= 24) {
					zipFile = new ZipFile(mZipFilePath, Charset.forName(encode));
				} else {
					zipFile = new ZipFile(mZipFilePath);
				}
				
				// totalSize is the progress denominator; a value of 0 makes the division throw
				// ArithmeticException, caught as an Error result.
				long totalSize = FileUtils.getZipTrueSize(zipFile);
				
				long totalNum = 0;
				Enumeration<?> emu = zipFile.entries();
				while (emu.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) emu.nextElement();
					byte[] buffer = new byte[BUFFER];
					String zipEntryName = entry.getName();
					// Both markers are replaced with string resources before any path is built, so
					// folders and files are created under the replaced names; replaceAll takes its
					// first argument as a regex.
					if (!Utils.isTextEmpty(zipEntryName)
							&& zipEntryName.contains("xthkbk")) {
						zipEntryName = zipEntryName.replaceAll("xthkbk",
								mContext.getResources().getString(R.string.change_text_page));
					}
					if (!Utils.isTextEmpty(zipEntryName)
							&& zipEntryName.contains("xthkzi")) {
						zipEntryName = zipEntryName.replaceAll("xthkzi",
								mContext.getResources().getString(R.string.change_text_zi));
					}
					if (entry.isDirectory()) {
						String name = zipEntryName.substring(0,
								zipEntryName.length() - 1);
						File folder = new File(mZipTargetPath + File.separator
								+ name);
						checkInsideDir(mZipTargetPath, folder);
						if (!folder.exists()) {
							folder.mkdirs();
						}
					} else {
						File file2 = new File(mZipTargetPath
								+ zipEntryName);
						checkInsideDir(mZipTargetPath, file2);
						File paf = new File(file2.getParent());
						if (!paf.exists()) {
							paf.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(file2);
						BufferedOutputStream bos = new BufferedOutputStream(fos,
								BUFFER);
						int size = 0;
						InputStream is = zipFile.getInputStream(entry);
						while ((size = is.read(buffer, 0,
								BUFFER)) != -1) {
							totalNum += size;
							/* 回调接口 */
							updateProgress((int)(totalNum * 100 / totalSize));
							bos.write(buffer, 0, size);
						}
						is.close();
						bos.flush();
						bos.close();
					}
				}
				zipFile.close();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				// A failure is returned as an Error value carrying the message rather than thrown,
				// which onPostExecute detects with instanceof.
				result = new Error(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (getTaskContainer() != null) {
				String key = getMd5Tag(mEbookcode, mUpdateDate);
				getTaskContainer().remove(key);
				try {
					CacheHandler.getInstance().deleteZipFile(
							CacheHandler.getInstance().getBookDirs(mContext, mEbookcode) + "/" + key
									+ ".zip");
				} catch (Exception e) {
				}
				notifyUI(ZipType.ZipType_Canceled, true);
			}	
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			String key = null;
			// The key is removed before notifying, so a listener that calls isUnZiping already
			// sees the job as finished.
			if (getTaskContainer() != null) {
				key = getMd5Tag(mEbookcode, mUpdateDate);
				try {
					getTaskContainer().remove(key);
				} catch (Exception e) {
				}
			}
			if (result instanceof Error) {
				notifyUI(ZipType.ZipType_Error, ((Error)result).getMessage());
			}else if ((Boolean) result) {
				//通知前台界面显示，并且删除压缩包
				notifyUI(ZipType.ZipType_Finished, result);
				// Deletion is attempted once; this runs on the main thread.
				CacheHandler.getInstance().deleteZipFile(mZipFilePath);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			notifyUI(ZipType.ZipType_Start, mUrlName);
		}

		/**
		 * Does nothing without a listener; values is the url on start, true on finish, the message
		 * on error, and is unused on cancel.
		 */
		public void notifyUI(ZipType type, Object values) {
			if (mTaskListener != null) {
				switch (type) {
				case ZipType_Start:
					mTaskListener
							.zipTaskStarted(mUrlName, mEbookcode, mUpdateDate);
					break;
				case ZipType_Finished:
					mTaskListener.zipTaskFinished(mUrlName, mEbookcode,
							mUpdateDate, values);
					break;
				case ZipType_Canceled:
					mTaskListener.zipTaskIsCanceled(mUrlName, mEbookcode,
							mUpdateDate);
					break;
				case ZipType_Error:
					// Every error is logged with code "107" and "ebookcode--message" before the
					// isAgain branch.
					LogControler.getInstance().addLogMsg(mContext,
							"107", mEbookcode + "--" + String.valueOf(values), "unzip fail");
					// With isAgain set, a failure is reported as a cancellation and the extracted
					// files are kept. Otherwise "<bookdir>/<ebookcode>.hkepbk" is deleted first.
					if(isAgain){
						mTaskListener.zipTaskIsCanceled(mUrlName, mEbookcode,
								mUpdateDate);
					}else{
						//删除解压目录
						if(!TextUtils.isEmpty(mEbookcode)){
							ZipUtil.delFolder(mZipTargetPath + Defines.getEbookDirs(mEbookcode));
						}
						mTaskListener.zipTaskError(mUrlName, mEbookcode,
								mUpdateDate, (String)values);
					}
					break;
				default:
					break;
				}
			}
		}



	}
}
