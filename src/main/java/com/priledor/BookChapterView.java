/*
 * Builds one grid cell for an e-book. It inflates a layout holding the title, an operation control
 * (BookListOperationView) and a load-message overlay (BookListGridLoaderMsgView), and passes state
 * changes and progress updates on to those two children. initView must run first, because it
 * stores the book and status and installs the listeners. Loader events then arrive through the
 * loading, unzip and progress methods, and end in initFinishView or resetView. mStatusType is
 * shared with the operation listener and decides whether a tap opens the book.
 */
package com.priledor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.StatusType;
import com.util.LogUtil;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

public class BookChapterView extends LinearLayout {
	private static final String TAG = "BookChapterView";
	private static final boolean ISLOG = true;
	Context mContext;
 	View mConvertView;
 	public TextView tvBookName;
    private BookListOperationView bookListOperationView;
    private BookListGridLoaderMsgView bookListGridLoaderMsgView;
 	EBookBean eBookBean;
 	public StatusType mStatusType;
 	
 	public BookChapterView(Context context) {
         super(context);
         initConvertView(context);
     }

     public BookChapterView(Context context, AttributeSet attrs) {
         super(context, attrs);
         initConvertView(context);

     }
     /**
      * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
      * divider inside the inflated layout.
      */
     public void setBottomLines(int visibility){
    	 mConvertView.findViewById(R.id.view_lines).setVisibility(visibility);
     }
     public void setLoadMsgBg(int id){
     	 setBackgroundResource(id);
     }
     
 	private void initConvertView(Context context) {
         mContext = context;
         // Inflated with a null parent and then attached by addView, so the root gets the
         // MATCH_PARENT width and WRAP_CONTENT height set here instead of any root parameters from
         // the layout file.
         mConvertView = ViewGroup.inflate(mContext, R.layout.view_grid_page_book_item, null);
         LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		 LinearLayout.LayoutParams.WRAP_CONTENT); 
         addView(mConvertView, layoutparams);
         tvBookName = (TextView)mConvertView.findViewById(R.id.textview_name);
         bookListOperationView = (BookListOperationView) mConvertView.findViewById(R.id.group_operation);
         bookListGridLoaderMsgView = (BookListGridLoaderMsgView) mConvertView.findViewById(R.id.group_loadmsg);
         // The overlay starts hidden and appears only once a status or loader call asks for it.
         bookListGridLoaderMsgView.setVisibility(View.GONE);
         
 	}
 	
 	/**
 	 * Binds the cell to a book and must run before the cell is tapped or progress arrives, because
 	 * the children read the book and status stored here. Calling it again on a reused cell
 	 * replaces both listeners.
 	 */
 	public void initView(final EBookBean ebook , StatusType status) {
 		tvBookName.setText(ebook.ebookmodulename);
 		mStatusType = status ;
 		
 		bookListOperationView.initViewByStatus(ebook, status);
 		bookListGridLoaderMsgView.initViewByStatus(status);
 		
 		// These callbacks keep this cell's status in step with taps handled inside the operation
 		// view. Starting an update marks the cell as updating, and stopping a download hides the
 		// overlay.
 		bookListOperationView.setLodingIconOnClickListener(new BookListOperationView.LodingIconOnClickListener() {
			
			@Override
			public boolean update() {
				mStatusType = StatusType.StatusType_Update_Loading;
				return true;
			}
			
			@Override
			public boolean stopLoading() {
				LogUtil.e(TAG,"stopLoading",ISLOG);
				bookListGridLoaderMsgView.resetView();
				return true;
			}
			
			@Override
			public boolean downLoad() {
				return true;
			}
			
			@Override
			public boolean deleteBook() {
				return false;
			}
		});
 		
 		
 		// A tap opens the book only when the status is Read, resuming at the last page saved for
 		// the book's code. In every other state the tap does nothing.
 		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mStatusType == StatusType.StatusType_Read){
					DataLoader.getInstance().enterEBook(mContext, ebook, SharedPreferencesHandler.getLastReadPage(mContext, ebook.ebookcode));
				}
			}
		});
 	}
 	
 	public void initLoaderLoadingView(){
 		bookListOperationView.initLoading();
 		bookListGridLoaderMsgView.setLoaderMsgLoading();
 	}
 	
 	public void initUnzipView(){
 		bookListOperationView.initViewUnZip();
 		bookListGridLoaderMsgView.setLoaderMsgUnZiping();
 	}
 	
 	public void initFinishView(){
 		// Switching to Read here is what makes the tap-to-read listener from initView work.
 		mStatusType = StatusType.StatusType_Read;
 		bookListOperationView.initViewFinish();
 		bookListGridLoaderMsgView.resetView();
 		Log.e(TAG, "initFinishView ::");
 	}
 	
 	/**
 	 * Both children get the same values: the ring draws receivedBytes against size, and the
 	 * overlay prints str as a percentage together with the formatted speed and size.
 	 */
 	public void setUpdateProgress(String name, final int receivedBytes, final int size,final long speed,final String str){
 		bookListOperationView.updateProgress(name, receivedBytes, size, speed, str);
 		bookListGridLoaderMsgView.setUpdateProgress(name, receivedBytes, size, speed, str);
 	}
 	
 	public void setUnzipPregress(String str){
 		bookListOperationView.setUnzipPregress(str);
 		bookListGridLoaderMsgView.setUnzipProgress(str);
 	}
 	
 	/**
 	 * Only the overlay shows page caching, as a page/total text.
 	 */
 	public void setCachePagePregress(int total,int page){
 		bookListGridLoaderMsgView.setCachePageProgress(total,page);
 	}
 	
 	/**
 	 * Returns both children to their idle look. This cell's mStatusType is left unchanged, while
 	 * the operation view picks its own download or update status.
 	 */
 	public void resetView(){
 		bookListOperationView.resetOperateView();
 		bookListGridLoaderMsgView.resetView();
 	}
 	
}
