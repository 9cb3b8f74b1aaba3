/*
 * Shows a notification popup anchored near the top-right corner of the window that holds a given
 * view.
 */
package com.priledor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class PopupViewClassroomNotify {

	Context mContext;
	PopupWindow mPopupWindow;

	public PopupViewClassroomNotify(Context context){
		this.mContext = context;
	}

	/**
	 * Builds a new 300 dp wide popup on each call; it takes focus, and a touch outside dismisses
	 * it.
	 */
	public void showPopupView(Context context,View view,int style){

		//	加载要显示的 popupwindow 布局
		View contentView = ViewGroup.inflate(context,R.layout.view_popup_classroom_notify, null);

		//	创建popupwindow，指定宽，高
		mPopupWindow = new PopupWindow(contentView, Utils.dipToPixels(mContext, 300), ViewGroup.LayoutParams.WRAP_CONTENT);

		mPopupWindow.setFocusable(true);//使PopupWindow获取焦点
		mPopupWindow.setOutsideTouchable(true);//在PopupWindow外部触摸将PopupWindow dismiss

		//		设置 PopupWindow 背景
		mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.cm_popup));

		// Style 0 places it 150 dp below the top, any other value 100 dp; both sit 5 dp from the
		// right edge.
		if(style == 0){
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, Utils.dipToPixels(mContext, 5), Utils.dipToPixels(mContext, 150));
		}else{
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, Utils.dipToPixels(mContext, 5), Utils.dipToPixels(mContext, 100));
		}

	}


}
