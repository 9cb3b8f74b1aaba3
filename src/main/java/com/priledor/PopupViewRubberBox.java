/*
 * Shows an eraser popup below an anchor view: a grid of stroke sizes and a clear-all button,
 * rebuilt with a fresh view and window on every showPopupView call. Each call reloads the saved
 * eraser settings and marks the grid cell whose index equals their size field. A cell tap writes
 * that index into the in-memory item, passes the tap to the caller and redraws the grid. The
 * clear-all button dismisses the window, then calls the caller's click listener, and any dismissal
 * is reported through the dismiss listener.
 */
package com.priledor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrarix.SharedPreferencesHandler;
import com.model.Defines;
import com.model.data.PaletteRubberItem;
import com.util.ContentAdapter;
import com.util.StaticGridView;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.util.ArrayList;

public class PopupViewRubberBox {
	public static final int TypeTop = 0;
	public static final int TypeBottom = 1;
	PopupWindow mPopupWindow;
	PopupWindow.OnDismissListener mOnDismissListener;
	AdapterView.OnItemClickListener mOnItemClickListener;
	View.OnClickListener mOnClickListener;
	Context mContext;
	int mType;
	View mView;
	View mConvertView;
	ListView mListView;
	PopupViewNotify.ListviewAdapter mListviewAdapter;
	// 橡皮擦
	StaticGridView mGridviewStroke;
	/**
	 * Reloaded from SharedPreferences on every show; its size field holds a grid index, not a dp
	 * value.
	 */
	PaletteRubberItem mPaletteRubberItem;
	ContentAdapter mPaletteStrokeAdapter;
	/**
	 * Loaded once and kept across shows; the grid has one cell per entry, in list order.
	 */
	ArrayList<Integer> mPaletteSizeList;
	ViewPalette mViewPalette;
	boolean isOutsideTouchable = true;

	public PopupViewRubberBox(Context context) {
		mContext = context;
		isOutsideTouchable = true;
	}
	
	public PopupViewRubberBox(Context context, boolean isOutsideTouchable) {
		mContext = context;
		this.isOutsideTouchable = isOutsideTouchable;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}

	public void setOnItemClickListeners(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}
	
	public void setClearAllListeners(View.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	public void showPopupView(Context context, View containerView, int type) {
		this.mView = containerView;
		this.mType = type;
		
		mPaletteRubberItem = SharedPreferencesHandler.getPaletteRubber(context);
		if (mPaletteSizeList == null)
			mPaletteSizeList = Defines.getPaletteSizeList();
		mConvertView = ViewGroup.inflate(context, R.layout.view_rubber_box, null);
		mGridviewStroke = (StaticGridView) mConvertView.findViewById(R.id.gridview_stroke);
		mGridviewStroke.setAdapter(mPaletteStrokeAdapter = new ContentAdapter() {
			@Override
			public int getCount() { 
				return mPaletteSizeList.size(); 
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = ViewGroup.inflate(mContext, R.layout.view_palette_gridstrokecell, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(mContext, 90), 
							Utils.dipToPixels(mContext, 40)));
				}
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) convertView.findViewById(R.id.view_stroke).getLayoutParams();
				// Each entry is a size in dp; for example, an entry of 10 makes the stroke view
				// 10dp square inside its 90 by 40dp cell.
				params.width = params.height = Utils.dipToPixels(mContext, mPaletteSizeList.get(position));
				convertView.findViewById(R.id.view_stroke).setLayoutParams(params);
				
				// The border is a fixed 40dp centered square. Cells are recycled, so its
				// visibility is set both ways, shown only on the cell matching the stored size
				// index.
				FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) convertView.findViewById(R.id.view_border).getLayoutParams();
				params1.width = params1.height = Utils.dipToPixels(mContext, 40);
				params1.gravity = Gravity.CENTER;
				convertView.findViewById(R.id.view_border).setLayoutParams(params1);
				convertView.findViewById(R.id.view_border).setVisibility((mPaletteRubberItem.size == position) ? View.VISIBLE : View.GONE);
				return convertView;
			}
		});
		mGridviewStroke.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the in-memory item changes here; after the tap is passed on, the refresh
				// moves the border to the new cell.
				mPaletteRubberItem.size = position;
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(parent, view, position, id);
				if (mPaletteStrokeAdapter != null)
					mPaletteStrokeAdapter.notifyDataSetChanged();
			}
		});
		mConvertView.findViewById(R.id.group_rubber_clear).setOnClickListener(new View.OnClickListener() {	// clear all
			public void onClick(View v) {
				mPopupWindow.dismiss();
				if (mOnClickListener != null)
					mOnClickListener.onClick(v);
			}
		});	
		// The window is a fixed 105 by 330dp. Only types 4 and 5 set a background; any other type
		// is shown without one.
		mPopupWindow = new PopupWindow(mConvertView, Utils.dipToPixels(mContext, 105), Utils.dipToPixels(mContext, 330));
		// A false constructor flag leaves the window unfocused and lets touches outside it reach
		// the views beneath.
		mPopupWindow.setFocusable(isOutsideTouchable);
		mPopupWindow.setOutsideTouchable(isOutsideTouchable);
		switch (type) {
		case 4:
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_canvas_wbrubber));
			break;
		case 5:
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_canvas));
			break;
		}

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (mOnDismissListener != null)
					mOnDismissListener.onDismiss();
			}
		});
		// Placed 25dp left of and 2dp below the anchor's bottom-left corner.
		mPopupWindow.showAsDropDown(containerView, -Utils.dipToPixels(mContext, 25), Utils.dipToPixels(mContext, 2));
		mPopupWindow.update();
	}
	
	/**
	 * False before the first show; afterwards it reflects only the newest window.
	 */
	public boolean isShown(){
		if(mPopupWindow != null){
			return mPopupWindow.isShowing();
		}
		return false;
	}

	public void disMiss(){
		if(isShown()){
			mPopupWindow.dismiss();
		}
	}
}
