/*
 * Downloads a PDF, named after the last segment of its URL, into the extra-book cache directory
 * and opens it. startDownloadExtraPdf derives the file name, opens a cached copy when offline, and
 * otherwise starts an ExtraLoadTask. The task uses a conditional request when a copy already
 * exists and streams the body into a numbered temp file, while a main-thread Handler drives an
 * ExtraPDFDialog. onPostExecute renames the temp file and opens the result. mContext must be an
 * Activity, because every open call casts it.
 */
package com.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.priledor.ExtraPDFDialog;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * One shared instance. Each task keeps its own copy of the path, file name and temp file, so a
 * new call does not change an earlier task.
 */
public class ExtraPDFLoader {

	public String TAG = "ExtraPDFLoader";
	private Context mContext;
	private static ExtraPDFLoader mExtraPDFLoader;
	RandomAccessFile mRandomAccessFile;
	Handler mHandler;
	ExtraPDFDialog mExtraPDFDialog;
	HttpURLConnection mHttpURLConnection;
	InputStream mInputStream;
	String mCurrentEtag;
	String mPath;
	/**
	 * Gives each task its own temp name within a process: pdftemp1, pdftemp2 and so on.
	 */
	private static int mTaskSeq;

	public void setApplicationContext(Context context) {
		mContext = context;
	}

	public static ExtraPDFLoader getInstance() {
		if (mExtraPDFLoader == null) {
			mExtraPDFLoader = new ExtraPDFLoader();
		}
		return mExtraPDFLoader;
	}

	String mFinalFileName = "";

