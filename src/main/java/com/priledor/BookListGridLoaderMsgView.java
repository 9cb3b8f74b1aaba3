/*
 * Shows a download or unzip message overlay for a grid cell. It has two modes: a message group
 * with percent, speed and file size, or an unzip group with a single progress text.
 * initViewByStatus first resets to the hidden default, then reveals the matching group for loading
 * or unzip-type statuses; any other status leaves the overlay hidden. The progress setters only
 * change text, so a status call must already have shown the overlay for them to be visible.
 */
package com.priledor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.model.StatusType;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class BookListGridLoaderMsgView extends FrameLayout {
	private String TAG = "BookListGridLoaderMsgView";
	private boolean ISLOG = false;
	Context mContext;
	View mConvertView;
	private TextView tvProgress,tvFileSize,tvSpeed,tvUnzipProgress;
	private View groupMsg,groupUnzip;
	
 	public BookListGridLoaderMsgView(Context context) {
         super(context);
         initConvertView(context);
     }

     public BookListGridLoaderMsgView(Context context, AttributeSet attrs) {
         super(context, attrs);
         initConvertView(context);

     }
 	private void initConvertView(Context context) {
         mContext = context;
         mConvertView = ViewGroup.inflate(mContext, R.layout.view_grid_page_book_load_msg_item, null);

         FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        		 FrameLayout.LayoutParams.MATCH_PARENT ,
        		Gravity.CENTER); 
         addView(mConvertView, layoutparams);
         groupMsg = mConvertView.findViewById(R.id.group_msg);
         groupUnzip = mConvertView.findViewById(R.id.group_decompress);
         tvSpeed = (TextView)mConvertView.findViewById(R.id.textview_speed);
         tvFileSize = (TextView)mConvertView.findViewById(R.id.textview_filesize);
         tvProgress = (TextView)mConvertView.findViewById(R.id.textview_percent);
         tvUnzipProgress = (TextView)mConvertView.findViewById(R.id.tv_unzip_progress);
 	}
 	
 	
 	/**
 	 * Default state: the whole overlay is GONE, the message group is selected and the percent is
 	 * reset to 0%, so a reused view does not keep an old percentage.
 	 */
 	private void initView(){
 		setVisibility(View.GONE);
 		groupMsg.setVisibility(VISIBLE);
 		groupUnzip.setVisibility(GONE);
 		tvProgress.setText("0%");
 	}
 	
 	public void setLoaderMsgLoading(){
 		LogUtil.e(TAG, "setLoaderMsgLoading", ISLOG);
 		setVisibility(View.VISIBLE);
 		groupMsg.setVisibility(VISIBLE);
 		groupUnzip.setVisibility(GONE);
 	}
 	
 	public void setLoaderMsgUnZiping(){
 		LogUtil.e(TAG, "setLoaderMsgUnZiping", ISLOG);
 		setVisibility(View.VISIBLE);
 		groupMsg.setVisibility(GONE);
 		groupUnzip.setVisibility(VISIBLE);
 	}
 	
 	public void initViewByStatus(StatusType status){
 		LogUtil.e(TAG, "initViewByStatus", ISLOG);
 		initView();
 		// Statuses with no case, such as Read or DownLoad, leave the overlay hidden by initView.
 		// Unzip and page caching share the unzip group, whose text is later filled by
 		// setUnzipProgress or setCachePageProgress.
 		switch(status){
 		case StatusType_Loading:
 			setLoaderMsgLoading();
 			break;
 		case StatusType_Update_Loading:
 			setLoaderMsgLoading();
 			break; 
 		case StatusType_UnZiping://解压中
 		case StatusType_cachepage://正在缓存页码
 			setLoaderMsgUnZiping();
 			break;
 		}
 	}
 	
 	public void setUpdateProgress(final String name, final int receivedBytes, final int size,final long speed,final String str){
 		// str arrives as a bare number, so a str of "42" shows "42%". Speed and total size are
 		// formatted through Utils.
 		tvProgress.setText(str+"%");
 		tvSpeed.setText(""+Utils.getDownLoadSpeed(speed));
 		tvFileSize.setText(""+Utils.getEbookSizeMb(size));
 	}
 	
 	public void setUnzipProgress(String str){
 		tvUnzipProgress.setText(str+"%");
 	}
 	
 	public void setCachePageProgress(int total,int page){
 		// Shown as page/total, so page 3 of 120 reads "3/120", in the same text the unzip percent
 		// uses.
 		tvUnzipProgress.setText(page+"/"+total);
 	}
 	
 	public void resetView(){
 		// Only hides the overlay. The texts keep their last values until initViewByStatus calls
 		// initView.
 		setVisibility(View.GONE);
 	}
 	
}
