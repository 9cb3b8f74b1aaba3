/*
 * Top tool bar of the video recording screen, a 55dp-high row that hosts the VideoRecordView which
 * records into the folder and file name set by setRecordTargetPath. Delete and previous/next
 * clicks are passed to listeners the owner registers. The background, image, photo and pdf tabs
 * open popups that are built on first use, and most of these actions also pause recording. After
 * handling any tab except next and previous, onGroupTopTabClick sends MessageManager code 60. The
 * question-bank tab opens a WebViewActivity 200ms later, reading ids from the host
 * FlipClassroomRecordVideoActivity.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.model.DataLoader;
import com.model.MessageManager;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

public class FlipClassroomRecordVideoTopGroupView extends LinearLayout {
	Context mContext;
	ViewGroup mGroupView;
	VideoRecordView mVideoRecordView;
	/**
	 * These popups are created on the first click of their tab and reused on later clicks.
	 */
	public FilpClassroomPopup leftPopup;// 左箭头
	public FilpClassroomPopup directPopup;// 目录pop
	public FilpClassroomPopup selectBgPopup;// 选择背景界面
	public FilpClassroomPopup1 photosPopup;// 图库
	public FilpClassroomPopup1 DropBoxPopup;// Dropbox
	OnDeleteListener mOnDeleteListener;
	OnPreviousNextListener mOnPreviousNextListener;
	/**
	 * Set only by setRecordTargetPath. The delete listener receives mVideoId, which is null if no
	 * path was set before the click.
	 */
	String mVideoId;
	String mDirsPath;

	public interface OnDeleteListener {
		void onDelete(String pVideoId);
	}
	
	public interface OnPreviousNextListener {
		void onPrevious();
		void onNext();
	}

	public void setOnDeleteListener(OnDeleteListener pListener) {
		mOnDeleteListener = pListener;
	}

	public void setOnPreviousNextListener(OnPreviousNextListener pListener) {
		mOnPreviousNextListener = pListener;
	}

	public FlipClassroomRecordVideoTopGroupView(Context context) {
		super(context);
		initGroupView(context);
	}

	public FlipClassroomRecordVideoTopGroupView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		initGroupView(context);
	}

	@SuppressWarnings("deprecation")
	private void initGroupView(Context context) {
		this.mContext = context;
		mGroupView = (ViewGroup) ViewGroup
				.inflate(this.mContext, R.layout.view_group_flipclassroom_rv_topbar, null);
		this.addView(mGroupView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(
						this.mContext, 55)));
		// Looked up in the inflated layout. The null checks in later methods mean they do nothing
		// if the layout lacks this view.
		mVideoRecordView = (VideoRecordView) mGroupView
				.findViewById(R.id.view_top_video_rec);
	}

	public void setRecordTargetPath(String targetDir, String fileName) {
		mDirsPath = targetDir;
		mVideoId = fileName;
		mVideoRecordView.setTargetDir(mDirsPath);
		mVideoRecordView.setTargetFileName(mVideoId);
	}

	public void setDuration(long time) {
		if (mVideoRecordView != null) {
			mVideoRecordView.setRecordTime(time);
		}
	}

	/**
	 * Returns false when there is no record view. Otherwise it returns whatever mergeAmrList
	 * reports.
	 */
	public boolean mergeVideoRecordAmrList() {
		boolean fileExist = false;
		if (mVideoRecordView != null) {
			fileExist = mVideoRecordView.mergeAmrList();
		}
		return fileExist;
	}

	public void pauseRecordByImg() {
		if (mVideoRecordView != null) {
			mVideoRecordView.pauseRecordByImg();
		}
	}

	/**
	 * Swaps the arrow icon and the enabled state of the clickable group. The click handler itself
	 * does not check this state, so it relies on disabled views not delivering clicks.
	 */
	public void setEnablePrevious(boolean enable) {
		if (mGroupView == null)
			return;
		mGroupView.findViewById(R.id.view_top_previous).setBackgroundResource(
				enable ? R.drawable.top_previous_on : R.drawable.top_previous);
		mGroupView.findViewById(R.id.group_top_previous).setEnabled(enable);
	}

	public void setEnableNext(boolean enable) {
		if (mGroupView == null)
			return;
		mGroupView.findViewById(R.id.view_top_next).setBackgroundResource(
				enable ? R.drawable.top_next_on : R.drawable.top_next);
		mGroupView.findViewById(R.id.group_top_next).setEnabled(enable);
	}

	public void onGroupTopTabClick(View v) {
		switch (v.getId()) {
		case R.id.group_top_back:
			// Back and delete are not blocked by the out-of-memory flag. Every other tab returns
			// early while that flag is set, which also skips code 60.
			if (leftPopup == null) {
				leftPopup = new FilpClassroomPopup(mContext, -7, "leftPopup");
			}
			leftPopup.show(findViewById(R.id.group_top_back));
			break;
		case R.id.group_top_bg:
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			if (selectBgPopup == null) {
				selectBgPopup = new FilpClassroomPopup(mContext, 94,
						"choose a background");
			}
			selectBgPopup.show(findViewById(R.id.group_top_bg));
			break;
		// Only calls the listener. Any confirmation and file removal happen in the owner's
		// onDelete.
		case R.id.group_top_detele:
			if (mOnDeleteListener != null) {
				mOnDeleteListener.onDelete(mVideoId);
			}
			break;
		case R.id.group_top_duplicate:// 复制键
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			VideoRecordManager.getInstance().sendMessage(
					17, new Object());
			break;
		case R.id.group_top_image:
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			if (directPopup == null) {
				directPopup = new FilpClassroomPopup(mContext, 117, "directory");
			}
			directPopup.show(findViewById(R.id.group_top_image));
			// The image, pdf, photo and question-bank tabs pause recording so the capture stops
			// while the user is in another screen or popup.
			pauseRecordByImg();
			break;
		case R.id.group_top_next:// 往后 copy的图片
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			if (mOnPreviousNextListener != null) {
				mOnPreviousNextListener.onNext();
			}
			break;
		case R.id.group_top_pdf:
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			if (DropBoxPopup == null) {
				DropBoxPopup = new FilpClassroomPopup1(mContext, 210, "dropBox");
			}
			DropBoxPopup.show(findViewById(R.id.group_top_pdf));
			pauseRecordByImg();
			break;
		case R.id.group_top_photo:
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			if (photosPopup == null) {
				photosPopup = new FilpClassroomPopup1(mContext, 139, "photo");
			}
			photosPopup.show(findViewById(R.id.group_top_photo));
			pauseRecordByImg();
			break;
		case R.id.group_top_previous:
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			if (mOnPreviousNextListener != null) {
				mOnPreviousNextListener.onPrevious();
			}
			break;
			
			
		case R.id.group_top_qb:
			if (OperationHandler.getInstance().getIsOutofMemory()) {
				return;
			}
			pauseRecordByImg();
			// 延迟200毫秒跳转页面
			Handler his = new Handler();
			his.postDelayed(new Runnable() {
				public void run() {
					Intent qbintent = new Intent(mContext, WebViewActivity.class);
					// The url query is built from the host activity's video id and title plus
					// DataLoader's opened ebook fields. If the cast or any field read throws, the
					// exception is swallowed and the activity starts without the url extra.
					try {
						qbintent.putExtra("url", "https://portal.example/fc/mobile/filpclassroom/video/ex_add?videoid="
								+ ((FlipClassroomRecordVideoActivity) mContext).getVideoId() + "&subjectcode="
								+ DataLoader.getInstance().openedEbookBean.subjectcode + "&gradecode="
								+ DataLoader.getInstance().openedEbookBean.ebookusedgradescode + "&ebookcode="
								+ DataLoader.getInstance().getCurrentEbookcode() + "&title="
								+ ((FlipClassroomRecordVideoActivity) mContext).getVTitle() + "&pub_type=");
					} catch (Exception e) {
					}
					mContext.startActivity(qbintent);
				}
				
			}, 200);
			break;
		}
		// Runs after the first switch. Next and previous are left out here, so page navigation
		// does not send code 60 while every other handled tab does.
		switch (v.getId()) {
		case R.id.group_top_next:
		case R.id.group_top_previous:
			break;
		default:
			MessageManager.getInstance().sendMessage(
					60, new Object());
			break;
		}
	}

	/**
	 * Only the popup created for group_top_pdf has a handler to remove. The other popups are left
	 * as they are.
	 */
	public void removeTopBarHandler() {
		if (DropBoxPopup != null) {
			DropBoxPopup.removeHandler();
		}
	}
}
