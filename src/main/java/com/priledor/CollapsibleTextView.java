/*
 * Shows text that folds to two ellipsized lines and unfolds to full length on each tap, with an
 * icon pointing down or up. setText marks the state spread and clears flag, so the next layout
 * pass posts InnerRunnable, which folds the text. Each later click clears flag again, so the
 * following layout posts another toggle. When setText received the single-line flag, clicks are
 * ignored, and text under two lines gets state NONE with the icon hidden.
 */
package com.priledor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;

@SuppressLint("DrawAllocation")
public class CollapsibleTextView extends LinearLayout implements
		View.OnClickListener {
	private static final int COLLAPSIBLE_STATE_NONE = 0;
	private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
	private static final int COLLAPSIBLE_STATE_SPREAD = 2;
	private static final int COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT = 2;

	private int mState;
	private TextView desc;
	private View viewMore;
	private String contentText;
	private String spread;
	/**
	 * Set once a layout pass has handled the current text or click; clearing it is what lets the
	 * next onLayout act.
	 */
	private boolean flag;
	/**单行标志*/
	private boolean singleLine = false;

	private OnLayoutChange mOnLayoutChange;

	public interface OnLayoutChange {
		void onLayoutChange(int mState);
	}

	public CollapsibleTextView(Context context) {
		this(context, null);
	}

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spread = context.getString(R.string.desc_spread);

		View rootView = inflate(context, R.layout.collapsible_textview, this);
		rootView.setPadding(0, -1, 0, 0);
		desc = (TextView) rootView.findViewById(R.id.desc_tv);
		viewMore = (View) rootView.findViewById(R.id.icon_read_more);
		this.setOnClickListener(this);

	}

	public void setTextColor(int color) {
		desc.setTextColor(color);
	}

	public void setTextSize(int textSize) {
		desc.setTextSize(textSize);
	}

	public void setText(String text, boolean isSingLine) {
		contentText = text;
		singleLine = isSingLine;
		setText(text, TextView.BufferType.NORMAL);
	}
	
	public void setOnLayoutChange(OnLayoutChange onLayoutChange) {
		mOnLayoutChange = onLayoutChange;
	}

	public TextView getTextView(){
		return desc;
	}
	public final void setText(String text, TextView.BufferType type) {
		desc.setText(text, type);
		// Marked spread so that the first posted InnerRunnable folds the new text.
		mState = COLLAPSIBLE_STATE_SPREAD;
		flag = false;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		if(!singleLine) {
			flag = false;
			requestLayout();
			
			// mState here is still the value before the posted toggle runs, because that toggle
			// waits for the layout just requested.
			if (mOnLayoutChange != null) {
				mOnLayoutChange.onLayoutChange(mState);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!flag) {
			flag = true;
			if (desc.getLineCount() < COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT
					&& singleLine) {
				mState = COLLAPSIBLE_STATE_NONE;
				viewMore.setVisibility(View.GONE);
			} else {
				// Posting defers the TextView changes until after this layout pass instead of
				// altering the view mid-layout.
				post(new InnerRunnable());
			}
		}
	}

	class InnerRunnable implements Runnable {
		@Override
		public void run() {

			// Spread becomes folded and folded becomes spread; state NONE matches neither branch,
			// so such text is never toggled.
			if (mState == COLLAPSIBLE_STATE_SPREAD) {
				desc.setMaxLines(COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT);
				desc.setEllipsize(TextUtils.TruncateAt.END);
				// When collapsed, the view shows the first lines of contentText.
				// Expanding shows contentText in full.
				desc.setText(contentText);

				mState = COLLAPSIBLE_STATE_SHRINKUP;
				viewMore.setBackgroundResource(R.drawable.bs_thumb_down);
				viewMore.setVisibility(android.view.View.VISIBLE);
			} else if (mState == COLLAPSIBLE_STATE_SHRINKUP) {
				desc.setMaxLines(Integer.MAX_VALUE);
				desc.setText(contentText);

				mState = COLLAPSIBLE_STATE_SPREAD;
				viewMore.setBackgroundResource(R.drawable.bs_thumb_up);
				viewMore.setVisibility(android.view.View.VISIBLE);
			}
		}
	}
	
	/**
	 * Acts only on fully shown text: it limits the text to two lines and records the folded state,
	 * leaving the icon and ellipsizing as they were.
	 */
	public void expandText() {
		if (mState == COLLAPSIBLE_STATE_SPREAD) {
			desc.setMaxLines(COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT);
			desc.setText(contentText);
			mState = COLLAPSIBLE_STATE_SHRINKUP;
		} 
	}
}
