/*
 * Backs up and restores per-ebook user data against a remote server, running each job as an
 * AsyncTask chosen by TaskType. A backup zips a freshly built folder, uploads it as a multipart
 * post and stores the server's "updatedtime" header locally. A restore first asks the server for
 * profile metadata, then downloads the zip from the returned URL, unzips it and loads it into the
 * local database. The Check_Time types compare the server time with the stored upload time and
 * return a prompt string instead. The HTML answer data moves in two steps through the shared
 * mHtmlStr field: GetResource fills it, and the next Restore writes it out and resets it.
 */
package com.selrorel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.google.gson.Gson;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.ZipHandler;
import com.galmevia.view.HtmlDataHandler;
import com.galmevia.view.HtmlDataHandler.SaveItem;
import com.util.AppUtil;
import com.util.FileTransfers;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.ToolboxDBUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PersonalFileTransfers {

	/**
	 * Log tag; LogUtil calls also pass ISLOG, so those messages depend on that flag.
	 */
	String TAG = "PersonalFileTransfers";
	private boolean ISLOG = true;
	/**
	 * Document core used for its cache handler (cache dir, change flag) and passed to the
	 * database, zip and HTML helpers.
	 */
	private MuPDFCore mCore;
	/**
	 * Endpoints for HTML answer data (save/get) and for the profile archive (upload/metadata);
	 * each request below is a POST to one of them.
	 */
	private final String Resource_Save_Url = "https://api.ebook-publisher.example/member/zh/ebook/savehtmldata";
	private final String Resource_Get_Url = "https://api.ebook-publisher.example/member/zh/ebook/gethtmldata";
	/**
	 * The metadata endpoint is also used twice by downloadBackup and checkDownLoad.
	 */
	private final String Data_Save_Url = "https://api.ebook-publisher.example/member/zh/ebook/syncprofiletoserver";
	private final String Data_Get_Url = "https://api.ebook-publisher.example/member/zh/ebook/syncprofiletolocal";
	/**
	 * Prefix marking exception messages meant for the user; the catch blocks strip its 8
	 * characters with substring(8), e.g. "MSG_PEHKNo data" becomes "No data".
	 */
	private final String MSG_PEHK = "MSG_PEHK";
	/**
	 * "NONE" is the sentinel for no pending HTML data; GetResource replaces it with a Gson map of
	 * filename to SaveItem, and Restore consumes it and resets it.
	 */
	private String mHtmlStr = "NONE";

	/**
	 * The core is kept for the life of this object and is used by every task it starts.
	 */
	public PersonalFileTransfers(MuPDFCore mCore) {
		this.mCore = mCore;
	}

	//*****************************************************************************************
	// Task

	public enum TaskType {
		TaskType_Check_Time_Backup,
		TaskType_Check_Time_Restore,
		TaskType_GetResource,
		TaskType_SetResource,
		TaskType_Backup,
		TaskType_Restore
	}

	/**
	 * Called on the UI thread with the task type and its result, which may be a String, a Boolean,
	 * an Error or null.
	 */
	public interface TransfersListener {
		public void transfersFinished(TaskType taskType, Object result);
	}

	/**
	 * Only the most recently started task is held, so cancelTask acts on that one alone.
	 */
	private Task mTask;

	/**
	 * Sets the listener before execution so that onPostExecute always has one to call.
	 */
	@SuppressLint("NewApi")
	public void startTask(Context context, TaskType type, TransfersListener listener) {
		mTask = new Task(context, type);
		mTask.setOnTransfersListener(listener);
		// From API 11 AsyncTask runs serially by default; the thread pool executor lets these
		// transfers run alongside other tasks.
		if (Utils.getAndroidSDKVersion() >= 11) {
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mTask.execute();
		}
	}

	public void cancelTask() {
		// With true the worker thread may be interrupted; onPostExecute is then skipped, so the
		// listener gets no final result.
		mTask.cancel(true);
	}

	/**
	 * Each instance runs one TaskType once and reports through the outer listener.
	 */
	public class Task extends AsyncTask<Object, Object, Object> {
		Context context;
		TransfersListener listener;
		TaskType type;

		public Task(Context context, TaskType type) {
			this.context = context;
			this.type = type;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * The arguments must be a TaskType followed by a result, because onProgressUpdate casts
		 * values[0] and reads values[1].
		 */
		public void pushUI(Object... objs) {
			publishProgress(objs);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Forwards whatever doInBackground returned, including null for unmatched types.
			listener.transfersFinished(type, result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			listener.transfersFinished((TaskType) values[0], values[1]);
		}

		public void setOnTransfersListener(TransfersListener l) {
			this.listener = l;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			LogUtil.e(TAG, "type ::" + type, ISLOG);
			switch (type) {
				case TaskType_Backup:
					Log.e(TAG, "TaskType_Backup");
					return upLoad(context);
				case TaskType_Restore:
					// Writes the answers fetched by a previous GetResource before the archive is
					// restored; a failure here is only logged and the download still runs.
					if(!mHtmlStr.equalsIgnoreCase("NONE")) {
						try {
							HtmlDataHandler.getInstance().saveData(context, mCore, mHtmlStr, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mHtmlStr = "NONE";
					return downloadBackup(context);
				// When the user info has changed, this case has no break and falls through into
				// the restore check, so the backup prompt is built from the same server lookup.
				case TaskType_Check_Time_Backup:
					if(!SharedPreferencesHandler.getUserInfoIsChange(context,DataLoader.getInstance().getCurrentEbookcode())) {
						return new Error(context.getString(R.string.dialog_backup_nodata));
					}
				case TaskType_Check_Time_Restore: {
					Object backupInfo = null;
					try {
						// checkDownLoad either returns a JSONObject holding a non-empty
						// "ebookprofileurl" or throws.
						backupInfo = checkDownLoad();
					} catch (Exception e) {
						e.printStackTrace();
						// Errors are reported in this order: a prefixed server message, then a
						// generic transfer error, then an offline message when there is no
						// network.
						if (Utils.isInternetAvaiable(context)) {
							if( e.getMessage() != null && e.getMessage().startsWith(MSG_PEHK)) {
								String message = (e.getMessage()).substring(8);
								return new Error(message);
							} else {
								return new Error(context.getString(R.string.message_trans_data));
							}
						} else {
							return new Error(context.getString(R.string.internet_avaiable_false));
						}
					}
					String date = null;
					if (backupInfo != null && backupInfo instanceof JSONObject) {
						JSONObject jsonObj = (JSONObject) backupInfo;
						// Filled from the "updatedtime" response header; if that header is absent,
						// the key is removed by the put, optString gives "" and the no-data error
						// is returned.
						date = jsonObj.optString("updated_time");
						if (date == null || date.length() == 0) {
							return new Error(context.getString(R.string.dialog_restore_nodata));
						}
					}
					return getTip(context, date);
				}
				// URL-encodes each stored entry's filename and data, wraps them with the member
				// and ebook codes, and posts the Gson JSON as the form field "data".
				case TaskType_SetResource: {//保存数据
					Log.e(TAG, "TaskType_SetResource ::--------");
					boolean result = true;
					// An empty or null store counts as success, with nothing sent.
					HashMap<String, SaveItem> mData = HtmlDataHandler.getInstance().getData(context, null);
					if (mData == null || mData.size() == 0) {
						return result;
					}
					ArrayList<SaveItem> file_list = new ArrayList<SaveItem>();
					if (mData != null) {
						try {
							for (Map.Entry<String, SaveItem> entry : mData.entrySet()) {
								SaveItem item = new SaveItem();
								item.filename = URLEncoder.encode(entry.getKey(), "utf-8");
								item.data = URLEncoder.encode(entry.getValue().data, "utf-8");
								item.type = entry.getValue().type;
								file_list.add(item);
							}
							ResourceItem item = new ResourceItem();
							item.membercode = URLEncoder.encode(DataLoader.getInstance().getMemberCode(), "utf-8");
							item.ebookcode = URLEncoder.encode(DataLoader.getInstance().getCurrentEbookcode(), "utf-8");
							item.file_list = file_list;
							HttpURLConnection con = AppUtil.openConnection(Resource_Save_Url);
							con.setRequestMethod("POST");
							Log.e(TAG, "data ::" + new Gson().toJson(item));
							StringBuffer result_ = getConnectStringBuffer(con, "data=" + new Gson().toJson(item));
							if (result_ == null && result_.toString().length() == 0) {
								return result;
							}
							String s = result_.toString();
							Log.e(TAG, "result ::--------" + s);
							// Only a JSON reply is checked, where errorcode 0 means success; any
							// other reply text falls through to return true.
							if (s.startsWith("{")) {
								JSONObject object = new JSONObject(s);
								if (object.has("errorcode") && object.optInt("errorcode") == 0) {
									return result;
								} else {
									return new Error(context.getString(R.string.message_trans_data));
								}
							}
						} catch (Exception e) {
							if (Utils.isInternetAvaiable(context)) {
								return new Error(context.getString(R.string.message_trans_data));
							} else {
								return new Error(context.getString(R.string.internet_avaiable_false));
							}
						}
					}
					return result;
				}
				case TaskType_GetResource: {
					// Cleared first, so a failed fetch cannot leave stale data for the next
					// Restore.
					mHtmlStr = "NONE";
					try {
						boolean result = true;
						HttpURLConnection con = AppUtil.openConnection(Resource_Get_Url);
						LogUtil.e(TAG, "Resource_Get_Url::" + Resource_Get_Url, ISLOG);
						con.setRequestMethod("POST");
						// Built by string concatenation with an empty file_list; the codes are
						// inserted without JSON escaping.
						String params = "data={\"membercode\":\"" + DataLoader.getInstance().getMemberCode() + "\",\"ebookcode\":\"" + DataLoader.getInstance().getCurrentEbookcode() + "\" ,\"file_list\":[]}";
						LogUtil.e(TAG, "params::" + params, ISLOG);
						StringBuffer buffer = getConnectStringBuffer(con, params);
						if (buffer == null && buffer.toString().length() == 0) {
							return result;
						}
						String s = buffer.toString();
						LogUtil.e(TAG, "s ::" + s, ISLOG);
						JSONObject object = null;
						if (s.startsWith("{")) {
							object = new JSONObject(s);
							HashMap<String, SaveItem> mData = new HashMap<>();
							// A reply with no errorcode, or with errorcode 10003, is treated as
							// data: each file_list entry is stored under its "filename" key, and
							// entries missing "data" or "type" get "" or 0.
							if (!object.has("errorcode") || object.optInt("errorcode") == 10003) {
								JSONArray array = object.optJSONArray("file_list");
								if (array != null) {
									for (int i = 0; i < array.length(); i++) {
										JSONObject item = array.optJSONObject(i);
										SaveItem saveItem = new SaveItem();
										saveItem.data = item.optString("data");
										saveItem.type = item.optInt("type");
										mData.put(item.optString("filename"), saveItem);
									}
								}
								mHtmlStr = (new Gson()).toJson(mData);
								Log.e(TAG, "data ::" + mHtmlStr);
							} else {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context,"答案还原失败，将继续还原笔画数据",Toast.LENGTH_SHORT).show();
									}
								});
								return result;
							}
						}
						return result;
					} catch (Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context,"答案还原失败，将继续还原笔画数据",Toast.LENGTH_SHORT).show();
							}
						});
						return true;
					}
				}
			}
			// Reached only for a type no case matches; onPostExecute then passes null to the
			// listener.
			return null;
		}

		/**
		 * Gson serializes these field names as the JSON keys the save endpoint receives.
		 */
		class ResourceItem {
			String membercode;
			String ebookcode;
			ArrayList<SaveItem> file_list;
		}

		/**
		 * Chooses the prompt by comparing the stored upload time with the server time. A missing,
		 * empty or unparseable local time, or one earlier than the server's, gives the "cloud new"
		 * text; an equal string gives "cloud old" for backup; a local time later than or different
		 * from the server's gives "cloud old".
		 */
		private String getTip(Context context, String date) {
			String dbDate = SharedPreferencesHandler.getUploadModifiedTime(context);
			Date dbDateValue = Utils.getDateFromStr(dbDate);
			Date svrDate = Utils.getDateFromStr(date);
			// If either string fails to parse, the local copy is treated as older, e.g. a stored
			// "" with any server time picks the first branch.
			boolean dbDateOlder = dbDateValue == null || svrDate == null ? true : dbDateValue.before(svrDate);
			if (dbDate == null || dbDate.equalsIgnoreCase("") || dbDateOlder) { //本地无记录或者过老
				switch (type) {
					case TaskType_Check_Time_Backup:
						return String.format(context.getString(R.string.dialog_backup_cloud_new), Utils.getFormatTime(context, date));
					case TaskType_Check_Time_Restore:
						return String.format(context.getString(R.string.dialog_restore_cloud_new), Utils.getFormatTime(context, date));
					default:
						break;
				}
			} else if (dbDate.equalsIgnoreCase(date)) {//记录相同
				switch (type) {
					case TaskType_Check_Time_Backup: //时间相同
						return String.format(context.getString(R.string.dialog_backup_cloud_old), Utils.getFormatTime(context, date));
					// With equal times, the restore prompt still depends on whether the cached
					// document has local changes since then.
					case TaskType_Check_Time_Restore: {//时间相同，还原还要判断修改情况
						boolean isChage = mCore.getPDFCacheHandler().isChage();
						if (isChage) {
							return String.format(context.getString(R.string.dialog_restore_cloud_old), Utils.getFormatTime(context, date));
						} else {
							return String.format(context.getString(R.string.dialog_restore_cloud_new), Utils.getFormatTime(context, date));
						}
					}
				}
			} else {
				switch (type) {
					case TaskType_Check_Time_Backup:
						return String.format(context.getString(R.string.dialog_backup_cloud_old), Utils.getFormatTime(context, date));
					case TaskType_Check_Time_Restore:
						return String.format(context.getString(R.string.dialog_restore_cloud_old), Utils.getFormatTime(context, date));
					default:
						break;
				}
			}
			// Returned only for a type this method has no case for.
			return null;
		}

		/**
		 * setCon connects before the body is written, so every request property must already be
		 * set. "+" becomes "%2B" because form decoding turns a raw "+" into a space, e.g. "a+b" is
		 * sent as "a%2Bb". Response lines are joined with no separators.
		 */
		private StringBuffer getConnectStringBuffer(HttpURLConnection con, String params) throws Exception {
			setCon(con);
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			params = params.replaceAll("\\+", "%2B");
			out.write(params.getBytes());
			StringBuffer buffer = new StringBuffer();
			InputStream inputStream = con.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line = "";
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			return buffer;
		}

		/**
		 * Posts only the profile code, then adds the "updatedtime" response header to the parsed
		 * body as "updated_time".
		 */
		private JSONObject checkDownLoad() throws Exception {
			HttpURLConnection con = AppUtil.openConnection(Data_Get_Url);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String params = "profilecode=" + DataLoader.getInstance().getCurrentEbookcode();
			StringBuffer result = getConnectStringBuffer(con, params);
			JSONObject jsonObject;
			try {
				String s = result.toString();
				Log.e(TAG, "checkDownLoad--" + s);
				jsonObject = new JSONObject(s);
				jsonObject.put("updated_time", con.getHeaderField("updatedtime"));
			} catch (Exception e) {
				// A body that is not a JSON object is reported to the user as having no backup.
				throw new Exception(MSG_PEHK + context.getString(R.string.dialog_restore_nodata));
			}
			if (jsonObject.has("error_eng_description")) {
				throw new Exception(MSG_PEHK + jsonObject.optString("error_eng_description"));
			}
			// Without a download URL there is nothing to restore, so it throws the same no-data
			// message.
			if (!TextUtils.isEmpty(jsonObject.optString("ebookprofileurl"))) {
				return jsonObject;
			}
			throw new Exception(MSG_PEHK + context.getString(R.string.dialog_restore_nodata));
		}

		/**
		 * Makes two requests: metadata from the profile endpoint, then the archive from the URL it
		 * names; it returns the success string only after both finish and the database is
		 * restored.
		 */
		private Object downloadBackup(Context context) {
			try {
				Log.e(TAG, "downloadBackup");
				HttpURLConnection con = AppUtil.openConnection(Data_Get_Url);
				con.setRequestMethod("POST");
				setCon(con);
				DataOutputStream out = new DataOutputStream(con.getOutputStream());
				// Written raw, with no "+" escaping, unlike getConnectStringBuffer.
				out.write(("membercode=" + DataLoader.getInstance().getMemberCode() + "&profilecode=" + DataLoader.getInstance().getCurrentEbookcode()).getBytes());
				JSONObject jsonObject = (JSONObject) Utils.parseJSON(con.getInputStream());
				if (jsonObject == null) {
					return new Error(context.getString(R.string.dialog_restore_nodata));
				}
				// This reads the header "updatedtime", as checkDownLoad does.
				// The value becomes the stored upload time only after a successful download.
				jsonObject.put("updated_time", con.getHeaderField("updatedtime"));
				if (jsonObject.has("error_eng_description")) {
					return new Error(jsonObject.optString("error_eng_description"));
				}
				// A new connection replaces the metadata one; both timeouts are 30000 ms, i.e. 30
				// seconds.
				con = AppUtil.openConnection(jsonObject.optString("ebookprofileurl"));
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				try {
					// Any failure while installing the socket factory is swallowed, and the
					// connection then keeps its default factory.
					if (con instanceof HttpsURLConnection) {
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, new TrustManager[]{new TrustAnyTrustManager()},
								new java.security.SecureRandom());
						((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
						((HttpsURLConnection) con).setHostnameVerifier(new TrustAnyHostnameVerifier());
					}
				} catch (Exception ex) {
				}
				// Stored times and the restored database are updated only after an HTTP 200. Other
				// codes log the error body and return an Error.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Saved as "nsfolder.zip" in the core's cache dir; the unzip reads the ns
					// folder path plus ".zip" and extracts it into that folder before the database
					// restore reads it.
					Utils.saveDownLoadZipFile(con.getInputStream(), mCore.getPDFCacheHandler().getCacheDir(), "nsfolder.zip");
					ZipHandler.startUnzip(CacheHandler.getInstance().getNsFolderPath(context, mCore) + ".zip", CacheHandler.getInstance().getNsFolderPath(context, mCore) + "/");
					ToolboxDBUtil dbUtil = new ToolboxDBUtil(context);
					dbUtil.restoreData(mCore);
					// Stored last, so a failed unzip or restore throws first and the old time
					// stays.
					SharedPreferencesHandler.setUploadModifiedTime(context, jsonObject.optString("updated_time"));
				} else {
					String errorResult = toString(con.getErrorStream());
					LogUtil.e(TAG, "http_result-error--" + errorResult, true);
					return new Error(context.getString(R.string.message_trans_data));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (Utils.isInternetAvaiable(context)) {
					if( e.getMessage() != null && e.getMessage().startsWith(MSG_PEHK)) {
						String message = (e.getMessage()).substring(8);
						return new Error(message);
					} else {
						return new Error(context.getString(R.string.message_trans_data));
					}
				} else {
					return new Error(context.getString(R.string.internet_avaiable_false));
				}
			}
			return context.getString(R.string.dialog_restore_success);
		}

		/**
		 * Joins all lines with no separators and trims the result; any read error, including a
		 * null stream, gives "".
		 */
		public String toString(InputStream is) {
			StringBuffer result = new StringBuffer();
			String line;
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = br.readLine()) != null) {
					result.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return result.toString().trim();
		}

		/**
		 * prepareData must run first so that the zip uploaded below holds the current data.
		 */
		private Object upLoad(Context context) {
			try {
				Log.e(TAG, "upLoad");
				prepareData(context);
				HttpURLConnection con = AppUtil.openConnection(Data_Save_Url);
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				Map<String, String> fields = new HashMap<String, String>();
				fields.put("membercode", DataLoader.getInstance().getMemberCode());
				fields.put("profilecode", DataLoader.getInstance().getCurrentEbookcode());
				Map<String, File> files = new HashMap<String, File>();
				String pathZip = CacheHandler.getInstance().getNSFolderZip(context, mCore);
				Log.e(TAG, "pathZip ::" + pathZip);
				files.put("profilecontent", new File(pathZip));
				String response = FileTransfers.uploadFile(con, fields, files);
				// Both a null response and "ok" count as success; any other text must parse as
				// JSON, and a parse failure is reported as a generic transfer error.
				if (response != null && !response.equalsIgnoreCase("ok")) {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("error_eng_description")) {
						return new Error(jsonObj.optString("error_eng_description"));
					}
				}
				// Runs only when no error description came back.
				modifySuccess(context, con);
			} catch (JSONException je) {
				je.printStackTrace();
				return new Error(context.getString(R.string.message_trans_data));
			} catch (Exception e) {
				e.printStackTrace();
				if (Utils.isInternetAvaiable(context)) {
					if( e.getMessage() != null && e.getMessage().startsWith(MSG_PEHK)) {
						String message = (e.getMessage()).substring(8);
						return new Error(message);
					} else {
						return new Error(context.getString(R.string.message_trans_data));
					}
				} else {
					return new Error(context.getString(R.string.internet_avaiable_false));
				}
			}
			return context.getString(R.string.dialog_backup_success);
		}
	}

	/**
	 * Stores the server's "updatedtime" header as the last upload time that getTip compares
	 * against.
	 */
	private void modifySuccess(Context context, HttpURLConnection con) {
		String updatedtime = con.getHeaderField("updatedtime");
		SharedPreferencesHandler.setUploadModifiedTime(context, updatedtime);
	}

	/**
	 * Clears old files from the ns folder, has the database write fresh files into it, then zips
	 * the folder to a path beside it with a ".zip" suffix; a zip failure is only logged.
	 */
	private void prepareData(Context context) {
		File nsFolder = CacheHandler.getInstance().getNSFolder(context, mCore);
		String ebookcode = DataLoader.getInstance().openedEbookBean.ebookcode;
		delFolderFile(nsFolder);
		ToolboxDBUtil dbUtil = new ToolboxDBUtil(context);
		dbUtil.createUpdateFile(ebookcode, mCore);
		String folder = nsFolder.getAbsolutePath();
		String zipFile = folder + ".zip";
		try {
			Utils.startZipFolder(folder, zipFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除文件夹中的文件
	 *
	 * @param file
	 */
	public void delFolderFile(File file) {
		// listFiles gives null for a missing folder or a non-directory, and then nothing is
		// deleted.
		File[] fileList = file.listFiles();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				String filename = fileList[i].getName();
				if (fileList[i].isDirectory()) {
					// Recurses only into subfolders named "0"; other subfolders and all
					// directories themselves are kept, while plain files are deleted.
					if (filename.equals("0")) {
						delFolderFile(fileList[i]);
					}
				} else {
					fileList[i].delete();
				}
			}
		}
	}

	/**
	 * Installed by setCon and downloadBackup as the only trust manager of their SSL context.
	 */
	private static class TrustAnyTrustManager implements TrustManager,
			X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		/**
		 * Passes the chain to each X509TrustManager from the default factory, which uses the
		 * platform key store when init gets null, and then checks the leaf certificate's validity
		 * period.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException, IllegalArgumentException {
			try {
				// Validate the chain against the platform's trusted CAs
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				boolean checked = false;
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						((X509TrustManager) manager).checkServerTrusted(chain, authType);
						checked = true;
					}
				}
				// Fails if the factory offered no X509TrustManager, since then nothing checked the
				// chain.
				if (!checked) {
					throw new CertificateException("Certificate not valid or trusted.");
				}
				chain[0].checkValidity();
			} catch (CertificateException e) {
				throw new CertificateException("Certificate not valid or trusted.");
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("IllegalArgumen not valid or trusted.");
			} catch (GeneralSecurityException e) {
				throw new CertificateException("Certificate not valid or trusted.");
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isClientTrusted(X509Certificate[] cert) {
			return true;
		}

		public boolean isServerTrusted(X509Certificate[] cert) {
			return true;
		}
	}

	/**
	 * Delegates to the platform default verifier, so the host name must still match the
	 * certificate.
	 */
	private static class TrustAnyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	/**
	 * Must be called before any output is written, since it ends with connect(); it sets POST,
	 * form content type and 30-second connect and read timeouts.
	 */
	private void setCon(HttpURLConnection con) throws IOException {
		try {
			if (con instanceof HttpsURLConnection) {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, new TrustManager[]{new TrustAnyTrustManager()},
						new java.security.SecureRandom());
				((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) con).setHostnameVerifier(new TrustAnyHostnameVerifier());
			}
		} catch (Exception ex) {
		}
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestMethod("POST");
		con.setUseCaches(false);
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		con.setInstanceFollowRedirects(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.connect();
	}
}
