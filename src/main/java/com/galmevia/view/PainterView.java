/*
 * Lets the user draw freehand strokes, lines, dashed lines, rectangles, ovals, triangles, arrows
 * and axis-aligned highlighter lines over a page, and saves each finished shape as a PaintBean
 * record. A touch down runs initCurrPaint and onTouchDown, which start a record and a Path. Each
 * move reshapes the Path in onTouchMove. Up or cancel adds the shape's key points in onTouchUp,
 * then drawpath draws the Path into an offscreen bitmap and saves the record. showPage and notify
 * action 2 reload saved records through loadData, which queues paths and paints that onDraw
 * replays into the bitmap once.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.model.DataLoader;
import com.model.data.toolbox.ToolboxBase;
import com.util.BitmapUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘图动作、加载和清除
 */
public class PainterView extends AppendView {

    private static final String TAG = "PainterView";

    private static final boolean ISLOG = false;

    public static final int Curve = 0; //曲线
    public static final int Straight = 1;//直线
    public static final int Imaginary = 2;//虚线
    public static final int Rect = 3;//矩形
    public static final int Oval = 4;//圆
    public static final int Triangle = 5;//三角形
    public static final int Arrow = 6;//箭头
    public static final int Transverse = 1000;//横线

    /**
     * Minimum move in pixels, on either axis, before a freehand stroke takes a new point, so small
     * jitter adds no segments.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private Path mPath;
    private ArrayList<Path> mPaths;
    private ArrayList<Paint> mPaints;

    private float mStrokeWidth = 1;
    private Paint mPaint;
    private Paint mClearPaint;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    /**
     * Anchor of the current shape: the last accepted point for a freehand curve, or the down point
     * for every other shape.
     */
    private float mX, mY;
    /**
     * Key points of the current gesture in view pixels; drawpath divides them by the toolbox scale
     * in place before saving.
     */
    private ArrayList<PointF> mPoints;
    /**
     * Set by loadData; onDraw clears it after it paints the loaded paths into the bitmap.
     */
    private boolean mIsFristLoad;//第一次加载
    /**
     * Raw down position; only the highlighter reads it, to choose the line's axis.
     */
    private float mDownX;
    private float mDownY;
    /**
     * End point of the latest straight-edged shape; onTouchUp turns it into stored points, and for
     * a triangle it is the end of the first side.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Third triangle vertex, taken from the latest move of the second gesture.
     */
    private float mControlX;
    private float mControlY;
    private ToolboxBase mToolboxItem;
    /**
     * True between a triangle's first and second gesture; onTouchUp flips it each time a triangle
     * gesture ends.
     */
    private boolean isLoc;
    /**
     * Set by any move; an up with no move returns from onTouchUp before the end point is added.
     */
    private boolean isPainting;
    /**
     * Arrow head length and width, as multiples of the stroke width.
     */
    private int multiple1 = 4;
    private int multiple2 = 2;
    /**
     * Last touch action, read by onDraw; the start value differs from ACTION_UP.
     */
    private int mCurrentAction = -9999;
    private int mShape = Curve;
    private PaintBean paintBean;
    /**
     * Copied from the toolbox; together with book code, page and whiteboard id it keys the saved
     * records.
     */
    private int location = 0;
    protected Context mContext;
    private String ebookcode;

    /**
     * setToolbox must run here because every touch and draw handler reads mToolboxItem and the
     * paints copied from it.
     */
    public PainterView(Context context, PageView pageView, ToolboxBase toolboxItem) {
        super(context, pageView);
        mContext = context;
        mPageView = pageView;
        this.setToolbox(toolboxItem);
        ebookcode = DataLoader.getInstance().getCurrentEbookcode();
    }

    /**
     * Copies the toolbox's paint, clear paint and location; mPaint is replaced again from the
     * toolbox on each touch down.
     */
    public void setToolbox(ToolboxBase toolboxItem) {
        this.mToolboxItem = toolboxItem;
        this.mPaint = this.mToolboxItem.mPaint;
        this.mClearPaint = this.mToolboxItem.mClearPaint;
        this.location = mToolboxItem.location;
    }

