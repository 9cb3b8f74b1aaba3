/*
 * Shows one video in a full-screen, non-cancelable dialog: a play view, a progress bar and an info
 * panel with title, owner, date, counts and action icons, all sized from the screen height. The
 * constructor builds and sizes the views, and setData then fills them from a video JSON object and
 * wires the progress, share, exercise and like handlers. setIsFromShareList must come before
 * setData, because setData reads the share-list flag and channel index when choosing icons and
 * handlers. The zoom button switches the play view between 0.63 and full scale and resizes the
 * operation overlay to match. Like requests report back through the TaskListener callbacks.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskListener;
import com.model.TaskType;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.filpclassroom.FlipShareActivity;
import com.lorrazo.hkep.filpclassroom.FlipSharedActivity;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import org.json.JSONObject;

public class VideoPlayViewDialog implements TaskListener {

	/**
	 * Shrink factor for the play view in windowed mode; the overlay sizes below are derived from
	 * it so they cover the scaled video exactly.
	 */
	private static final float mScaleSmallPlayX = 0.63f;
	private static final float mScaleSmallPlayY = 0.63f;
	private static final float ScaleFullX = 1f;
	private static final float ScaleFullY = 1f;
	
	private Context mContext;
	private ViewGroup mGroupView;
	private Dialog mDialog;
	private VideoPlayView mVideoPlayView;
	ViewPlayProgressBar mProgressBar;
	private LinearLayout mMsgBorderGroup;
	/**
	 * Receives the id of a view clicked through OnItemListener; may stay null, which
	 * OnItemListener checks.
	 */
	private OnItemSelectListener mOnItemSelectListener;
	private boolean mIsFullPlay = false;
	private boolean mIsFromShareList = false;
	View mGroupOperation;
	JSONObject mVideoObj;
	/**
	 * True after the cancel button is pressed, until the next setData; progress callbacks read it
	 * to decide what to pass to the play view.
	 */
	boolean mIsClose = false;
	ProgressDialog mProgressDialog;
	/**
	 * Channel index from setIsFromShareList: 2 enables the add-exercise icon and page, and 3
	 * selects the share-date label format.
	 */
	int mVideoChannelIndex;
	public void setItemSelectListener(OnItemSelectListener listener){
		mOnItemSelectListener = listener;
	}
	
	public void setIsFromShareList(boolean fromShareList,int videoChannelIndex){
		mIsFromShareList = fromShareList;
		mVideoChannelIndex = videoChannelIndex;
	}
	
	public interface OnItemSelectListener {
		void onItemClick(int unblockId);		
	}

	public VideoPlayViewDialog(Context context) {
		super();
		initView(context);
	}

	/**
	 * Builds the dialog once per instance; later videos reuse these views through setData. The
	 * context must be an Activity, because its window manager is read below.
	 */
	private void initView(Context context) {
		mContext = context;
		mGroupView = (ViewGroup) ViewGroup.inflate(context, R.layout.group_flip_play_new_frame, null);
		mDialog = new Dialog(context,R.style.flip_play_dialog);
		mDialog.setContentView(mGroupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Window win = mDialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.x = 0;
		params.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		mDialog.onWindowAttributesChanged(params);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		int valueHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		mMsgBorderGroup = (LinearLayout) mGroupView.findViewById(R.id.group_bg);
		mGroupOperation = mGroupView.findViewById(R.id.group_operation);
		mProgressBar = (ViewPlayProgressBar) mGroupView.findViewById(R.id.view_progressbar);
		mVideoPlayView = (VideoPlayView) mGroupView.findViewById(R.id.view_playview);
		// The gray backdrop starts hidden and is shown only in full-screen mode by the zoom
		// handler.
		mGroupView.findViewById(R.id.view_bg_gray).setVisibility(View.GONE);
		// The video height is the screen height less 80dp. For example, a 1080 px screen at
		// density 2 gives 1080 - 160 = 920 px, and the width comes from OperationHandler for that
		// height.
		valueHeight = valueHeight - Utils.dipToPixels(mContext, 80);
		int itemWidth = OperationHandler.getInstance().getRealWidth(valueHeight);
		int itemHeight = valueHeight;

		ViewGroup.LayoutParams layoutParams = mVideoPlayView.getLayoutParams();
		layoutParams.width = itemWidth;
		layoutParams.height = itemHeight;
		mVideoPlayView.setLayoutParams(layoutParams);
		
		// setScale draws the view smaller but keeps its layout size, so the overlays below are
		// sized to the scaled size: with a 920 px height the operation area is (int)(920 * 0.63) =
		// 579 px.
		mVideoPlayView.setScaleX(mScaleSmallPlayX);
		mVideoPlayView.setScaleY(mScaleSmallPlayY);
		// The info panel is the scaled video plus a 40dp margin in width and 140dp in height,
		// leaving room for the title and counters.
		int msgBorderGroupWidth = (int)(itemWidth * mScaleSmallPlayX) + Utils.dipToPixels(mContext, 40);
		int msgBorderGroupHeight = (int)(itemHeight * mScaleSmallPlayY) + Utils.dipToPixels(mContext, 140);
		int videoOperationWidth = (int)(itemWidth * mScaleSmallPlayX);
		int videoOperationHeight = (int)(itemHeight * mScaleSmallPlayY);
		
		layoutParams = mMsgBorderGroup.getLayoutParams();
		layoutParams.width = msgBorderGroupWidth;
		layoutParams.height = msgBorderGroupHeight;
		((FrameLayout.LayoutParams)layoutParams).topMargin = Utils.dipToPixels(mContext, 10);
		mMsgBorderGroup.setLayoutParams(layoutParams);
		
		layoutParams = mGroupOperation.getLayoutParams();
		layoutParams.width = videoOperationWidth;
		layoutParams.height = videoOperationHeight;
		mGroupOperation.setLayoutParams(layoutParams);
		
		initClickListener();
		
		//根据对话框隐藏
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {				
				if(mVideoPlayView != null)
					mVideoPlayView.dismiss();
			}
		});
	}
	
	/**
	 * Repeats the geometry from initView, so the result follows the current screen height. In full
	 * mode the operation overlay takes the unscaled item size; otherwise it takes the 0.63-scaled
	 * size. The progress bar is then redrawn for the new width.
	 */
	private void setLayoutOperation(){
		int valueHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		valueHeight = valueHeight - Utils.dipToPixels(mContext, 80);
		int itemWidth = OperationHandler.getInstance().getRealWidth(valueHeight);
		int itemHeight = valueHeight;
		
		int videoOperationWidth, videoOperationHeight;
		ViewGroup.LayoutParams layoutParams = mGroupOperation.getLayoutParams();
		if(mIsFullPlay){
			videoOperationWidth = itemWidth;
			videoOperationHeight = itemHeight;
		}else{
			videoOperationWidth = (int)(itemWidth * mScaleSmallPlayX) ;
			videoOperationHeight = (int)(itemHeight * mScaleSmallPlayY);
		}
		layoutParams.width = videoOperationWidth;
		layoutParams.height = videoOperationHeight;
		mGroupOperation.setLayoutParams(layoutParams);
		mProgressBar.postInvalidateProgressBar();
	}
	
	/**
	 * A null object is ignored and leaves the previous video's content and handlers in place. Each
	 * call resets mIsClose, so progress updates reach the play view again.
	 */
	public void setData(final JSONObject jsonObj){
		if(jsonObj == null)
			return;
		mVideoObj = jsonObj;
		mIsClose = false;
		((TextView)mMsgBorderGroup.findViewById(R.id.textview_title)).setText(jsonObj.optString("title"));
		// pub_type 1 shows the marker view and a default owner name. Any other value reads the
		// owner from the author_name object, using its zh or en entry to match the app language.
		if(jsonObj.optInt("pub_type", 0) == 1){
			mMsgBorderGroup.findViewById(R.id.view_vip_h).setVisibility(View.VISIBLE);	
			((TextView)mMsgBorderGroup.findViewById(R.id.textview_owner)).setText(String.format(mContext.getResources().getString(R.string.flipcr_video_owner), mContext.getResources().getString(R.string.flip_default_name)));
		}else{
			mMsgBorderGroup.findViewById(R.id.view_vip_h).setVisibility(View.GONE);	
			JSONObject jsonObjName = jsonObj.optJSONObject("author_name");
			((TextView)mMsgBorderGroup.findViewById(R.id.textview_owner)).setText(String.format(mContext.getResources().getString(R.string.flipcr_download_owner), jsonObjName.optString(Defines.isLanguageZh(mContext) ? "zh" : "en")));
		}
		((TextView)mMsgBorderGroup.findViewById(R.id.textview_time)).setText(String.format(mVideoChannelIndex == 3 ? mContext.getResources().getString(R.string.flipcr_video_share_date_playdialog):mContext.getResources().getString(R.string.flipcr_download_time), jsonObj.optString("create_time") ));
		
		// Zero counts are shown as an empty label rather than "0".
		int likeNum = jsonObj.optInt("like_num", 0);
		int viewNum = jsonObj.optInt("read_num", 0);
		int exNum = jsonObj.optInt("ex_num", 0);
		((TextView)mMsgBorderGroup.findViewById(R.id.textview_like_num)).setText(likeNum == 0 ? "" : ""+likeNum);
		((TextView)mMsgBorderGroup.findViewById(R.id.textview_read_num)).setText(viewNum == 0 ? "" : ""+viewNum);
		((TextView)mMsgBorderGroup.findViewById(R.id.textview_ex_num)).setText(exNum == 0 ? "" : ""+exNum);
		if(jsonObj.optInt("share_num", 0) == 0){
			mMsgBorderGroup.findViewById(R.id.view_share).setBackgroundResource(R.drawable.bg_flipclassroom_box_share);
		}else
			mMsgBorderGroup.findViewById(R.id.view_share).setBackgroundResource(R.drawable.box_share_tick_on);
		if(viewNum == 0){
			mMsgBorderGroup.findViewById(R.id.view_read).setBackgroundResource(R.drawable.box_view);
		}else
			mMsgBorderGroup.findViewById(R.id.view_read).setBackgroundResource(R.drawable.box_view_on);
		if(jsonObj.optInt("like", 0) == 0){
			if(mIsFromShareList)
				mMsgBorderGroup.findViewById(R.id.view_like).setBackgroundResource(R.drawable.bg_flipclassroom_box_like);
			else
				mMsgBorderGroup.findViewById(R.id.view_like).setBackgroundResource(R.drawable.box_like);
		}else
			mMsgBorderGroup.findViewById(R.id.view_like).setBackgroundResource(R.drawable.box_like_on);
		// has_ex 1 always shows the exercise icon. Without an exercise, only channel 2 shows the
		// add icon, and every other channel hides both the icon and its count.
		if(jsonObj.optInt("has_ex", 0) == 1){
			mMsgBorderGroup.findViewById(R.id.view_ex).setBackgroundResource(R.drawable.bg_flipclassroom_box_ex);
			mMsgBorderGroup.findViewById(R.id.view_ex).setVisibility(View.VISIBLE);
			mMsgBorderGroup.findViewById(R.id.textview_ex_num).setVisibility(View.VISIBLE);
		}else{
			if(mVideoChannelIndex == 2){
				mMsgBorderGroup.findViewById(R.id.view_ex).setBackgroundResource(R.drawable.bg_flipclassroom_box_ex_add);
				mMsgBorderGroup.findViewById(R.id.view_ex).setVisibility(View.VISIBLE);
			}else{
				mMsgBorderGroup.findViewById(R.id.view_ex).setVisibility(View.GONE);
				mMsgBorderGroup.findViewById(R.id.textview_ex_num).setVisibility(View.GONE);
			}
		}
		
		//是否学生
		if(!DataLoader.getInstance().isMemberTeacher()){
			mMsgBorderGroup.findViewById(R.id.view_share).setVisibility(View.GONE);
			
			// For non-teachers the share view is also shrunk to 1dp with a 1dp left margin, so it
			// takes almost no room in the RelativeLayout row while invisible.
			ViewGroup.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMsgBorderGroup.findViewById(R.id.view_share).getLayoutParams();
			layoutParams.width = Utils.dipToPixels(mContext, 1);
			layoutParams.height = Utils.dipToPixels(mContext, 1);
			((RelativeLayout.LayoutParams)layoutParams).leftMargin = Utils.dipToPixels(mContext, 1);
			mMsgBorderGroup.findViewById(R.id.view_share).setLayoutParams(layoutParams);
			mMsgBorderGroup.findViewById(R.id.view_share).setVisibility(View.INVISIBLE);
		}
		
		
		// Listeners are set on every setData call and replace the previous ones. They read
		// mVideoObj when clicked, so they act on the latest video.
		mMsgBorderGroup.findViewById(R.id.view_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mVideoObj == null)
					return;
				Intent intent = null;
				// A video already shared (share_num > 0) opens the shared-list screen with its
				// type, title and exercise flag. Otherwise the share screen opens. Both receive
				// the video id, and the player is closed once the screen is started.
				if(mVideoObj.optInt("share_num", 0) > 0){
					intent = new Intent(mContext, FlipSharedActivity.class);
					intent.putExtra("type", mVideoObj.optInt("type", 1));
					intent.putExtra("videoName", mVideoObj.optString("title"));
					intent.putExtra("hasEx", mVideoObj.optInt("has_ex", 0)  == 1);
				}else
					intent = new Intent(mContext, FlipShareActivity.class);
				intent.putExtra("videoid", mVideoObj.optString("videoid") );
				mContext.startActivity(intent);
				cancel();
			}
		});
		mMsgBorderGroup.findViewById(R.id.view_ex).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mVideoObj == null)
					return;
				Intent intent = new Intent(mContext, WebViewActivity.class);
				// Channel 2 opens the report page when an exercise exists, or the add page with
				// the open e-book's subject, grade and e-book codes. If building that add URL
				// throws, no url extra is set, but the web view is still started. Other channels
				// choose the page by the member's teacher role.
				if(mVideoChannelIndex == 2){
					if(mVideoObj.optInt("has_ex", 0) != 0)
						intent.putExtra("url", "https://app.example/fc/mobile/filpclassroom/video/ex_report?videoid=" + mVideoObj.optString("videoid") + "&title=" + mVideoObj.optString("title") + "&pub_type=");
					else{
						try{ 
							intent.putExtra("url", "https://app.example/fc/mobile/filpclassroom/video/ex_add?videoid=" + mVideoObj.optString("videoid") + "&subjectcode=" + DataLoader.getInstance().openedEbookBean.subjectcode + "&gradecode=" + DataLoader.getInstance().openedEbookBean.ebookusedgradescode + "&ebookcode=" + DataLoader.getInstance().getCurrentEbookcode() + "&title=" + mVideoObj.optString("title") + "&pub_type=");
						}catch(Exception e){}
					}
				}else{
					if(DataLoader.getInstance().isMemberTeacher())
						intent.putExtra("url", "https://app.example/fc/mobile/filpclassroom/video/ex_report?videoid=" + mVideoObj.optString("videoid"));
					else
						intent.putExtra("url", "https://app.example/fc/mobile/filpclassroom/video/ex_add?videoid=" + mVideoObj.optString("videoid"));
				}
				mContext.startActivity(intent);
				cancel();
			}
		});
		// Liking is only wired up for share-list videos. The like flag and count change locally
		// and on screen first, then the message is sent and the like goes to the server.
		if(mIsFromShareList){
			mMsgBorderGroup.findViewById(R.id.group_like).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mVideoObj == null)
						return;
					try{
						if(mVideoObj.optInt("like", 0) != 0){
							mVideoObj.put("like", 0);
							mVideoObj.put("like_num", mVideoObj.optInt("like_num", 0) - 1);
							mMsgBorderGroup.findViewById(R.id.view_like).setBackgroundResource(R.drawable.box_like);
						}else{
							mVideoObj.put("like", 1);
							mVideoObj.put("like_num", mVideoObj.optInt("like_num", 0) + 1);
							mMsgBorderGroup.findViewById(R.id.view_like).setBackgroundResource(R.drawable.box_like_on);
						}
						int likeNum = mVideoObj.optInt("like_num", 0);
						((TextView)mMsgBorderGroup.findViewById(R.id.textview_like_num)).setText(likeNum == 0 ? "" : ""+likeNum);
					}catch(Exception e){}
					VideoRecordManager.getInstance().sendMessage(100002, mVideoObj.optString("videoid"));
					DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoLike, DataLoader.FLIP_VIDEO_URL + "like",
							DataLoader.getInstance().getVideoLikeParams(mVideoObj.optString("videoid")), VideoPlayViewDialog.this);
				}
			});
		}
		
		mVideoPlayView.setData(jsonObj);
		mProgressBar.setData(jsonObj);
		// Each progress tick goes to the play view, replaced by -10 once the cancel button has set
		// mIsClose.
		mProgressBar.setPlayLinstener(new ViewPlayProgressBar.PlayLinstener() {
			@Override
			public void onPlay(int progress) {
				mVideoPlayView.setPlayLinstener(mIsClose ? -10 : progress);
			}
		});
		// User drags on the bar seek the play view directly, whatever the value of mIsClose.
		mProgressBar.setPlayDragListener(new ViewPlayProgressBar.PlayDragListener() {
			@Override
			public void onPlay(int progress) {
				mVideoPlayView.dragProgressPlay(progress);
			}
		});
	}
	
	/**
	 * Sends the clicked view's id to the item listener, if one is set, and then closes the
	 * progress bar and the dialog.
	 */
	class OnItemListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(mOnItemSelectListener != null){
				mOnItemSelectListener.onItemClick(v.getId());
			}
			
			if(mProgressBar != null)
				mProgressBar.dismiss();
			
			cancel();
		}
		
	}
	
	private void initClickListener() {
		if (mGroupView == null)
			return;		
		
		mGroupView.findViewById(R.id.view_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before cancel(), so progress callbacks that arrive later pass on -10 until
				// setData is called again.
				mIsClose = true;
				if(mProgressBar != null)
					mProgressBar.dismiss();
				cancel();
			}
		});
		mGroupView.findViewById(R.id.group_zoomview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press flips between full and windowed mode. Scale, backdrop and overlay
				// size must change together, or the operation overlay would no longer cover the
				// drawn video.
				mIsFullPlay = !mIsFullPlay;
				mVideoPlayView.setIsFullScreen(mIsFullPlay);
				if(mIsFullPlay){
					mVideoPlayView.setScaleX(ScaleFullX);
					mVideoPlayView.setScaleY(ScaleFullY);
				}else{
					mVideoPlayView.setScaleX(mScaleSmallPlayX);
					mVideoPlayView.setScaleY(mScaleSmallPlayY);
				}
				
				mGroupView.findViewById(R.id.view_bg_gray).setVisibility(mIsFullPlay ? View.VISIBLE : View.GONE);
				setLayoutOperation();
			}
		});
	}

	/**
	 * Canceling first means a dialog that is already showing is closed, which runs the dismiss
	 * listener, and then shown again.
	 */
	public void show() {
		cancel();
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * Dialog.cancel also dismisses the dialog, so the dismiss listener set in initView stops the
	 * play view.
	 */
	public void cancel() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}
	
	/**
	 * 显示进度自定义提示框
	 */
	public void showDialogCustom() {
		// Any showing instance is closed first. The dialog is created only once and reused on
		// later calls, and its layout is replaced after show(). Failures are printed rather than
		// thrown.
		removeDialogCustom();
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);
		}
		try{
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.loading_custom);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void removeDialogCustom(){
		try{
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.cancel();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		removeDialogCustom();
		if(result == null)
			return;
		if(result instanceof Error){
			Defines.showMsgDialog(mContext, ((Error)result).getMessage());
		}else{
			switch(type){
			default: break;
		}
		}
	}

	@Override
	public void taskStarted(TaskType type) {
		
	}

	@Override
	public void taskIsCanceled(TaskType type) {
		
	}

	@Override
	public void taskProgress(TaskType type, int index, int total) {
		
	}

}
