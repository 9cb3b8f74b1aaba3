/*
 * Hosts one PageView inside a ZoomView with a transparent background and passes pinch scaling on
 * to that page. refreshToPage calls recoverSize before setting the new page.
 */
package com.galmevia.view;

import android.content.Context;
import android.view.ScaleGestureDetector;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrazo.hkep.PDFView;

public class PDFZoomView extends ZoomView {


	private PageView mPageView;
	private MuPDFCore mCore;

	public PDFZoomView(Context context, MuPDFCore core, PDFView pdfVi) {
		super(context);
		mCore = core;
		openBrowse();
		setBackgroundColor(0x00000000);
		mPageView = new PageView(context, mCore, pdfVi, this);
		addView(mPageView);
	}

	public void refreshToPage(int cpage) {
		recoverSize();
		mPageView.setPage(cpage);
	}

	public MuPDFCore getMuPDFCore() {
		return mCore;
	}


	public PageView getPageView() {
		return mPageView;
	}

	@Override
	public boolean onScale(final ScaleGestureDetector scaleGestureDetector) {

		// The base class scales first. The overlay group is created in the PageView constructor,
		// so mScaleCount is then passed on to the page.
		boolean can = super.onScale(scaleGestureDetector);
		if(mPageView.getAppendViewGoup()!=null){
			mPageView.setManify(mScaleCount);
		}
		return can;
	}


	@Override
	protected void onFinishLayout() {
		super.onFinishLayout();
	}
}
