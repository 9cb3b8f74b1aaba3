/*
 * Provides the per-book action button. Depending on the book's status it shows a download/update
 * icon (vLoad) or a circular progress ring (vPro), and it starts or cancels downloads through the
 * Loader singleton. initViewByStatus sets mStatusType and eBookBean, which the click handlers
 * read, so that call must come first. After acting on a tap, the handlers notify the owner through
 * LodingIconOnClickListener. Loader events then move the view through initLoading, updateProgress,
 * the unzip methods and initViewFinish, while resetOperateView brings back the download or update
 * icon after a cancel.
 */
package com.priledor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.model.Defines;
import com.model.Loader;
import com.model.StatusType;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.HashMap;

public class BookListOperationView extends FrameLayout {
	private static final String TAG = "BookListOperationView";
	private static final boolean ISLOG = true;
	 /**
	  * These callbacks fire after this view has already acted on a tap: downLoad after a download
	  * starts, update after an update download starts, and stopLoading after the loader is closed.
	  */
	 public  interface LodingIconOnClickListener{
		public boolean stopLoading();
		public boolean downLoad();
		public boolean update();
		public boolean deleteBook();
	}
	Context mContext;
	public View mConvertView;
	public View  vPro;
    private EBookBean eBookBean;
	public ImageView vLoad;
 	public CircleProgressBar mCircleProgressBar;
 	HashMap<Integer, Integer> mDeleteMap; 
    int mDeletePosition = 0 ;
    /**
     * Created on the first Update tap and reused after that. Its listener reads this view's fields
     * when clicked, so it always uses the current eBookBean.
     */
    EbookUpdateDialog mEbookUpdateDialog;
  	public StatusType mStatusType;
  	 public LodingIconOnClickListener lodingIconOnClickListener;
  	 ProgressDialog mProgressDialog ;
 	public BookListOperationView(Context context) {
         super(context);
         initConvertView(context);
     }
  	
     public void setLodingIconOnClickListener(LodingIconOnClickListener lodingIconOnClickListener){
    	 this.lodingIconOnClickListener = lodingIconOnClickListener;
     }
     
     
 	public BookListOperationView(Context context, AttributeSet attrs) {
         super(context, attrs);
         initConvertView(context);
     }

 	/**
 	 * Must run before any tap, because the click handlers switch on mStatusType and read
 	 * eBookBean; switching on a null status throws NullPointerException.
 	 */
 	public void initViewByStatus(EBookBean eBookBean , StatusType status){
    	 this.mStatusType = status;
    	 this.eBookBean = eBookBean;
    	 initViewState(status);
     }
 	
 	public void initConvertView(Context context) {
         mContext = context;
         mConvertView = ViewGroup.inflate(mContext, R.layout.view_booklistoperation, null);
         FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        		 FrameLayout.LayoutParams.MATCH_PARENT ,
        		Gravity.CENTER); 
         addView(mConvertView, layoutparams);
         
         vLoad = (ImageView) mConvertView.findViewById(R.id.view_download);
         vPro = mConvertView.findViewById(R.id.group_progress);
         mCircleProgressBar = (CircleProgressBar)mConvertView.findViewById(R.id.view_circleprogressbar);
         // The scale of 100 is only the starting one: updateProgress rescales the ring to byte
         // counts, and initViewUnZip rescales it to 1.
         mCircleProgressBar.setMaxProgress(100);
         mCircleProgressBar.setCircleColor(Color.parseColor("#f2f2f2"));
         
