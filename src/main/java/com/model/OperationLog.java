/*
 * Records user activity events (login, logout, opening and closing the reader, classroom mode,
 * downloads) as JSON entries appended to one array stored in SharedPreferences, and uploads that
 * backlog to a server. saveOperationLog stamps each entry and, for closing events, derives a
 * duration from start times held in static fields of HKEPEbookApp. uploadOperationLog saves first,
 * then posts the whole stored array on a new thread, and startUploadLog removes the sent entries
 * when the server accepts them. LOG_LOCK serializes both read-modify-write paths on the stored
 * array.
 */
package com.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationLog implements TaskListener {

	public final static boolean ISLOG=true;
	public final static String Tag="OperationLog";
	public static OperationLog mOperationLog;
	public final static String Operation_ebook_open="ebookopen";//打开ebook阅读器
	public final static String Operation_ebook_cms_close="ebookcmsclose";//退出课堂模式
	public final static String Operation_ebook_cms_open="ebookcmsopen";//進入课堂模式
	public final static String Operation_ebook_close="ebookclose";//关闭ebook阅读器
	public final static String Operation_ebook_download="ebookdownload";//下載
	public final static String Operation_ebook_login="ebooklogin";
	public final static String Operation_ebook_logout="ebooklogout";
	
	
	private Context mContext;
	private String BOUNDARY = UUID.randomUUID().toString();
	private String PREFIX = "--";
	private String LINEND = "\r\n";
	private String MULTIPART_FROM_DATA = "multipart/form-data";
	private String CHARSET = "UTF-8";
	/**
	 * Formats local time to whole seconds with a literal T and no time zone offset.
	 */
	private DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss"); 
	private String TAG="OperationLog";
	/**
	 * Static, so separate OperationLog instances that share the same preferences file still
	 * serialize their updates.
	 */
	private static final Object LOG_LOCK=new Object();
	
	public OperationLog(Context context)
	{
		super();
		this.mContext=context;
	}
	


	public String getFormatDateTime()
	{
		return formatter.format(new Date());
	}
	
	/**
	 * Returns an empty array when nothing is stored or the stored text is empty or cannot be
	 * parsed; a parse failure hides the stored text but does not erase it.
	 */
	public JSONArray getLogList(Context context)
	{
		SharedPreferences setting=context.getSharedPreferences("OperationLog", Context.MODE_PRIVATE);
		String logs=setting.getString("OperationLog", null);
		if(!Utils.isTextEmpty(logs))
		{
			try{
			return new JSONArray(logs);
			}catch(Exception ex)
			{}
		}
		return new JSONArray();
	}
	
	public void clearLogList(Context context)
	{
		try{
			
			SharedPreferences setting = context.getSharedPreferences("OperationLog", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=setting.edit();
			// Writes an empty string rather than removing the key; getLogList reads that back as
			// an empty array.
			editor.putString("OperationLog","");
			editor.commit();
		}catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Returns the whole stored array after appending, not just the new entry, or an empty string
	 * when a closing event has no matching start time or anything throws; uploadOperationLog
	 * treats that empty string as nothing to send.
	 */
	public String saveOperationLog(String operationCode,String ebookCode)
	{
		LogUtil.e(TAG, "saveOperationLog=="+operationCode,ISLOG);
		try{
			// Seconds between a start event and its closing event; stays 0 for start, download and
			// other events.
			int operateProcess=0;
			Date mydate=new Date();
			if(Operation_ebook_login.equals(operationCode))
			{
				HKEPEbookApp.loginEbookTime=mydate.getTime();//登入時聞 s
			}else if(Operation_ebook_open.equals(operationCode))
			{
				HKEPEbookApp.openEbookTime=mydate.getTime();//open 時聞到s
			}else if(Operation_ebook_cms_open.equals(operationCode))
			{
				HKEPEbookApp.loginCmsTime=mydate.getTime();//open 時聞到s
			}else if(Operation_ebook_cms_close.equals(operationCode))
			{
				if(HKEPEbookApp.loginCmsTime==0)
				{
					return "";
				}
				// Elapsed milliseconds divided by 1000 and truncated, e.g. leaving 330500 ms after
				// entering gives 330; the start time is then reset so a repeated close is skipped.
				operateProcess=(int)((mydate.getTime()-HKEPEbookApp.loginCmsTime)/1000);
				HKEPEbookApp.loginCmsTime=0;
			}else if(Operation_ebook_logout.equals(operationCode))
			{
				if(HKEPEbookApp.loginCmsTime!=0)
				{
					// The recursive call appends its own classroom-close entry with an empty ebook
					// code before the logout entry and resets loginCmsTime itself.
					saveOperationLog(Operation_ebook_cms_close,"");//：當沒有離開課堂模式行為時將在登出時保存離開課堂模式行為
					HKEPEbookApp.loginCmsTime=0;
				}
				if(HKEPEbookApp.loginEbookTime==0)
				{
					return "";
				}
				operateProcess=(int)((mydate.getTime()-HKEPEbookApp.loginEbookTime)/1000);
				HKEPEbookApp.loginEbookTime=0;
			}else if(Operation_ebook_close.equals(operationCode))
			{
				if(HKEPEbookApp.openEbookTime==0)
				{
					return "";
				}
				operateProcess=(int)((mydate.getTime()-HKEPEbookApp.openEbookTime)/1000);
				HKEPEbookApp.openEbookTime=0; //初始化為0
			}
			JSONObject newObj=new JSONObject();
			// If getUserItem() returns null, the exception is caught and the method returns an
			// empty string without saving anything.
			newObj.put("membercode", HKEPEbookApp.getUserItem().memberCode);
			newObj.put("ebookcode", ebookCode);
			newObj.put("operationcode", operationCode);
			newObj.put("operationtime", formatter.format(mydate));
			newObj.put("operationprocesstime", operateProcess);
			String logDetail;
			// The read, append and write happen under the lock, so a concurrent removeUploadedLogs
			// cannot overwrite the new entry with a stale list.
			synchronized(LOG_LOCK)
			{
			JSONArray list=getLogList(mContext);
			list.put(newObj);
		
			logDetail=list.toString();
			SharedPreferences setting = mContext.getSharedPreferences("OperationLog", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=setting.edit();
			editor.putString("OperationLog",logDetail);
			editor.commit();
			}
			return logDetail;
			}catch(Exception ex)
			{
				return "";
			}
	}
	
	public void uploadOperationLog(String operationCode,final String ebookCode)
	{
		try {
			// Saving comes before the connectivity check, so an event recorded offline is kept and
			// goes out with the next successful upload.
			final String logs=saveOperationLog(operationCode,ebookCode);
			if(!Utils.isInternetAvaiable(mContext)||Utils.isTextEmpty(logs))
			{
				LogUtil.e(TAG, "uploadOperationLog=="+logs,ISLOG);
				return;
			}
			// The network work runs on a separate thread; this method returns before the upload
			// finishes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					startUploadLog(logs);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns null; the outcome shows only in whether removeUploadedLogs runs.
	 */
	public String startUploadLog(String logs)
	{
		LogUtil.e(TAG, "logs=="+logs, ISLOG);
		try{
			HttpURLConnection conn=AppUtil.openConnection("https://api.ebook.example/member/zh/product/saveoperationlog");
			conn.setReadTimeout(30000);
			conn.setDoInput(true);  
			conn.setDoOutput(true);  
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charsert","UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;boundary="+BOUNDARY);
			conn.connect();
			
			HashMap<String,Object> params=new HashMap<String, Object>();
			params.put("logdetail", logs);
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream()); 
			// Builds a single form field, logdetail=<URL-encoded JSON>&, with a trailing
			// ampersand.
			String postParams="";
			if(params.size()>0)
			{
				for (String key : params.keySet()) {
					Object val=params.get(key);
					if(val instanceof String)
					{
						postParams+=String.format("%s=%s&", key,URLEncoder.encode((String)val,"utf-8"));
					}else
					{
						postParams+=String.format("%s=%s&", key,params.get(key));
					}
				}
				outStream.writeBytes(postParams);
				outStream.flush();
				outStream.close();
			}
			
			if(conn.getResponseCode()==200)
			{
				InputStream inputStream=conn.getInputStream();
				int ch;
				StringBuilder builder=new StringBuilder();
				// Reads one byte at a time and maps each byte straight to a char, without charset
				// decoding.
				while((ch=inputStream.read())!=-1)
				{
					builder.append((char)ch);
				}
				JSONObject obj=new JSONObject(builder.toString());
				LogUtil.e(TAG, "obj=="+builder.toString(),ISLOG);
				// Errorcode "0" or any unlisted code removes the uploaded entries from the stored log; "n301" keeps it for a
				// later upload. A non-200 reply, a missing errorcode or any exception also keeps
				// it.
				if(obj.has("errorcode"))
				{
					String errorcode=obj.optString("errorcode");
					if(errorcode!=null&&errorcode.equalsIgnoreCase("0"))
					{
						removeUploadedLogs(logs);
					}else if(errorcode!=null&&errorcode.equalsIgnoreCase("n301"))
					{
						
					}else
					{
						removeUploadedLogs(logs);
					}
				}
			}
		}catch(Exception ex)
		{
			
		}
		return null;
	}

	/**
	 * Removes from the current stored array one entry per sent entry, matching by exact JSON text,
	 * so entries saved after the upload snapshot survive. Example: stored [A,B,C,D] where D
	 * arrived later, sent [A,B,C], leaves [D]; sent [A,A] against stored [A,A,A] leaves one A.
	 */
	private void removeUploadedLogs(String logs)
	{
		synchronized(LOG_LOCK)
		{
			try{
				JSONArray sent=new JSONArray(logs);
				JSONArray list=getLogList(mContext);
				// removed[j] marks each stored entry already matched, so a duplicate sent entry
				// consumes a different stored copy.
				boolean[] removed=new boolean[list.length()];
				for(int i=0;i<sent.length();i++)
				{
					String item=sent.get(i).toString();
					for(int j=0;j<list.length();j++)
					{
						if(!removed[j]&&list.get(j).toString().equals(item))
						{
							removed[j]=true;
							break;
						}
					}
				}
				JSONArray rest=new JSONArray();
				for(int j=0;j<list.length();j++)
				{
					if(!removed[j])
					{
						rest.put(list.get(j));
					}
				}
				SharedPreferences.Editor editor=mContext.getSharedPreferences("OperationLog", Context.MODE_PRIVATE).edit();
				// An empty remainder is stored as the empty string, the same value clearLogList
				// writes.
				editor.putString("OperationLog",rest.length()==0?"":rest.toString());
				editor.commit();
			}catch(Exception ex)
			{
				
			}
		}
	}

	@Override
	public void taskStarted(TaskType taskType) {
		
	}

	@Override
	public void taskProgress(TaskType taskType, int progress, int max) {
		
	}

	/**
	 * Clears the whole stored array when the result is a JSONObject whose errorcode is 200; a
	 * missing errorcode counts as 0 and keeps the log. The cast assumes data is a JSONObject.
	 */
	@Override
	public void taskFinished(TaskType taskType, Object data) {
		if(data!=null)
		{
			JSONObject obj=(JSONObject)data;
			int error=obj.optInt("errorcode", 0);
			if(error==200)
			{
				clearLogList(mContext);
			}
		}
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
		
	}
	
	
	
}
