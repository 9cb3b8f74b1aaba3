/*
 * Two-state variant of the sort selector. It inflates the same R.layout.view_selectbox and shows
 * mIcoUp when checked and mIcoDown when not. The check flag flips on each click of the inflated
 * view, and setSortCheck can also set it directly while refreshing the icon. Only the AttributeSet
 * constructor inflates the layout, which the view-lookup methods need.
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

public class ViewSelectBoxSubCls extends LinearLayout {

	private View mConvertView;
	//箭头方向
	private boolean mIsCheck = false;
	private int mIcoUp = R.drawable.bs_list_more_up;
	private int mIcoDown = R.drawable.bs_list_more;

	private OnClickListener mOnClickListener;
	
	public ViewSelectBoxSubCls(Context context) {
		super(context);
	}
	
	public ViewSelectBoxSubCls(Context context, AttributeSet attrs) {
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

		// Applies the unchecked icon whatever mIsCheck is; setSortViewBg or setSortCheck shows the
		// checked one.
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

	public void setSortCheck(boolean bIscheck){
		mIsCheck = bIscheck;
		setSortViewBg();
	}
	
	public boolean isCheck(){
		return mIsCheck;
	}
	
	public void setSortViewBg(){
		mConvertView.findViewById(R.id.view_sort).setBackgroundResource(mIsCheck ?  mIcoUp: mIcoDown);
	}
	
	public View getViewSort(){
		return mConvertView.findViewById(R.id.view_sort);
	}
	
	public void setOnCheckListener(View.OnClickListener l){
		mOnClickListener = l;
		
		mConvertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag and icon change before the listener runs, so isCheck inside the
				// callback already returns the new value; the listener must be non-null.
				mIsCheck = !mIsCheck;
				
				setSortViewBg();
				mOnClickListener.onClick(v);
			}
		});
	}
	
}
