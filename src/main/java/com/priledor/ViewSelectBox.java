/*
 * Sort selector that inflates R.layout.view_selectbox and shows a label and an arrow icon. A
 * three-state sort mode changes on each click: default goes to low-to-up, low-to-up goes to
 * reverse, and reverse returns to low-to-up. Default is reached again only through resetSort. The
 * arrow shows mIcoUp only in low-to-up and mIcoDown otherwise. Only the AttributeSet constructor
 * inflates the layout, and the methods that look up child views need it to have run.
 */
package com.priledor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class ViewSelectBox extends LinearLayout {

	private View mConvertView;
	//箭头方向
	private int mIcoUp = R.drawable.bs_list_more_up;
	private int mIcoDown = R.drawable.bs_list_more;

	public static final int Sort_Default = 0;
	public static final int Sort_LowToUp = 1;
	public static final int Sort_Reverse = 2;
	
	// 0->default (down), 1->Low to Up, 2->High to Low
	private int mSort = Sort_Default;
	
	public ViewSelectBox(Context context) {
		// mConvertView stays null with this constructor, so methods that look up child views
		// require the AttributeSet constructor instead.
		super(context);
	}
	
	public ViewSelectBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	private void initLayout(Context context){
		mConvertView = ViewGroup.inflate(context, R.layout.view_selectbox, null);
		addView(mConvertView, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

	}
	
	public void setViewDrawable(int ico_up, int ico_down){
		mIcoUp = ico_up;
		mIcoDown = ico_down;
		
		// The down icon is applied at once whatever mSort is; setSortViewBg chooses between the
		// two icons later.
		mConvertView.findViewById(R.id.view_sort).setBackgroundResource(mIcoDown);
	}

	public void setTextViewSize(float size){
		TextView textView = (TextView) mConvertView.findViewById(R.id.textview_sort);
		textView.setTextSize(size);
	}

	public void setTextViewColor(int color){
		TextView textView = (TextView) mConvertView.findViewById(R.id.textview_sort);
		textView.setTextColor(color);
	}
	
	public void setTextViewStyleShadow(Context context){
		TextView textView = (TextView) mConvertView.findViewById(R.id.textview_sort);
		textView.setTextAppearance(context, R.style.homepage_subcat_shadow_type);
		textView.setPadding(Utils.dipToPixels(context, 2), 0, 0, 0);
	}
	
	//set sort name
	public void setSortName(String name){
		TextView textView = (TextView) mConvertView.findViewById(R.id.textview_sort);
		textView.setText(name);
	}
	
	//0->default (down), 1->Low to Up, 2->High to Low
	public void resetSort(){
		// Only the mode is reset; the icon keeps its look until setSortViewBg is called.
		mSort = Sort_Default;
	}
	
	//		0->default (down), 1->Low to Up, 2->High to Low
	public void sortClick(){
		// Example: starting from Sort_Default, one click gives Sort_LowToUp, the next gives
		// Sort_Reverse, and the next gives Sort_LowToUp again.
		switch (mSort) {
		case Sort_Default:
		case Sort_Reverse:
			mSort = Sort_LowToUp;
			break;
		case Sort_LowToUp:
			mSort = Sort_Reverse;
			break;
		}
		setSortViewBg();
	}
	
	public int sortStatu(){
		return mSort;
	}
	
	public void setSortViewBg(){
		//change the icon
		if(mSort != Sort_LowToUp){
			mConvertView.findViewById(R.id.view_sort).setBackgroundResource(mIcoDown);
		}else{
			mConvertView.findViewById(R.id.view_sort).setBackgroundResource(mIcoUp);
		}
	}
	
	public View getViewSort(){
		return mConvertView.findViewById(R.id.view_sort);
	}
	
	public boolean isReverse(){
		return mSort == Sort_Reverse;
	}
	
	private View.OnClickListener mOnClickListener;
	public void setOnCheckListener(View.OnClickListener l){
		mOnClickListener = l;
		
		// The click runs the same cycle as sortClick and updates the icon before calling the
		// listener, so sortStatu and isReverse already return the new state inside the callback.
		mConvertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mSort) {
				case Sort_Default:
				case Sort_Reverse:
					mSort = Sort_LowToUp;
					break;
				case Sort_LowToUp:
					mSort = Sort_Reverse;
					break;
				}
				
				setSortViewBg();
				// The listener is called without a null check, so setOnCheckListener needs a
				// non-null argument.
				mOnClickListener.onClick(v);
			}
		});
	}
}
