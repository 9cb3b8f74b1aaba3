/*
 * Shows an eraser-size popup anchored to a given view. The three setters store listeners that are
 * read only when their events happen. showPopupView reads the saved PaletteRubberItem, builds a
 * grid of size dots with the saved index outlined, and opens a focusable PopupWindow. Picking a
 * size stores its index back to preferences, forwards the click, redraws the grid and sends
 * message 18. The clear-all group closes the popup and then calls its listener.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorrarix.SharedPreferencesHandler;
import com.model.Defines;
import com.model.MessageManager;
import com.model.data.PaletteRubberItem;
import com.util.ContentAdapter;
import com.util.StaticGridView;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.util.ArrayList;

public class RecordVideoRubberView {
	StaticGridView mGridviewStroke;
	ContentAdapter mPaletteStrokeAdapter;
	ArrayList<Integer> mPaletteSizeList;
	PopupWindow mPopupWindow;
	PopupWindow.OnDismissListener mOnDismissListener;
	AdapterView.OnItemClickListener mOnItemClickListener;
	View.OnClickListener mOnClickListener;
	PaletteRubberItem mPaletteRubberItem;
	Context mContext;
	View mView;

	View mConvertView;

	public RecordVideoRubberView(Context context){
		this.mContext = context;
	}
 
	/**
	 * Read only when the popup closes, through the wrapper set in showPopupView, so it can be set
	 * any time before that.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener){
		mOnDismissListener = onDismissListener;
	}

	/**
	 * Gets the chosen grid position as its position argument, after the choice has been saved.
	 */
	public void setOnItemClickListeners(AdapterView.OnItemClickListener onitemclick){
		mOnItemClickListener = onitemclick;
	}

	public void setClearAllListeners(View.OnClickListener onclick){
		mOnClickListener = onclick;
	}

	/**
	 * Each call inflates a new view and creates a new PopupWindow, replacing the previous
	 * references. The eraser size is reread from the saved setting on each show.
	 */
	public void showPopupView(Context context,View screenView) {
		mView = screenView;
		mPaletteRubberItem = SharedPreferencesHandler.getPaletteRubber(context);
		// Fetched once and reused across shows; its order defines the index that is saved as the
		// eraser size.
		if(mPaletteSizeList == null)
			mPaletteSizeList = Defines.getFlipPaletteSizeList();
		 
		//Popup view		
		mConvertView = ViewGroup.inflate(context, R.layout.view_rubber_box, null);	
		
		//Stroke
		mGridviewStroke = (StaticGridView)mConvertView.findViewById(R.id.gridview_stroke);
		// Edits the grid's params from the inflated layout in place, which needs the grid's parent
		// in that layout to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((LinearLayout.LayoutParams)mGridviewStroke.getLayoutParams());
		params.topMargin = Utils.dipToPixels(context, 15);
		params.bottomMargin = Utils.dipToPixels(context, 15);
		
		mPaletteStrokeAdapter = new ContentAdapter(){

			@Override
			public int getCount() {				
				return mPaletteSizeList.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) { 
				if(convertView==null){
					convertView = ViewGroup.inflate(mContext, R.layout.view_palette_gridstrokecell, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(mContext, 80), Utils.dipToPixels(mContext, 40)));
				}
				
				// The dot is a square of the listed dp value: a list entry of 10 gives a 10 by 10
				// dp dot inside an 80 by 40 dp cell.
				int size = mPaletteSizeList.get(position);
				FrameLayout.LayoutParams strokeLayout = ((FrameLayout.LayoutParams)convertView.findViewById(R.id.view_stroke).getLayoutParams());
				strokeLayout.width = Utils.dipToPixels(mContext, size);
				strokeLayout.height = Utils.dipToPixels(mContext, size);
				
				convertView.findViewById(R.id.view_stroke).setLayoutParams(strokeLayout);
				FrameLayout.LayoutParams borderLayout = ((FrameLayout.LayoutParams)convertView.findViewById(R.id.view_border).getLayoutParams());
				borderLayout.width = Utils.dipToPixels(mContext, 40);
				borderLayout.height = Utils.dipToPixels(mContext, 40);
				borderLayout.gravity = Gravity.CENTER;

				convertView.findViewById(R.id.view_border).setLayoutParams(borderLayout);
				// The saved size is a grid index, not a dp value, so a saved 2 outlines only the
				// third cell.
				convertView.findViewById(R.id.view_border).setVisibility(mPaletteRubberItem.size == position ? View.VISIBLE : View.GONE);
				
				convertView.findViewById(R.id.view_border).setBackgroundResource(R.drawable.left_pop_mouse_on);
				
				return convertView;
			}
			 
		};
		
		mGridviewStroke.setAdapter(mPaletteStrokeAdapter);
		mGridviewStroke.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int size,
					long id) {
				// Saved before the forwarded click, so preferences already hold the new index when
				// the listener runs; the refresh that follows moves the outline.
				mPaletteRubberItem.size = size;				
				SharedPreferencesHandler.savePaletteRubber(mContext, mPaletteRubberItem);
				if(mOnItemClickListener!=null)
					mOnItemClickListener.onItemClick(parent, view, size, id);	
				
				if(mPaletteStrokeAdapter != null)
					mPaletteStrokeAdapter.notifyDataSetChanged();

				MessageManager.getInstance().sendMessage(18);
			}
		});
		
		//Clear All
		mConvertView.findViewById(R.id.view_rubber_clear).setBackgroundResource(R.drawable.lp_clearall);
		mConvertView.findViewById(R.id.group_rubber_clear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Dismissing first makes the dismiss listener run before the clear-all listener.
				mPopupWindow.dismiss();  
				if(mOnClickListener!=null)
					mOnClickListener.onClick(view);
			}
		});

		mPopupWindow = new PopupWindow(mConvertView, Utils.dipToPixels(mContext, 80) 
				,Utils.dipToPixels(mContext, 285));
		// Focusable, with outside touch and a background set, so a touch outside the window closes
		// it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_flipclassroom_palette));
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(mOnDismissListener != null)
					mOnDismissListener.onDismiss();
			}
		}); 
		// Opens 65 dp to the right of and 55 dp above the anchor's bottom-left corner.
		mPopupWindow.showAsDropDown(screenView, Utils.dipToPixels(mContext, 65), -Utils.dipToPixels(mContext, 55));		
		mPopupWindow.update();
	}
}
