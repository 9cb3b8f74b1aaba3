/*
 * Keeps one paint whose colour, black at first, fills the circle. setBackgroundColor is overridden
 * without calling super, so it recolours only that paint, and the view's real background is left
 * as it was.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle as large as the view allows. setBackgroundColor sets the circle's colour,
 * alpha included, instead of filling the whole view.
 */
public class CircleView extends View {
	private Paint mPaint;

	public CircleView(Context context) {
		this(context, null);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
	}

	@Override
	public void setBackgroundColor(int color) {
		mPaint.setColor(color);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is half the smaller side, so a 100x60 view gets a circle of radius 30 in its
		// middle.
		canvas.drawCircle(cx, cy, Math.min(cx, cy), mPaint);
	}
}
