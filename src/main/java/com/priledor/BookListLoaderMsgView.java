/*
 * Draws the load-state panel for a book list row, in three modes. Before loading it shows a book
 * size label. While downloading it shows a message group with percent, speed, total size and a
 * rounded progress bar. While unzipping or caching pages it shows a decompress label with a full
 * bar. initViewByStatus picks the mode for a status, and updateProgress, setUnzipProgress and
 * cachePageProgress then write into it. mMaxTextView is reused: it holds the total size, the unzip
 * percent or the page counter, depending on the mode set last.
 */
package com.priledor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.model.StatusType;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class BookListLoaderMsgView extends FrameLayout {
	private static final String TAG = "BookListLoaderMsgView";
	Context mContext;
	View mConvertView;
	TextView mMaxTextView,mPercentTextView,mSpeedTextView;
	RoundCornerProgressBar mRoundCornerProgressBar;
	private TextView tvShowBookSize;
	
 	public BookListLoaderMsgView(Context context) {
         super(context);
         initConvertView(context);
     }

     public BookListLoaderMsgView(Context context, AttributeSet attrs) {
         super(context, attrs);
         initConvertView(context);

     }
 	private void initConvertView(Context context) {
         mContext = context;
         mConvertView = ViewGroup.inflate(mContext, R.layout.view_booklistloader, null);
         
         FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        		 FrameLayout.LayoutParams.MATCH_PARENT ,
        		Gravity.CENTER); 
         addView(mConvertView, layoutparams);
         
         mPercentTextView =  (TextView)mConvertView.findViewById(R.id.textview_percent);
         mMaxTextView =  (TextView)mConvertView.findViewById(R.id.textview_max);
         mSpeedTextView =  (TextView)mConvertView.findViewById(R.id.textview_speed);
         tvShowBookSize = (TextView)mConvertView.findViewById(R.id.textview_size);
         mRoundCornerProgressBar = (RoundCornerProgressBar)mConvertView.findViewById(R.id.view_progressbar);
 	}
 	
 	private void initView(){
 		mRoundCornerProgressBar.setProgress(0);
 		mPercentTextView.setText("0%");
 	}
 	/**
 	 * The caller supplies preformatted text. It is visible only after setLoaderMsgDowdLoad or
 	 * setLoaderMsgUnLaod shows the size label.
 	 */
 	public void setShowBookSize(String str){
 		tvShowBookSize.setText(str);
 	}
 	
 	/**
 	 * Hides the whole message group so only the size label remains. Centering mMaxTextView here
 	 * has no visible effect while its group is hidden.
 	 */
 	public void setLoaderMsgDowdLoad(){//显示书本大小
 		tvShowBookSize.setVisibility(View.VISIBLE);
 		mConvertView.findViewById(R.id.group_msg).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_decompress).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_percent).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_speed).setVisibility(View.GONE);
 		mMaxTextView.setGravity(Gravity.CENTER);
 	}
 	
 	/**
 	 * Lighter than setLoaderMsgDowdLoad: it only hides the message group and shows the size label,
 	 * leaving the inner children as the last mode set them.
 	 */
 	public void setLoaderMsgUnLaod(){
 		mConvertView.findViewById(R.id.group_msg).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_size).setVisibility(View.VISIBLE);
 	} 
 	/**显示 正在解压*/
 	public void setLoaderMsgUnZiping(){
 		mConvertView.findViewById(R.id.group_msg).setVisibility(View.VISIBLE);
 		mConvertView.findViewById(R.id.textview_decompress).setVisibility(View.VISIBLE);
 		mConvertView.findViewById(R.id.textview_size).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_percent).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_speed).setVisibility(View.GONE);
 		mMaxTextView.setGravity(Gravity.CENTER);
 		mMaxTextView.setVisibility(View.VISIBLE);
 		// Max and progress both set to 1 fill the bar completely, because unzip progress is
 		// reported as text rather than through the bar.
 		mRoundCornerProgressBar.setMax(1);
 		mRoundCornerProgressBar.setProgress(1);
 		// mMaxTextView now carries the unzip percent and starts at 0% until setUnzipProgress or
 		// cachePageProgress overwrites it.
 		mMaxTextView.setText("0%");
 	}
 	
 	/**显示 正在下载*/
 	public void setLoaderMsgLoading(){
 		Log.e(TAG, "setLoaderMsgLoading");
 		mConvertView.findViewById(R.id.group_msg).setVisibility(View.VISIBLE);

 		mConvertView.findViewById(R.id.textview_speed).setVisibility(View.VISIBLE);
 		mConvertView.findViewById(R.id.textview_percent).setVisibility(View.VISIBLE);
 		mConvertView.findViewById(R.id.textview_size).setVisibility(View.GONE);
 		mConvertView.findViewById(R.id.textview_decompress).setVisibility(View.GONE);

 		// Left-aligned during download, while the size and unzip modes center it.
 		mMaxTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
 	}
 	
 	public void setUnzipProgress(String str){
 		mMaxTextView.setText(str+"%");
 	}
 	
 	public void updateProgress(final String name, final int receivedBytes, final int size,final long speed,final String str){
 		mPercentTextView.setText(str+"%");
 		mSpeedTextView.setText(""+Utils.getDownLoadSpeed(speed));
 		mMaxTextView.setText(""+Utils.getEbookSizeMb(size));
 		// The bar is scaled to raw byte counts, apart from the str percent text. For example, size
 		// 2,000,000 with receivedBytes 500,000 draws a quarter-full bar.
 		mRoundCornerProgressBar.setMax(size);
 		mRoundCornerProgressBar.setProgress(receivedBytes);
    }
 	
 	/**更新当前显示状态*/
 	public void initViewByStatus(StatusType status){
 		// Read and DownLoad both show the size label, Update shows it through the lighter
 		// setLoaderMsgUnLaod, and unzip and page caching share one layout. Any other status, such
 		// as Update_Loading, changes nothing.
 		switch(status){
 		case StatusType_Read:
 			setLoaderMsgDowdLoad();
 			break;
 		case StatusType_DownLoad:
 			setLoaderMsgDowdLoad();
 			break;
 		case StatusType_Update:
 			setLoaderMsgUnLaod();
 			break;
 		case StatusType_Loading:
 			setLoaderMsgLoading();
 			break; 
 		case StatusType_UnZiping://解压中
 		case StatusType_cachepage://正在缓存页码
 			setLoaderMsgUnZiping();
 			break;
 		}
 	}
 	
 	public void cachePageProgress(int total, int page) {
 		// The page counter replaces the unzip percent in the same text, for example "12/300".
 		mMaxTextView.setText(page+"/"+total);
	}
 	
 	public void resetView(){
 		// Resetting means returning to the not-loaded look with the size label shown.
 		setLoaderMsgUnLaod();
 	}
}