    @Override
    public boolean showPage(Object object) {

        // If the parent rejects the page, init is skipped and nothing is loaded.
        if (!super.showPage(object)) {
            return false;
        }
        init();
        return true;
    }

    /**
     * The lists are recreated before loadData fills them, and the bitmap is cleared first so old
     * strokes vanish. isLoc is reset, so a half-drawn triangle is dropped.
     */
    private void init() {

        isLoc = false;
        mPaths = new ArrayList<Path>();
        mPaints = new ArrayList<Paint>();
        cleanBitmap();
        mIsFristLoad = false;
        loadData();
    }

    /**
     * Shows the offscreen bitmap, then either replays freshly loaded paths into it or overlays the
     * Path being drawn, which is not yet in the bitmap. While erasing nothing is overlaid, since
     * erase strokes go straight into the bitmap during moves.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The bitmap is made at view size on first draw; if creation fails, nothing is drawn on
        // this pass.
        if ((mBitmap == null)) {
            mBitmap = BitmapUtil.createBitmap(w, h);
            if (mBitmap == null) return;
            mCanvas = new Canvas(mBitmap);
        }
        if (mBitmap.isRecycled()) return;
        canvas.drawBitmap(mBitmap, null, new RectF(0, 0, w, h), null);
        if (mIsFristLoad) {
            mIsFristLoad = false;
            if (mPaints == null || mPaints.size() == 0) return;
            // loadData adds to mPaths and mPaints in step, so index i pairs a path with its paint.
            for (int i = 0; i < mPaints.size(); i++) {
                mCanvas.drawPath(mPaths.get(i), mPaints.get(i));
            }
            // The strokes went into the bitmap after it was drawn, so it is drawn once more.
            invalidate();
        }else {
            if (mCurrentAction == MotionEvent.ACTION_UP) {
                if (mToolboxItem.isRubber()) return;
            } else {
                if (mToolboxItem.isRubber()) return;
                if (mPath != null && mPaint != null) {
                    canvas.drawPath(mPath, mPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        if (getIsEnable() == false) return false;

        mCurrentAction = event.getAction();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            // initCurrPaint must run before onTouchDown, because it sets mShape, which decides how
            // the gesture starts.
            initCurrPaint();
            onTouchDown(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            onTouchMove(event.getX(), event.getY());
            // The eraser is drawn into the bitmap on each move; other shapes stay an overlay until
            // drawpath.
            if (mToolboxItem.isRubber()) {
                mCanvas.drawPath(mPath, mPaint);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        // A cancelled gesture is drawn and saved the same way as a finished one.
        case MotionEvent.ACTION_CANCEL:
            onTouchUp();
            drawpath();
            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Draws the finished Path into the bitmap and saves the gesture's record, then clears mPath so
     * onDraw stops overlaying it.
     */
    private void drawpath() {

        mCanvas.drawPath(mPath, mPaint);
        invalidate();
        // A triangle's first side is stored with its second gesture, as one record.
        if (mShape == Triangle && isLoc) {
            mPath = null;
            return;
        }
        // Stored points are scale-free: with scale 1.5 a point at x 300 is saved as 200, and
        // loadData multiplies it back.
        float scale = getScaleByToolbox();
        for (PointF point : mPoints) {
            point.x = point.x/scale;
            point.y = point.y/scale;
        }
        paintBean.setPoints(mPoints);
        mPageView.toolboxDBUtil.getPaintDao().insert(paintBean);
        mPath = null;
    }

