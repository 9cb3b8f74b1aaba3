/*
 * Draws the track circle first and then the progress arc over it, recolouring one stroke paint
 * between the two. The setters only store a value and call postInvalidate, so they may be called
 * from any thread, and the next onDraw picks the values up.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.util.Utils;

/**
 * Progress ring: a full circle in the circle colour, with an arc from twelve o'clock clockwise
 * for progress / max.
 */
public class CircleProgressBar extends View {
	private int mMaxProgress = 100;
	private int mProgress = 0;
	private int mCircleColor = Color.LTGRAY;
	private int mProgressColor = Color.parseColor("#2d9ee0");
	private int mStrokeWidth;
	private Paint mPaint;
	private RectF mOval = new RectF();

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 3 dp stroke; the radius below is reduced by it so the stroke stays inside the content
		// area.
		mStrokeWidth = Utils.dipToPixels(context, 3);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
	}

	public void setMaxProgress(int maxProgress) {
		mMaxProgress = maxProgress;
		postInvalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		postInvalidate();
	}

	/** Colour of the track under the progress arc. */
	public void setCircleColor(int color) {
		mCircleColor = color;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		// Nothing is drawn when the content square is no wider than the stroke, since the radius
		// would then be zero or negative.
		if (size <= mStrokeWidth)
			return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The stroke is centred on the radius, so half its width is taken off each side: a 100 px
		// square with a 6 px stroke gives radius 47.
		float radius = (size - mStrokeWidth) / 2f;
		mPaint.setColor(mCircleColor);
		canvas.drawCircle(cx, cy, radius, mPaint);

		// A max of 0 or less draws no arc. Progress 30 of 120 gives 0.25, a 90 degree arc, and
		// values outside 0..max are clamped.
		float ratio = mMaxProgress <= 0 ? 0 : Math.max(0f, Math.min(1f, (float) mProgress / mMaxProgress));
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setColor(mProgressColor);
		// -90 degrees is twelve o'clock; useCenter false draws only the arc, not a pie slice.
		canvas.drawArc(mOval, -90, 360 * ratio, false, mPaint);
	}
}
