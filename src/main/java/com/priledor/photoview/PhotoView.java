/*
 * ImageView that hands all zoom and pan work to a PhotoViewAttacher created in its constructor.
 * Each image setter tells the attacher to refit the image and drop the user's zoom, and each size
 * change refits while keeping the zoom.
 */
package com.priledor.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can be pinch-zoomed, dragged and double-tap zoomed (see PhotoViewAttacher).
 * Each new image is fitted to the view and centred.
 */
public class PhotoView extends ImageView {
	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attacher makes itself this view's touch listener and switches the scale type to
		// MATRIX, so a scale type set in XML is overridden.
		mAttacher = new PhotoViewAttacher(this);
	}

	public boolean canZoom() {
		return mAttacher.canZoom();
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mAttacher.setOnViewTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a drawable before the attacher exists.
		if (mAttacher != null)
			mAttacher.update();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAttacher != null)
			mAttacher.update();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (mAttacher != null)
			mAttacher.update();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a real change of size or position refits the image; the user's zoom is kept (see
		// PhotoViewAttacher.onLayout).
		if (changed)
			mAttacher.onLayout();
	}
}
