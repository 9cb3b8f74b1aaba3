/*
 * Attaches itself as the touch listener of one view and tells a tap apart from a drag inside an
 * enclosing PDFZoomView. On a press it records the start point. A move of more than 7 dp on either
 * axis asks the PDFZoomView to intercept its children and consumes the event, and a release calls
 * onClick, which subclasses override.
 */
package com.galmevia;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.galmevia.view.PDFZoomView;
import com.util.Utils;

public class TouchAbleContentBase implements View.OnTouchListener {

    public View view;
    private Context mContext;
    public PDFZoomView mPDFZoomView;
    private int mX = 0, mY = 0;
    boolean isOnclick = false;

    public TouchAbleContentBase(final View view, Context context) {
	mContext = context;
	this.view = view;
	// The nearest PDFZoomView ancestor is looked up once, when the listener is built.
	mPDFZoomView = (PDFZoomView) Utils.getParentView(PDFZoomView.class, view);
	view.setOnTouchListener(this);
    }

    // onTouch return boolean,has intercept
    public boolean onTouch(final View v, MotionEvent event) {
	if (v != view) {// 判断是否触摸当前控件，如果不是自己的控件，直接返回给浏览器处理
	    return false;
	}

	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
	    // This start point is what later moves are measured against.
	    mX = (int) event.getX();
	    mY = (int) event.getY();
	    break;
	case MotionEvent.ACTION_UP:
	    // onClick runs on every ACTION_UP this listener receives, and the method still returns
	    // false.
	    onClick(v);
	    break;
	case MotionEvent.ACTION_MOVE:

	    // The 7 dp threshold is converted to pixels on each move, so it scales with screen
	    // density.
	    if (Math.abs(mX - (int) event.getX()) > Utils.dipToPixels(mContext, 7) || Math.abs(mY - (int) event.getY()) > Utils.dipToPixels(mContext, 7)) {
		mPDFZoomView.setIsInterceptChild(true);
		return true;
	    }
	    break;

	}
	return false;
    }

    public void onClick(View v) {

    }

}
