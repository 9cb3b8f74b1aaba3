/*
 * Provides the frame drawn around the video: it inflates a layout that fills the FrameLayout and
 * is centered in it, in both constructors. zoomView switches between a windowed look, with 35dp
 * padding and visible top and bottom groups, and full screen, with no padding and both groups
 * hidden.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class VideoPlayViewFrame extends FrameLayout {

	Context mContext;
	public VideoPlayViewFrame(Context context) {
		super(context);
		initViews(context);
	}

	public VideoPlayViewFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}	
	
	View mGroupView;
	private void initViews(Context context) {
		mContext = context;
		mGroupView = ViewGroup.inflate(context, R.layout.view_flipclassroom_playview_frame, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER);
		addView(mGroupView,params);
	}
	
	/**
	 * Padding is set on all four sides at once, so any padding on group_bg from the layout is
	 * overwritten on each call.
	 */
	public void zoomView(boolean isFullScreen){
		int padding = isFullScreen ? 0 : Utils.dipToPixels(mContext, 35);
		mGroupView.findViewById(R.id.group_bg).setPadding(padding, padding, padding, padding);
		mGroupView.findViewById(R.id.group_top).setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
		mGroupView.findViewById(R.id.group_bottom).setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
	}
}
