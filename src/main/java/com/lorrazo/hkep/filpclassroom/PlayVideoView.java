/*
 * FrameLayout that only keeps the context it was built with; both constructors call initViews,
 * which creates and inflates no child views.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PlayVideoView extends FrameLayout
{
	View mGroupView;
	Context mContext;
	
	public PlayVideoView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initViews(context);
	}
	
	public PlayVideoView(Context context)
	{
		super(context);
		initViews(context);
	}
	
	
	
	private void initViews(Context context)
	{
		mContext = context;
	}
	
}
