/*
 * Drives a small state machine (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING) through
 * setState, which updates the header's spinner, its text and its top padding. onTouchEvent moves
 * between the states while the list is at its top. startRefresh, or a release past the threshold,
 * enters REFRESHING and calls onRefresh. The same listener also serves load-more, which
 * onScrollStateChanged starts when the list comes to rest on its last row. The list is its own
 * scroll listener and forwards both callbacks to the caller's, and complete() ends either kind of
 * load.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.util.Utils;

/**
 * ListView whose first header row is its own refresh header. The header is hidden (negative top
 * padding) until the list, scrolled to its top, is pulled down; releasing it after a full header
 * height shows "Loading" and calls onRefresh, and complete() hides it again. Because of this
 * header, item positions given to click listeners are one more than the adapter index, plus one
 * for every header the caller adds.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header follows the finger at a third of its speed. */
	private static final int RATIO = 3;

	private LinearLayout mHeaderView;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	private int mHeaderHeight;
	private int mState = DONE;
	/**
	 * True once a pull has a start point; mStartY then holds the finger's y at that moment.
	 */
	private boolean mIsRecorded;
	private int mStartY;

	private View mFooterView;
	private boolean mRemoreable;
	/**
	 * True while the footer is attached and a load-more is running; it blocks pulling and a second
	 * load-more.
	 */
	private boolean mIsLoadingMore;

	private OnRefreshListener mOnRefreshListener;
	private OnScrollListener mOnScrollListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderHeight = Utils.dipToPixels(context, 50);
		mHeaderView = createTipsView(context);
		mHeaderProgress = (ProgressBar) mHeaderView.getChildAt(0);
		mHeaderText = (TextView) mHeaderView.getChildAt(1);
		// A top padding of minus the header height pushes its content above the list, so it takes
		// no visible space.
		mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
		// Added non-selectable and with no data, before any header a caller can add, so it always
		// sits at position 0.
		addHeaderView(mHeaderView, null, false);
		// Registered through super, because this class's setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(this);
	}

	/** A row mHeaderHeight tall holding a small spinner and a line of text, centred. */
	private LinearLayout createTipsView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		layout.addView(progressBar, new LinearLayout.LayoutParams(Utils.dipToPixels(context, 20), Utils.dipToPixels(context, 20)));
		TextView textView = new TextView(context);
		textView.setTextColor(Color.GRAY);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(Utils.dipToPixels(context, 8), 0, 0, 0);
		layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mHeaderHeight));
		return layout;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Turns loading more on or off: when on, a scroll that comes to rest on the last row shows a
	 * loading footer and calls onRefresh, and complete() removes the footer. Off by default.
	 */
	public void setRemoreable(boolean remoreable) {
		mRemoreable = remoreable;
		// Turning it off during a load-more ends that load, and also re-hides the header, since
		// complete does both.
		if (!remoreable && mIsLoadingMore)
			complete();
	}

	/** Shows the header as loading, scrolls to the top and calls onRefresh. */
	public void startRefresh() {
		setSelection(0);
		setState(REFRESHING);
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh();
	}

	/** Ends a refresh or a load more: the header and the footer are hidden. */
	public void complete() {
		// With nothing loading this only hides the header again and leaves its text as it was.
		setState(DONE);
		if (mIsLoadingMore) {
			mIsLoadingMore = false;
			removeFooterView(mFooterView);
		}
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case PULL_TO_REFRESH:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText("Pull down to refresh");
			break;
		case RELEASE_TO_REFRESH:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText("Release to refresh");
			break;
		case REFRESHING:
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderText.setText("Loading...");
			// Zero padding shows the full header height while loading.
			mHeaderView.setPadding(0, 0, 0, 0);
			break;
		default:
			mHeaderProgress.setVisibility(View.GONE);
			// DONE, and any unknown state, hides the header and leaves its text unchanged.
			mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
			break;
		}
	}

	/** True when the header row is the first child and sits at the top edge. */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pull handling is off without a refresh listener and while any load runs; the event still
		// reaches ListView below.
		if (mOnRefreshListener != null && mState != REFRESHING && !mIsLoadingMore) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isAtTop()) {
					mIsRecorded = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The down event may have gone to a row, so the start is also taken on the first
				// move seen at the top.
				if (!mIsRecorded && isAtTop()) {
					mIsRecorded = true;
					mStartY = y;
				}
				if (mIsRecorded) {
					// 180 px below the start gives a pull of 60; with a 150 px header (50 dp at
					// 3x) that is PULL_TO_REFRESH with padding -90, and from 450 px the pull
					// reaches 150 and RELEASE_TO_REFRESH.
					int pull = (y - mStartY) / RATIO;
					if (pull > 0) {
						setState(pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						mHeaderView.setPadding(0, pull - mHeaderHeight, 0, 0);
					} else if (mState != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// ACTION_CANCEL counts as a release, so a pull past the threshold that a parent
				// takes over still refreshes.
				if (mState == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					mOnRefreshListener.onRefresh();
				} else if (mState == PULL_TO_REFRESH) {
					setState(DONE);
				}
				mIsRecorded = false;
				break;
			}
		}
		// The list keeps scrolling as usual; the header moves by padding, not by scrolling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The stored listener is called before this class's own logic in both callbacks below.
		mOnScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		if (scrollState == SCROLL_STATE_IDLE && mRemoreable && mOnRefreshListener != null && !mIsLoadingMore
				&& mState == DONE && getLastVisiblePosition() == getCount() - 1) {
			// Built once and reused; it is added and removed around each load-more.
			if (mFooterView == null) {
				mFooterView = createTipsView(getContext());
				((TextView) ((ViewGroup) mFooterView).getChildAt(1)).setText("Loading...");
				((ViewGroup) mFooterView).getChildAt(0).setVisibility(View.VISIBLE);
			}
			mIsLoadingMore = true;
			// Added and flagged before onRefresh, so a complete() called inside onRefresh still
			// removes it.
			addFooterView(mFooterView, null, false);
			mOnRefreshListener.onRefresh();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
