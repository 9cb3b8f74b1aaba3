/*
 * Clips the canvas to a rounded rectangle over the whole view, lets ImageView draw inside it, then
 * restores the canvas so later drawing is not clipped. The radius is fixed when the view is
 * constructed.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.util.Utils;

/**
 * ImageView that draws its content inside a rectangle with rounded corners (5 dp).
 */
public class SelectableRoundedImageView extends ImageView {
	private float mRadius;
	private Path mClipPath = new Path();
	private RectF mRect = new RectF();

	public SelectableRoundedImageView(Context context) {
		this(context, null);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRadius = Utils.dipToPixels(context, 5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The clip covers the full view bounds, padding included, and is rebuilt on every draw so
		// it follows size changes.
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
