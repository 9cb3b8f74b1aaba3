/*
 * Shows pages from a PagerAdapter in a ViewPager, with an optional row of indicator dots
 * (PageGuide) laid over it that marks the current page. setAdapter resets the position to zero and
 * registers an observer, and both rebuild the dots through createOrUdapteGuide; setGuideInfo
 * supplies the dot drawables and sizes. Each page selection updates mCurrentPosition, the dots and
 * the listener. Auto-scroll runs a Timer that posts a page advance to the UI thread every 1500 ms;
 * the timer is stopped on detach and restarted on attach.
 */
package com.util.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class GuidePager extends FrameLayout
{
	private Context mContext;
	
	private Handler mHandler;
	private ViewPager mViewPager;

	private PageGuide mPageGuide;
	private LayoutParams mGuideLayoutParams;

	private PagerAdapter mAdapter;
	private ItemSelectedListener mItemSelectedListener;

	private int mResOn;
	private int mResOff;

	private int mCurrentPosition;
	private boolean mIsAutoScroll = false;
	
	private Timer mTimer;
	/**
	 * Page count as last read from the adapter; it stays -1 until setAdapter runs, so no dots are
	 * built before then.
	 */
	private int mCount = -1;
	private int mPointW;
	private int mPointH;
	private int mPointPadding;
	
	public interface ItemSelectedListener {
		public void select(int index);
	}

	public GuidePager(Context context) {
		super(context);
		init(context);
	}

	public GuidePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ViewPager getPager() {
		return mViewPager;
	}
	class RunUpdateTime implements Runnable{
		@Override
		public void run() {
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While auto-scroll is on or the view is disabled, every touch is intercepted here, so the
		// pager never receives swipes.
		if (!mIsAutoScroll && isEnabled() ) {
			return super.onInterceptTouchEvent(ev);
		}
		return true;
	}

	private void init(Context context) {
		this.mContext = context;
		mViewPager = new ViewPager(context) {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				ev.getAction();
				return super.onTouchEvent(ev);
			}

			public void updatePoint(int keyCode) {
				Intent intent = new Intent();
				intent.setAction("turnBanner");
				intent.putExtra("keyCode", keyCode);
				GuidePager.this.mContext.sendBroadcast(intent);

			}
		};

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stored so that auto-scroll and createOrUdapteGuide continue from the page the
				// user last reached.
				mCurrentPosition = position;
				mPageGuide.setSelect(position);
				if (mItemSelectedListener != null) {
					mItemSelectedListener.select(position);
				}
			}

			@Override
			public void onPageScrolled(int positionOffset, float positionOffsetPixels, int positionOffsetPixels2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		addView(mViewPager);
	}
	
	public void setPageMargin(int px){
		mViewPager.setPageMargin(px);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mIsAutoScroll && mTimer == null) {
			setAutoScroll(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// mIsAutoScroll is left true, so onAttachedToWindow can start a new timer when the view
		// returns to a window.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDetachedFromWindow();
	}
	public void setAutoScroll(boolean time) {
		this.mIsAutoScroll = time;
		if (this.mIsAutoScroll) {
			// Cancelling the old timer first keeps a single timer advancing pages, even when this
			// is called repeatedly.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCurrentPosition++;
							// Wraps to the first page: with 3 pages, position 2 becomes 3, which
							// is not below 3, so it resets to 0.
							if (mCurrentPosition >= mAdapter.getCount()) {
								mCurrentPosition = 0;
							}
							mViewPager.setCurrentItem(mCurrentPosition, false);
						}
					});
				}
			}, 1500, 1500);

		} else {
			if(mTimer != null){
				mTimer.cancel();
				mTimer = null;
			}
		}

	}
	
	public void setGuideInfo(int resOn, int resOff, int w, int h, int padding) {
		this.mResOn = resOn;
		this.mResOff = resOff;
		mPointW = w;
		mPointH = h;
		mPointPadding = padding;
		// Call this after setAdapter, or when a data change occurs, for the dots to be built with
		// these values.
		createOrUdapteGuide();
	}

	public void setGuideLayoutParams(LayoutParams layoutParams) {
		this.mGuideLayoutParams = layoutParams;
		if (mPageGuide != null) {
			mPageGuide.setLayoutParams(mGuideLayoutParams);
			// The guide may already be attached by createOrUdapteGuide; the parent check stops it
			// being added twice.
			if (mPageGuide.getParent() == null) {
				addView(mPageGuide);
			}
		}
	}

	
	private void createOrUdapteGuide() {
		if(mAdapter != null){
			if( mPageGuide == null ){
				
				// Dots are only created once the adapter reports at least one page.
				if(mCount>0){
					mPageGuide = new PageGuide(mContext);
					if (mGuideLayoutParams != null) {
						mPageGuide.setLayoutParams(mGuideLayoutParams);
					}
				}
				
			}
		}
		
		if (mPageGuide != null) {
			// Rebuilds every dot from the adapter's current count, so added or removed pages are
			// reflected.
			mPageGuide.setParams(mAdapter.getCount(), mPointW, mPointH, mPointPadding);
			if (mPageGuide.getParent() == null) {
				addView(mPageGuide);
			}
			if(mCount <= 0){
				mPageGuide.setVisibility(mCount==1?View.GONE:View.VISIBLE);
			}
			// Re-applies the stored position to both pager and dots after a rebuild, which resets
			// every dot to the off image.
			mViewPager.setCurrentItem(mCurrentPosition);
			mPageGuide.setSelect(mCurrentPosition);
		}
	}

	public void setAdapter(PagerAdapter adapter) {
		this.mAdapter = adapter;
		mCount = mAdapter.getCount();
		mViewPager.setAdapter(adapter);
		mCurrentPosition = 0;
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// The position only goes back to the first page when the number of pages changes;
				// a content-only change keeps the current page.
				if(mCount != mAdapter.getCount()){
					mCount = mAdapter.getCount();
					mCurrentPosition = 0;
				}
				createOrUdapteGuide();
			}
			
		});
		createOrUdapteGuide();
	}

	public void setOnItemSelectedListener(
			ItemSelectedListener itemSelectedListener) {
		mItemSelectedListener = itemSelectedListener;
	}

	class PageGuide extends LinearLayout {
		private View[] point = null;
		private int count;

		public PageGuide(Context context) {
			super(context);
		}

		public void setParams(int count, int w, int h, int padding) {
			removeAllViews();
			this.count = count;
			point = new View[this.count];
			setOrientation(HORIZONTAL);

			// Only the gap between dots gets a margin: 3 dots of width 10 with padding 5 take 10*3
			// + 5*2 = 40 px.
			for (int i = 0; i < this.count; i++) {
				point[i] = new View(GuidePager.this.mContext);
				point[i].setBackgroundResource(mResOff);
				LayoutParams param = new LayoutParams(w, h);
				if (i != this.count - 1) {
					param.rightMargin = padding;
				}
				addView(point[i], param);
			}
		}

		public void setSelect(int index) {
			for (int i = 0; i < count; i++) {
				point[i].setBackgroundResource(mResOff);
			}
			// An index outside the dot array leaves every dot off rather than failing.
			if (index >= 0 && index < point.length && point[index] != null) {
				point[index].setBackgroundResource(mResOn);
			}
			// A single page shows no indicator, since its one dot is removed from the row.
			if(count == 1){
				removeAllViews();
			}
		}
	}
}