    /**
     * Starts a fresh record for each gesture and picks the shape. The eraser draws as a curve, the
     * highlighter as an axis line stored with type 1, and other tools use the toolbox shape as
     * both the type and the drawing mode.
     */
    private void initCurrPaint() {
        mPaint = mToolboxItem.getmPaint(getScale());
        paintBean = new PaintBean();
        paintBean.setEbookcode(ebookcode);
        paintBean.setPage(mPageView.mPage);
        paintBean.setLocation(location);
        paintBean.setWhitebID(mToolboxItem.whitebID);
        if (mToolboxItem.isRubber()) {
            paintBean.setEraser(true);
            mShape = Curve;
        }else if (mToolboxItem.isHighlighter()) {
            mShape = Transverse;
            paintBean.setType(1);
            mPaint.setPathEffect(null);
        }else {
            mShape = mToolboxItem.getShape();
            paintBean.setType(mShape);
            if (mShape == Imaginary) {
                // The dash pattern follows the current stroke width.
                setImaginary(mPaint, mPaint.getStrokeWidth());
            } else {
                mPaint.setPathEffect(null);
            }
        }
        paintBean.setColor(mPaint.getColor());
        // The stored size is half the toolbox's current paint size.
        paintBean.setSize(mToolboxItem.getCurrPaintSizeByState()/2);
    }

    /**
     * For every shape but a triangle, this starts a new point list at the down point and resets
     * the triangle state. A new Path is begun at the down point in every case.
     */
    private void onTouchDown(float x, float y) {
        if (mShape == Triangle) {
            // 三角形的第二次按下沿用第一次的起点
            if (!isLoc) {
                mPoints = new ArrayList<PointF>();
                mPoints.add(new PointF(x, y));
                mX = x;
                mY = y;
            }
        } else {
            isLoc = false;
            mPoints = new ArrayList<PointF>();
            mPoints.add(new PointF(x, y));
            mX = x;
            mY = y;
            // A stroke too short for a line ends where it began, not at the last stroke's end.
            mLastX = x;
            mLastY = y;
        }
        mPath = new Path();
        mPath.reset();
        mPath.moveTo(x, y);
    }

