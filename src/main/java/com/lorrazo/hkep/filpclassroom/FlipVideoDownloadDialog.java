/*
 * Runs a modal download of one video and then opens it. setVideoData fills the title, owner and
 * cover; show opens the dialog and starts VideoLoader, and the loader callbacks feed progress and
 * speed through two handlers. When the file for this video's URL finishes downloading, it is
 * passed to VideoZipHandler. A finished unzip records the video's update time in the saved file
 * map, closes the dialog, opens VideoPlayViewDialog and reports the download. Each callback with a
 * body first checks that its URL matches the current video's vurl, ignoring case.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priledor.RoundCornerProgressBar;
import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.FlipDownloadFileMsgHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoLoader;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;
import com.lorrazo.hkep.filpclassroom.data.VideoZipHandler;
import com.lorrazo.hkep.filpclassroom.play.VideoPlayViewDialog;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class FlipVideoDownloadDialog implements VideoLoader.VLTaskListener,VideoZipHandler.VZListener {
	
	private Context mContext;
	private View mContentView;
	private Dialog mDialog;
	JSONObject mVideoObj;
	/**
	 * Set after the first unzip failure, so only one retry happens per show(); show resets it.
	 */
	private boolean mZipRetried;
	
	private RoundCornerProgressBar mProgressBar;
	 
	@SuppressLint("HandlerLeak")
	public FlipVideoDownloadDialog(Context context){
		mContext = context;
		initView(context);
		 
	}
	
	private void initView(Context context){
		mContentView = LayoutInflater.from(context).inflate(R.layout.view_flipvideo_download, null);
		mDialog = new Dialog(context,R.style.transparentFrameWindowStyle)  ;
		mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
		        ViewGroup.LayoutParams.MATCH_PARENT));
		
	    //Window获得Dialog的window窗口
	    Window window = mDialog.getWindow();
	    window.setWindowAnimations(R.style.main_menu_animstyle);
	    //设置Dialog在窗口居中
	    window.setGravity(Gravity.CENTER);
	    //获得window窗口的属性
	    WindowManager.LayoutParams lp = window.getAttributes();
	    lp.x=0;
	    lp.y = -1;
	    // Fixed width of 510 dp converted to pixels, while the height wraps the content.
	    lp.width=Utils.dipToPixels(mContext, 510);
	    //设置窗口高度为包裹内容
	    lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
	    //将属性设置给窗口
	    lp.gravity=Gravity.CENTER;
	    mDialog.onWindowAttributesChanged(lp);
		// Neither the back key nor an outside touch closes the dialog, so the cancel button is the
		// only way to stop early.
		mDialog.setCancelable(false);
	    mDialog.setCanceledOnTouchOutside(false);
	    
	    mProgressBar = (RoundCornerProgressBar)mContentView.findViewById(R.id.view_progressbar);
	    mContentView.findViewById(R.id.view_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
				
			}
		});
	}
	
	/**
	 * Ignores null data and keeps obj for show and the callbacks. A pub_type of 1 credits the
	 * default name as owner; otherwise the owner is the author_name entry in the current language.
	 */
	public void setVideoData(JSONObject obj){
		if (obj == null || mContentView == null) {
			return;
		}
		mVideoObj = obj;
		try {
			((TextView)mContentView.findViewById(R.id.textview_title)).setText(obj.optString("title"));
			if (obj.optInt("pub_type", 0) ==1) {
				((TextView)mContentView.findViewById(R.id.textview_owner)).setText(String.format(mContext.getResources().getString(R.string.flipcr_video_owner), mContext.getResources().getString(R.string.flip_default_name)));
			}else {
				JSONObject authorName = obj.optJSONObject("author_name");
				((TextView)mContentView.findViewById(R.id.textview_owner)).setText(String.format(mContext.getResources().getString(R.string.flipcr_download_owner), authorName.optString(Defines.isLanguageZh(mContext)?"zh":"en")));
			}
			ImageLoader.getInstance()
		    .displayImage(obj.optString("img"), (ImageView)mContentView.findViewById(R.id.imageview_cover),ImageLoaderConfigs.displayImageOptions);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Does nothing until setVideoData has stored a video. cancel() first closes any earlier dialog
	 * and stops the loader's current task; the download then starts 200 ms later.
	 */
	public void show(){
		if (mVideoObj == null) {
			return;
		}
		cancel();
		mZipRetried = false;
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				VideoLoader.getInstance().startDownLoad(FlipVideoDownloadDialog.this,mVideoObj.optString("vurl"), mVideoObj.optString("videoid"), mVideoObj.optString("update_time"));
				
			}
		}, 200);
		
	}
	
	/**
	 * Hides the dialog if it is showing and asks VideoLoader to close its task in every case, so
	 * it also stops a download in progress.
	 */
	public void cancel(){
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		
		VideoLoader.getInstance().closeVLTask();
	}
	
	/**
	 * Per URL: the bytes received since the last speed report, and the time the current measuring
	 * window opened, where 0 means no window is open yet.
	 */
	HashMap<String, Long> mSpeedTimeMap = new HashMap<String, Long>();
	HashMap<String, Long> mSpeedIntervalMap = new HashMap<String, Long>();
	@SuppressLint("HandlerLeak")
	Handler mHandlerPercent = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		 
			Object[] objs = (Object[])msg.obj;
			if (objs == null) {
				return;
			}
			 
			mProgressBar.setMax((Integer)objs[3]);
			mProgressBar.setProgress((Integer)objs[2]);
 
		};
	};
	
	/**
	 * Shows the bytes gathered in the window with the percent, then zeroes both maps for that URL
	 * so the next window starts fresh.
	 */
	Handler mHandlerSpeed = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Object[] objs = (Object[])msg.obj;
			if (objs == null) {
				return;
			}
			
			((TextView)mContentView.findViewById(R.id.textview_speed)).setText(Utils.getDownLoadSpeed((Long)objs[3])+" ("+(String)objs[4]+"%)");
			mSpeedTimeMap.put((String)objs[0], 0L);
			mSpeedIntervalMap.put((String)objs[0], 0L);
			
			
		};
	};
	
	@Override
	public void taskLoading(String url, String videoId, String updateTime, int currentPosition, int totalPosition, long bufferSize, String percent) {
		if(url.equalsIgnoreCase(mVideoObj.optString("vurl"))){
			Object[] objs=  {url,percent,currentPosition,totalPosition};
			Message msg = new Message();
			msg.obj = objs;
			mHandlerPercent.sendMessage(msg);
			
			if (!mSpeedTimeMap.containsKey(url)) {
				mSpeedTimeMap.put(url, 0L);
			}
			if (!mSpeedIntervalMap.containsKey(url)) {
				mSpeedIntervalMap.put(url, 0L);
			}
			
			
			// Adds this chunk to the window total and opens a window on the first chunk after a
			// reset. Once more than 500 ms have passed since the window opened, the total is sent
			// for display. Example: chunks of 4096 bytes at 0, 200 and 600 ms give one report of
			// 12288 bytes at 600 ms.
			long tempB = mSpeedTimeMap.get(url);
			tempB += bufferSize;
			mSpeedTimeMap.put(url, tempB);
			tempB = mSpeedIntervalMap.get(url);
			if(tempB == 0){
				mSpeedIntervalMap.put(url, new Date().getTime());
			}
			
			if((new Date().getTime() -mSpeedIntervalMap.get(url))> 500){
				Object[] objs_speed = {url,videoId,updateTime,mSpeedTimeMap.get(url),percent};
				Message msg_1 = new Message();
				msg_1.obj = objs_speed;
				mHandlerSpeed.sendMessage(msg_1);
			}
			
			
		}
	}

	@Override
	public void taskLoadStarted(String url, String videoId, String updateTime) {
		
	}

	@Override
	public void taskLoadFinished(String url, String videoId, String updateTime, Object obj) {
		if(url.equalsIgnoreCase(mVideoObj.optString("vurl"))){
			// Unzipping starts only after the download for this video's URL completes.
			VideoZipHandler.getInstance().startVZTask(this, mContext, url, videoId, updateTime);
		}
		
	}

	@Override
	public void taskLoadCanceled(String url, String videoId, String updateTime) {
		if(url.equalsIgnoreCase(mVideoObj.optString("vurl"))){
		}
	}

	@Override
	public void taskLoadError(String url, String videoId, String updateTime, String obj) {
		if(url.equalsIgnoreCase(mVideoObj.optString("vurl"))){
			
		}
	}
	



	@Override
	public void zipTaskStarted(String url, String videoId, String updateTime) {
	
		
	}

	@Override
	public void zipTaskFinished(String url, String videoId, String updateTime, Object obj) {
		if(url.equalsIgnoreCase(mVideoObj.optString("vurl"))){
			// Stores this videoId's updateTime in the saved file map and writes the map back.
			HashMap<String, String> map = FlipDownloadFileMsgHandler.getInstance().getFileMsgMap(mContext);
			map.put(videoId, updateTime);
			FlipDownloadFileMsgHandler.getInstance().saveFileMsgMap(mContext, map);
			
			// Closes the download dialog before the player opens.
			cancel();
			
			
			VideoPlayViewDialog dialog = new VideoPlayViewDialog(mContext);
			dialog.setData(mVideoObj);
			dialog.show();
			// The download is counted on the server; the player shows any error.
			DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoVideo_download, DataLoader.FLIP_VIDEO_URL + "video_download",
					DataLoader.getInstance().getVideoDownloadStatParams(videoId), dialog);
			
			VideoRecordManager.getInstance().sendMessage(100001, new Object());
		}
		
	}

	@Override
	public void zipTaskError(String url, String videoId, String updateTime, String obj) {
		if(url.equalsIgnoreCase(mVideoObj.optString("vurl"))){
			// A second failure in the same show() closes the dialog instead of retrying again.
			if (mZipRetried) {
				cancel();
				return;
			}
			mZipRetried = true;
			VideoZipHandler.getInstance().startVZTask(this, mContext, url, videoId, updateTime);
		}
	}

	@Override
	public void zipTaskIsCanceled(String url, String vid, String updateTime) {

	}

	
	
	
	public interface OnItemSelectListener{
		public void onItemClick(int index);
	}

	

	

	
	
	
}
