/*
 * Draws from two long fields that the setters change before calling postInvalidate; the setters
 * validate nothing, so onDraw clamps. The track is a rounded rectangle over the whole content area
 * with a radius of half its height. The progress part is a rounded rectangle width times ratio
 * wide, drawn under a clip to the track.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar with fully rounded ends: a grey track, and a blue part from the left
 * edge for progress / max. Max and progress are longs, so byte counts of large files fit.
 */
public class RoundCornerProgressBar extends View {
	private long mMax = 100;
	private long mProgress = 0;
	private Paint mPaint;
	private RectF mRect = new RectF();
	private Path mClipPath = new Path();
	private int mBackgroundColor = Color.parseColor("#dddddd");
	private int mProgressColor = Color.parseColor("#2d9ee0");

	public RoundCornerProgressBar(Context context) {
		this(context, null);
	}

	public RoundCornerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public long getMax() {
		return mMax;
	}

	public void setMax(long max) {
		mMax = max;
		postInvalidate();
	}

	public long getProgress() {
		return mProgress;
	}

	public void setProgress(long progress) {
		mProgress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0)
			return;
		// Half the height turns both ends into semicircles.
		float radius = height / 2f;
		mRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
		mPaint.setColor(mBackgroundColor);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		// A max of 0 or less draws an empty bar; progress beyond max draws a full one.
		float ratio = mMax <= 0 ? 0 : Math.max(0f, Math.min(1f, (float) ((double) mProgress / mMax)));
		if (ratio <= 0)
			return;
		// The progress part is clipped to the track, so a short part keeps the rounded left end.
		canvas.save();
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		canvas.clipPath(mClipPath);
		mPaint.setColor(mProgressColor);
		// At ratio 0.25 on a 400 px track the part ends 100 px right of the left padding.
		canvas.drawRoundRect(new RectF(mRect.left, mRect.top, mRect.left + width * ratio, mRect.bottom), radius, radius, mPaint);
		canvas.restore();
	}
}
