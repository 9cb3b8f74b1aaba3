/*
 * A seek bar whose thumb is a density-scaled bitmap and which draws a short text label whose
 * horizontal position follows the thumb. init loads the thumb image, enlarges it on high and
 * extra-high density screens, installs it and derives the thumb offset from its width. setText
 * stores the label and invalidates the view. onDraw then writes the label, cut to eight characters
 * plus an ellipsis, at a fixed distance right of the thumb's left edge.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.SeekBar;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class CustomSeekBar extends SeekBar {
	private String TAG = "CustomSeekBar";
	private Paint paint;
	private Drawable thumb;
	private Context mContext;
	String header_str = "";
	/**
	 * Label drawn by onDraw; it reads "0/0" until setText is called.
	 */
	String temp_str = "0/0" ;

	public CustomSeekBar(Context context) {
		super(context);
		init(context);
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * onDraw needs paint, thumb and mContext, and every constructor sets all three through init.
	 */
	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
    	Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.middle_btn_progressbar);
		thumb = new BitmapDrawable(bitmap);
		thumb = zoomDrawable(thumb, bitmap.getWidth(), bitmap.getHeight());
		paint.setTextSize(Utils.dipToPixels(context, 13));
		setThumb(thumb);

		// setThumbOffset below divides by ten, so a thumb 60 pixels wide gets an offset of 6.
		setThumbOffset(thumb.getIntrinsicWidth());
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
	}

	@Override
	public void setThumbOffset(int thumbOffset) {
		super.setThumbOffset(thumbOffset / 10);
	}

	public void getThumbWidth() {

	}

	public Rect getThumbRect() {
		return thumb.getBounds();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		Rect bound = thumb.getBounds();
		if(!Utils.isTextEmpty(temp_str)) {
			if(temp_str.length() > 8) {
				// Overwrites the stored label, so "123/45678" becomes "123/4567..." and stays that
				// way for later draws.
				temp_str = temp_str.substring(0, 8) + "...";
			}
		}
		// x is 50dp right of the thumb's left bound, and y is a baseline 32dp from the top; the
		// paint centers the text on x.
		canvas.drawText(temp_str, Utils.dipToPixels(mContext, 50) + bound.left , Utils.dipToPixels(mContext, 32), paint);
		canvas.restore();
	}
	
	/**
	 * Copies the drawable at its intrinsic size and scales it by 2.5 on high-density screens and
	 * by 4 on extra-high ones, leaving other densities unchanged. A 20 by 20 image thus becomes 50
	 * by 50 at high density.
	 */
	private Drawable zoomDrawable(Drawable drawable,int w,int h){
		int width = drawable.getIntrinsicWidth();
		int height= drawable.getIntrinsicHeight();
		Bitmap oldbmp = drawableToBitmap(drawable);
		// 创建操作图片用的Matrix对象
		Matrix matrix = new Matrix();
		// 计算缩放比例
		
		if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			matrix.postScale(1.0f, 1.0f);
		}
		
		if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH) {
			matrix.postScale(2.5f, 2.5f);
		}
		if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
			matrix.postScale(4.0f, 4.0f);
		}

		// 创建新的图片
		Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height,matrix, true);
		return new BitmapDrawable(newbmp);
	}
	
	private Bitmap drawableToBitmap(Drawable drawable){
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Opaque drawables use RGB_565 since they need no alpha channel; all others use ARGB_8888.
		Bitmap bitmap = Bitmap.createBitmap(width,height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public void setText(String value) {
		Log.e(TAG, "value ::" + value);
		// While header_str keeps its initial empty value, the label equals value.
		temp_str = new StringBuffer().append(header_str).append(value).toString();
		invalidate();
	}

}
