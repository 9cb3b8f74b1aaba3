/*
 * Fetches a file from a URL into the app's extra-book cache directory and reports the result
 * through a LoaderListener. startDownloadExtraPdf checks the inputs and the network, then either
 * hands a cached copy to success at once or starts an ExtraLoadTask on a background thread. The
 * task streams the response into a numbered temp file and posts messages to a main-thread Handler,
 * which shows and updates an ExtraPDFDialog. onPostExecute then saves the ETag, renames the temp
 * file to the final name and calls success, or reports fail. setApplicationContext must be called
 * first, because every check and dialog uses mContext.
 */
package com.model;

import android.annotation.SuppressLint;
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
 * One shared instance per process. Each call to startDownloadExtraPdf overwrites mPath,
 * mFinalFileName and loaderListener; each ExtraLoadTask keeps its own copies taken when created.
 */
public class ExtraFileLoader {

	public String TAG = "ExtraFileLoader";
	private Context mContext;
	private static ExtraFileLoader mExtraPDFLoader;
	RandomAccessFile mRandomAccessFile;
	Handler mHandler;
	ExtraPDFDialog mExtraPDFDialog;
	HttpURLConnection mHttpURLConnection;
	InputStream mInputStream;
	String mCurrentEtag;
	String mPath;
	/**
	 * Shared by all tasks so each gets a distinct temp name: the first task writes temp1, the next
	 * temp2, and the count starts again in a new process.
	 */
	private static int mTempCount;

	public void setApplicationContext(Context context) {
		mContext = context;
	}

	public static ExtraFileLoader getInstance() {
		if (mExtraPDFLoader == null) {
			mExtraPDFLoader = new ExtraFileLoader();
		}
		return mExtraPDFLoader;
	}

	String mFinalFileName = "";

	/**
	 * The listener is stored before any check, so an empty path or file name returns without
	 * calling it but still replaces the previous listener. With no network a message is shown even
	 * when a cached copy exists. Must run on a thread with a Looper, because initHandler binds the
	 * Handler there.
	 */
	public void startDownloadExtraPdf(String path,String finalfileName,LoaderListener listener) {
		loaderListener = listener;
		if (Utils.isTextEmpty(path)) {
			return;
		}
		mPath = path;
		mFinalFileName = finalfileName;
		if (Utils.isTextEmpty(mFinalFileName)) {
			return;
		}
		if (!Utils.isInternetAvaiable(mContext)) {// 没有网络
			Defines.showMsgDialog(mContext,
					R.string.internet_avaiable_false);
			return;
		} else {
			if (CacheHandler.getInstance().isExitsExtra(mContext,
					mFinalFileName)) {
				File file = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mFinalFileName);
				loaderListener.success(file);
				return;
			} else {
				// A fresh Handler is made on every download, and tasks read mHandler when they
				// post, so all progress goes to the newest one.
				initHandler();
				ExtraLoadTask task = new ExtraLoadTask();
				// From API 11 the thread-pool executor lets several tasks run at once.
				if (Utils.getAndroidSDKVersion() >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
			
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Message 1011 replaces mExtraPDFDialog with a new dialog, and 1010 sets its text from the
		// percent string, so "42" shows as "42%".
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

		/**
		 * Stays 0 on an exception or cancellation, so the switch in onPostExecute does nothing.
		 */
		private int loaderStatu = 0;// 1=success,2=noupdate;
		private final String mPath = ExtraFileLoader.this.mPath;
		private final String mFinalFileName = ExtraFileLoader.this.mFinalFileName;
		private final LoaderListener loaderListener = ExtraFileLoader.this.loaderListener;
		private final String mTempName = "temp" + (++mTempCount);
		private String mCurrentEtag;

		public ExtraLoadTask() {
		}

		/**
		 * Each task downloads into its own temp file, so concurrent downloads keep their contents
		 * apart. FileOutputStream truncates any earlier partial file.
		 */
		@SuppressLint("WrongThread")
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				File infoFile = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mTempName);
				if (!infoFile.exists()) {
					infoFile.createNewFile();
				}
				FileOutputStream output = new FileOutputStream(infoFile);

				HttpURLConnection mHttpURLConnection = AppUtil.openConnection(mPath);
				mHttpURLConnection.setConnectTimeout(30000);
				mHttpURLConnection.setReadTimeout(30000);
				mHttpURLConnection.setRequestProperty("User-Agent", Build.MODEL
						+ "/1.0 (Android;" + Build.VERSION.RELEASE + ";1080x1920;s;46000;wifi)");

				// When the final file exists, the ETag saved for this URL goes in If-None-Match.
				// getResponseCode sends the request, and a 304 ends the task with status 2 before
				// any byte is written.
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
					// Kept so that onPostExecute can save it for the next conditional request.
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
					// Reads 2048-byte chunks and reports the running total against Content-Length
					// after each one.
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
				// Any exception is returned as an Error that carries its message, while
				// loaderStatu stays 0.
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
			// The failure goes to the listener captured when the task was created, or to a dialog
			// when that listener is null.
			if (result instanceof Error) {
				if (loaderListener != null) {
					loaderListener.fail(((Error) result).getMessage());
				}else{
					Defines.showMsgDialog(mContext, ((Error) result).getMessage());
				}
				
			}
			Log.e(TAG, "loaderStatu--"+loaderStatu+"---mFinalFileName ="+ mFinalFileName);
			// Status 2 has no case here, so a 304 calls neither listener method.
			switch (loaderStatu) {
			case 1: {
				// The ETag is saved before the rename, and success fires only if the temp file is
				// renamed to the final name.
				SharedPreferencesHandler.saveUrlEtag(mContext, mPath,
						mCurrentEtag);
				File tempFile = new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mTempName);
				if (tempFile.renameTo(new File(CacheHandler.getInstance()
						.getExtraBookDirs(mContext), mFinalFileName))) {
					loaderListener.success(new File(CacheHandler.getInstance()
							.getExtraBookDirs(mContext), mFinalFileName));
				}

			}
				break;
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			// Worked example: 1024 of 4096 bytes gives 0.25 and is posted as "25". The int cast
			// truncates, so 2047 of 4096 gives "49".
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
	
	 public LoaderListener loaderListener;
	 public interface LoaderListener{
		 public void fail(String msg);
		 public void success(File file);
	 }
}
