/*
 * Shows a small blocking progress dialog whose text the caller updates through setProgress. The
 * view is inflated in the constructor, so progress can be set before or after show, and the dialog
 * stays up until cancel is called.
 */
package com.priledor;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class ExtraPDFDialog {

	private Context mContext;
	private Dialog mDialog;
	private View mContentView;
	
	
	public ExtraPDFDialog(final Context context)
	{
		mContext = context;
		initView(context);
	}

	private void initView(final Context context) {

		mContentView = LayoutInflater.from(context).inflate(R.layout.view_extrapdf_loadview,null);
	
		mDialog = new Dialog(context, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Window win = mDialog.getWindow();
		win.setWindowAnimations(R.style.main_menu_animstyle);
		win.setGravity(Gravity.CENTER);

		// 一些必须的初始化属性值
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.x = 0; 			// 新位置X坐标
		lp.y = -1; 			// 新位置Y坐标
		// A square of 130 dp on each side, converted to pixels.
		lp.width = Utils.dipToPixels(context, 130);		// 宽度
		lp.height = Utils.dipToPixels(context, 130);// 高度
		lp.gravity = Gravity.CENTER;
		mDialog.onWindowAttributesChanged(lp);
		// Neither the back key nor an outside touch closes it; the owner must call cancel when the
		// work ends.
		mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        
	}
	
	/**
	 * Writes the given text, for example "45%", straight into textview_progress.
	 */
	public void setProgress(String progress)
	{
		if(mContentView != null)
			((TextView)mContentView.findViewById(R.id.textview_progress)).setText(progress);
	}

	public void show() {
		
		cancel();
		
		if (mDialog != null && (!mDialog.isShowing())) {
			mDialog.show();
		}
	}

	public void cancel() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}
	
	public interface OnItemSelectListener {
		public void onItemClick(int pos);
	} 
	
}
