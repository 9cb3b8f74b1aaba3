/*
 * Covers its parent with a translucent dark layer and centers a column inside it: an icon box 351
 * by 250 dp with a 50 dp gap below it, then white 20 dp text.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class BlackScreenView extends RelativeLayout
{
	LinearLayout mLayout;
	View mIconView;
	TextView mTextView;
	
	public BlackScreenView(Context c)
	{
		super(c);
		LayoutParams layoutPara;
		
		mLayout = new LinearLayout(c);
		mIconView = new View(c);
		mTextView = new TextView(c);
		
		mIconView.setBackgroundResource(R.drawable.inner_blackscreen);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		mTextView.setTextColor(Color.WHITE);
		setBackgroundColor(Color.parseColor("#d0000000"));
		
		LinearLayout.LayoutParams linerPara = new LinearLayout.LayoutParams(Utils.dipToPixels(c,351), Utils.dipToPixels(c,250), 1);
		linerPara.bottomMargin = Utils.dipToPixels(c, 50);
		
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(mIconView, linerPara);
		
		linerPara = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mTextView.setGravity(Gravity.CENTER);
		mLayout.addView(mTextView, linerPara);
		
		layoutPara = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutPara.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mLayout, layoutPara);
	}
	
	/**
	 * The text stays empty until this is called; it loads the black_screen string resource.
	 */
	public void setContent(Context c)
	{
		if(mTextView != null)
			mTextView.setText(c.getString(R.string.black_screen));
	}
	
	/**
	 * Consuming every touch keeps views beneath the overlay from reacting while it is shown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return true;
	}
}
