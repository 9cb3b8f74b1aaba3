/*
 * Shows a web page from a URL in a PopupWindow with a pointer arrow, placed beside a view on a
 * zoomable PDF page. showPopup builds a fresh UrlLayout. It then calls showWin at once with the
 * given height, or, when that height is 0, after the web view reports its measured content height.
 * showWin picks a side through getShowDirection, sets arrow gravity and margins, works out
 * absolute x and y from the view's window location scaled by the PDFZoomView factor, and shows a
 * new PopupWindow. The target view, URL and height are kept so resize can rebuild the popup. Both
 * the dismiss listener and an outside message tear the popup down.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.model.MessageManager;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;

import java.util.HashMap;

public class GlossaryPopupWindow {
	/**
	 * Placement codes returned by getShowDirection and switched on in showWin; ShowBottomNotEnough
	 * puts the popup below the view and shrinks the window to the space left there.
	 */
	static final int ShowLeft = 0;
	static final int ShowRight = 1;
	static final int ShowTop = 2;
	static final int ShowBottom = 3;
	static final int ShowBottomNotEnough = 4;
	
	private FrameLayout mainLayout;
	private View mViewArrowUp, mViewArrowDown,mViewArrowLeft,mViewArrowRight;
	private PopupWindow mPopupWindow;
	private UrlLayout mUrlLayout;
	/**
	 * Pixel sizes: mWidth is the web content width, mHeight the content height plus 35dp of frame,
	 * and mContentHeight the content height alone; mWidth and mHeight feed getShowDirection.
	 */
	private int mWidth = 0, mHeight = 0, mContentHeight = 0, mArrowWidth = 0, mArrowPadding = 0;
	/**
	 * True only while resize dismisses and rebuilds, so that the dismiss listener keeps
	 * MainActivity's glossaryWin reference.
	 */
	private boolean mIsResize = false;
	Context mContext;
	Handler mHandler;
	/**
	 * Arguments of the last showPopup call, replayed by resize.
	 */
	private View mVTmp;
	private String mUrlTmp;
	private int mHeightTmp;
	private PDFZoomView mPDFZoomView;

	/**
	 * Sizes are converted from dp once here: a 490dp content width, a 31dp arrow width and an 8dp
	 * arrow padding.
	 */
	@SuppressLint("HandlerLeak")
	public GlossaryPopupWindow(Context context, PDFZoomView pDFZoomView) {
		mContext = context;
		mPDFZoomView = pDFZoomView;
		mWidth = Utils.dipToPixels(context, 490);
		mArrowWidth = Utils.dipToPixels(context, 31);
		mArrowPadding = Utils.dipToPixels(context, 8);

		// The handler is registered with MessageManager so that a message with what equal to 1
		// closes an open popup; onDismiss unregisters it again.
		MessageManager.getInstance().setHandlerListenner(mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if(mPopupWindow != null && mPopupWindow.isShowing()){
						mPopupWindow.dismiss();
					}
					break;
				}
			}
		});
	}
	
	public void showPopup(final View v, String url, final int height){
		mVTmp = v;
		mUrlTmp = url;
		mHeightTmp = height;
		// A new UrlLayout is made on every call; showWin swaps it into the reused frame in place
		// of any older one.
		mUrlLayout = new UrlLayout(mContext);
		mUrlLayout.setBackgroundColor(Color.parseColor("#ff2255"));
		mUrlLayout.setIsScaleWebView(false);
		mUrlLayout.setWebViewZoomable(false);
		mUrlLayout.setUrl(mUrlTmp);
		
		CustomPluginWebView myWebView  = (CustomPluginWebView) mUrlLayout.getWebView();
		if(myWebView == null){
			return;
		}
		// With a height of 0 the popup waits for the page to load and takes its reported height,
		// capped at 550, so a reported 720 is shown as 550. A nonzero height is shown at once, and
		// this listener then does nothing.
		myWebView.setWebLoadListener(new CustomPluginWebView.WebLoadListener() {

			@Override
			public void finishLoad(HashMap<String, Object> map) {
				if(height == 0){
					int h = (Integer)map.get("height");
					System.out.println("===2344=== " + h);
					if(h > 550){
						h = 550;
					}
					showWin(v, h);
				}
			}
		});
		if(height != 0){
			showWin(v, height);
		}
	}
	
	/**
	 * mIsResize is set before dismiss because onDismiss runs during dismiss and checks it. When
	 * the saved height is 0, the new popup appears only after the page loads, by which time
	 * mIsResize is false again.
	 */
	public void resize(){
		mIsResize = true;
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
		showPopup(mVTmp, mUrlTmp, mHeightTmp);
		mIsResize = false;
	}
	
	/**
	 * Lays out and shows the popup for view v, with height taken in dp; mUrlLayout must already be
	 * set by showPopup.
	 */
	@SuppressLint("RtlHardcoded")
	private void showWin(View v, int height){
		// The frame and its four arrow views are inflated once and reused by later calls.
		if (mainLayout == null) {
			mainLayout = (FrameLayout) ViewGroup.inflate(mContext, R.layout.popup_view, null);
			mViewArrowUp = mainLayout.findViewById(R.id.arrow_up);
			mViewArrowDown = mainLayout.findViewById(R.id.arrow_down);
			mViewArrowLeft = mainLayout.findViewById(R.id.arrow_left);
			mViewArrowRight = mainLayout.findViewById(R.id.arrow_right);
		}
		
		ViewGroup viewGroup = (ViewGroup) mainLayout.findViewById(R.id.layout_main);
		if (mUrlLayout.getParent() != viewGroup) {
			// Walking from the last child backwards keeps indexes valid while UrlLayout children
			// are removed.
			for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
				if (viewGroup.getChildAt(i) instanceof UrlLayout) {
					viewGroup.removeViewAt(i);
				}
			}
			viewGroup.addView(mUrlLayout);
		}
		
		int marginLR = 0;
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)mainLayout.findViewById(R.id.layout_main).getLayoutParams();
		marginLR = Utils.dipToPixels(mContext, 17);
		mContentHeight = Utils.dipToPixels(mContext, height);
		mHeight = mContentHeight + Utils.dipToPixels(mContext, 35);
		
		int location[] = new int[2];
		v.getLocationInWindow(location);
		
		// Screen size comes from display metrics, and the view's width and height are multiplied
		// by the PDFZoomView scale to get its on-screen size; location is in window coordinates.
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		int vWidht = (int)(v.getWidth() * mPDFZoomView.getScale());
		int vHeight = (int)(v.getHeight() * mPDFZoomView.getScale());
		
		int direction;
		// Content taller than the screen always goes below the view
		if (height > screenHeight) {
			direction = ShowBottomNotEnough;
		} else {
			direction = getShowDirection(location[0], location[1], screenWidth, screenHeight, vWidht, vHeight, height);
		}
		// This first switch picks the arrow and the extra width marginLR the arrow needs beside
		// the content. Side arrows also get a 13dp margin on the content frame toward the arrow;
		// top and bottom arrows get 10dp and no side margins.
		switch (direction) {
		case ShowLeft:
			mViewArrowRight.setVisibility(View.VISIBLE);
			marginLR = Utils.dipToPixels(mContext, 27);
			lp.rightMargin = Utils.dipToPixels(mContext, 13);
			lp.leftMargin = 0;
			break;
		case ShowRight:
			mViewArrowLeft.setVisibility(View.VISIBLE);
			marginLR = Utils.dipToPixels(mContext, 27);
			lp.rightMargin = 0;
			lp.leftMargin = Utils.dipToPixels(mContext, 13);
			break;
		case ShowTop:
			mViewArrowDown.setVisibility(View.VISIBLE);
			marginLR = Utils.dipToPixels(mContext, 10);
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			break;
		case ShowBottom:
			mViewArrowUp.setVisibility(View.VISIBLE);
			marginLR = Utils.dipToPixels(mContext, 10);
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			break;
		case ShowBottomNotEnough:
			mViewArrowUp.setVisibility(View.VISIBLE);
			marginLR = Utils.dipToPixels(mContext, 10);
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			break;
		default:
			break;
		}
		mainLayout.findViewById(R.id.layout_main).setLayoutParams(lp);
		mUrlLayout.setLayoutParams(new FrameLayout.LayoutParams(mWidth, Utils.dipToPixels(mContext, height)));
		
		// The window is the content width plus marginLR wide; hWidth and hHeight are half the
		// window size, used to centre it on the view.
		int mainWidth = mWidth + marginLR;
		int mainHeight = mHeight;
		int hWidth = (mWidth + marginLR) / 2;
		int hHeight = mHeight / 2;
		
		int x = 0;
		int y = 0;
		int x2 = 0;
		int y2 = 0;
		int toolbarHeight = 0;
		// Both orientations use 2dp scaled by zoom. Portrait applies it as x2, added to arrow left
		// margins; landscape applies it as y2, taken off y in the bottom cases.
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			toolbarHeight = 2;
			x2 = (int)(Utils.dipToPixels(mContext, toolbarHeight) * mPDFZoomView.getScale());
			
		} else {
			toolbarHeight = 2;
			y2 = (int)(Utils.dipToPixels(mContext, toolbarHeight) * mPDFZoomView.getScale());
		}
		FrameLayout.LayoutParams arrowlp;
		
		int screen7DP = Utils.dipToPixels(mContext, 7);
		switch (direction) {
		// The popup ends at the view's left edge. It is centred on the view's middle when half the
		// window fits on the nearer side; otherwise it is pinned to the screen top or bottom and
		// the arrow margin moves toward the view. E.g. a view at y 300 with hHeight 400 gives y 0,
		// and an arrow top margin of 300 minus 40dp plus half the view height.
		case ShowLeft:
			arrowlp = (FrameLayout.LayoutParams) mViewArrowRight.getLayoutParams();
			arrowlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			arrowlp.leftMargin = location[0];
			x = location[0] - mainWidth;
			
			if(location[1] < screenHeight/2){
				if(location[1] > hHeight){
					y = location[1] - hHeight + vHeight / 2;
				}else{
					arrowlp.gravity = Gravity.RIGHT | Gravity.TOP;
					y = 0;
					arrowlp.topMargin = location[1] - Utils.dipToPixels(mContext, 40) + vHeight/2 ;
				}
			}else{
				int bottomMargin = screenHeight - location[1];
				if(bottomMargin > hHeight){
					y = location[1] - hHeight+ vHeight / 2;
				}else{
					arrowlp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
					y = screenHeight - mainHeight;
					arrowlp.bottomMargin = bottomMargin - Utils.dipToPixels(mContext,  17) - vHeight / 2;
				}
			}
			mViewArrowRight.setLayoutParams(arrowlp);
			break;
		// Mirror of ShowLeft: the popup starts at the view's right edge with the arrow on its
		// left.
		case ShowRight:
			arrowlp = (FrameLayout.LayoutParams) mViewArrowLeft.getLayoutParams();
			arrowlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			arrowlp.leftMargin = 0;
			x = location[0] + vWidht;
			
			if(location[1] < screenHeight/2){
				if(location[1] > hHeight){
					y = location[1] - hHeight + vHeight / 2;
				}else{
					arrowlp.gravity = Gravity.LEFT | Gravity.TOP;
					y = 0;
					arrowlp.topMargin = location[1] - Utils.dipToPixels(mContext, 40) + vHeight/2 ;
				}
			}else{
				int bottomMargin = screenHeight - location[1];
				if(bottomMargin > hHeight){
					y = location[1] - hHeight + vHeight / 2;
				}else{
					arrowlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
					y = screenHeight - mainHeight;
					arrowlp.bottomMargin = bottomMargin - Utils.dipToPixels(mContext,  17) - vHeight / 2;
				}
			}
			mViewArrowLeft.setLayoutParams(arrowlp);
			break;
		// The popup's bottom sits at the view's top. The float division tests whether the view
		// starts left of the screen middle: width 1200 and x 400 give 3, while x 600 gives exactly
		// 2 and takes the right-hand branch.
		case ShowTop:
			arrowlp = (FrameLayout.LayoutParams) mViewArrowDown.getLayoutParams();
			arrowlp.topMargin = 0;
			y = location[1] - mainHeight;
			
			// A view at or past the left edge keeps the popup at the view's x and puts the arrow
			// 7dp in.
			if (location[0] <= 0) {
				arrowlp.leftMargin = screen7DP;
				x = location[0];
			} else if (1.0f * screenWidth / location[0] > 2) {
				arrowlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				// When half the window fits left of the view, the window starts hWidth left of it
				// and the arrow margin points at the view's centre. Otherwise the window starts at
				// 0 and the arrow goes under the view centre, measured from the screen edge.
				if (location[0] > hWidth) {
					x = location[0] - hWidth;
					int arrowLeftMargin = hWidth + vWidht / 2 - mArrowWidth / 2;
					arrowlp.leftMargin = arrowLeftMargin;
				} else {
					x = 0;
					int arrowLeftMargin = vWidht / 2 + location[0] - mArrowWidth / 2; 
					arrowlp.leftMargin = arrowLeftMargin;
				}
				arrowlp.leftMargin += x2;
			} else {
				
				// dRight is the gap from the view's right edge to the screen edge. If half the
				// window fits there, the window is centred on the view; else it is pinned to the
				// right edge and the arrow's right margin aims at the view centre.
				int dRight = screenWidth - location[0] - vWidht;
				arrowlp.gravity = Gravity.RIGHT| Gravity.BOTTOM;
				if (dRight > hWidth) {
					x = location[0] - hWidth + vWidht / 2;
					arrowlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				} else {
					x = screenWidth - mainWidth;
					int arrowRightMargin = dRight + vWidht / 2 - mArrowWidth / 2; 
					arrowlp.rightMargin = arrowRightMargin;
				}
				// A view touching the right edge gets the arrow 7dp from the window's right side.
				if (location[0] >= (screenWidth - vWidht)) {
					arrowlp.rightMargin = screen7DP;
				}
				arrowlp.leftMargin += x2;
			}
			mViewArrowDown.setLayoutParams(arrowlp);
			break;
		// Same horizontal rules as ShowTop, but the popup's top sits at the view's bottom less y2
		// and the arrow is on top. In the left half with room, the arrow is centred rather than
		// offset, and for a view at or past the left edge x stays 0.
		case ShowBottom:
			System.out.println("===2344=== ShowBottom");
			arrowlp = (FrameLayout.LayoutParams) mViewArrowUp.getLayoutParams();
			arrowlp.topMargin = 0;
			y = location[1] + vHeight - y2;
			
			if (location[0] <= 0) {
				arrowlp.leftMargin = screen7DP;
			} else if (1.0f * screenWidth / location[0] > 2) {
				arrowlp.gravity = Gravity.LEFT | Gravity.TOP;
				if (location[0] > hWidth) {
					x = location[0] - hWidth + vWidht / 2;
					arrowlp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
				} else {
					arrowlp.gravity = Gravity.TOP;
					x = 0;
					int arrowLeftMargin = vWidht / 2 + location[0] - mArrowWidth / 2; 
					arrowlp.leftMargin = arrowLeftMargin;
				} 
				arrowlp.leftMargin += x2;
			} else {
				
				int dRight = screenWidth - location[0] - vWidht;
				arrowlp.gravity = Gravity.RIGHT| Gravity.TOP;
				if (dRight > hWidth) {
					x = location[0] - hWidth + vWidht / 2;
					arrowlp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
				} else {
					x = screenWidth - mainWidth;
					int arrowRightMargin = dRight + vWidht / 2 - mArrowWidth / 2; 
					arrowlp.rightMargin = arrowRightMargin;
				}
				if (location[0] >= (screenWidth - vWidht)) {
					arrowlp.rightMargin = screen7DP;
				}
				arrowlp.leftMargin += x2;
			}
			mViewArrowUp.setLayoutParams(arrowlp);
			break;
		case ShowBottomNotEnough:
			
			// The window height is cut to the space below the view: a 1600 screen with a view at
			// 1200 that is 100 high leaves 300 pixels. The rest follows ShowBottom.
			mHeight = screenHeight - location[1] - vHeight;
			arrowlp = (FrameLayout.LayoutParams) mViewArrowUp.getLayoutParams();
			arrowlp.topMargin = 0;
			y = location[1] + vHeight - y2;
			
			if (location[0] <= 0) {
				arrowlp.leftMargin = screen7DP;
			} else if (1.0f * screenWidth / location[0] > 2) {
				arrowlp.gravity = Gravity.LEFT | Gravity.TOP;
				if (location[0] > hWidth) {
					x = location[0] - hWidth + vWidht / 2;
					arrowlp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
				} else {
					arrowlp.gravity = Gravity.TOP;
					x = 0;
					int arrowLeftMargin = vWidht / 2 + location[0] - mArrowWidth / 2; 
					arrowlp.leftMargin = arrowLeftMargin;
				} 
				arrowlp.leftMargin += x2;
			} else {
				
				int dRight = screenWidth - location[0] - vWidht;
				arrowlp.gravity = Gravity.RIGHT| Gravity.TOP;
				if (dRight > hWidth) {
					x = location[0] - hWidth + vWidht / 2;
					arrowlp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
				} else {
					x = screenWidth - mainWidth;
					int arrowRightMargin = dRight + vWidht / 2 - mArrowWidth / 2; 
					arrowlp.rightMargin = arrowRightMargin;
				}
				if (location[0] >= (screenWidth - vWidht)) {
					arrowlp.rightMargin = screen7DP;
				}
				arrowlp.leftMargin += x2;
			}
			mViewArrowUp.setLayoutParams(arrowlp);
			break;
		default:
			break;
		}
		// A new window is made on each show, 2dp taller than mHeight; focus, outside touch and the
		// transparent background let taps outside close it.
		mPopupWindow = new PopupWindow(mainLayout, mainWidth, mHeight + Utils.dipToPixels(mContext, 2));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		// Each dismissal unregisters the message handler and releases the web content;
		// MainActivity's reference is cleared unless a resize is about to reshow.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				MessageManager.getInstance().removeHandlerListenner(mHandler);
				if(mUrlLayout != null){
					mUrlLayout.recycle();
				}
				if(!mIsResize){
					((MainActivity)mContext).glossaryWin = null;
				}
			}
		});
		// Gravity 0 makes x and y absolute window coordinates.
		mPopupWindow.showAtLocation(v, 0, x, y);
		mPopupWindow.update();
	}
	
	/**
	 * Alternative placement using mWidth and mHeight with the screen size from the WindowManager
	 * display. The popup goes below the view unless there is room above but not below, in which
	 * case it goes above with the down arrow.
	 */
	private void setLocation(View v) {
		int location[] = new int[2];
		v.getLocationInWindow(location);
		WindowManager wm = (WindowManager) HKEPEbookApp.HKEPEbookAppInstance.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		int vWidht = (int)(v.getWidth() * mPDFZoomView.getScale());
		int vHeight = (int)(v.getHeight() * mPDFZoomView.getScale());
		int x = 0, y = 0;
		ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mViewArrowUp
				.getLayoutParams();
		// The window is centred on the view when half of mWidth fits on both sides. Near the left
		// edge, x stays 0 and the arrow is kept at least mArrowPadding in. Near the right edge,
		// the window starts at the view and the arrow is pulled toward the window's right end,
		// capped at mWidth minus padding and arrow width.
		if (location[0] >= mWidth / 2 && screenWidth - location[0] >= mWidth / 2) {
			x = location[0] + vWidht / 2 - mWidth / 2;
			int leftMargin = mWidth / 2 - mArrowWidth / 2;
			margin.leftMargin = leftMargin;
		} else if (location[0] < mWidth / 2) {
			margin.leftMargin = location[0] + vWidht / 2 - mArrowWidth / 2;
			if (margin.leftMargin < mArrowPadding) {
				margin.leftMargin = mArrowPadding;
			}
		} else if (screenWidth - location[0] < mWidth / 2) {
			x = location[0];
			if (screenWidth - x <= 80) { 
				margin.leftMargin = mWidth - mArrowPadding / 2 - mArrowWidth / 2 - Utils.dipToPixels(mContext, 1);
			} else if (screenWidth - x <= 110) { 
				margin.leftMargin = mWidth - mArrowPadding - mArrowWidth / 2;
			} else {
				margin.leftMargin = mWidth - (screenWidth - location[0] - vWidht / 2); 
				if (margin.leftMargin > mWidth - mArrowPadding - mArrowWidth) {
					margin.leftMargin = mWidth - mArrowPadding - mArrowWidth;
				}
			} 
		}
		mViewArrowUp.setVisibility(View.VISIBLE);
		if (location[1] - vHeight >= mHeight && screenHeight - location[1] - vHeight >= mHeight) {
			y = location[1] + vHeight;
		} else if (location[1] - vHeight < mHeight) {
			y = location[1] + vHeight;
		} else if (screenHeight - location[1] - vHeight < mHeight) {
			mViewArrowUp.setVisibility(View.GONE);
			y = location[1] - mHeight;
		}
		// The down arrow is shown exactly when the up arrow was hidden, placed 12dp below the
		// content; both arrows then get the same margin object.
		if (mViewArrowUp.getVisibility() == View.GONE) {
			mViewArrowDown.setVisibility(View.VISIBLE);
			margin.topMargin = mContentHeight + Utils.dipToPixels(mContext, 12);
		} else {
			mViewArrowDown.setVisibility(View.GONE);
		}
		mViewArrowUp.setLayoutParams(margin);
		mViewArrowDown.setLayoutParams(margin);
		mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
				x, y);
		mPopupWindow.update();
	}
	
	/**
	 * Sides are tried in a fixed order: below if the gap under the view exceeds mHeight, then
	 * above, then left or right if the room there exceeds mWidth plus 17dp, else
	 * ShowBottomNotEnough. E.g. mHeight 600, screen 1600, and a view at y 500 that is 100 high
	 * leave a gap of 1000, so ShowBottom.
	 */
	private int getShowDirection(int x, int y, int screenWidth, int screenHeight, int vWidth, int vHeight, int contentHeight){
		
		if(screenHeight - (y + vHeight) > mHeight){
			return ShowBottom;
		}
		
		if(y > mHeight){
			return ShowTop;
		}
		
		int s = mWidth + Utils.dipToPixels(mContext, 17);
		if(x > s){
			return ShowLeft;
		}
		
		if(screenWidth - (x + vWidth) > s){
			return ShowRight;
		}
		
		return ShowBottomNotEnough;
	}
	
	/**
	 * Recycles the web content, dismisses, and always clears MainActivity's reference, so mContext
	 * must be a MainActivity.
	 */
	public void dismiss(){
		if(mUrlLayout != null){
			mUrlLayout.recycle();
		}
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
		((MainActivity)mContext).glossaryWin = null;
	}

}
