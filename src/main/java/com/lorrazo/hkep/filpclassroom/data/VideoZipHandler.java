/*
 * Unpacks a downloaded video zip into a per-video folder of the download cache on a background
 * AsyncTask, then reports the result to listeners on the UI thread. startVZTask builds a VZTask,
 * which adds itself to the shared task list in its constructor, attaches the caller's listener and
 * runs it. doInBackground extracts the entries and returns true, or an Error holding the exception
 * message. onPostExecute deletes the zip on success, then calls zipTaskFinished or zipTaskError.
 * closeVZTask cancels every task in the shared list.
 */
package com.lorrazo.hkep.filpclassroom.data;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrarix.CacheHandler;
import com.model.ZipType;
import com.util.Utils;
import com.zip.tool.ZipEntry;
import com.zip.tool.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoZipHandler {

	// 视频列表的解压是注册一次 解压到哪里
	/*
	 * 1 :加入一个通用的录像解压的任务 2 :传使用者UI进去监听
	 */

	private ArrayList<VZTask> mTaskList;
	private static VideoZipHandler mVideoZipHandler;

	public static VideoZipHandler getInstance() {
		if (null == mVideoZipHandler) {
			mVideoZipHandler = new VideoZipHandler();
		}
		return mVideoZipHandler;
	}

	public VideoZipHandler() {
	}

	/**
	 * Shared by every VZTask of this handler, each of which appends itself when it is constructed.
	 */
	public ArrayList<VZTask> getVZTaskList() {
		if (null == mTaskList) {
			mTaskList = new ArrayList<VZTask>();
		}
		return mTaskList;
	}

	public void closeVZTask() {
		if (getVZTaskList().size() == 0) {
			return;
		}
		for (VZTask task : getVZTaskList()) {
			if (null != task) {
				// With cancel(true) the worker thread is interrupted. AsyncTask then calls
				// onCancelled instead of onPostExecute, so no listener callback fires.
				task.cancel(true);
			}
		}
	}

	public void startVZTask(VZListener mVZListener, final Context context,
			final String url, String videoId, String updateTime) {
		VZTask task = new VZTask(context, url, videoId, updateTime);
		task.addVZListener(mVZListener);
		// From API 11, THREAD_POOL_EXECUTOR lets several zips extract in parallel, where plain
		// execute runs tasks one after another.
		if (Utils.getAndroidSDKVersion() >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	class VZTask extends AsyncTask {

		private String mUrl, mVideoId, mUpdateTime;
		private ArrayList<VZListener> mTaskListenerList;
		private Context mContext;
		private int BUFFER = 4096;
		private String mZipTargetPath;
		private String mZipFilePath;

		public VZTask(Context mContext, String mUrl, String videoId,
				String updateTime) {
			this.mContext = mContext;
			this.mUrl = mUrl;
			this.mVideoId = videoId;
			this.mUpdateTime = updateTime;
			getVZTaskList().add(VZTask.this);
			// For video id "abc" this reads <dir>/abc.zip and extracts into <dir>/abc/.
			mZipFilePath = CacheHandler.getInstance().getVideoDownloadDirs(
					mContext)
					+ "/" + mVideoId + ".zip";
			mZipTargetPath = CacheHandler.getInstance().getVideoDownloadDirs(
					mContext)
					+ "/" + mVideoId + "/";

		}

		public void addVZListener(VZListener mVSListener) {
			if (null == mTaskListenerList) {
				mTaskListenerList = new ArrayList<VideoZipHandler.VZListener>();
			}
			// The same listener is added only once.
			if (!mTaskListenerList.contains(mVSListener)) {
				mTaskListenerList.add(mVSListener);
			}
		}

		/** 条目路径是否位于解压目录内 */
		private boolean isInTargetDir(File file) throws IOException {
			// Appending the separator to both sides keeps a sibling such as <dir>/abc2 from
			// matching the prefix <dir>/abc/. An entry like "../x" resolves to <dir>/x and is
			// rejected.
			String target = new File(mZipTargetPath).getCanonicalPath()
					+ File.separator;
			return (file.getCanonicalPath() + File.separator)
					.startsWith(target);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object isFinished = null;
			try {
				FileInputStream is;
				ZipInputStream zis;
				is = new FileInputStream(mZipFilePath);
				zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry mEntry;
				while ((mEntry = zis.getNextEntry()) != null) {
					byte data[] = new byte[BUFFER];
					// The entry name is encoded to GBK bytes and those bytes are read as UTF-8.
					String strEntry = new String(mEntry.getName().getBytes(
							"GBK"), "UTF-8");

					// 是目录
					if (mEntry.isDirectory()) {
						// Drops the trailing "/" that directory entries carry.
						strEntry = strEntry.substring(0, strEntry.length() - 1);
						File mFile = new File(mZipTargetPath + File.separator
								+ strEntry);
						if (!isInTargetDir(mFile)) {
							continue;
						}
						if (!mFile.exists()) {
							mFile.mkdirs();
						}
						continue;
					}

					// mZipTargetPath already ends in "/", so no separator is inserted here.
					File file = new File(mZipTargetPath + strEntry);
					if (!isInTargetDir(file)) {
						continue;
					}
					// Parent folders are created here because a file entry can appear before, or
					// without, its directory entry.
					File parentFile = new File(file.getParent());

					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							BUFFER);
					int count;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
				zis.close();
				// true is set only after every entry is written. Any exception replaces it with an
				// Error, and files already extracted stay on disk.
				isFinished = true;
			} catch (Exception e) {
				 e.printStackTrace();
				isFinished = new Error(e.getMessage());
			}
			return isFinished;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Error is tested first because the Boolean cast below would fail on it.
			if (result instanceof Error) {
				notifyUI(ZipType.ZipType_Error, ((Error) result).getMessage());
			} else if ((Boolean) result) {
				// The zip is deleted only after a fully successful extraction.
				CacheHandler.getInstance().deleteZipFile(mZipFilePath);
				System.out.println("==5454=====deletezip=================");
				notifyUI(ZipType.ZipType_Finished, result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/** UPDATE UI */
		public void notifyUI(ZipType mType, Object mErrMsg) {
			// Runs on the UI thread from onPostExecute. ZipType values other than the two handled
			// ones are ignored.
			for (VZListener mVZListener : mTaskListenerList) {
				switch (mType) {
				case ZipType_Finished:
					mVZListener.zipTaskFinished(mUrl, mVideoId, mUpdateTime,
							mErrMsg);
					break;
				case ZipType_Error:
					mVZListener.zipTaskError(mUrl, mVideoId, mUpdateTime,
							(String) mErrMsg);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Callbacks that VZTask makes to report the outcome for one url, video id and update time.
	 */
	public static interface VZListener {

		/** 开始解压 */
		public void zipTaskStarted(String url, String videoId, String updateTime);

		/** 结束解压 */
		public void zipTaskFinished(String url, String videoId,
				String updateTime, Object isFinished);

		/** 取消解压 */
		public void zipTaskIsCanceled(String url, String videoId,
				String updateTime);

		/** 解压出错 */
		public void zipTaskError(String url, String videoId, String updateTime,
				String errMsg);

	}

}
