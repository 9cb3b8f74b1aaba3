/*
 * Overlays a zoomable image with a close button on top of a parent container. The constructor sets
 * a translucent background and adds a PhotoView inset 10dp at the sides and bottom and 40dp at the
 * top, leaving room for the 30dp close button at the top right. It defers the drag listener until
 * the first layout. setUrl loads the image, and removeZoomDialog detaches the overlay from its
 * parent.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.priledor.photoview.PhotoView;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class ZoomDialog extends FrameLayout {
	Context mContext;
	PhotoView mZoomView;
	View mBtnCancel;

	public ZoomDialog(Context context) {
		super(context);
		mContext = context;
		this.setBackgroundColor(Color.argb(122, 155, 159, 183));
		mZoomView = new PhotoView(context);
		mZoomView.canZoom();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
		layoutParams.setMargins(Utils.dipToPixels(context, 10), Utils.dipToPixels(context, 40), Utils.dipToPixels(context, 10), Utils.dipToPixels(context, 10));
		mZoomView.setLayoutParams(layoutParams);
		this.addView(mZoomView);
		mBtnCancel = new View(context);
		mBtnCancel.setBackgroundResource(R.drawable.btn_popupclose);
		LayoutParams tmpp = new FrameLayout.LayoutParams(Utils.dipToPixels(context, 30), Utils.dipToPixels(context, 30),Gravity.RIGHT);
		tmpp.setMargins(0, Utils.dipToPixels(context, 5),
				Utils.dipToPixels(context, 10), Utils.dipToPixels(context, 5));
		this.addView(mBtnCancel,tmpp);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeZoomDialog();
			}
		});
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The parent exists only after the overlay is attached and laid out, so the move
				// listener bound to that parent is installed here. Its upCallBack simply returns
				// the move flag it receives.
				setOnTouchListener(new OnTouchMoveListener((ViewGroup) getParent()) {
					@Override
					public boolean upCallBack(MotionEvent event, float x, float y, boolean etMove) {
						return etMove;
					}
				});
				// Removing the layout listener at once installs the touch listener a single time
				// instead of on every layout pass.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	public void setUrl(String url) {
		mZoomView.setImageURI(Uri.parse(url));
	}

	/**
	 * Any exception, such as the one raised when the overlay has no parent after an earlier
	 * removal, is caught and ignored, so repeated calls change nothing.
	 */
	public void removeZoomDialog() {
		try {
			((ViewGroup) (ZoomDialog.this.getParent())).removeView(ZoomDialog.this);
		} catch (Exception e) {
		}
	}
}
