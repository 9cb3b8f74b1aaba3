/*
 * Shows a centred dialog describing an updated e-book and offering close, read and download
 * actions. The constructor inflates view_ebookupdate, sizes the window and wires the three buttons
 * once. setEbookObj then fills in the series, title, module, update text and cover for one book.
 * Reading goes through DataLoader with the last read page saved for that book, while downloading
 * is handed to the listener given to setDownloadListener, so both setters should run before show.
 * Every button closes the dialog after its action.
 */
package com.priledor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

public class EbookUpdateDialog {
	
	Context mContext;
	Dialog mDialog = null;
	
	View mContentView;
	EBookBean eBookBean;
	
	/**
	 * Called by the download button with the tapped view; it is only read on click, so it can be
	 * set or replaced at any time before that.
	 */
	View.OnClickListener mOnClickListener;
	
	public EbookUpdateDialog(Context context){
		mContext = context;
		initView(context);
	}
	
	/**
	 * A null book is stored but leaves the earlier texts and cover in place; the read button then
	 * just closes the dialog.
	 */
	public void setEbookObj(EBookBean book){
		eBookBean = book;
		if(eBookBean == null)
			return;
		((TextView)mContentView.findViewById(R.id.textview_series)).setText(eBookBean.ebookseriesname);
		((TextView)mContentView.findViewById(R.id.textview_ebookname)).setText(eBookBean.ebookname);
		((TextView)mContentView.findViewById(R.id.textview_modulename)).setText(eBookBean.ebookmodulename);
		((TextView)mContentView.findViewById(R.id.textview_updatedetail)).setText(eBookBean.ebookupdatemessage);
		
		((TextView)mContentView.findViewById(R.id.textview_series)).getPaint().setFakeBoldText(true);
		((TextView)mContentView.findViewById(R.id.textview_ebookname)).getPaint().setFakeBoldText(true);
		((TextView)mContentView.findViewById(R.id.textview_modulename)).getPaint().setFakeBoldText(true);
		// The cover loads through Universal Image Loader using the shared list background display
		// options.
		ImageLoader.getInstance().displayImage(eBookBean.ebookcover2url,
				((ImageView)mContentView.findViewById(R.id.imgview)),ImageLoaderConfigs.displayImageOptionsListBg);
	}
	public void setDownloadListener(View.OnClickListener listener){
		mOnClickListener = listener;
	}
	
	@SuppressLint("InflateParams")
	private void initView(final Context context){

		mContentView = LayoutInflater.from(context).inflate(R.layout.view_ebookupdate,null);

		mDialog = new Dialog(context, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Window win = mDialog.getWindow();
		win.setWindowAnimations(R.style.main_menu_animstyle);
		win.setGravity(Gravity.CENTER);

		// 一些必须的初始化属性值
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.x = 0; 			// 新位置X坐标
		lp.y = -1; 			// 新位置Y坐标
		// 550 dp converted to pixels for the current screen; the height follows the content.
		lp.width = Utils.dipToPixels(context,550f); 		// 宽度
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
		lp.gravity = Gravity.CENTER;
		mDialog.onWindowAttributesChanged(lp);
		mDialog.setCanceledOnTouchOutside(false);

		mContentView.findViewById(R.id.view_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
	      mContentView.findViewById(R.id.textview_read).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Opens the book at the page saved under its ebookcode.
	            	if (eBookBean != null)
	            		DataLoader.getInstance().enterEBook(context, eBookBean, SharedPreferencesHandler.getLastReadPage(mContext, eBookBean.ebookcode));
	            	cancel();
	            }
	        });
	      
	      mContentView.findViewById(R.id.textview_download).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mOnClickListener.onClick(v);
	            	cancel();
	            }
	        });
	}

	public void show(){
		
		// Closing first means a call while already visible hides and shows the dialog again
		// instead of doing nothing.
		cancel();
		
		if (mDialog != null && (!mDialog.isShowing())) {
			mDialog.show();
		}
	}
	public void cancel(){
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}
}
