/*
 * Shows text that folds to one ellipsized line and unfolds on each tap. setText and each click
 * clear flag; the next onLayout then posts InnerRunnable, which toggles between folded and spread.
 * When folding, text of two or more lines is replaced by the desc_spread string with the icon
 * shown, while shorter text keeps its content and hides the icon. Unfolding restores contentText
 * at full length, and clicks do nothing when the single-line flag was set.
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
public class CollapsibleTextView2 extends LinearLayout implements
		View.OnClickListener {
	private static final int COLLAPSIBLE_STATE_NONE = 0;
	private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
	private static final int COLLAPSIBLE_STATE_SPREAD = 2;
	private static final int COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT = 1;

	private int mState;
	private TextView desc;
	private View viewMore;
	private String contentText;
	private String spread;
	private boolean flag;
	/**单行标志*/
	private boolean singleLine = false;

	private OnLayoutChange mOnLayoutChange;

	public interface OnLayoutChange {
		void onLayoutChange(int mState);
	}

	public CollapsibleTextView2(Context context) {
		this(context, null);
	}

	public CollapsibleTextView2(Context context, AttributeSet attrs) {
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
		mState = COLLAPSIBLE_STATE_SPREAD;
		flag = false;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		if(!singleLine) {
			flag = false;
			requestLayout();
			
			if (mOnLayoutChange != null) {
				// mState is still the value before the posted toggle runs.
				mOnLayoutChange.onLayoutChange(mState);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Acts once per reset of flag, so repeated layouts of the same state do not toggle again.
		if (!flag) {
			flag = true;
			// Uses <= because the folded limit is one line, so single-line text of exactly one
			// line gets state NONE.
			if (desc.getLineCount() <= COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT
					&& singleLine) {
				mState = COLLAPSIBLE_STATE_NONE;
				viewMore.setVisibility(View.GONE);
			} else {
				post(new InnerRunnable());
			}
		}
	}

	class InnerRunnable implements Runnable {
		@Override
		public void run() {

			if (mState == COLLAPSIBLE_STATE_SPREAD) {
				// contentText is set before the line count is read; with two or more lines, the
				// shown text then becomes the desc_spread string.
				desc.setText(contentText);
				if(desc.getLineCount() < 2) {
					viewMore.setVisibility(View.GONE);
				} else {
					viewMore.setVisibility(View.VISIBLE);
					desc.setText(spread);
				}
				desc.setMaxLines(1);
				desc.setEllipsize(TextUtils.TruncateAt.END);
				
				mState = COLLAPSIBLE_STATE_SHRINKUP;
				viewMore.setBackgroundResource(R.drawable.bs_thumb_down);
			} else if (mState == COLLAPSIBLE_STATE_SHRINKUP) {
				// Unfolding leaves the icon's visibility as the fold set it and only swaps its
				// image.
				desc.setMaxLines(Integer.MAX_VALUE);
				desc.setText(contentText);

				mState = COLLAPSIBLE_STATE_SPREAD;
				viewMore.setBackgroundResource(R.drawable.bs_thumb_up);
			}
		}
	}
	
	/**
	 * Acts only on fully shown text: it limits the text to one line and marks it folded, without
	 * touching the icon or ellipsizing.
	 */
	public void expandText() {
		if (mState == COLLAPSIBLE_STATE_SPREAD) {
			desc.setMaxLines(COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT);
			desc.setText(contentText);
			mState = COLLAPSIBLE_STATE_SHRINKUP;
		} 
	}
}
