/*
 * Builds a horizontal tab bar whose tabs come from a TabBarAdapter, and tracks which single tab is
 * selected. setAdapter creates the tab views once. Clicks, focus changes and the select or click
 * methods then move the selection, asking the adapter to redraw the new tab as "on" and the old
 * one as "off" before notifying the listener. The host must pass keys to listenTVEvent so the
 * focus handler can tell a D-pad up move from other moves.
 */
package com.priledor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabBarView extends LinearLayout {
	/**
	 * Index meaning "no tab selected". It is compared directly with child indices, so it must lie
	 * outside 0..count-1.
	 */
	private final int none_position = 1000;
	private int mCurrentPosition = none_position;
	private boolean mIsFirstCreate = true;
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemClickListener mOnItemClickListener;
	private TabBarAdapter mAdapter;
	private List<View> mViews = new ArrayList<View>();
	/**
	 * Last key code given to listenTVEvent. The focus listener reads it to detect that focus
	 * arrived by moving up.
	 */
	private int mKeyCode = 0;
	private boolean mGetFocusSelectable = true;
	private boolean mIsGetFouse = true;
	/**
	 * Tab id whose click leaves the selection unchanged. At -1 every tab click selects.
	 */
	private int mNoSelectPosition = -1; 
	public void setIsGetFouse(boolean is){
		mIsGetFouse = is;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public interface TabBarAdapter {
		public int getCount();
		public View getOnView(int position, View convertView);
		public View getOffView(int position, View convertView);
		public void onFocus(View convertView, boolean hasFocus);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public TabBarView(Context context) {
		super(context);
	}

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(TabBarAdapter adapter) {
		mAdapter = adapter;
		createUI();
	}

	/**
	 * Resetting to none first makes selectItem run again for the tab that is already selected. For
	 * example, with current 2, clicking 2 sets current to 1000; selectItem(2) then turns tab 2 on
	 * and notifies again, with no "off" call.
	 */
	public void clickItem(int position) {
		if(mCurrentPosition==position)
			mCurrentPosition=none_position;
		selectItem(position, true);
	}
	public void clickItem(int position, boolean hasSelectedListener) {
		if(mCurrentPosition==position)
			mCurrentPosition=none_position;
		selectItem(position, hasSelectedListener);
	}
	/**
	 * A negative position clears the selection. Any other position turns the new tab on before
	 * turning the old one off, then records it and notifies only when hasSelectedListener is true.
	 * Selecting the current tab again does nothing.
	 */
	public void selectItem(int position, boolean hasSelectedListener) {
		if(position<0){
			if(mCurrentPosition!=none_position){
				mAdapter.getOffView(mCurrentPosition, getChildAt(mCurrentPosition));
				mCurrentPosition = none_position;
			}
		}
		else if (mCurrentPosition != position) {
			View _View = getChildAt(position);
			// The id is reset to the index because the click and focus handlers map views back to
			// positions through getId.
			_View.setId(position);
			mAdapter.getOnView(position, _View);
			if (mCurrentPosition != none_position) {
				mAdapter.getOffView(mCurrentPosition,
						getChildAt(mCurrentPosition));
			}
			mCurrentPosition = position;
			if (mOnItemSelectedListener != null){
				if(hasSelectedListener) {
					mOnItemSelectedListener.onItemSelected(position);
				}
			}
		}
	}

	public void setMnoSelectSPosition(int pos){
		mNoSelectPosition = pos;
	}
	public void selectItem(int position) {
		selectItem(position, true);
	}
	
	public int getCurrentPosition(){
		return mCurrentPosition;
	}
	
	/**
	 * Turns the current tab off and clears the selection without calling the selection listener.
	 */
	public void cancleSelected(){
		mAdapter.getOffView(mCurrentPosition, getChildAt(mCurrentPosition)); 
		mCurrentPosition = none_position;
	}
	
	
	/**
	 * Marks the position as current and draws it "on", but neither turns the previous tab off nor
	 * notifies.
	 */
	public void setSelectIcon(int position){
		mCurrentPosition = position;
		mAdapter.getOnView(mCurrentPosition, getChildAt(mCurrentPosition));
	}

	public void setGetFocusSelectable(boolean _isSelectable) {
		this.mGetFocusSelectable = _isSelectable;
	}
	
	public View getItem(int _nPosition){
		return getChildAt(_nPosition);
	}
	
	/**
	 * Runs only once. A later setAdapter stores the new adapter but adds no tabs, so the existing
	 * children stay.
	 */
	private void createUI() {
		if (mIsFirstCreate) {

			setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View view = mAdapter.getOffView(i, null);
				// Fills the parent in both directions with weight 1, so the tabs share the width
				// equally.
				addView(view, new LinearLayout.LayoutParams(-1, -1, 1));
				view.setId(i);
				view.setOnClickListener(new ItemClickListener());
				 view.setOnFocusChangeListener(new OnFocusChangeListener() {
				 @Override
					public void onFocusChange(View v, boolean hasFocus) {
						// While disabled, focus changes are fully ignored, including the adapter's
						// onFocus.
						if(!mIsGetFouse) return;
						if (hasFocus) {
							// moving up onto the bar keeps focus on the selected tab
							if (mKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
								// When another tab is already selected, focus jumps back to it and
								// this tab is told it has no focus.
								if (v.getId() != getCurrentPosition()
										&& getCurrentPosition() != none_position) {
									getChildAt(getCurrentPosition())
											.requestFocus();
									mAdapter.onFocus(v, false);
								} else {
									mAdapter.onFocus(v, true);
								}
							} else {
								// Any other arrival selects the tab (when allowed) and notifies
								// the selection listener.
								if (mGetFocusSelectable) {
									selectItem(v.getId());
								}
								mAdapter.onFocus(v, true);
							}
						} else {
							mAdapter.onFocus(v, hasFocus);
						}
					}
				 });
			}
			mIsFirstCreate = false;
		}
	}
	
	
	/**
	 * Reports only whether the first tab holds focus; returns false for an empty bar.
	 */
	public boolean isNoFocus(){
		if(getChildCount()>0){
			View child = getChildAt(0);
			return child.hasFocus();
		}
		return false;
	}

	/**
	 * Only records the key for the focus handler; neither switch case acts.
	 */
	public void listenTVEvent(int keyCode, KeyEvent event) {
		
		mKeyCode = keyCode;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		}
	};

	class ItemClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			int _nPosition = v.getId();
			// The click listener is notified even when the selection stays unchanged.
			if(_nPosition!=mNoSelectPosition){
				selectItem(_nPosition);
			}
			if(mOnItemClickListener != null){
				mOnItemClickListener.onItemClick(_nPosition);
			}
		}
	}

	public void setNullOnClickListener(View view) {
	}

	/**
	 * Consumes every touch that reaches the bar itself.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	};
	
}
