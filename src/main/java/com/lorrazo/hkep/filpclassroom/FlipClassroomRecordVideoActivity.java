/*
 * Runs the screen for recording a flipped-classroom video draft. It hosts a top bar, a left
 * toolbar and a page view group sized to the screen. initViews either reopens an existing draft by
 * id or makes a new one, then points the page group and top bar at that draft's directory. It also
 * registers a Handler with MessageManager. Numbered messages from other components drive the app:
 * camera capture, enabling undo/redo, save-and-exit, save-and-continue and pausing. Saving merges
 * the recorded audio, saves page data and writes a half-scale cover image. It then stores the
 * draft JSON under the video id in a per-user map that VideoDraftMsgHandler persists.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrarix.CacheHandler;
import com.model.Defines;
import com.model.MessageManager;
import com.util.MD5;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.DataDraftMsg;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class FlipClassroomRecordVideoActivity extends FlipClassroomBaseActivity {
	
	/**
	 * Public hook for other components to hide the progress dialog opened by showDialogCustom.
	 */
	public void cancleLoading(){
	 	 removeDialogCustom();
	}	
	
	// for top bar
	FlipClassroomRecordVideoTopGroupView mRecordVideoTopGroupView;
	// for content tool bar
	FlipClassroomRecordVideoLeftGroupView mRecordVideoLeftGroupView;
	// for content view
	RecordVideoPageViewGroup mRecordVideoPageViewGroup;
	/**
	 * Layout container that hosts mRecordVideoPageViewGroup centred; onDestroy empties it and
	 * drops both references.
	 */
	FrameLayout mPageViewGroup;
	
	//video id
	String mVideoId;
	
	// pathdir
	String mPathDir;
		
	/**
	 * Set when message 49 launches the camera and read in onActivityResult; it is the only link
	 * between the request and its result.
	 */
	String mCameraPath;
	
	/**
	 * Draft JSON: loaded from the user map when editing, otherwise built by getDraftData;
	 * getVTitle reads it in edit mode, so initViews must have run first.
	 */
	JSONObject mDataObj;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flipclassroom_record_video);
		
		setTopBarVisibility(View.GONE);
		
		// OperationHandler is a shared singleton, so its out-of-memory flag and image count are
		// reset here; the count feeds the 30-image limit in message 49.
		OperationHandler.getInstance().setIsOutofMemory(false);
		OperationHandler.getInstance().setMaxImgCount(0);
		
		mRecordVideoTopGroupView = (FlipClassroomRecordVideoTopGroupView) findViewById(R.id.group_topbar);
		mRecordVideoLeftGroupView = (FlipClassroomRecordVideoLeftGroupView) findViewById(R.id.group_content_toolbar);
		mRecordVideoPageViewGroup = new RecordVideoPageViewGroup(this);
		
		mPageViewGroup = (FrameLayout)findViewById(R.id.group_rv_content);
		
		
		
		// Content height is screen height minus 80dp, e.g. 1920 px at density 2 gives 1920 - 160 =
		// 1760; the width is then derived from that height by getRealWidth.
		int height = getResources().getDisplayMetrics().heightPixels-Utils.dipToPixels(this, 80);
		int width = OperationHandler.getInstance().getRealWidth(height);
		 
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);
		params.gravity = Gravity.CENTER;
		mPageViewGroup.addView(mRecordVideoPageViewGroup, params);
		
		// Editing a draft shows the progress dialog and defers initViews by 200 ms; a new draft
		// initializes at once.
		if(getIntent().getBooleanExtra("editDraft", false)){
			showDialogCustom();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initViews();
				}
			},200);
		}else{
			initViews();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void initViews(){
		
 
		try{
			
			if(getIntent().getBooleanExtra("editDraft", false)){
				mVideoId = getIntent().getStringExtra("videoid");
				try {
					// A missing entry (null string) or unparsable JSON lands in the catch, leaving
					// an empty object whose optString("title") yields "".
					mDataObj = new JSONObject(getUserMap().get(mVideoId));
				} catch (Exception e) {
					mDataObj = new JSONObject();
				}
				
				
				
				// Restores the recorded length by preparing a MediaPlayer on 0.amr and passing its
				// duration to the top bar; the stream and player are released on both the success
				// and the failure path.
				MediaPlayer mp = new MediaPlayer();
				File file = new File(CacheHandler.getInstance().getVideoNewDraftDirs(this, mVideoId),"0.amr");
				
				if(file.exists()){
 
					FileInputStream fs =  new FileInputStream(file);
					
					try{
						mp.setDataSource(fs.getFD());
						mp.prepare();
						mRecordVideoTopGroupView.setDuration(mp.getDuration());
						fs.close();
						mp.stop();
						mp.release();
					}catch(Exception e){ 
						System.out.println("===765==== " + e);
						fs.close();
						try{
							mp.stop();
						}catch(Exception e1){
						}
						mp.release();
					}
					
				}
				
			}else{
				// A new draft's id is the MD5 of the current time in milliseconds written as a
				// decimal string.
				mVideoId = MD5.getStringMD5String(""+new Date().getTime());
			}
			
			
			
			// Both branches resolve the same directory from mVideoId; the page group and top bar
			// write their files there.
			mPathDir = CacheHandler.getInstance().getVideoNewDraftDirs(this, mVideoId).getAbsolutePath();
			 
			mRecordVideoPageViewGroup.setVideoDirsPath(mPathDir);
			 
			mRecordVideoTopGroupView.setRecordTargetPath(mPathDir,getVideoId());
			
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("===765===== " + e);
		}
		
		
		mRecordVideoPageViewGroup.setIntent(getIntent());
		 
		// init page
		mRecordVideoPageViewGroup.initPage();
		
		// set undo redo event
		mRecordVideoTopGroupView.setOnPreviousNextListener(new FlipClassroomRecordVideoTopGroupView.OnPreviousNextListener() {
			
			@Override
			public void onPrevious() {
				if(mRecordVideoPageViewGroup != null){
					mRecordVideoPageViewGroup.undo();
				}
			}
			@Override
			public void onNext() {
				if(mRecordVideoPageViewGroup != null){
					mRecordVideoPageViewGroup.redo();
				}
			}
		});
		
		mRecordVideoTopGroupView.setOnDeleteListener(new FlipClassroomRecordVideoTopGroupView.OnDeleteListener() {
			
			@Override
			public void onDelete(final String videoid) {
				// On confirmation, the top bar handler is stopped and the audio merged before the
				// draft directory is deleted. The map entry is removed and persisted only if
				// deletion succeeded. Message 61 is sent and the activity finishes 200 ms later.
				Defines.showFlipDeleteDialog(FlipClassroomRecordVideoActivity.this,"",5,null, new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showDialogCustom();
						 
						if(mRecordVideoTopGroupView != null){
							mRecordVideoTopGroupView.removeTopBarHandler();
							mRecordVideoTopGroupView.mergeVideoRecordAmrList();
						}
						if(CacheHandler.getInstance().deleteDirAndFile(CacheHandler.getInstance().getVideoNewDraftDirs(FlipClassroomRecordVideoActivity.this, videoid).getAbsolutePath())){
							getUserMap().remove(videoid);
							saveDraftMsgMap();
						}
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								removeDialogCustom();
								MessageManager.getInstance().sendMessage(61, new Object());
								finish();
							}
						},200);
					}
				});
			}
		});
		
		// main handler, keep alive
		MessageManager.getInstance().setHandlerListenner(mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				
				// take a photo with the camera
				case 49:
					// With 30 or more images already counted, only a dialog is shown and no camera
					// is started.
					if(OperationHandler.getInstance().getMaxImgCount()>=30){
						Defines.showMsgDialog(FlipClassroomRecordVideoActivity.this, R.string.out_of_memory_img_30);
						return;
					}
					
					// Photo file named by the current milliseconds inside the draft directory.
					mCameraPath = mPathDir+"/"+(new Date().getTime()) +".jpg";
					
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					
					Uri uri = null;
					try {
						// The camera app writes through the FileProvider; a file:// uri is refused from API 24.
						uri = FileProvider.getUriForFile(FlipClassroomRecordVideoActivity.this, getPackageName() + ".fileprovider", new File(mCameraPath));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// Request code 1 is the one onActivityResult matches.
					startActivityForResult(intent, 1);
					break;
					
				case 65:
					if(mRecordVideoTopGroupView != null && msg.obj != null){
						// msg.obj must be an Object[] whose first element is a Boolean; anything
						// else throws ClassCastException.
						Object[] obj = (Object[])msg.obj;
						mRecordVideoTopGroupView.setEnableNext((Boolean)obj[0]);
						
					}
					break;
				case 64:
					if(mRecordVideoTopGroupView != null && msg.obj != null){
						Object[] obj = (Object[])msg.obj;
						mRecordVideoTopGroupView.setEnablePrevious((Boolean)obj[0]);
					}
					break;
				// Synchronous save-and-exit. The audio is merged, page data saved and the cover
				// captured before the JSON, which references coverImage.jpg, is stored and
				// persisted.
				case 50:
					showDialogCustom();
					mRecordVideoTopGroupView.removeTopBarHandler();
					mRecordVideoTopGroupView.mergeVideoRecordAmrList();
					mRecordVideoPageViewGroup.saveData();
					screenShot();
					
					getUserMap().put(mVideoId, getDraftData().toString());
					saveDraftMsgMap();
					
					removeDialogCustom();
					MessageManager.getInstance().sendMessage(61, new Object());
					finish();
					break;
				case 51:
					showDialogCustom();
					// When merging reports false, the dialog is closed and a no-record-time
					// message shown, so nothing is saved.
					if(!mRecordVideoTopGroupView.mergeVideoRecordAmrList()&&msg.what == 51){
						removeDialogCustom();
						Defines.showMsgDialog(FlipClassroomRecordVideoActivity.this, R.string.flipcr_video_no_recordtime);
						return;
					}
					mRecordVideoPageViewGroup.saveData();
					screenShot();
					
					getUserMap().put(mVideoId, getDraftData().toString());
					saveDraftMsgMap();
					
					// After 500 ms the activity finishes and then sends message 52 carrying the
					// video id.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							removeDialogCustom();
							mRecordVideoTopGroupView.removeTopBarHandler();
							MessageManager.getInstance().sendMessage(61, new Object());
							finish();
							MessageManager.getInstance().sendMessage(52, mVideoId);
						}
					}, 500);
					break;
				case 59:
					if(mRecordVideoTopGroupView != null){
						mRecordVideoTopGroupView.pauseRecordByImg();
					}
					break;
				}
			}
			
		});
	}
	
	public static boolean mIsFirstLoadDropbox = true;
	
	public String getVideoId(){
		return mVideoId;
	}
	
	/**
	 * Edit mode returns the stored title. Otherwise the date pattern yyyy-MM-dd is followed by "
	 * Draft#" URL-encoded to "+Draft%23", or unencoded if encoding throws; getDraftData's stored
	 * title is never encoded.
	 */
	public String getVTitle(){
		if(getIntent().getBooleanExtra("editDraft", false)){
			return mDataObj.optString("title");
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdf.format(new Date())+URLEncoder.encode(" Draft#","utf-8");
		} catch (Exception e) {
			return sdf.format(new Date())+" Draft#";
		}
	}
	
	/**
	 * Rebuilds the directory from mVideoId when initViews did not get to set it.
	 */
	public String getPathDir(){
		if(Utils.isTextEmpty(mPathDir)){
			mPathDir = CacheHandler.getInstance().getVideoNewDraftDirs(this, mVideoId).getAbsolutePath();
		}
		return mPathDir;
	}
	
	@SuppressLint("SimpleDateFormat")
	private JSONObject getDraftData(){
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Editing keeps every stored field and only refreshes img and create_time; put failures
		// are ignored.
		if(getIntent().getBooleanExtra("editDraft", false)){
			try{
				mDataObj.put("img", getPathDir()+"/coverImage.jpg");
				mDataObj.put("create_time",sdf1.format(new Date()));
			}catch(Exception e){
				
			}
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			
			// A new draft gets a fresh record with fixed type "1", status "2" and local type 0;
			// refreshUserMsg runs before getJSONs produces the object.
			DataDraftMsg msg = new DataDraftMsg();
			msg.setCreatetime(sdf1.format(new Date()));
			msg.setTitle(sdf.format(new Date())+" Draft#");
			msg.setDescription("");
			msg.setImg(getPathDir()+"/coverImage.jpg");
			msg.setVideoid(mVideoId);
			msg.setType("1");
			msg.setStatus("2");
			msg.setLocalType(0);
 
			msg.refreshUserMsg();
			
			mDataObj = msg.getJSONs();
		}
		
		return mDataObj;
	}
	
	/**
	 * 截图
	 */
	private void screenShot(){
	 
		// The old cover is deleted and recreated so each save overwrites it.
		File temp_jpg = new File(getPathDir(),"coverImage.jpg");
		
		
		Bitmap bm = null,bm1 = null;
		try {
			if(temp_jpg.exists()){
				temp_jpg.delete();
			}
			
			if(!temp_jpg.exists()){
				temp_jpg.createNewFile();
			}
			
			
			// Captures the pager's drawing cache and scales it by 0.5, e.g. a 1200x900 cache
			// becomes a 600x450 JPEG at quality 100.
			View view= mRecordVideoPageViewGroup.getViewPager();
			
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			
			bm = view.getDrawingCache();
			
			Matrix matrix = new Matrix();             
	        matrix.postScale(0.5f, 0.5f);
	        
			bm1 =Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), matrix, true);
			
			bm1.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(temp_jpg));
			
			view.destroyDrawingCache();
			
			if(bm != null && !bm.isRecycled()){
				 bm.recycle();
			 }
			 
			 if(bm1 != null && !bm1.isRecycled()){
				 bm1.recycle();
			 }
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends message 21 once per process, on the first resume after Dropbox authentication
		// succeeds; the static mIsFirstLoad flag prevents repeats.
		if(DropBoxManger.getInstance().session!=null&&DropBoxManger.getInstance().session.authenticationSuccessful()&&DropBoxManger.mIsFirstLoad){
			DropBoxManger.mIsFirstLoad = false;
			MessageManager.getInstance().sendMessage(21, new Object());
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * button on click event
	 * @param view
	 */
	public void onGroupTopTabClick(View view){
		if(mRecordVideoTopGroupView != null){
			mRecordVideoTopGroupView.onGroupTopTabClick(view);
		}
	}
	
	/**
	 * button on click event
	 * @param view
	 */
	public void onGroupLeftTabClick(View view){
		if(mRecordVideoLeftGroupView != null){
			mRecordVideoLeftGroupView.onGroupLeftTabClick(view);
		}
	}

	/**
	 * button on click event
	 * @param view
	 */
	public void onPageChangeClick(View view){
		switch(view.getId()){
			case R.id.view_page_back:
				// Back is ignored on page 0; next on the last page appends a new page instead of
				// moving.
				if(mRecordVideoPageViewGroup.getCurrentPage() == 0){
					return;
				}
				mRecordVideoPageViewGroup.changePage(mRecordVideoPageViewGroup.getCurrentPage()-1,false);
				break;
			case R.id.view_page_next:
				if(!mRecordVideoPageViewGroup.isAtLastPage()){
					mRecordVideoPageViewGroup.changePage(mRecordVideoPageViewGroup.getCurrentPage()+1,false);
				}else{
					mRecordVideoPageViewGroup.addNewPageView();
				}
				
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the shared singleton state so the next recording screen starts from zero.
		OperationHandler.getInstance().setShapeId(0);
		OperationHandler.getInstance().setTime(0);
		OperationHandler.getInstance().setMaxImgCount(0);
		
		if(mRecordVideoLeftGroupView != null){
			mRecordVideoLeftGroupView.release();
		}
		if(mRecordVideoPageViewGroup != null){
			mRecordVideoPageViewGroup.release();
		}
		
		// Child views are removed inside a try whose errors are ignored; both references are
		// nulled regardless.
		if(mPageViewGroup != null){
			try{
				if(mRecordVideoPageViewGroup != null){
					mRecordVideoPageViewGroup.removeAllViews();
					mPageViewGroup.removeAllViews();
					mRecordVideoPageViewGroup = null;
				}
			}catch(Exception e){
				
			}
			
			mPageViewGroup = null;
		}
 
		// After this, MessageManager no longer delivers messages to this destroyed activity.
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}
	
	/**
	 * main handler, keep alive
	 */
	Handler mHandler;
	
	 /* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the language: the Taiwan locale when Chinese is detected, English otherwise.
		Defines.setLanguage(this, (Defines
				.isLanguageZh(this)) ? Locale.TAIWAN : Locale.ENGLISH);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; the captured photo path goes to VideoRecordManager as message
		// 3 with true.
		if(resultCode == -1 && requestCode == 1){
			VideoRecordManager.getInstance().sendMessage(3, true, mCameraPath);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed for both down and up events, so leaving happens only through
		// the save or delete flows.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	//map
	HashMap<String,HashMap<String,String>> mAllMap;
	HashMap<String,String> mUserMap;
	/**
	 * Loads the map of all users' drafts; when it is empty or lacks the current user's key, a new
	 * user map is created and added to it.
	 */
	private void getDraftMsgMap() {
		mAllMap = VideoDraftMsgHandler.getInstance().getVideoDraftMsgMap(
				this);
		if (null == mAllMap || mAllMap.size() == 0
				|| !mAllMap.containsKey(VideoDraftMsgHandler.getInstance().getUserMsg())) {
			mUserMap = new HashMap<String, String>();

			mAllMap.put(VideoDraftMsgHandler.getInstance().getUserMsg(), mUserMap);

		} else {
			mUserMap = mAllMap.get(VideoDraftMsgHandler.getInstance().getUserMsg());
		}

	}
	
	/**
	 * Lazily loads both maps; saveDraftMsgMap writes mAllMap, so getUserMap must have been called
	 * earlier, as every caller here does.
	 */
	private HashMap<String, String> getUserMap() {
		if (null == mUserMap) {
			getDraftMsgMap();
		}
		return mUserMap;
	}
	
	private void saveDraftMsgMap() {
		VideoDraftMsgHandler.getInstance().saveAllUserDraftMap(this, mAllMap);
	}
}
