/*
 * Vertical level slider drawn entirely in onDraw: the track runs between the top and bottom
 * padding, inset by the thumb radius, and the thumb sits mProgress/mMaxValue of the way along that
 * span. Touch maps the finger's y back to a value over the same span, so drawing and input agree.
 * Both paths go through setProgress, which clamps, redraws and notifies the listener.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.util.Utils;

/**
 * Vertical seek bar: progress 0 puts the thumb at the top and the max value at the bottom.
 * Dragging or tapping moves the thumb. Every setProgress, from touch or from code, reports the
 * value through OnChangeValueListener.
 */
public class VoiceSeekbar extends View {

	public interface OnChangeValueListener {
		void onChangeValue(int value);
	}

	private int mMaxValue = 100;
	private int mProgress = 0;
	private OnChangeValueListener mOnChangeValueListener;
	private Paint mPaint;
	private int mThumbRadius;
	private int mTrackWidth;

	public VoiceSeekbar(Context context) {
		this(context, null);
	}

	public VoiceSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mThumbRadius = Utils.dipToPixels(context, 8);
		mTrackWidth = Utils.dipToPixels(context, 3);
	}

	public void setMaxValue(int maxValue) {
		// The max is floored at 1 so the divisions by mMaxValue in onDraw and onTouchEvent never
		// divide by zero; a progress above the new max is lowered without calling the listener.
		mMaxValue = Math.max(maxValue, 1);
		if (mProgress > mMaxValue)
			mProgress = mMaxValue;
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/** Clamps to 0..max, redraws and reports the value to the listener. */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(mMaxValue, progress));
		invalidate();
		if (mOnChangeValueListener != null)
			mOnChangeValueListener.onChangeValue(mProgress);
	}

	public void setOnChangeValueListener(OnChangeValueListener onChangeValueListener) {
		mOnChangeValueListener = onChangeValueListener;
	}

	private float getTrackTop() {
		// The track ends are inset by the thumb radius so the whole thumb circle stays inside the
		// padding at both ends.
		return getPaddingTop() + mThumbRadius;
	}

	private float getTrackBottom() {
		return getHeight() - getPaddingBottom() - mThumbRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float top = getTrackTop();
		float bottom = getTrackBottom();
		// A view shorter than two thumb radii plus its padding has no track, and nothing is drawn.
		if (bottom <= top)
			return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// For example, top 20, bottom 220 and progress 25 of 100 give thumbY = 20 + 200 * 25 / 100
		// = 70.
		float thumbY = top + (bottom - top) * mProgress / mMaxValue;
		mPaint.setStrokeWidth(mTrackWidth);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// The part above the thumb is dim and the part below it, the level, is bright.
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(cx, top, cx, thumbY, mPaint);
		mPaint.setColor(Color.parseColor("#2d9ee0"));
		canvas.drawLine(cx, thumbY, cx, bottom, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, thumbY, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		// ACTION_DOWN falls through to the move and up handling so that a tap sets the value at
		// once; first the parent is told not to take over the drag, as a scrolling container
		// otherwise would.
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float top = getTrackTop();
			float bottom = getTrackBottom();
			if (bottom > top) {
				// This is the inverse of the mapping in onDraw: y 120 with top 20, bottom 220 and
				// max 100 gives round(100 * 100 / 200) = 50.
				int value = Math.round((event.getY() - top) * mMaxValue / (bottom - top));
				value = Math.max(0, Math.min(mMaxValue, value));
				// A move that lands on the same value is not reported again, but a down always is,
				// so the listener hears every touch start.
				if (value != mProgress || event.getAction() == MotionEvent.ACTION_DOWN)
					setProgress(value);
			}
			return true;
		}
		// Other actions are consumed as well, so the whole gesture stays with this view.
		return true;
	}
}
