/*
 * Draws freehand curves, straight lines, dashed lines and arrows over a page, and replays strokes
 * recorded as JSON. Each stroke is a Path with its own Paint, kept at the same index in mPaths and
 * mPaints, plus a SavePaint record in mSavePaints. onTouchDown, onTouchMove and onTouchUp share
 * mPath, mPaint, mPoints, mSavePaint and the last coordinates, so they must run in that order.
 * Finished strokes are drawn once into the offscreen mBitmap, while onDraw paints the stroke in
 * progress straight to the screen, and eraser strokes force a full redraw. showPage creates the
 * lists that touch and replay use, and onLoadFinish rebuilds them from saved records.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.model.DataLoader;
import com.galmevia.view.AppendView;
import com.galmevia.view.data.NoteType;
import com.galmevia.view.data.PDFCacheHandler;
import com.galmevia.view.data.SavePaint;
import com.lorrazo.hkep.db.bean.PointF;
import com.lorrazo.hkep.filpclassroom.data.DataBase;
import com.lorrazo.hkep.filpclassroom.data.DataPainter;
import com.lorrazo.hkep.filpclassroom.data.Points;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayPainterView extends AppendView implements PDFCacheHandler.OnChangeListener {
	/**
	 * Minimum move in pixels on either axis before a curve gets a new segment; smaller jitter is
	 * dropped.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	// 基本圖繪畫資料
	final private float MIN_STROKE_WIDTH = 1;
	/**
	 * Current width in pixels for new strokes and the eraser; it also sets the dash lengths and
	 * the arrowhead size.
	 */
	private float mStrokeWidth = 1;
	private int mColor = Color.RED;
	/**
	 * Draws into mBitmap; it is null until the first onDraw with strokes, and again after recycle
	 * or notify 0.
	 */
	private Canvas mCanvas;

	private Paint mPaint;
	private Paint mClearPaint;

	private Path mPath;
	/**
	 * Set when a stroke is finished and cleared by showPage, refreshPage and cleanPaint; isChange
	 * reports it.
	 */
	private boolean isPathChange;
	/**
	 * Set by any move, which lets onTouchUp tell a drag from a tap.
	 */
	private boolean isPainting;
	private Bitmap mBitmap;

	private float mX, mY, mLastX, mLastY;
	/**
	 * mPaths and mPaints are parallel: the Paint at index i draws the Path at index i, both in
	 * onDraw and in onTouchUp.
	 */
	private ArrayList<Path> mPaths;
	private ArrayList<SavePaint> mSavePaints;
	/**
	 * Points of the stroke in progress: the down point, each accepted curve point, and the end
	 * point.
	 */
	private ArrayList<PointF> mPoints;

	private ArrayList<Paint> mPaints;
	private SavePaint mSavePaint;
	/**
	 * When true, the next onDraw draws every stored path into the bitmap before showing it.
	 */
	private boolean mIsFristLoad;
	private boolean mIsUseEraser;
	private boolean isLoc;

	/**
	 * Arrowhead size factors: each barb reaches mStrokeWidth * multiple1 back along the shaft and
	 * mStrokeWidth * multiple2 to the side.
	 */
	private int multiple1 = 4;
	private int multiple2 = 2;
	/**
	 * Last action from onTouchEvent; onDraw shows the stroke in progress only while this is not
	 * ACTION_UP.
	 */
	private int mCurrentAction = -9999;
	/**
	 * Size of mPaths when the last stroke ended; a larger size in onDraw means a stroke is in
	 * progress.
	 */
	private int mPathCount = 0;

	long downTime;
	Object mLock;
	ArrayList<Points> mFlipPoints;
	/**
	 * Touch input is ignored unless this is true.
	 */
	protected boolean mIsEnable;
	protected Context mContext;

	public PlayPainterView(Context context) {
		super(context);
		mContext = context;
		// 用於清除Bitmap的畫筆
		mClearPaint = new Paint();
		// CLEAR mode wipes every pixel it covers, so drawPaint with this paint empties the whole
		// bitmap.
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	// 取得畫筆種類
	public int getShape() {
		return mShape;
	}

	// 取得顏色
	public int getColor() {
		return mColor;
	}

	// 設定線型
	public void setShape(int shape) {
		mShape = shape;
		// 如果Paint尚未生成，則生成一個
		createPaint();
		// Dashes are built from the current mStrokeWidth; onTouchDown applies them again at the
		// start of each dashed stroke.
		if (mShape == 2) {
			setImaginary();
		} else {
			mPaint.setPathEffect(null);
		}
	}

	// 設定畫筆顏色
	public void setColor(int color) {
		mColor = color;
		// 如果Paint尚未生成，則生成一個
		createPaint();
		mPaint.setColor(color);
		// Choosing a color leaves eraser mode and returns the paint to normal source-over
		// blending.
		mIsUseEraser = false;
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}

	// 打開橡皮擦
	public void openEraser(int size) {
		mStrokeWidth = size;
		// Erasing always uses freehand curves.
		mShape = Curve;
		// 如果Paint尚未生成，則生成一個
		createPaint();
		mIsUseEraser = true;
	}

	// 設定畫筆/橡皮擦尺寸
	public void setSize(int in_size) {
		float size = in_size;
		mStrokeWidth = size;
		// 如果Paint尚未生成，則生成一個
		createPaint();
		mPaint.setStrokeWidth(size);
	}

	/**
	 * 線條，虛線，曲線宣告為全域常數
	 */
	public static final int Curve = 0;
	/**
	 * Shape codes; the same values serve as lineType in the replay JSON and as SavePaint types.
	 */
	public static final int Straight = 1;
	public static final int Imaginary = 2;
	public static final int Arrow = 6;
	private int mShape = Curve;

	@Override
	public void refreshPage() {
		// Drops all strokes and records but leaves the bitmap as it is; it needs the lists made by
		// showPage.
		isPathChange = false;
		mPaths.clear();
		mPaints.clear();
		mSavePaints.clear();
	}

	@Override
	public boolean showPage(Object pageTag) {
		if (!super.showPage(pageTag)) {
			return false;
		}
		// Fresh lists and a cleared bitmap come before loadData, so loaded strokes start from an
		// empty page.
		isLoc = false;
		createPaint();
		mSavePaint = new SavePaint();
		mPaths = new ArrayList<Path>();
		mPaints = new ArrayList<Paint>();
		mSavePaints = new ArrayList<SavePaint>();
		cleanBitmap();
		isPathChange = false;
		mIsFristLoad = true;
		loadData();
		return true;
	}

	// 生成一個新的Paint
	private void createPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setColor(mColor);
			mPaint.setStrokeWidth(mStrokeWidth);
		}
	}

	/**
	 * 繪圖事件
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn, not even the bitmap, until at least one Paint exists.
		if (mPaints == null || mPaints.size() == 0) {
			return;
		}
		if (mBitmap == null) {
			try {
				// The bitmap is made at the view's size on first use; any failure leaves mBitmap
				// null, and the isRecycled check below then returns.
				mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_4444);
				mCanvas = new Canvas(mBitmap);
			} catch (Exception e) {
			} catch (java.lang.OutOfMemoryError e) {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				return;
			}
		}

		try {
			if (mBitmap.isRecycled()) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// After a load or a recycle, every stored path is drawn into the bitmap once, and later
		// frames reuse it.
		if (mIsFristLoad) {
			mIsFristLoad = false;
			for (int i = 0; i < mPaints.size(); i++) {
				mCanvas.drawPath(mPaths.get(i), mPaints.get(i));
			}
			canvas.drawBitmap(mBitmap, null,
					new RectF(0, 0, getWidth(), getHeight()), null);
			return;
		}
		// DST_OUT eraser strokes only act on what lies under them in the bitmap, so each frame
		// clears it and redraws all paths in order, including the eraser stroke in progress.
		if (mIsUseEraser) {
			mCanvas.drawPaint(mClearPaint);
			for (int i = 0; i < mPaints.size(); i++) {
				mCanvas.drawPath(mPaths.get(i), mPaints.get(i));
			}
			canvas.drawBitmap(mBitmap, null,
					new RectF(0, 0, getWidth(), getHeight()), null);
		} else {
			canvas.drawBitmap(mBitmap, null,
					new RectF(0, 0, getWidth(), getHeight()), null);
			// Finished strokes are already in the bitmap; the stroke in progress is drawn only on
			// the screen canvas until onTouchUp commits it. While it lasts, mPaths holds one more
			// path than mPathCount.
			if (mCurrentAction != MotionEvent.ACTION_UP) {
				if (mPaths.size() > 0) {
					if (mPathCount != mPaths.size()) {
						Paint paint = mPaints.get(mPaints.size() - 1);
						if (paint != null) {
							// A width of zero would draw a hairline, so the current width is used
							// instead.
							if (paint.getStrokeWidth() == 0.0) {
								paint.setStrokeWidth(mStrokeWidth);
							}
						}
						canvas.drawPath(mPaths.get(mPaths.size() - 1), paint);
					}
				}
			}
		}
	}

	private void setImaginary() {
		// 設定虛線
		float[] intervals = new float[] { 1.0f * mStrokeWidth,
				2.0f * mStrokeWidth, 1.0f * mStrokeWidth,
				2.0f * mStrokeWidth };
		DashPathEffect dashPathEffect = new DashPathEffect(intervals, 1.0f);
		mPaint.setPathEffect(dashPathEffect);
	}

	/**
	 * Touch事件 判斷圖形種類進行不同繪圖
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsEnable) {
			return false;
		}
		// Stored before dispatch so onDraw can tell whether a gesture is still going.
		mCurrentAction = event.getAction();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event.getX(), event.getY(), false);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event.getX(), event.getY(), false);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		// A cancel ends the stroke the same way as lifting the finger.
		case MotionEvent.ACTION_CANCEL:
			onTouchUp(false);
			invalidate();
			break;
		}
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}

	// touch down時紀錄起始位置
	private void onTouchDown(float x, float y, boolean is) {
		isLoc = false;
		// Each stroke starts a new Path and point list; the Path goes into mPaths at once so
		// onDraw can show it while it is drawn.
		mPoints = new ArrayList<PointF>();
		mPoints.add(new PointF(x, y));
		mPath = new Path();
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		mPaths.add(mPath);
		// After a stroke mPaint is null. With no setter in between, the new stroke copies the last
		// stroke's Paint; otherwise createPaint builds one from mColor and mStrokeWidth, or keeps
		// the one a setter made.
		if (mPaint == null && mPaints.size() > 0) {
			mPaint = new Paint(mPaints.get(mPaints.size() - 1));
			mPaints.add(mPaint);
		} else {
			createPaint();
			mPaints.add(mPaint);
		}
		mSavePaint = new SavePaint();
		mSavePaint.setColor(mColor);
		mSavePaint.setStrokeWidth((int) mStrokeWidth);
		// In eraser mode the Paint is opaque black with DST_OUT, which removes bitmap pixels
		// wherever the stroke covers them.
		if (mIsUseEraser) {
			mSavePaint.setIsEraser(true);
			mSavePaint.setStrokeWidth((int) mStrokeWidth);
			mPaint.setStrokeWidth(mStrokeWidth);
			mPaint.setColor(Color.BLACK);
			mPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_OUT));
		}
		if (mShape == Imaginary) {
			setImaginary();
		}
		// The Paint just added to mPaints now belongs to that stroke. Clearing the field makes the
		// next setColor, setSize or setShape build a fresh Paint through createPaint, so finished
		// strokes keep their own style. If no setter runs before the next touch, a copy of the
		// previous stroke's Paint is used.
		mPaint = null;
	}

	// Touch move時依圖形種類更新路徑
	private void onTouchMove(float x, float y, boolean is) {
		isPainting = true;
		switch (mShape) {
		case Curve:
			// From a last point of (10,10), a touch at (20,10) passes the tolerance and adds
			// quadTo with control (10,10) and end (15,10). The path always ends at a midpoint, and
			// onTouchUp records the last accepted point.
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				if (mPoints != null) {
					mPoints.add(new PointF(x, y));
				}
				mX = x;
				mY = y;
			}
			break;
		case Straight:
		case Imaginary:
			// Straight and dashed strokes rebuild the path on every move, so only a line from the
			// down point to the current point remains.
			mPath.reset();
			mPath.moveTo(mX, mY);
			mPath.lineTo(x, y);
			mLastX = x;
			mLastY = y;
			break;
		case Arrow:
			// Arrow keeps mX, mY as the tail and redraws the shaft and head on each move.
			mPath.reset();
			drawAL(mPath, mStrokeWidth * multiple1, mStrokeWidth
					* multiple2, mX, mY, x, y);
			mLastX = x;
			mLastY = y;
			break;
		}
	}

	// 放開手時紀錄結束位置
	private void onTouchUp(boolean is) {
		// A tap with no move keeps its Path and Paint in the lists but records no SavePaint and
		// draws nothing into the bitmap.
		if (!isPainting) {
			mPathCount = mPaths.size();
			return;
		}
		isPainting = false;
		if (mPath == null || mPoints == null || mSavePaint == null) {
			mPathCount = mPaths.size();
			return;
		}
		switch (mShape) {
		case Curve:
			// A curve ends at its last accepted point, and the other shapes end where the finger
			// last moved, so an arrow saves exactly two points, start and end, which onLoadFinish
			// relies on.
			mPoints.add(new PointF(mX, mY));
			break;
		case Straight:
		case Imaginary:
		case Arrow:
			mPoints.add(new PointF(mLastX, mLastY));
			break;
		}
		mSavePaint.setType(mShape);
		mSavePaint.setPoints(mPoints);
		// Eraser strokes are not drawn here, because onDraw's eraser branch redraws the bitmap.
		// The try covers mCanvas being null before the first onDraw.
		if (!mIsUseEraser) {
			try {
				mCanvas.drawPath(mPaths.get(mPaths.size() - 1),
						mPaints.get(mPaints.size() - 1));
			} catch (Exception e) {
			}
		}
		mPath = null;
		mSavePaints.add(mSavePaint);
		isPathChange = true;
		mSavePaint = null;
		// Matching the size ends the in-progress preview in onDraw.
		mPathCount = mPaths.size();
	}

	public void drawAL(Path path, double L, double H, float x0, float y0,
			float x1, float y1) {
		// Each barb is the shaft direction turned by plus or minus atan(H/L) and scaled to
		// sqrt(L²+H²), then laid back from the tip. With width 1, L=4 and H=2, a shaft from (0,0)
		// to (10,0) gives barbs ending at (6,-2) and (6,2).
		double arrowAngle = Math.atan(H / L);
		double arrowLength = Math.sqrt(L * L + H * H);
		double[] point1 = rotateVec((x1 - x0), (y1 - y0), arrowAngle, true,
				arrowLength);
		double[] point2 = rotateVec((x1 - x0), (y1 - y0), -arrowAngle, true,
				arrowLength);
		// 輸出箭頭座標
		double point1_x = x1 - point1[0];
		double point1_y = y1 - point1[1];
		double point2_x = x1 - point2[0];
		double point2_y = y1 - point2[1];

		// 轉成 int
		float Arr1 = new Double(point1_x).intValue();
		float Arr2 = new Double(point1_y).intValue();
		float Arr3 = new Double(point2_x).intValue();
		float Arr4 = new Double(point2_y).intValue();
		path.moveTo(x0, y0);
		path.lineTo(x1, y1);
		path.moveTo(x1, y1);
		path.lineTo(Arr1, Arr2);
		path.moveTo(x1, y1);
		path.lineTo(Arr3, Arr4);
	}

	public double[] rotateVec(float px, float py, double ang,
			boolean isChLen, double newLen) {
		double mathstr[] = new double[2];
		// Standard rotation by ang radians: with ang = π/2, (1,0) becomes (0,1).
		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		if (isChLen) {
			double d = Math.sqrt(vx * vx + vy * vy);
			// A zero-length result, as when start and end are the same point, returns {0,0}, so
			// drawAL puts both barbs at the tip.
			if (d == 0)
				return mathstr;
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			mathstr[0] = vx;
			mathstr[1] = vy;
		}
		return mathstr;
	}

	/**
	 * 清除Bitmap
	 */
	public void cleanBitmap() {
		if (mCanvas != null)
			mCanvas.drawPaint(mClearPaint);
		invalidate();
	}

	private boolean mIsAutoClear;

	/**
	 * 清除畫過的圖及記錄線
	 * 
	 * @param autoClear
	 *            是否為自動清除
	 */
	public void cleanPaint(boolean autoClear) {
		// Unlike refreshPage, this also wipes the bitmap, and createPaint keeps a Paint ready for
		// the next stroke.
		isPathChange = false;
		mPaths.clear();
		mPaints.clear();
		mSavePaints.clear();
		cleanBitmap();
		mIsAutoClear = autoClear;
		createPaint();
	}

	/**
	 * 回收資源
	 */
	@Override
	public void recycle() {
		// Freeing the bitmap sets mIsFristLoad, so the next onDraw makes a new bitmap and redraws
		// every path into it.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			mCanvas = null;
			mIsFristLoad = true;
		}
	}

	/**
	 * 讀取完成
	 */
	@Override
	public void onLoadFinish(NoteType type, Object pageTag, Object data) {
		// Results for a different page are ignored; the tag is compared by reference.
		if (data == null || pageTag != mPageTag) {
			return;
		}
		// The loaded list itself becomes mSavePaints, so later strokes are appended to it.
		mSavePaints = (ArrayList<SavePaint>) data;
		if (mSavePaints != null) {
			for (SavePaint savePaint : mSavePaints) {
				float size = savePaint.size;
				// An arrow record holds start and end, so the arrow is rebuilt with drawAL from
				// the first two points and the record's width.
				if (savePaint.getType() == Arrow) {
					Path path = new Path();
					ArrayList<PointF> points = savePaint.points;
					drawAL(path, size * multiple1, size * multiple2, points
							.get(0).x, points.get(0).y, points.get(1).x,
							points.get(1).y);
					mPaths.add(path);
				} else {
					mPaths.add(savePaint.getPath());
				}
				Paint savePaintCreate = savePaint.createPaint();
				// Dashes are rebuilt from the saved width in the same pattern setImaginary uses.
				if (savePaint.getType() == Imaginary) {
					float[] intervals = new float[] { 1.0f * size,
							2.0f * size, 1.0f * size, 2.0f * size };
					DashPathEffect dashPathEffect = new DashPathEffect(
							intervals, 1.0f);
					savePaintCreate.setPathEffect(dashPathEffect);
				}
				savePaintCreate.setStrokeWidth(size);
				mPaints.add(savePaintCreate);
			}
			// Setting mPathCount keeps onDraw from treating the last loaded path as a stroke in
			// progress, and mIsFristLoad makes the next frame draw all of them into the bitmap.
			mPathCount = mPaths.size();
			mIsFristLoad = true;
			cleanBitmap();
		} else {
			mSavePaints = new ArrayList<SavePaint>();
		}
	}

	@Override
	public void onLoadBegin() {

	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onSaveBegin() {

	}

	@Override
	public void onSaveFinish(NoteType type, Object pageTag) {

	}

	public void saveSync() {
	}

	public void saveAsync() {
	}

	/**
	 * 回傳繪圖是否有變更
	 */
	public boolean isChange() {
		return isPathChange;
	}

	@Override
	public boolean onNotify(int notify, Object... data) {
		boolean notified = super.onNotify(notify, data);
		switch (notify) {
		// Notify 0 frees the bitmap the same way recycle does, and 7 runs cleanPaint(true); other
		// codes return whatever the superclass returned.
		case 0:
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
				mCanvas = null;
				mIsFristLoad = true;
			}
			return true;
		case 7:
			cleanPaint(true);
			return true;
		default:
			return notified;
		}
	}

	public void setIsFristLoad(boolean is) {
		mIsFristLoad = is;
	}

	public void isEraser(boolean value) {
		// Only the flag changes here; the DST_OUT Paint is set up at the next touch down.
		mIsUseEraser = value;
		if (value)
			mShape = Curve;
	}

	public ArrayList<Paint> getPaintList() {
		// Returns the live list, created if missing, so changes made by the caller affect what
		// onDraw paints.
		if (mPaints == null) {
			mPaints = new ArrayList<Paint>();
		}
		return mPaints;
	}

	public ArrayList<Path> getPathList() {
		if (mPaths == null) {
			mPaths = new ArrayList<Path>();
		}
		return mPaths;
	}

	DataBase mDataBase;
	DataPainter mFlipData;

	public void getViewTreeScale(){

	}

	//繪畫json數據
	JSONArray pointsList = null;
	JSONObject obj;
	float x =0, y =0;
	int pointIndex =0;

	public void autoDraw(JSONObject obj){
		autoDraw(obj,1);
	}
	//繪畫json數據
	public void autoDraw(final JSONObject jsonObj, float scale) {
		//屬性
		int lineWidth = jsonObj.optInt("lineWidth",0);//線寛
		// Style comes from the JSON through the public setters: the width is scaled by the
		// DataLoader density, lineType 0, 1, 2 and 6 map to the shape constants of the same value,
		// and any other type keeps the current shape. The JSON must carry a "points" array.
		int lineType = jsonObj.optInt("lineType",0);
		int strokeColor = jsonObj.optInt("strokeColor",0);
		setColor(strokeColor);
		setSize((int) (lineWidth * DataLoader.getInstance().getDensity(mContext)));
		switch (lineType){
			case 0://曲線
				setShape(Curve);
				break;
			case 1://直線
				setShape(Straight);
				break;
			case 2://虛線
				setShape(Imaginary);
				break;
			case 6://箭頭
				setShape(Arrow);
				break;
		}
		// An eraser flag overrides the color, using the same scaled width.
		if(jsonObj.optBoolean("isEraser",false)){
			openEraser((int) (lineWidth * DataLoader.getInstance().getDensity(mContext)));
		}

		pointsList = jsonObj.optJSONArray("points");
		//重放
		obj = null;
		x = 0f;
		y = 0f;
		pointIndex =0;
		// 第一點之後若有t為0的點，則直接一次畫完
		boolean isT = false;
		// If any point after the first has t of 0 or no t, the stroke is drawn at once; otherwise
		// it replays in time. For t = [0, 40, 100] it is timed, and for [0, 0, 15] it is
		// immediate.
		for (int index = 0; index < pointsList.length(); index++) {
			int t = pointsList.optJSONObject(index).optInt("t",0);
			if(index > 0 && t == 0){
				isT = true;
				break;
			}
		}
		// A middle index i moves to point i+1, and the last index moves to the last point and ends
		// the stroke; four points give down(p0), move(p2), move(p3), move(p3), up.
		if(isT){
			for (int index = 0; index < pointsList.length(); index++) {
				if (index == 0) {
					JSONObject object = pointsList.optJSONObject(index);
					float x = (float) object.optDouble("x", 0);
					float y = (float) object.optDouble("y", 0);
					// Coordinates are scaled by both the DataLoader density and its getIOSScale
					// factor.
					onTouchDown(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
				} else if (index == pointsList.length() - 1) {
					JSONObject object = pointsList.optJSONObject(index);
					float x = (float) object.optDouble("x", 0);
					float y = (float) object.optDouble("y", 0);
					onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
					onTouchUp(true);
					invalidate();
				} else {
					JSONObject obj = pointsList.optJSONObject(index + 1);
					float x = (float) obj.optDouble("x", 0);
					float y = (float) obj.optDouble("y", 0);
					onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
				}
			}
		}else {
			// new Handler() binds to the calling thread's looper, so the first step runs later on
			// that thread, not inside autoDraw.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// With one point only the touch down runs.
						if(pointIndex==0){
							obj = pointsList.optJSONObject(pointIndex);
							x = (float) obj.optDouble("x", 0);
							y = (float) obj.optDouble("y", 0);
							onTouchDown(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
									y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
							invalidate();
						}else if (pointIndex == pointsList.length() - 1) {
							obj = pointsList.optJSONObject(pointIndex);
							x = (float) obj.optDouble("x", 0);
							y = (float) obj.optDouble("y", 0);
							onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
									y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
							onTouchUp(true);
							invalidate();
							// Setting -1 makes the increment below give 0, which stops the chain.
							pointIndex = -1;
						} else {
							// A middle step moves to the next point (pointIndex + 1). The last
							// step moves to the last point again before onTouchUp ends the stroke.
							obj = pointsList.optJSONObject(pointIndex);
							JSONObject next = pointsList.optJSONObject(pointIndex + 1);
							float x = (float) next.optDouble("x", 0);
							float y = (float) next.optDouble("y", 0);
							onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
									y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
							invalidate();
						}
						pointIndex ++;
						// Each step waits the difference between the next point's t and the
						// current point's t. For t = [0, 40, 100, 130] the touch down runs at
						// once, then moves follow after 40, 60 and 30 ms, the last one ending the
						// stroke. postDelayed here is the view's, so the steps run on the UI
						// thread.
						if(pointIndex != 0){
							JSONObject jsonObject = pointsList.optJSONObject(pointIndex);
							//dx=下一個T-上一個T
							int t = jsonObject.optInt("t",0);
							int t1 = obj.optInt("t", 0);
							int dx = t-t1;
							postDelayed(this,dx);
						}
					}catch (Exception e){
					}
				}
			});
		}
	}

	//繪畫json數據
	public void autoDragDraw(JSONObject jsonObj) {
		//屬性
		int lineWidth = jsonObj.optInt("lineWidth",0);//線寛
		int lineType = jsonObj.optInt("lineType",0);
		int strokeColor = jsonObj.optInt("strokeColor",0);
		// Same setup as autoDraw, but every point is drawn at once in the order of autoDraw's
		// immediate branch.
		setColor(strokeColor);
		setSize((int) (lineWidth * DataLoader.getInstance().getDensity(mContext)));
		switch (lineType){
			case 0://曲線
				setShape(Curve);
				break;
			case 1://直線
				setShape(Straight);
				break;
			case 2://虛線
				setShape(Imaginary);
				break;
			case 6://箭頭
				setShape(Arrow);
				break;
		}
		if(jsonObj.optBoolean("isEraser",false)){
			openEraser((int) (lineWidth * DataLoader.getInstance().getDensity(mContext)));
		}

		pointsList = jsonObj.optJSONArray("points");
		//重放
		obj = null;
		x = 0f;
		y = 0f;
		pointIndex =0;

		for (int index = 0; index < pointsList.length(); index++) {
			if (index == 0) {
				JSONObject object = pointsList.optJSONObject(index);
				float x = (float) object.optDouble("x", 0);
				float y = (float) object.optDouble("y", 0);
				onTouchDown(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
						y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
			} else if (index == pointsList.length() - 1) {
				JSONObject object = pointsList.optJSONObject(index);
				float x = (float) object.optDouble("x", 0);
				float y = (float) object.optDouble("y", 0);
				onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
						y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
				onTouchUp(true);
				invalidate();
			} else {
				JSONObject obj = pointsList.optJSONObject(index + 1);
				float x = (float) obj.optDouble("x", 0);
				float y = (float) obj.optDouble("y", 0);
				onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
						y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
			}
		}
	}

	/**
	 *
	 * 撤销重作（逐筆）
	 * @param shapeIndexInfo
	 * @param paintArr
	 * @param isUndo
	 */
	public void undoRedoOnePaint(JSONObject shapeIndexInfo, JSONArray paintArr, boolean isUndo){
		// Rebuilds the page from scratch by replaying the shapes in paintArr in order up to a
		// target. Undo stops before the shape whose shapeid matches shapeIndexInfo, and redo stops
		// after it. With ids [3, 5, 8] and target 5, undo leaves shape 3 and redo leaves 3 and 5;
		// with no match, every shape is replayed.
		if (shapeIndexInfo == null || paintArr == null || paintArr.length() == 0) {
			return;
		}

		//清空
		mPaths.clear();
		mPaints.clear();
		mSavePaints.clear();
		cleanBitmap();

		int shapeId = shapeIndexInfo.optInt("shapeid", 0);
		JSONObject shapeIndexObj;
		for(int i=0; i<paintArr.length(); i++){
			shapeIndexObj = paintArr.optJSONObject(i);
			// An entry without "data" is skipped before its shapeid is compared, so it can never
			// end the loop.
			if (shapeIndexObj == null || !shapeIndexObj.has("data")) {
				continue;
			}
			//根據shapeId判斷是否是當前shape，undo
			if (isUndo && shapeIndexObj.optInt("shapeid",0)==shapeId) {
				break;
			}

			JSONObject jsonObj = shapeIndexObj.optJSONObject("data");
			//屬性
			int lineWidth = jsonObj.optInt("lineWidth",0);//線寛
			int lineType = jsonObj.optInt("lineType",0);
			int strokeColor = jsonObj.optInt("strokeColor",0);
			// Each shape sets its own style before its points replay, so styles do not carry over
			// from the shape before.
			setColor(strokeColor);
			setSize((int) (lineWidth * DataLoader.getInstance().getDensity(mContext)));
			switch (lineType){
				case 0://曲線
					setShape(Curve);
					break;
				case 1://直線
					setShape(Straight);
					break;
				case 2://虛線
					setShape(Imaginary);
					break;
				case 6://箭頭
					setShape(Arrow);
					break;
			}
			if(jsonObj.optBoolean("isEraser",false)){
				openEraser((int) (lineWidth * DataLoader.getInstance().getDensity(mContext)));
			}

			JSONArray pointArr = jsonObj.optJSONArray("points");
			// A shape with no points ends the whole replay, so later shapes are not drawn.
			if(pointArr == null || pointArr.length() == 0){
				break;
			}

			for (int index = 0; index < pointArr.length(); index++) {
				if (index == 0) {
					JSONObject object = pointArr.optJSONObject(index);
					float x = (float) object.optDouble("x", 0);
					float y = (float) object.optDouble("y", 0);
					onTouchDown(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
				} else if (index == pointArr.length() - 1) {
					JSONObject object = pointArr.optJSONObject(index);
					float x = (float) object.optDouble("x", 0);
					float y = (float) object.optDouble("y", 0);
					onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
					onTouchUp(true);
					invalidate();
				} else {
					JSONObject obj = pointArr.optJSONObject(index + 1);
					float x = (float) obj.optDouble("x", 0);
					float y = (float) obj.optDouble("y", 0);
					onTouchMove(x * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext),true);
				}
			}

			//根據shapeId判斷是否是當前shape，redo
			if (!isUndo && shapeIndexObj.optInt("shapeid",0)==shapeId) {
				break;
			}
		}
	}
}
