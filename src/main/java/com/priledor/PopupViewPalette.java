/*
 * Shows a palette popup dropped below an anchor view, building a fresh content view and a fresh
 * PopupWindow on every showPopupView call. Type 6 uses a RecordVideoPaletteView built from the
 * toolbox item, and other types use a ViewPalette styled by the type. The type then picks the
 * window's size, background and drop-down offsets. The touch flag fixed at construction sets both
 * focus and outside touch on each window, and isShown and disMiss act on the latest window.
 */
package com.priledor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.model.data.toolbox.ToolboxBase;
import com.model.data.toolbox.ToolboxItem;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.RecordVideoPaletteView;

public class PopupViewPalette {
	PopupWindow mPopupWindow;
	PopupWindow.OnDismissListener mOnDismissListener;
	AdapterView.OnItemClickListener mOnItemClickListener;
	Context mContext;
	int mType;
	View mView, mViewPalette;
	String[] mNotifyList;
	View mConvertView;
	ListView mListView;
	PopupViewNotify.ListviewAdapter mListviewAdapter;
	boolean isOutsideTouchable = true;
	/**
	 * Handed to each new palette view; for type 6 it must be a ToolboxItem, since it is cast
	 * before use.
	 */
	private ToolboxBase mToolboxItem;
	
	public PopupViewPalette(Context context, ToolboxBase toolboxItem) {
		mContext = context;
		mToolboxItem = toolboxItem;
		isOutsideTouchable = true;
	}
	
	public PopupViewPalette(Context context, boolean isOutsideTouchable, ToolboxBase toolboxItem) {
		mContext = context;
		mToolboxItem = toolboxItem;
		this.isOutsideTouchable = isOutsideTouchable;
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}
	
	public void setOnItemClickListeners(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}
	
	public void showPopupView(Context context, View containerView, int type) {
		this.mView = containerView;
		this.mType = type;
		// Type 6 shows a new RecordVideoPaletteView, every other type a new ViewPalette.
		if (type == 6) {
			mViewPalette = new RecordVideoPaletteView(mContext, (ToolboxItem) mToolboxItem);
			((RecordVideoPaletteView)mViewPalette).setPaletteStyle(mContext);
		}
		else {
			mViewPalette = new ViewPalette(mContext, mToolboxItem);
			((ViewPalette) mViewPalette).setPaletteStyle(mContext, type);
		}
		
		// Sizes in dp: types 0 and 3 are 440 by 250, type 1 wraps its width at 250 high, type 2 is
		// 249 by 250 and type 6 is 360 by 220. Any other type builds no window here, so
		// mPopupWindow keeps what the last call left.
		switch (type) {
		case 0:
			mPopupWindow = new PopupWindow(mViewPalette, Utils.dipToPixels(mContext, 440), Utils.dipToPixels(mContext, 250));
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_canvas_pen));
			break;
		case 1:
			mPopupWindow = new PopupWindow(mViewPalette, ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dipToPixels(mContext, 250));
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_canvas_pen));
			break;
		case 2:
			mPopupWindow = new PopupWindow(mViewPalette, Utils.dipToPixels(mContext, 249), Utils.dipToPixels(mContext, 250));
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_canvas_wb));
			break;
		case 3:
			mPopupWindow = new PopupWindow(mViewPalette, Utils.dipToPixels(mContext, 440), Utils.dipToPixels(mContext, 250));
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_canvas_wb));
			break;
		case 6:
			mPopupWindow = new PopupWindow(mViewPalette, Utils.dipToPixels(mContext, 360), Utils.dipToPixels(mContext, 220));
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_flipclassroom_palette));
		}
		// With a false flag the window takes no focus and touches outside it go to the views
		// beneath.
		mPopupWindow.setFocusable(isOutsideTouchable);
		mPopupWindow.setOutsideTouchable(isOutsideTouchable);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (mOnDismissListener != null)
					mOnDismissListener.onDismiss();
			}
		});

		// The negative x offsets place most of the window left of the anchor: a 249dp type 2
		// window shifts 190dp left and a 440dp type 3 window 386dp left. Type 6 instead moves 65dp
		// right and 55dp up, over the anchor.
		switch (type) {
		case 0:
		case 1:
			mPopupWindow.showAsDropDown(containerView, -Utils.dipToPixels(mContext, 5), Utils.dipToPixels(mContext, 2));
			break;
		case 2:
			mPopupWindow.showAsDropDown(containerView, -Utils.dipToPixels(mContext, 190), Utils.dipToPixels(mContext, 2));
			break;
		case 3:
			mPopupWindow.showAsDropDown(containerView, -Utils.dipToPixels(mContext, 386), Utils.dipToPixels(mContext, 2));
			break;
		case 6:
			mPopupWindow.showAsDropDown(containerView, Utils.dipToPixels(mContext, 65), -Utils.dipToPixels(mContext, 55));
			break;
		}
		mPopupWindow.update();
	}

	/**
	 * False before the first show; after later shows only the newest window is checked.
	 */
	public boolean isShown(){
		if(mPopupWindow != null){
			return mPopupWindow.isShowing();
		}
		return false;
	}

	/**
	 * Does nothing when no window is showing, so repeated calls are harmless.
	 */
	public void disMiss(){
		if(isShown()){
			mPopupWindow.dismiss();
		}
	}
}
