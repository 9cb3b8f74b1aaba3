/*
 * Performs one HTTP request on an AsyncTask and hands the outcome to listeners on the UI thread.
 * The constructor chosen selects form POST, JSON POST or GET, and which of two listener styles is
 * used. onPreExecute optionally shows the shared loading dialog and reports the start;
 * doInBackground sends the request and fills resultBean, plus mTaskResult for a TaskListener;
 * onPostExecute dispatches success or error and hides the dialog. setApplicationContext must be
 * called before any task reaches an error path, since the error builders and the TaskListener
 * fallback read resources from that static context.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.util.AppUtil;
import com.util.LogUtil;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.BaseResponse.ResponseError;
import com.lorrazo.hkep.home.LoadingUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Task extends AsyncTask<String, Void, String>
{
	private final static boolean ISLOG = true;
	private final static String TAG = "Task";
    /**
     * Static and shared by all tasks; read on the error paths, for the error log and for the
     * TaskListener fallback message.
     */
    private static Context mContext;
    public static void setApplicationContext(Context mContext)
    {
    	Task.mContext = mContext;
    }
	public static String ERROR_CODE_SERVER_FAIL  = "error_code_server_fail";
	public static String ERROR_CODE_API_FAIL = "error_code_api_fail";
	
	public TaskType taskType = null;
	//任务监听
	TaskListener mTaskListener = null;
	/** What mTaskListener gets: a JSONObject, or an Error with the server's message. **/
	Object mTaskResult = null;
	/**
	 * HTTP status of the response; stays 0 if the request failed before a status was read, which
	 * the mTaskResult choice then treats as not above 200.
	 */
	int mResponseCode = 0;
	
	/**
	 * Defaults to POST; only the second constructor can select GET.
	 */
	boolean isPostRequest = true;
	public String uri="";
	/**
	 * doInBackground returns this field, which no method here changes from the empty string, so
	 * onPostExecute's argument carries no data; results travel in resultBean and mTaskResult.
	 */
	public String result = "";
	/** 网络请求结果的监听 **/
	public TaskRespoonseListener taskRespoonseListener = null;
	/** 提交的参数 **/
	HashMap<String, Object> mTaskParams = null;
	/** 回调返回的具体数据类型 **/
	public BaseResponse resultBean = new BaseResponse();
	/**
	 * Kept as a field so onCancelled can disconnect it from another thread while doInBackground is
	 * blocked on it.
	 */
	HttpURLConnection mHttpURLConnection;
	public Class<? extends BaseResponse> dataClazz;
	
	//是否开启json请求方制作的标识
	public boolean isJsonReq = false;
	public String jsonParams = "";
	//是否显示loading
	public boolean isShowLoading=true;
	
	/**
	 * 网络请求入口，匹配post或者get
	 * @param taskType
	 * @param uri
	 * @param clazz
	 * @param taskParams
	 */
	public Task(TaskType taskType, String uri, 
			Class<? extends BaseResponse> clazz, 
			HashMap<String, Object> taskParams, TaskRespoonseListener mTaskRespoonseListener)
	{
		// Form-encoded POST with the loading dialog shown; results go to the
		// TaskRespoonseListener.
		this.taskType=taskType;
		this.dataClazz = clazz;
		this.taskRespoonseListener = mTaskRespoonseListener;
		this.mTaskParams = taskParams;
		this.uri=uri;
		this.isJsonReq = false;
	}

	/**
	 * 网络请求入口，匹配post或者get
	 * @param taskType
	 * @param uri
	 * @param clazz
	 * @param taskParams
	 * @param isPostRequest
	 */
	public Task(TaskType taskType, String uri, 
			Class<? extends BaseResponse> clazz, 
			HashMap<String, Object> taskParams, TaskRespoonseListener mTaskRespoonseListener, boolean isPostRequest)
	{
		// Like the form constructor, but isPostRequest false makes doInBackground send a GET with
		// no body, so taskParams are ignored.
		this.taskType=taskType;
		this.dataClazz = clazz;
		this.taskRespoonseListener = mTaskRespoonseListener;
		this.mTaskParams = taskParams;
		this.isPostRequest = isPostRequest;
		this.uri=uri;
		this.isJsonReq = false;
	}
	
	/**
	 * json方式的请求方法
	 * @param taskType
	 * @param uri
	 * @param clazz
	 * @param jsonParam
	 * @param mTaskRespoonseListener
	 */
	public Task(TaskType taskType, String uri, 
			Class<? extends BaseResponse> clazz, 
			String jsonParam, TaskRespoonseListener mTaskRespoonseListener)
	{
		// JSON POST: the string is sent as the body unchanged and no loading dialog is shown.
		this.taskType=taskType;
		this.dataClazz = clazz;
		this.taskRespoonseListener = mTaskRespoonseListener;
		this.jsonParams = jsonParam;
		this.uri=uri;
		this.isJsonReq = true;
		this.isShowLoading=false;
	}

	/**
	 * A flip-classroom request: its result goes to TaskListener.taskFinished(TaskType, Object).
	 */
	public Task(TaskType taskType, String uri, HashMap<String, Object> taskParams, TaskListener taskListener)
	{
		// Leaves isPostRequest and isJsonReq at their defaults, so this is a form POST; with no
		// TaskRespoonseListener, onPostExecute reports only through taskListener.
		this.taskType=taskType;
		this.mTaskParams = taskParams;
		this.uri=uri;
		this.mTaskListener = taskListener;
		this.isShowLoading=false;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if(isShowLoading)
		{
			LoadingUtil.getInstance().showCustomDialog();
		}
		if(taskRespoonseListener!=null)
		{
			taskRespoonseListener.taskStarted(taskType);
		}
		if(mTaskListener!=null)
		{
			mTaskListener.taskStarted(taskType);
		}
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		// Stays true unless TaskRespoonseListener.taskFinished returns false, which leaves the
		// loading dialog for the listener to dismiss; it also stays true when anything here
		// throws.
		boolean isRemove=true;
		try{
			super.onPostExecute(result);
			if(mTaskListener!=null)
			{
				// The TaskListener is told first, with mTaskResult, before the
				// TaskRespoonseListener sees resultBean.
				mTaskListener.taskFinished(taskType, mTaskResult);
			}
			if(taskRespoonseListener!=null)
			{
				// Errorcode "0" counts as success; an error with any other code goes to taskError
				// after the dialog is removed.
				if(resultBean.error!=null&&!resultBean.error.errorcode.equals("0"))
				{
					LoadingUtil.getInstance().removeCustomDialog();
					taskRespoonseListener.taskError(taskType, resultBean);
				}else
				{
					isRemove=taskRespoonseListener.taskFinished(taskType, resultBean);
				}
				
			}
		}catch(Exception ex)
		{
			LogUtil.e(TAG, "请求处理失败 =="+ex, ISLOG);
			ex.printStackTrace();
		}
		if(isRemove)
		{
			LoadingUtil.getInstance().removeCustomDialog();
		}
	}

	// 取消常在阻塞（例如Socket读/写）中
	@Override
	protected void onCancelled() {
		try{
			super.onCancelled();
			if(taskRespoonseListener != null) {
				taskRespoonseListener.taskIsCanceled(taskType);
			}
			if(mTaskListener != null) {
				mTaskListener.taskIsCanceled(taskType);
			}
			// Drops the task's references to both listeners once they have been told.
			mTaskListener = null;
			taskRespoonseListener = null;
			// disconnect runs on its own thread because onCancelled is called on the UI thread,
			// where network work is not allowed; closing the connection can end a doInBackground
			// call blocked on it.
			Thread task = new Thread(){
				@Override
				public void run() {
					if(mHttpURLConnection != null) {
						mHttpURLConnection.disconnect();
					}
				}
			};
			task.start();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		LoadingUtil.getInstance().removeCustomDialog(); // 后台请求完成，取消等待时间提示
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		Log.e(TAG, "uri   ---"+uri);
		//POST,GET
		try {
			
			mHttpURLConnection = AppUtil.openConnection(uri);
			mHttpURLConnection.setConnectTimeout(30000);
			mHttpURLConnection.setReadTimeout(30000);
			
			// Without this branch the connection keeps HttpURLConnection's default GET and sends
			// no body.
			if(isPostRequest){
				mHttpURLConnection.setRequestMethod("POST");
				mHttpURLConnection.setDoOutput(true);
				mHttpURLConnection.setDoInput(true);
				mHttpURLConnection.setUseCaches(false);
				mHttpURLConnection.setInstanceFollowRedirects(true);
				
				DataOutputStream outStream = null;
				String postParams="";
				if(isJsonReq){
					mHttpURLConnection .setRequestProperty("Content-Type","application/json");
					postParams = jsonParams;
				}else{
					mHttpURLConnection .setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					// Builds key=value& pairs in HashMap order with a trailing ampersand; strings
					// are URL-encoded as UTF-8, other values use their toString. Example: {q="a
					// b", page=1} can give "q=a+b&page=1&".
					if(mTaskParams!=null&&mTaskParams.size()>0)
					{
						for (String key : mTaskParams.keySet()) {
							Object val=mTaskParams.get(key);
							if(val instanceof String)
							{
								postParams+=String.format("%s=%s&", key,URLEncoder.encode((String)val,"utf-8"));
							}else
							{
								postParams+=String.format("%s=%s&", key,mTaskParams.get(key));
							}
						}
					}
				}
				// The body is written even when empty, e.g. a form POST with null params sends
				// zero bytes. writeBytes writes only the low eight bits of each char; URL-encoded
				// form text is all ASCII.
				outStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
				outStream.writeBytes(postParams);
				Log.e(TAG, postParams);
				outStream.flush();
				outStream.close();
			}
			mResponseCode = mHttpURLConnection.getResponseCode();
			if (mResponseCode == 200) { //200 HTTP成功
				String httpResult = toString(mHttpURLConnection.getInputStream());
				LogUtil.e(TAG, "http_result---"+httpResult);
				try{
					resultBean.data = AppUtil.toJsonObj(httpResult);
					if(resultBean.data==null)
					{
						resultBean = initApiError();
					}
					//若返回值是jsonobject的时候判断是否有错误返回 jsonarray目前是没有带回错误的
					else if(resultBean.data.isJsonObject())
					{
						ResponseError error = AppUtil.jsonObjtoBean(resultBean.data, ResponseError.class);
						// Only a non-empty errorcode is recorded, so a plain data object without
						// one counts as success.
						if (!TextUtils.isEmpty(error.errorcode))
							resultBean.error = error;
					}
				}catch(Exception ex){
					resultBean = initServerError();//解析异常
				}
			} else {
				// For a non-200 status the error body is parsed as a ResponseError; an empty body
				// becomes a server error.
				String error = toString(mHttpURLConnection.getErrorStream());
				LogUtil.e(TAG, "http_result-error--"+error, ISLOG);
				if(!TextUtils.isEmpty(error))
				{
					resultBean.error=AppUtil.jsonObjtoBean(error, ResponseError.class);
				}else
				{
					resultBean= initServerError();//服务器异常
				}
			}

		}catch(Exception e){
			resultBean= initServerError();//服务器异常
			LogUtil.e(TAG, "Exception-error--"+e.getMessage(), ISLOG);
		}
		// A non-"0" error from any branch above is logged through LogControler together with the
		// request uri.
		if(resultBean!=null&&resultBean.error!=null&&!"0".equals(resultBean.error.errorcode))
		{
			LogControler.getInstance().addLogMsg(mContext, "102", DataLoader.getInstance().getLogFileName(), uri+"---"+resultBean.error.getError());
		}
		if(mTaskListener!=null)
		{
			// An error is an Error: with the HTTP status when it is not 200 (getvideobytitle's "404":
			// no video has the title), else with the server's message.
			try{
				mTaskResult = resultBean.error!=null&&!"0".equals(resultBean.error.errorcode)
						? new Error(mResponseCode>200?String.valueOf(mResponseCode):resultBean.error.getError())
						: new JSONObject(resultBean.data.toString());
			}catch(Exception e){
				// Reached, for example, when the success branch left data null or its text does
				// not parse as a JSON object; the listener then gets a generic Error.
				mTaskResult = new Error(mContext.getResources().getString(R.string.unknown_error));
			}
		}
		return result;
	}
	
	/**
	 * 服务端出错初始化
	 * @return
	 */
	private BaseResponse initServerError()
	{
		//服务端报错500
		BaseResponse data = new BaseResponse();
		// Used for exceptions, parse failures and non-200 replies with an empty error body.
		ResponseError error = new ResponseError();
		error.errorcode = ERROR_CODE_SERVER_FAIL;
		error.errormessageen = mContext.getResources().getString(R.string.unknown_error);
		error.errormessagezh = mContext.getResources().getString(R.string.unknown_error);
		error.error = Defines.isLanguageZh(mContext)?error.errormessageen:error.errormessagezh;
		data.error = error;
		return data;
	}
	
	/**
	 * 服务端返回正常，可是接口错误的处理此处
	 * @return
	 */
	private BaseResponse initApiError()
	{
		// Used when a 200 reply yields no data; it differs from initServerError only in its
		// errorcode, ERROR_CODE_API_FAIL.
		BaseResponse data = new BaseResponse();
		ResponseError error = new ResponseError();
		error.errorcode = ERROR_CODE_API_FAIL;
		error.errormessageen = mContext.getResources().getString(R.string.unknown_error);
		error.errormessagezh = mContext.getResources().getString(R.string.unknown_error);
		error.error = Defines.isLanguageZh(mContext)?error.errormessageen:error.errormessagezh;
		data.error = error;
		return data;
	}
	
	
	/**
	 * Decodes as UTF-8, joins lines without their line breaks and trims both ends, e.g. the lines
	 * "{", " \"a\":1" and "}" become "{ \"a\":1}".
	 */
	public static String toString(InputStream inputStream) throws Exception
	{
		StringBuffer sbf = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, "UTF-8"));
		String line = null;
		while ((line = reader.readLine()) != null) {
			sbf.append(line);
		}
		return sbf.toString().trim();
	}
	
	
	/**
	 * Strips a UTF-8 BOM and picks the type from the first character: '[' gives a JSONArray, '{' a
	 * JSONObject, anything else the trimmed text itself; a read or parse failure yields an Error
	 * with the connectivity message.
	 */
	public static Object parseJSON(InputStream inputStream) {
    	StringBuffer sbf = new StringBuffer();
    	Object resultObj = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sbf.append(line);
			}
			String jsonStr= sbf.toString().trim();
			if(jsonStr!=null)
			{
				String jsonStrTemp=Defines.removeUTF8BOM(jsonStr);
				System.out.println("sbstring==task="+jsonStrTemp);
				if(jsonStrTemp.startsWith("["))
				{
					return new JSONArray(jsonStrTemp);
				}else if(jsonStrTemp.startsWith("{"))
				{
					return new JSONObject(jsonStrTemp);
				}else{ //其他（原样输出结果）
					return jsonStrTemp;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultObj = new Error(mContext.getResources().getString(R.string.internet_avaiable_false));
		}
        return resultObj;
	}
}