         vLoad.setOnClickListener(new OnClickListener() {

 			@Override
 			public void onClick(View v) {

 				LogUtil.e(TAG, "vLoad ::" + mStatusType, ISLOG);
 				// Only DownLoad and Update respond. In any other state, such as Read or Loading,
 				// tapping the icon does nothing.
 				switch (mStatusType) {
                 case StatusType_DownLoad: {
 					LogUtil.e(TAG, "StatusType_DownLoad", ISLOG);
 					// The checks run in order, first network and then the limit on active loads.
 					// Each failure shows a message dialog and starts no download.
 					if (!Utils.isInternetAvaiable(mContext)) {
 						Defines.showMsgDialog(mContext,R.string.internet_avaiable_false);
 						return ;
 					}
 					
 					if(Loader.getInstance().isOutnumberLoaderMax()){
 						Defines.showMsgDialog(mContext,R.string.ebook_download_listmax);
						return ;
					}
 					// The hosting Context must implement Loader.LoaderTaskListener, or this cast
 					// throws ClassCastException. The book's file URL, code and update time
 					// describe the download.
 					Loader.getInstance().startDownLoad((Loader.LoaderTaskListener)mContext, mContext, eBookBean.ebookfileurl, eBookBean.ebookcode ,eBookBean.ebookupdatetime );
 					
					// Unlike the update path, this branch leaves mStatusType at DownLoad.
					if(lodingIconOnClickListener!=null){
						lodingIconOnClickListener.downLoad();
					}
 					break;
 				}
 				case StatusType_Update:
 					if(mEbookUpdateDialog == null){
 						mEbookUpdateDialog = new EbookUpdateDialog(mContext);
 			 			mEbookUpdateDialog.setDownloadListener(new OnClickListener() {
 							
 			 				@Override
 							public void onClick(View arg0) {
 			 					
 			 					if (!Utils.isInternetAvaiable(mContext)) {
 			 						Defines.showMsgDialog(mContext,R.string.internet_avaiable_false);
 			 						return ;
 			 					}
 			 					if(Loader.getInstance().isOutnumberLoaderMax()){
 			 						Defines.showMsgDialog(mContext,R.string.ebook_download_listmax);
 			 						return ;
 			 					}
 			 					Loader.getInstance().startDownLoad((Loader.LoaderTaskListener)mContext, mContext, eBookBean.ebookfileurl, eBookBean.ebookcode, eBookBean.ebookupdatetime );
 			 					// The status changes only after the download has started, so a
 			 					// failed check leaves the view in Update.
 			 					mStatusType  = StatusType.StatusType_Update_Loading;
 			 					
 			 			 		if(lodingIconOnClickListener!=null){
 			 						lodingIconOnClickListener.update();
 			 					}
 			 				}
 						});
 					}
		 			// The book is set on every show, so the reused dialog always displays the
		 			// current book.
		 			mEbookUpdateDialog.setEbookObj(eBookBean);
		 			mEbookUpdateDialog.show();
	 			break;
 				default  :
 				break;
 				}

 			}
 		});
         
