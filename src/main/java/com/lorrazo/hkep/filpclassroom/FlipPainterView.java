/*
 * Draws freehand strokes, straight lines, dashed lines and arrows on a view. Each stroke is kept
 * as a Path in mPaths, with its Paint at the same index in mPaints and a SavePaint record in
 * mSavePaints. Finished strokes are also drawn into an off-screen bitmap that onDraw copies to the
 * screen. Touch input goes down, move, then up; on that path each stroke's points are recorded in
 * device-independent units and sent to VideoRecordManager as JSON. autoDraw and undoRedoOnePaint
 * replay JSON points through the same touch handlers with the recording step switched off, and
 * onLoadFinish rebuilds strokes from saved SavePaint lists.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.model.DataLoader;
import com.galmevia.view.AppendView;
import com.galmevia.view.data.NoteType;
import com.galmevia.view.data.PDFCacheHandler;
import com.galmevia.view.data.SavePaint;
import com.lorrazo.hkep.db.bean.PointF;
import com.lorrazo.hkep.filpclassroom.data.DataBase;
import com.lorrazo.hkep.filpclassroom.data.DataPainter;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.Points;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlipPainterView extends AppendView implements PDFCacheHandler.OnChangeListener
{
	/**
	 * Shape ids are stored as the stroke's line type and matched against the "lineType" values 0,
	 * 1, 2 and 6 when JSON is replayed.
	 */
	public static final int Curve = 0;
	public static final int Straight = 1;
	public static final int Imaginary = 2;
	public static final int Arrow = 6;

	private final float MIN_STROKE_WIDTH = 1f;
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Paint for the next stroke. It is built lazily by createPaint and set to null once a stroke
	 * takes it, so each stroke owns its own Paint.
	 */
	private Paint mPaint;
	/**
	 * Uses CLEAR mode, so drawing it wipes the whole bitmap to transparent.
	 */
	private Paint mClearPaint;
	private float mX;
	private float mY;
	/**
	 * End point of the latest straight, dashed or arrow move; onTouchUp records it as the last
	 * point of those shapes.
	 */
	private float mLastX, mLastY;
	private float mStrokeWidth = 1;
	private boolean isPainting;
	private boolean isPathChange;

	/**
	 * Screen-pixel points of the stroke in progress, handed to its SavePaint on touch-up.
	 */
	private ArrayList<PointF> mPoints;
	private Bitmap mBitmap;
	private Canvas mCanvas;

	/**
	 * mPaths and mPaints are parallel lists: the Path at index i is drawn with the Paint at index
	 * i.
	 */
	private ArrayList<Path> mPaths;
	private Path mPath;

	protected boolean mIsEnable;

	protected Context mContext;
	/**
	 * One SavePaint per finished stroke; a record is added only on touch-up, so a stroke still in
	 * progress is not in this list.
	 */
	private ArrayList<SavePaint> mSavePaints;
	private SavePaint mSavePaint;

	private ArrayList<Paint> mPaints;
	private int mColor = Color.RED;
	private boolean mIsFristLoad;
	private int multiple1 = 4;// 三角形的長邊
	private int multiple2 = 2;// 三角形的短邊
	/**
	 * Holds the last touch action; the starting value matches no MotionEvent action, so onDraw
	 * treats the view as not being in touch-up before the first touch.
	 */
	private int mCurrentAction = -9999;
	/**
	 * Number of paths at the last touch-up or load. When mPaths.size() differs, the last path is a
	 * stroke still being drawn.
	 */
	private int mPathCount = 0;//筆畫數(全部的)
	private boolean mIsUseEraser;
	private int mShape = Curve;
	/**
	 * Time of touch-down in milliseconds; each move records its elapsed time from this value.
	 */
	long downTime;
	private boolean isLoc;

	/**
	 * Message for the stroke in progress: its operation code, shape id, time and the DataPainter
	 * with line settings and points.
	 */
	DataBase mDataBase;
	DataPainter mFlipData;
	/**
	 * Stroke points divided by density and IOS scale, with elapsed time; created on touch-down and
	 * attached to mFlipData on touch-up.
	 */
	ArrayList<Points> mFlipPoints;
	Object mLock;

	public int getShape()
	{
		return mShape;
	}

	public int getColor()
	{
		return mColor;
	}

	public FlipPainterView(Context context)
	{
		super(context);
		mContext = context;

		// The clear paint is made once here because cleanBitmap and eraser redraws reuse it.
		mClearPaint = new Paint();
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

	}

	/**
	 * Builds mPaint from the current color and width only when it is null. When mPaint already
	 * exists, the setters change it directly.
	 */
	private void createPaint()
	{

		if (mPaint == null)
		{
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
	 * The dash pattern is built from the width at call time; onTouchDown rebuilds it for dashed
	 * strokes, so a later setSize still applies to the next stroke.
	 */
	public void setShape(int r)
	{
		mShape = r;
		createPaint();

		if (mShape == Imaginary)
		{
			setImaginary();
		}
		else
		{
			mPaint.setPathEffect(null);
		}

	}

	/**
	 * Choosing a color also ends eraser mode and resets the blend mode, which touch-down changes
	 * to DST_OUT for eraser strokes.
	 */
	public void setColor(int color)
	{
		mColor = color;
		createPaint();
		mPaint.setColor(mColor);
		mIsUseEraser = false;
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}

	/**
	 * Only the width, the shape and the eraser flag change here. The eraser width, black color and
	 * DST_OUT blend are applied to the stroke's Paint in onTouchDown.
	 */
	public void openEraser(int Size)
	{
		mStrokeWidth = Size;
		mShape = FlipPainterView.Curve;
		createPaint();
		mIsUseEraser = true;
	}

	/**
	 * For example Size 6 gives a 6 px stroke; for a dashed shape the pattern follows only on the
	 * next setShape or touch-down.
	 */
	public void setSize(int Size)
	{
		mStrokeWidth = Size;
		createPaint();
		mPaint.setStrokeWidth(mStrokeWidth);
	}

	/**
	 * Drops all strokes from the lists but leaves the bitmap contents as they are. The lists are
	 * created in showPage, so this needs showPage to have run first.
	 */
	@Override
	public void refreshPage()
	{
		isPathChange = false;

		mPaths.clear();
		mPaints.clear();
		mSavePaints.clear();
	}

	/**
	 * The lists and the first-load flag are reset before loadData, so strokes that a load delivers
	 * to onLoadFinish are added to empty lists.
	 */
	@Override
	public boolean showPage(Object tag)
	{
		if (!super.showPage(tag))
			return false;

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

	@Override
	protected void loadData()
	{
		super.loadData();
	}

	/**
	 * Draws nothing, and creates no bitmap, until at least one stroke exists.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (mPaints == null || mPaints.size() == 0)
			return;
		// The bitmap is sized to the view at its first stroke frame. If creation throws an
		// Exception, mBitmap stays null, the isRecycled check below then throws, and the frame
		// returns.
		if (mBitmap == null)
		{
			try
			{
				mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_4444);
				mCanvas = new Canvas(mBitmap);
			}
			catch (Exception e)
			{
			}
			catch (OutOfMemoryError err)
			{
				// On out of memory a partly made bitmap is released and a dialog is shown instead
				// of drawing.
				if (mBitmap != null)
				{
					mBitmap.recycle();
					mBitmap = null;
				}
				OperationHandler.getInstance().showOutofMemoryDialog(mContext);
				return;
			}
		}

		try
		{
			// A bitmap that has already been recycled skips this frame.
			if (mBitmap.isRecycled())
			{
				return;
			}
		}
		catch (Exception e)
		{
			return;
		}

		// After a show, load or bitmap release, every stored path is drawn into the bitmap once,
		// then the flag is cleared so later frames only copy it.
		if (mIsFristLoad)
		{

			mIsFristLoad = false;
			for (int i = 0; i < mPaints.size(); i++)
			{
				mCanvas.drawPath(mPaths.get(i), mPaints.get(i));
			}
			canvas.drawBitmap(mBitmap, null, new RectF(0, 0, getWidth(),
					getHeight()), null);
		}
		else
		{
			// Eraser strokes use DST_OUT, which removes earlier strokes from the bitmap, so the
			// bitmap is cleared and all paths, including the live eraser path, are redrawn on each
			// frame.
			if (mIsUseEraser == true)
			{
				mCanvas.drawPaint(mClearPaint);
				for (int i = 0; i < mPaints.size(); i++)
				{
					mCanvas.drawPath(mPaths.get(i), mPaints.get(i));
				}
				canvas.drawBitmap(mBitmap, null, new RectF(0, 0, getWidth(),
						getHeight()), null);
			}
			else
			{
				// Finished strokes come from the bitmap; the stroke in progress is drawn straight
				// to the screen on top, and onTouchUp commits it to the bitmap.
				canvas.drawBitmap(mBitmap, null, new RectF(0, 0, getWidth(),
						getHeight()), null);
				// A stroke is in progress when the last action was not touch-up and a path was
				// added after the last touch-up, for example 3 paths with mPathCount 2.
				if ((mCurrentAction != MotionEvent.ACTION_UP)
						&& (mPaths.size() > 0)
						&& (mPathCount != mPaths.size()))
				{
					Paint p = mPaints.get(mPaints.size() - 1);
					// A Paint whose width is 0 is given the current stroke width before it is
					// drawn.
					if (p != null && p.getStrokeWidth() == 0.0f)
					{
						p.setStrokeWidth(mStrokeWidth);
					}
					canvas.drawPath(mPaths.get(mPaths.size() - 1), p);
				}
			}
		}
	}

	/**
	 * Dash and gap follow the stroke width: width 3 gives intervals {3, 6, 3, 6} with phase 1.
	 */
	private void setImaginary()
	{
		float intervals[] =
		{ 1.0f * mStrokeWidth, 2.0f * mStrokeWidth, 1.0f * mStrokeWidth,
				2.0f * mStrokeWidth };
		PathEffect effects = new DashPathEffect(intervals, 1);
		mPaint.setPathEffect(effects);
	}

	/**
	 * Returns false while drawing is disabled, so touches pass on; otherwise each action updates
	 * the stroke and redraws. Cancel ends a stroke like up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!mIsEnable)
		{
			return false;
		}
		mCurrentAction = event.getAction();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event.getX(), event.getY(), false);
			this.invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event.getX(), event.getY(), false);
			this.invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onTouchUp(false);
			this.invalidate();
			break;
		}
		return true;
	}

	/**
	 * isLoc true marks a replayed stroke: it gets a path and Paint but no new shape id, message or
	 * recorded points.
	 */
	private void onTouchDown(float x, float y, boolean isLoc)
	{
		this.isLoc = false;
		mPoints = new ArrayList<PointF>();
		mPoints.add(new PointF(x, y));
		if (!isLoc)
		{
			OperationHandler.getInstance().changeShapeId();
			mDataBase = new DataBase();
			mFlipData = new DataPainter();
			mFlipData.setLineType(mShape);
			// The stored width is in density-independent units: 6 px at density 2 gives 3.
			mFlipData.setLineWidth((int) (mStrokeWidth / DataLoader
					.getInstance().getDensity(mContext)));
			mFlipData.setStokeColor(mColor);// 顏色
			mFlipData.setIsEraser(mIsUseEraser);
			mDataBase.setOperation(2);
			mDataBase.setShapeId(OperationHandler.getInstance().getShapeId());// 全域變數
			mDataBase.setTime(OperationHandler.getInstance().getTime());// 全域變數
			mDataBase.setData(mFlipData);

			mFlipPoints = new ArrayList<Points>();
			// A point is stored divided by density and IOS scale, for example x 300 at density 2
			// and scale 1.5 gives 100; replay multiplies it back. The first point's time is 0.
			mFlipPoints.add(new Points((x
					/ DataLoader.getInstance().getDensity(mContext) / DataLoader
					.getInstance().getIOSScale(mContext)),
					(y / DataLoader.getInstance().getDensity(mContext))
							/ DataLoader.getInstance().getIOSScale(mContext), 0));
			downTime = new Date().getTime();
		}

		mPath = new Path();
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		mPaths.add(mPath);

		// A stroke's Paint is taken from mPaint, or built from the current settings when mPaint was
		// cleared by the previous stroke, so mPaints stays the same length as mPaths.
		createPaint();
		mPaints.add(mPaint);

		mSavePaint = new SavePaint();
		mSavePaint.setColor(mColor);
		mSavePaint.setStrokeWidth((int) mStrokeWidth);
		// The eraser paint is drawn black with DST_OUT, so where it passes, the pixels already in
		// the bitmap are removed.
		if (mIsUseEraser)
		{
			mSavePaint.setIsEraser(true);
			mSavePaint.setStrokeWidth((int) mStrokeWidth);
			mPaint.setStrokeWidth(mStrokeWidth);
			mPaint.setColor(Color.BLACK);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		}

		if (mShape == Imaginary)
		{
			setImaginary();
		}
		// Clearing mPaint means the next setColor, setSize or setShape builds a new Paint instead
		// of changing the one just stored in mPaints. If no setter runs before the next stroke,
		// that stroke builds its own Paint from the current settings.
		mPaint = null;
	}

	/**
	 * Straight, dashed and arrow shapes rebuild their path from the down point to the newest point
	 * on each move; curves add a segment to the path.
	 */
	private void onTouchMove(float x, float y, boolean isLoc)
	{
		isPainting = true;
		if (!isLoc)
		{
			// Time is milliseconds since touch-down, or 0 while OperationHandler reports a pause.
			mFlipPoints.add(new Points(
					(x / DataLoader.getInstance().getDensity(mContext))
							/ DataLoader.getInstance().getIOSScale(mContext),
					(y / DataLoader.getInstance().getDensity(mContext))
							/ DataLoader.getInstance().getIOSScale(mContext),
					OperationHandler.getInstance().getIsPause() ? 0
							: (int) (new Date().getTime() - downTime)));
		}
		switch (mShape)
		{
		case Straight:
		case Imaginary:
		case Arrow:
			// Resetting drops the previous preview, so only the line from the start to the current
			// point is left.
			mPath.reset();
			if (Arrow == mShape)
			{
				drawAL(mPath, multiple1 * mStrokeWidth, multiple2 * mStrokeWidth,
						mX, mY, x, y);
			}
			else
			{
				mPath.moveTo(mX, mY);
				mPath.lineTo(x, y);
			}
			mLastX = x;
			mLastY = y;
			break;
		case Curve:
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Moves shorter than 4 px on both axes are skipped and mX/mY stay put, so small
			// movements add up until one axis reaches the tolerance.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
			{
				// The curve bends through the last kept point and ends at the midpoint to the new
				// one: from (10,10) a move to (20,10) adds quadTo(10,10,15,10).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				if (mPoints != null)
				{
					mPoints.add(new PointF(x, y));
				}
				mX = x;
				mY = y;
			}
			break;
		}
	}

	/**
	 * Finishes a stroke only if at least one move happened; a tap with no move leaves its path and
	 * Paint in the lists but adds no SavePaint and sends no message.
	 */
	private void onTouchUp(boolean isLoc)
	{
		if (isPainting)
		{
			isPainting = false;
			if (mPath != null && mPoints != null && mSavePaint != null)
			{
				// Only live touches send the finished stroke as a message; replayed strokes are
				// not sent again.
				if (!isLoc)
				{
					mFlipData.setPoints(mFlipPoints);
					VideoRecordManager.getInstance().sendMessage(
							2,
							mDataBase.getJSON("pageid"));
				}
				// Straight shapes keep only their end point after the start; curves keep the last
				// point that passed the tolerance.
				switch (mShape)
				{
				case Straight:
				case Imaginary:
				case Arrow:
					mPoints.add(new PointF(mLastX, mLastY));
					break;
				case Curve:
					mPoints.add(new PointF(mX, mY));
					break;
				}
				mSavePaint.setType(mShape);
				mSavePaint.setPoints(mPoints);

				// Eraser strokes are not drawn into the bitmap here because onDraw redraws all
				// paths while the eraser is on.
				if (!mIsUseEraser)
				{
					try
					{
						mCanvas.drawPath(mPaths.get(mPaths.size() - 1),
								mPaints.get(mPaints.size() - 1));
					}
					catch (Exception e)
					{
					}
				}
				mPath = null;
				mSavePaints.add(mSavePaint);

				isPathChange = true;
				mSavePaint = null;
			}
		}
		// Updating the count on every up or cancel stops onDraw from drawing the last path as a
		// stroke in progress.
		mPathCount = mPaths.size();
	}

	/**
	 * Draws a shaft from start to end plus two head lines from the end point, each as its own move
	 * and line in the same path.
	 */
	public void drawAL(Path path, double leg1, double leg2, float sx, float sy,
			float ex, float ey)
	{
		// With legs 8 and 4 (width 2) the half-angle is atan(0.5), about 26.6 degrees, and each
		// head line is sqrt(80), about 8.94, long.
		double angle = Math.atan(leg2 / leg1);
		double leg = Math.sqrt((leg1 * leg1 + leg2 * leg2));
		float vx = ex - sx;
		float vy = ey - sy;
		// The shaft direction is turned by plus and minus the half-angle and scaled to the head
		// length; subtracting it from the end point gives the two head ends.
		double p1xyA[] = rotateVec(vx, vy, angle, true, leg);
		double p2xyA[] = rotateVec(vx, vy, -angle, true, leg);
		double p1xy[] =
		{ ex - p1xyA[0], ey - p1xyA[1] };
		double p2xy[] =
		{ ex - p2xyA[0], ey - p2xyA[1] };
		// Head end points are cut to whole pixels: for a shaft from (0,0) to (100,0) with width 2
		// they are (92,-4) and (92,4).
		float apx = new Double(p1xy[0]).intValue();
		float apy = new Double(p1xy[1]).intValue();
		float bpx = new Double(p2xy[0]).intValue();
		float bpy = new Double(p2xy[1]).intValue();

		path.moveTo(sx, sy);
		path.lineTo(ex, ey);
		path.moveTo(ex, ey);
		path.lineTo(apx, apy);
		path.moveTo(ex, ey);
		path.lineTo(bpx, bpy);
	}

	/**
	 * Turns (px, py) by ang radians with the standard 2D rotation, then scales the result to
	 * newLen.
	 */
	public double[] rotateVec(float px, float py, double ang,
			boolean isChLen, double newLen)
	{
		double mathstr[] = new double[2];

		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);

		// Without length change the result stays at zero
		if (isChLen)
		{
			// When start and end are the same point, d is 0 and the result stays at zero.
			double d = Math.sqrt(vx * vx + vy * vy);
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
	 * Wipes the off-screen bitmap, if one exists, and asks for a redraw; the stored paths are
	 * kept.
	 */
	public void cleanBitmap()
	{
		if (mCanvas != null)
		{
			mCanvas.drawPaint(mClearPaint);
		}
		invalidate();
	}

	/**
	 * Removes every stroke and wipes the bitmap, records whether the clear was automatic, and
	 * makes sure a Paint exists for the next stroke.
	 */
	public void cleanPaint(boolean isAutoEraser)
	{
		isPathChange = false;
		mPaths.clear();
		mPaints.clear();
		mSavePaints.clear();
		cleanBitmap();

		mIsAutoClear = isAutoEraser;
		createPaint();
	}

	/**
	 * Frees the bitmap and marks a first load, so the next stroke frame makes a new bitmap and
	 * redraws every path into it.
	 */
	@Override
	public void recycle()
	{
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap = null;
			mCanvas = null;
			mIsFristLoad = true;
		}
	}

	/**
	 * Clears the change flag when strokes changed and the saved list exists.
	 */
	public void saveSync()
	{
		if (isPathChange == true && mSavePaints != null)
		{
			isPathChange = false;
		}
	}

	@Override
	public void onSaveFinish(NoteType t, Object tag)
	{
	}

	@Override
	public void onSaveBegin()
	{

	}

	/**
	 * Accepts the loaded list only when pageTag is the same object as mPageTag, so data from
	 * another page is ignored; a null tag changes nothing.
	 */
	@Override
	public void onLoadFinish(NoteType t, Object pageTag, Object tag)
	{

		if (tag != null && pageTag == mPageTag)
		{
			mSavePaints = (ArrayList<SavePaint>) tag;
			if (mSavePaints != null)
			{
				for (SavePaint stroke : mSavePaints)
				{
					float strokeWidth = stroke.size;
					// Arrows are rebuilt from their first two saved points, with the head size
					// taken from the saved stroke size.
					if (stroke.getType() == FlipPainterView.Arrow)
					{
						Path pp = new Path();
						drawAL(pp, multiple1 * strokeWidth, multiple2 * strokeWidth,
								stroke.points.get(0).x, stroke.points.get(0).y,
								stroke.points.get(1).x, stroke.points.get(1).y);
						mPaths.add(pp);
					}
					else
					{
						mPaths.add(stroke.getPath());
					}
					// The rebuilt Paint gets its dash pattern and width from the saved size, the
					// same way setImaginary does for live strokes.
					Paint strokePaint = stroke.createPaint();
					if (stroke.getType() == FlipPainterView.Imaginary)
					{
						float intervals[] =
						{ 1.0f * strokeWidth, 2.0f * strokeWidth, 1.0f * strokeWidth,
								2.0f * strokeWidth };
						strokePaint.setPathEffect(new DashPathEffect(
								intervals, 1));
					}

					strokePaint.setStrokeWidth(strokeWidth);
					mPaints.add(strokePaint);
				}
				// Setting the count to the path total keeps onDraw from treating the last loaded
				// stroke as in progress; the first-load flag makes onDraw draw them all.
				mPathCount = mPaths.size();
				mIsFristLoad = true;
				cleanBitmap();
			}
			else
			{
				mSavePaints = new ArrayList<SavePaint>();
			}
		}
	}

	@Override
	public void onLoadBegin()
	{

	}
	public boolean isChange()
	{
		return isPathChange;
	}

	/**
	 * Clears the change flag when strokes changed and the saved list exists.
	 */
	public void saveAsync()
	{
		if (isPathChange == true && mSavePaints != null)
		{
			isPathChange = false;
		}
	}

	/**
	 * The base class handles every message first; messages 0 and 7 are then handled here and
	 * return true, and others return the base result.
	 */
	@Override
	public boolean onNotify(int msg, Object... args)
	{
		boolean ret = super.onNotify(msg, args);
		switch (msg)
		{
		// Message 0 frees the bitmap; the strokes stay in the lists and are redrawn into a new
		// bitmap on the next stroke frame.
		case 0:
			if (mBitmap != null && !mBitmap.isRecycled())
			{
				mBitmap.recycle();
				mBitmap = null;
				mCanvas = null;
				mIsFristLoad = true;
				System.gc();// 記憶體回收
			}
			return true;
		// Message 7 clears all strokes as an automatic clear.
		case 7:
			cleanPaint(true);
			return true;
		}
		return ret;
	}

	boolean mIsAutoClear;

	/**
	 * Setting true makes the next onDraw redraw every stored path into the bitmap.
	 */
	public void setIsFristLoad(boolean isfristload)
	{
		mIsFristLoad = isfristload;
	}

	/**
	 * Turning the eraser on also forces the curve shape.
	 */
	public void isEraser(boolean isEraser)
	{
		mIsUseEraser = isEraser;
		if (mIsUseEraser)
			mShape = Curve;
	}

	/**
	 * Returns the live list, creating it if needed, so changes made by the caller change what is
	 * drawn.
	 */
	public ArrayList<Paint> getPaintList()
	{
		if (mPaints == null)
		{
			mPaints = new ArrayList<Paint>();
		}

		return mPaints;
	}

	/**
	 * Returns the live list, creating it if needed; it must stay the same length as the Paint
	 * list.
	 */
	public ArrayList<Path> getPathList()
	{
		if (mPaths == null)
		{
			mPaths = new ArrayList<Path>();
		}

		return mPaths;
	}

	/**
	 * Replays one stroke with a density argument of 1.
	 */
	public void autoDraw(JSONObject json)
	{
		this.autoDraw(json,1.0f);
	}

	/**
	 * Applies the stroke's color, width, shape and eraser setting, then replays its points through
	 * the touch handlers with recording off.
	 */
	public void autoDraw(JSONObject json,float density)
	{
		int linewidth = json.optInt("lineWidth", 0);
		int linetype = json.optInt("lineType", 0);
		setColor(json.optInt("strokeColor", 0));
		// Width is twice the stored lineWidth: lineWidth 3 gives 6 px.
		setSize(linewidth *2);
		switch (linetype)
		{
		case 0:
			setShape(Curve);
			break;
		case 1:
			setShape(Straight);
			break;
		case 2:
			setShape(Imaginary);
			break;
		case 6:
			setShape(Arrow);
			break;
		default:
			break;
		}
		boolean isEraser = json.optBoolean("isEraser", false);
		// Eraser width is lineWidth times the density, and eraser mode also forces the curve
		// shape.
		if (isEraser)
			 openEraser((int)(linewidth* DataLoader.getInstance().getDensity(null)));
		JSONArray pointsManager = json.optJSONArray("points");
		if(pointsManager == null || pointsManager.length() == 0 )
			return;
		// Index 0 starts the stroke, every later index feeds its own point as a move, and the last
		// index then ends it. A single point only starts a stroke.
		for (int i = 0; i < pointsManager.length(); i++)
		{
			if (i == 0)
			{
				JSONObject points = pointsManager.optJSONObject(i);
				float x =(float)points.optDouble("x", 0);
				float y = (float)points.optDouble("y", 0);

				onTouchDown(x * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext),
						y * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext), true);
			}
			else if (i == pointsManager.length() - 1)
			{
				JSONObject points = pointsManager.optJSONObject(i);
				float x =(float)points.optDouble("x", 0);
				float y = (float)points.optDouble("y", 0);

				onTouchMove( x * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext),
						y * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext), true);
				onTouchUp(true);
				this.invalidate();
			}
			else
			{
				JSONObject points = pointsManager.optJSONObject(i);
				float x =(float)points.optDouble("x", 0);
				float y = (float)points.optDouble("y", 0);

				onTouchMove( x * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext),
						y * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext), true);
			}
		}
	}
	
	/**
	 * Undo replays strokes up to but not including the selected shape id. Redo replays up to and
	 * including it. The bitmap, mPaths, mPaints and the saved strokes are cleared first.
	 */
	public void undoRedoOnePaint(JSONObject jsonall,JSONArray json,boolean isundo){
		// Replays strokes in list order and does nothing when any argument is null or the list is
		// empty.
		if(jsonall == null||json == null || json.length() == 0)
			return;
		mPaths.clear();
		mPaints.clear();
		mSavePaints.clear();
		cleanBitmap();
		// Strokes are matched to the selected one by their "shapeid" value; a missing id counts as
		// 0.
		int selectedShapeId = jsonall.optInt("shapeid", 0);
		for(int index = 0; index< json.length();index++){
			JSONObject obj = json.optJSONObject(index);
			// Entries without a data object are skipped and do not count toward the shape id
			// match.
			if(obj == null || !obj.has("data"))
				continue;
			
			// In undo the loop stops before the selected stroke, so it and all later strokes are
			// left out.
			if(isundo){
						if(obj.optInt("shapeid", 0) == selectedShapeId)
							break;
			}
			
			JSONObject json_2 = obj.optJSONObject("data");
			int linewidth = json_2.optInt("lineWidth", 0);
			int linetype = json_2.optInt("lineType", 0);
			setColor(json_2.optInt("strokeColor", 0));
			// Width is lineWidth times density: lineWidth 3 at density 2 gives 6 px.
			setSize((int)(linewidth*DataLoader.getInstance().getDensity(mContext)));
			switch (linetype)
			{
			case 0:
				setShape(Curve);
				break;
			case 1:
				setShape(Straight);
				break;
			case 2:
				setShape(Imaginary);
				break;
			case 6:
				setShape(Arrow);
				break;
			default:
				break;
			}
			boolean isEraser = json_2.optBoolean("isEraser", false);
			if (isEraser)
				 openEraser((int)(linewidth* DataLoader.getInstance().getDensity(mContext)));
			JSONArray pointsManager = json_2.optJSONArray("points");
			// A stroke with no points returns from the whole method, so no later strokes are
			// replayed.
			if(pointsManager == null || pointsManager.length() == 0 )
				return;
			for (int i = 0; i < pointsManager.length(); i++)
			{
				if (i == 0)
				{
					JSONObject points = pointsManager.optJSONObject(i);
					float x =(float)points.optDouble("x", 0);
					float y = (float)points.optDouble("y", 0);

					onTouchDown(x * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext), true);
				}
				else if (i == pointsManager.length() - 1)
				{
					JSONObject points = pointsManager.optJSONObject(i);
					float x =(float)points.optDouble("x", 0);
					float y = (float)points.optDouble("y", 0);

					onTouchMove( x * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext), true);
					onTouchUp(true);
					this.invalidate();
				}
				else
				{
					JSONObject points = pointsManager.optJSONObject(i);
					float x =(float)points.optDouble("x", 0);
					float y = (float)points.optDouble("y", 0);

					
					onTouchMove( x * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext),
							y * DataLoader.getInstance().getDensity(mContext)* DataLoader.getInstance().getIOSScale(mContext), true);
				}
			}
			// In redo the selected stroke is drawn first and the loop then stops, so later strokes
			// are left out.
			if(!isundo){
				if(obj.optInt("shapeid", 0) == selectedShapeId)
					break;
			}
		}
	}
}// class end
