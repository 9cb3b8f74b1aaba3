/*
 * Shows one image at a time from a directory and steps through them by horizontal drag. setDirPath
 * lists the directory's file names, sorts them with a Chinese-locale Collator, stores full paths
 * and shows the image at mCurrentIndex. Touches go to a GestureDetector, and its onScroll steps
 * forward or back with wraparound. Errors in both are swallowed, leaving the previous image.
 */
package com.galmevia.view;

import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.util.Utils;

import java.io.File;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class RotateImageView extends FrameLayout implements GestureDetector.OnGestureListener {

	int mX;

	int mY;

	GestureDetector mDetector;

	ImageView mImageView;

	String mPaths[];

	int mCurrentIndex = 0;
	Context mContext;

	public RotateImageView(Context context) {
		super(context);
		mContext = context;
		mImageView = new ImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mDetector = new GestureDetector(this);
	}

	public void setDirPath(String dirPath) {
		try {
			String tmpPaths[];
			File f = new File(dirPath);
			// A missing directory yields null here; the resulting exception is caught below and
			// the old paths stay.
			tmpPaths = f.list();
			mPaths = new String[tmpPaths.length];
			Arrays.sort(tmpPaths, 0, tmpPaths.length, new Comparents());
			for (int i = 0; i < tmpPaths.length; i++) {
				mPaths[i] = dirPath + "/" + tmpPaths[i];
			}
			mImageView.setImageURI(Uri.parse(mPaths[mCurrentIndex]));
		} catch (Exception exp) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDetector.onTouchEvent(ev);
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		try {
			boolean isTurn = false;
			// Each onScroll callback steps one image. distanceX is the previous x minus the
			// current x, so a value above 7dp steps forward and one below -7dp steps back.
			if (distanceX > Utils.dipToPixels(mContext, 7)) {
				mCurrentIndex++;
				// Steps wrap at both ends, e.g. with 3 images index 2 goes to 0 and 0 goes to 2.
				if (mCurrentIndex >= mPaths.length) {
					mCurrentIndex = 0;
				}
				isTurn = true;
			} else if (distanceX < -Utils.dipToPixels(mContext, 7)) {
				mCurrentIndex--;
				if (mCurrentIndex < 0) {
					mCurrentIndex = mPaths.length - 1;
				}
				isTurn = true;
			}
			if (isTurn) {
				mImageView.setImageURI(Uri.parse(mPaths[mCurrentIndex]));
			}
		} catch (Exception exp) {
		}

		
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Sorts names by Chinese-locale collation and reduces the Collator's result to -1, 0 or 1; a
	 * new Collator is fetched on every comparison.
	 */
	public class Comparents implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			String f1 = (String) lhs;
			String f2 = (String) rhs;
			Collator ca = Collator.getInstance(Locale.CHINA);
			return (ca.compare(f1, f2) < 0 ? -1
					: (ca.compare(f1, f2) > 0 ? 1 : 0));
		}
	}

}
