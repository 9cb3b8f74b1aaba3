/*
 * Three matrices are kept. mBaseMatrix fits the drawable into the padded view area, mSuppMatrix
 * holds the user's zoom and pan, and mDrawMatrix is their product, which is handed to the
 * ImageView. Gesture callbacks change only mSuppMatrix and then call checkAndDisplayMatrix, which
 * corrects the pan and shows the result. update and onLayout rebuild the base. The view must use
 * ScaleType.MATRIX, which the constructor sets, or setImageMatrix has no effect.
 */
package com.priledor.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Pinch zoom, drag and double-tap zoom for an ImageView. The image is first fitted to the view
 * and centred; the user's zoom (1x to 3x) and pan go on top of that, and the image is kept from
 * leaving the view. A single tap is reported through OnViewTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	public interface OnViewTapListener {
		/** x and y are the tap position in the view. */
		void onViewTap(View view, float x, float y);
	}

	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	/**
	 * A scratch array reused by getScale, so reading matrix entries allocates nothing.
	 */
	private final float[] mMatrixValues = new float[9];
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private OnViewTapListener mOnViewTapListener;
	private boolean mZoomEnabled = true;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setOnTouchListener(this);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Clamp so the total scale stays within MIN_SCALE..MAX_SCALE.
				factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, factor));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				checkAndDisplayMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll events are ignored while a pinch is in progress, so two-finger movement
				// only zooms.
				if (mScaleDetector.isInProgress())
					return false;
				// distanceX and distanceY are the old position minus the new one, hence the
				// negation to move the image with the finger.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndDisplayMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnViewTapListener != null) {
					mOnViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Steps 1x -> 2x -> 3x -> 1x around the tapped point.
				float scale = getScale();
				// The 0.01 margin absorbs float error: a scale of 1.9999 counts as 2 and steps on
				// to 3.
				float target = scale < MID_SCALE - 0.01f ? MID_SCALE : (scale < MAX_SCALE - 0.01f ? MAX_SCALE : MIN_SCALE);
				// Scaling by target / scale around the tap brings the total to target; at 3x, for
				// example, the factor 1/3 returns the image to the fitted size.
				mSuppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
				checkAndDisplayMatrix();
				return true;
			}
		});
	}

	public boolean canZoom() {
		return mZoomEnabled;
	}

	public void setZoomable(boolean zoomable) {
		mZoomEnabled = zoomable;
		update();
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mOnViewTapListener = listener;
	}

	/** The user's zoom, 1 when the image is just fitted. */
	public float getScale() {
		// Only the x scale is read; it equals the zoom because the gestures here always scale both
		// axes by the same factor and never rotate.
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** Fits a new image again and drops the user's zoom and pan. */
	public void update() {
		// The user's matrix is cleared before the refit, so the new base is not combined with an
		// old pan.
		mSuppMatrix.reset();
		updateBaseMatrix();
	}

	/** Fits the image again after a size change, keeping the user's zoom. */
	public void onLayout() {
		updateBaseMatrix();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With zoom off or no image the event is not consumed, and the view's own touch handling
		// runs.
		if (!mZoomEnabled || mImageView.getDrawable() == null)
			return false;
		ViewParent parent = v.getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			// While touched, the image keeps the gesture from the parents.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		// Both detectors see every event, the scale detector first, so isInProgress is up to date
		// when onScroll runs.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Returning true claims the whole gesture, taps included; taps reach the app only through
		// OnViewTapListener.
		return true;
	}

	private void updateBaseMatrix() {
		Drawable drawable = mImageView.getDrawable();
		int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		// Before the first layout the view has no size, so the base stays identity; onLayout
		// refits once the size is known.
		if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0
				&& drawable.getIntrinsicHeight() > 0) {
			// CENTER keeps the aspect ratio: a 2000x1000 image in a 1000x1000 area is scaled by
			// 0.5 and placed at y 250.
			mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		checkAndDisplayMatrix();
	}

	/**
	 * Moves the image back so that it covers the view along each axis where it is larger than the
	 * view, and is centred along each axis where it is smaller, then shows it.
	 */
	private void checkAndDisplayMatrix() {
		Drawable drawable = mImageView.getDrawable();
		if (drawable != null) {
			// mDrawMatrix is built here only to measure where the image would land; it is rebuilt
			// after the correction.
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mDrawMatrix.mapRect(mDisplayRect);
			int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
			int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
			float dx = 0, dy = 0;
			// With an area 1000 wide and an image 800 wide at left 50, dx = 100 - 50 = 50, which
			// centres it; an image 2000 wide at left 30 gets dx -30, so no gap shows on the left.
			if (mDisplayRect.width() <= viewWidth) {
				dx = (viewWidth - mDisplayRect.width()) / 2 - mDisplayRect.left;
			} else if (mDisplayRect.left > 0) {
				dx = -mDisplayRect.left;
			} else if (mDisplayRect.right < viewWidth) {
				dx = viewWidth - mDisplayRect.right;
			}
			if (mDisplayRect.height() <= viewHeight) {
				dy = (viewHeight - mDisplayRect.height()) / 2 - mDisplayRect.top;
			} else if (mDisplayRect.top > 0) {
				dy = -mDisplayRect.top;
			} else if (mDisplayRect.bottom < viewHeight) {
				dy = viewHeight - mDisplayRect.bottom;
			}
			// The correction goes into mSuppMatrix, so the next gesture starts from the corrected
			// position.
			mSuppMatrix.postTranslate(dx, dy);
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}
}