    /**
     * Each shape except the freehand curve rebuilds the Path from the anchor on every move, so
     * only the latest pointer position counts; the curve appends to its Path instead.
     */
    private void onTouchMove(float x, float y) {
        isPainting = true;
        switch (mShape) {
            case Transverse:
                //横向或纵向划线
                mPath.reset();
                mPath.moveTo(mX, mY);

                // The highlighter follows whichever axis moved more, once that move passes 7 dp
                // and the other axis stays within 200 dp. If 7 dp were 20 px, moving 50 px right
                // and 10 px down would draw a horizontal line at the start height. Otherwise the
                // Path keeps only its start point.
                if ((Math.abs(mDownX - x) > Utils
                        .dipToPixels(mContext, 7))
                        && (Math.abs(mDownY - y) < Utils
                        .dipToPixels(mContext, 200))
                        && (Math.abs(mDownX - x) > Math
                        .abs(mDownY - y))) {
                    mPath.lineTo(x, mY);
                    mLastX = x;
                    mLastY = mY;
                } else if ((Math.abs(mDownY - y) > Utils
                        .dipToPixels(mContext, 7))
                        && (Math.abs(mDownX - x) < Utils
                        .dipToPixels(mContext, 200))
                        && (Math.abs(mDownX - x) < Math
                        .abs(mDownY - y))) {
                    mPath.lineTo(mX, y);
                    mLastX = mX;
                    mLastY = y;
                }
                break;
            case Curve:
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Each segment ends midway between the previous and new point, with the
                    // previous point as control, which smooths the stroke; a move from (0,0) to
                    // (10,0) adds a segment ending at (5,0).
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
                mPath.reset();
                mPath.moveTo(mX, mY);
                mPath.lineTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case Rect:
                mPath.reset();
                mPath.moveTo(mX, mY);
                // min and max normalise the box, so dragging up or left still gives a valid
                // rectangle.
                float left = Math.min(mX, x);
                float top = Math.min(mY, y);
                float right = Math.max(mX, x);
                float bottom = Math.max(mY, y);
                mPath.addRect(new RectF(left, top, right, bottom), Path.Direction.CCW);
                mLastX = x;
                mLastY = y;
                break;
            case Oval:
                mPath.reset();
                mPath.moveTo(mX, mY);
                left = Math.min(mX, x);
                top = Math.min(mY, y);
                right = Math.max(mX, x);
                bottom = Math.max(mY, y);
                mPath.addOval(new RectF(left, top, right, bottom), Path.Direction.CCW);
                mLastX = x;
                mLastY = y;
                break;
            case Arrow:
                mPath.reset();
                // The head sizes are the stroke width times multiple1 and multiple2, divided by
                // mScale.
                drawAL(mPath, multiple1*mPaint.getStrokeWidth()/mScale, multiple2*mPaint.getStrokeWidth()/mScale, mX, mY, x, y);
                mLastX = x;
                mLastY = y;
                break;
            case Triangle:
                // The first gesture draws one side from the down point. The second draws from that
                // same down point to the pointer and on to the first side's end, which adds the
                // other two sides.
                if (!isLoc) {
                    mPath.reset();
                    mPath.moveTo(mX, mY);
                    mPath.lineTo(x, y);
                    mLastX = x;
                    mLastY = y;
                }else {
                    mPath.reset();
                    mPath.moveTo(mX, mY);
                    mPath.lineTo(x, y);

                    mControlX = x;
                    mControlY = y;
                    mPath.lineTo(mLastX, mLastY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the closing points of the shape: the last curve point, the end of a line or arrow, or
     * the other three corners of a rectangle's or oval's box. A drag from (10,10) to (50,40)
     * stores (10,10), (10,40), (50,40) and (50,10).
     */
    private void onTouchUp() {

        // Triangle points are added even with no move. isLoc flips so that the next down keeps
        // this point list, and drawpath saves three points only after the second gesture.
        if (mShape == Triangle) {
            if (!isLoc) {
                mPoints.add(new PointF(mLastX, mLastY));
            } else{
                mPoints.add(new PointF(mControlX, mControlY));
            }

            isLoc = !isLoc;
        }

        if (!isPainting) return;
        isPainting = false;
        if (mPath == null) return;
        if (mPoints == null) return;
        switch (mShape) {
            case Curve:
                mPoints.add(new PointF(mX, mY));
                break;
            case Straight:
            case Imaginary:
            case Arrow:
            case Transverse:
                mPoints.add(new PointF(mLastX, mLastY));
                break;
            case Rect:
            case Oval:
                PointF pointF0 = mPoints.get(0);
                PointF pointF1 = new PointF(pointF0.x, mLastY);
                mPoints.add(pointF1);
                PointF pointF2 = new PointF(mLastX, mLastY);
                mPoints.add(pointF2);
                PointF pointF3 = new PointF(mLastX, pointF0.y);
                mPoints.add(pointF3);
                break;
            case Triangle:
            default:
                break;
        }
    }

    /**
     * Adds the shaft from start to end and two head lines. Each head line is the shaft vector
     * turned by plus or minus atan(BW/BH), set to length sqrt(BW²+BH²) and subtracted from the
     * tip. With BH 4 and BW 2, the head lines are about 4.47 long at about 26.6° to the shaft.
     */
    public void drawAL(Path mPath, double BH, double BW, float sx, float sy, float ex, float ey) {
        double H = BH;
        double L = BW;
        double a = Math.atan(L / H);
        double lenth = Math.sqrt(L * L + H * H);

        int direction = 1; //箭头方向
        double[] crossPP = rotateVec(ex - sx, ey - sy, a, true, direction * lenth);

        //线段构成的向量(这里是箭头的点线段)在左边箭头的投影
        //左箭头的位置
        double lex = ex - crossPP[0];
        double ley = ey - crossPP[1];

        //线段构成的向量(这里是箭头的点线段)在右边箭头的投影
        double[] crossPR = rotateVec(ex - sx, ey - sy, -a, true, direction * lenth);

        //右箭头的位置
        double rex = ex - crossPR[0];
        double rey = ey - crossPR[1];
        // Head points are cut to whole pixels before drawing.
        int llx = new Double(lex).intValue();
        int lly = new Double(ley).intValue();
        int rrx = new Double(rex).intValue();
        int rry = new Double(rey).intValue();

        mPath.moveTo(sx, sy);
        mPath.lineTo(ex, ey);
        mPath.moveTo(ex, ey);
        mPath.lineTo(llx, lly);
        mPath.moveTo(ex, ey);
        mPath.lineTo(rrx, rry);
    }

    //列向量右乘矩阵
    public double[] rotateVec(float px, float py, double ang, boolean isChLen, double newLen) {
        double mathstr[] = new double[2];
        //矢量旋转函数，参数弧度
        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        if (isChLen) {
            double d = Math.sqrt(vx * vx + vy * vy);
            // A zero vector gives {0,0}, so the arrow head falls onto the tip.
            if (d == 0)
                return mathstr;
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            mathstr[0] = vx;
            mathstr[1] = vy;
        }
        return mathstr;
    }

    @Override
    protected void loadData() {

        LogUtil.e(TAG, "loadData---" + mToolboxItem.whitebID, ISLOG);
        List<PaintBean> paintBeens = mPageView.toolboxDBUtil.getPaintDao().selectAllByBPL(ebookcode, mPageView.mPage, location, mToolboxItem.whitebID);
        if (paintBeens == null) return;
        for (PaintBean paintBean : paintBeens) {
            LogUtil.e(TAG, "loadData---" +paintBean.getId()+"::"+paintBean.getType(), ISLOG);
            float scale = getScaleByToolbox();
            float size = paintBean.size*scale;
            // Points are scaled in place on the loaded beans.
            for (PointF point : paintBean.points) {
                point.x = point.x*scale;
                point.y = point.y*scale;
            }
            // Arrows are rebuilt from their first two points, since the head is not stored;
            // records with fewer than two points are skipped.
            if (paintBean.getType() == Arrow) {
                Path mPathArrow = new Path();
                ArrayList<PointF> pointFs = paintBean.getPoints();
                if (pointFs.size() < 2) continue;
                drawAL(mPathArrow, multiple1*size, multiple2*size, pointFs.get(0).x, pointFs.get(0).y, pointFs.get(1).x, pointFs.get(1).y);
                mPaths.add(mPathArrow);
            }else {
                mPaths.add(paintBean.getPath());
            }
            Paint paint = paintBean.createPaint();
            if (paintBean.getType() == Imaginary) {
                setImaginary(paint, size);
            }
            paint.setStrokeWidth(size);

            mPaints.add(paint);
        }

        mIsFristLoad = true;
        cleanBitmap();
    }

    @Override
    public boolean onNotify(int action, Object... object) {
        boolean isPass = super.onNotify(action, object);
        switch (action) {
        case 2: {
            cleanPaint();
            init();
            break;
        }
        case 7: {
            cleanPaint();
            mPageView.toolboxDBUtil.getPaintDao().delete(ebookcode, mPage, location, mToolboxItem.whitebID);
            break;
        }
        }
        return isPass;
    }

    /**
     * The dash is one width on and two widths off, repeated with phase 1; width 3 gives 3 on and 6
     * off.
     */
    private void setImaginary(Paint paint, float width) {
        PathEffect mEffects = new DashPathEffect(new float[]{1*width, 2*width, 1*width, 2*width}, 1);
        paint.setPathEffect(mEffects);
    }

    public boolean getIsEnable() {
        return mToolboxItem.isPaint();
    }

    /**
     * Fills the whole bitmap with the clear paint. Before the first onDraw there is no canvas yet,
     * so only a redraw is requested.
     */
    public void cleanBitmap() {
        if (mCanvas!=null)
            mCanvas.drawPaint(mClearPaint);
        invalidate();
    }

    /**
     * Drops the queued paths and clears the bitmap; saved records are left in storage.
     */
    public void cleanPaint() {
        mPaths.clear();
        mPaints.clear();
        cleanBitmap();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.e(TAG, "onDetachedFromWindow ---------");
        super.onDetachedFromWindow();
    }
}
