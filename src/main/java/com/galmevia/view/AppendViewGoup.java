/*
 * Stacks a set of AppendView overlays that each fill this group, hands every one the shared
 * MuPDFCore, and scales the whole stack as one view. Notifications sent through notifyAllViews
 * reach each non-null overlay in array order.
 */
package com.galmevia.view;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.MuPDFCore;

public class AppendViewGoup extends FrameLayout implements PDFViewNotify.NotifyExecutor{
	
	private AppendView[] mAppendViews;
	private MuPDFCore mCore;
	
	public PluginView pluginView = null;
	public SearchView sv = null;
	public NewPainterView pv = null;
	public NotesView nv = null;
	
	private float mScale = 1;
	public AppendViewGoup(Context context, MuPDFCore core) 
	{
		super(context);
		mCore = core;
	}

	public AppendViewGoup(Context context, MuPDFCore core, boolean isSearchMode) {
		super(context);
		mCore = core;
	}
	
	public void setAppendViews(AppendView...  appendV)
	{
		mAppendViews = appendV;
		
		if(appendV != null)
		{
			int len = mAppendViews.length;
			
			// The loop runs backwards, so element 0 is added last and a FrameLayout draws it above
			// the others: for views {a, b}, b is drawn first and a on top.
			for(int i = len - 1; i >= 0; i--)
			{
				try
				{
					if(mAppendViews[i] != null)
					{
						mAppendViews[i].setMUPDFCore(mCore);
						addView(mAppendViews[i], new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					}
				}
				catch(Exception e)
				{				
				}
			}
		}
	}
	
	public AppendView[] getAppendViews()
	{
		return mAppendViews;
	}
	
	public void onResize(float scale)
	{
		mScale = scale;
		
		// A zero width means no layout has happened yet, so the scale is applied on the first
		// global layout. The listener then removes itself so it runs only once, and it reads
		// mScale at that moment, so the latest onResize value wins.
		if(getWidth() == 0) {
			ViewTreeObserver vto = getViewTreeObserver();
        	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					setScaleX(mScale);
					setScaleY(mScale);
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}		
        	});
		}
		else {
			setScaleX(mScale);
			setScaleY(mScale);
		}
	}

	@Override
	public void notifyAllViews(int what, Object... args) 
	{
		if(mAppendViews != null)
		{
			// The overlays' onNotify results are ignored, and a null array sends nothing.
			for(AppendView v : mAppendViews)
			{
				if(v != null)
					v.onNotify(what, args);
			}
		}		
	}
}
