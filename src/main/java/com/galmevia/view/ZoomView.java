/*
 * Pinch-zooms and pans its first child inside this container. onMeasure measures children at the
 * container size times mScaleCount. onLayout fits the child into mOriRect, keeping its aspect
 * ratio and centering it, then places every child at mContentL/mContentT with that rectangle
 * scaled by mScaleCount. onInterceptTouchEvent feeds every event to the ScaleGestureDetector and
 * takes over the gesture once a second finger lands. onTouchEvent then turns drags into move() and
 * pinches into onScale(). Mostly horizontal swipes that cannot pan are handed to the parent.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.hkep.MainActivity;

/**
 * 自定义缩放view
 */
public class ZoomView extends ViewGroup implements ScaleGestureDetector.OnScaleGestureListener, Runnable {
	String TAG = "ZoomView";
	private Context mContext;
	/**
	 * These bounds clamp mScale in onScale. mScaleCount is multiplied by the same clamped step,
	 * and both are reset together, so it follows the same range.
	 */
	private static final float MIN_SCALE = 1.0F;
	private static final float MAX_SCALE = 3.0F;
	protected float mScale = 1.0F;// 按下两只手指的缩放比例，每次新的缩放都以mScale为基准
	protected float mScaleCount = 1.0F;// 容器的总缩放比例，即容器大小乘以此系数

	private ScaleGestureDetector mDetector;

	/**
	 * Read by onLayout as the child's left and top; changed by move, onScale and recoverSize.
	 */
	public int mContentL, mContentT;// 绘制内容的起始坐标
	/**
	 * When false, onTouchEvent forwards every event to the parent in parent coordinates until
	 * ACTION_UP restores it.
	 */
	private boolean mIsIntercept = true;// 标记是否拦截滑动
	public View mCurrentView;
	/**
	 * Cleared when a pinch begins so drags do not pan mid-zoom; set again by onLayout after
	 * ACTION_UP.
	 */
	private boolean mScrollable = true;
	private boolean mIsBrowse = false;
	private int mX = 0, mY = 0;// 记录move的位置
	/**
	 * Last event seen by onTouchEvent; move uses it to build the synthetic down event it sends to
	 * the parent.
	 */
	private MotionEvent mMotionEvent;
	private final int ACTION_NONE = 0;
	private final int ACTION_MOVE = 1;
	private final int ACTION_UP = 2;
	/**
	 * ACTION_MOVE is set once move shifts content. ACTION_UP is set on finger lift or scale end,
	 * so the next onLayout re-enables scrolling and calls onFinishLayout once.
	 */
	private int mCurrentAction = ACTION_NONE;
	private boolean mIsInterceptChild = false;

