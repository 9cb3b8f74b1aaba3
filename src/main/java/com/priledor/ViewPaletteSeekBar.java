/*
 * Vertical seek bar with a percentage label drawn beside the thumb. Measurement, size changes and
 * drawing swap or rotate width and height, so the stock horizontal SeekBar logic runs along the
 * vertical axis. trackTouchEvent maps the touch's Y coordinate to a progress, with the top of the
 * bar as the maximum. Each setProgress then passes through onSizeChanged, which turns the progress
 * into the label 100 - progress (at least 10) and, when a Handler is set, posts that percent
 * together with the gesture flag obj. Inside a scrolling container, a drag starts only after the
 * touch slop is crossed.
 */
package com.priledor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.SeekBar;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class ViewPaletteSeekBar extends SeekBar{

	static final int StylePen = 0;
	static final int StyleWb = 1;
	/**
	 * Returned by isInScrollingContainer. When true, ACTION_DOWN only records mTouchDownY, and
	 * dragging waits until the finger moves vertically by more than mScaledTouchSlop.
	 */
	private boolean isInScrollingContainer = false;
	private int mScaledTouchSlop;
	private float mTouchDownY;
	/**
	 * Set by onStartTrackingTouch and cleared by onStopTrackingTouch; it decides whether
	 * ACTION_MOVE and ACTION_UP keep tracking or treat the event as a tap.
	 */
	private boolean mIsDragging;
	/**
	 * Receives a Message from onSizeChanged on every progress update; while null, no messages are
	 * sent.
	 */
	private Handler mHandler;
	private int mMaxValue;
	private Bitmap bmp;
	private Drawable thumb;
	private Resources res;
	int mStyle = StylePen;
	
	public ViewPaletteSeekBar(Context context) {
		this(context, null);
	}

	public ViewPaletteSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public ViewPaletteSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final ViewConfiguration config = ViewConfiguration.get(context);
		mScaledTouchSlop = config.getScaledTouchSlop();
		
		// Every constructor reaches this one, which sets up the paint and thumb that onDraw reads.
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		res = context.getResources();
		bmp = BitmapFactory.decodeResource(res, R.drawable.btn_drawing_bar);
		thumb = new BitmapDrawable(res, bmp);
		
		float densityDpi = Utils.dipToPixels(context, 12);
		paint.setTextSize(densityDpi);
		setThumb(thumb);
		int ww = Utils.dipToPixels(context, 20);
		// onDraw places the label relative to the thumb bounds, so the label position depends on
		// this negative 20dp offset.
		setThumbOffset(-ww);
	}

	@Override
	public boolean isInScrollingContainer() {
		return isInScrollingContainer;
	}
	
	public void setInScrollingContainer(boolean isScroller){
		isInScrollingContainer = isScroller;
	}
	
	public void setHandler(Handler h){
		mHandler = h;
	}
	
	public void setMaxValue(int value){
		mMaxValue = value;
	}

	public void setStyle(int style){
		mStyle = style;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height reach the superclass swapped, matching onMeasure, so the inherited
		// track is laid out along the view's height. setProgress and ACTION_DOWN also call this
		// method directly to refresh the label.
		super.onSizeChanged(h, w, oldh, oldw);
		// The label is the complement of the progress, floored at 10, and uses 100 whatever getMax
		// returns. Progress 30 gives "70%"; progress 95 gives 5, which is raised to "10%".
		int percent = 100 - getProgress();
		if(percent < 10)
			percent = 10;
		setText(percent + "%");
		
		if(mHandler != null){
			// what carries the percent and obj carries the gesture flag: 0 during a move, 1 from
			// the release onward.
			Message msg = new Message();
			msg.what = percent;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with the specs swapped and then swapping the measured size back gives a view
		// whose long side is its height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	private Paint paint;
	@Override
	protected synchronized void onDraw(Canvas c) {
		// 竖向绘制
		c.rotate(-90);
		// Rotating by -90 degrees and then shifting by -height maps a point (x, y) of the
		// horizontal drawing to (y, height - x), so the track's start lies at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
		c.save();
		Rect rec = this.thumb.getBounds() ;
		//获取文字的宽度
		float textWidth = paint.measureText(temp_str);
		// The label is drawn 26dp past the thumb's left edge and 28dp across in the rotated frame.
		// It is turned back by 90 degrees so the text reads upright on screen.
		drawText(c, temp_str, rec.left + Utils.dipToPixels(getContext(), 26), Utils.dipToPixels(getContext(), 28), paint, 90);
		c.restore();
	}

	void drawText(Canvas canvas, String text, float x, float y, Paint p, float angle) {
		// Rotating about (x, y) and then rotating back leaves the canvas matrix as it was; an
		// angle of 0 skips both rotations.
		if (angle != 0) {
			canvas.rotate(angle, x,y);
		}
		canvas.drawText(text, x, y, p);
		if (angle != 0) {
			canvas.rotate(-angle, x, y);
		}
	}
	
	/**
	 * Gesture flag sent as Message.obj. It keeps its last value between gestures, so messages
	 * posted during ACTION_DOWN carry whatever the previous move or release left.
	 */
	int obj = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (isInScrollingContainer()) {
				mTouchDownY = event.getY();
			} else {
				// Outside a scrolling container the drag begins at once, and the parent is asked
				// not to intercept the rest of the gesture.
				setPressed(true);
				invalidate();
				onStartTrackingTouch();
				trackTouchEvent(event);
				attemptClaimDrag();
				onSizeChanged(getWidth(), getHeight(), 0, 0) ;
				
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// Set before tracking, so the messages posted by setProgress during the move carry 0.
			obj = 0;
			if (mIsDragging) {
				trackTouchEvent(event);
			} else {
				final float y = event.getY();
				// Only a vertical move beyond the scaled touch slop starts a drag, so smaller
				// moves stay with the scrolling parent.
				if (Math.abs(y - mTouchDownY) > mScaledTouchSlop) {
					setPressed(true);
					invalidate();
					onStartTrackingTouch();
					trackTouchEvent(event);

					attemptClaimDrag();
				}
			}

			break;

		case MotionEvent.ACTION_UP:
			// Set before the final trackTouchEvent, so the release's progress message carries 1.
			obj = 1;
			if (mIsDragging) {
				trackTouchEvent(event);
				onStopTrackingTouch();
				setPressed(false);				
			} else {
				// Touch up when we never crossed the touch slop threshold 
				// should
				// be interpreted as a tap-seek to that location.
				onStartTrackingTouch();
				trackTouchEvent(event);
				onStopTrackingTouch();
			}		
			invalidate();		
			break;
		}

		return true;
	}
	
	float mTouchProgressOffset;
	private void trackTouchEvent(MotionEvent event) {
		final int height = getHeight();
		final int paddingBottom = getPaddingBottom();
		final int paddingTop = getPaddingTop();
		final int available = height - paddingTop - paddingBottom;
		int y = (int) event.getY();
		float scale;
		float progress = 0;
		// A touch below the bottom padding gives 0, and a touch above the top padding gives max.
		// Inside, the fraction is measured up from the bottom. Example: height 200, no padding and
		// y 50 give scale 150/200 = 0.75, so with max 100 the progress is 75 plus
		// mTouchProgressOffset, which only this middle case adds.
		if (y > height - paddingBottom) {
			scale = 0.0f;
		} else if (y < paddingTop) {
			scale = 1.0f;
		} else {
			scale = (float) (available - y + paddingTop) / (float) available ;
			progress = mTouchProgressOffset;
		}

		final int max = getMax();

		progress += scale * max;

		// The cast truncates toward zero; setProgress then refreshes the label through
		// onSizeChanged.
		setProgress((int) progress);
	}

	
	void onStartTrackingTouch(){
		mIsDragging = true ;
	}
	
	void onStopTrackingTouch(){
		mIsDragging = false ;
	}
	
	private void attemptClaimDrag() {
		final ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Label drawn by onDraw; it reads "100%" until the first progress update replaces it.
	 */
	String temp_str = "100%";
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Every progress change, whether from touch or from code, refreshes the label and posts a
		// handler message.
		onSizeChanged(getWidth(), getHeight(), 0, 0) ;
	}

    /**
     * 把Drawable资源转换为Bitmap
     * @param drawable
     * @return
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        // Intrinsic width and height must both be positive, since Bitmap.createBitmap rejects a
        // zero or negative size. setBounds below also changes the drawable's own bounds.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);//创建bitmap
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);//设置Drawable边界
        drawable.draw(canvas);//把资源画布到Bitmap上面去
        return bitmap;
    }

    @Override
    public void setThumb(Drawable thumb) {
    	super.setThumb(thumb);
    }
    
    @Override
    public void setThumbOffset(int thumbOffset) {
    	super.setThumbOffset(thumbOffset);
    }
    
	public void setText(String temp_str) {
		this.temp_str = temp_str + "";
		// Invalidating makes onDraw repaint with the new label.
		invalidate();
	}
	
}
