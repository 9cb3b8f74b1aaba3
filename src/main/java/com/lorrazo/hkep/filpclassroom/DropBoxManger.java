/*
 * Connects to Dropbox through one shared instance, lists a folder's images or PDFs, and downloads
 * a chosen entry. loginDropbox builds a session from access tokens saved by storeKeys and starts
 * authentication unless Constants.mLoggedIn is set. setLoggedIn then lists a folder on a worker
 * thread and hands the filtered entries to the caller's Handler. downloadDropboxFile names a local
 * file after the MD5 of the entry path and starts copy, an AsyncTask that streams the file behind
 * a progress dialog and, on success, copies it into a CacheHandler directory and notifies
 * MessageManager and the Handler. The api field must be set before listing or downloading.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.lorrarix.CacheHandler;
import com.model.MessageManager;
import com.util.MD5;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DropBoxManger {
	/** 成员变量*/
	private static DropBoxManger dropBoxManger;
	
	/** 当前登录到DropBox的session */
	public AndroidAuthSession session;

	/**
	 * Client built on session; setLoggedIn and copy both call it, so it must be assigned before
	 * either runs.
	 */
	public DropboxAPI<AndroidAuthSession> api;

	/** 是否重新链接过DropBox */
	public boolean mReLinkDropboxType;

	/** 点击过UnLinkDropbox按钮 */
	public boolean mIsClickUnLinckDropboxTv;
	
	/** 选择从dropBox上加载的文件类型(图片或pdf) */
    public static int mLoadType;
    
    /*dropBox初始值 */
    public static int mDropBoxLoginType = 0;

	/**
	 * Progress dialog created in copy's onPreExecute and dismissed on failure or completion; it
	 * holds the dialog of the most recently started download.
	 */
	private CustomProgress cp;
	
	/** 判断上一次登陆dropBox是否成功*/
	public boolean isLoginDropBoxSuccess = false;
	
	/** 判断下载dropbox文件是否成功*/
	private static boolean mIsDownSuccess;
	
	/** 下载dropbox文件的任务 */
	private AsyncTask downLoadAsyncTask;
	/**
	 * Kept by copy so onProgressUpdate can load the progress string.
	 */
	private Context mContext;
	
	public static boolean mIsFirstLoad = true;
 
	/** 登录dropBox  */
	public static boolean mIsHaveSetLogging;

	/** 判断筛选类型  1.表示图片  其他表示pdf*/
	private int filterType;
	
	
	/**
	 * Lazily creates the single instance; the null check is repeated inside the class lock so two
	 * threads racing past the first check still create only one.
	 */
	public static DropBoxManger getInstance(){
		if(dropBoxManger  == null){
			synchronized (DropBoxManger.class) {
			   if(dropBoxManger  == null){
				   dropBoxManger = new DropBoxManger();
			   }
			}
		}
		return dropBoxManger;
	}
	
    /**
     * 登录dropBox
     * @param session dropBox对应的session
     * @param api dropBox对应的api
     * @param context 
     */
	public void loginDropbox(AndroidAuthSession session, DropboxAPI<AndroidAuthSession> api,Context context) {
		
		// Without a connection nothing is built and no authentication starts.
		if (!Utils.isInternetAvaiable(context)) {
			Toast.makeText(context,
					context.getResources().getString(R.string.network_no_connect),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Only a null session triggers building; when a session is passed in, the given api is
		// used as is and the fields stay unchanged.
		if (null == session) {
			AndroidAuthSession sessionTemp = buildSession(context);
			DropboxAPI<AndroidAuthSession> apiTemp = new DropboxAPI<AndroidAuthSession>(
					sessionTemp);

			this.session = sessionTemp;
			api = apiTemp;
			this.api = api;
		
			if (null != sessionTemp) {
				isLoginDropBoxSuccess = true;
			}
		}

		// This only shows toasts on a bad setup; the login continues either way.
		checkAppKeySetup(context);

		// Skipped once setLoggedIn has set Constants.mLoggedIn to true.
		if (!Constants.mLoggedIn) {
			api.getSession().startAuthentication(context);
		}
	}

	/**
	 * 保存密钥
	 * @param key
	 * @param secret
	 * @param context
	 */
	public void storeKeys(String key, String secret,Context context) {
		// Save the access key for later
		SharedPreferences prefs = context
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Writes under the same "prefs" file and keys that getKeys reads, so a saved pair is
		// reused by buildSession.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("ACCESS_KEY", key);
		edit.putString("ACCESS_SECRET", secret);
		edit.commit();
	}

	public AndroidAuthSession buildSession(Context context) {
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY",
				"YOUR_APP_SECRET");
		AndroidAuthSession session;

		// With a stored token pair the session starts already authorized; without one it needs
		// startAuthentication.
		String[] stored = getKeys(context);
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0],
					stored[1]);
			session = new AndroidAuthSession(appKeyPair, Constants.ACCESS_TYPE,
					accessToken);

		} else {
			session = new AndroidAuthSession(appKeyPair, Constants.ACCESS_TYPE);

		}
		return session;
	}

	public void checkAppKeySetup(Context context) {
		// Check to make sure that we have a valid app key
		if ("YOUR_APP_KEY".startsWith("CHANGE")
				|| "YOUR_APP_SECRET".startsWith("CHANGE")) {
			showToast(
					"You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.",
					context);

			return;
		}

		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent("android.intent.action.VIEW");
		// Builds the callback URI db-<key>://1/test; if no activity resolves it, the manifest
		// lacks the matching scheme and a toast says so.
		String scheme = "db-" + "YOUR_APP_KEY"
				+ "://" + 1 + "/test";
		testIntent.setData(Uri.parse(scheme));
		PackageManager pm = context.getPackageManager();
		if (pm.queryIntentActivities(testIntent, 0).size() == 0) {
			showToast(
					"URL scheme in your app's "
							+ "manifest is not set up correctly. You should have a "
							+ "com.dropbox.client2.android.AuthActivity with the "
							+ "scheme: " + "db-" + "YOUR_APP_KEY", context);
		}
	}

	public String[] getKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		// Both values must be present; one without the other counts as no stored keys and gives
		// null.
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}


	public void setLoggedIn(final boolean loggedIn, final String DIR,final List<Entry> files, final Handler mHandler, Context context,final int filterType) {
		
		if(!Utils.isInternetAvaiable(context)){
			Toast.makeText(context, context.getResources().getString(R.string.network_no_connect),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored on the instance, while the worker below reads the final parameter.
		this.filterType = filterType; 
		isLoginDropBoxSuccess = true;
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Written even when false, so a later loginDropbox call starts authentication
				// again.
				Constants.mLoggedIn = loggedIn;
				if (Constants.mLoggedIn) {
					try {
						// The adapter shows this same list, so it is filled on the handler's thread.
						final List<Entry> found = new ArrayList<Entry>();
						// Fetches up to 1000 children of DIR with their contents listed; a
						// DropboxException leaves files untouched and sends no message.
						Entry existingEntry = api.metadata(
								DIR, 1000, null,
								true, null);
						Iterator<Entry> it = existingEntry.contents.iterator();

						while (it.hasNext()) {
							Entry file = it.next();
							// Filter 1 keeps directories and .jpg, .jpeg or .png paths; any other
							// value keeps directories and .pdf. Matching is case-sensitive, so for
							// example photo.JPG is dropped.
							if(filterType == 1){
								if (file.isDir || file.path.endsWith(".jpg") 
										|| file.path.endsWith(".jpeg") || file.path.endsWith(".png")) {
									found.add(file);
								}
							} else {
								if (file.isDir || file.path.endsWith(".pdf")) {
									found.add(file);
								}
							}
						}
						// The post is queued before the message below, so on the handler's looper
						// the list is refilled before message 0 (images) or 3 (PDFs) is handled.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								files.clear();
								files.addAll(found);
							}
						});
						
						if(filterType == 1){
							mHandler.sendEmptyMessage(0);
						} else {
							mHandler.sendEmptyMessage(3);
						}
						

					} catch (DropboxException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void showToast(String msg, Context context) {
		Toast error = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		error.show();
	}


	/**
	 * 下载dropbox文件
	 * @param mEntrySelected
	 * @param context
	 * @param mHandler
	 * @return
	 */
	
	public boolean downloadDropboxFile(Entry mEntrySelected,Context context,Handler mHandler) {

		// Returns false only here; later failures are printed and true is still returned, since
		// the download itself runs asynchronously in copy.
		if(!Utils.isInternetAvaiable(context)){
			Toast.makeText(context,
					context.getResources().getString(R.string.network_no_connect),
					Toast.LENGTH_SHORT).show();
			return false;
		}
			File file;
			// getPath() picks external storage or /mnt/emmc and appends dropboxTemp; the folder is
			// created if missing.
			file = new File(getPath());
			if (!file.exists()) {
				file.mkdirs();
			}

			try {
				File tempFile = null;

				// The local name is the MD5 of the Dropbox path plus the matching extension, so
				// the same entry always maps to the same file; any name not ending in .pdf, .jpg,
				// .png or .jpeg gets .jpg.
				if (mEntrySelected.fileName().endsWith(".pdf")) {

					tempFile = new File(file + "/" + MD5.getStringMD5String(mEntrySelected.path) + ".pdf");
				} else if(mEntrySelected.fileName().endsWith(".jpg")){

					tempFile = new File(file + "/" + MD5.getStringMD5String(mEntrySelected.path) + ".jpg");
				} else if(mEntrySelected.fileName().endsWith(".png")){

					tempFile = new File(file + "/" + MD5.getStringMD5String(mEntrySelected.path) + ".png");
				} else if(mEntrySelected.fileName().endsWith(".jpeg")){

					tempFile = new File(file + "/" + MD5.getStringMD5String(mEntrySelected.path) + ".jpeg");
				} else {

					tempFile = new File(file + "/" + MD5.getStringMD5String(mEntrySelected.path) + ".jpg");
				}
				if (!tempFile.exists()) {
					tempFile.createNewFile();
				}
				copy(mEntrySelected, tempFile,mHandler,context);
			} catch (Exception e) {
				e.printStackTrace();
			}

		return true;
	}
    
	/**
	 * 将dropbox文件下载到临时文件，完成后迁移至正式文件目录
	 * @param fileSelected
	 * @param tempFile
	 * @param mHandler
	 * @param context
	 */
	private void copy(final Entry fileSelected,final File tempFile,final Handler mHandler,final Context context) {
		// onProgressUpdate reads mContext rather than the captured context.
		mContext = context;
		downLoadAsyncTask =	 new AsyncTask<Object, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				cp = CustomProgress.makeDialog(context, context.getString(R.string.flipclassroom_dropbox_ensure_downloading)
						+ "0%", true, null);
				cp.setCancelable(false);
				cp.setCanceledOnTouchOutside(false);
				cp.show();
			}

			@Override
			protected String doInBackground(Object... params) {

				BufferedOutputStream fos = null;
				BufferedInputStream bis = null;
				DropboxAPI.DropboxInputStream input = null;
				try {
					// Opens the download stream before any local write; a failure here is caught
					// below and marks the download failed.
					input = api.getFileStream(
							fileSelected.path, tempFile.getPath());

					// Checked once after opening, so a cancel issued while connecting skips the
					// copy.
					if (isCancelled()) {						
						return null;
					}
					bis = new BufferedInputStream(input);
					fos = new BufferedOutputStream(
							new FileOutputStream(tempFile));
					try {
						input.copyStreamToOutput(fos,
								new ProgressListener() {

									@Override
									public void onProgress(long progress,
											long total) {
										if (isCancelled()) {
											return;
										}
										// Percent of bytes received, e.g. 512 of 2048 gives 25.0,
										// published as "25.0%"; updates stop once the task is
										// cancelled.
										double tempProgress = progress * 1.0 / total * 100.0;

										publishProgress(format(tempProgress)
												+ "%");
									}
								});
						// Static flag set only in this method and read by onPostExecute to decide
						// whether to move the file.
						mIsDownSuccess = true;
					} catch (DropboxException e) {
						mIsDownSuccess = false;
						cp.dismiss();
						e.printStackTrace();
					}
				} catch (DropboxException e) {
					mIsDownSuccess = false;
					cp.dismiss();
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					mIsDownSuccess = false;
					cp.dismiss();
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
							if (bis != null) {
								bis.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... value) {
				// Runs on the UI thread with each percent string from onProgress.
				cp.setMessage(mContext.getString(R.string.flipclassroom_dropbox_ensure_downloading)
						+ value[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				cp.dismiss();
				// Cancelled or failed downloads leave the temp file in place and send nothing.
				if (!isCancelled() && mIsDownSuccess) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// A .pdf name goes to the PDF directory; every other name goes to the
						// image directory.
						if (fileSelected.fileName().endsWith(".pdf")) {
							
							copyFileFromTempToFormalDir(tempFile.getAbsolutePath(),
									CacheHandler.getInstance().getDropboxPdfDirs(context).getAbsolutePath());

						} else {
							copyFileFromTempToFormalDir(tempFile.getAbsolutePath(),
									CacheHandler.getInstance().getDropboxImgDirs(context).getAbsolutePath());
						}
					}
				  // what = 2 is sent on success even when external storage was unmounted and the
				  // move was skipped.
				  Message message = new Message();
				  message.what = 2;
				  mHandler.sendMessage(message);
				}
			}
		};
        
		// From Honeycomb on, the thread pool lets downloads run in parallel instead of on the
		// default serial executor.
		if(Utils.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB ){
			downLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downLoadAsyncTask.execute();
		}
		
		// execute calls onPreExecute synchronously on this thread, so cp already exists when the
		// listener is attached; cancelling the dialog cancels the task with interruption.
		cp.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			   if(downLoadAsyncTask != null){
				   downLoadAsyncTask.cancel(true);	
			   }
			}
		});

	}
	
	/**
	 * Copies oldPath into directory newPath under the same file name, leaving the original;
	 * returns false on any exception and true otherwise, including when oldPath does not exist.
	 */
	public static boolean copyFileFromTempToFormalDir(
			String oldPath, String newPath) {
		try {	

			int bytesum = 0;
			int byteread = 0;
			/**
			 * 如果文件夹不存在，则新建
			 */
			File dirFile = new File(newPath);
			// mkdir creates only the last path level, so the parent must already exist.
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			File oldFile = new File(oldPath);
			if (oldFile.exists()) {
				String fileName = oldFile.getName();   //获取旧文件的文件名
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream outFileTemp = new FileOutputStream(newPath + "/" + fileName);
				// Reads in 1444-byte chunks; bytesum only tracks the running total for logging.
				byte[] buffer = new byte[1444];				
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					System.out.println(bytesum);
					outFileTemp.write(buffer, 0, byteread);
				}
				inStream.close();
				outFileTemp.close();
				
				String destPath = newPath + "/"	+ fileName;
				// Message 62 carries the new path and a "pdf" or "img" type chosen
				// case-insensitively by extension; other extensions are copied but not announced.
				if (!Utils.isTextEmpty(destPath) && destPath.toLowerCase().endsWith(".pdf")) {

					MessageManager.getInstance().sendMessage(
							62
							, destPath
									, "pdf");
				} else if (!Utils.isTextEmpty(destPath) && (destPath.toLowerCase().endsWith(".jpg")
						|| destPath.toLowerCase().endsWith(".png") || destPath.toLowerCase().endsWith(".jpeg"))) {
					MessageManager.getInstance().sendMessage(
							62
							, destPath
									, "img");
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Rounds to two decimals with US symbols so the separator is always a dot that Float.valueOf
	 * can parse; e.g. 33.3333 becomes "33.33" and then 33.33f.
	 */
	public static float format(double f) {
		DecimalFormat myformatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		String output = myformatter.format(f);
		return Float.valueOf(output);
	}
	
	/**
	 * 没有外置SD卡，采用emmc 
	 * @return
	 */
	public  static String getPath() {
		String localPath = "";
		
		// With storage mounted the external directory is used; otherwise /mnt/emmc if it exists,
		// else the external directory anyway.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			localPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			File file = new File("/mnt/emmc");
			if(file.exists()){
				localPath = "/mnt/emmc";
			} else {
				localPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		// The result always ends in /dropboxTemp, the folder downloadDropboxFile creates.
		localPath =localPath+"/" +"dropboxTemp";		
		return localPath;
	}

}
