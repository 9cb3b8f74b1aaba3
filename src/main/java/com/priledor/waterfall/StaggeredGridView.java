/*
 * Pull-to-refresh is a state machine. A drag from the top moves it from DONE to PULL_TO_REFRESH or
 * RELEASE_TO_REFRESH, a release past the band height moves it to REFRESHING, and complete()
 * returns it to DONE. The band is extra top padding, so the rows move down with it, and
 * dispatchDraw paints the state text into the band. Touch handling only watches the events and
 * always passes them on to GridView, so scrolling still works. Without an OnRefreshListener
 * nothing is pulled.
 */
package com.priledor.waterfall;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.util.Utils;

/**
 * The book grid of the home page: 3 columns in portrait and 4 in landscape, with a top edge that
 * can be pulled down to refresh. Pulling at the top opens a band above the first row (extra top
 * padding) where the state text is drawn; releasing after a full band height calls onRefresh, and
 * complete() closes the band. scrollstate mirrors the scroll state (0 = idle) so the adapter can
 * skip binding while the grid moves; when it comes to rest the visible cells are bound again.
 */
public class StaggeredGridView extends GridView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The band follows the finger at a third of its speed. */
	private static final int RATIO = 3;

	/** The OnScrollListener state of the grid; 0 (SCROLL_STATE_IDLE) when at rest. */
	public int scrollstate = SCROLL_STATE_IDLE;

	private OnRefreshListener mOnRefreshListener;
	private int mState = DONE;
	private int mBandHeight;
	/** Height of the pull band now shown above the first row. */
	private int mPull;
	/**
	 * True once a drag has started with the grid at the top; only then do moves count toward the
	 * pull.
	 */
	private boolean mIsRecorded;
	/**
	 * The finger's y where the pull began; the pull is measured from here.
	 */
	private int mStartY;
	/**
	 * The top padding without the band, so the band can be added and removed without losing the
	 * layout's own padding.
	 */
	private int mGridPaddingTop;
	private Paint mTextPaint;

	public StaggeredGridView(Context context) {
		super(context);
		init(context);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mBandHeight = Utils.dipToPixels(context, 50);
		// Starts from the padding set in XML; setGridPadding replaces it later.
		mGridPaddingTop = getPaddingTop();
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(Utils.dipToPixels(context, 14));
		setNumColumnsByOrientation(getResources().getConfiguration().orientation);
		// The grid registers itself as its own scroll listener; a later setOnScrollListener call
		// would replace it, and scrollstate would then stop updating.
		super.setOnScrollListener(this);
	}

	private void setNumColumnsByOrientation(int orientation) {
		setNumColumns(orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNumColumnsByOrientation(newConfig.orientation);
	}

	/** Space between columns and between rows. */
	public void setItemMargin(int margin) {
		setHorizontalSpacing(margin);
		setVerticalSpacing(margin);
	}

	/** Padding around the cells; the pull band is added to the top padding while it shows. */
	public void setGridPadding(int left, int top, int right, int bottom) {
		mGridPaddingTop = top;
		// mPull is added so that changing the padding while the band is open does not snap the
		// band shut.
		setPadding(left, top + mPull, right, bottom);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/** Ends a refresh: the band closes. */
	public void complete() {
		mState = DONE;
		setPull(0);
	}

	private void setPull(int pull) {
		mPull = pull;
		setPadding(getPaddingLeft(), mGridPaddingTop + pull, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	private boolean isAtTop() {
		// At the top means the first item is showing and not scrolled under the top padding; an
		// empty grid also counts as at the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, the band stays fixed and touches only scroll the grid.
		if (mOnRefreshListener != null && mState != REFRESHING) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isAtTop()) {
					mIsRecorded = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began mid-list starts recording as soon as the list reaches the top,
				// and is measured from that point.
				if (!mIsRecorded && isAtTop()) {
					mIsRecorded = true;
					mStartY = y;
				}
				if (mIsRecorded) {
					// A 240 px drag gives a pull of 80; with a 50 dp band at density 1 (50 px)
					// that is past the band, so the state is RELEASE_TO_REFRESH. The band is drawn
					// at most two band heights tall.
					int pull = (y - mStartY) / RATIO;
					if (pull > 0) {
						mState = pull >= mBandHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
						setPull(Math.min(pull, mBandHeight * 2));
					} else if (mState != DONE) {
						complete();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancel is handled like a release, so it can start a refresh too.
				if (mState == RELEASE_TO_REFRESH) {
					mState = REFRESHING;
					// While loading, the band settles at exactly one band height, whatever the
					// pull was.
					setPull(mBandHeight);
					mOnRefreshListener.onRefresh();
				} else if (mState == PULL_TO_REFRESH) {
					complete();
				}
				mIsRecorded = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mPull <= 0)
			return;
		String text;
		if (mState == REFRESHING)
			text = "Loading...";
		else if (mState == RELEASE_TO_REFRESH)
			text = "Release to refresh";
		else
			text = "Pull down to refresh";
		// The baseline centres the text in the band: half the band height down, corrected by the
		// midpoint of the ascent (negative) and the descent.
		float y = mGridPaddingTop + mPull / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, mTextPaint);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean wasMoving = scrollstate != SCROLL_STATE_IDLE;
		scrollstate = scrollState;
		// Cells shown while moving were left unbound, so they are bound again at rest.
		if (wasMoving && scrollState == SCROLL_STATE_IDLE)
			invalidateViews();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
