/*
 * Shows adapter items in one horizontally scrolling row and rebuilds the visible set on every
 * layout pass. Touch events go to a GestureDetector: a drag moves mNextX directly, and a fling or
 * scrollTo starts the Scroller. Both then request layout. onLayout clamps mNextX to 0..mMaxX and
 * takes dx from mCurrentX. It then drops children that slid past either edge into a recycle queue,
 * adds adapter views to fill the gaps, and lays every child out from mDisplayOffset. While the
 * Scroller runs, onLayout posts another layout request each pass, so a fling moves by repeated
 * layouts. The gesture callbacks and layout share the index, offset and scroll fields, and reset()
 * returns them all to the start of the row.
 */
package com.galmevia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls horizontally by dragging and flinging.
 * Only the items on screen are children (getChildAt gives the visible item views, left to right);
 * items leaving the screen are recycled as convert views. A tap on an item calls the item click
 * listener, and OnItemScroll hears when a drag starts and when the row comes to rest.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Both callbacks run from touch handling or layout. onStartScroll fires at the first drag
     * movement of a gesture. onEndScroll fires once when the row stops: on release if no fling is
     * running, otherwise in onLayout when the Scroller finishes.
     */
    public interface OnItemScroll {
        void onStartScroll();

        void onEndScroll();
    }

    private ListAdapter mAdapter;
    /** Adapter index of the item just left of the first child. */
    private int mLeftViewIndex = -1;
    /** Adapter index of the item just right of the last child. */
    private int mRightViewIndex = 0;
    /** Scroll position the children are laid out for. */
    private int mCurrentX;
    /** Scroll position to lay out for next. */
    private int mNextX;
    /** Largest scroll position, known once the last item has been laid out. */
    private int mMaxX = Integer.MAX_VALUE;
    /** Left edge of the first child. */
    private int mDisplayOffset = 0;
    /**
     * Drives flings and scrollTo. onLayout copies its current x into mNextX while an animation is
     * running.
     */
    private Scroller mScroller;
    private GestureDetector mGesture;
    /**
     * Holds views removed at either edge. The fill methods poll one as the adapter's convertView,
     * and poll gives null when the queue is empty, so the adapter must then create a view.
     */
    private Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private OnItemScroll mOnItemScroll;
    /**
     * Set by the observer and cleared in the next onLayout, which rebuilds the children at the old
     * position.
     */
    private boolean mDataChanged = false;
    /**
     * True from the first onScroll until onEndScroll is sent. It keeps the end callback from
     * firing twice or without a drag.
     */
    private boolean mIsScrolling = false;
    /**
     * True between a down event and an up or cancel. While it is set, onLayout does not report the
     * end of a scroll even if the Scroller has stopped.
     */
    private boolean mIsTouching = false;

    /**
     * onChanged keeps the scroll position, and onLayout rebuilds the items there. onInvalidated
     * drops back to the start of the row at once.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        // mOnGesture is a field initializer, which Java runs before this constructor body, so the
        // detector gets a non-null listener.
        mGesture = new GestureDetector(context, mOnGesture);
    }

    public void setOnItemScroll(OnItemScroll onItemScroll) {
        mOnItemScroll = onItemScroll;
    }

    /**
     * A left index of -1 and a right index of 0 mean nothing is laid out yet. mMaxX stays unknown
     * (MAX_VALUE) until the last item is measured again. Children removed here do not go into
     * mRemovedViewQueue.
     */
    private synchronized void reset() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mScroller.forceFinished(true);
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its changes no longer trigger layouts. A null adapter
        // is allowed, and onLayout then returns early.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No selection is tracked, so this is always null.
        return null;
    }

    /** Scrolls so that the item at position is the first one, taking items as equally wide. */
    @Override
    public void setSelection(int position) {
        if (getChildCount() > 0) {
            // The offset is the position times the first child's width. For example, a width of
            // 120 and position 3 give 360. Items of differing widths therefore land elsewhere.
            scrollTo(position * getChildAt(0).getWidth());
        }
    }

    /** Scrolls smoothly to the horizontal position x, in pixels from the start of the row. */
    public synchronized void scrollTo(int x) {
        // The animation starts from mNextX rather than mCurrentX, so a drag offset not yet laid
        // out is counted. For example, mNextX 100 and x 360 give a distance of 260. A target past
        // mMaxX is clamped in onLayout.
        mScroller.startScroll(mNextX, 0, x - mNextX, 0);
        requestLayout();
    }

    /**
     * viewPos -1 appends the child at the right end, and 0 puts it in front at the left. The width
     * is measured AT_MOST this view's width and the height EXACTLY this view's height. With no
     * layout params, the child wraps its width and fills the height.
     */
    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            // Rebuilt from the start and scrolled back to where the row was.
            int oldCurrentX = mCurrentX;
            // After reset mCurrentX is 0, so dx below equals minus the old position. fillListRight
            // then adds items from index 0 until they reach past the old position plus the width.
            // Those left of the screen stay children until the next layout pass removes them.
            reset();
            mNextX = oldCurrentX;
            mDataChanged = false;
        }
        // computeScrollOffset returns true while the animation runs and advances getCurrX.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        // Stopping the Scroller at an edge ends the repeated layout requests below.
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        // mMaxX is MAX_VALUE until the last item has been added, so this right-hand clamp only
        // takes effect once the end of the row has been reached.
        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        // dx is positive when the row moves back toward the start. For example, mCurrentX 200 and
        // mNextX 230 give dx -30, and every child moves 30 pixels left. Removal comes first so its
        // views can be reused by the fill in the same pass. mCurrentX is updated last because
        // fillListRight computes mMaxX from the old mCurrentX plus unshifted edges.
        int dx = mCurrentX - mNextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;

        // Layout is repeated while a fling or scrollTo is animating. Once it finishes and no
        // finger is down, a drag or fling is reported as ended.
        if (!mScroller.isFinished()) {
            post(mRequestLayout);
        } else if (mIsScrolling && !mIsTouching) {
            mIsScrolling = false;
            if (mOnItemScroll != null)
                mOnItemScroll.onEndScroll();
        }
    }

    /**
     * Posted from onLayout, so the next layout request is made in a later turn of the message
     * loop, after this pass returns.
     */
    private Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * The edges are the children's positions before the dx shift. Each edge is 0 when there are no
     * children, so the right fill then starts at the left border.
     */
    private void fillList(final int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, final int dx) {
        // Items are added while the shifted right edge is still inside the view and items remain.
        // For example, with width 480, rightEdge 400 and dx -30, 370 < 480, so one more item is
        // added.
        while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
            View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (mRightViewIndex == mAdapter.getCount() - 1) {
                // mCurrentX plus the unshifted right edge is the end of the whole row. For
                // example, mCurrentX 1000, rightEdge 1300 and width 480 give an mMaxX of 1820. A
                // row narrower than the view gives 0.
                mMaxX = Math.max(mCurrentX + rightEdge - getWidth(), 0);
            }
            mRightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        // Items are added while a gap shows at the left after the shift, and the loop stops once
        // item 0 is placed (index -1). Each new view moves mDisplayOffset left by its width, so
        // positionItems starts from there.
        while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
            View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        // A child whose right edge falls at or left of 0 after the shift is gone. Adding its width
        // to mDisplayOffset keeps the next child where it was.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mLeftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // A child whose left edge falls at or past the width is gone. The first child is
        // unchanged, so mDisplayOffset needs no change.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mRightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            // Children are laid out edge to edge from the shifted offset, each at its measured
            // width, from top 0 to its measured height.
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIsTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsTouching = false;
        }
        // Children get the event first, and the detector then sees every event even when a child
        // consumed it, so drags and taps over clickable items still scroll or report clicks.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= mGesture.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag released without a fling ends here; a fling ends in onLayout.
            if (mIsScrolling && mScroller.isFinished()) {
                mIsScrolling = false;
                if (mOnItemScroll != null)
                    mOnItemScroll.onEndScroll();
            }
        }
        return handled;
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true lets the detector keep following the gesture. Stopping the Scroller
            // means a finger on a moving row halts the fling.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mIsScrolling) {
                mIsScrolling = true;
                if (mOnItemScroll != null)
                    mOnItemScroll.onStartScroll();
            }
            synchronized (HorizontalListView.this) {
                // distanceX is positive when the finger moves left, so the row advances. The cast
                // drops fractions, so 2.7 moves 2 pixels.
                mNextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontalListView.this) {
                // The velocity is negated because a leftward fling (negative velocityX) must
                // increase x. The fling is bounded by 0..mMaxX, which is MAX_VALUE until the end
                // of the row has been laid out.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tap coordinates are in this view's space, as are the children's bounds, so they can
            // be compared directly.
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                viewRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    // Child i holds adapter item mLeftViewIndex + 1 + i. For example, with
                    // mLeftViewIndex 4, the third child (i 2) is item 7.
                    int position = mLeftViewIndex + 1 + i;
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(HorizontalListView.this, child, position,
                                mAdapter.getItemId(position));
                    }
                    // A tap on an item is consumed even when no item click listener is set.
                    return true;
                }
            }
            return false;
        }
    };
}
