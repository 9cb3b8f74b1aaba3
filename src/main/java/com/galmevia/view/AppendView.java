package com.galmevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.MuPDFCore;

/**
 * Transparent overlay bound to one PageView. The hook methods below are empty here, so subclasses
 * decide what loading, recycling, refreshing and resizing do.
 */
public class AppendView extends FrameLayout implements PDFViewNotify.OnNotifyListener
{
	public String TAG = this.getClass().getSimpleName();
	public boolean ISLOG = false;

	/**
	 * Placeholder page number until the constructor or showPage assigns a real one.
	 */
	public int mPage = -999999;

	public float mScale = 1;
	public float mSourceScale = 0;
	public PageView mPageView;
	public MuPDFCore mCore;
	
	protected boolean mIsResetPage = false;
	protected Object mPageTag;

	public AppendView(Context context) {
		super(context);
		this.setBackgroundColor(0x0);
	}

	public AppendView(Context context, PageView pageView) {
		super(context);
		mPageView = pageView;
		// A flip-classroom page has no reader page; it keeps the defaults.
		if (pageView == null) return;
		this.mPage = mPageView.mPage;
		mCore = pageView.mCore;
		// Smaller of the two axis ratios between the core and the page view, e.g. core 1200x1600
		// over a 600x1000 view gives min(2.0, 1.6) = 1.6.
		mScale = Math.min((float)mCore.getWidth()/mPageView.width, (float)mCore.getHeight()/mPageView.height);
		this.setBackgroundColor(0x0);
	}
	
	public float getScale() {
		// 0 without a reader page: the flip-classroom page derives its scale after layout.
		return mPageView == null ? mSourceScale : mPageView.getScale();
	}
	
	/**
	 * Get scale which zoom mode is in page
	 */
	public float getScaleByToolbox() {
		return getScale() * 2f;
	}
	
	/**
	 * @param tag page number; ignored if it is not an Integer
	 * @return always true
	 */
	public boolean showPage(Object tag)
	{
		if(tag instanceof Integer)
			mPage = (int)tag;
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Recomputed on every draw so that later page view size changes are picked up. A zero
		// width is skipped because float division would yield Infinity instead of throwing.
		if(mPageView != null && mPageView.width != 0)
			mScale = Math.min((float)mCore.getWidth()/mPageView.width, (float)mCore.getHeight()/mPageView.height);
	} 
	
	public void setMUPDFCore(MuPDFCore core)
	{
		mCore = core;
	}
	
	public MuPDFCore getMUPDFCore()
	{
		return mCore;
	}
	
	protected void loadData() 
	{}
	
	public void recycle() 
	{}
	
	public void refreshPage() 
	{}
	
	public void scaleViewsSize(float scale) 
	{}
	
	public void onResize(float scale)
	{}

	@Override
	public boolean onNotify(int what, Object... args)
	{
		return false;
	}
}
