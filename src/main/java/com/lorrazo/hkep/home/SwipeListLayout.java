/*
 * Lets a list row be dragged left with ViewDragHelper, between 0 and minus the hidden view's
 * width, and settles it open or closed on release. Touches pass through onInterceptTouchEvent and
 * onTouchEvent to the drag helper. onViewReleased calls setStatus, which starts a slide that
 * computeScroll animates, and onViewDragStateChanged reports the final status once the helper is
 * idle. changeStatus is the only place mStatus changes, and it fires the listener only on a real
 * change. onLayout places both children from mStatus, so a relayout keeps an open row open.
 */
package com.lorrazo.hkep.home;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * List row that swipes left to reveal a view behind it. The first child is the hidden view (for
 * example a delete button), kept at the right edge; the second child is the row content on top,
 * which slides left by the hidden view's width. Swiping works only while isEnabled is true.
 */
public class SwipeListLayout extends FrameLayout {

	public enum Status {
		Open, Close
	}

	public interface OnSwipeStatusListener {
		/** Called when the row comes to rest open or closed. */
		void onStatusChanged(Status status);

		void onStartCloseAnimation();

		void onStartOpenAnimation();
	}

	/**
	 * Set by the list for each row. While false the row cannot be swiped, and touches go to the
	 * children as usual.
	 */
	public boolean isEnabled = true;

	private View mHiddenView;
	private View mItemView;
	private int mHiddenWidth;
	private Status mStatus = Status.Close;
	private OnSwipeStatusListener mOnSwipeStatusListener;
	private ViewDragHelper mDragHelper;
	private float mDownX;
	private float mDownY;

	public SwipeListLayout(Context context) {
		this(context, null);
	}

	public SwipeListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragHelper = ViewDragHelper.create(this, new DragCallback());
	}

	public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
		mOnSwipeStatusListener = listener;
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * Opens or closes the row, sliding when smooth is true and jumping otherwise. The listener
	 * hears the new status once the row is at rest.
	 */
	public void setStatus(Status status, boolean smooth) {
		// Before inflation finishes there is no row view to move, so only the status is recorded
		// and reported.
		if (mItemView == null) {
			changeStatus(status);
			return;
		}
		// Open puts the row's left edge at minus the hidden width, e.g. -120 for a 120 px button.
		int left = status == Status.Open ? -mHiddenWidth : 0;
		if (smooth) {
			if (mOnSwipeStatusListener != null) {
				if (status == Status.Open)
					mOnSwipeStatusListener.onStartOpenAnimation();
				else
					mOnSwipeStatusListener.onStartCloseAnimation();
			}
			// smoothSlideViewTo returns false when the view already sits at the target; no settle
			// then runs and no idle callback follows, so the status is set here instead.
			if (mDragHelper.smoothSlideViewTo(mItemView, left, mItemView.getTop())) {
				ViewCompat.postInvalidateOnAnimation(this);
			} else {
				changeStatus(status);
			}
		} else {
			// Shifts by target minus current left: a row at -50 opening to -120 moves by -70.
			mItemView.offsetLeftAndRight(left - mItemView.getLeft());
			changeStatus(status);
		}
	}

	private void changeStatus(Status status) {
		// A repeated status is ignored, so the listener never hears the same status twice in a
		// row.
		if (mStatus == status)
			return;
		mStatus = status;
		if (mOnSwipeStatusListener != null)
			mOnSwipeStatusListener.onStatusChanged(status);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHiddenView = getChildAt(0);
		mItemView = getChildAt(1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHiddenView == null || mItemView == null)
			return;
		// Read on every layout pass; until the first one it is 0, which leaves no drag range.
		mHiddenWidth = mHiddenView.getMeasuredWidth();
		// The hidden view sits at the right edge; the row content keeps the current status.
		int width = right - left;
		mHiddenView.layout(width - mHiddenWidth, mHiddenView.getTop(), width, mHiddenView.getBottom());
		int itemLeft = mStatus == Status.Open ? -mHiddenWidth : 0;
		mItemView.layout(itemLeft, mItemView.getTop(), itemLeft + mItemView.getMeasuredWidth(), mItemView.getBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled || mItemView == null) {
			return super.onInterceptTouchEvent(ev);
		}
		// The drag helper decides whether the gesture becomes a horizontal drag and, if it does,
		// takes it from the children.
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled || mItemView == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A mostly horizontal move keeps the list from taking the gesture as a scroll.
			if (Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY) && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		mDragHelper.processTouchEvent(event);
		// Consuming every event keeps the rest of the gesture, moves and up included, coming to
		// this view and the drag helper.
		return true;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Advances a settle started by smoothSlideViewTo by one frame and asks for another frame
		// while it is still moving.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the row content can be captured; the hidden view stays fixed behind it.
			return isEnabled && child == mItemView;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A range above zero is what lets the helper start a horizontal drag; with no hidden
			// width nothing can be dragged.
			return mHiddenWidth;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Keeps the row between closed and fully open: with a 120 px hidden view a left of
			// -200 becomes -120 and a left of 30 becomes 0.
			return Math.max(-mHiddenWidth, Math.min(0, left));
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// A left fling, or a release past half the hidden width, opens the row.
			boolean open = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -mHiddenWidth / 2);
			// A rightward fling always closes. With a 120 px hidden view, a release at rest at -70
			// opens (past -60) and one at -50 closes.
			setStatus(open ? Status.Open : Status.Close, true);
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE && mItemView != null) {
				// The status changes only at the two rest positions; a stop anywhere else leaves
				// it as it was.
				if (mItemView.getLeft() == 0)
					changeStatus(Status.Close);
				else if (mItemView.getLeft() == -mHiddenWidth)
					changeStatus(Status.Open);
			}
		}
	}
}