	private int mOldWidth = 0, mOldHeight = 0;
	private boolean mIsResize = false;// 标记需要重新计算一下模型
	/**
	 * Aspect-fit rectangle of the child at scale 1. It is null until a layout sees a measured
	 * child, and nulled again on a size change.
	 */
	private Rect mOriRect = null;// 记录原来的大小
	/**
	 * Kept from the last resize so recoverSize can rebuild the same bounds for onResize.
	 */
	private int mWidthMeasureSpec,mHeightMeasureSpec;
	private boolean mIsIgnoreEvent;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mDetector = new ScaleGestureDetector(context, this);
	}

	public float getScale() {
		return mScaleCount;
	}

	public void openBrowse() {
		mIsBrowse = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A new size discards the zoom and fit rectangle, so layout recomputes them from scratch.
		if(mOldWidth!=View.MeasureSpec.getSize(widthMeasureSpec) || mOldHeight!=View.MeasureSpec.getSize(heightMeasureSpec)) {
			mOriRect = null;
			mScaleCount = 1.0F;// 容器的总缩放比例，即容器大小乘以此系数
			mScale = 1.0F;
			mOldWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			mOldHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			mIsResize = true;
		}

		if(mIsResize) {
			mIsResize = false;
			mWidthMeasureSpec = widthMeasureSpec;
			mHeightMeasureSpec = heightMeasureSpec;
			Rect rect = new Rect();
			rect.left = 0;
			rect.top = 0;
			rect.right = View.MeasureSpec.getSize(widthMeasureSpec);
			rect.bottom = View.MeasureSpec.getSize(heightMeasureSpec);
			onResize(rect);
		}

		// The scaled size is passed with UNSPECIFIED so children may exceed the container; a width
		// of 1080 at scale 1.5 gives 1620.
		int wSpec = View.MeasureSpec.makeMeasureSpec((int) (View.MeasureSpec.getSize(widthMeasureSpec) * mScaleCount), View.MeasureSpec.UNSPECIFIED);
		int hSpec = View.MeasureSpec.makeMeasureSpec((int)(View.MeasureSpec.getSize(heightMeasureSpec) * mScaleCount), View.MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.measure(wSpec, hSpec);
		}

	}

	@SuppressLint("NewApi")
	public MotionEvent createMotionEvent(MotionEvent event,float x,float y){
		int pointersCount = event.getPointerCount();
		MotionEvent.PointerProperties[] pointerProperties;
		pointerProperties = new MotionEvent.PointerProperties[pointersCount];
		MotionEvent.PointerCoords[] pointerCoords;
		pointerCoords = new MotionEvent.PointerCoords[pointersCount];
		for (int i = 0; i < pointersCount; i++) {
			MotionEvent.PointerProperties tempPointerProp = new MotionEvent.PointerProperties();
			event.getPointerProperties(i, tempPointerProp);
			pointerProperties[i] = tempPointerProp;

			MotionEvent.PointerCoords tempPointerCoord = new MotionEvent.PointerCoords();
			event.getPointerCoords(i, tempPointerCoord);
			tempPointerCoord.x = event.getX(i) + x;
			tempPointerCoord.y = event.getY(i) + y;
			pointerCoords[i] = tempPointerCoord;
		}

		MotionEvent tempMotionEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getPointerCount(), pointerProperties, pointerCoords, event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
		return tempMotionEvent;
	}

	/**
	 * Only acts while zoomed: resets both scales, moves content back to mOriRect's corner, reports
	 * the last resize bounds to onResize and relayouts.
	 */
	public void recoverSize() {
		if(mScaleCount!=1.0f) {
			mScaleCount = 1.0f;
			mScale = 1.0f;
			mContentL = mOriRect.left;
			mContentT = mOriRect.top;
			Rect rect = new Rect();
			rect.left = 0;
			rect.top = 0;
			rect.right = View.MeasureSpec.getSize(mWidthMeasureSpec);
			rect.bottom = View.MeasureSpec.getSize(mHeightMeasureSpec);
			onResize(rect);
			requestLayout();
		}
	}
	
	/**
	 * 获取当前的布局大小
	 */
	protected void onResize(Rect rect) {

	}

	/**
	 * Requires a first child. Example fit: bounds 1000x2000 with a child measured 500x500 gives
	 * scale min(2,4)=2, size 1000x1000, left 0, top 500.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View v = getChildAt(0);

		if(mOriRect==null && v.getMeasuredWidth()!=0) {
			mOriRect = new Rect();
			int boundW = r - l;
			int boundH = b - t;

			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			float scale = Math.min(boundW / (float) w, boundH / (float) h);
			w = (int) (scale * w);
			h = (int) (scale * h);
			mOriRect.left = (boundW - w) / 2;
			mOriRect.top = (boundH - h) / 2;
			mOriRect.right = mOriRect.left + w;
			mOriRect.bottom = mOriRect.top + h;
			mContentL = mOriRect.left;
			mContentT = mOriRect.top;
		}

		if(mOriRect!=null) {
			for (int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				view.layout(mContentL, mContentT, (int) (mContentL + mOriRect.width() * mScaleCount), (int) (mContentT + mOriRect.height() * mScaleCount));
			}
		}
		if (mCurrentAction == ACTION_UP) {
			mCurrentAction = ACTION_NONE;
			mScrollable = true;
			onFinishLayout();
		}
	}

	protected void onFinishLayout() {

	}
	
	/**
	 * xDis and yDis are pixel deltas since the previous event. Horizontal panning is dropped when
	 * content is not wider than the view or an edge is reached. Vertical panning happens only
	 * while content is taller and overhangs both top and bottom.
	 */
	public void move(int xDis, int yDis) {
		int left = xDis + mCurrentView.getLeft();
		int top = yDis + mCurrentView.getTop();
		int right = xDis + mCurrentView.getRight();
		int bottom = yDis + mCurrentView.getBottom();
		int moveY = 0;

		// 内容宽度不大于view或已到左右边界时，不能左右移动
		if (mCurrentView.getWidth() <= getWidth() || left >= 0 || right <= getWidth()) {
			// 以横向滑动为主时交给父容器处理（浏览模式下放大时除外）
			if (Math.abs(xDis) > Math.abs(yDis) * 3 && !(mIsBrowse && mScaleCount > 1.0F)) {
				mIsIntercept = false;
				// The parent receives a fresh down at this view's position in its own coordinates,
				// so it can start its own drag from here.
				MotionEvent tempMotionEvent = MotionEvent.obtain(mMotionEvent.getEventTime(), mMotionEvent.getEventTime(), MotionEvent.ACTION_DOWN, mMotionEvent.getX() + getLeft(), mMotionEvent.getY() + getTop(), mMotionEvent.getMetaState());
				((View) getParent()).onTouchEvent(tempMotionEvent);
			}
			xDis = 0;
		}

		// 判断内容高度,如果内容高度大于view，就可以上下移动
		if (mCurrentView.getHeight() > getHeight()
				&& (top < 0 && bottom > getHeight())) {
			moveY = yDis;
		}

		if (xDis != 0 || moveY != 0) {
			mCurrentAction = ACTION_MOVE;

		}
		mContentL = mContentL + xDis;
		mContentT = mContentT + moveY;
		requestLayout();
	}

	public void setIsInterceptChild(boolean isInterceptChild) {
		mIsInterceptChild = isInterceptChild;
	}

	/**
	 * @Title: setIsIgnoreEvent
	 * @Description: 忽略所有事件
	 * @param isIgnoreEvent
	 * @return void
	 */
	public void setIsIgnoreEvent(boolean isIgnoreEvent) {
		mIsIgnoreEvent = isIgnoreEvent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(mIsIgnoreEvent)
			return false;
		mDetector.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			mIsInterceptChild = true;
		}
		return mIsInterceptChild;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mIsIgnoreEvent)
			return false;
		((ReaderView)getParent()).setCurrentInterceptView(this);
		mMotionEvent = ev;
		if (!mIsIntercept) {
			MotionEvent event = createMotionEvent(ev, getLeft(), getTop());
			((View) getParent()).onTouchEvent(event);
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				mIsIntercept = true;
				mIsInterceptChild = false;
			}
			return true;
		}

		mCurrentView = getChildAt(0);
		mDetector.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_UP:
			if (mCurrentAction == ACTION_MOVE) {
				mCurrentAction = ACTION_UP;
				requestLayout();
			}
			mIsInterceptChild = false;
			break;

		case MotionEvent.ACTION_MOVE:

			if (mScrollable)
				move((int) ev.getX() - mX, (int) ev.getY() - mY);
			break;
		}

		// Updated after every action, including down, so each move delta is measured from the
		// previous event.
		mX = (int) ev.getX();
		mY = (int) ev.getY();
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (mCurrentView == null || ((MainActivity) mContext).mIsDoubleTapUp) {
			return true;
		}

		float prevScale = mScale;
		mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
		float scaleFactor = mScale / prevScale;// 本次缩放比例
		mScaleCount = mScaleCount * scaleFactor;// 容器的总缩放比例，即容器大小乘以此系数

		// 内容小于view时居中，否则以缩放焦点为中心调整位置
		if (mCurrentView.getHeight() < getHeight() && mCurrentView.getTop() != (getHeight() - mCurrentView.getHeight()) / 2) {
			mContentT = (getHeight() - mCurrentView.getHeight()) / 2;
		} else {
			// Shifting by the focus distance times (step - 1) keeps the content point under the
			// fingers in place while the content grows.
			mContentT -= (int) ((detector.getFocusY() + Math.abs(mCurrentView.getTop())) * (scaleFactor - 1));
		}

		if (mCurrentView.getWidth() < getWidth() && mCurrentView.getLeft() != (getWidth() - mCurrentView.getWidth()) / 2) {
			mContentL = (getWidth() - mCurrentView.getWidth()) / 2;
		} else {
			mContentL -= (int) ((detector.getFocusX() + Math.abs(mCurrentView.getLeft())) * (scaleFactor - 1));
		}

		// Clamps so zoomed content never leaves a gap inside mOriRect: the top edge stays at or
		// above mOriRect.top and the bottom edge at or below mOriRect.bottom; the same holds
		// horizontally.
		if (mContentT >= mOriRect.top) {
			mContentT = mOriRect.top;
		}
		if ((int) (mContentT + mOriRect.height() * mScaleCount) < mOriRect.bottom) {
			mContentT = (int) (mOriRect.bottom - mOriRect.height() * mScaleCount);
		}

		if (mContentL >= mOriRect.left) {
			mContentL = mOriRect.left;
		}
		if ((int) (mContentL + mOriRect.width() * mScaleCount) < mOriRect.right) {
			mContentL = (int) (mOriRect.right - mOriRect.width() * mScaleCount);
		}
		requestLayout();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Stops drag panning so finger motion during a pinch only zooms.
		mScrollable = false;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Marks the gesture finished so the following layout restores scrolling and calls
		// onFinishLayout.
		mCurrentAction = ACTION_UP;
		requestLayout();
	}

	@Override
	public void run() {

	}

}