         vPro.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				
 				LogUtil.e(TAG, "vPro ::"+mStatusType,ISLOG);
				// Cancels by file URL, the same URL that was used to start the download. No status
				// changes here; the owner reacts through stopLoading.
				Loader.getInstance().closeLoader(eBookBean.getEbookfileurl());
				if(lodingIconOnClickListener!=null){
					lodingIconOnClickListener.stopLoading();
				}
 			}
 		});
         
        mConvertView.findViewById(R.id.group_delete).setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 			}
 		});
	}
 	
 	/**初始化正在下载状态*/
 	public void initLoading() {
 		// INVISIBLE rather than GONE keeps the icon's layout space while the ring is shown.
 		vLoad.setVisibility(View.INVISIBLE);
 		vPro.setVisibility(View.VISIBLE);
 		// Re-enabled because initViewUnZip and startUnzip disable it. While enabled, a tap on the
 		// ring cancels the download.
 		vPro.setEnabled(true);
 	}
 	
 	/**完成状态*/
 	public void initViewFinish(){
 		// Setting Read turns later vLoad taps into no-ops, because the click switch has no Read
 		// case.
 		mStatusType = StatusType.StatusType_Read;
 		vLoad.setVisibility(View.INVISIBLE);
 		vPro.setVisibility(View.INVISIBLE);
 	}
 	
 	/**正在解压*/
 	public void startUnzip(){
 		// Disables both controls so the user cannot tap either one while unzipping. Unlike
 		// initViewUnZip, it leaves visibility and the ring unchanged.
 		vPro.setEnabled(false);
 		vLoad.setEnabled(false);
 		mStatusType = StatusType.StatusType_UnZiping;
 	}
 	
 	/**初始化正常*/
 	public void resetOperateView(){
		// Both branches hide the ring, show the icon and rewrite mStatusType, so the next tap
		// takes the matching Update or DownLoad path.
		int icon = R.drawable.bs_download;
		 // states with ordinal 7 and 9 fall back to the update icon, all others to download
		 switch (mStatusType.ordinal()) {
 	     case 7:
 	     case 9:{
 	    	 icon = R.drawable.bs_update;
 	    	 mStatusType = StatusType.StatusType_Update;
				vPro.setVisibility(View.INVISIBLE);
				vLoad.setVisibility(View.VISIBLE);
				vLoad.setImageResource(icon);
 	     	break;
 	     }
 	     default:{
 	    	 icon = R.drawable.bs_download;
				mStatusType = StatusType.StatusType_DownLoad;
			vPro.setVisibility(View.INVISIBLE);
			vLoad.setVisibility(View.VISIBLE);
			vLoad.setImageResource(icon);
 	 	    	break;
 	     }
 	  	}
 	}
 	/**根据当前状态 更新显示 */
 	public void initViewState(final StatusType status) {
 		// Starts from the pause icon, with the icon visible and enabled and the ring hidden; each
 		// case changes only what differs. The final setImageResource applies the chosen icon even
 		// when it stays hidden.
 		int icon = R.drawable.bs_pause;
    	 vPro.setVisibility(View.INVISIBLE);
    	 vLoad.setVisibility(View.VISIBLE);
    	 vPro.setEnabled(true);
    	 vLoad.setEnabled(true);
     	switch (status) {
         case StatusType_DownLoad:
       	 case StatusType_Wait : {
					icon = R.drawable.bs_download;
				break;
 	     }
 	     case StatusType_Read:
 	    	 icon = R.drawable.bb_eraser;
 	    	 vLoad.setVisibility(View.INVISIBLE);
 	    	 break;
         case StatusType_Update: {
        	 vLoad.setEnabled(true);
					icon = R.drawable.bs_update;
 	     }
 	     	break;
 	     // Unzip and page caching show a full, disabled ring through initViewUnZip, so the user
 	     // cannot cancel at this stage.
 	     case StatusType_UnZiping:
 	     case StatusType_cachepage:
 	    	 initViewUnZip();
 	    	 break;
       	 // When called through initViewByStatus, mStatusType already holds this value; when
       	 // initViewState is called directly, these assignments are what set it.
       	 case StatusType_Loading: {
					mStatusType = StatusType.StatusType_Loading;
				vPro.setVisibility(View.VISIBLE);
				vLoad.setVisibility(View.INVISIBLE);
 	     	break;
 	     }
       	 case StatusType_Update_Loading: {
 					mStatusType = StatusType.StatusType_Update_Loading;
 				vPro.setVisibility(View.VISIBLE);
 				vLoad.setVisibility(View.INVISIBLE);
 	     	break;
 	     }
 	     default:
 	    	 icon = R.drawable.bs_download;
 	 	    	break;
 	     }
     	vLoad.setImageResource(icon);
 	}
 	
 	/**初始化解压*/
 	public void initViewUnZip() {
 		// Max and progress both set to 1 draw a full ring, because unzipping is not shown as a
 		// fraction here.
 		mCircleProgressBar.setMaxProgress(1);
 		mCircleProgressBar.setProgress(1);
 		vLoad.setVisibility(View.INVISIBLE);
 		vPro.setVisibility(View.VISIBLE);
 		vPro.setEnabled(false);
 	}
 	/**更新下载进度**/
 	public void updateProgress(final String name, final int receivedBytes, final int size,final long speed,final String str) {
 		// The ring is scaled to raw bytes, so 3,000 of 12,000 received shows a quarter ring.
 		mCircleProgressBar.setMaxProgress(size);
 		mCircleProgressBar.setProgress(receivedBytes);
 	}
 	
 	public void setUnzipPregress(String str){
 		
 	}
 	public void setCachePagePregress(int page,int total){
 		
 	}
}
