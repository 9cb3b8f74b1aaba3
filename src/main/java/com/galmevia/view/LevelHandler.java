/*
 * Cycles a view's background through the image paths in the "images" entry of a message map, and
 * with each image shows the group of level views named by the matching "controlLevel" entry. A
 * click on the click view, or on a lone P or N UrlIconView, advances the index and wraps to 0;
 * when both P and N are set, the index is whatever clickPN returns. setMsgMap, and setLevelView if
 * levels are used, must be called before init. Drags past 7 dp ask the enclosing PDFZoomView to
 * intercept the touch.
 */
package com.galmevia.view;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LevelHandler {
	private View mShowView;
	private String[] mImageUrls;
	private int mCurrentIndex;
	private View mClickView;
	private UrlIconView mClickViewN;
	private UrlIconView mClickViewP;
	private String[] mLevels;
	private HashMap<String,ArrayList<View>> mLevelMap;
	private HashMap<String,Object> mMsgMap;
	// 上次触摸时的x坐标和y坐标
	private int mX, mY;

	public LevelHandler(View showView, View clickView) {
		this.mShowView = showView;
		this.mClickView = clickView;
		clickView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					int x = (int) event.getX();
					int y = (int) event.getY();
					// 移动超过一定距离，说明用户想要拖拉图片而非点击
					if (Math.abs(mX - x) > Utils.dipToPixels(mClickView.getContext(), 7.0F)
							|| Math.abs(mY - y) > Utils.dipToPixels(mClickView.getContext(), 7.0F)) {
						((PDFZoomView)Utils.getParentView(PDFZoomView.class, mClickView)).setIsInterceptChild(true);
					}
					break;
				}
				mX = (int) event.getX();
				mY = (int) event.getY();
				// Passing the event to the view's own handler keeps normal click detection working
				// alongside the drag check.
				return mClickView.onTouchEvent(event);
			}
		});
		clickView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Hides the current level's views, moves the index, then shows the views of the
				// new level.
				setViewAlpha(0);
				click();
				setViewAlpha(1);
			}
		});
	}

	/**
	 * With this constructor no click listener is set, so changes come only from the P and N views.
	 */
	public LevelHandler(View showView) {
		this.mShowView = showView;
	}

	public void setClickPView(UrlIconView clickPView) {
		this.mClickViewP = clickPView;
		mClickViewP.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setViewAlpha(0);
				if(mClickViewN==null){
					click();
				}else{
				   mCurrentIndex =	mClickViewP.clickPN(mShowView);
				}
				setViewAlpha(1);
			}
		});
	
		
	}

	private void click() {
		// With three images, index 2 wraps back to 0.
		if (mCurrentIndex + 1 < mImageUrls.length) {
			mCurrentIndex++;
		} else {
			mCurrentIndex = 0;
		}
		mShowView.setBackgroundDrawable(Drawable
				.createFromPath(mImageUrls[mCurrentIndex]));
	}

	public void setClickNView(UrlIconView clickNView) {
		this.mClickViewN = clickNView;
		mClickViewN.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setViewAlpha(0);
				if(mClickViewP==null){
					click();
				}else{
				   mCurrentIndex = mClickViewN.clickPN(mShowView);
				}
				setViewAlpha(1);
				
			}
		});

	
	}

	public void setMsgMap(HashMap<String, Object> msgMap) {
		this.mMsgMap = msgMap;
	}

	public void setLevelView(HashMap<String, ArrayList<View>> levelMap) {
		this.mLevelMap = levelMap;

	}

	public void init() {
		this.mImageUrls = (String[]) mMsgMap.get("images");
		this.mLevels =  (String[]) mMsgMap.get("controlLevel");
		// mCurrentIndex is 0 on first use, so the first image is shown; images must be non-empty.
		System.out.println("setBackgroundDrawable===" + mImageUrls[mCurrentIndex]);
		mShowView.setBackgroundDrawable(Drawable.createFromPath(mImageUrls[mCurrentIndex]));
		if (mShowView != mClickView) {
			mShowView.setOnClickListener(null);
			mShowView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					System.out.println("removePress");
				     if(mClickView!=null){
				        ((PDFZoomView)Utils.getParentView(PDFZoomView.class, mClickView)).setIsInterceptChild(true);
				      }else if(mClickViewP!=null){
				        ((PDFZoomView)Utils.getParentView(PDFZoomView.class, mClickViewP)).setIsInterceptChild(true); 
				      }
				    // Returning false leaves the event unconsumed, so it still reaches other
				    // handlers.
				    return false;
				}
			});
		}
		setViewAlpha(1);
	}

	public void setViewAlpha(int alpha) {
		if(mLevelMap==null||mLevelMap.size()==0||mLevels==null||mLevels.length==0){
			return;
		}
		// Uses the same index as the image array, so controlLevel needs at least as many entries
		// as images.
		ArrayList<View> views = mLevelMap.get(mLevels[mCurrentIndex]);
		if (views != null) {
			for (View view : views) {
				view.bringToFront();
				view.setAlpha(alpha);
			}
			// A second pass raises UrlIconView views again so they end up above the other views of
			// the level.
			for (View view : views) {
				if(view instanceof UrlIconView){
					view.bringToFront();
				}
			}
		}
	}
	

}
