/*
 * Shows a grid of shape icons for a toolbox item and records the tapped shape. The (Context,
 * ToolboxItem) constructor keeps the item and its shape image array, inflates the palette layout
 * and adds it as this view's child. setPaletteStyle needs that inflated view, so it must follow
 * that constructor and not the attribute-set one, which leaves mConvertView null. On each tap the
 * grid position is stored on the item and message 18 is sent.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.model.Defines;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItem;
import com.util.ContentAdapter;
import com.util.StaticGridView;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.util.ArrayList;

public class RecordVideoPaletteView extends LinearLayout {
	private ToolboxItem mToolboxItem;

	StaticGridView mGridviewShape;
	StaticGridView mGridviewStroke;
	StaticGridView mGridviewColor;
	ContentAdapter mPaletteShapeAdapter;
	ContentAdapter mPaletteStrokeAdapter;
	ContentAdapter mPaletteColorAdapter;
	ArrayList<Integer> mPaletteSizeList;
	ArrayList<Integer> mPaletteColorList;
	/**
	 * Shape drawables from the toolbox item; its length is the grid's cell count and each position
	 * indexes one drawable.
	 */
	TypedArray mShapeList;
	TypedArray mColorList;
	Context mContext;

	//Popup view
	View mConvertView;
	public RecordVideoPaletteView(Context context, ToolboxItem toolboxItem){
		super(context);
		this.mToolboxItem = toolboxItem;
		mContext = context;
		mShapeList = toolboxItem.mShapeImageList;
		mConvertView = ViewGroup.inflate(context, R.layout.view_palette, null);
		addView(mConvertView);
	}
	public RecordVideoPaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint({ "HandlerLeak", "Recycle" })
	public void setPaletteStyle(Context context){ 
		// Both lists are loaded only on the first call and kept afterwards; the shape grid below
		// reads neither of them.
		if(mPaletteColorList == null)
			mPaletteColorList = Defines.getPaletteColorList();
		
		if(mPaletteSizeList == null)
			mPaletteSizeList = Defines.getFlipPaletteSizeList();
		
		 
		//shape
		mGridviewShape = (StaticGridView)mConvertView.findViewById(R.id.gridview_shape);
		mPaletteShapeAdapter = new ContentAdapter(){

			@Override
			public int getCount() {
				return mShapeList.length(); 
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only newly inflated cells get the fixed 40 by 40 dp size; recycled cells already
				// have it.
				if(convertView==null){
					convertView = ViewGroup.inflate(mContext, R.layout.view_palette_gridshapecell, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(mContext, 40), Utils.dipToPixels(mContext, 40)));
				}

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) convertView.findViewById(R.id.view_shape).getLayoutParams();
				params.setMargins(Utils.dipToPixels(mContext, 3), Utils.dipToPixels(mContext, 3), Utils.dipToPixels(mContext, 3), Utils.dipToPixels(mContext, 3));

				// Cell order follows the TypedArray order, so position n shows drawable n.
				convertView.findViewById(R.id.view_shape).setBackgroundDrawable(mShapeList.getDrawable(position)); 

				// Every cell gets the same border, so no cell is outlined as the current choice.
				convertView.findViewById(R.id.view_border).setBackgroundResource(R.drawable.left_pop_mouse_on);

				return convertView; 
			}
		}; 
		mGridviewShape.setAdapter(mPaletteShapeAdapter);
		mGridviewShape.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The shape is saved with the toolbox; message 18 makes the pages apply it.
				mToolboxItem.setShape(position);
				MessageManager.getInstance().sendMessage(18);
			}
		});
	} 
}