	/**
	 * Example: a path ending in "docs/a.pdf" gives "a.pdf". A path without '/' keeps the name left
	 * by the previous call; on the first call that name is empty, so the method returns.
	 */
	public void startDownloadExtraPdf(String path) {
		if (Utils.isTextEmpty(path)) {
			return;
		}
		mPath = path;
		if (path.contains("/")) {
			mFinalFileName = path.substring(path.lastIndexOf("/") + 1);
		}
		if (Utils.isTextEmpty(mFinalFileName)) {
			return;
		}
		// Offline, a cached copy is opened as application/pdf. Online, a task always starts, even
		// when a copy is cached, so that the server can confirm whether the copy is current.
		if (!Utils.isInternetAvaiable(mContext)) {// 没有网络
			if (CacheHandler.getInstance().isExitsExtra(mContext,
					mFinalFileName)) {
				File file = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mFinalFileName);
				AppUtil.startResoursByType((Activity) mContext,
						"application/pdf", file);
			} else {
				Defines.showMsgDialog(mContext,
						R.string.internet_avaiable_false);
			}
		} else {
			initHandler();
			ExtraLoadTask task = new ExtraLoadTask();
			if (Utils.getAndroidSDKVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Handler() with no arguments binds to the calling thread's Looper. Message 1011 replaces
		// the dialog, and 1010 sets its percent text.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1010: // download progress
					if (mExtraPDFDialog != null)
						mExtraPDFDialog.setProgress((String) msg.obj + "%");
					break;
				case 1011: // show download dialog
					mExtraPDFDialog = new ExtraPDFDialog(mContext);
					mExtraPDFDialog.show();
					break;
				}
			}
		};
	}

	public class ExtraLoadTask extends AsyncTask<Object, Object, Object> {

		private int loaderStatu = 0;// 1=success,2=noupdate;
		// Per-task copies of the request values.
		private final String mPath = ExtraPDFLoader.this.mPath;
		private final String mFinalFileName = ExtraPDFLoader.this.mFinalFileName;
		private final String mTempName = "pdftemp" + (++mTaskSeq);
		private String mCurrentEtag;
		/**
		 * Belongs to this task only and is separate from the outer field of the same name.
		 */
		private HttpURLConnection mHttpURLConnection;

		public ExtraLoadTask() {
		}

		/**
		 * Each download writes its own temp file, which FileOutputStream truncates on start.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				File infoFile = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mTempName);
				if (!infoFile.exists()) {
					infoFile.createNewFile();
				}
				FileOutputStream output = new FileOutputStream(infoFile);

				mHttpURLConnection = AppUtil.openConnection(mPath);
				mHttpURLConnection.setConnectTimeout(30000);
				mHttpURLConnection.setReadTimeout(30000);
				mHttpURLConnection.setRequestProperty("User-Agent", Build.MODEL
						+ "/1.0 (Android;" + Build.VERSION.RELEASE + ";1080x1920;s;46000;wifi)");

				// When the final file exists, the saved ETag goes in If-None-Match, and a 304
				// returns status 2 so that the cached copy is opened.
				if (new File(CacheHandler.getInstance().getExtraBookDirs(
						mContext), mFinalFileName).exists()) {
					String etag = SharedPreferencesHandler.getUrlEtag(mContext,
							mPath);
					if (etag != null) {
						mHttpURLConnection.setRequestProperty("If-None-Match", etag);
					}
					if (mHttpURLConnection.getResponseCode() == 304) {
						loaderStatu = 2;
						return loaderStatu;
					}
					Message msg = new Message();
					msg.what = 1011;
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
					mCurrentEtag = mHttpURLConnection.getHeaderField("Etag");
				} else {
					Message msg = new Message();
					msg.what = 1011;
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
					mCurrentEtag = mHttpURLConnection.getHeaderField("Etag");
				}

				InputStream inputStream = mHttpURLConnection.getInputStream();
				if (inputStream != null) {
					int totalSize = mHttpURLConnection.getContentLength();
					int tempTotal = 0;
					byte[] bytes = new byte[2048];
					int c = 0;
					while ((c = inputStream.read(bytes)) != -1) {
						output.write(bytes, 0, c);
						tempTotal += c;
						onProgressUpdate(tempTotal, totalSize);
					}
					output.close();
					inputStream.close();
					mHttpURLConnection.disconnect();
					loaderStatu = 1;
				}
			} catch (Exception e) {
				// An exception becomes an Error whose message onPostExecute shows. loaderStatu
				// stays 0, so nothing is opened.
				return new Error(e.getMessage());
			}
			return loaderStatu;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loaderStatu = 0;
			if (mExtraPDFDialog != null) {
				mExtraPDFDialog.cancel();

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mExtraPDFDialog != null) {
				mExtraPDFDialog.cancel();

			}
			if (result instanceof Error) {
				Defines.showMsgDialog(mContext, ((Error) result).getMessage());
			}
			Log.e(TAG, "loaderStatu--"+loaderStatu+"---mFinalFileName ="+ mFinalFileName);
			// Status 1 opens the new download and status 2 the unchanged cached copy. Status 0
			// opens nothing.
			switch (loaderStatu) {
			case 1: {
				// The ETag is stored before the rename, and the file opens only if the temp file
				// is renamed to the final name.
				SharedPreferencesHandler.saveUrlEtag(mContext, mPath,
						mCurrentEtag);
				File tempFile = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mTempName);
				if (tempFile.renameTo(new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mFinalFileName))) {
					File file = new File(CacheHandler.getInstance()
							.getExtraBookDirs(mContext), mFinalFileName);
					AppUtil.startResoursByType((Activity) mContext, file, true);
				}

			}
				break;
			// Reached after a 304, when the file under the final name was found to exist.
			case 2: {
				File file = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mFinalFileName);
				AppUtil.startResoursByType((Activity) mContext, file, true);
			}
				break;
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			// Example: 3072 of 4096 bytes gives 0.75 and is posted as "75". Each chunk posts a new
			// message.
			int totalProg = (Integer) values[0];
			int totalSize = (Integer) values[1];
			float a = totalProg;
			float b = totalSize;
			float c = a / b;
			final String percent = "" + (int) (c * 100); 
			Message msg = new Message();
			msg.what = 1010;
			msg.obj = percent;
			if (mHandler != null)
				mHandler.sendMessage(msg);
		}
	}
}
